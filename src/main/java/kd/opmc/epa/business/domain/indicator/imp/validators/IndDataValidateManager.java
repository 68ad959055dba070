/*
 * Pulls batches of parsed bill data from the parser queue, runs an ordered chain of validators
 * over each batch on worker tasks, and passes bills with no row errors to the output queue. call()
 * first builds one form view per configured entity and then releases the save dispatcher's
 * semaphore. beforeValidate() then builds the shared DataValidateParams: mandatory fields,
 * telephone, email and range controls, data rules and field control rules. The loop throttles
 * against the suggester, takes batches of up to 1000, and runs the pluggable dataValidate step on
 * its own thread. It then submits a task that runs handleBatchData and validatePutToOutQueue.
 * Every task reads the same dataValidateParams, so it must be fully built before the first
 * submission.
 */
package kd.opmc.epa.business.domain.indicator.imp.validators;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;
import com.google.common.collect.HashBasedTable;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Table;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.formula.BOSExpression;
import kd.bos.extplugin.PluginFilter;
import kd.bos.form.IFormView;
import kd.bos.form.container.FormRoot;
import kd.bos.form.control.Control;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.form.ControlAp;
import kd.bos.orm.datamanager.CachedLoadReferenceObjectManager;
import kd.hr.hbp.business.service.diff.HRPlugInProxyFactory;
import kd.hr.hbp.business.service.diff.HRPluginProxy;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.opmc.epa.business.domain.evaluating.entity.ContentAreaEntryEvaDto;
import kd.opmc.epa.business.domain.evaluating.entity.ContentFieldEntryEvaDto;
import kd.opmc.epa.business.domain.indicator.imp.BaseDataContainer;
import kd.opmc.epa.business.domain.indicator.imp.IndImportStart;
import kd.opmc.epa.business.domain.indicator.imp.ValidateDataFlowSuggester;
import kd.opmc.epa.business.domain.indicator.imp.constant.ValidatorEnum;
import kd.opmc.epa.business.domain.indicator.imp.constant.ValidatorOrderEnum;
import kd.opmc.epa.business.domain.indicator.imp.entity.DataValidateParams;
import kd.opmc.epa.business.domain.indicator.imp.entity.ImportBillData;
import kd.opmc.epa.business.domain.indicator.imp.entity.ImportContext;
import kd.opmc.epa.business.domain.indicator.imp.entity.ImportQueue;
import kd.opmc.epa.business.domain.indicator.imp.helper.DataValidateServiceHelper;
import kd.opmc.epa.business.domain.indicator.imp.helper.ImportServiceHelper;
import kd.opmc.epa.business.domain.indicator.imp.log.ImportRowErrorLog;
import kd.opmc.epa.business.domain.indicator.imp.util.CommonUtil;
import kd.opmc.epa.business.domain.indicator.imp.util.ExcelStyleUtil;
import kd.opmc.epa.business.domain.indicator.imp.util.ImportUtil;
import kd.opmc.epa.business.domain.indicator.imp.util.MethodUtil;
import kd.opmc.epa.business.domain.indicator.imp.util.ValidatorUtils;
import kd.opmc.epa.business.domain.indicator.imp.validators.extpoint.IDataValidateService;
import kd.opmc.epa.business.domain.indicator.imp.validators.extpoint.IInnerValidatorBeforeService;
import kd.opmc.epa.business.domain.indicator.imp.validators.extpoint.impl.DataValidateServiceImpl;
import kd.opmc.epa.business.domain.indicator.imp.validators.extpoint.impl.InnerValidatorBeforeServiceImpl;
import kd.opmc.epa.business.domain.indicator.imp.worker.IndImportWorker;
import kd.opmc.epa.business.domain.indicator.imp.worker.IndSaveOpDispatcher;
import kd.opmc.epa.common.enums.activitymanage.IndAreaRegEnum;
import kd.opmc.epa.common.enums.assessrule.EvalModeEnum;
import kd.opmc.epa.common.enums.assessrule.ScoreCalcWayEnum;
import kd.opmc.epa.common.enums.per.FieldEnum;

import org.apache.commons.lang3.StringUtils;
import org.springframework.util.MultiValueMap;

