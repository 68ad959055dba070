/*
 * A field of a content area of a dynamic permission as stored in JSON in the permission bill
 * (epa_dynamicpermission.perconfigentry.fieldconfiguration_tag). The three permission flags are
 * packed into buttonSets (shown 1, editable 2, required 4) and the three raw settings are joined
 * into viewSets (display, update, required, in that order).
 */
package kd.opmc.epa.common.bo;

import java.io.Serializable;

import kd.opmc.epa.common.vo.dynpermission.ContentFieldEntry;

public class ContentFieldBo implements Serializable {
    private static final long serialVersionUID = 1L;

    /** Bit of buttonSets: the field is shown. */
    public static final int DISPLAY_BIT = 1;
    /** Bit of buttonSets: the field is editable. */
    public static final int MODIFY_BIT = 2;
    /** Bit of buttonSets: the field is required. */
    public static final int MUST_INPUT_BIT = 4;

    private Long areaFieldId;
    private Long areaFieldInsId;
    private String areaFieldName;
    private Integer seq;
    private Integer buttonSets;
    private String viewSets;

    /** Takes over a permission field entry, packing its flags and settings. */
    public void copyProperties(ContentFieldEntry entry) {
        this.areaFieldId = entry.getAreaFieldId();
        this.areaFieldInsId = entry.getAreaFieldInsId();
        this.areaFieldName = entry.getAreaFieldName();
        this.seq = entry.getSeq();
        this.buttonSets = (Boolean.TRUE.equals(entry.getFieldDisplay()) ? DISPLAY_BIT : 0)
            | (Boolean.TRUE.equals(entry.getFieldModify()) ? MODIFY_BIT : 0)
            | (Boolean.TRUE.equals(entry.getFieldMustInput()) ? MUST_INPUT_BIT : 0);
        this.viewSets = entry.getFieldDisplaySetting() + entry.getFieldUpdateSetting() + entry.getFieldRequiredSetting();
    }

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

    public Integer getSeq() {
        return seq;
    }

    public void setSeq(Integer seq) {
        this.seq = seq;
    }

    public Integer getButtonSets() {
        return buttonSets;
    }

    public void setButtonSets(Integer buttonSets) {
        this.buttonSets = buttonSets;
    }

    public String getViewSets() {
        return viewSets;
    }

    public void setViewSets(String viewSets) {
        this.viewSets = viewSets;
    }
}
