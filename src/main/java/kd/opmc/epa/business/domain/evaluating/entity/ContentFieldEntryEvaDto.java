/*
 * Permission of one field of a content area at one workflow node: the area field and whether it
 * is shown, editable and required.
 */
package kd.opmc.epa.business.domain.evaluating.entity;

import java.io.Serializable;

/**
 * @description: 评估单流程权限设置-内容字段分录
 */
public class ContentFieldEntryEvaDto implements Serializable {

    private static final long serialVersionUID = -6192538719380112265L;

    /** 内容字段分录id */
    private Long fid;
    /** 权限区域元数据字段 */
    private Long areaFieldId;
    /** 是否显示 */
    private Boolean fieldDisplayItem;
    /** 是否编辑 */
    private Boolean fieldModifyItem;
    /** 是否必填 */
    private Boolean fieldMustInputItem;

    public void setFid(Long fid) {
        this.fid = fid;
    }

    public Long getAreaFieldId() {
        return areaFieldId;
    }

    public void setAreaFieldId(Long areaFieldId) {
        this.areaFieldId = areaFieldId;
    }

    public Boolean getFieldDisplayItem() {
        return fieldDisplayItem;
    }

    public void setFieldDisplayItem(Boolean fieldDisplayItem) {
        this.fieldDisplayItem = fieldDisplayItem;
    }

    public void setFieldModifyItem(Boolean fieldModifyItem) {
        this.fieldModifyItem = fieldModifyItem;
    }

    public Boolean getFieldMustInputItem() {
        return fieldMustInputItem;
    }

    public void setFieldMustInputItem(Boolean fieldMustInputItem) {
        this.fieldMustInputItem = fieldMustInputItem;
    }
}