/**
 * 指标数据校验管理器
 */
public class IndDataValidateManager extends IndImportWorker {
    private static final Log LOGGER = LogFactory.getLog(IndDataValidateManager.class);
    /**
     * 校验开始时间
     */
    private Date validateStartTime;
    /**
     * 校验速度实时建议器
     */
    private ValidateDataFlowSuggester suggester;

    /**
     * Thread cap shared by the superclass, the suggester and the final end() call.
     */
    private int workerMaxThread;

    /**
     * Built once in beforeValidate and handed to every inner validator in every concurrent task;
     * it stays null until beforeValidate runs.
     */
    private DataValidateParams dataValidateParams;

    private RepeatDataValidator repeatDataValidator;

    private IndicatorScoreValidator indicatorScoreValidator;

    private IndicatorEvalTypeValidator indicatorEvalTypeValidator;

    private IndicatorNameValidator indicatorNameValidator;

    private IndicatorAdjustTypeValidator indicatorAdjustTypeValidator;

    private IndicatorTypeValidator indicatorTypeValidator;

    private IndicatorIntervalScoreValidator indicatorIntervalScoreValidator;

    /**
     * 内置校验器自定义校验扩展接口处理器集合
     */
    private MultiValueMap<ValidatorEnum, AbstractValidateHandler> customValidateHandlers = null;

    /**
     * 构造器
     *
     * @param importStart  　启动器
     * @param outQueue     导入队列
     * @param workerMaxThread 最大线程数
     */
    public IndDataValidateManager(IndImportStart importStart, ImportQueue<ImportBillData> outQueue, int workerMaxThread) {
        // Input is always the parser queue of the same importStart, so this stage consumes exactly
        // what the parser produced; the simple class name becomes the worker name.
        super(IndDataValidateManager.class.getSimpleName(), importStart, importStart.getPaserQueue(), outQueue, workerMaxThread);
        this.workerMaxThread = workerMaxThread;
        this.repeatDataValidator = new RepeatDataValidator(importStart);
        this.indicatorEvalTypeValidator = new IndicatorEvalTypeValidator();
        this.indicatorScoreValidator = new IndicatorScoreValidator(importStart);
        this.indicatorNameValidator = new IndicatorNameValidator(importStart);
        this.indicatorAdjustTypeValidator = new IndicatorAdjustTypeValidator(importStart);
        this.indicatorTypeValidator = new IndicatorTypeValidator(importStart);
        this.indicatorIntervalScoreValidator = new IndicatorIntervalScoreValidator(importStart);
        // Gets the same thread cap and output queue; its suggested thread count is compared with
        // childThreadMonitor in canSubmitTask.
        this.suggester = new ValidateDataFlowSuggester(importStart, this.workerMaxThread, outQueue);
    }

    /**
     * 获取校验开始时间
     *
     * @return 校验开始时间
     */
    public Date getValidateStartTime() {
        // Stays null until the first batch that contains at least one bill.
        return validateStartTime;
    }

    /**
     * 获取数据流向实时建议器
     *
     * @return 数据流向实时建议器
     */
    public ValidateDataFlowSuggester getSuggester() {
        return suggester;
    }

