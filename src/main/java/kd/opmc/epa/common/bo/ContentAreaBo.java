/*
 * A content area of a dynamic permission as stored in JSON in the permission bill
 * (epa_dynamicpermission.perconfigentry.mainconfiguration): the area page and instance, whether
 * the area is shown and editable, the raw settings behind those flags, and its order. The area's
 * fields are stored separately (ContentFieldBo).
 */
package kd.opmc.epa.common.bo;

import java.io.Serializable;

import kd.opmc.epa.common.vo.dynpermission.ContentAreaEntry;

public class ContentAreaBo implements Serializable {
    private static final long serialVersionUID = 1L;

    private Long areapageId;
    private Long areapageInsId;
    private String areapageInsname;
    private Boolean areaDisplay;
    private Boolean areaModify;
    private String areaDisplaySetting;
    private String areaUpdateSetting;
    private Integer seq;

    /** Takes over the area's own settings from a permission area entry (not its fields). */
    public void copyProperties(ContentAreaEntry entry) {
        this.areapageId = entry.getAreapageId();
        this.areapageInsId = entry.getAreapageInsId();
        this.areapageInsname = entry.getAreapageInsname();
        this.areaDisplay = entry.getAreaDisplay();
        this.areaModify = entry.getAreaModify();
        this.areaDisplaySetting = entry.getAreaDisplaySetting();
        this.areaUpdateSetting = entry.getAreaUpdateSetting();
        this.seq = entry.getSeq();
    }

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
}
