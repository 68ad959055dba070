/*
 * Runs one batch of imported indicator rows as a Callable on a worker thread. It turns the batch's
 * bill data into entity objects, fills in defaults and references from the sheet's area
 * configuration, the score system and the optional flow task, and then saves them against either
 * an indicator group or an activity evaluation object. Two shared AtomicIntegers track the work:
 * one is raised when the task is built and the other while call runs. The dispatcher's
 * child-thread semaphore is released in finally on every path. Success and finished counts go to
 * the shared ImportContext, and failures are written back per row through a map from primary key
 * to bill data.
 */
package kd.opmc.epa.business.domain.indicator.imp.task;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Maps;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.datamanager.CachedLoadReferenceObjectManager;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRArrayUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.opmc.epa.business.application.service.activitymanage.ActivityEvaluationObjectApplicationService;
import kd.opmc.epa.business.application.service.indicator.IndicatorGroupApplicationService;
import kd.opmc.epa.business.domain.activitymanage.enums.EvalModeEnum;
import kd.opmc.epa.business.domain.assessform.service.AssessFormDomainService;
import kd.opmc.epa.business.domain.indicator.imp.IndImportStart;
import kd.opmc.epa.business.domain.indicator.imp.entity.ImportBillData;
import kd.opmc.epa.business.domain.indicator.imp.entity.ImportContext;
import kd.opmc.epa.business.domain.indicator.imp.save.DataConvertDynamicObject;
import kd.opmc.epa.business.domain.indicator.imp.util.ImportUtil;
import kd.opmc.epa.business.domain.indicator.imp.util.MethodUtil;
import kd.opmc.epa.business.domain.indicator.imp.worker.IndSaveOpDispatcher;
import kd.opmc.epa.business.domain.indicator.service.IndicatorGroupDomainService;
import kd.opmc.epa.common.constants.AssessRuleConstants;
import kd.opmc.epa.common.enums.activitymanage.IndAreaRegEnum;
import kd.opmc.epa.common.enums.assessrule.AdjustTypeEnum;
import kd.opmc.epa.common.enums.assessrule.ScoreCalcWayEnum;
import kd.opmc.pbs.business.domain.indicatorlib.service.IndicatorTypeDomainService;

/**
 * <code>CallSingleOperationTask</code>
 * <p>
 * 调用单体数据保存服务
 *
 */
public class CallSingleOperationTask implements Callable<Object> {
    private static final Log log = LogFactory.getLog(CallSingleOperationTask.class);

    /**
     * Owner of the ImportContext, the monitor, the stop flag and the error log that every step of
     * this task reports to.
     */
    private final IndImportStart importStart;
    /**
     * The batch this task handles; the constructor reads element 0, so an empty list fails with
     * IndexOutOfBoundsException before the task exists.
     */
    private final List<ImportBillData> tempBilldatas;
    /**
     * Taken from the first row only, so the whole batch is treated as one sheet; it is the key
     * into the context's area configuration map.
     */
    private String sheetName;
    /**
     * Primary key to entry row index map, filled in call after conversion.
     */
    private Map<Object, Map<String, Object>> idMapRowIndex;
    /**
     * Primary key to source bill data, filled in call before any save; the save methods use it to
     * find the rows to blame when an error is logged.
     */
    private Map<Object, ImportBillData> idAndbillDataMap;
    /**
     * Raised at the start of call and lowered in its finally, so it counts tasks that are
     * currently executing.
     */
    private final AtomicInteger childThreadMonitor;
    /**
     * Raised when the task is constructed, not when it runs; call lowers it only on the
     * empty-conversion return and in the outer catch.
     */
    private final AtomicInteger dataCanStopFlag;
    /**
     * Form id of the entity being saved; it picks the blank template, the save target and the area
     * constant in addIndicator.
     */
    private final String formId;
    private final IndSaveOpDispatcher dispatcher;
    private final IndicatorGroupDomainService indicatorGroupDomainService;
    private final IndicatorGroupApplicationService indicatorService;