    @Override
    public Object call() throws Exception {
        // Start time for the whole manager run, recorded under getName() once the loop ends.
        long start = System.currentTimeMillis();
        ImportContext importContext = importStart.getImportContext();
        // Copies the request trace id onto this thread so its log lines match the import request.
        MethodUtil.syncRequestTraceId(importContext.getRc());
        LOGGER.info("DataValidateManager_started.");

        try {
            //使用缓存
            importContext.setFormIdEntityFormViewMap(initEntityAllFormView());
            // The cast and lookup assume the save dispatcher is registered under its simple class
            // name; a missing entry fails with a NullPointerException on the next line.
            IndSaveOpDispatcher saveOpDispatcher = (IndSaveOpDispatcher) importStart.getWorkers().get(IndSaveOpDispatcher.class.getSimpleName());
            // One permit is released only after the form views are stored in the context, so the
            // save side can rely on them once it acquires.
            saveOpDispatcher.getEntityBlankDynamicObjectSemaphore().release();

            LOGGER.info("DataValidateManager_beforeValidate");
            beforeValidate();

            // Runs until the import is stopped or the inherited isEnd flag is set; canSubmitTask
            // sleeps 500 ms whenever it refuses, so each continue is paced.
            while (!importStart.isStoped() && !isEnd) {
                try {
                    if (!canSubmitTask())
                        continue;

                    // 获取批量单据数据进行校验处理
                    List<ImportBillData> batchData = super.getBatchData(1000);
                    // The batch is taken by the inherited getBatchData with an upper bound of 1000
                    // items.
                    LOGGER.info("processInNormalModel_batchDataCount=" + batchData.size());

                    // Sums statisticsBillCount over the batch items, so three items counting 1, 2
                    // and 1 give 4; this total is credited as finished-validate in the task's
                    // finally block.
                    AtomicInteger countInit = new AtomicInteger();
                    batchData.forEach(item -> countInit.getAndAdd(ImportUtil.statisticsBillCount(item)));

                    //当有待导入数据时记录校验开始时间
                    if (validateStartTime == null && countInit.get() > 0) {
                        validateStartTime = new Date();
                    }

                    // 数据校验
                    this.dataValidate(batchData, importContext, countInit);

                    //提交校验任务
                    this.submitTask(batchData, importContext, countInit);

                } catch (Throwable e) {
                    // A failing batch is logged and interrupts the main thread, but this loop
                    // keeps going until the stop flag or isEnd ends it.
                    LOGGER.error(e);
                    importStart.writeErrorLog(e);
                    interruptMainThread();
                }
            }

            // Reached only after the loop exits normally, passing the same thread cap.
            super.end(workerMaxThread);
        } catch (Throwable exception) {
            LOGGER.error("DataValidateManager-call() error:", exception);
            importStart.writeErrorLog(exception);
            super.interruptMainThread();
        }

        // Outside both try blocks, so the total time is recorded even after an error.
        importStart.getMonitor().addExpenseStatistics(getName(), (System.currentTimeMillis() - start), true);

        return null;
    }

    /**
     * Builds one form view per area configuration, keyed by entity name; two areas with the same
     * entity name share one entry, and the later one wins.
     */
    private Map<String, IFormView> initEntityAllFormView() {
        long start = System.currentTimeMillis();
        Map<String, Map<String, Object>> areaConfigMap = getImportStart().getImportContext().getAreaConfigMap();
        Map<String, IFormView> formIdEntityFormViewMap = Maps.newHashMapWithExpectedSize(areaConfigMap.size());
        areaConfigMap.forEach((key, values) -> {
            String entityName = (String) values.get("entityName");
            IFormView mainEntityFormView = CommonUtil.createEntityFormView(entityName);
            formIdEntityFormViewMap.put(entityName, mainEntityFormView);
        });
        // Records the time spent creating form views as its own statistic.
        importStart.getMonitor().addExpenseStatistics("initEntityAllFormView", (System.currentTimeMillis() - start), true);
        return formIdEntityFormViewMap;
    }

