/*
 * Handles the summary stage of assessment evaluation objects. It marks chosen objects as not
 * summarized and decides which objects wait for summary at a node index. It resolves the accuracy,
 * rounding, score range and level set of an activity, maps scores and seq numbers to performance
 * levels, and rewrites exported template rows. notSummary relies on checkEvaObjNotInToBeMP and
 * addActivityRecord, then saves flow records, evaluation objects and the removal of calculation
 * items in one transaction. getPerfSumDataDealSetByActivityId chains queryAssessFormByActivity,
 * queryWorkFlowById and getDataSetByAssessForm, and its result drives the rounding and level names
 * in assembleMpResultExport. The class keeps no state besides its logger, and every call builds
 * fresh entity services.
 */
package kd.opmc.epa.business.domain.perfsumcal.service;

import com.google.common.collect.Maps;

import java.math.BigDecimal;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.hr.expt.common.plugin.BeforeWriteDataEventArgs;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.opmc.epa.business.ServiceFactory;
import kd.opmc.epa.business.application.service.AssessRuleApplicationService;
import kd.opmc.epa.business.domain.activity.entityservice.AssessActivityEntityService;
import kd.opmc.epa.business.domain.activitymanage.entityservice.ActivityEvaluationObjectEntityService;
import kd.opmc.epa.business.domain.activitymanage.entityservice.ActivityObjRecordEntityService;
import kd.opmc.epa.business.domain.activitymanage.enums.AssessStausEnum;
import kd.opmc.epa.business.domain.activitymanage.enums.EvalfinishtypeEnum;
import kd.opmc.epa.business.domain.activitymanage.enums.ScalaTypeEnum;
import kd.opmc.epa.business.domain.activitymanage.service.ActEvalObjManageDomainService;
import kd.opmc.epa.business.domain.activitymanage.service.ObjsetScoreRecordDomainService;
import kd.opmc.epa.business.domain.assessform.entityservice.AssessFormEntityService;
import kd.opmc.epa.business.domain.mp.entityservice.MpCalcItemEntityService;
import kd.opmc.epa.business.domain.mp.enums.MpLevelSetEnum;
import kd.opmc.epa.business.domain.mp.enums.MpSopEndWayEnum;
import kd.opmc.epa.business.domain.mp.enums.MpSopGenWayEnum;
import kd.opmc.epa.business.domain.perfsumcal.entity.PerfSumResultSetBo;
import kd.opmc.epa.business.domain.perfworkflow.entutyservice.PerfWorkFlowEntityService;
import kd.opmc.epa.business.utils.EvalObjUtils;
import kd.opmc.epa.common.constants.AssessRuleConstants;
import kd.opmc.epa.common.constants.PerformSummaryConstants;
import kd.opmc.epa.common.enums.activitymanage.AssessNodeStatusEnum;
import kd.opmc.epa.common.enums.activitymanage.AssessScoreAbbrEnum;
import kd.opmc.epa.common.enums.activitymanage.PerfSumDataSourceEnum;
import kd.opmc.epa.common.enums.assessrule.EvaSumLimit;
import kd.opmc.pbs.business.domain.assessnode.enums.NodeTabMapEnum;
import kd.opmc.pbs.business.domain.perfcecycle.entityservice.PerfLevelEntityService;
import kd.opmc.pmd.business.domain.perffile.entityservice.PerffileEntityService;

/**
 * 绩效汇总domain服务
 */
public class PerfSumResultDomainService {
    /**
     * Used only to log a failed save in notSummary.
     */
    private static final Log log = LogFactory.getLog(PerfSumResultDomainService.class);

    /**
     * Returns whatever instance ServiceFactory supplies; since the class has no state besides the
     * logger, any instance behaves the same.
     */
    public static PerfSumResultDomainService getInstance() {
        return ServiceFactory.getService(PerfSumResultDomainService.class);
    }

