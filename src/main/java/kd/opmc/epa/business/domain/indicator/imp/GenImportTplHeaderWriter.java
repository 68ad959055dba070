/*
 * Builds and fills Excel templates with the Apache POI streaming workbook. writeHeader lays out
 * the header rows for an entity and then, recursively, for its child entities. It gives each field
 * a sheet column, a style, an optional dropdown validation and a hover tip, and records that
 * column in an ExportDataWriterFormat tree that mirrors the header tree. convert then walks
 * DynamicObject rows with that metadata and uses formatValue to turn every value into a map of
 * style, text and column, which writeData hands to ExportByTplDataWriter. ExportSheetStyle is
 * shared state across calls: it supplies every style and remembers the first entity and name rows.
 * The remaining helpers build multi-line notes, column letters, copied rows and entity boundaries.
 */
package kd.opmc.epa.business.domain.indicator.imp;

import com.google.common.collect.Maps;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.property.AmountProp;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.DateProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.entity.property.IBasedataField;
import kd.bos.entity.property.PriceProp;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.export.ListDataExporter;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.util.ExcelHelper;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hies.common.enu.TemplateTypeEnum;
import kd.hr.hies.common.util.HIESUtil;
import kd.hr.hies.common.util.MethodUtil;
import kd.hr.impt.business.template.ExportByTplDataWriter;
import kd.opmc.epa.business.domain.indicator.imp.entity.ExportDataWriterFormat;
import kd.opmc.epa.business.domain.indicator.imp.entity.ExportHeaderWriterFormat;
import kd.opmc.epa.business.domain.indicator.imp.entity.ExportSheetStyle;
import kd.opmc.epa.business.domain.indicator.imp.util.ExcelUtil;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.ObjectUtils;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.Comment;
import org.apache.poi.ss.usermodel.DataValidation;
import org.apache.poi.ss.usermodel.DataValidationConstraint;
import org.apache.poi.ss.usermodel.DataValidationHelper;
import org.apache.poi.ss.usermodel.DateUtil;
import org.apache.poi.ss.usermodel.VerticalAlignment;
import org.apache.poi.ss.util.CellRangeAddress;
import org.apache.poi.ss.util.CellRangeAddressList;
import org.apache.poi.xssf.streaming.SXSSFCell;
import org.apache.poi.xssf.streaming.SXSSFDrawing;
import org.apache.poi.xssf.streaming.SXSSFRow;
import org.apache.poi.xssf.streaming.SXSSFSheet;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;
import org.apache.poi.xssf.usermodel.XSSFClientAnchor;
import org.apache.poi.xssf.usermodel.XSSFDataValidation;
import org.apache.poi.xssf.usermodel.XSSFRichTextString;

/**
 * Every member is static, so calls share no instance state; the only static state is the logger
 * and the letter table.
 */
public class GenImportTplHeaderWriter {
    private static final String RESULT = "result";
    private static final String EXTEND = "extend";
    private static Log log = LogFactory.getLog(GenImportTplHeaderWriter.class);

    /**
     * Letter table read by getColumnLabel, where index 0 is column 1 and index 25 is column 26.
     */
    private static final String[] sources = new String[]{"A", "B", "C", "D", "E", "F", "G", "H", "I", "J", "K", "L", "M", "N", "O", "P", "Q", "R", "S", "T", "U", "V", "W", "X", "Y", "Z"};
    /**
     * Key in a field's property map whose Integer value sets the column width; any other value
     * type counts as 0 when the width is calculated.
     */
    private static final String COLWIDTH_KEY = "ColWidth";

