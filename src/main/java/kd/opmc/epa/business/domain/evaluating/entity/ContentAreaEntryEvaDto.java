/*
 * Permission of one content area of an evaluation form at one workflow node, as read from the
 * process-permission settings: the area page and its instance, whether the area is shown and
 * editable, and the permissions of the area's fields.
 */
package kd.opmc.epa.business.domain.evaluating.entity;

import java.io.Serializable;
import java.util.List;

/**
 * @description: 评估单流程权限设置-区域权限分录
 */
public class ContentAreaEntryEvaDto implements Serializable {

    private static final long serialVersionUID = 2417613040466254417L;

    /** 区域权限分录id */
    private Long fid;
    /** 内容区域页面 */
    private Long areaPageId;
    /** 内容区域页面实例id */
    private Long areaPageInsId;
    /** 是否显示 */
    private Boolean areaDisplayItem;
    /** 是否编辑 */
    private Boolean areaModifyItem;
    /** 业务节点id */
    private Long pflowDefNodeId;
    /** 内容字段分录 */
    private List<ContentFieldEntryEvaDto> contentfieldentry;

    public void setFid(Long fid) {
        this.fid = fid;
    }

    public Long getAreaPageId() {
        return areaPageId;
    }

    public void setAreaPageId(Long areaPageId) {
        this.areaPageId = areaPageId;
    }

    public Long getAreaPageInsId() {
        return areaPageInsId;
    }

    public void setAreaPageInsId(Long areaPageInsId) {
        this.areaPageInsId = areaPageInsId;
    }

    public Boolean getAreaDisplayItem() {
        return areaDisplayItem;
    }

    public void setAreaDisplayItem(Boolean areaDisplayItem) {
        this.areaDisplayItem = areaDisplayItem;
    }

    public void setAreaModifyItem(Boolean areaModifyItem) {
        this.areaModifyItem = areaModifyItem;
    }

    public Long getPflowDefNodeId() {
        return pflowDefNodeId;
    }

    public void setPflowDefNodeId(Long pflowDefNodeId) {
        this.pflowDefNodeId = pflowDefNodeId;
    }

    public List<ContentFieldEntryEvaDto> getContentfieldentry() {
        return contentfieldentry;
    }

    public void setContentfieldentry(List<ContentFieldEntryEvaDto> contentfieldentry) {
        this.contentfieldentry = contentfieldentry;
    }
}
