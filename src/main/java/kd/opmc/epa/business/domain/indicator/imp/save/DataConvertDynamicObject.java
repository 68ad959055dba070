/*
 * Turns validated import bills into records of the target entity, ready to be saved. Each bill's
 * main row (JSON of cell texts by field key) becomes one record whose id is the bill's pkId: a row
 * with the id of a stored record updates that record (its other fields stay), any other row makes a
 * new record with the entity's default values. Cell texts are converted to the field types (texts,
 * numbers and dates by the field itself), "是"/"否" (or true/false, 1/0) for check boxes, item names
 * (or values) for drop-downs, and base
 * data by number, else by name (looked up once per import through the BaseDataContainer). Every
 * record is placed into the sheet's area instance (instanceid). A row that cannot be converted is
 * logged as a row error, counted as finished and left out.
 */
package kd.opmc.epa.business.domain.indicator.imp.save;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.CloneUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.opmc.epa.business.domain.indicator.imp.BaseDataContainer;
import kd.opmc.epa.business.domain.indicator.imp.IndImportStart;
import kd.opmc.epa.business.domain.indicator.imp.entity.ImportBillData;
import kd.opmc.epa.business.domain.indicator.imp.entity.ImportContext;
import kd.opmc.epa.business.domain.indicator.imp.util.ImportUtil;
import kd.opmc.epa.business.domain.indicator.imp.worker.IndSaveOpDispatcher;

/**
 * 导入数据转换为实体数据
 */
public class DataConvertDynamicObject {

    private static final Log LOGGER = LogFactory.getLog(DataConvertDynamicObject.class);

    private static final String EXCEL_INDEX = "$excelIndex";

    private static final String ID = "id";

    private static final String INSTANCE_ID = "instanceid";

    private final IndImportStart importStart;

    private final IndSaveOpDispatcher dispatcher;

    public DataConvertDynamicObject(IndImportStart importStart, IndSaveOpDispatcher dispatcher) {
        this.importStart = importStart;
        this.dispatcher = dispatcher;
    }

    /**
     * @param billDatas          单据数据
     * @param entityType         目标实体类型；为空时取空白数据的类型
     * @param blankDynamicObject 目标实体的空白数据
     * @return 转换成功的实体数据
     */
    public DynamicObject[] toDynamicObject(List<ImportBillData> billDatas, DynamicObjectType entityType, DynamicObject blankDynamicObject) {
        DynamicObjectType type = entityType != null ? entityType : blankDynamicObject.getDynamicObjectType();
        ImportContext importContext = importStart.getImportContext();
        BaseDataContainer container = importContext.getBaseDataContainer();
        if (container == null) {
            container = new BaseDataContainer();
            importContext.setBaseDataContainer(container);
        }
        HRBaseServiceHelper helper = new HRBaseServiceHelper(type.getName());
        List<DynamicObject> records = new ArrayList<>(billDatas.size());
        for (ImportBillData billData : billDatas) {
            if (importStart.isStoped()) {
                break;
            }
            JSONObject row = mainRow(billData);
            if (row == null) {
                continue;
            }
            try {
                records.add(toRecord(billData, row, type, blankDynamicObject, helper, container));
            } catch (RuntimeException e) {
                LOGGER.warn("DataConvertDynamicObject: row {} of sheet {} not converted: {}", row.get(EXCEL_INDEX), billData.getSheetName(), e.getMessage());
                List<ImportBillData> failed = new ArrayList<>(1);
                failed.add(billData);
                ImportUtil.writeExceptionRowLog(failed, importStart, e);
                importContext.addFinishedBillCount(ImportUtil.statisticsBillCount(billData));
            }
        }
        importStart.getMonitor().addOtherListData(dispatcher.getName() + "_converted", records.size());
        return records.toArray(new DynamicObject[0]);
    }

    private static JSONObject mainRow(ImportBillData billData) {
        Object main = billData.getData().get(billData.getMainEntityId());
        if (main instanceof JSONArray) {
            JSONArray rows = (JSONArray) main;
            return rows.isEmpty() ? null : rows.getJSONObject(0);
        }
        return main instanceof JSONObject ? (JSONObject) main : null;
    }