    /**
     * Consumes five header rows from format.getRowStartIndex(), or six when a template-code row is
     * needed. Its first column is startColNumber plus preOffset. It returns preOffset plus the
     * number of columns written by this entity and all of its descendants, and the caller uses
     * that total to place the next block.
     */
    public static int writeHeader(SXSSFWorkbook wb, SXSSFSheet sheet, SXSSFSheet dropdownSheet, ExportSheetStyle styles, ExportHeaderWriterFormat format,
                                  int preOffset, ExportDataWriterFormat dataWriterFormat, boolean existMergeCol) {
        String entityName = format.getEnityName();
        String belongEntityName = format.getBelongEntityName();
        int rowIndex = format.getRowStartIndex();
        int headerTotalOffset = preOffset;
        // A mutable counter is used so that dealMultipleColumnsField can add its split columns to
        // this entity's count. Child entities keep their own counters.
        AtomicInteger currentEntityColumnCount = new AtomicInteger(0);
        int column = format.getStartColNumber() + headerTotalOffset;
        SXSSFRow templateCodeRow = null;
        // Only a main entity that is not an entry entity gets the extra template-code row on top,
        // and that row shifts every later row down by one.
        boolean isMainEntity = format.isMainEntity() && !format.isEntryentity();
        // 是主实体且不是分录实体需要模板编码
        if (isMainEntity) {
            // The post-increments fix the row order: template code (optional), entity,
            // instructions, field descriptions, field keys, then captions.
            templateCodeRow = ExcelUtil.getRow(sheet, rowIndex++);
        }
        SXSSFRow entityRow = ExcelUtil.getRow(sheet, rowIndex++);
        SXSSFRow commentRow = ExcelUtil.getRow(sheet, rowIndex++);
        SXSSFRow fieldDescRow = ExcelUtil.getRow(sheet, rowIndex++);
        SXSSFRow nameRow = ExcelUtil.getRow(sheet, rowIndex++);
        SXSSFRow titleRow = ExcelUtil.getRow(sheet, rowIndex++);
        String instruction = ResManager.loadKDString("带星号（*）的字段为必录字段。", "GenImportTplHeaderWriter_0", "opmc-epa-business");

        // 主实体创建模板编码
        if (isMainEntity) {
            // 模板编码
            ExcelUtil.createCell(wb, templateCodeRow, column, styles.getTplCodeRowTextStyle()).setCellValue(sheet.getSheetName());
            // This label is placed at startColNumber + 1 without the offset, whereas the sheet
            // name goes to the offset column.
            String name = ResManager.loadKDString("新增并更新", "GenImportTplHeaderWriter_1",  "opmc-epa-business");
            ExcelUtil.createCell(wb, templateCodeRow, format.getStartColNumber()+1, styles.getTplCodeRowTextStyle()).setCellValue(name);
        }

        // Stays null unless writeComment actually writes a cell, which only happens for an entity
        // that starts at absolute column 0. The merge near the end of this method depends on that.
        SXSSFCell commentCell = null;

        // 非分录实体写导入说明
        if (!format.isEntryentity()) {
            // If the localized instruction resolves to empty, the row is hidden but still gets a
            // placeholder, so it is never blank.
            if (StringUtils.isEmpty(instruction)) {
                commentRow.setHidden(true);
                ExcelUtil.createCell(wb, commentRow, column, styles.getTextHighLightStyle()).setCellValue(ResManager.loadKDString("模板填写说明行，请勿删除。", "GenImportTplHeaderWriter_2", "opmc-epa-business"));
            } else {
                // One-element list that buildTips fills with the longest instruction line.
                List<String> maxLineStr = new ArrayList<>(1);
                commentCell = writeComment(wb, sheet, commentRow, format, instruction, styles, headerTotalOffset, maxLineStr);
            }
        }

        // 非分录实体没有字段导入说明时隐藏字段说明行
        if (!format.isHasFieldimportdesc() && !format.isEntryentity()) {
            // Entities with no field descriptions hide this row; the placeholder text keeps the
            // row populated anyway.
            fieldDescRow.setHidden(true);
            ExcelUtil.createCell(wb, fieldDescRow, column, styles.getTextHighLightStyle()).setCellValue(ResManager.loadKDString("字段填写说明行，请勿删除。", "GenImportTplHeaderWriter_3", "opmc-epa-business"));
        }

        // 第一个实体时记录实体行与名称行
        if (styles.getEntityRow() == null || styles.getNameRow() == null) {
            // Only the first header written, usually the top entity, is recorded, because child
            // calls find the references already set. fillRow reads this entity row to find entity
            // boundaries.
            styles.reference(entityRow, nameRow);
        }

        // 实体名称
        String entityRowText = format.getDisplayName() + " # " + entityName;
        // Exactly one non-blank cell per entity is written in this row. getLastCellNum treats the
        // next non-blank cell as the start of the next entity. For example, display name "Header"
        // and entity "abc" give "Header # abc".
        SXSSFCell entityRowCell = ExcelUtil.createCell(wb, entityRow, column, styles.getTextStyle());
        entityRowCell.setCellValue(entityRowText);
        //创建实体字段的字段名称和字段描述
        String caption = "";
        int titleStartCol = format.getStartColNumber() + headerTotalOffset;
        //遍历实体字段
        for (int i = 0; i < format.getFields().size(); i++) {

            // The column is recomputed from the running offset on every pass, because a
            // multi-column field can advance the offset by more than one.
            column = format.getStartColNumber() + headerTotalOffset;

            String fieldName = format.getFields().get(i);
            // A field with no property map is skipped entirely and takes up no column.
            Map<String, Object> property = (Map<String, Object>) format.getProperties().get(fieldName);
            boolean mustInput = false;
            Object inputType = null;
            if (property != null) {

                mustInput = Boolean.TRUE.equals(property.get("MustInput"));
                inputType = property.get("InputType");

                // For id columns the key is rewritten in both the name row and the data metadata,
                // for example "entry.id" becomes "entry_id".
                if ("id".equals(inputType)) {
                    fieldName = fieldName.replace('.', '_');
                    //直接设置列样式
                    sheet.setDefaultColumnStyle(column, styles.getTextStyle());
                } else if ("dropdownList".equals(inputType)) {
                    List<String> dropdownValues = (List<String>) property.get("DropdownValues");
                    // The list validation is added only when there are values, and never for
                    // MulComboProp fields.
                    if (CollectionUtils.isNotEmpty(dropdownValues) && !"MulComboProp".equals(property.get("PropType"))) {
                        // Passing the current offset makes the helper use this same column index
                        // both in the dropdown sheet and for the validation range.
                        createDropDownSheet(sheet, dropdownSheet, format, headerTotalOffset, dropdownValues, dropdownSheet.getSheetName() + "!$%s$%d:$%s$%d", format.getDropDownStartIndex());
                    }
                } else if ("boolean".equals(inputType)) {
                    List<String> dropdownValues = (List<String>) property.get("DropdownValues");
                    if (CollectionUtils.isNotEmpty(dropdownValues)) {
                        createDropDownSheet(sheet, dropdownSheet, format, headerTotalOffset, dropdownValues, dropdownSheet.getSheetName() + "!$%s$%d:$%s$%d", format.getDropDownStartIndex());
                    }
                } else if ("date".equals(inputType)) {
                    //直接设置列样式
                    sheet.setDefaultColumnStyle(column, styles.getDateStyle());
                } else if ("datetime".equals(inputType)) {
                    //直接设置列样式
                    sheet.setDefaultColumnStyle(column, styles.getDatetimeStyle());
                } else if ("decimal".equals(inputType)) {
                    //直接设置列样式
                    sheet.setDefaultColumnStyle(column, styles.getDecimalStyle(wb, (Map<String, Object>) property.get("DecimalFormat")));
                } else if (ExcelUtil.multipleColumnsField(inputType)) {
                    // Split fields write their own key, caption, tip and metadata for each
                    // sub-column and return the advanced offset. The continue skips the
                    // single-column steps below so those cells are not overwritten.
                    headerTotalOffset = dealMultipleColumnsField(format, fieldName, headerTotalOffset, column, property, styles, wb, sheet, dataWriterFormat, titleRow, fieldDescRow, nameRow, dropdownSheet, currentEntityColumnCount);
                    continue;
                } else {
                    //直接设置列样式
                    sheet.setDefaultColumnStyle(column, styles.getTextStyle());
                }

                // A required field gets a leading asterisk, for example "*Name"; the width
                // calculation below uses this same caption.
                caption = (mustInput ? "*" : "") + ExcelUtil.getFinalFieldDisplayName(property);

                //创建字段导入说明行
                String fieldimportdesc = (String) property.get("fieldimportdesc");
                // Blank descriptions leave the cell absent rather than writing an empty string.
                if (StringUtils.isNotBlank(fieldimportdesc)) {
                    ExcelUtil.createCell(wb, fieldDescRow, column, styles.getFieldDescRowTextStyle()).setCellValue(fieldimportdesc);
                }
                //创建实体字段的字段名称行
                ExcelUtil.createCell(wb, nameRow, column, styles.getTextStyle()).setCellValue(fieldName);


                //记录字段的数据写入信息
                Map<String, Object> field = new HashMap<>(Maps.newHashMapWithExpectedSize(3));
                field.put("PropType", property.get("PropType"));
                field.put("InputType", inputType);
                field.put("ColumnSeq", column);
                field.put("Prop", property.get("Prop"));
                field.put("imptattr", property.get("imptattr"));
                // Keyed by the field key; a repeated key replaces the earlier column's entry.
                dataWriterFormat.getFields().put(fieldName, field);
                // Required fields use the must-input title style; all others get the head style
                // looked up per entity and field.
                SXSSFCell cell = ExcelUtil.createCell(wb, titleRow, column, mustInput ? styles.getTitleMustInputStyle() : styles.getHeadTextStyle(entityName, fieldName));
                cell.setCellValue(caption);
                Object colWidth = property.get(COLWIDTH_KEY);
                int designatedColWidth = colWidth instanceof Integer ? (Integer) colWidth : 0;
                sheet.setColumnWidth(column, ExcelUtil.calcColumnWidth(caption, designatedColWidth));
                // Only fields that carry InputDesc get a comment; bindCellTip also does nothing
                // for blank text.
                if (property.containsKey("InputDesc")) {
                    String tip = (String) property.getOrDefault("InputDesc", "");
                    bindCellTip(sheet, cell, column, titleRow.getRowNum(), tip);
                }
                // Both the running offset and this entity's own count move forward by one column
                // per simple field.
                headerTotalOffset++;
                currentEntityColumnCount.getAndIncrement();
            }
        }
        // The entity caption, and the instructions if present, are merged across this entity's own
        // columns starting at their cell whenever the entity has two or more columns.
        if (currentEntityColumnCount.get() >= 2) {
            log.info("entityName=" + entityName + ",headerTotalOffset=" + headerTotalOffset + ",preOffset=" + preOffset + ",belongEntityName=" + belongEntityName);
            CellRangeAddress cellAddresses = new CellRangeAddress(entityRow.getRowNum(), entityRow.getRowNum(), entityRowCell.getColumnIndex(), entityRowCell.getColumnIndex() + currentEntityColumnCount.get() - 1);
            sheet.addMergedRegion(cellAddresses);

            if (commentCell != null) {
                CellRangeAddress cellAddresses2 = new CellRangeAddress(commentRow.getRowNum(), commentRow.getRowNum(), commentCell.getColumnIndex(), commentCell.getColumnIndex() + currentEntityColumnCount.get() - 1);
                sheet.addMergedRegion(cellAddresses2);
            }
        }

        int titleEndCol = format.getStartColNumber() + headerTotalOffset - 1;

        // Each child entity gets a fresh data format and inherits this entity's dropdown start row
        // before its own header is written.
        for (ExportHeaderWriterFormat wr : format.getNext()) {
            ExportDataWriterFormat dataWriterFormatnext = new ExportDataWriterFormat();

            dataWriterFormatnext.setEnityName(wr.getEnityName());
            dataWriterFormatnext.setMainEntity(wr.isMainEntity());
            dataWriterFormatnext.setEntryentity(wr.isEntryentity());

            wr.setDropDownStartIndex(format.getDropDownStartIndex());

            // The child is given preOffset, not the running offset, so its horizontal position
            // comes from its own startColNumber.
            int entryOffset = writeHeader(wb, sheet, dropdownSheet, styles, wr, preOffset, dataWriterFormatnext, existMergeCol);

            // Only the columns the child added are counted. For example, with preOffset 2, this
            // entity at 5 and the child returning 6, the total becomes 5 + 6 − 2 = 9.
            headerTotalOffset = headerTotalOffset + entryOffset - preOffset;

            // Appending the child keeps the data-format tree in the same shape as the header tree.
            dataWriterFormat.getNext().add(dataWriterFormatnext);
        }

        return headerTotalOffset;
    }

