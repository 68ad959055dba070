/*
 * Builds Apache POI cell styles for one streaming Excel workbook and caches them, covering text,
 * date, datetime, time, hyperlink, title, required-title, highlight and numeric styles. Two
 * constructors take a set of entity ids and read, for each field, a date or number mask, a display
 * format string and a hide-trailing-zero flag into tables keyed by entity and field. Style getters
 * look for a per-field custom style first, then a global head or content style, then a built-in
 * default. Each result is built once and stored in styleMap under a string key, so repeated calls
 * return the same object. Numeric styles also store DecimalFormat objects by pattern, which
 * parseDecimal reuses to turn values into text.
 */
package kd.opmc.epa.business.domain.indicator.imp.entity;

import com.google.common.collect.HashBasedTable;
import com.google.common.collect.Table;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.IntegerProp;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.TimeProp;
import kd.bos.metadata.form.ControlAp;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.hr.hies.common.dto.FieldStyle;
import kd.hr.hies.common.util.ExcelStyleUtil;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.poi.ss.usermodel.BorderStyle;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.DataFormat;
import org.apache.poi.ss.usermodel.FillPatternType;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.HorizontalAlignment;
import org.apache.poi.ss.usermodel.IndexedColors;
import org.apache.poi.ss.usermodel.VerticalAlignment;
import org.apache.poi.xssf.streaming.SXSSFRow;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;

public class ExportSheetStyle {
    /**
     * Alignment methods treat this value differently: getAlignment has no constant for it, so
     * text, title, hyperlink and highlight styles get GENERAL, date, datetime and time getters
     * turn it into left, and getDecimalStyle turns it into right.
     */
    public static final String DEFAULT = "default";

    /**
     * Row key is the entity id and column key is the field name. A hit here wins over the global
     * head style in getHeadCellStyle and is returned as the same object, so changes made to it by
     * getHeadTextStyle land in this table's style.
     */
    private Table<String, String, CellStyle> customHeadCellStyles;// 自定义表头单元格样式
    /**
     * Same layout as the head table. getContentCellStyle reads it first, and the date, time and
     * text content getters build on its styles.
     */
    private Table<String, String, CellStyle> customContentCellStyles;// 自定义内容单元格样式
    private CellStyle globalHeadCellStyle;// 全局表头单元格样式
    private CellStyle globalContentCellStyle;// 全局内容单元格样式

    /**
     * Only stored and read back here. isExistMergeCol returns false while it is unset or empty.
     */
    private Table<String, String, String> customFieldMerges;// 合并单元格坐标

    /**
     * Only held for callers through the getters and reference. No style method in this class reads
     * these rows.
     */
    private SXSSFRow entityRow;
    private SXSSFRow nameRow;
    private SXSSFWorkbook wb;
    /**
     * One cache for every style kind in this workbook. Keys carry a prefix such as TEXT_, DATE_,
     * DECIMAL or TITLE_ plus the alignment, mask or entity and field, so each combination is
     * created once and then reused instead of one style per cell.
     */
    private Map<String, CellStyle> styleMap = new HashMap<>();
    /**
     * Maps a pattern string to its DecimalFormat. The numeric style builders fill it, and
     * parseDecimal reads it and adds to it.
     */
    private Map<String, DecimalFormat> decimalFormats = new HashMap<>();
    /**
     * Created once per instance and shared by the highlight and required-title styles, so changing
     * it changes both.
     */
    private Font redFont;
    private boolean isTitleRowDefaultStyle;
    /**
     * 单元格自动换行
     */
    private boolean autoLine = true;

    /**
     * Holds both date/time masks and number masks by entity and field. Only non-blank masks are
     * stored, so a null lookup means "no mask".
     */
    private Table<String, String, String> marksTable = HashBasedTable.create();
    /**
     * A non-blank entry here makes the getContentDecimalStyle and getDefContentDecimalStyle
     * overloads skip numeric formatting and return the text style as is.
     */
    private Table<String, String, String> displayFormatStringTable = HashBasedTable.create();
    /**
     * Only true values are stored. getNoDisplayScaleZero turns a missing entry into false.
     */
    private Table<String, String, Boolean> noDisplayScaleZeroTable = HashBasedTable.create();

    /**
     * Every other constructor delegates here first, so wb and redFont are always set before any
     * style is requested.
     */
    public ExportSheetStyle(SXSSFWorkbook wb) {
        this.wb = wb;

        this.redFont = wb.createFont();
        this.redFont.setColor(IndexedColors.RED.getIndex());
    }

    @ExcludeFromJacocoGeneratedReport
    public ExportSheetStyle(Set<String> entitySet, SXSSFWorkbook wb, CellStyle globalHeadCellStyle,
        CellStyle globalContentCellStyle) {
        this(wb);
        this.globalHeadCellStyle = globalHeadCellStyle;
        this.globalContentCellStyle = globalContentCellStyle;

        // A null set leaves all three metadata tables empty, and the mask-based getters then fall
        // back to their fixed default patterns.
        if (entitySet == null) {
            return;
        }

        // Reads each entity's field controls once and uses them in all three passes below. An
        // entity repeated in the set cannot add duplicates, because the table puts overwrite.
        for (String entity : entitySet) {
            Map<String, ControlAp<?>> fieldControlApMap = ExcelStyleUtil.getFieldControlApMap(entity);

            // Time and datetime fields get their date mask. A blank mask is not stored, so the
            // later getters use their own defaults such as yyyy-MM-dd.
            EntityMetadataCache.getDataEntityType(entity).getAllFields().values().stream()
                .filter(prop -> prop instanceof TimeProp || prop instanceof DateTimeProp).forEach(prop -> {
                    String mask = ExcelStyleUtil.getMask(fieldControlApMap, prop);
                    if (StringUtils.isNotBlank(mask)) {
                        marksTable.put(entity, prop.getName(), mask);
                    }
                });

            // Long, integer and decimal fields write their number mask into the same marksTable.
            // Date and number fields are disjoint types, so one field never gets both kinds of
            // mask.
            EntityMetadataCache.getDataEntityType(entity).getAllFields().values().stream()
                .filter(prop -> prop instanceof LongProp || prop instanceof IntegerProp || prop instanceof DecimalProp)
                .forEach(prop -> {
                    String numberMask = ExcelStyleUtil.getNumberMask(fieldControlApMap, prop);
                    if (StringUtils.isNotBlank(numberMask)) {
                        marksTable.put(entity, prop.getName(), numberMask);
                    }

                });

            // Covers every field regardless of type. The display format string and the hide-zero
            // flag are kept only when non-blank or true.
            EntityMetadataCache.getDataEntityType(entity).getAllFields().values().stream().forEach(prop -> {
                String displayFormatString = ExcelStyleUtil.getDisplayFormatString(fieldControlApMap, prop);
                if (StringUtils.isNotBlank(displayFormatString)) {
                    displayFormatStringTable.put(entity, prop.getName(), displayFormatString);
                }
                boolean noDisplayScaleZero = ExcelStyleUtil.getNoDisplayScaleZero(fieldControlApMap, prop);
                if (noDisplayScaleZero) {
                    noDisplayScaleZeroTable.put(entity, prop.getName(), noDisplayScaleZero);
                }

            });

        }
    }