    /**
     * Builds the service helpers once per task; the counter increment here means a task that is
     * created but never run still leaves dataCanStopFlag raised.
     */
    public CallSingleOperationTask(List<ImportBillData> tempBilldatas, IndImportStart importStart, String formId, IndSaveOpDispatcher dispatcher, AtomicInteger childThreadMonitor,
                                   AtomicInteger dataCanStopFlag) {
        this.childThreadMonitor = childThreadMonitor;
        this.dataCanStopFlag = dataCanStopFlag;
        this.dataCanStopFlag.getAndIncrement();
        this.tempBilldatas = tempBilldatas;
        this.sheetName = tempBilldatas.get(0).getSheetName();
        this.importStart = importStart;
        this.formId = formId;
        this.dispatcher = dispatcher;
        this.indicatorGroupDomainService = new IndicatorGroupDomainService();
        this.indicatorService = new IndicatorGroupApplicationService();
    }

    /**
     * Computes a result.
     *
     * @return computed result
     */
    @Override
    public Object call() {
        // Paired with the decrement in finally, so the monitor stays balanced on normal return,
        // early return and exception alike.
        this.childThreadMonitor.getAndIncrement();
        final long start = System.currentTimeMillis();
        // Done first, before any logging on this worker thread, using the request context held by
        // the import context.
        MethodUtil.syncRequestTraceId(importStart.getImportContext().getRc());
        log.info(CallSingleOperationTask.class.getSimpleName() + "_started.");
        // Called before conversion and saving so that reference base data loaded during this task
        // does not come from the cached reference manager.
        CachedLoadReferenceObjectManager.disableRefBasedataCache(true);
        ImportContext importContext = importStart.getImportContext();
        Long taskId = importContext.getTaskId();
        try {
            // Records how many rows arrived, so the monitor can compare received against finished
            // counts.
            dispatcher.getImportStart().getMonitor().addOtherListData(CallSingleOperationTask.class.getSimpleName() + "_received", tempBilldatas.size());
            // The dispatcher caches one blank object per form id; when none is cached, a fresh
            // empty object is generated as the conversion template.
            DynamicObject blankDynamicObject = (DynamicObject) dispatcher.getEntityBlankDynamicObject().get(formId);

            if (blankDynamicObject == null) {
                blankDynamicObject = new HRBaseServiceHelper(formId).generateEmptyDynamicObject();
            }

            DataConvertDynamicObject convert = new DataConvertDynamicObject(importStart, dispatcher);
            log.info("before_convert.toDynamicObject_count=" + tempBilldatas.size());
            // The second argument is null; the blank object supplies the type that each converted
            // row is built from.
            DynamicObject[] dynamicObjects = convert.toDynamicObject(tempBilldatas, null, blankDynamicObject);
            log.info("after_convert.toDynamicObject_count=" + dynamicObjects.length);
            // Both maps are built before the early return below, from the original batch rather
            // than from the converted objects.
            idAndbillDataMap = initIdAndbillDataMap(tempBilldatas);
            idMapRowIndex = initIdMapRowIndex(tempBilldatas, blankDynamicObject.getDynamicObjectType().getProperties());
            // When conversion yields nothing, the whole batch counts as finished but not
            // successful; finally still runs and releases the semaphore.
            if (dynamicObjects.length == 0) {
                log.warn("convert.toDynamicObject_failed.count=" + tempBilldatas.size());
                importContext.addFinishedBillCount(tempBilldatas.size());
                dataCanStopFlag.getAndDecrement();
                return null;
            }
            // A sheet with no entry in the area map causes a NullPointerException here, which
            // lands in the outer catch and is logged against every row.
            Map<String, Map<String, Object>> areaConfigMap = importContext.getAreaConfigMap();
            Map<String, Object> areaMap = areaConfigMap.get(sheetName);
            String entityName = (String) areaMap.get("entityName");
            Long areaRegId = (Long) areaMap.get("areaRegId");

            // Defaults to the context's score system; for the normal indicator area the linked
            // configuration's score system replaces it.
            Long scoreSystemId = importContext.getScoreSystemId();
            if (AssessRuleConstants.NORM_INDCTR_AREA_PK.equals(areaRegId)) {
                Long confId = (Long) areaMap.get("confid");
                DynamicObject conf = AssessFormDomainService.getInstance().queryNormalConfigByPk(confId);
                boolean isAllowEval = conf.getBoolean("reversepoints");
                scoreSystemId = conf.getLong("scoresystem.id");

                // Bounds are copied only when the configuration allows reverse points and its
                // adjust type is NORMAL; for the assign entity the real weight also starts equal
                // to the weight.
                if (isAllowEval && HRStringUtils.equals(conf.getString("adjusttype"), AdjustTypeEnum.NORMAL.getValue())) {
                    for (DynamicObject dynamicObject : dynamicObjects) {
                        dynamicObject.set("minevalscore", conf.getBigDecimal("lowerscore"));
                        dynamicObject.set("maxevalscore", conf.getBigDecimal("upperscore"));
                        if (entityName.equals("epa_genareaind_assign")) {
                            dynamicObject.set("realweight", dynamicObject.get("weight"));
                        }
                    }
                }
            }
            // Add/subtract area rows get zero for a missing bound, e.g. subscoremin null and
            // addscoremax 5 become 0 and 5.
            if (entityName.equals(IndAreaRegEnum.ADDSUB_AREA_IND.getObjAreaIndEntity()) || entityName.equals(IndAreaRegEnum.ADDSUB_AREA_IND.getAreaIndEntity())) {
                for (DynamicObject dynamicObject : dynamicObjects) {
                    BigDecimal subscoremin = dynamicObject.getBigDecimal("subscoremin");
                    if (subscoremin == null) {
                        dynamicObject.set("subscoremin", BigDecimal.ZERO);
                    }
                    BigDecimal addscoremax = dynamicObject.getBigDecimal("addscoremax");
                    if (addscoremax == null) {
                        dynamicObject.set("addscoremax", BigDecimal.ZERO);
                    }
                }
            }
            // Loads the chosen score system and keeps each row's scoreinterval object, so imported
            // interval names can be resolved without a query per row.
            HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hbss_scoresystem");
            DynamicObject scoresystem = serviceHelper.queryOne(scoreSystemId);
            DynamicObjectCollection systemintervalColl = scoresystem.getDynamicObjectCollection("systeminterval");
            final List<DynamicObject> systemintervals = systemintervalColl.stream().map(obj -> obj.getDynamicObject("scoreinterval")).collect(Collectors.toList());

            // Type and interval are resolved before any save branch, so both group and
            // evaluation-object saves see resolved references.
            for (DynamicObject dynamicObject : dynamicObjects) {
                convertIndctrType(dynamicObject);
                convertIntervalScore(dynamicObject, systemintervals);
            }
            
            // The context chooses the target: a group import saves against the indicator group,
            // otherwise against an evaluation object.
            if (importContext.isGroup()) {
                saveGroupObj(dynamicObjects);
            } else {
                // With no flow task (null or 0), every row gets node index 0 and no flow fields.
                int nodeIndex = 0;
                if (taskId != null && taskId != 0L) {
                    // Flow process, node, role, activity, period, year and organisation are copied
                    // from the task record onto every row, together with the node's index.
                    HRBaseServiceHelper tasKServiceHelper = new HRBaseServiceHelper("pbs_flowrutask");
                    DynamicObject taskObj = tasKServiceHelper.queryOne(taskId);
                    nodeIndex = taskObj.getInt("flowrunode.index");
                    for (DynamicObject dynamicObject : dynamicObjects) {
                        dynamicObject.set("flowrutask", taskId);
                        dynamicObject.set("flowruproc", taskObj.getLong("flowruproc.id"));
                        dynamicObject.set("flowrunode", taskObj.getLong("flowrunode.id"));
                        dynamicObject.set("flowrurole", taskObj.getLong("flowrurole.id"));
                        dynamicObject.set("activity", taskObj.getLong("activity"));
                        dynamicObject.set("assessperiod", taskObj.getString("assessperiod"));
                        dynamicObject.set("assessyear", taskObj.getInt("assessyear"));
                        dynamicObject.set("perforg", taskObj.getLong("perforg"));
                        dynamicObject.set("addnodeindex", nodeIndex);
                        // Rows in the normal or plus/minus areas imported under a flow task are
                        // marked as not editable.
                        if (AssessRuleConstants.NORM_INDCTR_AREA_PK.equals(areaRegId) || AssessRuleConstants.PLUS_MINUS_AREA_PK.equals(areaRegId)) {
                            dynamicObject.set("iseditable", false);
                        }
                    }
                } else {
                    for (DynamicObject dynamicObject : dynamicObjects) {
                        dynamicObject.set("addnodeindex", nodeIndex);
                    }
                }
                saveEvalObj(dynamicObjects);
            }

        } catch (Throwable e) {
            // Only failures before a save reach here, because both save methods catch their own
            // errors; the whole batch is counted finished and every row gets the exception logged.
            importStart.getImportContext().addFinishedBillCount(tempBilldatas.size());
            log.error(CallSingleOperationTask.class.getSimpleName() + "_exception.", e);
            importStart.writeErrorLog(e);
            ImportUtil.writeExceptionRowLog(tempBilldatas, importStart, e);
            dataCanStopFlag.getAndDecrement();
        } finally {
            // Elapsed milliseconds for this task go to the monitor's expense statistics even when
            // the task failed.
            long end = System.currentTimeMillis() - start;
            importStart.getMonitor().addExpenseStatistics(CallSingleOperationTask.class.getSimpleName(), end, false);
            this.childThreadMonitor.getAndDecrement();
            // 释放子线程信号量
            dispatcher.getChildThreadSemaphore().release();
        }
        // The Callable result is always null; all outcomes are reported through the context
        // counters and logs.
        return null;
    }