    /**
     * Writes one column per split key of a field, using the lists stored under the field name, and
     * returns the offset after the last one. If the field has no split-key list, nothing is
     * written and the offset comes back unchanged.
     */
    private static int dealMultipleColumnsField(ExportHeaderWriterFormat format, String fieldName, int headerTotalOffset, int column, Map<String, Object> property, ExportSheetStyle styles, SXSSFWorkbook wb, SXSSFSheet sheet, ExportDataWriterFormat dataWriterFormat, SXSSFRow titleRow, SXSSFRow fieldDescRow, SXSSFRow nameRow, SXSSFSheet dropdownSheet, AtomicInteger currentEntityColumnCount) {
        Object inputType = property.get("InputType");
        boolean mustInput = Boolean.TRUE.equals(property.get("MustInput"));
        String mainEntityName = format.getBelongEntityName();
        String caption = "";
        List<String> splitColDisplayNames;
        List<String> splitCols;
        List<String> splitColDesc;
        styles.isExistMergeCol(mainEntityName);

        // When splitCols is present, splitColDesc must be present as well, because its size is
        // read on every pass.
        splitCols = (List<String>) format.getFlexColumn().get(fieldName);
        splitColDisplayNames = (List<String>) format.getFlexColumnDisplay().get(fieldName);
        splitColDesc = (List<String>) format.getFlexColumnDesc().get(fieldName);

        int splitStartColumn = format.getStartColNumber() + headerTotalOffset;
        if (splitCols != null) {
            for (int j = 0; j < splitCols.size(); j++) {
                column = format.getStartColNumber() + headerTotalOffset;
                String itemKey = splitCols.get(j);
                //创建字段导入说明行
                String fieldimportdesc = (String) property.get("fieldimportdesc");
                // The same field description is repeated above every split column.
                if (StringUtils.isNotEmpty(fieldimportdesc)) {
                    ExcelUtil.createCell(wb, fieldDescRow, column, styles.getFieldDescRowTextStyle()).setCellValue(fieldimportdesc);
                }
                String displayName = ExcelUtil.getFinalSplitFieldDisplayName(itemKey, j, property, true, splitColDisplayNames);
                // Only the first split column carries the required asterisk, for example "*Number"
                // then "Name".
                caption = (j == 0 && mustInput ? "*" : "") + displayName;
                //设置分割列的列样式
                sheet.setDefaultColumnStyle(column, styles.getTextStyle());

                // The name row and the metadata key use the split key itself, not the parent field
                // name.
                ExcelUtil.createCell(wb, nameRow, column, styles.getTextStyle()).setCellValue(itemKey);
                //记录字段的数据写入信息
                Map<String, Object> field = new HashMap<>(Maps.newHashMapWithExpectedSize(3));
                field.put("PropType", property.get("PropType"));
                field.put("InputType", inputType);
                field.put("ColumnSeq", column);
                field.put("Prop", property.get("Prop"));
                field.put("imptattr", property.get("imptattr"));
                // Each split column is stored under its own key but shares the parent's PropType,
                // InputType, Prop and imptattr, so convert formats all of them the same way.
                dataWriterFormat.getFields().put(itemKey, field);

                // Split titles always use the head style, even for a required field.
                SXSSFCell cell = ExcelUtil.createCell(wb, titleRow, column, styles.getHeadTextStyle(mainEntityName, fieldName));
                cell.setCellValue(caption);

                // Tips are bound only for indexes that have a description; extra split columns get
                // none.
                if (j < splitColDesc.size()) {
                    bindCellTip(sheet, cell, column, titleRow.getRowNum(), splitColDesc.get(j));
                }

                Object colWidth = property.get(COLWIDTH_KEY);
                int designatedColWidth = colWidth instanceof Integer ? (Integer) colWidth : 0;
                sheet.setColumnWidth(column, ExcelUtil.calcColumnWidth(caption, designatedColWidth));
                // Here DropdownValues is a map from sub-property to values, unlike the plain list
                // read for simple fields.
                Map<String, List<String>> dropdownValues = (Map<String, List<String>>) property.get("DropdownValues");
                if (!"MulBasedataProp".equals(property.get("PropType"))) {
                    if (dropdownValues != null && dropdownValues.size() > 0) {
                        List<String> vals = null;
                        // A key with no dot takes the "number" list; "x.name" takes the list
                        // stored under "name".
                        String[] split = itemKey.split("\\.");
                        if (split.length == 1) {
                            vals = dropdownValues.get("number");
                        } else {
                            vals = dropdownValues.get(split[1]);
                        }
                        // If no list exists for that sub-property, vals is null and the helper
                        // returns without adding a validation.
                        createDropDownSheet(sheet, dropdownSheet, format, headerTotalOffset, vals, dropdownSheet.getSheetName() + "!$%s$%d:$%s$%d", format.getDropDownStartIndex());
                    }
                }
                headerTotalOffset++;
                currentEntityColumnCount.getAndIncrement();
            }
        }
        return headerTotalOffset;
    }

    /**
     * Writes the values down one column of the dropdown sheet and adds a list validation referring
     * to those cells to the same column of the data sheet. Every dropdown column starts at row 0 of the dropdown
     * sheet, so columns share rows but never cells.
     */
    private static void createDropDownSheet(SXSSFSheet sheet, SXSSFSheet dropSheet, ExportHeaderWriterFormat format, int offset, List<String> inputValuesList, String formatString, int startRow) {
        // Null or empty lists add nothing.
        if (CollectionUtils.isEmpty(inputValuesList)) {
            return;
        }
        // The absolute column of the field; the same index is used in both sheets.
        int currCol = format.getStartColNumber() + offset; // 获得要设置下拉框的列数
        // 创建数据区域
        for (int k = 0; k < inputValuesList.size(); k++) {
            ExcelUtil.getRow(dropSheet, k).createCell(currCol).setCellValue(inputValuesList.get(k));
        }
        String colLabel = getColumnLabel(currCol + 1);

        DataValidationConstraint constraint;
        DataValidationHelper helper = sheet.getDataValidationHelper(); // 数据校验
        format.getRowStartIndex();
        // The validation covers data rows from startRow through row 10000 inclusive.
        CellRangeAddressList addressList = new CellRangeAddressList(startRow, 10000, currCol, currCol); // 构造的数据区域

        constraint = helper.createFormulaListConstraint(String.format(formatString, colLabel, 1, colLabel, inputValuesList.size()));
        // 根据constraint和addressList创建下拉列表
        DataValidation dataValidation = helper.createValidation(constraint, addressList);
        // In POI's XSSF implementation this flag is applied inverted, so true keeps the in-cell
        // arrow visible. The error box rejects values that are not in the list.
        if (dataValidation instanceof XSSFDataValidation) {
            dataValidation.setSuppressDropDownArrow(true);
            dataValidation.setShowErrorBox(true);
        } else {
            dataValidation.setSuppressDropDownArrow(false);
        }
        sheet.addValidationData(dataValidation);
    }