    public ExportSheetStyle(SXSSFWorkbook wb, CellStyle globalHeadCellStyle, CellStyle globalContentCellStyle) {
        this(wb);
        this.globalHeadCellStyle = globalHeadCellStyle;
        this.globalContentCellStyle = globalContentCellStyle;
    }

    public ExportSheetStyle(SXSSFWorkbook wb, Table<String, String, CellStyle> customHeadCellStyles,
        Table<String, String, CellStyle> customContentCellStyles) {
        this(wb);
        this.customHeadCellStyles = customHeadCellStyles;
        this.customContentCellStyles = customContentCellStyles;
    }

    public ExportSheetStyle(Set<String> entitySet, SXSSFWorkbook wb, Table<String, String, CellStyle> customHeadCellStyles,
        Table<String, String, CellStyle> customContentCellStyles) {
        this(wb);
        this.customHeadCellStyles = customHeadCellStyles;
        this.customContentCellStyles = customContentCellStyles;

        // Unlike the constructor taking global styles, this one has no null check, so entitySet
        // must not be null.
        for (String entity : entitySet) {
            Map<String, ControlAp<?>> fieldControlApMap = ExcelStyleUtil.getFieldControlApMap(entity);

            EntityMetadataCache.getDataEntityType(entity).getAllFields().values().stream()
                .filter(prop -> prop instanceof TimeProp || prop instanceof DateTimeProp).forEach(prop -> {
                    String mask = ExcelStyleUtil.getMask(fieldControlApMap, prop);
                    if (StringUtils.isNotBlank(mask)) {
                        marksTable.put(entity, prop.getName(), mask);
                    }
                });

            EntityMetadataCache.getDataEntityType(entity).getAllFields().values().stream()
                .filter(prop -> prop instanceof LongProp || prop instanceof IntegerProp || prop instanceof DecimalProp)
                .forEach(prop -> {
                    String numberMask = ExcelStyleUtil.getNumberMask(fieldControlApMap, prop);
                    if (StringUtils.isNotBlank(numberMask)) {
                        marksTable.put(entity, prop.getName(), numberMask);
                    }

                });

            EntityMetadataCache.getDataEntityType(entity).getAllFields().values().stream().forEach(prop -> {
                String displayFormatString = ExcelStyleUtil.getDisplayFormatString(fieldControlApMap, prop);
                if (StringUtils.isNotBlank(displayFormatString)) {
                    displayFormatStringTable.put(entity, prop.getName(), displayFormatString);
                }
                boolean noDisplayScaleZero = ExcelStyleUtil.getNoDisplayScaleZero(fieldControlApMap, prop);
                if (noDisplayScaleZero) {
                    noDisplayScaleZeroTable.put(entity, prop.getName(), noDisplayScaleZero);
                }

            });

        }
    }

    public boolean isTitleRowDefaultStyle() {
        return isTitleRowDefaultStyle;
    }

    public void setTitleRowDefaultStyle(boolean titleRowDefaultStyle) {
        isTitleRowDefaultStyle = titleRowDefaultStyle;
    }

    @ExcludeFromJacocoGeneratedReport
    public Table<String, String, String> getCustomFieldMerges() {
        return this.customFieldMerges;
    }

    @ExcludeFromJacocoGeneratedReport
    public void setCustomFieldMerges(Table<String, String, String> customFieldMerges) {
        this.customFieldMerges = customFieldMerges;
    }

    /**
     * @Description : 获取formats集合
     * @return : Map<String, DecimalFormat>
     */
    public Map<String, DecimalFormat> getDecimalFormats() {
        return decimalFormats;
    }

    /**
     * @Description : 设置全局内容单元格样式
     * @param globalContentCellStyle 全局内容单元格样式
     */
    public void setGlobalContentCellStyle(CellStyle globalContentCellStyle) {
        this.globalContentCellStyle = globalContentCellStyle;
    }

    public CellStyle getGlobalHeadCellStyle() {
        return globalHeadCellStyle;
    }

    public void setGlobalHeadCellStyle(CellStyle globalHeadCellStyle) {
        this.globalHeadCellStyle = globalHeadCellStyle;
    }

    public SXSSFRow getEntityRow() {
        return entityRow;
    }

    public void setEntityRow(SXSSFRow entityRow) {
        this.entityRow = entityRow;
    }

    public SXSSFRow getNameRow() {
        return nameRow;
    }

    public void setNameRow(SXSSFRow nameRow) {
        this.nameRow = nameRow;
    }

    /**
     * Sets both rows in one call. Passing null clears them.
     */
    public void reference(SXSSFRow entityRow, SXSSFRow nameRow) {
        this.setEntityRow(entityRow);
        this.setNameRow(nameRow);
    }

    /**
     * 模板下载固定第一行标注文本样式
     *
     * @return
     */
    public CellStyle getTplCodeRowTextStyle() {
        // Built once with a blue font, text format "@" and no wrapping. Later calls return the
        // cached object.
        String style = "TplCodeRowTextStyle";
        CellStyle cs = styleMap.get(style);
        if (cs == null) {
            cs = wb.createCellStyle();
            cs.setVerticalAlignment(VerticalAlignment.CENTER);
            DataFormat dataformat = wb.createDataFormat();
            cs.setDataFormat(dataformat.getFormat("@"));
            cs.setWrapText(false);
            Font font = wb.createFont();
            font.setColor(IndexedColors.BLUE.getIndex());
            cs.setFont(font);
            styleMap.put(style, cs);
        }
        return cs;
    }

    /**
     * 字段说明行文本样式（灰色斜体）
     */
    @ExcludeFromJacocoGeneratedReport
    public CellStyle getFieldDescRowTextStyle() {
        String style = "FieldDescRowTextStyle";
        CellStyle cs = styleMap.get(style);
        if (cs == null) {
            cs = wb.createCellStyle();
            cs.setVerticalAlignment(VerticalAlignment.CENTER);
            DataFormat dataformat = wb.createDataFormat();
            cs.setDataFormat(dataformat.getFormat("@"));
            // Wrapping is fixed from autoLine when the style is first created. Later calls do not
            // reapply it, unlike getTextStyle.
            cs.setWrapText(autoLine);
            Font font = wb.createFont();
            font.setColor(IndexedColors.GREY_50_PERCENT.getIndex());
            font.setItalic(true);
            cs.setFont(font);
            styleMap.put(style, cs);
        }
        return cs;

    }

    /**
     * 导入模板表头 文本 样式
     *
     * @return
     */
    @ExcludeFromJacocoGeneratedReport
    public CellStyle getHeadTextStyle(String entityId, String fieldName) {
        // The default text style is fetched first so that its "@" format and wrap flag can be
        // copied onto a custom or global-derived head style. When neither exists, the shared
        // default text style itself is returned.
        CellStyle textStyle = getTextStyle(DEFAULT);
        CellStyle cellStyle = getHeadCellStyle(entityId, fieldName, "@");

        if (cellStyle == null) {
            cellStyle = textStyle;
        } else {
            // The style is not copied here. A style from customHeadCellStyles, or the shared clone
            // cached for mask "@", is changed in place.
            cellStyle.setDataFormat(textStyle.getDataFormat());
            cellStyle.setWrapText(textStyle.getWrapText());
        }

        return cellStyle;
    }

