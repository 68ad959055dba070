/*
 * A content area of a dynamic permission for one flow node: the area page (registered area) and
 * its instance (area configuration), whether it is shown and editable, the raw settings behind
 * those flags, its order, and its fields.
 */
package kd.opmc.epa.common.vo.dynpermission;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Mutable serializable bean filled through its setters. DynamicPermissionConfigVO builds one per
 * content row of a permission bill, from a ContentAreaBo and that row's field JSON. Every field is
 * boxed, so a value that was never set reads as null, not as false or zero.
 */
public class ContentAreaEntry implements Serializable {
    private static final long serialVersionUID = 1L;

    private Long areapageId;
    private Long areapageInsId;
    private String areapageInsname;
    /**
     * areaDisplay and areaModify hold the resolved flags, and areaDisplaySetting and
     * areaUpdateSetting hold the raw settings copied beside them; nothing in this class keeps the
     * flags and the settings in step.
     */
    private Boolean areaDisplay;
    private Boolean areaModify;
    private String areaDisplaySetting;
    private String areaUpdateSetting;
    /**
     * seq is copied from the area BO and is not used to sort anything here. The order of entries
     * in a node's list is the row order of the bill.
     */
    private Integer seq;
    /**
     * Starts as an empty list, so a new entry never returns null fields unless setFieldEntries is
     * given null. The conversion always passes a fresh list, which is empty when the row has no
     * field JSON.
     */
    private List<ContentFieldEntry> fieldEntries = new ArrayList<>(10);

    public Long getAreapageId() {
        return areapageId;
    }

    public void setAreapageId(Long areapageId) {
        this.areapageId = areapageId;
    }

    public Long getAreapageInsId() {
        return areapageInsId;
    }

    public void setAreapageInsId(Long areapageInsId) {
        this.areapageInsId = areapageInsId;
    }

    public String getAreapageInsname() {
        return areapageInsname;
    }

    public void setAreapageInsname(String areapageInsname) {
        this.areapageInsname = areapageInsname;
    }

    public Boolean getAreaDisplay() {
        return areaDisplay;
    }

    public void setAreaDisplay(Boolean areaDisplay) {
        this.areaDisplay = areaDisplay;
    }

    public Boolean getAreaModify() {
        return areaModify;
    }

    public void setAreaModify(Boolean areaModify) {
        this.areaModify = areaModify;
    }

    public String getAreaDisplaySetting() {
        return areaDisplaySetting;
    }

    public void setAreaDisplaySetting(String areaDisplaySetting) {
        this.areaDisplaySetting = areaDisplaySetting;
    }

    public String getAreaUpdateSetting() {
        return areaUpdateSetting;
    }

    public void setAreaUpdateSetting(String areaUpdateSetting) {
        this.areaUpdateSetting = areaUpdateSetting;
    }

    public Integer getSeq() {
        return seq;
    }

    public void setSeq(Integer seq) {
        this.seq = seq;
    }

    /**
     * Returns the live list, so adding to it changes this entry.
     */
    public List<ContentFieldEntry> getFieldEntries() {
        return fieldEntries;
    }

    public void setFieldEntries(List<ContentFieldEntry> fieldEntries) {
        this.fieldEntries = fieldEntries;
    }
}