    /**
     * 绑定提示
     *
     * @param sheet  当前sheet的引用
     * @param cell   要添加提示的单元格
     * @param colSeq 当前单元格所在的列
     * @param rowSeq 当前单元格所在的行
     * @param tip    提示文案
     */
    public static void bindCellTip(SXSSFSheet sheet, SXSSFCell cell, int colSeq, int rowSeq, String tip) {
        // A blank tip leaves the cell without a comment.
        if (StringUtils.isBlank(tip)) {
            return;
        }
        XSSFRichTextString tips;
        // The drawing is requested from the sheet on every call, and each tip gets its own comment
        // shape.
        SXSSFDrawing drawing = sheet.createDrawingPatriarch();
        // 提示框从当前单元格开始，占两列三行
        Comment comment = drawing.createCellComment(new XSSFClientAnchor(0, 0, 0, 0,
                (short) colSeq, rowSeq, (short) colSeq + 2, rowSeq + 3));
        // The anchor puts the box at the cell's column and row, spanning two columns and three
        // rows.
        tips = new XSSFRichTextString(tip);
        comment.setString(tips);
        cell.setCellComment(comment);
    }

    /**
     * Writes the instructions into column 0 of the comment row only when the entity begins at
     * absolute column 0; in every other case it writes nothing and returns null.
     */
    private static SXSSFCell writeComment(SXSSFWorkbook wb, SXSSFSheet sheet, SXSSFRow commentRow, ExportHeaderWriterFormat format, String instruction, ExportSheetStyle styles, int offset, List<String> maxLineStr) {

        if (format.getStartColNumber() + offset == 0) {
            StringBuilder tips = buildTips(instruction, commentRow, maxLineStr);
            // 设置单元格样式：顶部对齐并自动换行
            CellStyle textHighLightStyle = styles.getTextHighLightStyle();
            // Top alignment and wrapping let the multi-line note grow downward inside the taller
            // row that buildTips sets.
            textHighLightStyle.setVerticalAlignment(VerticalAlignment.TOP);
            textHighLightStyle.setWrapText(true);
            SXSSFCell cell = ExcelUtil.createCell(wb, commentRow, 0, textHighLightStyle);
            cell.setCellValue(tips.toString());
            return cell;
        }
        return null;
    }

    /**
     * Splits the instruction on "\n", rejoins the lines with "\r\n", stores the longest line in
     * maxLineStr and sets the row height to one default row per line. For example, three lines
     * with a 15-point default height give 45 points.
     */
    public static StringBuilder buildTips(String instruction, SXSSFRow commentRow, List<String> maxLineStr) {
        StringBuilder strb = new StringBuilder();
        List<String> tips = new ArrayList<>(8);
        String[] split = instruction.split("\n");
        for (String line : split) {
            tips.add(line);
        }

        // The returned line count drives the row height set below.
        int radit = addTips(strb, tips);
        // The comparator reports only a strictly longer string as greater, which is enough to pick
        // a longest line.
        Optional<String> maxLengthStr = tips.stream().max((o1, o2) -> {
            if (o1.length() > o2.length()) {
                return 1;
            }
            return -1;
        });
        // An empty line list falls back to an empty string, so the caller's list always gains
        // exactly one element.
        maxLineStr.add(maxLengthStr.orElse(""));
        commentRow.setHeightInPoints((radit * commentRow.getSheet().getDefaultRowHeightInPoints()));
        return strb;
    }

    /**
     * Appends each line followed by "\r\n", then removes the final separator and returns the line
     * count. The list must hold at least one line, because the final delete assumes a trailing
     * separator exists.
     */
    public static int addTips(StringBuilder strb, List<String> tips) {
        for (String tip : tips) {
            strb.append(tip).append("\r\n");
        }
        strb.delete(strb.length() - "\r\n".length(), strb.length());
        return tips.size();
    }

    /**
     * Converts a 1-based column number to spreadsheet letters. For 28 the remainder 2 gives "B",
     * then (28−2)/26−1 = 0 gives "A", and the reversed result is "AB". For 52 the remainder 0
     * gives "Z" and then "A", so the result is "AZ". Numbers below 1 throw.
     */
    public static String getColumnLabel(int columnNo) {
        if (columnNo < 1) {
            throw new IllegalArgumentException();
        } else {
            StringBuilder sb = new StringBuilder(5);
            int remainder = columnNo % 26;

            // A zero remainder means the last letter is Z, and 26 is subtracted instead of 0 so
            // that the next digit is not counted one too high.
            if (remainder == 0) {
                sb.append('Z');
                remainder = 26;
            } else {
                sb.append(sources[remainder - 1]);
            }

            // Each loop step drops the digit just handled and subtracts one, because letters have
            // no zero digit; the loop ends once the value falls below 0.
            while ((columnNo = (columnNo - remainder) / 26 - 1) > -1) {
                remainder = columnNo % 26;
                sb.append(sources[remainder]);
            }

            // Letters are collected from the lowest place up, so the result is reversed.
            return sb.reverse().toString();
        }
    }

    /**
     * Turns seconds into "HH:mm:ss" with the hours wrapped at 24. For example, 3725 gives
     * "01:02:05" and 90000 gives "01:00:00". Negative input returns null.
     */
    public static String formatTimeStr(int time) {
        if (time < 0) {
            return null;
        }
        int second = time % 60;
        time = time / 60;
        int minute = time % 60;
        time = time / 60;
        int hour = time % 24;
        return String.format("%02d:%02d:%02d", hour, minute, second);
    }

    /**
     * Copies one entity's cells from row into nextRow. The copy starts at startColNumber and stops
     * before the next non-blank cell in the recorded entity row, or at the end of the name row.
     * Dates become "yyyy-MM-dd HH:mm:ss" text and formulas are copied as their formula text into a
     * string value.
     */
    public static void fillRow(SXSSFWorkbook wb, SXSSFSheet sheet, ExportSheetStyle styles, ExportHeaderWriterFormat format,
                               SXSSFRow nameRow, SXSSFRow row, SXSSFRow nextRow) {
        SimpleDateFormat sFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        int startCol = format.getStartColNumber();
        // The scan starts one column to the right of the entity's own caption cell, so the
        // entity's own caption does not end the range.
        int last = getLastCellNum(sheet, styles.getEntityRow(), startCol + 1, nameRow.getLastCellNum());

        while (startCol < last) {
            // Columns with no source cell are skipped and no target cell is created for them.
            Cell oldCell = row.getCell(startCol);
            if (oldCell == null) {
                startCol++;
                continue;
            }
            // The target cell takes the source style before its type is checked, so blank or error
            // cells become styled empty cells.
            Cell newCell = ExcelUtil.createCell(wb, nextRow, startCol, oldCell.getCellStyle());
            if (ExcelHelper.cellEqual(oldCell.getCellType(), CellType.STRING)) {
                newCell.setCellValue(oldCell.getStringCellValue());
            } else if (ExcelHelper.cellEqual(oldCell.getCellType(), CellType.NUMERIC)) {
                // Numeric cells with a date format are turned into text rather than copied as
                // serial numbers.
                if (DateUtil.isCellDateFormatted(oldCell)) {
                    Date dt = DateUtil.getJavaDate(oldCell.getNumericCellValue());
                    newCell.setCellValue(sFormat.format(dt));
                } else {
                    newCell.setCellValue(oldCell.getNumericCellValue());
                }
            } else if (ExcelHelper.cellEqual(oldCell.getCellType(), CellType.BOOLEAN)) {
                newCell.setCellValue(oldCell.getBooleanCellValue());
            } else if (ExcelHelper.cellEqual(oldCell.getCellType(), CellType.FORMULA)) {
                newCell.setCellValue(oldCell.getCellFormula());
            }
            startCol++;
        }
    }

