/*
 * The indicator evaluation records of the tasks before a cross-evaluation task, keyed by indicator
 * id: the records of the last finished task and those of the last scoring task.
 */
package kd.opmc.epa.business.domain.evaluating.entity;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

public class IndicatorEvalRecordBo {

    /** 前序完成任务的指标评价记录 key:指标id */
    private Map<Long, DynamicObject> finishEvalRecordMap;
    /** 前序评分任务的指标评价记录 key:指标id */
    private Map<Long, DynamicObject> scoreEvalRecordMap;

    public Map<Long, DynamicObject> getFinishEvalRecordMap() {
        return finishEvalRecordMap;
    }

    public void setFinishEvalRecordMap(Map<Long, DynamicObject> finishEvalRecordMap) {
        this.finishEvalRecordMap = finishEvalRecordMap;
    }

    public Map<Long, DynamicObject> getScoreEvalRecordMap() {
        return scoreEvalRecordMap;
    }

    public void setScoreEvalRecordMap(Map<Long, DynamicObject> scoreEvalRecordMap) {
        this.scoreEvalRecordMap = scoreEvalRecordMap;
    }
}