    /**
     * 不汇总
     *
     * @param view              表单
     * @param evaluationObjects 数据
     * @return 失败信息
     */
    public List<String> notSummary(IFormView view, DynamicObject[] evaluationObjects) {
        // The activity id and node index come from the form's custom parameters, and the casts
        // require the caller to have stored a Long and an Integer under these keys.
        FormShowParameter formShowParameter = view.getFormShowParameter();
        Long activityId = (Long) formShowParameter.getCustomParam("activity");
        Integer nodeIndex = (Integer) formShowParameter.getCustomParam("nodeindex");
        // The activity with its assessment nodes is loaded once and reused for every object, to
        // tell whether the summary node is the activity's last node.
        DynamicObject activityDy = new AssessActivityEntityService().queryActivityPAssessNode(activityId);

        // One timestamp and one user id are shared by every record and object changed in this
        // call, so a batch carries identical modify times.
        Date date = new Date();
        DynamicObjectCollection recodeDyColl = new DynamicObjectCollection();
        long userId = UserServiceHelper.getCurrentUserId();

        // 错误信息
        List<String> failMessage = new ArrayList<>(10);
        // 成功后删除对象数据
        List<Long> evalIdList = new ArrayList<>(10);
        // Each object is validated first. A rejected object gets a message with its person name
        // and number and is left unchanged by this method, while an accepted one is rewritten in
        // place and queued for the save below.
        for (int index = 0; index < evaluationObjects.length; index++) {
            DynamicObject evalObj = evaluationObjects[index];
            // Objects that checkEvaObjNotInToBeMP does not see as waiting for summary at this node
            // index are rejected with a localized message.
            if (this.checkEvaObjNotInToBeMP(nodeIndex, evalObj)) {
                failMessage.add(MessageFormat.format(ResManager.loadKDString("{0}\uff08{1}\uff09\uff1a \u201c\u7ed3\u679c\u6c47\u603b>\u5f85\u6c47\u603b\u201d\u5217\u8868\u4e2d\u627e\u4e0d\u5230\u8be5\u6570\u636e\uff0c\u8bf7\u68c0\u67e5\u540e\u518d\u6267\u884c\u3002",
                        "PerfSumResultDomainService_0", "opmc-epa-business", new Object[0]),
                        evalObj.getString("person.name"),
                        evalObj.getString("person.number")));
                continue;
            }
            // Only an explicit false is rejected; a null iscurperiod lets the object through as if
            // it belonged to the current period.
            Object iscurperiod = evalObj.get("iscurperiod");
            if (iscurperiod != null && !(Boolean) iscurperiod) {
                // 非本周期考核的评估对象，不支持不汇总操作。
                failMessage.add(MessageFormat.format(ResManager.loadKDString("{0}\uff08{1}\uff09\uff1a\u201c\u975e\u672c\u5468\u671f\u8003\u6838\u201d\u7684\u8bc4\u4f30\u5bf9\u8c61\uff0c\u4e0d\u652f\u6301\u201c\u4e0d\u6c47\u603b\u201d\u64cd\u4f5c\u3002",
                        "PerfSumResultDomainService_1", "opmc-epa-business", new Object[0]),
                        evalObj.getString("person.name"),
                        evalObj.getString("person.number")));
                continue;
            }
            // The object is first moved to the summarized status at the summary node and the
            // form's node index, so the flow record built next reads that same index back.
            evalObj.set("nodestatus", AssessNodeStatusEnum.MPED.getStatus());
            evalObj.set("assessstaus", AssessStausEnum.HAVE_IN_HAND.getStatus());
            evalObj.set("assessnode", NodeTabMapEnum.PERF_SUM.getNodeId());
            evalObj.set("nodeindex", nodeIndex);

            // The record is built after the node index is set, so its index always equals the
            // form's node index, not the object's earlier one.
            DynamicObject recodeDy = this.addActivityRecord(evalObj.getInt("nodeindex"), evalObj, date, userId);
            recodeDyColl.add(recodeDy);
            // sop lop 置空，日期、方式（置为不汇总）、是否修改的都置为不修改、修改人、修改时间都改变
            evalObj.set(AssessScoreAbbrEnum.MPLOP.getCode(), null);
            evalObj.set(AssessScoreAbbrEnum.MPSOP.getCode(), null);
            evalObj.set("mpsopgenway", null);
            evalObj.set("ismprmodify", Boolean.FALSE);
            // 清空 是否计算 mpsopflag mpcalcerrmsg
            evalObj.set("ismpcalc", Boolean.FALSE);
            evalObj.set("mpsopflag", null);
            evalObj.set("mpcalcerrmsg", null);
            evalObj.set("mpgroup", null);
            evalObj.set("mprsource", null);
            evalObj.set("mprealrule", null);
            evalObj.set("mpsopendway", MpSopEndWayEnum.NOT_SUMMARY.getCode());
            evalObj.set("modifier", userId);
            evalObj.set("modifytime", date);
            // The versioned file reference is reset to the file's source version.
            evalObj.set("perffilev", evalObj.get("perffile.sourcevid"));

            // When the activity's final time-plan entry is the summarized node, not summarizing
            // ends the whole assessment: status becomes completed, node fields are cleared and the
            // completion time is stamped. The last-entry lookup needs the time plan to hold at
            // least one entry.
            DynamicObjectCollection timeplanEntry = activityDy.getDynamicObjectCollection("timeplanentry");
            // 是否是最后一个节点
            boolean isLastNode = timeplanEntry.get(timeplanEntry.size() - 1).getLong("activity.index")
                    == AssessNodeStatusEnum.MPED.getNodeId();
            if (isLastNode) {
                evalObj.set("assessstaus", AssessStausEnum.COMPLETED.getStatus());
                evalObj.set("assessnode", null);
                evalObj.set("nodeindex", null);
                evalObj.set("nodestatus", null);
                evalObj.set("completetime", date);
            }
            // Only ids of accepted objects feed the calculation-item delete below.
            evalIdList.add(evalObj.getLong("id"));
        }
        // Nothing is written when every object was rejected. Otherwise the flow records, the whole
        // evaluationObjects array (rejected entries included) and the calculation-item delete
        // share one required transaction, so a failure in any step undoes all three.
        if (recodeDyColl.size() > 0) {
            TXHandle txhandle = TX.required();
            try {
                EvalObjUtils.saveRecordEntityColl(recodeDyColl);
                // 保存评估对象
                new ActivityEvaluationObjectEntityService().save(evaluationObjects);
                // Only calculation items created from evaluation objects are removed; items with
                // any other data source for the same objects remain.
                QFilter mpCalcItemFilter = new QFilter("evaobj", "in", evalIdList);
                // 通过评估对象删除的，数据来源标识为评估对象
                mpCalcItemFilter.and("datasource", "=", PerfSumDataSourceEnum.EVAL_OBJ.getCode());
                // 删除计算项结果明细
                new MpCalcItemEntityService().deleteByFilter(new QFilter[]{mpCalcItemFilter});
            } catch (Exception exc) {
                // A failure is logged and rolled back, and its message is added to the returned
                // list so callers do not treat the call as successful.
                log.error("PerfSumDomainService#notSummary -- e :{}", exc.getMessage());
                // 失败后事务回滚。
                txhandle.markRollback();
                failMessage.add(exc.getMessage() == null ? exc.toString() : exc.getMessage());
            } finally {
                txhandle.close();
            }
        }
        return failMessage;
    }

    /**
     * 添加活动评估流转记录
     *
     * @param nodeIndex      节点索引
     * @param evaluationObj  评估对象
     * @param date           时间
     * @param curPerId       当前用户id
     * @return 流转记录
     */
    public DynamicObject addActivityRecord(int nodeIndex, DynamicObject evaluationObj, Date date, long curPerId) {
        // Builds an unsaved flow record saying the object left the to-be-summarized node as
        // summarized; notSummary collects these records and saves them in one batch.
        DynamicObject activityRecord = new ActivityObjRecordEntityService().generateEmptyDynamicObject();
        activityRecord.set("actevalobj", evaluationObj.getLong("id"));

        // Node and status are fixed to TO_BE_MP and MPED whatever the object's current node, so
        // this builder only fits the summary step.
        activityRecord.set("assessnode", AssessNodeStatusEnum.TO_BE_MP.getNodeId());
        activityRecord.set("nodestatus", AssessNodeStatusEnum.MPED.getStatus());
        activityRecord.set("nodeindex", nodeIndex);
        activityRecord.set("endtime", date);
        activityRecord.set("assessperiod", evaluationObj.getString("assessperiod"));
        activityRecord.set("assessyear", evaluationObj.getInt("assessyear"));

        // Prefers the id from the loaded activity reference; when that yields null or 0 it reads
        // the activity field directly.
        Long activityId = evaluationObj.getLong("activity.id");
        if (activityId == null || activityId == 0L) {
            // 未取到活动id时，直接取活动字段
            activityId = evaluationObj.getLong("activity");
        }
        activityRecord.set("activity", activityId);

        activityRecord.set("perforg", evaluationObj.getLong("perforg.id"));

        // Creator and modifier are the same user, and creation and modification carry the same
        // date.
        activityRecord.set("creator", curPerId);
        activityRecord.set("createtime", date);
        activityRecord.set("modifier", curPerId);
        activityRecord.set("modifytime", date);
        return activityRecord;

    }