    /**
     * 执行校验前，在该方法中创建好校验所需的DataValidateParams参数
     */
    private void beforeValidate() {
        ImportContext importContext = importStart.getImportContext();
        // Fixed to "updateandnew", so putDataRuleScript always adds its second rule.
        String importType = "updateandnew";
        boolean isDeleteTemplate = false;
        dataValidateParams = new DataValidateParams(isDeleteTemplate);
        dataValidateParams.setSerialModel(importContext.isSerialModel());
        // Starts empty; validatePutToOutQueue later copies this container into the import context.
        dataValidateParams.setBaseDataContainer(new BaseDataContainer());

        dataValidateParams.setImportStart(this.importStart);
        dataValidateParams.setCellIndexOfEntities(importContext.getCellIndexOfEntities());
        dataValidateParams.setCellNameIndexOfEntities(importContext.getCellNameIndexOfEntities());
        //设置必填字段
        String areaPermStr = importContext.getAreaPerm();
        Map<Long, ContentAreaEntryEvaDto> areaEntryEvaDtoMap = new HashMap<>(16);
        // A null or empty permission string leaves the map empty, so every field keeps its
        // configured ismustinput default.
        if (StringUtils.isNotEmpty(areaPermStr)) {
            // The JSON maps configuration ids to area permission entries; it is looked up by
            // confid below.
            areaEntryEvaDtoMap = JSON.parseObject(areaPermStr, new TypeReference<Map<Long, ContentAreaEntryEvaDto>>() {
            });
        }
        Map<String, List<IDataEntityProperty>> entityToFields = Maps.newHashMapWithExpectedSize(16);
        Map<String, Map<String, Object>> areaConfigMap = importContext.getAreaConfigMap();
        // Effectively final copy, because the lambda below cannot capture the reassigned local.
        Map<Long, ContentAreaEntryEvaDto> finalAreaEntryEvaDtoMap = areaEntryEvaDtoMap;
        String scoreCalcWay = importContext.getScoreCalcway();
        areaConfigMap.forEach((key, values) -> {
            //获取该模板必填字段
            List<IDataEntityProperty> fields = Lists.newArrayListWithCapacity(16);
            String entityName = (String) values.get("entityName");
            String confEntity = (String) values.get("confEntity");
            Long areaRegId = (Long) values.get("areaRegId");
            Long confId = (Long) values.get("confid");

            // Null when the area has no permission entry, which leaves fieldPermMap empty.
            ContentAreaEntryEvaDto contentAreaEntryEvaDto = finalAreaEntryEvaDtoMap.get(confId);
            HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(confEntity);
            MainEntityType mainType = EntityMetadataCache.getDataEntityType(entityName);
            DataEntityPropertyCollection properties = mainType.getProperties();

            // Loads the area configuration by its id from confEntity; its entryentity rows list
            // the area's fields.
            DynamicObject conf = serviceHelper.queryOne(confId);
            DynamicObjectCollection entryEntity = conf.getDynamicObjectCollection("entryentity");
            //key是字段id,即areafield的id
            Map<Long, ContentFieldEntryEvaDto> fieldPermMap = new HashMap<>(16);
            //整理Map<Long, ContentFieldEntryEvaDto>
            if (contentAreaEntryEvaDto != null) {
                List<ContentFieldEntryEvaDto> fieldEntryEvaDtos = contentAreaEntryEvaDto.getContentfieldentry();
                fieldPermMap = change2PermMap(fieldEntryEvaDtos);
            }
            // Decides per configured field whether it is mandatory: configured default, then the
            // permission override, then the average-weight exemption.
            for (DynamicObject fieldInfo : entryEntity) {
                DynamicObject areaField = fieldInfo.getDynamicObject("areafield");
                Long fieldId = areaField.getLong("id");
                boolean isMustInput = areaField.getBoolean("ismustinput");//默认字段必填
                //考虑字段权限的必填覆盖
                if (!fieldPermMap.isEmpty()) {
                    ContentFieldEntryEvaDto fieldDto = fieldPermMap.get(fieldId);
                    if (fieldDto != null) {
                        //以字段权限配置的必填项为准
                        isMustInput = fieldDto.getFieldMustInputItem();
                    }
                }
                //若该权重为空，按平均分计算导入时候默认平均数
                if (ScoreCalcWayEnum.AVG_WEIGHT.getValue().equals(scoreCalcWay) && FieldEnum.WEIGHT.getValue().equals(fieldId)) {
                    isMustInput = false;
                }
                if (isMustInput) {
                    // The field number is matched to an entity property by name; a number with no
                    // matching property adds nothing.
                    String fieldKey = fieldInfo.getString("areafield.number");
                    properties.stream().filter(x -> HRStringUtils.equals(x.getName(), fieldKey)).findFirst().ifPresent(fields::add);
                }
            }
            //类别为基础（定量）、附加（定量）、且评估方式为选项时需要动态把‘区间分数’列变为必填。
            if (IndAreaRegEnum.GEN_AREA_IND.getAreaRegId().equals(areaRegId) || IndAreaRegEnum.ADDSUB_AREA_IND.getAreaRegId().equals(areaRegId)) {
                String evalmode = conf.getString("evalmode");
                if (EvalModeEnum.OPTION.getValue().equals(evalmode)) {
                    // Builds a name-to-property map just to find the intervalscore property.
                    Map<String, IDataEntityProperty> propertyMap = properties.stream().collect(Collectors.toMap(x -> x.getName(), y -> y));
                    IDataEntityProperty intervalScoreProp = propertyMap.get("intervalscore");
                    fields.add(intervalScoreProp);
                }
            }
            // Stored under the area configuration key, not the entity name, unlike the control
            // maps below.
            entityToFields.put(key, fields);
        });

        dataValidateParams.setEntity2MustFillInFields(entityToFields);

        //==========================================================================
        // 设置需要的参数
        dataValidateParams.setCountryToAreaCode(ImportServiceHelper.getCountries());

        // 控件集合
        Map<String, IFormView> formIdEntityFormViewMap = importContext.getFormIdEntityFormViewMap();
        // For each entity form view, sorts the root's controls into telephone, email, date range,
        // time range and mark lists, stored under the entity name.
        formIdEntityFormViewMap.forEach((key, value) -> {
            List<String> allTelephoneControls = new ArrayList<>();
            List<String> allEmailControls = new ArrayList<>();
            Map<String, String> allDateRangeControls = new HashMap<>();
            Map<String, String> allTimeRangeControls = new HashMap<>();
            Map<String, String> marks = new HashMap<>();
            Map<String, ControlAp<?>> fieldApMap = ExcelStyleUtil.getFieldControlApMap(key);
            // Assumes each view's root control is a FormRoot.
            List<Control> contains = ((FormRoot) formIdEntityFormViewMap.get(key).getRootControl()).getItems();
            ValidatorUtils.getControlsFromContains(contains, allTelephoneControls, allEmailControls, allDateRangeControls, allTimeRangeControls, fieldApMap, marks);
            dataValidateParams.setNeedFormatTelFields(key, allTelephoneControls);
            dataValidateParams.setNeedFormatEmailFields(key, allEmailControls);
            dataValidateParams.setDateRangeFields(key, allDateRangeControls);
            dataValidateParams.setTimeRangeFields(key, allTimeRangeControls);
            dataValidateParams.setMarksMap(key, marks);
        });

        //数据权限范围
        String permissionStatus = DataValidateServiceHelper.getPermissionStatus(importType);

        // Rows are entity form ids and columns are permission status values, so one entity can
        // hold a rule per status.
        Table<String, String, BOSExpression> entityToDataRuleScript = HashBasedTable.create();

        String mainFormId = importStart.getImportContext().getMainFormId();
        MainEntityType entityType = EntityMetadataCache.getDataEntityType(mainFormId);
        //获取数据级范围
        putDataRuleScript(importType, permissionStatus, entityToDataRuleScript, mainFormId, entityType.getAppId());
        //获取字段控制规则
        putFieldControlRules(mainFormId, entityType);
        //数据级规则
        dataValidateParams.setEntity2DataRuleScript(entityToDataRuleScript);

        LOGGER.info("DataValidateManager.beforeValidate()_end");
    }

