/*
 * Input of copying indicators from the evaluation objects of a historical activity: the objects
 * to copy to and the source objects, the area maps of both sides, the assessment forms of both
 * activities and per object, and the list that collects the ids of objects copied successfully.
 */
package kd.opmc.epa.business.domain.activitymanage.entity;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.opmc.epa.business.domain.indicator.entity.AreaNameMappingBo;

/**
 * 复制历史指标参数
 */
public class CopyHisIndicatorTaskBo {

    /**
     * Every field starts as null and every getter returns the stored reference, not a copy, so a
     * map or list changed through a getter changes this task.
     */
    private DynamicObject[] copyToDynamicObjects;

    /**
     * Source records, each looked up by a Long key.
     */
    private Map<Long, DynamicObject> copyFromDycMaps;

    /**
     * Two levels: the outer Long key picks one source object and the inner String key picks one of
     * its areas. The target side needs only one level, in copyToAreaMap.
     */
    private Map<Long, Map<String, AreaNameMappingBo>> copyFromObjAreaMap;

    private Map<String, AreaNameMappingBo> copyToAreaMap;

    /**
     * Maps a Long key to a String, the opposite direction of the String-keyed area maps above.
     */
    private Map<Long, String> copyToAreaRegIdMap;

    /**
     * Forms of the source activity by Long key, paired with toActivityAssessFromMaps for the
     * target side.
     */
    private Map<Long, DynamicObject> fromActivityAssessFromMaps;

    private Map<Long, DynamicObject> toActivityAssessFromMaps;

    /**
     * Starts as null, so a caller must set a list before adding ids. Ids added through
     * getSuccessObjList stay in that same list.
     */
    private List<Long> successObjList;

    /**
     * One form for each side, beside the per-key form maps above.
     */
    private DynamicObject copyFromAssessFormDy;

    private DynamicObject copyToAssessFormDy;

    public DynamicObject[] getCopyToDynamicObjects() {
        return copyToDynamicObjects;
    }

    public void setCopyToDynamicObjects(DynamicObject[] copyToDynamicObjects) {
        this.copyToDynamicObjects = copyToDynamicObjects;
    }

    public Map<Long, DynamicObject> getCopyFromDycMaps() {
        return copyFromDycMaps;
    }

    public void setCopyFromDycMaps(Map<Long, DynamicObject> copyFromDycMaps) {
        this.copyFromDycMaps = copyFromDycMaps;
    }

    public Map<Long, Map<String, AreaNameMappingBo>> getCopyFromObjAreaMap() {
        return copyFromObjAreaMap;
    }

    public void setCopyFromObjAreaMap(Map<Long, Map<String, AreaNameMappingBo>> copyFromObjAreaMap) {
        this.copyFromObjAreaMap = copyFromObjAreaMap;
    }

    public Map<String, AreaNameMappingBo> getCopyToAreaMap() {
        return copyToAreaMap;
    }

    public void setCopyToAreaMap(Map<String, AreaNameMappingBo> copyToAreaMap) {
        this.copyToAreaMap = copyToAreaMap;
    }

    public Map<Long, String> getCopyToAreaRegIdMap() {
        return copyToAreaRegIdMap;
    }

    public void setCopyToAreaRegIdMap(Map<Long, String> copyToAreaRegIdMap) {
        this.copyToAreaRegIdMap = copyToAreaRegIdMap;
    }

    public void setFromActivityAssessFromMaps(Map<Long, DynamicObject> fromActivityAssessFromMaps) {
        this.fromActivityAssessFromMaps = fromActivityAssessFromMaps;
    }

    public Map<Long, DynamicObject> getToActivityAssessFromMaps() {
        return toActivityAssessFromMaps;
    }

    public void setToActivityAssessFromMaps(Map<Long, DynamicObject> toActivityAssessFromMaps) {
        this.toActivityAssessFromMaps = toActivityAssessFromMaps;
    }

    public List<Long> getSuccessObjList() {
        return successObjList;
    }

    /**
     * Stores the caller's list itself, so the caller sees every id added later through this task.
     */
    public void setSuccessObjList(List<Long> successObjList) {
        this.successObjList = successObjList;
    }

    public DynamicObject getCopyFromAssessFormDy() {
        return copyFromAssessFormDy;
    }

    public void setCopyFromAssessFormDy(DynamicObject copyFromAssessFormDy) {
        this.copyFromAssessFormDy = copyFromAssessFormDy;
    }

    public DynamicObject getCopyToAssessFormDy() {
        return copyToAssessFormDy;
    }

    /**
     * Stores the target form as given; null is accepted.
     */
    public void setCopyToAssessFormDy(DynamicObject copyToAssessFormDy) {
        this.copyToAssessFormDy = copyToAssessFormDy;
    }
}