    /**
     * 评估对象是否不处于待汇总
     *
     * @param nodeIndex       节点索引
     * @param evalObj         评估对象
     * @return true/false
     */
    public boolean checkEvaObjNotInToBeMP(Integer nodeIndex, DynamicObject evalObj) {
        // A true result means the object is not waiting for summary at the given node index and
        // must be rejected; a null object is always rejected.
        if (evalObj == null) {
            return true;
        }
        int evaNodeIndex = evalObj.getInt("nodeindex");
        String evaNodeStatus = evalObj.getString("nodestatus");
        DynamicObject assessNodeDy = evalObj.getDynamicObject("assessnode");
        // A missing assessment node is read as id 0.
        Long assessNodeId = 0L;
        if (assessNodeDy != null) {
            assessNodeId = assessNodeDy.getLong("id");
        }

        // A null node index is treated as the first stage.
        if (nodeIndex == null) {
            nodeIndex = 1;
        }
        // 第一阶段节点待汇总
        if (nodeIndex <= 1) {
            boolean isJoined = HRStringUtils.equals(evalObj.getString("assessstaus"), AssessStausEnum.JOINED.getStatus());
            // 第一阶段待汇总
            if (isJoined) {
                return false;
            }
        } else {
            // 非第一阶段节点待汇总
            // 仅仅处理状态是考核中的评估
            boolean isAssessProcessing = HRStringUtils.equals(evalObj.getString("assessstaus"), AssessStausEnum.HAVE_IN_HAND.getStatus());
            // Later stages accept only objects whose assessment is in progress.
            if (!isAssessProcessing) {
                return true;
            }
            // 处于前面阶段，或处于当前阶段但不在待汇总节点时，需前一节点已评估完成
            if (evaNodeIndex < nodeIndex ||
                    (evaNodeIndex == nodeIndex && assessNodeId.longValue() != AssessNodeStatusEnum.TO_BE_MP.getNodeId())) {
                boolean isPreNodeCompleted = HRStringUtils.equals(evaNodeStatus, AssessNodeStatusEnum.EVALUATED.getStatus());
                return !isPreNodeCompleted;
            }
        }
        // Final rule for every object not decided above: an already summarized object is rejected,
        // any other is accepted.
        return HRStringUtils.equals(evaNodeStatus, AssessNodeStatusEnum.MPED.getStatus());
    }

    /**
     * 根据评估对象id查询评估对象列表中的数据(绩效汇总结果导出字段)
     * <p>
     *     目前包括待绩效汇总、已绩效汇总在绩效汇总结果字段写入模板表格中使用。
     * </p>
     *
     * @param evalObjectIdList 评估对象id list
     * @return dy
     */
    public DynamicObject[] queryEvalObjWithMpResultById(List<Long> evalObjectIdList) {
        // Loads the listed objects with file, node, period and summary fields, newest modification
        // first; the field list covers the properties that notSummary and addActivityRecord read
        // and set.
        QFilter idFilter = new QFilter("id", "in", evalObjectIdList);

        return new ActivityEvaluationObjectEntityService().query(" perffile.name,perffile.billno,perffile.sourcevid,perffilev.id, person.name,person.number, assessnode, nodestatus,nodeindex, assessstaus, perforg.id, assessperiod,assessyear,activity.id, creator, createtime, modifier,modifytime,  mpsop,mplop,mpsopendway,mpsopgenway,completetime,iscurperiod,ismprmodify,mpsopflag,mprsource,ismpcalc,mpcalcerrmsg,mprsource,mprealrule,mpgroup",
                new QFilter[]{idFilter}, "modifytime desc");
    }

    /**
     * 最终绩效结果键值是否在绩效等级对应的关系中（模板框架数据用）
     *
     * @param scoreSystemId
     * @param sumPerfLevelId
     * @return
     */
    public boolean isScoreMappingLeval(Long scoreSystemId, Long sumPerfLevelId) {
        // False when either id is null; otherwise true only if the level set has a score-map row
        // for scoreSystemId.
        if (scoreSystemId == null || sumPerfLevelId == null) {
            return false;
        }
        DynamicObject sumPerfLevel = new PerfLevelEntityService().loadSingle(sumPerfLevelId);
        DynamicObjectCollection scoreMapEntry = sumPerfLevel.getDynamicObjectCollection("scoremapentryentity");
        // The Long argument is unboxed for the comparison, so ids compare by value rather than by
        // reference.
        DynamicObject scoreMapDy = scoreMapEntry.stream().filter(scoreMap -> scoreMap.getLong("scoresystem.id") == scoreSystemId).findFirst().orElse(null);
        if (scoreMapDy == null) {
            return Boolean.FALSE;
        }
        return Boolean.TRUE;
    }

    /**
     * 根据活动查询考核表和绩效流程
     *
     * @param id
     * @return
     */
    public DynamicObject queryAssessFormByActivity(Long id) {
        // Selects only the id, assessment form and workflow references;
        // getPerfSumDataDealSetByActivityId treats a null result as an unknown activity.
        String selectFields = "id, assessform.id, perfworkflow.id";
        QFilter filter = new QFilter("id", "=", id);
        return new AssessActivityEntityService().queryOne(selectFields, new QFilter[]{filter});
    }


    /**
     * 根据流程查询相关分值字段
     *
     * @param id
     * @return
     */
    public DynamicObject queryWorkFlowById(Long id) {
        // Selects the summary settings that getPerfSumDataDealSetByActivityId reads: level set
        // mode, accuracy, rounding, the score system with its bounds, the summary level set and
        // the two exchange flags.
        String selectFields = "id, mplevelset, mpnumaccuracy, mpscaletype, scoresystem.id,scoresystem.maxscore,scoresystem.minscore, sumperflevel.id,ismpsopexchange,ismplevelexchange";
        QFilter filter = new QFilter("id", "=", id);
        return new PerfWorkFlowEntityService().queryOne(selectFields, new QFilter[]{filter});
    }

    /**
     * 通过绩效结果分值,查到最终绩效结等级
     *
     * @param sumPerfLevelId
     * @param scoreSystemId
     * @param score
     * @return
     */
    public String calcLevelByScore(Long sumPerfLevelId, Long scoreSystemId, BigDecimal score) {
        // Finds the score-map row of the level set for the score system, then walks its range rows
        // in stored order and returns the first range that holds the score.
        DynamicObject sumPerfLevel = new PerfLevelEntityService().loadSingle(sumPerfLevelId);
        DynamicObjectCollection scoreMapEntry = sumPerfLevel.getDynamicObjectCollection("scoremapentryentity");
        DynamicObject scoreMapDy = scoreMapEntry.stream().filter(scoreMap -> scoreMap.getLong("scoresystem.id") == scoreSystemId).findFirst().orElse(null);
        // Three kinds of result are possible: an empty string when no row exists for the score
        // system or no range matches, null for mapping type "20", or the primary key of a level as
        // text.
        if (scoreMapDy == null) {
            return "";
        }
        String levelScoreMap = scoreMapDy.getString("levelscoremap");
        if (HRStringUtils.equals(levelScoreMap, "20")) {//无需映射
            return null;
        }
        DynamicObjectCollection scoreLevelMapEntry = scoreMapDy.getDynamicObjectCollection("scoresubentryentity");
        for (DynamicObject scoreLevelMap : scoreLevelMapEntry) {
            BigDecimal maxScore = scoreLevelMap.getBigDecimal("maxscore");
            String scoreMaxOperation = scoreLevelMap.getString("scoremaxoperation"); // 10：大于，20：大于等于
            String scoreMinOperation = scoreLevelMap.getString("scoreminoperation");
            BigDecimal minScore = scoreLevelMap.getBigDecimal("minscore");

            boolean maxCompare = true;
            // A null or zero bound counts as open, so a range with max 0 has no upper limit; an
            // operation code other than "10" or "20" also leaves that side true.
            if (maxScore == null || maxScore.compareTo(BigDecimal.ZERO) == 0) {
                maxCompare = true;
            } else {
                if (HRStringUtils.equals(scoreMaxOperation, "10")) {
                    maxCompare = (maxScore.compareTo(score)) > 0;
                } else if (HRStringUtils.equals(scoreMaxOperation, "20")) {
                    maxCompare = (maxScore.compareTo(score)) >= 0;
                }
            }

            boolean minCompare = true;
            if (minScore == null || minScore.compareTo(BigDecimal.ZERO) == 0) {
                minCompare = true;
            } else {
                if (HRStringUtils.equals(scoreMinOperation, "10")) {
                    minCompare = (score.compareTo(minScore)) > 0;
                } else if (HRStringUtils.equals(scoreMinOperation, "20")) {
                    minCompare = (score.compareTo(minScore)) >= 0;
                }
            }
            // Example: max 90 with "20", min 80 with "10", score 85 gives 90 ≥ 85 and 85 > 80, so
            // the range matches. The range's seq is 1-based, so seq 2 picks the second level
            // entry, whose primary key is returned.
            if (maxCompare && minCompare) {
                DynamicObjectCollection perfLevelEntry = sumPerfLevel.getDynamicObjectCollection("entryentity");
                return (String.valueOf(perfLevelEntry.get(scoreLevelMap.getInt("seq") - 1).getPkValue()));
            }
        }
        return "";

    }

