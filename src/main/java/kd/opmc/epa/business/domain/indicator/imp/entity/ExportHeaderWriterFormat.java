/*
 * Header layout of one entity block of an import/export sheet, as ExportWriterBuilder builds it and
 * GenImportTplHeaderWriter writes it: the ordered field keys, one property map per field (caption,
 * input type, mandatory flag, dropdown values...), the first column and first header row of the
 * block, the row where dropdown validations start and the child entity blocks. Split fields keep
 * their sub-column keys, captions and tips in the flex maps under the field key.
 */
package kd.opmc.epa.business.domain.indicator.imp.entity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 导出表头写入格式
 */
public class ExportHeaderWriterFormat {

    /**
     * Header rows of a main entity block: template code, entity, instructions, field descriptions,
     * field keys and captions; data rows, and with them the dropdown lists, start below them.
     */
    private static final int MAIN_HEADER_ROWS = 6;

    private final String enityName;

    private final String displayName;

    private final int startColNumber;

    private String belongEntityName;

    private boolean mainEntity;

    private boolean entryentity;

    private boolean hasFieldimportdesc;

    private int rowStartIndex;

    private int dropDownStartIndex = MAIN_HEADER_ROWS;

    private final List<String> fields = new ArrayList<>(16);

    private final Map<String, Map<String, Object>> properties = new HashMap<>(16);

    private final Map<String, List<String>> flexColumn = new HashMap<>(4);

    private final Map<String, List<String>> flexColumnDisplay = new HashMap<>(4);

    private final Map<String, List<String>> flexColumnDesc = new HashMap<>(4);

    private final List<ExportHeaderWriterFormat> next = new ArrayList<>(4);

    /**
     * @param enityName      实体编码
     * @param displayName    实体名称
     * @param startColNumber 起始列（从0开始）
     */
    public ExportHeaderWriterFormat(String enityName, String displayName, int startColNumber) {
        this.enityName = enityName;
        this.displayName = displayName;
        this.startColNumber = startColNumber;
    }

    /**
     * Keeps only the columns whose field is configured for the entity and returns this format. A
     * column counts as configured when its key, or the key before its first dot ("indctrtype" for
     * "indctrtype.number"), is in the given set; property maps of dropped columns are removed too.
     */
    public ExportHeaderWriterFormat ready(Set<String> configuredFields) {
        Iterator<String> iterator = fields.iterator();
        while (iterator.hasNext()) {
            String field = iterator.next();
            int dot = field.indexOf('.');
            String baseField = dot > 0 ? field.substring(0, dot) : field;
            if (!configuredFields.contains(field) && !configuredFields.contains(baseField)) {
                iterator.remove();
                properties.remove(field);
            }
        }
        return this;
    }

    public String getEnityName() {
        return enityName;
    }

    public String getDisplayName() {
        return displayName;
    }

    public int getStartColNumber() {
        return startColNumber;
    }

    public String getBelongEntityName() {
        return belongEntityName;
    }

    public void setBelongEntityName(String belongEntityName) {
        this.belongEntityName = belongEntityName;
    }

    public boolean isMainEntity() {
        return mainEntity;
    }

    public void setMainEntity(boolean mainEntity) {
        this.mainEntity = mainEntity;
    }

    public boolean isEntryentity() {
        return entryentity;
    }

    public boolean isHasFieldimportdesc() {
        return hasFieldimportdesc;
    }

    public void setHasFieldimportdesc(boolean hasFieldimportdesc) {
        this.hasFieldimportdesc = hasFieldimportdesc;
    }

    public int getRowStartIndex() {
        return rowStartIndex;
    }

    public void setRowStartIndex(int rowStartIndex) {
        this.rowStartIndex = rowStartIndex;
    }

    public int getDropDownStartIndex() {
        return dropDownStartIndex;
    }

    public void setDropDownStartIndex(int dropDownStartIndex) {
        this.dropDownStartIndex = dropDownStartIndex;
    }

    public List<String> getFields() {
        return fields;
    }

    public Map<String, Map<String, Object>> getProperties() {
        return properties;
    }

    public Map<String, List<String>> getFlexColumn() {
        return flexColumn;
    }

    public Map<String, List<String>> getFlexColumnDisplay() {
        return flexColumnDisplay;
    }

    public Map<String, List<String>> getFlexColumnDesc() {
        return flexColumnDesc;
    }

    public List<ExportHeaderWriterFormat> getNext() {
        return next;
    }
}