    /**
     * Walks nested maps along all keys but the last and returns the value under the last key. For
     * example, {"a","b"} reads map.get("a").get("b"). Every intermediate value must be a map, and
     * the key array must not be empty.
     */
    public static Object get(Map<String, Object> map, String[] keys) {
        Map<String, Object> tempMap = map;
        for (int i = 0; i < keys.length - 1; i++) {
            tempMap = (Map) tempMap.get(keys[i]);
        }
        return tempMap.get(keys[keys.length - 1]);
    }

    /**
     * Returns the first column from col up to last whose entity-row cell holds non-blank text,
     * marking where the next entity begins; if none is found it returns last.
     */
    public static int getLastCellNum(SXSSFSheet sheet, SXSSFRow entityRow, int col, short last) {

        while (col < last) {
            SXSSFCell cell = entityRow.getCell(col);
            // 后一个单元格有值时即为下一个实体的起始列
            String nextEntityName = cell == null ? null : cell.getStringCellValue();
            if (StringUtils.isNotBlank(nextEntityName)) {
                return col;
            }
            col++;
        }
        return last;
    }

    /**
     * Counts digits without the sign, the dot or trailing zeros after the dot, and reports whether
     * more than 15 remain, beyond the 15 digits a double always keeps exactly. For "12.500" the
     * scan stops at the '5' (index 3), giving 3 digits; for "123.000" it runs down to the dot,
     * giving 3. "-1234567890123456" gives 16 and returns true.
     */
    public static boolean isBigDecimal(String decimalStr) {
        int j = 0;
        int i = decimalStr.lastIndexOf('.');
        j = decimalStr.length();
        if (i >= 0) {
            //去除后缀零
            for (j -= 1; j > i; j--) {
                // Stopping at the last non-zero fraction digit leaves j equal to the digit count,
                // because the dot before it accounts for the one index j is short of the length.
                if (decimalStr.charAt(j) != '0')
                    break;
            }
        }
        //负号不计入位数
        if (decimalStr.startsWith("-")) {
            j--;
        }
        //是否使用BigDecimal
        return j > 15;
    }

    /**
     * Builds field metadata without touching a sheet. Here ColumnSeq is the field's index in the
     * list, starting at 0, not an absolute sheet column, and fields without properties still use
     * up an index.
     */
    public static ExportDataWriterFormat createExportDataWriteFormat(ExportHeaderWriterFormat format, boolean existMergeCol) {
        //将字段的数据写入属性复制到数据写入格式中
        ExportDataWriterFormat dataWriterFormat = new ExportDataWriterFormat();
        dataWriterFormat.setEnityName(format.getEnityName());
        dataWriterFormat.setMainEntity(format.isMainEntity());
        dataWriterFormat.setEntryentity(format.isEntryentity());
        // This changes the header format passed in, so each call made with existMergeCol moves its
        // dropdown start row down by one more.
        if (existMergeCol) {
            format.setDropDownStartIndex(format.getDropDownStartIndex() + 1);
        }

        List<String> fields = format.getFields();
        if (fields != null) {
            for (int i = 0; i < fields.size(); i++) {
                String fieldName = format.getFields().get(i);
                Map<String, Object> property = (Map<String, Object>) format.getProperties().get(fieldName);
                if (property != null) {
                    Object inputType = property.get("InputType");
                    Map<String, Object> field = new HashMap<>(16);
                    field.put("PropType", property.get("PropType"));
                    field.put("InputType", inputType);
                    field.put("ColumnSeq", i);
                    field.put("Prop", property.get("Prop"));
                    field.put("imptattr", property.get("imptattr"));
                    dataWriterFormat.getFields().put(fieldName, field);
                }
            }
        }
        return dataWriterFormat;
    }


    /**
     * 将数据转换后从第5行开始写入sheet
     *
     * @param datas
     * @param dataWriterFormat
     * @return
     * @throws ParseException
     */
    public static int writeData(DynamicObject[] datas, SXSSFWorkbook wb, SXSSFSheet sheet, ExportSheetStyle styles,
                                ExportDataWriterFormat dataWriterFormat) throws ParseException {
        // Converts the objects into per-column cell maps and hands them to ExportByTplDataWriter,
        // passing 5 as the first data row. The method always returns 0, whatever number of rows
        // was written.
        List<Map<Integer, Map<String, Object>>> tempDatas = convert(datas, dataWriterFormat, styles);

        ExportByTplDataWriter exportByTplDataWriter = new ExportByTplDataWriter(sheet, tempDatas);
        exportByTplDataWriter.write(5);

        return 0;

    }