    /**
     * 导入模板表头 文本 扩展样式
     *
     * @return
     */
    @ExcludeFromJacocoGeneratedReport
    public CellStyle getExpTplHeadTextStyle(String entityId, String fieldName) {
        // Borders are set on whatever object getHeadTextStyle returned. When that is the cached
        // default text style, a separate cached copy of it is bordered instead.
        CellStyle cellStyle = getHeadTextStyle(entityId, fieldName);
        CellStyle textStyle = getTextStyle(DEFAULT);
        if (cellStyle == textStyle) {
            cellStyle = styleMap.get("ExpTplHeadTextStyle");
            if (cellStyle == null) {
                cellStyle = wb.createCellStyle();
                cellStyle.cloneStyleFrom(textStyle);
                styleMap.put("ExpTplHeadTextStyle", cellStyle);
            }
            cellStyle.setWrapText(textStyle.getWrapText());
        }
        cellStyle.setBorderTop(BorderStyle.THIN);
        cellStyle.setTopBorderColor(IndexedColors.BLACK.getIndex());
        cellStyle.setBorderBottom(BorderStyle.THIN);
        cellStyle.setBottomBorderColor(IndexedColors.BLACK.getIndex());
        cellStyle.setBorderLeft(BorderStyle.THIN);
        cellStyle.setLeftBorderColor(IndexedColors.BLACK.getIndex());
        cellStyle.setBorderRight(BorderStyle.THIN);
        cellStyle.setRightBorderColor(IndexedColors.BLACK.getIndex());
        return cellStyle;
    }

    /**
     * 导入模板内容 文本 样式
     *
     * @return
     */
    @ExcludeFromJacocoGeneratedReport
    public CellStyle getContentTextStyle(String entityId, String fieldName) {
        // "ContentTextStyle" is passed as the alignment, so getAlignment yields GENERAL and the
        // style is cached as TEXT_ContentTextStyle, apart from TEXT_default.
        CellStyle textStyle = getTextStyle("ContentTextStyle");
        CellStyle cellStyle = getContentCellStyle(entityId, fieldName, "@");
        if (cellStyle == null) {
            cellStyle = textStyle;
        } else {
            // As with the head variant, the custom or global-derived style is changed in place.
            // The decimal getters later clone this result before giving it a number format, so the
            // text style keeps "@".
            cellStyle.setDataFormat(textStyle.getDataFormat());
            cellStyle.setWrapText(textStyle.getWrapText());
        }

        return cellStyle;
    }

    /**
     * 导入模板内容 文本 样式
     *
     * @return
     */
    @ExcludeFromJacocoGeneratedReport
    public CellStyle getDefContentTextStyle(String entityId, String fieldName) {
        // entityId and fieldName are not used. One style is shared by every field and is built
        // once per instance.
        String style = "ContentTextStyleDef";
        CellStyle cellStyleTemp = styleMap.get(style);

        if (cellStyleTemp == null) {
            FieldStyle f = new FieldStyle();
            // The base comes from FieldStyle on the underlying XSSF workbook. Text format, wrap
            // and both alignments are then copied from the ContentTextStyle text style.
            cellStyleTemp = f.getCellStyle(wb.getXSSFWorkbook());
            CellStyle textStyle = getTextStyle("ContentTextStyle");
            cellStyleTemp.setDataFormat(textStyle.getDataFormat());
            cellStyleTemp.setWrapText(textStyle.getWrapText());
            cellStyleTemp.setVerticalAlignment(textStyle.getVerticalAlignment());
            cellStyleTemp.setAlignment(textStyle.getAlignment());
            styleMap.put(style, cellStyleTemp);
        }

        return cellStyleTemp;
    }

    /**
     * Without a global head style, the cached text style for this alignment is returned. Otherwise
     * globalHeadCellStyle itself is changed to text format and the given alignment, so every later
     * use of the global head style sees these values.
     */
    public CellStyle getHeadTextStyle(String align) {
        CellStyle textStyle = getTextStyle(align);
        CellStyle cellStyle = globalHeadCellStyle;
        if (cellStyle == null) {
            cellStyle = textStyle;
        } else {
            cellStyle.setDataFormat(textStyle.getDataFormat());
            cellStyle.setWrapText(textStyle.getWrapText());
            cellStyle.setVerticalAlignment(textStyle.getVerticalAlignment());
            cellStyle.setAlignment(textStyle.getAlignment());
        }
        return cellStyle;
    }

    /**
     * @remark 导出列表 内容 文本样式
     */
    public CellStyle getContentTextStyle() {
        //全局 内容 单元格样式不存在
        CellStyle textStyle = getTextStyle();
        // Without a global content style, the plain default text style is used. Otherwise the
        // global style is cloned once into a fixed key and given text format, wrap and alignment.
        CellStyle cellStyle = globalContentCellStyle;
        if (cellStyle == null) {
            cellStyle = textStyle;
        } else {
            String style = "ExportByList_getContentTextStyle";
            CellStyle cellStyleTemp = styleMap.get(style);

            // Because the clone is cached under a fixed key, a later setGlobalContentCellStyle
            // does not change what this method returns.
            if (cellStyleTemp == null) {
                cellStyleTemp = wb.createCellStyle();
                cellStyleTemp.cloneStyleFrom(cellStyle);
                cellStyleTemp.setDataFormat(textStyle.getDataFormat());
                cellStyleTemp.setWrapText(textStyle.getWrapText());
                cellStyleTemp.setVerticalAlignment(textStyle.getVerticalAlignment());
                cellStyleTemp.setAlignment(textStyle.getAlignment());
                styleMap.put(style, cellStyleTemp);
            }
            cellStyle = cellStyleTemp;
        }
        return cellStyle;
    }

    /**
     * @return 标准文本
     */
    public CellStyle getTextStyle() {
        return getTextStyle(DEFAULT);
    }

    public CellStyle getTextStyle(String align) {
        // For example, align "left" gives key TEXT_left with LEFT alignment, while DEFAULT gives
        // TEXT_default with GENERAL alignment.
        String style = "TEXT_" + align;
        CellStyle cs = styleMap.get(style);
        if (cs == null) {
            cs = wb.createCellStyle();
            cs.setVerticalAlignment(VerticalAlignment.CENTER);
            cs.setAlignment(getAlignment(align));
            DataFormat dataformat = wb.createDataFormat();
            cs.setDataFormat(dataformat.getFormat("@"));
            styleMap.put(style, cs);
        }
        // Applied on every call, outside the cache check, so the cached style always follows the
        // current autoLine value.
        cs.setWrapText(autoLine);
        return cs;
    }

    public CellStyle getGeneralTextStyle(String align) {
        // Same as getTextStyle but uses the General data format instead of "@", so Excel may read
        // the cell text as numbers or dates.
        String style = "TEXT_GENERAL" + align;
        CellStyle cs = styleMap.get(style);
        if (cs == null) {
            cs = wb.createCellStyle();
            cs.setVerticalAlignment(VerticalAlignment.CENTER);
            cs.setAlignment(getAlignment(align));
            DataFormat dataformat = wb.createDataFormat();
            cs.setDataFormat(dataformat.getFormat("General"));
            styleMap.put(style, cs);
        }
        cs.setWrapText(autoLine);
        return cs;
    }

