/*
 * Application-layer entry point for interview objects. Almost every method builds a fresh
 * InterviewObjDomainService and returns its result unchanged, so the behaviour for flows,
 * handlers, rollback and deletion lives in that service. The one method with logic of its own
 * builds a display string for an audited evaluation result. It reads the activity's assessment
 * form, the current audited performance result row and the form's number format. The class keeps
 * no fields, so its methods need no particular calling order.
 */
package kd.opmc.epa.business.application.service.interview;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.opmc.epa.business.ServiceFactory;
import kd.opmc.epa.business.application.service.evaluating.ActEvalObjDetailApplicationService;
import kd.opmc.epa.business.domain.activity.entityservice.AssessActivityEntityService;
import kd.opmc.epa.business.domain.activitymanage.enums.ScalaTypeEnum;
import kd.opmc.epa.business.domain.interview.service.InterviewObjDomainService;
import kd.opmc.epa.business.domain.perfresult.entityservice.PerfResultEntityService;
import kd.opmc.pbs.business.domain.workflow.entity.FlowValidateResultBo;
import kd.opmc.pbs.business.domain.workflow.model.RollbackParamBo;
import kd.opmc.pbs.business.domain.workflow.vo.AssignHandlerVO;

public class InterviewObjApplication {
    /**
     * Callers obtain the instance through ServiceFactory; because the class holds no state, which
     * instance is used does not change any result.
     */
    public static InterviewObjApplication getInstance() {
        return ServiceFactory.getService(InterviewObjApplication.class);
    }

    /**
     * 查询面谈流程节点ID
     */
    public Map<Object, Long> queryInterviewFlowsMap(Long activityId) {
        // Each call creates a new domain service object instead of keeping one in a field.
        return new InterviewObjDomainService().queryInterviewFlowsMap(activityId);
    }

    public DynamicObject[] queryFlowByPkValue(Set<Object> objects) {
        return new InterviewObjDomainService().queryFlowByPkValue(objects);
    }

    public DynamicObject queryFlowProcPkValue(Long flowProcId) {
        return new InterviewObjDomainService().queryFlowProcPkValue(flowProcId);
    }

    public Map<Long, DynamicObject> queryEvalObjById(List<Long> objIds) {
        return new InterviewObjDomainService().queryEvalObjById(objIds);
    }

    public Map<Long,String> queryHandler(List<Long> roleIds) {
        return new InterviewObjDomainService().queryHandler(roleIds);
    }

    public void finishIntview(List<Long> intObjIds) {
        new InterviewObjDomainService().finishIntview(intObjIds);
    }

    public FlowValidateResultBo rollbackTask(List<RollbackParamBo> rollbackParamBos) {
        return new InterviewObjDomainService().rollbackTask(rollbackParamBos);
    }


    public boolean isExistsTobeInterObjByActId(Long activityId) {
        return new InterviewObjDomainService().isExistsTobeInterObjByActId(activityId);
    }

    public void deleteInterObj(DynamicObject[] interObj)
    {
        new InterviewObjDomainService().deleteInterObj(interObj);
    }

    public List<Long> queryFormulatorByListDefaultFilter(Long activityId, Object seq, long flowId) {
        return new InterviewObjDomainService().queryFormulatorByListDefaultFilter(activityId, seq, flowId);
    }

    public List<AssignHandlerVO> modifyHandlerAfterStartProcess(List<ExtendedDataEntity> dataEntities, Map<String, List<Long>> handlerInfo) {
        return new InterviewObjDomainService().modifyHandlerAfterStartProcess(dataEntities, handlerInfo);
    }

    public Map<Long, String> getFlowInfoByObjIds(List<Long> objIds) {
        return new InterviewObjDomainService().getFlowInfoByObjIds(objIds);
    }

    /**
     * Returns the score and level of the current audited result for one performance file in one
     * activity, joined as score/level; an empty string covers every case where there is nothing to
     * show.
     */
    public String getAuditedEvaResultByPerffileAndActivity(Long activityId, Long perffileId) {
        // Null ids, a missing activity or a missing result row all return an empty string rather
        // than null, so callers can display the value directly.
        if (activityId == null || perffileId == null) {
             return "";
        }
        // Only the activity's assessment form id is selected, because it is needed later to look
        // up the number format.
        DynamicObject activity = new AssessActivityEntityService().queryOriginalOne("assessform.id", activityId);
        if (activity == null) {
            return "";
        }
        // The result row must match both the performance file and the activity, have status C and
        // be flagged as the current version.
        QFilter filter = new QFilter("perffilef7", "=", perffileId);
        filter.and(new QFilter("activity", "=", activityId));
        filter.and(new QFilter("status", "=", "C"));
        filter.and(new QFilter("iscurrentversion", "=", "1"));

        DynamicObject evaResultDy = new PerfResultEntityService().queryOriginalOne("score,assessleveltext", new QFilter[]{filter});
        if (evaResultDy != null) {
            Object score = evaResultDy.get("score");
            String assessleveltext = evaResultDy.getString("assessleveltext");
            StringBuilder evaResultSb = new StringBuilder();

            // 按考核表的精度和舍入方式设置考核结果分数
            if (score != null) {
                // The format defaults to two decimals with half-up rounding; when the form is
                // found, its numaccuracy and scaletype replace both.
                DynamicObject assessformDy = new ActEvalObjDetailApplicationService().queryExecuteAssessForm(activity.getLong("assessform.id"));
                int numAccuracy = 2;
                int roundingMode = ScalaTypeEnum.ROUND_HALF_UP.getType();
                if (assessformDy != null) {
                     numAccuracy = assessformDy.getInt("numaccuracy");
                     roundingMode = ScalaTypeEnum.get(assessformDy.getString("scaletype")).getType();
                }
                // The score field must hold a BigDecimal, or this cast throws.
                BigDecimal scoreBig = (BigDecimal) score;
                // Example: 87.456 with accuracy 2 and half-up rounding becomes 87.46, and
                // toPlainString keeps the output free of exponent notation.
                scoreBig = scoreBig.setScale(numAccuracy, roundingMode);
                evaResultSb.append(scoreBig.toPlainString());
            }

            // 设置考核等级文本
            if (HRStringUtils.isNotEmpty(assessleveltext)) {
                // The slash is added only after a score was written. A score of 87.46 with level A
                // yields 87.46/A, a level alone yields A, and a score alone yields 87.46.
                if (evaResultSb.length() > 0) {
                    evaResultSb.append("/");
                }
                evaResultSb.append(assessleveltext);
            }
            return evaResultSb.toString();
        }
        return "";
    }

    public DynamicObject[] queryFLowRuRoleById(Long[] roleIdList) {
        return new InterviewObjDomainService().queryFLowRuRoleById(roleIdList);
    }
}