    /**
     * 获取数据级规则
     *
     * @param importType             导入类型
     * @param permissionStatus       权限状态
     * @param entityToDataRuleScript 实体与数据规则表达式的对应表
     * @param entityFormId           实体表单标识
     * @param appId                  应用标识
     */
    private void putDataRuleScript(String importType, String permissionStatus, Table<String, String,
            BOSExpression> entityToDataRuleScript, String entityFormId, String appId) {
        LOGGER.info("DataValidateManager_getDataRuleScript()_permissionStatus_before,permissionStatus:{},entityFormId:{},appId:{}", permissionStatus, entityFormId, appId);
        // The rule for the derived permission status is stored first under that status.
        BOSExpression bosExpression = DataValidateServiceHelper.getDataRuleScript(permissionStatus, entityFormId, appId);
        entityToDataRuleScript.put(entityFormId, permissionStatus, bosExpression);
        LOGGER.info("DataValidateManager_getDataRuleScript()_permissionStatus_new,entityFormId:{},bosExpression:{}", entityFormId, bosExpression.toString());
        // Always true when called from beforeValidate, so the main form gets a second rule under
        // the fixed status value; if both status values are equal, the second rule overwrites the
        // first.
        if (importType.equalsIgnoreCase("updateandnew")) {
            bosExpression = DataValidateServiceHelper.getDataRuleScript("4715a0df000000ac", entityFormId, appId);
            entityToDataRuleScript.put(entityFormId, "4715a0df000000ac", bosExpression);
            LOGGER.info("DataValidateManager_getDataRuleScript()_permissionStatus_modify,entityFormId:{},bosExpression:{}", entityFormId, bosExpression.toString());
        }
    }