    /**
     * @return 日期标准格式
     */
    @ExcludeFromJacocoGeneratedReport
    public CellStyle getDefContentDateStyle(String entityId, String fieldName) {
        // Falls back to yyyy-MM-dd when the field has no stored date mask.
        String mask = marksTable.get(entityId, fieldName);
        if (StringUtils.isBlank(mask)) {
            mask = "yyyy-MM-dd";
        }
        // Builds on the single shared default content text style, then clones it so that the text
        // format of that style is not overwritten.
        CellStyle cellStyle = getDefContentTextStyle(entityId, fieldName);
        if (cellStyle == null) {
            return getDateStyle(DEFAULT); // 获得的是居左的
        }
        String align = HorizontalAlignment.LEFT.name().toLowerCase();
        // Keyed by mask and alignment, not by field, so all fields with the same mask share one
        // style. The key also matches the one used by getDefContentDatetimeStyle for the same
        // mask.
        String style = "DATETIME_ " + mask + " " + align;
        CellStyle cellStyleTemp = styleMap.get(style);

        if (cellStyleTemp == null) {
            cellStyleTemp = wb.createCellStyle();
            cellStyleTemp.cloneStyleFrom(cellStyle);
            if (StringUtils.isBlank(mask)) {
                cellStyleTemp.setDataFormat((short) 0);
            } else {
                cellStyleTemp.setDataFormat(wb.createDataFormat().getFormat(mask));
            }
            // Forces left alignment on the clone, whatever alignment the shared text style had.
            cellStyleTemp.setAlignment(getAlignment(align));

            styleMap.put(style, cellStyleTemp);
        }

        return cellStyleTemp;
    }

    /**
     * @return 日期标准格式
     */
    @ExcludeFromJacocoGeneratedReport
    public CellStyle getContentDateStyle(String entityId, String fieldName) {
        // The mask is both the data format applied and part of the cache key used in
        // getContentCellStyle for the global-style clone.
        String mask = marksTable.get(entityId, fieldName);
        if (StringUtils.isBlank(mask)) {
            mask = "yyyy-MM-dd";
        }
        CellStyle cellStyle = getContentCellStyle(entityId, fieldName, mask);
        // Null means there is neither a custom style for the field nor a global content style, so
        // the plain left-aligned yyyy-MM-dd style is used.
        if (cellStyle == null) {
            return getDateStyle(DEFAULT);
        }
        // Keyed by entity and field. getContentDatetimeStyle and getContentTimeStyle build the
        // same key, so whichever of the three runs first for a field fixes the format all of them
        // return for it.
        String style = "DATETIME_ " + entityId + " " + fieldName;
        CellStyle cellStyleTemp = styleMap.get(style);

        if (cellStyleTemp == null) {
            cellStyleTemp = wb.createCellStyle();
            cellStyleTemp.cloneStyleFrom(cellStyle);
            if (StringUtils.isBlank(mask)) {
                cellStyleTemp.setDataFormat((short) 0);
            } else {
                cellStyleTemp.setDataFormat(wb.createDataFormat().getFormat(mask));
            }

            styleMap.put(style, cellStyleTemp);
        }

        return cellStyleTemp;
    }

    /**
     * @remark 导出列表 内容 日期样式
     *
     * @return
     */
    @ExcludeFromJacocoGeneratedReport
    public CellStyle getContentDefaultDateStyle() {
        //全局 内容 单元格样式不存在
        CellStyle dateStyle = getDateStyle();
        // Without a global content style, the cached DATE_left style is returned as is. Otherwise
        // the global style is cloned once with the date format and alignments copied in. Unlike
        // the text variant, wrap is left as the global style had it.
        CellStyle cellStyle = globalContentCellStyle;
        if (cellStyle == null) {
            cellStyle = dateStyle;
        } else {
            String style = "ExportByList_getContentDefaultDateStyle";
            CellStyle cellStyleTemp = styleMap.get(style);

            if (cellStyleTemp == null) {
                cellStyleTemp = wb.createCellStyle();
                cellStyleTemp.cloneStyleFrom(cellStyle);
                cellStyleTemp.setDataFormat(dateStyle.getDataFormat());
                cellStyleTemp.setVerticalAlignment(dateStyle.getVerticalAlignment());
                cellStyleTemp.setAlignment(dateStyle.getAlignment());

                styleMap.put(style, cellStyleTemp);
            }
            cellStyle = cellStyleTemp;
        }

        return cellStyle;
    }

    /**
     * @return 日期标准格式
     */
    public CellStyle getDateStyle() {
        return getDateStyle(DEFAULT);
    }

    public CellStyle getDateStyle(String align) {
        // Blank or DEFAULT becomes "left", so getDateStyle() and getDateStyle("left") return the
        // same cached object.
        if (StringUtils.isBlank(align) || DEFAULT.equalsIgnoreCase(align)) {
            align = HorizontalAlignment.LEFT.name().toLowerCase();
        }
        String style = "DATE_" + align;
        CellStyle cs = styleMap.get(style);
        if (cs == null) {
            cs = wb.createCellStyle();
            DataFormat dataformat = wb.createDataFormat();
            cs.setDataFormat(dataformat.getFormat("yyyy-MM-dd"));
            cs.setVerticalAlignment(VerticalAlignment.CENTER);
            cs.setAlignment(getAlignment(align));

            styleMap.put(style, cs);
        }
        return cs;
    }

    /**
     * @return 日期标准格式
     */
    @ExcludeFromJacocoGeneratedReport
    public CellStyle getDefContentDatetimeStyle(String entityId, String fieldName) {
        // Same flow as getDefContentDateStyle with a yyyy-MM-dd HH:mm:ss fallback. The shared key
        // means a field whose datetime mask equals another field's date mask gets the same style.
        String mask = marksTable.get(entityId, fieldName);
        if (StringUtils.isBlank(mask)) {
            mask = "yyyy-MM-dd HH:mm:ss";
        }
        CellStyle cellStyle = getDefContentTextStyle(entityId, fieldName);
        if (cellStyle == null) {
            return getDatetimeStyle(DEFAULT);
        }

        String align = HorizontalAlignment.LEFT.name().toLowerCase();
        String style = "DATETIME_ " + mask + " " + align;
        CellStyle cellStyleTemp = styleMap.get(style);

        if (cellStyleTemp == null) {
            cellStyleTemp = wb.createCellStyle();
            cellStyleTemp.cloneStyleFrom(cellStyle);
            if (StringUtils.isBlank(mask)) {
                cellStyleTemp.setDataFormat((short) 0);
            } else {
                cellStyleTemp.setDataFormat(wb.createDataFormat().getFormat(mask));
            }
            cellStyleTemp.setAlignment(getAlignment(align));

            styleMap.put(style, cellStyleTemp);
        }

        return cellStyleTemp;
    }