    /**
     * 根据活动查询绩效汇总时一些参数设置
     *
     * @param activityId
     * @param isQueryMaxMinScore 标志查询参数是否查询最大最小值
     * @return
     */
    public PerfSumResultSetBo getPerfSumDataDealSetByActivityId(Long activityId, Boolean isQueryMaxMinScore) {
        // A null or 0 id, or an unknown activity, returns the bean before any field is set, so the
        // accuracy and rounding defaults applied at the end of this method are skipped.
        PerfSumResultSetBo perfSumResultSetBo = new PerfSumResultSetBo();
        if (activityId == null || activityId == 0L) {
            return perfSumResultSetBo;
        }
        DynamicObject activityDy = this.queryAssessFormByActivity(activityId);
        if (Objects.isNull(activityDy)) {
            return perfSumResultSetBo;
        }
        if (isQueryMaxMinScore == null) {
            isQueryMaxMinScore = Boolean.FALSE;
        }
        DynamicObject perfworkflowObj = activityDy.getDynamicObject("perfworkflow");
        // Local defaults of accuracy "2" and ROUND_HALF_UP hold only until one of the sources
        // below overwrites them.
        String numaccuracy = "2";
        String scaletype = ScalaTypeEnum.ROUND_HALF_UP.getValue();
        // 绩效等级名称
        Map<String, String> levelNameMap = new HashMap<>(16);
        if (perfworkflowObj != null) {
            long perfworkFlowId = perfworkflowObj.getLong("id");
            //判断绩效汇总节点是否为依赖汇总
            boolean isDependentSummary = new ActEvalObjManageDomainService().isDependentSummary(perfworkFlowId);
            DynamicObject perfWorkFlowDy = this.queryWorkFlowById(perfworkFlowId);
            String mplevelset = perfWorkFlowDy.getString("mplevelset");
            boolean ismplevelexchange = perfWorkFlowDy.getBoolean("ismplevelexchange");

            //依赖汇总时取流程上的设置
            if (isDependentSummary) {
                boolean ismpsopexchange = perfWorkFlowDy.getBoolean("ismpsopexchange");
                // In dependent mode the score system is taken only when the workflow's
                // ismpsopexchange flag is set; accuracy and rounding are always read from the
                // workflow, even when empty, and then fall back to the defaults at the end.
                if (ismpsopexchange) {
                    DynamicObject scoreSystemDy = perfWorkFlowDy.getDynamicObject("scoresystem");
                    if (scoreSystemDy != null) {
                        perfSumResultSetBo.setScoreSystemId(scoreSystemDy.getLong("id"));
                        //获取最大最小分值
                        if (isQueryMaxMinScore) {
                            String maxscore = scoreSystemDy.getString("maxscore");
                            String minscore = scoreSystemDy.getString("minscore");
                            perfSumResultSetBo.setMaxScore(maxscore);
                            perfSumResultSetBo.setMinScore(minscore);
                        }
                    }
                }
                //汇总数值设置
                numaccuracy = perfWorkFlowDy.getString("mpnumaccuracy");
                scaletype = perfWorkFlowDy.getString("mpscaletype");
            } else {
                // Outside dependent mode a missing assessment form leaves the score system unset
                // and the local defaults in place.
                long assessFormId = activityDy.getLong("assessform.id");
                // 获取考核表信息
                DynamicObject assessForm = new AssessFormEntityService().queryAssessFormByPk(assessFormId);
                if (!Objects.isNull(assessForm)) {
                    // 数值精度
                    numaccuracy = assessForm.getString("numaccuracy");
                    // 舍入方式
                    scaletype = assessForm.getString("scaletype");
                    DynamicObject scoresystemDy = assessForm.getDynamicObject("scoresystem");
                    if (scoresystemDy != null) {
                        perfSumResultSetBo.setScoreSystemId(scoresystemDy.getLong("id"));
                    }
                    // The bounds here come from getDataSetByAssessForm, which applies the form's
                    // summary limit rule instead of the raw score-system bounds.
                    if (isQueryMaxMinScore) {
                        Map<String, String> dataSetByAssessForm = this.getDataSetByAssessForm(assessForm);
                        perfSumResultSetBo.setMinScore(dataSetByAssessForm.get("minscore"));
                        perfSumResultSetBo.setMaxScore(dataSetByAssessForm.get("maxscore"));
                    }
                    //流程中是否还存在 绩效汇总
                    boolean isHaveSum = new ActEvalObjManageDomainService().isHaveTargetNode(perfworkFlowId, NodeTabMapEnum.PERF_SUM.getNodeId());
                    if (!isHaveSum) {
                        ismplevelexchange = true;
                        mplevelset = MpLevelSetEnum.SAME_AS_ASSESSFORM.getCode();
                    }
                    //等级设置依赖考核表
                    if (ismplevelexchange && !HRStringUtils.equals(MpLevelSetEnum.CUSTOM.getCode(), mplevelset)) {
                        DynamicObject sumperflevelDy = assessForm.getDynamicObject("sumperflevel");
                        if (sumperflevelDy != null) {
                            long sumPerfLevelId = sumperflevelDy.getLong("id");
                            perfSumResultSetBo.setPerfLevelId(sumPerfLevelId);
                            DynamicObject sumPerfLevel = new PerfLevelEntityService().loadSingle(sumPerfLevelId);
                            DynamicObjectCollection entryentity = sumPerfLevel.getDynamicObjectCollection("entryentity");
                            if (!CollectionUtils.isEmpty(entryentity)) {
                                // 绩效等级名称
                                for (DynamicObject entry : entryentity) {
                                    levelNameMap.put(entry.getString("seq"), entry.getString("levelname"));
                                }
                            }
                        }
                    }
                }
            }
            //依赖汇总，或者不依赖汇总但等级设置是自定义，都用流程的设置
            if ((isDependentSummary || HRStringUtils.equals(MpLevelSetEnum.CUSTOM.getCode(), mplevelset))
                    && ismplevelexchange) {
                DynamicObject sumperflevelDy = perfWorkFlowDy.getDynamicObject("sumperflevel");
                if (sumperflevelDy != null) {
                    long sumPerfLevelId = sumperflevelDy.getLong("id");
                    perfSumResultSetBo.setPerfLevelId(sumPerfLevelId);
                    DynamicObject sumPerfLevel = new PerfLevelEntityService().loadSingle(sumPerfLevelId);
                    DynamicObjectCollection entryentity = sumPerfLevel.getDynamicObjectCollection("entryentity");
                    if (!CollectionUtils.isEmpty(entryentity)) {
                        // 绩效等级名称
                        for (DynamicObject entry : entryentity) {
                            levelNameMap.put(entry.getString("seq"), entry.getString("levelname"));
                        }
                    }
                }
            }
            // Whenever a workflow exists the level name map is set here, possibly empty; without a
            // workflow it stays unset on the bean.
            perfSumResultSetBo.setNumAccuracy(numaccuracy);
            perfSumResultSetBo.setScaleType(scaletype);
            perfSumResultSetBo.setLevelNameMap(levelNameMap);
        }
        //默认
        if (HRStringUtils.isEmpty(perfSumResultSetBo.getNumAccuracy())) {
            perfSumResultSetBo.setNumAccuracy("2");
        }
        if (HRStringUtils.isEmpty(perfSumResultSetBo.getScaleType())) {
            perfSumResultSetBo.setScaleType(ScalaTypeEnum.ROUND_HALF_UP.getValue());
        }
        return perfSumResultSetBo;
    }