    /**
     * 转换分数段
     * @param dynamicObject
     * @param systemintervals
     */
    private void convertIntervalScore(DynamicObject dynamicObject, List<DynamicObject> systemintervals) {
        // SYS_INPUT evaluation mode clears the interval and returns early, and this happens only
        // when the entity has both the interval and the evaluation mode properties.
        ImportContext importContext = importStart.getImportContext();
        DataEntityPropertyCollection properties = dynamicObject.getDynamicObjectType().getProperties();
        if (properties.containsKey("intervalscore") && properties.containsKey("evalmode")) {
            String evalmode = dynamicObject.getString("evalmode");
            if (EvalModeEnum.SYS_INPUT.getCode().equals(evalmode)) {
                dynamicObject.set("intervalscore", null);
                return;
            }
        }
        // An interval still held as a JSONObject is matched by name against the score system's
        // intervals, and the first match replaces it; with no match or a blank name the JSON value
        // stays as it is.
        if(dynamicObject.getDynamicObjectType().getProperties().containsKey("intervalscore")) {
            Object intervalscore = dynamicObject.get("intervalscore");
            if(intervalscore instanceof JSONObject) {
                String name = ((JSONObject) dynamicObject.get("intervalscore")).getString("name");
                if(HRStringUtils.isNotEmpty(name) && systemintervals != null && !systemintervals.isEmpty()) {
                    DynamicObject intervalScoreObj = systemintervals.stream().filter(obj -> {
                        return name.equals(obj.getString("name"));
                    }).findFirst().orElse(null);
                    if(intervalScoreObj != null) {
                        dynamicObject.set("intervalscore", intervalScoreObj);
                    }
                }
            }
        }
    }