    /**
     * @return 日期标准格式
     */
    @ExcludeFromJacocoGeneratedReport
    public CellStyle getContentDatetimeStyle(String entityId, String fieldName) {
        // Datetime counterpart of getContentDateStyle. It falls back to the plain DATETIME_left
        // style when neither a custom style nor a global content style exists.
        String mask = marksTable.get(entityId, fieldName);
        if (StringUtils.isBlank(mask)) {
            mask = "yyyy-MM-dd HH:mm:ss";
        }
        CellStyle cellStyle = getContentCellStyle(entityId, fieldName, mask);
        if (cellStyle == null) {
            return getDatetimeStyle(DEFAULT);
        }
        String style = "DATETIME_ " + entityId + " " + fieldName;
        CellStyle cellStyleTemp = styleMap.get(style);

        if (cellStyleTemp == null) {
            cellStyleTemp = wb.createCellStyle();
            cellStyleTemp.cloneStyleFrom(cellStyle);
            if (StringUtils.isBlank(mask)) {
                cellStyleTemp.setDataFormat((short) 0);
            } else {
                cellStyleTemp.setDataFormat(wb.createDataFormat().getFormat(mask));
            }
            styleMap.put(style, cellStyleTemp);
        }

        return cellStyleTemp;
    }

    /**
     * @remark 导出列表 内容 日期样式
     * @return
     */
    public CellStyle getContentDefaultDatetimeStyle() {
        // Same layering as getContentDefaultDateStyle but with the datetime format, cached under
        // its own fixed key.
        CellStyle textStyle = getDatetimeStyle();
        //全局 内容 单元格样式不存在
        CellStyle cellStyle = globalContentCellStyle;
        if (cellStyle == null) {
            cellStyle = textStyle;
        } else {
            String style = "ExportByList_getContentDefaultDatetimeStyle";
            CellStyle cellStyleTemp = styleMap.get(style);

            if (cellStyleTemp == null) {
                cellStyleTemp = wb.createCellStyle();
                cellStyleTemp.cloneStyleFrom(cellStyle);
                cellStyleTemp.setDataFormat(textStyle.getDataFormat());
                cellStyleTemp.setVerticalAlignment(textStyle.getVerticalAlignment());
                cellStyleTemp.setAlignment(textStyle.getAlignment());

                styleMap.put(style, cellStyleTemp);
            }
            cellStyle = cellStyleTemp;
        }

        return cellStyle;
    }

    public CellStyle getDatetimeStyle() {
        return getDatetimeStyle(DEFAULT);
    }

    public CellStyle getDatetimeStyle(String align) {
        // Cache keys are DATETIME_ plus the alignment with no space, so they never clash with the
        // entity-and-field keys that have a space after DATETIME_.
        if (StringUtils.isBlank(align) || DEFAULT.equalsIgnoreCase(align)) {
            align = HorizontalAlignment.LEFT.name().toLowerCase();
        }
        String style = "DATETIME_" + align;
        CellStyle cs = styleMap.get(style);
        if (cs == null) {
            cs = wb.createCellStyle();
            DataFormat dataformat = wb.createDataFormat();
            cs.setDataFormat(dataformat.getFormat("yyyy-MM-dd HH:mm:ss"));
            cs.setVerticalAlignment(VerticalAlignment.CENTER);
            cs.setAlignment(getAlignment(align));

            styleMap.put(style, cs);
        }
        return cs;
    }

    /**
     * @return 时间格式
     */
    @ExcludeFromJacocoGeneratedReport
    public CellStyle getContentTimeStyle(String entityId, String fieldName) {
        // Time variant with an HH:mm:ss fallback. It shares the DATETIME_ entity-and-field key
        // with the date and datetime content getters.
        String mask = marksTable.get(entityId, fieldName);
        if (StringUtils.isBlank(mask)) {
            mask = "HH:mm:ss";
        }
        CellStyle cellStyle = getContentCellStyle(entityId, fieldName, mask);
        if (cellStyle == null) {
            return getTimeStyle(DEFAULT);
        }

        String style = "DATETIME_ " + entityId + " " + fieldName;
        CellStyle cellStyleTemp = styleMap.get(style);

        if (cellStyleTemp == null) {
            cellStyleTemp = wb.createCellStyle();
            cellStyleTemp.cloneStyleFrom(cellStyle);
            if (StringUtils.isBlank(mask)) {
                cellStyleTemp.setDataFormat((short) 0);
            } else {
                cellStyleTemp.setDataFormat(wb.createDataFormat().getFormat(mask));
            }
            styleMap.put(style, cellStyleTemp);
        }

        return cellStyleTemp;
    }

    /**
     * @return 时间格式
     */
    @ExcludeFromJacocoGeneratedReport
    public CellStyle getTimeStyle(String align) {
        // Blank or DEFAULT becomes left alignment, as in the date and datetime styles.
        if (StringUtils.isBlank(align) || DEFAULT.equalsIgnoreCase(align)) {
            align = HorizontalAlignment.LEFT.name().toLowerCase();
        }
        String style = "TIME_" + align;
        CellStyle cs = styleMap.get(style);
        if (cs == null) {
            cs = wb.createCellStyle();
            DataFormat dataformat = wb.createDataFormat();
            cs.setDataFormat(dataformat.getFormat("HH:mm:ss"));
            cs.setVerticalAlignment(VerticalAlignment.CENTER);
            cs.setAlignment(getAlignment(align));
            styleMap.put(style, cs);
        }
        return cs;
    }

    /**
     * @remark 超链接标准格式
     * @return
     */
    @ExcludeFromJacocoGeneratedReport
    public CellStyle getHlinkStyle() {
        return getHlinkStyle(DEFAULT);
    }

    @ExcludeFromJacocoGeneratedReport
    public CellStyle getHlinkStyle(String align) {
        // Each alignment gets its own underlined blue font and style. No data format is set, so
        // the workbook default applies.
        String style = "HLINK_" + align;
        CellStyle cs = styleMap.get(style);
        if (cs == null) {
            cs = wb.createCellStyle();
            Font hlink_font = wb.createFont();
            hlink_font.setUnderline(Font.U_SINGLE);
            hlink_font.setColor(IndexedColors.BLUE.getIndex());
            cs.setFont(hlink_font);
            cs.setVerticalAlignment(VerticalAlignment.CENTER);
            cs.setAlignment(getAlignment(align));
            styleMap.put(style, cs);
        }
        return cs;
    }

    /**
     * 导出表格表头
     *
     * @return
     */
    @ExcludeFromJacocoGeneratedReport
    public CellStyle getExportTitleStyle() {
        // The borders are set on the cached TITLE_default object, not a copy, so
        // getTitleStyle(DEFAULT) also returns the bordered style afterwards.
        CellStyle titleStyle = getTitleStyle(DEFAULT);
        titleStyle.setBorderTop(BorderStyle.THIN);
        titleStyle.setBorderRight(BorderStyle.THIN);
        titleStyle.setBorderBottom(BorderStyle.THIN);
        titleStyle.setBorderLeft(BorderStyle.THIN);

        return titleStyle;
    }