    /**
     * Produces one map per DynamicObject, keyed by the column stored in ColumnSeq. Each value is
     * the formatValue map: style, text, column and key, plus optional isNumber and id.
     */
    public static List<Map<Integer, Map<String, Object>>> convert(DynamicObject[] datas, ExportDataWriterFormat dataWriterFormat, ExportSheetStyle styles) throws ParseException {
        List<Map<Integer, Map<String, Object>>> tempDatas = new LinkedList<>();
        try {
            String mainEntityName = dataWriterFormat.getMainEntityName();
            // Caches combo value-to-name maps by field key, so each dropdown field's items are
            // read only for the first row that has it.
            Map<String, Map<String, String>> dropdownList = Maps.newHashMapWithExpectedSize(10);
            // The template type is always the export code in this method and is passed on
            // unchanged to formatValue.
            String tmpltype = TemplateTypeEnum.EXPT.getCode();
            for (int i = 0; i < datas.length; i++) {

                DynamicObject data = datas[i];

                DataEntityPropertyCollection properties = data.getDynamicObjectType().getProperties();

                // 填充数据的数据样式
                Iterator<Map.Entry<String, Map<String, Object>>> iterator = dataWriterFormat.getFields().entrySet().iterator();
                // col ,obj
                Map<Integer, Map<String, Object>> rowData = new HashMap<>(16);
                while (iterator.hasNext()) {
                    Map.Entry<String, Map<String, Object>> next = iterator.next();
                    Map<String, Object> value = next.getValue();

                    Object prop = value.get("Prop");
                    int col = (Integer) value.get("ColumnSeq");
                    String propType = (String) value.get("PropType");
                    String inputType = (String) value.get("InputType");
                    // None of the builders in this class put baseDataFormat, so from them it
                    // arrives as null.
                    String baseinfoformat = (String) value.get("baseDataFormat");
                    String key = next.getKey();
                    //多选基础的处理
                    if ("MulBasedataProp".equalsIgnoreCase(propType) && key.contains(".")) {
                        String[] split = StringUtils.split(key, ".");
                        key = split[0];
                        if (TemplateTypeEnum.IMPT.getCode().equalsIgnoreCase(tmpltype)) {
                            if("name".equalsIgnoreCase(split[1])){
                                baseinfoformat="name";
                            }else if("number".equalsIgnoreCase(split[1])){
                                baseinfoformat="number";
                            }
                        }

                    }

                    // Entry entities always read their own "id" and "pid" values, whatever key
                    // their column was given.
                    if (dataWriterFormat.isEntryentity() && "id".equalsIgnoreCase(inputType)) {
                        key = "id";
                    }

                    if (dataWriterFormat.isEntryentity() && "pid".equalsIgnoreCase(inputType)) {
                        key = "pid";
                    }
                    Map<String, Object> map;
                    String[] split = key.split("\\.");

                    // Only the first path segment has to exist on the row's type; when it is
                    // missing, the else branch writes an empty cell.
                    if (properties.containsKey(split[0])) {

                        // Dotted keys are read as property paths, for example the referenced
                        // object's sub-field.
                        Object dataObj = data.get(key); // 获取对应的字段的值
                        Object entityProp = properties.get(split[0]);

                        //重新获取字段属性
                        if (TemplateTypeEnum.EXPT.getCode().equalsIgnoreCase(tmpltype) && split.length > 1 && entityProp instanceof IBasedataField) {
                            // For a dotted basedata key, formatting uses the sub-property from the
                            // referenced entity's metadata rather than the basedata field itself.
                            String baseEntityId = ((BasedataProp) entityProp).getBaseEntityId();
                            MainEntityType dataEntityType = MetadataServiceHelper.getDataEntityType(baseEntityId);
                            entityProp = dataEntityType.getProperty(split[1]);
                        }

                        // Combo items are parsed for the first row and reused for every later row.
                        if ("dropdownList".equalsIgnoreCase(inputType) && !dropdownList.containsKey(key)) {
                            dropdownList.put(key, parseDropdownListVal(data, key));
                        }
                        // The scale defaults to 2. Price fields take priceprecision from the
                        // controlling currency object, or 4 when the row type has no such
                        // property. Amount fields take amtprecision when that property and object
                        // exist. PriceProp is tested before AmountProp.
                        int relScale = 2;
                        if (prop instanceof PriceProp) {
                            String controlPropName = ((DecimalProp) prop).getControlPropName();
                            if (properties.containsKey(controlPropName)) {
                                DynamicObject currencyDyn = data.getDynamicObject(controlPropName);
                                if (ObjectUtils.isNotEmpty(currencyDyn)) {
                                    relScale = currencyDyn.getInt("priceprecision");
                                }
                            } else {
                                relScale = 4;
                            }
                        } else if (prop instanceof AmountProp) {
                            String controlPropName = ((DecimalProp) prop).getControlPropName();
                            if (properties.containsKey(controlPropName)) {
                                DynamicObject currencyDyn = data.getDynamicObject(controlPropName);
                                if (ObjectUtils.isNotEmpty(currencyDyn)) {
                                    relScale = currencyDyn.getInt("amtprecision");
                                }
                            }
                        }else if(prop instanceof DecimalProp){
                            entityProp = ((DecimalProp) entityProp).clone();
                            ((DecimalProp) entityProp).setScale(((DecimalProp) prop).getScale());
                        }

                        map = formatValue(mainEntityName, key, dataObj, data, inputType,
                                (Integer) value.get("ColumnSeq"), next.getKey(), styles,
                                dropdownList.get(key), baseinfoformat, tmpltype, (IDataEntityProperty) entityProp, relScale);

                        String val = (String) map.get("val");
                        map.put("val", val);
                    } else {
                        // 数据中没有该字段时按空值处理
                        map = formatValue(mainEntityName, key, null, data, inputType, col, next.getKey(), styles,
                                dropdownList.get(key), baseinfoformat, tmpltype, null, 0);
                    }
                    // Two fields with the same ColumnSeq leave only the later value in the row.
                    rowData.put(col, map);


                }
                tempDatas.add(rowData);

            }

        } catch (Exception e) {
            // Any exception ends the conversion; it is logged and passed on to the caller.
            log.error("convert data failed", e);
            throw e;
        }

        return tempDatas;
    }

    /**
     * Maps stored combo values to their display names. A plain key uses the ComboProp on the row's
     * own type; a key such as "org.status" goes through the basedata property's referenced type.
     */
    private static Map<String, String> parseDropdownListVal(DynamicObject data, String fieldKey) {
        String[] split = fieldKey.split("\\.");
        if (split.length == 1) {
            ComboProp comboProp = (ComboProp) data.getDynamicObjectType().getProperty(fieldKey);
            Map<String, String> map = Maps.newHashMapWithExpectedSize(comboProp.getComboItems().size());
            for (ValueMapItem item : comboProp.getComboItems()) {
                map.put(item.getValue(), item.getName().toString());
            }
            return map;
        }
        BasedataProp property = (BasedataProp) data.getDynamicObjectType().getProperty(split[0]);
        ComboProp comboProp = (ComboProp) property.getDynamicComplexPropertyType().getProperty(split[1]);
        Map<String, String> map = Maps.newHashMapWithExpectedSize(comboProp.getComboItems().size());
        for (ValueMapItem item : comboProp.getComboItems()) {
            map.put(item.getValue(), item.getName().toString());
        }
        return map;
    }

