/*
 * Data layout of one entity block of an import/export sheet, mirroring its header layout: for each
 * field key the column it is written to and how its values are formatted (PropType, InputType,
 * ColumnSeq, Prop, imptattr), plus the child entity blocks in the same order as the header tree.
 */
package kd.opmc.epa.business.domain.indicator.imp.entity;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * 导出数据写入格式
 */
public class ExportDataWriterFormat {

    private String enityName;

    private boolean mainEntity;

    private boolean entryentity;

    /**
     * Field key to its write settings, in column order.
     */
    private final Map<String, Map<String, Object>> fields = new LinkedHashMap<>(16);

    private final List<ExportDataWriterFormat> next = new ArrayList<>(4);

    public void setEnityName(String enityName) {
        this.enityName = enityName;
    }

    /**
     * The entity whose rows this block writes; cell styles are looked up under it.
     */
    public String getMainEntityName() {
        return enityName;
    }

    public void setMainEntity(boolean mainEntity) {
        this.mainEntity = mainEntity;
    }

    public boolean isEntryentity() {
        return entryentity;
    }

    public void setEntryentity(boolean entryentity) {
        this.entryentity = entryentity;
    }

    public Map<String, Map<String, Object>> getFields() {
        return fields;
    }

    public List<ExportDataWriterFormat> getNext() {
        return next;
    }
}
