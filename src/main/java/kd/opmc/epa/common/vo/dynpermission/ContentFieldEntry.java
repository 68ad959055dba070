/*
 * A field of a content area of a dynamic permission: the registered field and its instance in the
 * area configuration, the entity that holds it while evaluating, whether it is shown, editable and
 * required, the raw settings behind those flags, and its order.
 */
package kd.opmc.epa.common.vo.dynpermission;

import java.io.Serializable;

/**
 * Mutable serializable bean that DynamicPermissionConfigVO.toContentFieldEntry fills from a
 * ContentFieldBo. The three boolean flags come from separate bits of the BO's buttonSets, and the
 * three setting strings come from the characters of its viewSets.
 */
public class ContentFieldEntry implements Serializable {
    private static final long serialVersionUID = 1L;

    private Long areaFieldId;
    private Long areaFieldInsId;
    private String areaFieldName;
    /**
     * The conversion in DynamicPermissionConfigVO never sets entityName, so it stays null until
     * some other caller sets it.
     */
    private String entityName;
    /**
     * fieldDisplay, fieldModify and fieldMustInput are each tested against their own bit of
     * buttonSets. A null buttonSets counts as 0, so all three become false rather than null.
     */
    private Boolean fieldDisplay;
    private Boolean fieldModify;
    private Boolean fieldMustInput;
    /**
     * The three settings are the first, second and third characters of viewSets. For example, a
     * viewSets of "abc" gives display "a", update "b" and required "c". When viewSets is null or
     * not exactly three characters long, all three stay null.
     */
    private String fieldDisplaySetting;
    private String fieldUpdateSetting;
    private String fieldRequiredSetting;
    /**
     * Copied from the BO; the order of fields in the area's list follows the order of the JSON
     * array, not seq.
     */
    private Integer seq;

    public Long getAreaFieldId() {
        return areaFieldId;
    }

    public void setAreaFieldId(Long areaFieldId) {
        this.areaFieldId = areaFieldId;
    }

    public Long getAreaFieldInsId() {
        return areaFieldInsId;
    }

    public void setAreaFieldInsId(Long areaFieldInsId) {
        this.areaFieldInsId = areaFieldInsId;
    }

    public String getAreaFieldName() {
        return areaFieldName;
    }

    public void setAreaFieldName(String areaFieldName) {
        this.areaFieldName = areaFieldName;
    }

    public String getEntityName() {
        return entityName;
    }

    public void setEntityName(String entityName) {
        this.entityName = entityName;
    }

    public Boolean getFieldDisplay() {
        return fieldDisplay;
    }

    public void setFieldDisplay(Boolean fieldDisplay) {
        this.fieldDisplay = fieldDisplay;
    }

    public Boolean getFieldModify() {
        return fieldModify;
    }

    public void setFieldModify(Boolean fieldModify) {
        this.fieldModify = fieldModify;
    }

    public Boolean getFieldMustInput() {
        return fieldMustInput;
    }

    public void setFieldMustInput(Boolean fieldMustInput) {
        this.fieldMustInput = fieldMustInput;
    }

    public String getFieldDisplaySetting() {
        return fieldDisplaySetting;
    }

    public void setFieldDisplaySetting(String fieldDisplaySetting) {
        this.fieldDisplaySetting = fieldDisplaySetting;
    }

    public String getFieldUpdateSetting() {
        return fieldUpdateSetting;
    }

    public void setFieldUpdateSetting(String fieldUpdateSetting) {
        this.fieldUpdateSetting = fieldUpdateSetting;
    }

    public String getFieldRequiredSetting() {
        return fieldRequiredSetting;
    }

    public void setFieldRequiredSetting(String fieldRequiredSetting) {
        this.fieldRequiredSetting = fieldRequiredSetting;
    }

    public Integer getSeq() {
        return seq;
    }

    public void setSeq(Integer seq) {
        this.seq = seq;
    }
}