    /**
     * 转换指标类型
     * @param dynamicObject
     */
    private void convertIndctrType(DynamicObject dynamicObject) {
        // An indicator type still held as a JSONObject is looked up by its number, and the first
        // result replaces the JSON; when nothing is found the JSON stays. Each call builds its own
        // service and runs one query per row.
        if(dynamicObject.getDynamicObjectType().getProperties().containsKey("indctrtype")) {
            Object indctrType = dynamicObject.get("indctrtype");
            if(indctrType instanceof JSONObject) {
                String number = ((JSONObject) dynamicObject.get("indctrtype")).getString("number");
                if(HRStringUtils.isNotEmpty(number)) {
                    IndicatorTypeDomainService indicatorTypeDomainService = new IndicatorTypeDomainService();
                    QFilter numberQFilter = new QFilter("number", "=", number);
                    DynamicObject[] typeDynamicObjects = indicatorTypeDomainService.queryOneByFilters("id,number,name", new QFilter[] { numberQFilter });
                    if(HRArrayUtils.isNotEmpty(typeDynamicObjects)) {
                        DynamicObject typeDynamicObject = typeDynamicObjects[0];
                        dynamicObject.set("indctrtype", typeDynamicObject);
                    }
                }

            }
        }
    }
    /**
     * relateBilldatas is resolved first so the catch can log the affected rows. A stop request
     * returns without touching any counter. The area id comes from the first row, so all rows are
     * taken to share one instance id. Existing indicators of that instance that are not in this
     * batch set the base for entry sequence numbers. Area entries are added before the save. After
     * a save with a group id, evaluation objects are updated from the group, and average weights
     * are recomputed for the normal area under average-weight calculation.
     */
    private void saveGroupObj(DynamicObject[] dynamicObjects) {
    	ImportContext importContext = importStart.getImportContext();
        List<ImportBillData> relateBilldatas = null;
        try {
            relateBilldatas = getRelateBilldatas(dynamicObjects);
            log.info("localInvokeOperation_dynamicObjects.size=" + dynamicObjects.length);
            if (importStart.isStoped()) {
                return;
            }
            final HRBaseServiceHelper hrBaseServiceHelper = new HRBaseServiceHelper(formId);
            Long areaId = dynamicObjects[0].getLong("instanceid");
            QFilter qFilter = new QFilter("instanceid", "in", areaId);
            DynamicObject[] indicator = hrBaseServiceHelper.query(new QFilter[]{qFilter});
            List<Long> indicatorIds = Arrays.stream(indicator).map(ind -> ind.getLong("id")).collect(Collectors.toList());
            List<Long> importIndicatorIds = Arrays.stream(dynamicObjects).map(ind -> ind.getLong("id")).collect(Collectors.toList());
            List<DynamicObject> inds = Arrays.stream(indicator).filter(ind -> !importIndicatorIds.contains(ind.getLong("id"))).collect(Collectors.toList());
            addIndicator(dynamicObjects,areaId);
            for (int index = 0; index < dynamicObjects.length; index++) {
                // Only rows with no sequence are numbered, and by their array position: with 3
                // other indicators, rows at index 0 and 2 become 5 and 7... more exactly 3+0+1=4
                // and 3+2+1=6.
                if (dynamicObjects[index].getInt("entryseq") == 0) {
                    dynamicObjects[index].set("entryseq", inds.size() + index + 1);
                }
            }
            hrBaseServiceHelper.save(dynamicObjects);
            Long indicGroupId = importStart.getImportContext().getIndicatorgroupid();
            log.info("**********************indicGroupId={}***************", indicGroupId);
            if(indicGroupId != null && indicGroupId != 0L) {
                indicatorService.updateEvalObjByIndicGroupId(indicGroupId);
                String scoreCalcway = importContext.getScoreCalcway();
                Map<String, Map<String, Object>> areaConfigMap = importContext.getAreaConfigMap();
                Map<String, Object> areaMap = areaConfigMap.get(sheetName);
                Long areaRegId = (Long) areaMap.get("areaRegId");
                //计算公式为平均权重时，更新平均权重
                if(ScoreCalcWayEnum.AVG_WEIGHT.getValue().equals(scoreCalcway)) {
                    if(AssessRuleConstants.NORM_INDCTR_AREA_PK.equals(areaRegId)) {
                        IndicatorGroupApplicationService indicatorService = new IndicatorGroupApplicationService();
                        indicatorService.updateIndicatorGroupAvgWeight(indicGroupId);
                        indicatorService.updateObjAvgWeightByGroup(indicGroupId);
                    }
                }
            }
            importContext.addSuccessedBillCount(dynamicObjects.length);
            importStart.getImportContext().addFinishedBillCount(dynamicObjects.length);
        } catch (Throwable e) {
            // A failure here counts the rows as finished but not successful, and the outer catch
            // in call is not reached.
            importStart.getImportContext().addFinishedBillCount(dynamicObjects.length);
            log.error(CallSingleOperationTask.class.getSimpleName() + "_exception.", e);
            importStart.writeErrorLog(e);
            ImportUtil.writeExceptionRowLog(relateBilldatas, importStart, e);
        }
    }