    /**
     * @remark 标题（表头）标准格式
     * @return
     */
    @ExcludeFromJacocoGeneratedReport
    public CellStyle getTitleStyle(String align) {
        // Solid light grey fill. Alignment comes from getAlignment, so DEFAULT gives GENERAL.
        String style = "TITLE_" + align;
        CellStyle cs = styleMap.get(style);
        if (cs == null) {
            cs = wb.createCellStyle();
            cs.setFillForegroundColor(IndexedColors.GREY_25_PERCENT.getIndex());
            cs.setFillPattern(FillPatternType.SOLID_FOREGROUND);
            cs.setAlignment(getAlignment(align));
            cs.setVerticalAlignment(VerticalAlignment.CENTER);
            styleMap.put(style, cs);
        }
        return cs;
    }

    /**
     * Maps the name case-insensitively to the enum, for example "right" to RIGHT. Any unknown
     * name, DEFAULT, or null (whose toUpperCase throws) falls back to GENERAL.
     */
    private HorizontalAlignment getAlignment(String align) {
        try {
            return HorizontalAlignment.valueOf(align.toUpperCase());
        } catch (Throwable e) {
            return HorizontalAlignment.GENERAL;
        }
    }

    /**
     * @remark 文本重要格式（用于重点文本突出显示）
     * @return
     */
    public CellStyle getTextHighLightStyle() {
        return getTextHighLightStyle(DEFAULT);
    }

    private CellStyle getTextHighLightStyle(String align) {
        String style = "TEXTHIGHLIGHT_" + align;
        CellStyle cs = styleMap.get(style);
        if (cs == null) {
            cs = wb.createCellStyle();
            DataFormat dataformat = wb.createDataFormat();
            cs.setDataFormat(dataformat.getFormat("@"));
            // Uses the shared red font with text format "@", so highlighted cells keep their input
            // as text.
            cs.setFont(redFont);
            cs.setVerticalAlignment(VerticalAlignment.CENTER);
            cs.setAlignment(getAlignment(align));
            styleMap.put(style, cs);
        }
        return cs;
    }

    /**
     * @remark 必录文本（表头）标准格式
     * @return
     */
    public CellStyle getTitleMustInputStyle() {
        return getTitleMustInputStyle(DEFAULT);
    }

    /**
     * Same grey fill as the title style plus the shared red font, cached per alignment under
     * TITLEMUSTINPUT_.
     */
    public CellStyle getTitleMustInputStyle(String align) {
        String style = "TITLEMUSTINPUT_" + align;
        CellStyle cs = styleMap.get(style);
        if (cs == null) {
            cs = wb.createCellStyle();
            cs.setFillForegroundColor(IndexedColors.GREY_25_PERCENT.getIndex());
            cs.setFillPattern(FillPatternType.SOLID_FOREGROUND);
            cs.setFont(redFont);
            cs.setVerticalAlignment(VerticalAlignment.CENTER);
            cs.setAlignment(getAlignment(align));
            styleMap.put(style, cs);
        }
        return cs;
    }

    public CellStyle getDefContentDecimalStyle(String entityId, String fieldName, String mask) {
        // Starts from the shared default content text style. setDataFormat clones it before
        // changing the format.
        CellStyle cellStyle = getDefContentTextStyle(entityId, fieldName);
        String displayFormatString = getDisplayFormatString(entityId, fieldName);
        // When the field has a display format string, the text style is returned unchanged and the
        // caller is expected to write formatted text.
        if(StringUtils.isBlank(displayFormatString)){
            cellStyle = setDataFormat(entityId, fieldName, mask, cellStyle, null);
        }
        return cellStyle;
    }

    /**
     * 获取标准内容小数样式
     * @return:org.apache.poi.ss.usermodel.CellStyle
     */
    public CellStyle getContentDecimalStyle(String entityId, String fieldName, String mask) {
        // Same as the default variant but based on the per-field or global content text style.
        // With a null dataMap, the passed mask goes through the integer-mask path in
        // setDataFormat.
        CellStyle cellStyle = getContentTextStyle(entityId, fieldName);
        String displayFormatString = getDisplayFormatString(entityId, fieldName);
        if(StringUtils.isBlank(displayFormatString)){
            cellStyle = setDataFormat(entityId, fieldName, mask, cellStyle, null);
        }
        return cellStyle;
    }

    public CellStyle getDefContentDecimalStyle(String entityId, String fieldName,Map<String, Object> dataMap) {
        CellStyle cellStyle = getDefContentTextStyle(entityId, fieldName);
        // Uses the stored number mask of the field instead of a caller-supplied one.
        String mask= marksTable.get(entityId, fieldName);
        String displayFormatString = getDisplayFormatString(entityId, fieldName);
        if(StringUtils.isBlank(displayFormatString)){
            cellStyle = setDataFormat(entityId, fieldName, mask, cellStyle, dataMap);
        }
        return cellStyle;
    }