    private DynamicObject toRecord(ImportBillData billData, JSONObject row, DynamicObjectType type, DynamicObject blankDynamicObject, HRBaseServiceHelper helper,
                                   BaseDataContainer container) {
        DynamicObject record = null;
        Object rowId = row.get(ID);
        if (rowId != null && billData.getPkId() != null && rowId.toString().trim().equals(billData.getPkId().toString())) {
            record = helper.loadSingle(billData.getPkId());
        }
        if (record == null) {
            record = blankDynamicObject != null
                    ? (DynamicObject) new CloneUtils(false, true).clone(blankDynamicObject)
                    : new DynamicObject(type);
            record.set(ID, billData.getPkId());
        }
        for (Map.Entry<String, Object> cell : row.entrySet()) {
            String key = cell.getKey();
            IDataEntityProperty property = type.getProperty(key);
            if (ID.equals(key) || EXCEL_INDEX.equals(key) || property == null
                    || property instanceof EntryProp || property instanceof MulBasedataProp) {
                continue;
            }
            record.set(key, convert(property, cell.getValue(), container));
        }
        Map<String, Object> area = importStart.getImportContext().getAreaConfigMap().get(billData.getSheetName());
        if (area != null && area.get("areainstance") != null && type.getProperty(INSTANCE_ID) != null) {
            record.set(INSTANCE_ID, area.get("areainstance"));
        }
        return record;
    }

    private Object convert(IDataEntityProperty property, Object value, BaseDataContainer container) {
        if (value == null) {
            return null;
        }
        if (property instanceof BasedataProp) {
            return findBaseData(((BasedataProp) property).getBaseEntityId(), value, container);
        }
        String text = textOf(value);
        if (text == null || text.isEmpty()) {
            return null;
        }
        if (property instanceof BooleanProp) {
            return toBoolean(property, text);
        }
        if (property instanceof ComboProp) {
            return comboValue((ComboProp) property, text);
        }
        // Text, multi-language text, number and date fields take the text; the field converts it.
        return text;
    }

    /**
     * The text of a cell value; a multi-language value gives the text of the current language, or
     * its first text.
     */
    private static String textOf(Object value) {
        if (value instanceof JSONObject) {
            JSONObject texts = (JSONObject) value;
            String current = texts.getString(RequestContext.get().getLang().name());
            if (current != null) {
                return current.trim();
            }
            for (Object text : texts.values()) {
                if (text != null) {
                    return text.toString().trim();
                }
            }
            return null;
        }
        return value.toString().trim();
    }

    private static Boolean toBoolean(IDataEntityProperty property, String text) {
        String yes = ResManager.loadKDString("是", "ExportWriterBuilder_13", "opmc-epa-business");
        String no = ResManager.loadKDString("否", "ExportWriterBuilder_14", "opmc-epa-business");
        if (yes.equals(text) || "true".equalsIgnoreCase(text) || "1".equals(text)) {
            return Boolean.TRUE;
        }
        if (no.equals(text) || "false".equalsIgnoreCase(text) || "0".equals(text)) {
            return Boolean.FALSE;
        }
        throw new IllegalArgumentException(ResManager.loadKDString("字段“{0}”的值“{1}”应为“是”或“否”。",
                "DataConvertDynamicObject_0", "opmc-epa-business", property.getName(), text));
    }

    private static String comboValue(ComboProp property, String text) {
        for (ValueMapItem item : property.getComboItems()) {
            if (item.getName() != null && text.equals(item.getName().getLocaleValue())) {
                return item.getValue();
            }
        }
        for (ValueMapItem item : property.getComboItems()) {
            if (text.equals(item.getValue())) {
                return item.getValue();
            }
        }
        throw new IllegalArgumentException(ResManager.loadKDString("字段“{0}”没有选项“{1}”。",
                "DataConvertDynamicObject_1", "opmc-epa-business", property.getName(), text));
    }

    /**
     * The base data record a cell names: by "id", else by "number", else by "name" of a cell object
     * ({"number": ..., "name": ...}); a plain text is tried as number, then as name. Null when no
     * record has it.
     */
    private static DynamicObject findBaseData(String baseEntity, Object value, BaseDataContainer container) {
        if (value instanceof JSONObject) {
            JSONObject ref = (JSONObject) value;
            for (String field : new String[]{ID, "number", "name"}) {
                String text = ref.getString(field);
                if (text != null && !text.trim().isEmpty()) {
                    return lookUp(baseEntity, field, text.trim(), container);
                }
            }
            return null;
        }
        String text = value.toString().trim();
        if (text.isEmpty()) {
            return null;
        }
        DynamicObject found = lookUp(baseEntity, "number", text, container);
        return found != null ? found : lookUp(baseEntity, "name", text, container);
    }

    private static DynamicObject lookUp(String baseEntity, String field, String text, BaseDataContainer container) {
        if (!EntityMetadataCache.getDataEntityType(baseEntity).getProperties().containsKey(field)) {
            return null;
        }
        return container.get(baseEntity, field + ":" + text, key -> {
            Object filterValue = ID.equals(field) ? (Object) Long.valueOf(text) : text;
            return new HRBaseServiceHelper(baseEntity).queryOne(new QFilter(field, "=", filterValue));
        });
    }
}