    /**
     * 根据考核表获取一些参数
     *
     * @param assessForm
     * @return
     */
    public Map<String, String> getDataSetByAssessForm(DynamicObject assessForm) {
        // Returns the form's accuracy and rounding as stored, plus max and min scores as text.
        // Both scores default to "0" and keep it when neither a limit rule nor a score system
        // exists, or when the limit value is none of the three handled.
        Map<String, String> result = new HashMap<>(16);
        String numaccuracy = assessForm.getString("numaccuracy");
        String scaletype = assessForm.getString("scaletype");
        result.put("numaccuracy", numaccuracy);
        result.put("scaletype", scaletype);
        // 最大最小值 设置上默认值
        result.put("maxscore", "0");
        result.put("minscore", "0");
        DynamicObject scoresystem = assessForm.getDynamicObject("scoresystem");
        String evaSumLimit = assessForm.getString("evasumlimit");
        if (HRStringUtils.isEmpty(evaSumLimit) && Objects.isNull(scoresystem)) {
            return result;
        }
        // SUM_LIMIT copies the score system's bounds, APPOINT_SUM_LIMIT copies the form's own
        // limit fields, and NOT_LIMIT widens the score system's bounds by the form's plus-minus
        // configuration.
        String limitmaxscore = assessForm.getString("limitmaxscore");
        String limitminscore = assessForm.getString("limitminscore");
        // 按汇总限制方式设置最大最小值
        if (!HRStringUtils.isEmpty(evaSumLimit)) {
            // 继承评分体系上的
            if (HRStringUtils.equals(evaSumLimit, EvaSumLimit.SUM_LIMIT.getValue())) {
                result.put("maxscore", scoresystem.getString("maxscore"));
                result.put("minscore", scoresystem.getString("minscore"));
            } else if (HRStringUtils.equals(evaSumLimit, EvaSumLimit.APPOINT_SUM_LIMIT.getValue())) {
                // 指定范围
                result.put("maxscore", limitmaxscore);
                result.put("minscore", limitminscore);
            } else if (HRStringUtils.equals(evaSumLimit, EvaSumLimit.NOT_LIMIT.getValue())) {
                // 不限制
                DynamicObjectCollection areaEntry = assessForm.getDynamicObjectCollection("areaconfentry");
                // 加减分区域
                List<DynamicObject> plusMinusList = areaEntry.stream()
                        .filter(entry -> AssessRuleConstants.PLUS_MINUS_AREA_PK.equals(entry.getDynamicObject("areareg").getPkValue()))
                        .collect(Collectors.toList());

                // Only the first area entry whose region is the plus-minus area counts. Example: a
                // score system of 0 to 100 with pluslimit 10 and minuslimit -5 gives max 110 and
                // min -5.
                if (CollectionUtils.isNotEmpty(plusMinusList)) {
                    Long areaConf = plusMinusList.get(0).getLong("areaconf");
                    // 加减分配置
                    DynamicObject plusMinusConfigDy = new AssessRuleApplicationService().queryPlusMinusConfigByPk(areaConf);
                    BigDecimal maxScore = scoresystem.getBigDecimal("maxscore")
                            .add(plusMinusConfigDy.getBigDecimal("pluslimit"));
                    // 最低分值可减分到负数位置
                    BigDecimal minScore = scoresystem.getBigDecimal("minscore")
                            .add(plusMinusConfigDy.getBigDecimal("minuslimit"));
                    result.put("maxscore", maxScore.toString());
                    result.put("minscore", minScore.toString());
                } else {
                    // Without a plus-minus area the score system's bounds are used unchanged.
                    result.put("maxscore", scoresystem.getString("maxscore"));
                    result.put("minscore", scoresystem.getString("minscore"));
                }
            }
        } else {
            // 未设置时取评分体系上的
            result.put("maxscore", scoresystem.getString("maxscore"));
            result.put("minscore", scoresystem.getString("minscore"));
        }

        return result;
    }