    /**
     * @Description : 获取导出内容的单元格样式
     * @param dataMap Map格式 scale:精度 sign:货币符号 showSign:是否显示货币符号
     * @return : CellStyle   单元格样式
     */
    public CellStyle getContentDecimalStyle(String entityId, String fieldName,Map<String, Object> dataMap) {
        // 返回全局样式上覆盖数字格式
        CellStyle cellStyle = getContentTextStyle(entityId, fieldName);
        // The stored mask feeds the scale handling in setDataFormat. A missing mask becomes
        // "#,##0" there.
        String mask = marksTable.get(entityId, fieldName);
        String displayFormatString = getDisplayFormatString(entityId, fieldName);
        if(StringUtils.isBlank(displayFormatString)){
            cellStyle = setDataFormat(entityId, fieldName, mask, cellStyle, dataMap);
        }
        return cellStyle;
    }
    /**
     * Clones cellStyle, applies a numeric format, caches the clone and stores a matching
     * DecimalFormat in decimalFormats. There are two paths, chosen by whether dataMap carries a
     * scale.
     */
    private CellStyle setDataFormat(String entityId, String fieldName, String mask,CellStyle cellStyle, Map<String, Object> dataMap) {
        String styleKey = "DECIMAL";
        CellStyle cellStyleTemp;
        // No scale means the mask is used as an integer-style pattern, with a cache key of only
        // entity and field.
        if (dataMap == null || dataMap.size() == 0 || dataMap.get("scale") == null) {
            String key = styleKey + " " + entityId + " " + fieldName;
            cellStyleTemp = styleMap.get(key);
            if (cellStyleTemp == null) {
                cellStyleTemp = wb.createCellStyle();
                cellStyleTemp.cloneStyleFrom(cellStyle);
                // Blank becomes "#,##0", "#" becomes "0", and "#,###" becomes "#,##0". Any other
                // mask is applied as given.
                if (StringUtils.isBlank(mask)) {
                    mask = "#,##0";
                } else if ("#".equals(mask)) {
                    mask = "0";
                } else if ("#,###".equals(mask)) {
                    mask = "#,##0";
                }
                dealIntegerDataFormat(mask, cellStyleTemp, mask);
                // The DecimalFormat is keyed by the normalised mask. putIfAbsent keeps an earlier
                // instance for the same pattern.
                decimalFormats.putIfAbsent(mask, new DecimalFormat(mask));
                styleMap.put(key, cellStyleTemp);
            }
        } else {
            // The sign only affects the result through its length. It is never written into the
            // pattern, and it is empty unless showSign is Boolean.TRUE.
            final String sign =
                    Boolean.TRUE.equals(dataMap.get("showSign")) ? (String) dataMap.get("sign") : "";
            //获取精度，即保留小数位数
            final int scale = (Integer) dataMap.get("scale");

            // Sign and scale are part of the key, so one field with different scales or signs gets
            // separate styles.
            final String key =styleKey + " " + sign + " " + scale + " " + entityId + " " + fieldName;
            cellStyleTemp = styleMap.get(key);
            if (cellStyleTemp == null) {
                if (StringUtils.isBlank(mask)) {
                    mask = "#,##0";
                } else {
                    // Everything from one character before the dot onward becomes "0". For
                    // example, "#,##0.00" has the dot at index 5, so substring(0, 4) gives "#,##"
                    // and the result is "#,##0". A mask ending in "#", such as "#,###", becomes
                    // "#,##0".
                    int dotInx = mask.indexOf(".");
                    if (dotInx > -1) {
                        mask = mask.substring(0, dotInx - 1).concat("0");
                    } else if (mask.endsWith("#")) {
                        mask = mask.substring(0, mask.length() - 1).concat("0");
                    }
                }
                String format;
                // A one-character sign picks a two-section pattern, positive then negative, with
                // padding. Any other sign, including empty, uses the plain grouped pattern.
                if (sign.length() == 1) { //有货币符号
                    format = "_( #,##0.00_);_( -#,##0.00_)";
                } else { //无货币符号
                    format = "#,##0.00";
                }
                cellStyleTemp = wb.createCellStyle();
                cellStyleTemp.cloneStyleFrom(cellStyle);
                if (scale > 0) {
                    // The grouping part is replaced by the normalised mask and ".00" by a dot plus
                    // scale zeros. For example, mask "#,##0" with scale 3 gives "#,##0.000", or
                    // "_( #,##0.000_);_( -#,##0.000_)" with a sign.
                    format =  format.replaceAll("#,##0", mask)
                            .replaceAll("\\.00", String.format(".%0" + scale + "d", 0));
                    cellStyleTemp.setDataFormat(wb.createDataFormat().getFormat(format));
                } else {
                    // With scale 0 or below, the integer path is used with the normalised mask
                    // deciding between built-in indexes and registering the format string.
                    dealIntegerDataFormat(mask, cellStyleTemp, format);
                }
                styleMap.put(key, cellStyleTemp);

                // HALF_UP rounding and a minimum of scale fraction digits, never fewer than the
                // pattern itself requires. Because of putIfAbsent,
                // a pattern already stored by getDecimalStyle keeps that earlier instance and its
                // rounding.
                DecimalFormat decimalFormat = new DecimalFormat(format);
                //使用ROUND_HALF_UP模式
                decimalFormat.setRoundingMode(RoundingMode.HALF_UP);
                decimalFormat.setMinimumFractionDigits(Math.max(scale, decimalFormat.getMinimumFractionDigits()));
                decimalFormats.putIfAbsent(format, decimalFormat);
            }
        }
        return cellStyleTemp;
    }

    /**
     * The two common masks map to fixed built-in format indexes, so no new format string is
     * registered for them. Any other mask registers format in the workbook.
     */
    private void dealIntegerDataFormat(String mask, CellStyle cellStyleTemp, String format) {
        if ("0".equals(mask)) {
            cellStyleTemp.setDataFormat((short) 1);
        } else if ("#,##0".equals(mask)) {
            cellStyleTemp.setDataFormat((short) 3);
        } else {
            cellStyleTemp.setDataFormat(wb.createDataFormat().getFormat(format));
        }
    }

    /**
     * @remark 导出列表 内容 小数样式
     * @param wb 上下文
     * @param dataMap Map格式 scale:精度 sign:货币符号 precision:小数点后位数
     * @return
     */
    public CellStyle getContentDecimalStyle(SXSSFWorkbook wb, Map<String, Object> dataMap) {
        // Style keys here do not include an entity or field, so all list columns with the same
        // sign, precision or scale share one clone of the global content style.
        CellStyle decimalStyle = getDecimalStyle(wb, dataMap);
        CellStyle cellStyle = globalContentCellStyle;
        //全局 内容 单元格样式不存在
        if (cellStyle == null) {
            cellStyle = decimalStyle;
        } else {
            String style = "ExportByList_getContentDecimalStyle";
            // The key suffix mirrors the three branches of getDecimalStyle: no map, sign or
            // precision given, or scale only. The key then matches the decimal style whose format
            // is copied.
            if (dataMap == null) {
                style += "default";
            } else if (dataMap.containsKey("sign") || dataMap.containsKey("precision")) {
                //判断是否显示货币
                String sign =
                        Boolean.TRUE.equals(dataMap.get("showSign")) ? (String) dataMap.get("sign") : "";
                //小数点后的位数
                int precision = (int) dataMap.get("precision");
                style += sign + " " + precision + " " + DEFAULT;
            } else {
                //获取精度，即保留小数位数
                int scale = (int) dataMap.get("scale");
                style += "#" + scale;
            }
            CellStyle cellStyleTemp = styleMap.get(style);

            if (cellStyleTemp == null) {
                cellStyleTemp = wb.createCellStyle();
                cellStyleTemp.cloneStyleFrom(cellStyle);
                cellStyleTemp.setDataFormat(decimalStyle.getDataFormat());
                cellStyleTemp.setVerticalAlignment(decimalStyle.getVerticalAlignment());
                cellStyleTemp.setAlignment(decimalStyle.getAlignment());

                styleMap.put(style, cellStyleTemp);
            }
            cellStyle = cellStyleTemp;
        }

        return cellStyle;
    }

    /**
     * @return 小数样式
     */
    public CellStyle getDecimalStyle(SXSSFWorkbook wb, Map<String, Object> dataMap) {
        return getDecimalStyle(wb, dataMap, DEFAULT);
    }