    /**
     * Follows the same order as saveGroupObj without adding area entries. After the save, if an
     * evaluation object id is set, weights and indicator scores are refreshed for it, and for the
     * normal area under average-weight calculation the indicator weights are averaged.
     */
    private void saveEvalObj(DynamicObject[] dynamicObjects) {
    	ImportContext importContext = importStart.getImportContext();
        List<ImportBillData> relateBilldatas = null;
        try {
            relateBilldatas = getRelateBilldatas(dynamicObjects);
            log.info("localInvokeOperation_dynamicObjects.size=" + dynamicObjects.length);
            if (importStart.isStoped()) {
                return;
            }
            final HRBaseServiceHelper hrBaseServiceHelper = new HRBaseServiceHelper(formId);
            Long areaId =  dynamicObjects[0].getLong("instanceid");
            QFilter qFilter = new QFilter("instanceid", "in", areaId);
            DynamicObject[] indicator = hrBaseServiceHelper.query(new QFilter[]{qFilter});
            List<Long> importIndicatorIds = Arrays.stream(dynamicObjects).map(ind -> ind.getLong("id")).collect(Collectors.toList());
            List<DynamicObject> inds = Arrays.stream(indicator).filter(ind -> !importIndicatorIds.contains(ind.getLong("id"))).collect(Collectors.toList());
            for (int index = 0; index < dynamicObjects.length; index++) {
                // Numbering starts after the existing indicators outside this batch: with 2 of
                // them, an unsequenced row at index 1 becomes 2+1+1=4.
                if (dynamicObjects[index].getInt("entryseq") == 0) {
                    dynamicObjects[index].set("entryseq", inds.size() + index + 1);
                }
            }
            hrBaseServiceHelper.save(dynamicObjects);
            Long actevalObjid = importStart.getImportContext().getActevalObjid();
            log.info("**********************actevalObjid={}***************", actevalObjid);
            if(actevalObjid != null && actevalObjid != 0L) {
                indicatorService.updateWeightAndIndctrScore(actevalObjid);
                String scoreCalcway = importContext.getScoreCalcway();
                Map<String, Map<String, Object>> areaConfigMap = importContext.getAreaConfigMap();
                Map<String, Object> areaMap = areaConfigMap.get(sheetName);
                Long areaRegId = (Long) areaMap.get("areaRegId");
                //计算公式为平均权重时，更新平均权重
                if(ScoreCalcWayEnum.AVG_WEIGHT.getValue().equals(scoreCalcway)) {
                    if(AssessRuleConstants.NORM_INDCTR_AREA_PK.equals(areaRegId)) {
                        ActivityEvaluationObjectApplicationService APP_SERVICE = new ActivityEvaluationObjectApplicationService();
                        APP_SERVICE.averageIndicatorWeight(actevalObjid);
                    }
                }
            }
            importContext.addSuccessedBillCount(dynamicObjects.length);
            importStart.getImportContext().addFinishedBillCount(dynamicObjects.length);
        } catch (Throwable e) {
            importStart.getImportContext().addFinishedBillCount(dynamicObjects.length);
            log.error(CallSingleOperationTask.class.getSimpleName() + "_exception.", e);
            importStart.writeErrorLog(e);
            ImportUtil.writeExceptionRowLog(relateBilldatas, importStart, e);
        }
    }
    
