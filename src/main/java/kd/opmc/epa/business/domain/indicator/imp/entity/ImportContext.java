/*
 * Shared state of one indicator import, read by every stage (validation manager, validators, save
 * dispatcher, save tasks). It holds the import target (an indicator group or an evaluation object,
 * with the optional flow task), the score settings of the assess form, the area configuration of
 * each sheet, the cell positions of each field, the row error log and the progress counters.
 * The counters are updated from several threads at once.
 *
 * Import parameters (the pageCustomParams of the area parameters, see IndImportStart):
 * "isgroup" (Boolean), "indicatorgroupid" (Long), "actevalobjid" (Long), "taskId" (Long),
 * "scoresystemid" (Long), "areaperm" (JSON text: configuration id to area permission),
 * "serialmodel" (Boolean); "numaccuracy" and "scorecalcway" come from the area parameters.
 */
package kd.opmc.epa.business.domain.indicator.imp.entity;

import java.math.BigDecimal;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.context.RequestContext;
import kd.bos.form.IFormView;
import kd.opmc.epa.business.domain.indicator.imp.BaseDataContainer;
import kd.opmc.epa.business.domain.indicator.imp.log.ImportLog;

/**
 * 导入上下文
 */
public class ImportContext {

    private final boolean group;

    private final boolean serialModel;

    private final Long indicatorgroupid;

    private final Long actevalObjid;

    private final Long taskId;

    private final Long scoreSystemId;

    private final BigDecimal maxScore;

    private final BigDecimal minScore;

    private final String numAccuracy;

    private final String scoreCalcway;

    private final String areaPerm;

    /**
     * The entity whose data rules and field rules apply to the import: the indicator group for a
     * group import, otherwise the evaluation object.
     */
    private final String mainFormId;

    /**
     * Sheet name to area settings: entityName, confEntity, confid, areaRegId, areainstance.
     */
    private final Map<String, Map<String, Object>> areaConfigMap;

    /**
     * Sheet name (and entity number) to field key to column letter, taken from the key row.
     */
    private final Map<String, Map<String, String>> cellIndexOfEntities = new ConcurrentHashMap<>(8);

    /**
     * Sheet name (and entity number) to column letter to column caption, taken from the caption
     * row.
     */
    private final Map<String, Map<String, String>> cellNameIndexOfEntities = new ConcurrentHashMap<>(8);

    private final ImportLog importLog = new ImportLog();

    /**
     * The request context of the thread that started the import; worker threads take it over.
     */
    private final RequestContext rc;

    private volatile Map<String, IFormView> formIdEntityFormViewMap;

    private volatile BaseDataContainer baseDataContainer;

    private final AtomicInteger finishedBillCount = new AtomicInteger();

    private final AtomicInteger successedBillCount = new AtomicInteger();

    private final AtomicInteger finishedValidateBillCount = new AtomicInteger();

    private final AtomicInteger successedValidateBillCount = new AtomicInteger();

    public ImportContext(Map<String, Object> importParams, String numAccuracy, String scoreCalcway,
                         Map<String, Map<String, Object>> areaConfigMap, BigDecimal maxScore, BigDecimal minScore) {
        this.group = Boolean.TRUE.equals(toBoolean(importParams.get("isgroup")));
        this.serialModel = Boolean.TRUE.equals(toBoolean(importParams.get("serialmodel")));
        this.indicatorgroupid = toLong(importParams.get("indicatorgroupid"));
        this.actevalObjid = toLong(importParams.get("actevalobjid"));
        this.taskId = toLong(importParams.get("taskId"));
        this.scoreSystemId = toLong(importParams.get("scoresystemid"));
        Object perm = importParams.get("areaperm");
        this.areaPerm = perm == null ? null : perm.toString();
        this.numAccuracy = numAccuracy;
        this.scoreCalcway = scoreCalcway;
        this.areaConfigMap = areaConfigMap;
        this.maxScore = maxScore;
        this.minScore = minScore;
        this.mainFormId = group ? "epa_indicatorgroup" : "epa_actevalobj";
        this.rc = RequestContext.get();
    }

    private static Long toLong(Object value) {
        if (value == null || value.toString().trim().isEmpty()) {
            return null;
        }
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        return Long.valueOf(value.toString().trim());
    }

    private static Boolean toBoolean(Object value) {
        if (value == null) {
            return null;
        }
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        return "true".equalsIgnoreCase(value.toString()) || "1".equals(value.toString());
    }

    public boolean isGroup() {
        return group;
    }

    public boolean isSerialModel() {
        return serialModel;
    }

    public Long getIndicatorgroupid() {
        return indicatorgroupid;
    }

    public Long getActevalObjid() {
        return actevalObjid;
    }

    public Long getTaskId() {
        return taskId;
    }

    public Long getScoreSystemId() {
        return scoreSystemId;
    }

    public BigDecimal getMaxScore() {
        return maxScore;
    }

    public BigDecimal getMinScore() {
        return minScore;
    }

    public String getNumAccuracy() {
        return numAccuracy;
    }

    public String getScoreCalcway() {
        return scoreCalcway;
    }

    public String getAreaPerm() {
        return areaPerm;
    }

    public String getMainFormId() {
        return mainFormId;
    }

    public Map<String, Map<String, Object>> getAreaConfigMap() {
        return areaConfigMap;
    }

    public Map<String, Map<String, String>> getCellIndexOfEntities() {
        return cellIndexOfEntities;
    }

    public Map<String, Map<String, String>> getCellNameIndexOfEntities() {
        return cellNameIndexOfEntities;
    }

    public ImportLog getImportLog() {
        return importLog;
    }

    public RequestContext getRc() {
        return rc;
    }

    public Map<String, IFormView> getFormIdEntityFormViewMap() {
        return formIdEntityFormViewMap;
    }

    public void setFormIdEntityFormViewMap(Map<String, IFormView> formIdEntityFormViewMap) {
        this.formIdEntityFormViewMap = formIdEntityFormViewMap;
    }

    public BaseDataContainer getBaseDataContainer() {
        return baseDataContainer;
    }

    public void setBaseDataContainer(BaseDataContainer baseDataContainer) {
        this.baseDataContainer = baseDataContainer;
    }

    public void addFinishedBillCount(int count) {
        finishedBillCount.addAndGet(count);
    }

    public void addSuccessedBillCount(int count) {
        successedBillCount.addAndGet(count);
    }

    public void addFinishedValidateBillCount(int count) {
        finishedValidateBillCount.addAndGet(count);
    }

    public void addSuccessedValidateBillCount(int count) {
        successedValidateBillCount.addAndGet(count);
    }

    public int getFinishedBillCount() {
        return finishedBillCount.get();
    }

    public int getSuccessedBillCount() {
        return successedBillCount.get();
    }

    public int getFinishedValidateBillCount() {
        return finishedValidateBillCount.get();
    }

    public int getSuccessedValidateBillCount() {
        return successedValidateBillCount.get();
    }
}