    /**
     * @remark 小数样式
     * @return
     */
    @ExcludeFromJacocoGeneratedReport
    public CellStyle getDecimalStyle(SXSSFWorkbook wb, Map<String, Object> dataMap, String align) {
        // Blank or DEFAULT becomes right alignment, unlike the date styles, which default to left.
        if (StringUtils.isBlank(align) || DEFAULT.equalsIgnoreCase(align)) {
            align = HorizontalAlignment.RIGHT.name().toLowerCase();
        }
        String styleKey = "DECIMAL";
        CellStyle style;
        // A null map gives format index 0, which shows the number as stored, cached as DECIMAL
        // plus the alignment, for example DECIMALright.
        if (dataMap == null) { // 未配置：精度全显示，不显示货币
            style = styleMap.get(styleKey + align);
            if (style == null) {
                style = wb.createCellStyle();
                style.setDataFormat((short) 0);
                style.setVerticalAlignment(VerticalAlignment.CENTER);
                style.setAlignment(getAlignment(align));
                styleMap.put(styleKey + align, style);
            }
        } else if (dataMap.containsKey("sign") || dataMap.containsKey("precision")) {
            String sign;
            int precision;
            if (Boolean.TRUE.equals(dataMap.get("showSign"))) { // 有无货币符号
                sign = (String) dataMap.get("sign");
            } else {
                sign = "";
            }
            // precision must be present as an Integer whenever sign or precision is in the map. A
            // missing value fails on unboxing.
            precision = (int) dataMap.get("precision"); // 精确显示的位数

            // This key has no DECIMAL prefix. It is built from sign, precision and alignment, for
            // example " 2 right" when no sign is shown.
            style = styleMap.get(sign + " " + precision + " " + align);
            if (style == null) {
                String format;
                if (sign.length() == 1) { // 有货币符号
                    format = "_( #,##0.00_);_( -#,##0.00_)";
                } else { // 无货币符号
                    format = "#,##0.00";
                }
                // Precision 0 drops the decimals, so "#,##0.00" becomes "#,##0". Precision 3 gives
                // "#,##0.000".
                format =  format.replaceAll("\\.00", precision > 0? String.format(".%0" + precision + "d", 0):"");
                style = wb.createCellStyle();
                style.setDataFormat(wb.createDataFormat().getFormat(format));
                style.setVerticalAlignment(VerticalAlignment.CENTER);
                style.setAlignment(getAlignment(align));
                styleMap.put(sign + " " + precision + " " + align, style);
                decimalFormats.putIfAbsent(format, new DecimalFormat(format));
            }
        } else {
            //获取精度，即保留小数位数
            int scale = (int) dataMap.get("scale");
            // Scale-only maps use the plain "0.00" pattern without grouping. For example, scale 0
            // gives "0" and scale 4 gives "0.0000".
            String key = styleKey + "#" + scale;

            style = styleMap.get(key);
            if (style == null) {
                String format =  "0.00".replaceAll("\\.00", scale > 0? String.format(".%0" + scale + "d", 0):"");
                // Styles and formats are created in the workbook passed as a parameter, but cached
                // in this instance's styleMap. Calls should therefore pass the same workbook the
                // instance was built with.
                style = wb.createCellStyle();
                style.setDataFormat(wb.createDataFormat().getFormat(format));
                style.setVerticalAlignment(VerticalAlignment.CENTER);
                style.setAlignment(getAlignment(align));
                styleMap.put(key, style);
                decimalFormats.putIfAbsent(format, new DecimalFormat(format));
            }
        }
        return style;
    }
    /**
     * @Description : 日期/时间自定义格式样式
     * @return : CellStyle
     */
    public CellStyle getDateCusStyle(String key, String entityNum, String fieldNum) {
        // A stored mask, which is always non-blank, wins. Without one, "date" and "datetime"
        // return the shared default left-aligned styles, and any other key uses HH:mm:ss.
        String cusStyle = marksTable.get(entityNum, fieldNum);
        if (Objects.isNull(cusStyle)) {
            //判断控件类型
            if ("date".equals(key)) {
                return getDateStyle();
            } else if ("datetime".equals(key)) {
                return getDatetimeStyle();
            } else {
                cusStyle = "HH:mm:ss";
            }
        }
        // The key and mask joined and Base64-encoded serve as the cache key, so the same mask
        // under different control kinds gives separate styles.
        String style = Base64.getEncoder().encodeToString((key + cusStyle).getBytes());
        CellStyle cs = styleMap.get(style);
        if (cs == null) {
            cs = wb.createCellStyle();
            DataFormat dataformat = wb.createDataFormat();
            cs.setDataFormat(dataformat.getFormat(cusStyle));
            cs.setVerticalAlignment(VerticalAlignment.CENTER);
            cs.setAlignment(getAlignment(HorizontalAlignment.LEFT.name().toLowerCase()));
            styleMap.put(style, cs);
        }
        return cs;
    }
    /**
     * Returns null when there is neither a custom entry for the field nor a global head style, and
     * the callers then use a plain text style.
     */
    private CellStyle getHeadCellStyle(String entityId, String fieldName, String mask) {
        CellStyle cellStyle = null;
        //自定义表头单元格样式
        if (ObjectUtils.isNotEmpty(customHeadCellStyles)) {
            cellStyle = customHeadCellStyles.get(entityId, fieldName);
        }
        if (cellStyle == null && ObjectUtils.isNotEmpty(globalHeadCellStyle)) {
            // The clone of the global head style is keyed only by the mask, so all fields sharing
            // a mask share one object. getHeadTextStyle then changes that object in place.
            String style = Base64.getEncoder().encodeToString(mask.getBytes());
            CellStyle cellStyleTemp = styleMap.get(style);
            if (cellStyleTemp == null) {
                cellStyleTemp = wb.createCellStyle();
                cellStyleTemp.cloneStyleFrom(globalHeadCellStyle);
                styleMap.put(style, cellStyleTemp);
            }
            cellStyle = cellStyleTemp;
        }
        return cellStyle;
    }

    @ExcludeFromJacocoGeneratedReport
    private CellStyle getContentCellStyle(String entityId, String fieldName, String mask) {
        CellStyle cellStyle = null;
        //自定义内容单元格样式
        if (ObjectUtils.isNotEmpty(customContentCellStyles)) {
            cellStyle = customContentCellStyles.get(entityId, fieldName);
        }
        if (cellStyle == null && ObjectUtils.isNotEmpty(globalContentCellStyle)) {
            // The "ContentTextStyle" prefix keeps these global-content clones apart from the head
            // clones for the same mask.
            String key = "ContentTextStyle" + mask;
            String style = Base64.getEncoder().encodeToString(key.getBytes());
            CellStyle cellStyleTemp = styleMap.get(style);
            if (cellStyleTemp == null) {
                cellStyleTemp = wb.createCellStyle();
                cellStyleTemp.cloneStyleFrom(globalContentCellStyle);
                styleMap.put(style, cellStyleTemp);
            }
            cellStyle = cellStyleTemp;
        }
        return cellStyle;
    }

    @ExcludeFromJacocoGeneratedReport
    public boolean isExistMergeCol(String entityName) {
        // An unset or empty merge table means no merged columns for any entity.
        if (ObjectUtils.isEmpty(customFieldMerges)) {
            return false;
        }
        return customFieldMerges.containsColumn(entityName);
    }

    public String getMask(String entityId ,String fieldName){

        return marksTable.get(entityId,fieldName);
    }

    public String getDisplayFormatString(String entityId, String fieldName) {

        return  displayFormatStringTable.get(entityId, fieldName);
    }

    /**
     * Missing entries and stored false both give false.
     */
    public boolean getNoDisplayScaleZero(String entityId, String fieldName) {
        Boolean noDisplayScaleZero = noDisplayScaleZeroTable.get(entityId, fieldName);
        return Boolean.TRUE.equals(noDisplayScaleZero);
    }

    /**
     * Reuses the DecimalFormat stored for this exact pattern, with the rounding and minimum digits
     * set when it was stored, or creates and stores a plain one. For example, "#,##0.00" formats
     * 1234.5 as "1,234.50".
     */
    public String parseDecimal(String format, BigDecimal decimalVal) {
        DecimalFormat decimalFormat = decimalFormats.get(format);

        if(ObjectUtils.isEmpty(decimalFormat)){
            decimalFormat = new DecimalFormat(format);
            decimalFormats.put(format, decimalFormat);
        }
        return decimalFormat.format(decimalVal);
    }
}