    /**
     * Each row is registered as an area entry under the area constant that matches formId; any
     * other form id adds nothing.
     */
    private void addIndicator(DynamicObject[] dynamicObjects,Long areaId) {
        for(DynamicObject dynamicObject : dynamicObjects) {
            switch (formId) {
                case "epa_genareaindicator":
                    indicatorGroupDomainService.addObjIndicatorAreaEntry(AssessRuleConstants.NORM_INDCTR_AREA_PK,areaId,dynamicObject);
                    break;
                case "epa_addsubareaind":
                    indicatorGroupDomainService.addObjIndicatorAreaEntry(AssessRuleConstants.PLUS_MINUS_AREA_PK,areaId,dynamicObject);
                    break;
                case "epa_attachareaind":
                    indicatorGroupDomainService.addObjIndicatorAreaEntry(AssessRuleConstants.ATTACH_AREA_PK,areaId,dynamicObject);
                    break;
                default:
                    break;
            }
        }
    }
    /**
     * Uses the same form id to area constant mapping as addIndicator, removing entries by
     * indicator id.
     */
    private void deleteIndicator(List<Long> indicatorIds) {
        for(Long indicatorId : indicatorIds) {
            switch (formId) {
                case "epa_genareaindicator":
                    indicatorGroupDomainService.deleteObjIndicatorAreaEntry(AssessRuleConstants.NORM_INDCTR_AREA_PK,indicatorId);
                    break;
                case "epa_addsubareaind":
                    indicatorGroupDomainService.deleteObjIndicatorAreaEntry(AssessRuleConstants.PLUS_MINUS_AREA_PK,indicatorId);
                    break;
                case "epa_attachareaind":
                    indicatorGroupDomainService.deleteObjIndicatorAreaEntry(AssessRuleConstants.ATTACH_AREA_PK,indicatorId);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Looks up bill data by each object's pk value; a key that is missing adds a null entry, and
     * the list keeps the order of the objects.
     */
    private List<ImportBillData> getRelateBilldatas(DynamicObject[] dynamicObjects) {
        List<ImportBillData> subBilldatas = new ArrayList<>(dynamicObjects.length);
        for (DynamicObject dy : dynamicObjects) {
            ImportBillData billData = idAndbillDataMap.get(dy.getPkValue());
            subBilldatas.add(billData);
        }
        return subBilldatas;
    }

    /**
     * For each row, reads the main entity's JSON and asks ImportUtil for the entry row index map
     * between the row's start and end index, keyed by the row's pk id.
     */
    private Map<Object, Map<String, Object>> initIdMapRowIndex(List<ImportBillData> tempBilldatas, DataEntityPropertyCollection properties) {
        Map<Object, Map<String, Object>> map = Maps.newHashMapWithExpectedSize(tempBilldatas.size());
        for (ImportBillData data : tempBilldatas) {
            JSONObject obj = (JSONObject) data.getData().get(data.getMainEntityId());
            Map<String, Object> childMap = ImportUtil.getEntryRowIndex(data.getStartIndex(), data.getEndIndex(), obj, properties);
            map.put(data.getPkId(), childMap);
        }
        return map;
    }

    /**
     * Keyed by pk id; when two rows share a pk, the later row replaces the earlier one.
     */
    private Map<Object, ImportBillData> initIdAndbillDataMap(List<ImportBillData> tempBilldatas) {
        Map<Object, ImportBillData> idAndbillDataMap = Maps.newHashMapWithExpectedSize(tempBilldatas.size());
        tempBilldatas.forEach(item -> {
            ImportBillData data = idAndbillDataMap.put(item.getPkId(), item);
        });
        return idAndbillDataMap;
    }

}
