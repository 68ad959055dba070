/*
 * Collects evaluation data for an activity evaluation object. queryPreTaskCrossEvalRecord asks the
 * workflow service for each task's preceding task, twice with different flags, and resolves each
 * result to indicator evaluation records through getIndicatorEvalRecordMap and
 * getIndEvalRecordMap. It merges them into one IndicatorEvalRecordBo that holds a finished map and
 * a score map. saveUpdateCustomArea replaces a custom-area instance inside one transaction.
 * getInputScoreMap walks evaluation object, activity, assess form and score system to total the
 * input-mode indicator scores and the score bounds of each area. No state is shared between calls,
 * because every method builds its own entity services.
 */
package kd.opmc.epa.business.domain.evaluating.service;

import com.google.common.collect.Maps;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import kd.bos.dataentity.entity.CloneUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.opmc.epa.business.domain.activity.entityservice.AssessActivityEntityService;
import kd.opmc.epa.business.domain.activitymanage.entityservice.ActivityEvaluationObjectEntityService;
import kd.opmc.epa.business.domain.activitymanage.entityservice.ObjAddSubAreaInsEntityService;
import kd.opmc.epa.business.domain.activitymanage.entityservice.ObjGenAreaIndicatorEntityService;
import kd.opmc.epa.business.domain.activitymanage.entityservice.ObjGenAreaInsEntityService;
import kd.opmc.epa.business.domain.activitymanage.enums.EvalModeEnum;
import kd.opmc.epa.business.domain.assessform.entityservice.AssessFormEntityService;
import kd.opmc.epa.business.domain.assessrule.entityservice.NormalConfigEntityService;
import kd.opmc.epa.business.domain.assessrule.entityservice.PlusMinusConfigEntityService;
import kd.opmc.epa.business.domain.evaluating.entity.IndicatorEvalRecordBo;
import kd.opmc.epa.business.domain.evaluating.entityservice.ObjCustomAreaInsEntityService;
import kd.opmc.epa.business.domain.evaluating.entityservice.ObjSumAreaRecordEntityService;
import kd.opmc.epa.common.constants.AssessRuleConstants;
import kd.opmc.epa.common.enums.activitymanage.AreaRegEnum;
import kd.opmc.epa.common.enums.assessrule.IndWeightCtrlEnum;
import kd.opmc.epa.common.enums.assessrule.ScoreCalcWayEnum;
import kd.opmc.pbs.business.domain.perfcecycle.entityservice.ScoreSystemEntityService;
import kd.opmc.pbs.business.domain.workflow.entity.FlowPreTaskResultBo;
import kd.opmc.pbs.business.domain.workflow.service.FlowRunSupDomainService;

/**
 * Holds no fields, so one instance can serve any number of calls, and the methods do not depend on
 * each other's call order.
 */
public class ActEvalObjDetailDomainService {