    /**
     * 组装绩效汇总结果，导出字段
     *
     * @param args         事件入参
     * @param tplDataRows  要组装的数据列表
     */
    public void assembleMpResultExport(BeforeWriteDataEventArgs args, List<Map<Integer, Map<String, Object>>> tplDataRows) {
        // Does nothing without export parameters; the JSON is read as a map whose activityId is a
        // numeric string and whose exportSource picks one of two row rewrites.
        String extParams = args.getExtParams();
        if (HRStringUtils.isEmpty(extParams)) {
            return;
        }
        Map<String, String> customParams = SerializationUtils.fromJsonString(
                extParams, Map.class);
        Object activityId = customParams.get("activityId");
        Object exportSource = customParams.get("exportSource");
        // Returns when either value is missing; otherwise the activity's settings are loaded
        // once and reused for every row.
        if (activityId == null || exportSource == null) {
            return;
        }
        Long activityL = Long.valueOf((String) activityId);
        // Only accuracy, rounding and the seq-to-name map are used here, so score bounds are not
        // requested.
        PerfSumResultSetBo perfSumResultSetBo = this.getPerfSumDataDealSetByActivityId(activityL, Boolean.FALSE);
        Map<String, String> levelNameMap = perfSumResultSetBo.getLevelNameMap();
        // Each row maps a column index to a cell map holding the column key under "key" and its
        // value under "val"; cells are edited in place.
        if (HRStringUtils.equals("epa_tobeperfsum_export_from_impttpl_hr", String.valueOf(exportSource))) {
            // 来源于待汇总导出，字段包括:MPSOP,MPLOP，MPSOP保留精度、绩效等级名称
            for (Map<Integer, Map<String, Object>> tplDataRow : tplDataRows) {
                for (Map.Entry<Integer, Map<String, Object>> integerMapEntry : tplDataRow.entrySet()) {
                    Map<String, Object> map = integerMapEntry.getValue();
                    String key = (String) map.get("key");
                    Object val = map.get("val");
                    // Empty cells are left untouched.
                    if (val == null || HRStringUtils.isEmpty(val.toString())) {
                        continue;
                    }
                    if (HRStringUtils.equals(key, "mpsop")) {
                        //保留精度
                        BigDecimal mpsop = new BigDecimal(val.toString());
                        mpsop = mpsop.setScale(Integer.parseInt(perfSumResultSetBo.getNumAccuracy()), ScalaTypeEnum.get(perfSumResultSetBo.getScaleType()).getType());
                        map.put("val", mpsop.toString());
                        map.remove("isNumber");
                    } else if (HRStringUtils.equals(key, "mplop")) {
                        //lop
                        String mplop = val.toString();
                        // The stored level is a seq; it is replaced by the level name when the
                        // activity's map holds that seq, and kept otherwise.
                        String levelName = levelNameMap.get(mplop);
                        if (HRStringUtils.isNotEmpty(levelName)) {
                            map.put("val", levelName);
                        }
                    }
                }
            }
        } else if (HRStringUtils.equals("epa_mpimpresult_export_from_impttpl_hr", String.valueOf(exportSource))) {
            // All level sets are loaded once for the whole export, keyed by name.
            Map<String, DynamicObject> perfLevelMap = this.requirePerfLevelWithNumber();
            for (Map<Integer, Map<String, Object>> tplDataRow : tplDataRows) {
                // A first pass over the row's cells collects the level set name and file number
                // that the second pass needs, so the order of cells within a row does not matter.
                String perfLevelName = "";
                String perfFileNumber = "";
                for (Map.Entry<Integer, Map<String, Object>> integerMapEntry : tplDataRow.entrySet()) {
                    Map<String, Object> map = integerMapEntry.getValue();
                    String key = (String) map.get("key");
                    if (HRStringUtils.equals(key, "perfleve.name")) {
                        if (!HRObjectUtils.isEmpty(map)) {
                            perfLevelName = (String) map.get("val");
                        }
                    } else if (HRObjectUtils.equals(key, "perffile.number")) {
                        if (!HRObjectUtils.isEmpty(map)) {
                            perfFileNumber = (String) map.get("val");
                        }
                    }
                }
                // 根据档案编号查询档案
                DynamicObject perfFileDy = new PerffileEntityService().queryOne(
                        "affiliateadminorg.name,affiliateadminorg.number,billno",
                        new QFilter[]{new QFilter("number", "=", perfFileNumber)});

                // The file was looked up once per row by its number; when none is found, the three
                // file-derived columns keep their values.
                for (Map.Entry<Integer, Map<String, Object>> integerMapEntry : tplDataRow.entrySet()) {
                    Map<String, Object> map = integerMapEntry.getValue();
                    String key = (String) map.get("key");
                    Object val = map.get("val");
                    if (HRStringUtils.equals(key, "sop")) {
                        if (val == null || HRStringUtils.isEmpty(val.toString())) {
                            continue;
                        }
                        // Same rescaling as the mpsop column of the other export.
                        BigDecimal sopBig = new BigDecimal(val.toString());
                        sopBig = sopBig.setScale(Integer.parseInt(perfSumResultSetBo.getNumAccuracy()), ScalaTypeEnum.get(perfSumResultSetBo.getScaleType()).getType());
                        map.put("val", sopBig.toString());
                    } else if (HRStringUtils.equals(key, "lop")) {
                        if (val == null || HRStringUtils.isEmpty(val.toString())) {
                            continue;
                        }

                        String lop = val.toString();
                        // The seq is resolved against the level set named in the same row; an
                        // unknown set name or seq leaves the cell unchanged.
                        DynamicObject csopLevelDy = perfLevelMap.get(perfLevelName);
                        String levelName = this.requireLevelNameBySeq(csopLevelDy, lop);
                        if (HRStringUtils.isNotEmpty(levelName)) {
                            map.put("val", levelName);
                        }
                    } else if (HRStringUtils.equals(key, "affiliateadminorgnumber")) {
                        if (!HRObjectUtils.isEmpty(perfFileDy)) {
                            map.put("val", perfFileDy.getString("affiliateadminorg.number"));
                        }
                    } else if (HRStringUtils.equals(key, "affiliateadminorgname")) {
                        if (!HRObjectUtils.isEmpty(perfFileDy)) {
                            map.put("val", perfFileDy.getString("affiliateadminorg.name"));
                        }
                    } else if (HRStringUtils.equals(key, "perffilebillno")) {
                        if (!HRObjectUtils.isEmpty(perfFileDy)) {
                            map.put("val", perfFileDy.getString("billno"));
                        }
                    }

                }
            }
        }

    }

    /**
     * 获取待汇总的评估对象
     *
     * @param activityId activityId
     * @param nodeIndex  节点索引
     * @param evaObjIdList
     * @return
     */
    public DynamicObject[] queryToBePerfSumObj(Long activityId, Integer nodeIndex, List<Long> evaObjIdList) {
        // Combines the activity filter with the waiting-for-summary rule of
        // getToBePerfSumCommonFilter and selects file, summary result and audit fields.
        QFilter toBePerfSumCommonFilter = this.getToBePerfSumCommonFilter(nodeIndex);
        QFilter filter = new QFilter("activity", "=", activityId);
        String selectProperties = "perffile.billno,perffile.name,perffile.number,perffile.sourcevid,perffilev.id, mpsop,mplop,mpsopendway,mpsopgenway,creator,createtime, modifier,modifytime,activity.number,activity.name,affiliateadminorg.name";
        return new ActivityEvaluationObjectEntityService().query(selectProperties,
                new QFilter[]{filter.and(toBePerfSumCommonFilter)});

    }

    /**
     * 获取待汇总的评估对象信息(用来获取：活动编号，绩效档案编号、姓名)
     * @param activityId    活动id
     * @param nodeIndex     节点索引
     * @return              评估对象dy数组
     */
    public DynamicObject[] queryToBePerfSumObj4Import(Long activityId, Integer nodeIndex) {
        // Same selection rule as queryToBePerfSumObj, reading only the activity number and the
        // file name and number.
        QFilter toBePerfSumCommonFilter = this.getToBePerfSumCommonFilter(nodeIndex);
        QFilter filter = new QFilter("activity", "=", activityId);
        String selectProperties = "activity.number,perffile.name,perffile.number";
        return new ActivityEvaluationObjectEntityService().queryOriginalArray(selectProperties,
                new QFilter[]{filter.and(toBePerfSumCommonFilter)});

    }