    /**
     * 获取字段控制规则
     *
     * @param entityFormId   实体表单标识
     * @param baseEntityType 实体类型
     */
    private void putFieldControlRules(String entityFormId, MainEntityType baseEntityType) {
        // A null result stores nothing, so the params then have no entry for this form.
        Set<String> nonFieldPermSet = DataValidateServiceHelper.getFieldControlRules(baseEntityType.getAppId(), entityFormId);
        LOGGER.info("DataValidateManager_getFieldControlRules(),appId:{},entityFormId:{},nonFieldPermSet:{}", baseEntityType.getAppId(), entityFormId, nonFieldPermSet);
        if (nonFieldPermSet != null) {
            // Stored per entity form id; here that is always the main form.
            dataValidateParams.setNonFieldPermMap(entityFormId, nonFieldPermSet);
        }
    }

    /**
     * 是否可以提交任务
     *
     * @return 是否可以提交任务
     */
    private boolean canSubmitTask() {
        // Refreshes the suggestion before it is read, so each loop pass uses current flow figures.
        suggester.runDataFlowSuggest();

        /** 计算当前应该开启的线程数 **/
        int suggestThreads = suggester.getSuggestThreads();
        // childThreadMonitor counts task bodies that have started and not finished. With 4
        // suggested and 4 running, the call sleeps and refuses; with 3 running it allows one more.
        if (suggestThreads <= childThreadMonitor.get()) {
            //速度均衡，此线程暂停
            try {
                TimeUnit.MILLISECONDS.sleep(500);
            } catch (InterruptedException e) {
                // An interrupt is only logged; the method still refuses and the loop retries.
                LOGGER.error(e);
            }
            return false;
        }
        return true;
    }

    /**
     * Runs the default DataValidateServiceImpl unless a plugin is registered for the dataValidate
     * extension point, in which case the plugin replaces it; this manager is passed so the service
     * can reach it.
     */
    private void dataValidate(List<ImportBillData> batchData, ImportContext importContext, AtomicInteger countInit) {
        // 数据校验
        IDataValidateService dataValidateService = new DataValidateServiceImpl();
        HRPluginProxy<IDataValidateService> proxy = HRPlugInProxyFactory.create(dataValidateService, IDataValidateService.class,
                "kd.opmc.epa.business.domain.indicator.imp.validators.extpoint.IDataValidateService#dataValidate", (PluginFilter) null);
        proxy.callReplaceIfPresent((service) -> {
            return service.dataValidate(batchData, importContext, countInit, this);
        });
    }

    private void submitTask(List<ImportBillData> batchData, ImportContext importContext, AtomicInteger countInit) {
        // 提交批量校验任务
        String taskName = getClass().getSimpleName() + "_task";
        super.submitWithTimeOut(() -> {
            long start = System.currentTimeMillis();
            //此处应禁止缓存
            CachedLoadReferenceObjectManager.disableRefBasedataCache(true);

            // Counted inside the task so the catch block can credit this batch's bills as
            // finished.
            AtomicInteger beforeDataValidatorCount = new AtomicInteger();
            try {
                // Incremented first in the try and decremented in finally, so canSubmitTask sees
                // exactly the running task bodies.
                childThreadMonitor.getAndIncrement();
                MethodUtil.syncRequestTraceId(importStart.getImportContext().getRc());
                //当前批次数量
                batchData.forEach(item -> beforeDataValidatorCount.getAndAdd(ImportUtil.statisticsBillCount(item)));

                List<ImportBillData> billDataList = this.handleBatchData(batchData);

                // Runs only after every validator has finished with the batch.
                validatePutToOutQueue(billDataList);

            } catch (Throwable e) {
                LOGGER.error("DataValidateManager-processInNormalModel(),error:", e);
                importStart.writeErrorLog(e);
                // On failure every row of the batch gets the exception in the row log, and its
                // bill count is credited as finished.
                ImportUtil.writeExceptionRowLog(batchData, importStart, e);
                importContext.addFinishedBillCount(beforeDataValidatorCount.get());
                //不中断父线程，只让报错的任务失败
                return null;
            } finally {
                // Credited on both success and failure, using the count computed on the manager
                // thread.
                importStart.getImportContext().addFinishedValidateBillCount(countInit.get());

                long spense = System.currentTimeMillis() - start;
                importStart.getMonitor().addExpenseStatistics(taskName, spense, false);

                childThreadMonitor.getAndDecrement();
                // One permit is released for every task, whatever its outcome.
                childThreadSemaphore.release();
            }
            return null;
        });
    }