	/**
	 * 通过前跨任务流程返回跨任务指标评价记录并合并
	 * 
	 * @param taskMap
	 * @param areaRegEnum
	 */
	public IndicatorEvalRecordBo queryPreTaskCrossEvalRecord(Map<Long, List<Long>> taskMap, AreaRegEnum areaRegEnum) {
		// One BO accumulates records across all tasks; its two maps are only assigned inside the
		// loop, so an empty taskMap returns it without either setter ever being called.
		IndicatorEvalRecordBo indicatorEvalRecordBo = new IndicatorEvalRecordBo();
		Map<Long, List<Long>> taskMapTmp = null;
		for (Map.Entry<Long, List<Long>> taskEntry : taskMap.entrySet()) {
			// A fresh single-entry map per task makes each getPreTask call resolve the preceding
			// task for this one task only, not for the whole batch.
			taskMapTmp = new HashMap<>(16);
			Long taskId = taskEntry.getKey();
			List<Long> indIdList = taskEntry.getValue();
			taskMapTmp.put(taskId, indIdList);
			// The result fetched with flag false feeds the finished map and the one fetched with
			// flag true feeds the score map; both go through the same lookup below.
			FlowPreTaskResultBo flowPreTaskResultBo = new FlowRunSupDomainService().getPreTask(taskMapTmp, false);
			FlowPreTaskResultBo flowPreTaskScoreResultBo = new FlowRunSupDomainService().getPreTask(taskMapTmp, true);
			Map<Long, DynamicObject> finishIndicatorMap = getIndicatorEvalRecordMap(flowPreTaskResultBo, areaRegEnum);
			// Keeps only the indicators that the caller asked for under this task and drops any
			// other records the preceding task returned.
			finishIndicatorMap = finishIndicatorMap.entrySet().stream()
					.filter(entry -> indIdList.contains(entry.getKey()))
					.collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));
			Map<Long, DynamicObject> scoreIndicatorMap = getIndicatorEvalRecordMap(flowPreTaskScoreResultBo,
					areaRegEnum);
			scoreIndicatorMap = scoreIndicatorMap.entrySet().stream()
					.filter(entry -> indIdList.contains(entry.getKey()))
					.collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));
			// The first task's map is adopted as is, and later tasks are merged in with putAll, so
			// when two tasks list the same indicator id the later one in taskMap's iteration order
			// wins. For example, tasks A [1,2] and B [2,3] give keys 1, 2 and 3, with 2 taken from
			// B.
			Map<Long, DynamicObject> finishEvalRecordMap = indicatorEvalRecordBo.getFinishEvalRecordMap();
			if (finishEvalRecordMap == null) {
				finishEvalRecordMap = finishIndicatorMap;
			} else {
				finishEvalRecordMap.putAll(finishIndicatorMap);
			}
			indicatorEvalRecordBo.setFinishEvalRecordMap(finishEvalRecordMap);
			Map<Long, DynamicObject> scoreEvalRecordMap = indicatorEvalRecordBo.getScoreEvalRecordMap();
			if (scoreEvalRecordMap == null) {
				scoreEvalRecordMap = scoreIndicatorMap;
			} else {
				scoreEvalRecordMap.putAll(scoreIndicatorMap);
			}
			indicatorEvalRecordBo.setScoreEvalRecordMap(scoreEvalRecordMap);
		}
		return indicatorEvalRecordBo;
	}

	/**
	 * 查询指标的评价记录
	 * 
	 * @param flowPreTaskResultBo
	 *            前跨任务结果
	 */
	private Map<Long, DynamicObject> getIndicatorEvalRecordMap(FlowPreTaskResultBo flowPreTaskResultBo,
			AreaRegEnum areaRegEnum) {
		// A null result, a null cross flag, or a non-cross result without a preceding task all
		// return an empty map, so callers never receive null.
		if (flowPreTaskResultBo != null) {
			Boolean cross = flowPreTaskResultBo.getCross();
			// NPE处理
			if (cross == null) {
				return new HashMap<>(16);
			}
			// When cross is true, the indicators may come from different preceding tasks, so the
			// per-indicator task map is used. Otherwise all records come from the single preTask.
			if (cross) {
				// 存在跨任务
				Map<Long, DynamicObject> finishIndicatorEvalRecord = getIndEvalRecordMap(flowPreTaskResultBo,
						areaRegEnum);
				return finishIndicatorEvalRecord;
			} else {
				// 不跨任务
				Long preTaskId = flowPreTaskResultBo.getPreTask();
				if (preTaskId != null) {
					// The two-argument overload is given no indicator filter; the caller trims the
					// result to the requested ids afterwards.
					Map<Long, DynamicObject> finishIndicatorEvalRecord = queryIndicatorEvalRecord(preTaskId,
							areaRegEnum);
					return finishIndicatorEvalRecord;
				}
			}
		}
		return new HashMap<>(16);
	}

	/**
	 * 获取体系指标的评价记录
	 * 
	 * @param flowPreTaskResultBo
	 *            前跨任务结果
	 */
	private Map<Long, DynamicObject> getIndEvalRecordMap(FlowPreTaskResultBo flowPreTaskResultBo,
			AreaRegEnum areaRegEnum) {
		// 返回指标ID与工作流任务ID对应关系
		Map<Long, Long> indicatorTaskMap = flowPreTaskResultBo.getIndicatorTaskMap();
		// 任务指标关系列表
		Map<Long, List<Long>> taskIndicatorMap = new HashMap<>(16);
		// Stays empty and is returned as is when the result carries no indicator-to-task map.
		Map<Long, DynamicObject> finishIndicatorEvalRecord = new HashMap<>(16);
		if (indicatorTaskMap != null) {
			// 循环判断指标和对应的工作流任务ID
			for (Iterator<Map.Entry<Long, Long>> iterator = indicatorTaskMap.entrySet().iterator(); iterator.hasNext();) {
				// 指标的工作流任务
				Map.Entry<Long, Long> entry = iterator.next();
				if (entry == null) {
					continue;
				}
				Long indicatorId = entry.getKey();
				Long taskId = entry.getValue();
				if (taskId != null) {
					// Reuses the list already stored for the task or starts a new one, then stores
					// it back, so indicators that share a task collect in one list.
					List<Long> indicatorIds = taskIndicatorMap.get(taskId) == null ? new ArrayList<>(10)
							: taskIndicatorMap.get(taskId);
					indicatorIds.add(indicatorId);
					taskIndicatorMap.put(taskId, indicatorIds);
				}
			}
			if (taskIndicatorMap != null) {
				for (Iterator<Map.Entry<Long, List<Long>>> entryIterator = taskIndicatorMap.entrySet()
						.iterator(); entryIterator.hasNext();) {
					Map.Entry<Long, List<Long>> next = entryIterator.next();
					if (next == null) {
						continue;
					}
					Long taskId = next.getKey();
					List<Long> indicatorIDs = next.getValue();
					if (taskId != null && indicatorIDs != null) {
						// Each indicator id is a key of the source map and so sits under exactly
						// one task, which means putAll here never has two tasks competing for the
						// same indicator.
						Map<Long, DynamicObject> indicatorEvalRecord = queryIndicatorEvalRecord(taskId, indicatorIDs,
								areaRegEnum);
						finishIndicatorEvalRecord.putAll(indicatorEvalRecord);
					}
				}
			}
		}
		return finishIndicatorEvalRecord;
	}

	/**
	 * 保存自定义领域实例
	 * 
	 * @param custObj
	 */
	public void saveUpdateCustomArea(DynamicObject custObj) {
		// The instance is identified by the pair of workflow task and area configuration; both
		// values are read from the incoming object itself.
		Long flowrutaskId = custObj.getLong("flowrutask");
		Long confId = custObj.getLong("areaconf");
		QFilter custFilter = new QFilter("flowrutask", "=", flowrutaskId);
		custFilter.and(new QFilter("areaconf", "=", confId));
		Long userId = UserServiceHelper.getCurrentUserId();
		Date now = new Date();
		ObjCustomAreaInsEntityService OBJ_CUSTOM_AREA_INS_ENTITY_SERVICE = new ObjCustomAreaInsEntityService();
		// TX.required puts the delete and the save in the same transaction, so a failure in either
		// rolls back both.
		TXHandle txHandle = TX.required();
		try {
			// The object saved is a clone of custObj, stamped with the current user and time, not
			// custObj itself.
			CloneUtils cloneUtils = new CloneUtils(false, true);
			QFilter customAreaRecordFilter = new QFilter("flowrutask", "=", flowrutaskId);
			customAreaRecordFilter.and(new QFilter("areaconf", "=", confId));
			// Existing instances for the same task and configuration are deleted before the save,
			// which leaves exactly one row per pair. Swapping the two steps would remove the row
			// that was just written.
			OBJ_CUSTOM_AREA_INS_ENTITY_SERVICE.deleteByFilter(new QFilter[] { customAreaRecordFilter });
			DynamicObject customAreaObj = (DynamicObject) cloneUtils.clone(custObj);
			customAreaObj.set("modifier", userId);
			customAreaObj.set("modifytime", now);
			OBJ_CUSTOM_AREA_INS_ENTITY_SERVICE.saveOne(customAreaObj);
		} catch (Exception ex) {
			// The exception is consumed after marking rollback and is not rethrown, so the method
			// returns normally even when nothing was persisted.
			txHandle.markRollback();
		} finally {
			// Closing in finally ends the handle on both the commit and the rollback path.
			txHandle.close();
		}
	}

	/**
	 * 查询综合评价领域评价记录
	 * 
	 * @param taskIds
	 *            流程任务ID
	 * @return 实例评价领域对象数组
	 */
	public DynamicObject[] querySumAreaEvalRecordByTaskIds(List<Long> taskIds) {
		// 获取待查询的流程任务ID
		QFilter taskIdsFilter = new QFilter("flowrutask", "in", taskIds);
		// 查询领域评价记录
		return new ObjSumAreaRecordEntityService().queryOriginalArray(
				"flowrutask.id,flowrutask.taskstatus,ose,ole,activity", new QFilter[] { taskIdsFilter });
	}
	
	/**
	 * 
	 * 获取录入评价指标，指标的录入满分
	 * @param actEvalObjId 当前活动评价对象id
	 */
	public Map<String, BigDecimal> getInputScoreMap(Long actEvalObjId){

        // Five totals are built: the input indicators' full scores, their entered scores, the
        // minimum and maximum reachable with all areas, and the maximum of the non-input
        // indicators.
        BigDecimal inputIndicatorScore = BigDecimal.ZERO;
        BigDecimal inputIndSumScore = BigDecimal.ZERO;
        BigDecimal maxScore = BigDecimal.ZERO;
        BigDecimal minScore = BigDecimal.ZERO;
        // A linked map keeps the five keys in insertion order. It is returned empty when no normal
        // area takes part or when no input score exists.
        Map<String, BigDecimal> inputScoreMap = Maps.newLinkedHashMapWithExpectedSize(16);
        //根据评价对象id获取相应的领域和领域配置
        QFilter actEvalObjFilter = new QFilter("id", "=", actEvalObjId);
        // Resolves the chain evaluation object → activity → assess form → score system; each step
        // reads the id needed by the next query.
        DynamicObject actEvalObj = new ActivityEvaluationObjectEntityService().queryOne("activity, areaentry.areareg, areaentry.areains, areaentry.areaconf", new QFilter[] {actEvalObjFilter});
        Long activityId = actEvalObj.getLong("activity.id");
        //根据活动id获取相应的考核方案
        QFilter activityFilter = new QFilter("id", "=", activityId);
        DynamicObject activityObj = new AssessActivityEntityService().queryOne("assessform", new QFilter[] {activityFilter});
        Long assessFormId = activityObj.getLong("assessform.id");
        //根据考核方案id获取相应的考核方案
        QFilter assessFormFilter = new QFilter("id", "=", assessFormId);
        DynamicObject assessForm= new AssessFormEntityService().queryOne("scaletype, evasumlimit, limitmaxscore, limitminscore, scoresystem, evalway, scorecalcway, numaccuracy, sumconf, sumperflevel,indweightctrl",new QFilter[] {assessFormFilter});
        // indweightctrl chooses whether area weight is multiplied into indicator weight, and
        // scorecalcway chooses between raw sums and weighted values.
        String indWeightCtrl = assessForm.getString("indweightctrl");
        String scoreCalcWayStr = assessForm.getString("scorecalcway");
        Long scoreSystemId = assessForm.getLong("scoresystem.id");
        DynamicObject scoreSystemDy = new ScoreSystemEntityService().queryOne(scoreSystemId);
        BigDecimal maxSysScore = BigDecimal.ZERO;
        // With no score system, or with null bounds, maxSysScore and the starting minimum stay
        // zero, so every weighted contribution below becomes zero.
        if(null != scoreSystemDy) {
            maxSysScore = (scoreSystemDy.getBigDecimal("maxscore") == null ? BigDecimal.ZERO : scoreSystemDy.getBigDecimal("maxscore")) ;
            minScore = (scoreSystemDy.getBigDecimal("minscore") == null ? BigDecimal.ZERO : scoreSystemDy.getBigDecimal("minscore"));
        }
        // A calculation way other than SUM or WEIGHT matches no branch, so both input totals stay
        // zero and the method returns the empty map.
        ScoreCalcWayEnum scoreCalcWay = ScoreCalcWayEnum.getScoreCalcWay(scoreCalcWayStr);
        
        DynamicObjectCollection areaEntry = actEvalObj.getDynamicObjectCollection("areaentry");
        List<Long> genAreaConfIdList = new ArrayList<>(10);
        List<Long> addSubAreaConfIdList = new ArrayList<>(10);
        List<Long> addSubAreaInsIdList = new ArrayList<>(10);
        // Splits area entries by area type into normal-indicator configs and plus/minus configs;
        // entries of any other area type take no part in the totals.
        for(DynamicObject area: areaEntry) {
            Long areaRegId = area.getLong("areareg.id");
            Long areaConfId = area.getLong("areaconf");
            if(AssessRuleConstants.NORM_INDCTR_AREA_PK.equals(areaRegId)) {
                genAreaConfIdList.add(areaConfId);
            }else if(AssessRuleConstants.PLUS_MINUS_AREA_PK.equals(areaRegId)){
                addSubAreaConfIdList.add(areaConfId);
            }
        }
        //根据领域配置id获取常规指标领域配置并筛选出参评指标领域配置
        QFilter genAreaConfFilter = new QFilter("id", "in", genAreaConfIdList);
        DynamicObject[] genAreaConfObjs = new NormalConfigEntityService().queryOriginalArray("id, isalloweval, ispartin, areascore, weight",new QFilter[] {genAreaConfFilter});
        // A normal area counts only when its config both allows evaluation and participates; if
        // none does, the empty map is returned.
        List<Long> partinGenAreaConfIdList = Arrays.asList(genAreaConfObjs).stream().filter(obj -> obj.getBoolean("isalloweval") && obj.getBoolean("ispartin")).map(obj-> obj.getLong("id")).collect(Collectors.toList());
        if(CollectionUtils.isEmpty(partinGenAreaConfIdList)) {  return inputScoreMap;}
        //根据领域配置id在领域实例中获取相应的领域实例
        List<Long> genAreaInsIdList = areaEntry.stream().filter(obj -> partinGenAreaConfIdList.contains(obj.getLong("areaconf"))).map(obj -> obj.getLong("areains")).collect(Collectors.toList());
        QFilter genAreaFilter = new QFilter("id", "in", genAreaInsIdList);
        DynamicObject[] genAreaInsObjs = new ObjGenAreaInsEntityService().queryOriginalArray("areaweight, areascore,id , entryentity,scoresystem.maxscore", new QFilter[] {genAreaFilter});


        // Instances are keyed by their entryentity value, and the first one wins on duplicates.
        // The lookups below use an indicator row's id, so that id must equal this key or the
        // lookup returns null.
        Map<Long, DynamicObject> indMap = Arrays.stream(genAreaInsObjs).collect(Collectors.toMap(key -> key.getLong("entryentity"), value -> value, (key1,key2) -> key1));

        //获取领域实例体系指标中的录入信息
        List<Long> entryIdList = Arrays.stream(genAreaInsObjs).map(row -> row.getLong("entryentity")).collect(Collectors.toList());
        QFilter genAreaFilter1 = new QFilter("id", "in", entryIdList);
        DynamicObject[] genAreaIndObjs = new ObjGenAreaIndicatorEntityService().query("indctrscore,weight,evalscore,evalmode,ies,maxevalscore",new QFilter[] {genAreaFilter1});

        // First pass, over input-mode indicators only. SUM adds indctrscore and ies as they are.
        // WEIGHT scales both: with maxSysScore 100, areaweight 60, weight 50 and
        // area-times-indicator weighting, the full score adds 100×0.6×0.5=30, and ies 4 on an area
        // scale of 5 adds 0.8×30=24. Without that weighting, area weight is ignored: 50 and 40.
        for (DynamicObject genAreaIndObj : genAreaIndObjs) {
            String evalMode = genAreaIndObj.getString("evalmode");
            if(HRStringUtils.equals(evalMode,EvalModeEnum.SYS_INPUT.getCode())) {
                if(scoreCalcWay == ScoreCalcWayEnum.SUM) {
                    inputIndicatorScore = inputIndicatorScore.add(genAreaIndObj.getBigDecimal("indctrscore"));
                    inputIndSumScore = inputIndSumScore.add(genAreaIndObj.getBigDecimal("ies"));
                } else if(scoreCalcWay == ScoreCalcWayEnum.WEIGHT) {
                    DynamicObject genAreaInsObj = indMap.get(genAreaIndObj.getLong("id"));
                    BigDecimal areaWeight = genAreaInsObj.getBigDecimal("areaweight");
                    // Percentages are divided at scale 10 with HALF_UP rounding; the same scale is
                    // used for every weight and ratio in this method.
                    BigDecimal areaWeightPercent = areaWeight.divide(new BigDecimal("100"), 10, RoundingMode.HALF_UP);
                    if(HRStringUtils.equals(IndWeightCtrlEnum.AREA_IND_WEIGHT_EQ_100PER.getValue(), indWeightCtrl)) {
                        BigDecimal weight = genAreaIndObj.getBigDecimal("weight");
                        BigDecimal weightPercent = weight.divide(new BigDecimal("100"), 10, RoundingMode.HALF_UP);
                        inputIndicatorScore = inputIndicatorScore.add(maxSysScore.multiply(areaWeightPercent).multiply(weightPercent));
                        inputIndSumScore = inputIndSumScore.add(genAreaIndObj.getBigDecimal("ies").divide(genAreaInsObj.getBigDecimal("scoresystem.maxscore"),10, RoundingMode.HALF_UP).multiply(
                                maxSysScore.multiply(areaWeightPercent).multiply(weightPercent)));
                    } else {
                        BigDecimal weight = genAreaIndObj.getBigDecimal("weight");
                        BigDecimal weightPercent = weight.divide(new BigDecimal("100"), 10, RoundingMode.HALF_UP);
                        inputIndicatorScore = inputIndicatorScore.add(maxSysScore.multiply(weightPercent));
                        inputIndSumScore = inputIndSumScore.add(genAreaIndObj.getBigDecimal("ies").divide(genAreaInsObj.getBigDecimal("scoresystem.maxscore"),10, RoundingMode.HALF_UP).multiply(
                                maxSysScore.multiply(weightPercent)));
                    }
                }
            }
        }

        // Both input totals must be zero for the early return; a non-zero value in either one goes
        // on to compute the bounds.
        if(inputIndicatorScore.compareTo(BigDecimal.ZERO) == 0
                && inputIndSumScore.compareTo(BigDecimal.ZERO) == 0) {
            return inputScoreMap;
        }

        //对于非录入得分的指标，采用配置的分数系统判断最大值
        BigDecimal adjustScoreMax = BigDecimal.ZERO;
        // Second pass, over non-input indicators whose maxevalscore is positive; null or
        // non-positive maxima are skipped. SUM adds the maximum as is. WEIGHT scales it like ies:
        // a maximum of 5 on a scale of 5 with weights 60/50 adds 1×30=30.
        for(DynamicObject genAreaIndObj: genAreaIndObjs) {
            String evalMode = genAreaIndObj.getString("evalmode");
            if(!HRStringUtils.equals(evalMode, EvalModeEnum.SYS_INPUT.getCode())) {
                BigDecimal maxEvalScore = genAreaIndObj.getBigDecimal("maxevalscore");
                if(null != maxEvalScore && BigDecimal.ZERO.compareTo(maxEvalScore) < 0) {
                    if(scoreCalcWay == ScoreCalcWayEnum.SUM) {
                        adjustScoreMax = adjustScoreMax.add(maxEvalScore);
                    }else if(scoreCalcWay == ScoreCalcWayEnum.WEIGHT) {
                        DynamicObject genAreaInsObj = indMap.get(genAreaIndObj.getLong("id"));
                        BigDecimal areaWeight = genAreaInsObj.getBigDecimal("areaweight");
                        BigDecimal areaWeightPercent = areaWeight.divide(new BigDecimal("100"), 10, RoundingMode.HALF_UP);
                        if(HRStringUtils.equals(IndWeightCtrlEnum.AREA_IND_WEIGHT_EQ_100PER.getValue(), indWeightCtrl)) {
                            BigDecimal weight = genAreaIndObj.getBigDecimal("weight");
                            BigDecimal weightPercent = weight.divide(new BigDecimal("100"), 10, RoundingMode.HALF_UP);
                            adjustScoreMax = adjustScoreMax.add(maxEvalScore.divide(genAreaInsObj.getBigDecimal("scoresystem.maxscore"),10, RoundingMode.HALF_UP)
                            		.multiply(maxSysScore.multiply(areaWeightPercent).multiply(weightPercent)));
                        } else {
                            BigDecimal weight = genAreaIndObj.getBigDecimal("weight");
                            BigDecimal weightPercent = weight.divide(new BigDecimal("100"), 10, RoundingMode.HALF_UP);
                            adjustScoreMax = adjustScoreMax.add(maxEvalScore.divide(genAreaInsObj.getBigDecimal("scoresystem.maxscore"),10, RoundingMode.HALF_UP).multiply(maxSysScore.multiply(weightPercent)));
                        }
                    } 
                }
            }
        }


        // Area instances are queried again without entryentity. SUM adds each areascore. WEIGHT
        // adds maxSysScore×areaweight/100, so areas weighted 60 and 40 on a 100-point system give
        // a maximum of 60+40=100.
        DynamicObject[] genAreaInsObjs1 = new ObjGenAreaInsEntityService().queryOriginalArray("areaweight, areascore,id ,scoresystem.maxscore", new QFilter[] {genAreaFilter});
        for(DynamicObject genAreaInsObj: genAreaInsObjs1) {
            if(scoreCalcWay == ScoreCalcWayEnum.SUM) {
                BigDecimal areaScore = genAreaInsObj.getBigDecimal("areascore");
                maxScore = maxScore.add(areaScore);
            }else if(scoreCalcWay == ScoreCalcWayEnum.WEIGHT) {
                BigDecimal weight = genAreaInsObj.getBigDecimal("areaweight");
                BigDecimal weightPercent = weight.divide(new BigDecimal("100"), 10, RoundingMode.HALF_UP);
                BigDecimal areaScore  = maxSysScore.multiply(weightPercent);
                maxScore = maxScore.add(areaScore);
            }
        }
        //根据配置id和参与与否
        QFilter addSubAreaConfFilter = new QFilter("id", "in", addSubAreaConfIdList);
        // Plus/minus areas only widen the bounds, and only when their config participates.
        DynamicObject[]  addSubAreaConfObjs = new PlusMinusConfigEntityService().queryOriginalArray("id, ispartin", new QFilter[] {addSubAreaConfFilter});

        if(null != addSubAreaConfObjs && addSubAreaConfObjs.length > 0) {
            List<Long> partinASAreaConfIdList = Arrays.asList(addSubAreaConfObjs).stream().filter(obj -> obj.getBoolean("ispartin")).map(obj-> obj.getLong("id")).collect(Collectors.toList());
            if(partinASAreaConfIdList != null && !partinASAreaConfIdList.isEmpty()) {
                // Participating plus/minus configurations are turned into instance ids through the
                // area entries in the same way as the normal areas above.
                addSubAreaInsIdList = areaEntry.stream().filter(obj -> partinASAreaConfIdList.contains(obj.getLong("areaconf"))).map(obj -> obj.getLong("areains")).collect(Collectors.toList());
                QFilter addSubAreaFilter = new QFilter("id", "in", addSubAreaInsIdList);
                DynamicObject[] addSubAreaInsObjs = new ObjAddSubAreaInsEntityService().queryOriginalArray("minareascore, maxareascore, ispartin", new QFilter[] {addSubAreaFilter});
                // Each plus/minus instance adds its own maximum and minimum. For example, a 0–100
                // system with one area of −10 to +5 gives a minimum of −10 and a maximum of 105.
                for(DynamicObject addSubAreaIns: addSubAreaInsObjs) {
                    BigDecimal maxAreaScore = addSubAreaIns.getBigDecimal("maxareascore");
                    maxScore = maxScore.add(maxAreaScore);
                    BigDecimal minAreaScore = addSubAreaIns.getBigDecimal("minareascore");
                    minScore = minScore.add(minAreaScore);
                }
            }
        }
        // The callers read these key strings, so renaming a key changes what every caller sees.
        inputScoreMap.put("inputIndicatorScore", inputIndicatorScore);
        inputScoreMap.put("inputIndSumScore", inputIndSumScore);
        inputScoreMap.put("minScoreWithArea", minScore);
        inputScoreMap.put("maxScoreWithArea", maxScore);
        inputScoreMap.put("adjustScoreMax", adjustScoreMax);
	    return inputScoreMap;
	}

}