    /**
     * 获取待汇总的通用过滤条：获取待汇总对象、导入待汇总方式校验评估
     *
     * @param nodeIndex 节点索引
     * @return
     */
    public QFilter getToBePerfSumCommonFilter(Integer nodeIndex) {
        // filter2 matches objects already on the TO_BE_MP node at this index and not yet
        // summarized.
        QFilter filter2 = new QFilter("nodeindex", "=", nodeIndex)
                .and("nodestatus", "!=", AssessNodeStatusEnum.MPED.getStatus())
                .and("assessnode.id", "=", AssessNodeStatusEnum.TO_BE_MP.getNodeId());
        QFilter filter1 = null;
        // 第一阶段节点校验
        if (nodeIndex <= 1) {
            filter1 = new QFilter("assessstaus", "=",
                    AssessStausEnum.JOINED.getStatus());
        } else {
            // Later stages accept objects whose previous index finished evaluation, or which
            // finished evaluation on the EVALUATED node at the current index.
            filter1 = new QFilter("nodeindex", "=", nodeIndex - 1)
                    .and("nodestatus", "=", AssessNodeStatusEnum.EVALUATED.getStatus());
            QFilter orFilter = new QFilter("nodeindex", "=",
                    nodeIndex)
                    .and("nodestatus", "=",
                            AssessNodeStatusEnum.EVALUATED.getStatus())
                    .and("assessnode.id", "=", AssessNodeStatusEnum.EVALUATED.getNodeId());
            filter1 = filter1.or(orFilter);

        }
        // Example for index 3: (nodeindex 2 and EVALUATED) or (nodeindex 3, EVALUATED, EVALUATED
        // node) or (nodeindex 3, TO_BE_MP node, not MPED). Unlike checkEvaObjNotInToBeMP, this
        // filter does not require the assessment to be in progress.
        return filter1.or(filter2);
    }

    /**
     * 更新评估对象绩效汇总结果生成方式
     *
     * @param evaObjIdList 评估对象id列表
     * @param mpSopGenWayEnum 绩效汇总结果生成方式枚举
     * @return
     */
    public Object[] updateEvaObjMpResultStatus(List<Long> evaObjIdList, MpSopGenWayEnum mpSopGenWayEnum) {
        // Loads only the generation-way and audit fields of the ids, sets the generation way on
        // each and saves them together; ids without an object are simply absent from the save.
        DynamicObject[] evaObjArr = new ActivityEvaluationObjectEntityService()
                .query("mpsopgenway,modifier,modifytime",
                        new QFilter[] {new QFilter("id", "in", evaObjIdList)});
        DynamicObjectCollection dynamicObjects = new DynamicObjectCollection();
        for (DynamicObject evaObjDy : evaObjArr) {
            evaObjDy.set("mpsopgenway", mpSopGenWayEnum.getCode());
            dynamicObjects.add(evaObjDy);
        }
        // Returns the result of the entity service's save.
        return new ActivityEvaluationObjectEntityService().save(dynamicObjects);
    }

    /**
     * 添加绩效汇总结果修改日志，变更类型: 人工输入
     * @param evals 评估对象数据
     * @param reasonMap 评估对象与原因map，key为评估对象
     * @param mpSopGenWayEnum 汇总结果及等级生成方式
     * @return
     */
    public Object[] addMpResultModifyLog(DynamicObjectCollection evals, Map<Long, Object> reasonMap, MpSopGenWayEnum mpSopGenWayEnum) {
        // An empty or null collection writes nothing and returns an empty array; a null generation
        // way defaults to RESULT_MODIFY.
        if (CollectionUtils.isEmpty(evals)) {
            return new Object[0];
        }
        if (mpSopGenWayEnum == null) {
            mpSopGenWayEnum = MpSopGenWayEnum.RESULT_MODIFY;
        }
        DynamicObjectCollection dyColl = new DynamicObjectCollection();
        long userId = UserServiceHelper.getCurrentUserId();
        Date date = new Date();
        // Every log row is filed under the MPED node, wherever the object currently sits.
        Long assessNodeId = AssessNodeStatusEnum.MPED.getNodeId();
        for (DynamicObject eval : evals) {
            // One score record per object: a missing summary score is logged as zero and a missing
            // level as an empty string, and the change type is always manual input.
            DynamicObject dy = new ObjsetScoreRecordDomainService().generateEmptyDynamicObject();
            dy.set("actevalobj", eval.getLong("id"));
            // 绩效活动
            dy.set("activity", eval.get("activity.id"));
            // 管理组织
            dy.set("perforg", eval.get("perforg.id"));
            // 考核年度
            dy.set("assessyear", eval.getLong("assessyear"));
            // 考核周期
            dy.set("assessperiod", eval.getString("assessperiod"));
            // 考核节点
            dy.set("assessnode", assessNodeId);
            // 绩效汇总结果
            dy.set("score", null == eval.getBigDecimal(AssessScoreAbbrEnum.MPSOP.getCode()) ?
                    BigDecimal.ZERO : eval.getBigDecimal(AssessScoreAbbrEnum.MPSOP.getCode()));
            // 绩效汇总等级
            dy.set("level", HRStringUtils.isEmpty(eval.getString(AssessScoreAbbrEnum.MPLOP.getCode())) ?
                    "" : eval.getString(AssessScoreAbbrEnum.MPLOP.getCode()));
            // 变更类型：人工输入
            dy.set("changetype", EvalfinishtypeEnum.HANDWORK_INPUT.getType());
            // 生成方式
            dy.set("generateway", mpSopGenWayEnum.getCode());
            // 原因
            if (reasonMap != null) {
                // A reason is attached only when the map has a non-null entry for the object's id.
                Object reason = reasonMap.get(eval.getLong("id"));
                if (null != reason) {
                    dy.set("reason", reason);
                }
            }
            // 修改人修改时间创建人创建时间保持一致
            dy.set("modifier", userId);
            dy.set("modifytime", date);
            dy.set("creator", userId);
            dy.set("createtime", date);
            dyColl.add(dy);
        }
        // All rows are saved in one call.
        return new ObjsetScoreRecordDomainService().save(dyColl);
    }

    /**
     * 校验绩效汇总结果是否满足校验条件范围
     *
     * @param sop sop
     * @return 是否有效
     */
    public boolean validMpSop(BigDecimal sop) {
        // Null is invalid; otherwise both bounds from PerformSummaryConstants are inclusive, so a
        // score equal to either limit passes.
        if (sop == null) {
            return false;
        }
        if (sop.compareTo(PerformSummaryConstants.MIN_SCORE_BIG) >= 0
                && sop.compareTo(PerformSummaryConstants.MAX_SCORE_BIG) <= 0) {
            return true;
        }
        return false;
    }

    /**
     * 根据评估对象id获取绩效等级映射，key：绩效等级id_seq，value：levelName
     * @param evaObj   评估对象id
     */
    public Map<String, String> getLevelSeq2NameMapByEvaObjId(Long evaObj) {
        // key：id_seq value:levelName
        Map<String, String> result = new HashMap<>(16);
        // A null or 0 id returns an empty map without querying.
        if (evaObj == null || evaObj == 0L) {
            return result;
        }
        QFilter activityFilter = new QFilter("evaobj.id", "=", evaObj);
        return getLevelSeq2NameMapByFilter(result, activityFilter);
    }