    /**
     * Formats one value according to its runtime type and returns "style", "val" (always text),
     * "col" and "key". It adds "isNumber"="Y" when the text should be written as a number, and
     * "id" for single basedata objects.
     */
    private static Map<String, Object> formatValue(String mainEntityName, String fieldName, Object dataObj, DynamicObject data, String inputType, int col, String key,
                                                   ExportSheetStyle styles, Map<String, String> dropdownList, String baseinfoformat, String tmpltype, IDataEntityProperty iDataEntityProperty, int relScale) throws ParseException {
        if (ObjectUtils.isEmpty(iDataEntityProperty)) {
            log.warn("fieldName:{} trans iDataEntityProperty is null", fieldName);
        }
        String val = "";
        // 去掉字段名中的子属性部分
        int index = fieldName.indexOf(".");
        // Style lookups use only the base field, for example "org.name" becomes "org".
        if (index > 0) {
            fieldName = fieldName.substring(0, index);
        }

        Map<String, Object> map = Maps.newHashMapWithExpectedSize(3);

        if (ObjectUtils.isEmpty(inputType)) {
            log.info("formatValue_inputType is null.mainEntityName:{},fieldName:{},col:{},key:{}", mainEntityName, fieldName, col, key);
        }
        CellStyle style;

        // Non-null id and pid values are rendered as text.
        if (dataObj != null && ("id".equals(inputType) || "pid".equals(inputType))) {
            dataObj = String.valueOf(dataObj);
        }

        // A missing value always produces empty text in the content text style.
        if (dataObj == null) {
            style = styles.getContentTextStyle(mainEntityName, fieldName);
            val = "";
        } else if (dataObj instanceof Boolean || "boolean".equals(inputType)) {
            style = styles.getContentTextStyle(mainEntityName, fieldName);
            // Boolean.TRUE or the string "1" gives the localized yes; any other value gives no.
            val = !Boolean.TRUE.equals(dataObj) && !"1".equals(dataObj) ? ResManager.loadKDString("否", "ExportWriterBuilder_14", "hrmp-hies-import") :
                    ResManager.loadKDString("是", "ExportWriterBuilder_13", "hrmp-hies-import");

        } else if (dataObj instanceof Integer || dataObj instanceof Long) {
            // Time values are seconds since midnight: they are formatted as "HH:mm:ss", parsed
            // back and re-rendered with the time style's pattern. For example, 3725 becomes
            // 01:02:05 shown in that pattern.
            if ("time".equals(inputType)) {
                style = styles.getContentTimeStyle(mainEntityName, fieldName);
                val = MethodUtil.formatTimeStr((Integer) dataObj);
                if (StringUtils.isNotEmpty(val)) {
                    val = HRDateTimeUtils.format(new SimpleDateFormat("HH:mm:ss").parse(MethodUtil.formatTimeStr((Integer) dataObj)), style.getDataFormatString());
                }

            } else {
                // Integer values on a basedata property are raw identifiers and stay plain text.
                if (iDataEntityProperty instanceof BasedataProp) {
                    style = styles.getContentTextStyle(mainEntityName, fieldName);
                    val = dataObj.toString();
                } else {
                    FieldProp fieldProp = (FieldProp) iDataEntityProperty;
                    String tempval = String.valueOf(dataObj);
                    boolean isZero = "0".equals(tempval);
                    Map<String, Object> dataMap = Maps.newHashMap();
                    dataMap.put("isZero", "N");
                    style = styles.getContentDecimalStyle(mainEntityName, fieldName, dataMap);
                    boolean zeroShow = fieldProp.isZeroShow();

                    // A zero stays empty unless the field shows zeros; the later formatting sees
                    // that empty text.
                    if (zeroShow || !("0".equals(tempval))) {
                        val = tempval;
                    }

                    // Numbers too large for a normal numeric cell are written as text. "General"
                    // and "#,##0" patterns are replaced with "#" so that no grouping or exponent
                    // appears.
                    boolean decimalTooBig = ListDataExporter.isDecimalTooBig(dataObj.toString());
                    if (decimalTooBig) {

                        String dataFormatString = style.getDataFormatString();
                        if ("General".equals(dataFormatString)) dataFormatString = "#";
                        if (dataFormatString.equals("#,##0")) dataFormatString = "#";
                        style = styles.getContentTextStyle(mainEntityName, fieldName);
                        val = styles.parseDecimal(dataFormatString, new BigDecimal(val));
                    } else {
                        String displayFormatString = styles.getDisplayFormatString(mainEntityName, fieldName);
                        boolean displayFormatStrExist = StringUtils.isNotBlank(displayFormatString);
                        // With a display format the number becomes formatted text, while zero
                        // keeps its raw text; without one, the writer is told to store it as a
                        // number.
                        if (displayFormatStrExist) {
                            if (!isZero) {
                                val = styles.parseDecimal(displayFormatString, new BigDecimal(val));
                            }
                        } else {
                            map.put("isNumber", "Y");
                        }
                    }
                }
            }

        } else if (dataObj instanceof BigDecimal) {
            DecimalProp decimalProp = (DecimalProp) iDataEntityProperty;
            BigDecimal dataVal = (BigDecimal) dataObj;
            // Comparing the value after stripTrailingZeros treats 0, 0.00 and 0.000 alike as zero.
            boolean isZero = "0".equals(dataVal.stripTrailingZeros().toString());
            Map<String, Object> dataMap = Maps.newHashMap();
            dataMap.put("isZero", "N");
            int scale;
            // Amount and price values use the currency precision computed in convert; all other
            // decimals use the property's own scale.
            if (iDataEntityProperty instanceof AmountProp || iDataEntityProperty instanceof PriceProp) {
                scale = relScale;
            } else {
                scale = decimalProp.getScale();
            }
            dataMap.put("scale", scale);
            String displayFormatString = styles.getDisplayFormatString(mainEntityName, fieldName);
            boolean displayFormatStrExist = StringUtils.isNotBlank(displayFormatString);
            style = styles.getContentDecimalStyle(mainEntityName, fieldName, dataMap);
            // Because isZero is part of this flag, a zero value is always shown as "0".
            boolean zeroShow = decimalProp.isZeroShow() || isZero;

            if (isZero) {
                if (zeroShow) {
                    val = "0";
                }
                // A zero with no display format is still written as a number.
                if (!displayFormatStrExist) {
                    map.put("isNumber", "Y");
                }
            } else {
                // With a display format, the number is formatted to text after the pattern's
                // decimals are set to the scale.
                if (displayFormatStrExist) {
                    style = styles.getContentTextStyle(mainEntityName, fieldName);
                    int dotInx = displayFormatString.indexOf(".");
                    if (dotInx < 0) {
                        // 按精度补齐小数位
                        displayFormatString = displayFormatString.concat(".00").replaceAll("\\.00", scale > 0 ? String.format(".%0" + scale + "d", 0) : "");
                    } else {
                        // A pattern with more decimals than the scale is cut back. For example,
                        // "0.0000" with scale 2 has 4 decimals, so two characters are removed,
                        // giving "0.00". Shorter patterns are left as they are.
                        int length = displayFormatString.length();
                        int scaleCur = length - dotInx - 1;
                        if (scaleCur > scale) {
                            displayFormatString = displayFormatString.substring(0, length - (scaleCur - scale));
                        }
                    }
                    String parseDecimalVal = styles.parseDecimal(displayFormatString, dataVal);
                    // When trailing decimal zeros are hidden, "12.500" becomes "12.5" and "12.000"
                    // becomes "12". Values without a dot after the first character are left
                    // untouched.
                    if (styles.getNoDisplayScaleZero(mainEntityName, fieldName) && parseDecimalVal.indexOf(".") > 0) {
                        parseDecimalVal = parseDecimalVal.replaceAll("0+?$", "");//去掉多余的0
                        parseDecimalVal = parseDecimalVal.replaceAll("[.]$", "");//如最后一位是.则去掉
                    }
                    val = parseDecimalVal;
                } else if (ListDataExporter.isDecimalTooBig(dataObj.toString())) {
                    String dataFormatString = style.getDataFormatString();
                    // Dropping the first four characters turns "#,##0.00" into "0.00", removing
                    // grouping from the oversized value's text.
                    if (dataFormatString.startsWith("#,##0.")) {
                        dataFormatString = dataFormatString.substring(4);
                    }
                    style = styles.getContentTextStyle(mainEntityName, fieldName);
                    String parseDecimalVal = styles.parseDecimal(dataFormatString, dataVal);
                    if (styles.getNoDisplayScaleZero(mainEntityName, fieldName) && parseDecimalVal.indexOf(".") > 0) {
                        parseDecimalVal = parseDecimalVal.replaceAll("0+?$", "");//去掉多余的0
                        parseDecimalVal = parseDecimalVal.replaceAll("[.]$", "");//如最后一位是.则去掉
                    }
                    val = parseDecimalVal;
                } else {
                    // The value is rounded through the style's pattern and the grouping commas are
                    // removed. For example, "#,##0.00" turns 1234.567 into "1,234.57" and then
                    // 1234.57.
                    String parseDecimalVal = styles.parseDecimal(style.getDataFormatString(), dataVal);
                    dataVal = new BigDecimal(parseDecimalVal.replaceAll(",", ""));
                    // When trailing decimal zeros are hidden, 1234.50 becomes 1234.5. Its scale 1
                    // is below 2, so a style with one decimal is fetched to match.
                    if (styles.getNoDisplayScaleZero(mainEntityName, fieldName)) {
                        dataVal = dataVal.stripTrailingZeros();
                        int scaleCur = dataVal.scale();
                        if (scaleCur < scale) {
                            dataMap.put("scale", scaleCur);
                            style = styles.getContentDecimalStyle(mainEntityName, fieldName, dataMap);
                        }
                    }
                    map.put("isNumber", "Y");
                    val = dataVal.toPlainString();
                }
            }
        } else if (dataObj instanceof Timestamp) {
            // The Timestamp case must be tested before Date, because Timestamp is a subclass and
            // would otherwise take the plain date path.
            long timestamp = ((Timestamp) dataObj).getTime();
            // Date-time values other than plain dates are first adjusted by tranExptDateTimeProp
            // for this property and row.
            if (!(iDataEntityProperty instanceof DateProp)) {
                timestamp = HIESUtil.tranExptDateTimeProp(new Date(timestamp), (DateTimeProp) iDataEntityProperty, data).getTime();
            }
            String displayFormatString = styles.getDisplayFormatString(mainEntityName, fieldName);
            boolean displayFormatStrExist = StringUtils.isNotBlank(displayFormatString);
            if (displayFormatStrExist) {
                style = styles.getContentTextStyle(mainEntityName, fieldName);
                val = HRDateTimeUtils.format(new Date(timestamp), displayFormatString);
            } else {
                if ("date".equals(inputType)) {
                    style = styles.getContentDateStyle(mainEntityName, fieldName);
                } else if ("datetime".equals(inputType)) {
                    style = styles.getContentDatetimeStyle(mainEntityName, fieldName);
                } else {
                    style = styles.getContentTextStyle(mainEntityName, fieldName);
                }
                val = HRDateTimeUtils.format(new Date(timestamp), style.getDataFormatString());
                String mask = styles.getMask(mainEntityName, fieldName);
                // A year-only mask writes the year as a number with the "#" pattern.
                if ("yyyy".equalsIgnoreCase(mask)) {
                    style = styles.getContentDecimalStyle(mainEntityName, fieldName, "#");
                    map.put("isNumber", "Y");
                }
            }
        } else if (dataObj instanceof Date) {
            // Plain Date values always use the date style unless a display format applies.
            String displayFormatString = styles.getDisplayFormatString(mainEntityName, fieldName);
            boolean displayFormatStrExist = StringUtils.isNotBlank(displayFormatString);
            if (displayFormatStrExist) {
                style = styles.getContentTextStyle(mainEntityName, fieldName);
                val = HRDateTimeUtils.format((Date) dataObj, displayFormatString);
            } else {
                style = styles.getContentDateStyle(mainEntityName, fieldName);
                val = HRDateTimeUtils.format((Date) dataObj, style.getDataFormatString());
                String mask = styles.getMask(mainEntityName, fieldName);
                if ("yyyy".equalsIgnoreCase(mask)) {
                    style = styles.getContentDecimalStyle(mainEntityName, fieldName, "#");
                    map.put("isNumber", "Y");
                }
            }
        } else if (dataObj instanceof DynamicObject) {
            style = styles.getContentTextStyle(mainEntityName, fieldName);

            DynamicObject dy = (DynamicObject) dataObj;
            // Basedata objects show their name, number or both, depending on the format; varchar
            // references show their billno. Any other input type leaves the text empty but still
            // records the object's id.
            if ("basedata".equals(inputType)) {
                val = assembleBasedataDisplayName(dy, baseinfoformat, key);
            } else if ("varchar".equals(inputType)) {
                val = dy.getString("billno");
            }
            map.put("id", dy.getPkValue());
        } else if (dataObj instanceof MulBasedataDynamicObjectCollection) {
            style = styles.getContentTextStyle(mainEntityName, fieldName);

            MulBasedataDynamicObjectCollection dynamicObjects = (MulBasedataDynamicObjectCollection) dataObj;

            List<String> temp = new ArrayList<>(dynamicObjects.size());
            for (DynamicObject dy : dynamicObjects) {
                // Element 1 of each collection row holds the referenced object, and rows without
                // one are skipped.
                DynamicObject dynamicObject = (DynamicObject) dy.get(1);
                if (dynamicObject == null) {
                    continue;
                }

                // When the template type equals the import code, every entry is rendered with the
                // basedata format, skipping the property lookup below.
                if (TemplateTypeEnum.IMPT.getCode().equalsIgnoreCase(tmpltype)) {
                    temp.add(assembleBasedataDisplayName(dynamicObject, baseinfoformat, key));
                    continue;
                }
                //获取人事类型时获取属性
                String[] split = StringUtils.split(key, ".");
                // With no format and a dotted key, the sub-property is read from each referenced
                // object and formatted by calling this method again with scale 0. The two special
                // entity types read name and number through "person".
                if (StringUtils.isEmpty(baseinfoformat) && split.length > 1) {
                    String datakey = null;
                    String entityId = dynamicObject.getDataEntityType().getName();
                    if ("hrpi_depempf7query".equalsIgnoreCase(entityId) || "hrpi_employeef7query".equalsIgnoreCase(entityId)) {
                        if ("name".equalsIgnoreCase(split[1])) {
                            datakey = "person.name";
                        } else if ("number".equalsIgnoreCase(split[1])) {
                            datakey = "person.number";
                        }
                    } else {
                        datakey = split[1];
                    }
                    Object dataObj2 = dynamicObject.get(datakey);
                    IDataEntityProperty property = (IDataEntityProperty) MetadataServiceHelper.getDataEntityType(entityId).getAllFields().get(datakey);
                    Map<String, Object> result = formatValue(mainEntityName, fieldName, dataObj2, data, inputType, col, key, styles,
                            dropdownList, baseinfoformat, tmpltype, property, 0);
                    temp.add((String) result.get("val"));
                    // The style returned by the last nested call becomes the column's style.
                    style = (CellStyle) result.get("style");
                    continue;
                }

                temp.add(assembleBasedataDisplayName(dynamicObject, baseinfoformat, key));
            }

            // Multiple entries are joined with commas, for example "A,B".
            val = String.join(",", temp);
        } else if (dataObj instanceof String) {
            style = styles.getContentTextStyle(mainEntityName, fieldName);
            String strv = (String) dataObj;

            // Stored multi-values are split on commas and each one is mapped to its display name;
            // unknown values are dropped. For example, "A,B" with only A known gives A's name.
            if ("dropdownList".equalsIgnoreCase(inputType)) {
                // 进行值切割。
                String[] split = strv.split(",");
                List<String> buildList = new ArrayList<>(split.length);
                for (String va : split) {
                    String vv = dropdownList.get(va);
                    if (StringUtils.isNotBlank(vv)) {
                        buildList.add(vv);
                    }
                }
                val = String.join(",", buildList);
            } else if ("largetext".equalsIgnoreCase(inputType)) {
                // Large-text styles are looked up under the field key with "_tag" removed.
                style = styles.getContentTextStyle(mainEntityName, fieldName.replace("_tag", ""));
                val = dataObj.toString();
            } else {
                val = dataObj.toString();
            }

        } else {
            style = styles.getContentTextStyle(mainEntityName, fieldName);
            val = dataObj.toString();
        }
        map.put("style", style);
        map.put("val", val);
        map.put("col", col);
        map.put("key", key);
        return map;
    }