    /**
     * 执行批量校验
     * 内置校验以定制化扩展实现为优先
     * 在String className = validator.getClassName();不为空的情况下，
     * 若定制化校验规则全部为REPLACE或IGNORE，则不执行className对应的校验处理器
     *
     * @param billDataList 待校验的单据数据
     * @return 校验后的单据数据
     * @throws ClassNotFoundException 校验器类不存在
     * @throws IllegalAccessException 校验器无法访问
     * @throws InstantiationException 校验器无法实例化
     */
    protected List<ImportBillData> handleBatchData(List<ImportBillData> billDataList) throws ClassNotFoundException,
            IllegalAccessException, InstantiationException {
        // Validators run in ascending order of their getOrder value.
        List<ValidatorEnum> toSort = Lists.newArrayList(ValidatorEnum.values());
        toSort.sort(Comparator.comparing(ValidatorEnum::getOrder));
        for (ValidatorEnum validator : toSort) {
            AbstractValidateHandler validateHandler = null;
            List<AbstractValidateHandler> list = new LinkedList<>();
            // A blank class name means there is no built-in handler; otherwise a fresh instance is
            // created by reflection for each batch, which needs a public no-argument constructor.
            if (!StringUtils.isBlank(validator.getClassName())) {
                Class<?> validatorClass = Class.forName(validator.getClassName());
                validateHandler = (AbstractValidateHandler) validatorClass.newInstance();
            }

            //额外执行定制化扩展实现
            if (customValidateHandlers != null && customValidateHandlers.get(validator) != null) {
                List<AbstractValidateHandler> tempList = customValidateHandlers.get(validator);
                boolean has = tempList.stream().allMatch(
                        x -> x.getValidatorOrderEnum() == ValidatorOrderEnum.REPLACE ||
                                x.getValidatorOrderEnum() == ValidatorOrderEnum.IGNORE
                );
                if (!has) {
                    if (validateHandler != null) {
                        list.add(validateHandler);
                    }
                }
                tempList.sort(Comparator.comparing(AbstractValidateHandler::getValidatorOrderEnum));
                list.addAll(tempList);
            } else {
                if (validateHandler != null) {
                    list.add(validateHandler);
                }
            }

            // The beforeInnerValidate extension point receives this same list, so changes it makes
            // decide which handlers run.
            IInnerValidatorBeforeService innerValidatorBeforeService = new InnerValidatorBeforeServiceImpl();
            HRPluginProxy<IInnerValidatorBeforeService> proxy = HRPlugInProxyFactory.create(innerValidatorBeforeService, IInnerValidatorBeforeService.class,
                    "kd.opmc.epa.business.domain.indicator.imp.validators.extpoint.IInnerValidatorBeforeService#beforeInnerValidate", (PluginFilter) null);
            proxy.callReplaceIfPresent((service) -> {
                return service.beforeInnerValidate(list);
            });
            // A validator left with no handlers is skipped.
            if (list.isEmpty()) {
                continue;
            }

            // A stop request skips the remaining handlers; each later validator checks the flag
            // again.
            list.forEach(validatorTemp -> {
                if (importStart.isStoped()) {
                    return;
                }
                long start = System.currentTimeMillis();

                // Inner handlers always run and get the shared params first; other handlers are
                // skipped only when their order is IGNORE. All handlers work on the same list and
                // log errors to the import log.
                if (validatorTemp instanceof InnerValidateHandler) {
                    InnerValidateHandler handler = (InnerValidateHandler) validatorTemp;
                    //如果是内置校验，则设置校验所需参数信息
                    handler.setCustomParams(dataValidateParams);
                    validatorTemp.validate(billDataList, importStart.getImportContext().getImportLog());
                } else {
                    if (validatorTemp.getValidatorOrderEnum() != ValidatorOrderEnum.IGNORE) {
                        validatorTemp.validate(billDataList, importStart.getImportContext().getImportLog());
                    }
                }

                // Each handler's cost is logged and added to the monitor under its simple class
                // name.
                long spense = System.currentTimeMillis() - start;
                String simpleName = validatorTemp.getClass().getSimpleName();
                LOGGER.info(simpleName + "_validator_end.cost=" + spense);

                importStart.getMonitor().addExpenseStatistics(simpleName, spense, false);
            });
        }
        // Returns the same list it was given; validators record errors in the import log rather
        // than removing bills.
        return billDataList;
    }


