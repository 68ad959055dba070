/*
 * Settings shared by the inner validators of one import, built once by IndDataValidateManager
 * before the first batch and handed to every handler of every batch: mandatory fields per sheet,
 * date and time range pairs, telephone and email fields, field marks, data rules and blocked fields
 * per entity, the cell positions of the fields and the base-data cache. After it is built it is
 * only read, so the handlers of concurrent batches can share it.
 */
package kd.opmc.epa.business.domain.indicator.imp.entity;

import com.google.common.collect.HashBasedTable;
import com.google.common.collect.Table;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.formula.BOSExpression;
import kd.opmc.epa.business.domain.indicator.imp.BaseDataContainer;
import kd.opmc.epa.business.domain.indicator.imp.IndImportStart;

/**
 * 数据校验参数
 */
public class DataValidateParams {

    /**
     * True when the template deletes data; the fill-in checks do not apply then.
     */
    private final boolean deleteTemplate;

    private boolean serialModel;

    private IndImportStart importStart;

    private BaseDataContainer baseDataContainer;

    private Map<String, Map<String, String>> cellIndexOfEntities = new HashMap<>(8);

    private Map<String, Map<String, String>> cellNameIndexOfEntities = new HashMap<>(8);

    /**
     * Sheet (area) key to the properties that must be filled in.
     */
    private Map<String, List<IDataEntityProperty>> entity2MustFillInFields = new HashMap<>(8);

    /**
     * Country to telephone area code.
     */
    private Map<String, String> countryToAreaCode = new HashMap<>(8);

    /**
     * Entity form id, permission item, data rule.
     */
    private Table<String, String, BOSExpression> entity2DataRuleScript = HashBasedTable.create();

    private final Map<String, Map<String, String>> dateRangeFields = new HashMap<>(8);

    private final Map<String, Map<String, String>> timeRangeFields = new HashMap<>(8);

    private final Map<String, List<String>> needFormatTelFields = new HashMap<>(8);

    private final Map<String, List<String>> needFormatEmailFields = new HashMap<>(8);

    private final Map<String, Map<String, String>> marksMap = new HashMap<>(8);

    private final Map<String, Set<String>> nonFieldPermMap = new HashMap<>(8);

    public DataValidateParams(boolean deleteTemplate) {
        this.deleteTemplate = deleteTemplate;
    }

    public boolean isDeleteTemplate() {
        return deleteTemplate;
    }

    public void setSerialModel(boolean serialModel) {
        this.serialModel = serialModel;
    }

    public void setImportStart(IndImportStart importStart) {
        this.importStart = importStart;
    }

    public BaseDataContainer getBaseDataContainer() {
        return baseDataContainer;
    }

    public void setBaseDataContainer(BaseDataContainer baseDataContainer) {
        this.baseDataContainer = baseDataContainer;
    }

    public Map<String, Map<String, String>> getCellIndexOfEntities() {
        return cellIndexOfEntities;
    }

    public void setCellIndexOfEntities(Map<String, Map<String, String>> cellIndexOfEntities) {
        this.cellIndexOfEntities = cellIndexOfEntities;
    }

    public Map<String, Map<String, String>> getCellNameIndexOfEntities() {
        return cellNameIndexOfEntities;
    }

    public void setCellNameIndexOfEntities(Map<String, Map<String, String>> cellNameIndexOfEntities) {
        this.cellNameIndexOfEntities = cellNameIndexOfEntities;
    }

    public Map<String, List<IDataEntityProperty>> getEntity2MustFillInFields() {
        return entity2MustFillInFields;
    }

    public void setEntity2MustFillInFields(Map<String, List<IDataEntityProperty>> entity2MustFillInFields) {
        this.entity2MustFillInFields = entity2MustFillInFields;
    }

    public void setCountryToAreaCode(Map<String, String> countryToAreaCode) {
        this.countryToAreaCode = countryToAreaCode;
    }

    public void setEntity2DataRuleScript(Table<String, String, BOSExpression> entity2DataRuleScript) {
        this.entity2DataRuleScript = entity2DataRuleScript;
    }

    public Map<String, String> getDateRangeFields(Object entity) {
        return dateRangeFields.get(String.valueOf(entity));
    }

    public void setDateRangeFields(String entity, Map<String, String> fields) {
        dateRangeFields.put(entity, fields);
    }

    public Map<String, String> getTimeRangeFields(Object entity) {
        return timeRangeFields.get(String.valueOf(entity));
    }

    public void setTimeRangeFields(String entity, Map<String, String> fields) {
        timeRangeFields.put(entity, fields);
    }

    public void setNeedFormatTelFields(String entity, List<String> fields) {
        needFormatTelFields.put(entity, fields);
    }

    public void setNeedFormatEmailFields(String entity, List<String> fields) {
        needFormatEmailFields.put(entity, fields);
    }

    public void setMarksMap(String entity, Map<String, String> marks) {
        marksMap.put(entity, marks);
    }

    public void setNonFieldPermMap(String entity, Set<String> fields) {
        nonFieldPermMap.put(entity, fields);
    }
}