    /**
     * Resolves which name and number fields to read, then returns the name, the number, or
     * "number##name" according to the format. A null or unrecognised format gives empty text.
     */
    private static String assembleBasedataDisplayName(DynamicObject dy, String baseinfoformat, String key) {
        if (StringUtils.isEmpty(baseinfoformat)) {
            log.info("assembleBasedataDisplayName_key:{},baseinfoformat is null", key);
        }

        String valtemp = "";
        String nameField = null, numberField = null;
        // The two special entity types read through their "person" fields; every other type takes
        // its main name and number fields from getBdMainProp.
        String entityId = (String) dy.getDataEntityType().getName();
        //特殊基础资料
        if ("hrpi_depempf7query".equalsIgnoreCase(entityId) || "hrpi_employeef7query".equalsIgnoreCase(entityId)) {
            if ("name".equalsIgnoreCase(baseinfoformat)) {
                nameField = "person.name";
            } else if ("number".equalsIgnoreCase(baseinfoformat)) {
                numberField = "person.number";
            } else if ("number_name".equalsIgnoreCase(baseinfoformat)) {
                nameField = "person.name";
                numberField = "person.number";
            }
        } else {
            Map<String, Object> bdMainProp = MethodUtil.getBdMainProp(entityId);
            nameField = (String) bdMainProp.get("name");
            numberField = (String) bdMainProp.get("number");
        }

        // A null format returns empty text here, before the switch could be reached with a null
        // value.
        if (baseinfoformat == null) {
            return valtemp;
        }
        switch (baseinfoformat) {
            case "name":
                valtemp = dy.getString(nameField);
                break;
            case "number":
                valtemp = dy.getString(numberField);
                break;
            case "number_name":
                valtemp = dy.getString(numberField) + "##" + dy.getString(nameField);
                break;
            default:
                break;
        }
        return valtemp;
    }

}