    /**
     * 过滤存在错误的行并投入输出队列
     *
     * @param dataList 数据源
     */
    protected void validatePutToOutQueue(List<ImportBillData> dataList) {
        //设置基础数据缓存到上下文(用于校验的基础数据缓存)
        if (dataValidateParams != null) {
            // Exposes the validation base-data cache to later stages through the context.
            getImportStart().getImportContext().setBaseDataContainer(dataValidateParams.getBaseDataContainer());
        }
        // Row errors are grouped by sheet name, then by row index.
        ConcurrentHashMap<String, ConcurrentHashMap<Integer, ImportRowErrorLog>> rowErrors = getImportStart().getImportContext().getImportLog().getRowErrors();
        List<ImportBillData> collect = dataList.stream().filter(billData -> {
            //清空单据的基础数据缓存
            billData.clearBaseDataJson();
            ConcurrentHashMap<Integer, ImportRowErrorLog> errLogMap = rowErrors.get(billData.getSheetName());
            // A sheet with no recorded errors keeps all of its bills.
            if (errLogMap == null) {
                return true;
            }

            /*
             * 当该批次数据存在失败行时不进入成功缓存，同时将其计入完成计数
             * */
            Enumeration<Integer> keys = errLogMap.keys();
            // A bill is dropped if any error row falls within its start and end index, both
            // inclusive. For example, a bill spanning rows 10 to 12 with an error at row 12 is
            // dropped and its count credited as finished.
            while (keys.hasMoreElements()) {
                Integer row = keys.nextElement();
                if (billData.getStartIndex() <= row && billData.getEndIndex() >= row) {
                    //失败的导入行加入完成计数
                    importStart.getImportContext().addFinishedBillCount(ImportUtil.statisticsBillCount(billData));
                    return false;
                }
            }

            return true;
        }).collect(Collectors.toList());
        // Only a non-empty result is queued, and each kept bill's count is credited as
        // successfully validated.
        if (collect.size() > 0) {
            super.putToOutQueue(collect);

            collect.forEach(item -> {
                int count = ImportUtil.statisticsBillCount(item);
                importStart.getImportContext().addSuccessedValidateBillCount(count);
            });
        }
    }

    /**
     * Keys entries by area field id, skipping null entries; a null list gives an empty map, and
     * for a repeated id the later entry wins.
     */
    private Map<Long, ContentFieldEntryEvaDto> change2PermMap(List<ContentFieldEntryEvaDto> fieldEntryEvaDtos) {
        Map<Long, ContentFieldEntryEvaDto> filePermMap = new HashMap<>(16);
        if (fieldEntryEvaDtos != null) {
            for (ContentFieldEntryEvaDto fieldEntryEvaDto : fieldEntryEvaDtos) {
                if (fieldEntryEvaDto == null) {
                    continue;
                }
                filePermMap.put(fieldEntryEvaDto.getAreaFieldId(), fieldEntryEvaDto);
            }
        }
        return filePermMap;
    }
}