    /**
     * Collects the distinct level set ids referenced by calculation items matching the filter and
     * builds the map from them; when no item has a level set, the empty map passed in is returned.
     */
    private Map<String, String> getLevelSeq2NameMapByFilter(Map<String, String> result, QFilter activityFilter) {
        DynamicObject[] calcItemColl = new MpCalcItemEntityService().query("perfleve.id", new QFilter[]{activityFilter});
        Set<Long> perfLevelIdSet = new HashSet<>(16);
        for (DynamicObject calcItemDy : calcItemColl) {
            DynamicObject perfLevelDy = calcItemDy.getDynamicObject("perfleve");
            if (perfLevelDy != null) {
                perfLevelIdSet.add(perfLevelDy.getLong("id"));
            }
        }
        if (CollectionUtils.isNotEmpty(perfLevelIdSet)) {
            result = getLevelSeq2NameMap(perfLevelIdSet);
        }
        return result;
    }

    /**
     * 根据活动id获取绩效等级映射，key：绩效等级id_seq，value：levelName
     *
     * @param activityId   活动id
     */
    public Map<String, String> getLevelSeq2NameMapByActivityId(Long activityId) {
        Map<String, String> result = new HashMap<>(16);
        if (activityId == null || activityId == 0L) {
            return result;
        }
        // Covers the calculation items of every evaluation object in the activity.
        QFilter activityFilter = new QFilter("evaobj.activity.id", "=", activityId);

        return getLevelSeq2NameMapByFilter(result, activityFilter);
    }

    /**
     * 根据绩效等级id获取绩效等级映射，key：绩效等级id_seq，value：levelName
     * @param perfLevelIdSet  绩效等级id
     */
    public Map<String, String> getLevelSeq2NameMap(Set<Long> perfLevelIdSet) {
        // key: id_seq value: levelName
        Map<String, String> result = new HashMap<>(16);
        // An empty or null set returns an empty map without querying.
        if (CollectionUtils.isEmpty(perfLevelIdSet)) {
            return result;
        }
        QFilter qFilter = new QFilter("id", "in", perfLevelIdSet);
        DynamicObject[] query = new PerfLevelEntityService().query("id,entryentity.seq,entryentity.levelname", new QFilter[]{qFilter});
        for (DynamicObject dynamicObject : query) {
            long id = dynamicObject.getLong("id");
            DynamicObjectCollection entryentity = dynamicObject.getDynamicObjectCollection("entryentity");
            for (DynamicObject entryDy : entryentity) {
                // Keys join the level set id and entry seq with an underscore, so entries of
                // several sets share one map; for example set 1001 with seq 2 named B gives 1001_2
                // → B.
                result.put(id + "_" + entryDy.getInt("seq"), entryDy.getString("levelname"));
            }
        }
        return result;
    }

    /**
     * 查询活动下的 用于绩效汇总计算项导入，校验用的字段
     *
     * @param activityId
     * @param nodeIndex
     * @return
     */
    public DynamicObject[] queryCalcItemImportEvaObj(Long activityId, Integer nodeIndex) {
        // Filters on the activity only, so every evaluation object of the activity is returned
        // whatever node it is at.
        QFilter filter = new QFilter("activity", "=", activityId);
        String selectProperties = "perffile.billno,perffile.name,perffile.number";
        return new ActivityEvaluationObjectEntityService().query(selectProperties,
                new QFilter[]{filter});
    }

    /**
     * 读取绩效等级，key为绩效等级id
     * @return 绩效等级
     */
    public Map<Long, DynamicObject> requirePerfLevel() {
        // Reads every level set, unfiltered, with its entries; an empty result gives an empty map,
        // and on duplicate ids the first set read is kept.
        Map<Long, DynamicObject> perfLevelMap = Maps.newHashMapWithExpectedSize(16);
        DynamicObject[] perfLevelDyArr = new PerfLevelEntityService().query("id,entryentity.seq,entryentity.levelname", null);
        if (null == perfLevelDyArr || perfLevelDyArr.length <= 0) {
            return perfLevelMap;
        }
        perfLevelMap = Arrays.stream(perfLevelDyArr).collect(
                Collectors.toMap(perfLevel -> perfLevel.getLong("id"), v -> v, (key1, key2) -> key1));

        return perfLevelMap;
    }

    /**
     * 读取绩效等级，key为绩效等级名称
     * @return 绩效等级
     */
    public Map<String, DynamicObject> requirePerfLevelWithNumber() {
        Map<String, DynamicObject> perfLevelMap = Maps.newHashMapWithExpectedSize(16);
        // Keyed by level set name, not number; when two sets share a name the first one read is
        // kept.
        DynamicObject[] perfLevelDyArr = new PerfLevelEntityService().query("name,number,id,entryentity.seq,entryentity.levelname", null);
        if (null == perfLevelDyArr || perfLevelDyArr.length <= 0) {
            return perfLevelMap;
        }
        perfLevelMap = Arrays.stream(perfLevelDyArr).collect(
                Collectors.toMap(perfLevel -> perfLevel.getString("name"), v -> v, (key1, key2) -> key1));

        return perfLevelMap;
    }

    /**
     * 根据序号返回绩效等级名称
     */
    public String requireLevelNameBySeq(DynamicObject perfLevelDy, String seq) {
        // Returns an empty string when the set or seq is missing or no entry matches; seqs are
        // compared as text, so "3" matches an entry with seq 3.
        String levelName = "";
        if (HRObjectUtils.isEmpty(perfLevelDy) || StringUtils.isEmpty(seq)) {
            return levelName;
        }
        DynamicObjectCollection entryentity = perfLevelDy.getDynamicObjectCollection("entryentity");
        if (CollectionUtils.isEmpty(entryentity)) {
            return levelName;
        }
        for (DynamicObject entry : entryentity) {
            String seqEntry = String.valueOf(entry.getString("seq"));
            if (StringUtils.isNotEmpty(seq) && StringUtils.equals(seq, seqEntry)) {
                levelName = entry.getString("levelname");
                return levelName;
            }
        }
        return levelName;
    }

    /**
     * 根据绩效等级名称返回序号
     */
    public String requireLevelSeqByName(DynamicObject perfLevelDy, String levelName) {
        // Reverse of requireLevelNameBySeq: returns the seq text of the first entry whose name
        // equals levelName exactly, or an empty string.
        String seq = "";
        if (HRObjectUtils.isEmpty(perfLevelDy) || StringUtils.isEmpty(levelName)) {
            return seq;
        }
        DynamicObjectCollection entryentity = perfLevelDy.getDynamicObjectCollection("entryentity");
        if (CollectionUtils.isEmpty(entryentity)) {
            return seq;
        }
        for (DynamicObject entry : entryentity) {
            String levelnameEntry = entry.getString("levelname");
            if (StringUtils.equals(levelName, levelnameEntry)) {
                seq = entry.getString("seq");
                return seq;
            }
        }
        return seq;
    }

}
