/*
 * A plain mutable holder that carries task context data between steps: each field has one getter
 * and one setter, and no logic runs here. Setters keep the reference they are given and getters
 * return it unchanged. Every step holding this object therefore shares the same maps, lists and
 * arrays, and a change made through one getter is seen by all later readers.
 */
package kd.opmc.epa.business.task.extpoint.vo;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 指标提交TaskCtx数据模型
 */
public class IndicateSubmitParam {
    /**
     * Every field starts null and stays null until its setter runs. No getter substitutes an empty
     * map, list or array, so readers must handle a value that was never set.
     */
    private Map<Long , Long> evalObjTaskMap;
    /**
     * Arrays are stored as given, so writing into a slot of the caller's array later also changes
     * what getTaskDynamicObjects and getEvalDynamicObject return.
     */
    private DynamicObject[] taskDynamicObjects;
    private Map<Long , DynamicObject> taskIdUserDynamicObjectMap;
    private Map<Long , Boolean> isLastNodeMap;
    private List<Long> lockedTaskList;
    private Map<Long , String> personNameAndNumberMap;
    private List<DynamicObject> flowDynamicObject;
    private DynamicObject[] evalDynamicObject;
    private DynamicObject assessFormDynamicObject;
    /**
     * No setter validates or copies its argument, so duplicate list entries, empty collections and
     * whatever the caller's map accepts are kept exactly as given.
     */
    private Map<String, List<String>> indicatorMustInputMap;
    private List<Long> verifyEvalObjIds;


    public Map<String, List<String>> getIndicatorMustInputMap() {
        return indicatorMustInputMap;
    }

    public void setIndicatorMustInputMap(Map<String, List<String>> indicatorMustInputMap) {
        this.indicatorMustInputMap = indicatorMustInputMap;
    }

    public Map<Long, Long> getEvalObjTaskMap() {
        return evalObjTaskMap;
    }

    public void setEvalObjTaskMap(Map<Long, Long> evalObjTaskMap) {
        this.evalObjTaskMap = evalObjTaskMap;
    }

    public DynamicObject[] getTaskDynamicObjects() {
        return taskDynamicObjects;
    }

    public void setTaskDynamicObjects(DynamicObject[] taskDynamicObjects) {
        this.taskDynamicObjects = taskDynamicObjects;
    }

    public Map<Long, DynamicObject> getTaskIdUserDynamicObjectMap() {
        return taskIdUserDynamicObjectMap;
    }

    public void setTaskIdUserDynamicObjectMap(Map<Long, DynamicObject> taskIdUserDynamicObjectMap) {
        this.taskIdUserDynamicObjectMap = taskIdUserDynamicObjectMap;
    }

    public Map<Long, Boolean> getIsLastNodeMap() {
        return isLastNodeMap;
    }

    public void setIsLastNodeMap(Map<Long, Boolean> isLastNodeMap) {
        this.isLastNodeMap = isLastNodeMap;
    }

    public List<Long> getLockedTaskList() {
        return lockedTaskList;
    }

    public void setLockedTaskList(List<Long> lockedTaskList) {
        this.lockedTaskList = lockedTaskList;
    }

    public Map<Long, String> getPersonNameAndNumberMap() {
        return personNameAndNumberMap;
    }

    public void setPersonNameAndNumberMap(Map<Long, String> personNameAndNumberMap) {
        this.personNameAndNumberMap = personNameAndNumberMap;
    }

    public List<DynamicObject> getFlowDynamicObject() {
        return flowDynamicObject;
    }

    public void setFlowDynamicObject(List<DynamicObject> flowDynamicObject) {
        this.flowDynamicObject = flowDynamicObject;
    }

    public DynamicObject[] getEvalDynamicObject() {
        return evalDynamicObject;
    }

    public void setEvalDynamicObject(DynamicObject[] evalDynamicObject) {
        this.evalDynamicObject = evalDynamicObject;
    }

    public DynamicObject getAssessFormDynamicObject() {
        return assessFormDynamicObject;
    }

    public void setAssessFormDynamicObject(DynamicObject assessFormDynamicObject) {
        this.assessFormDynamicObject = assessFormDynamicObject;
    }

    public List<Long> getVerifyEvalObjIds() {
        return verifyEvalObjIds;
    }

    public void setVerifyEvalObjIds(List<Long> verifyEvalObjIds) {
        this.verifyEvalObjIds = verifyEvalObjIds;
    }
}
