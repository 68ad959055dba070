/*
 * Checks imported indicator rows against the indicators already stored in each sheet's area
 * instance, and drops any sheet entry whose rows clash. validate first resolves the task context
 * once: the flow-run node and its node type. Then, for each ImportBillData, it uses the sheet's
 * area config to pick an entity and area instance. It loads the existing ids, names, numbers,
 * editability and owning node of each record, and walks every row JSON. Rows with an id are
 * checked as updates and rows without one as additions. Each failure writes a row log and flags
 * the entry, which is removed from the list once all its rows are checked.
 */
package kd.opmc.epa.business.domain.indicator.imp.validators;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.opmc.epa.business.domain.indicator.imp.IndImportStart;
import kd.opmc.epa.business.domain.indicator.imp.constant.ValidatorOrderEnum;
import kd.opmc.epa.business.domain.indicator.imp.entity.ImportBillData;
import kd.opmc.epa.business.domain.indicator.imp.entity.ImportContext;
import kd.opmc.epa.business.domain.indicator.imp.helper.ImportServiceHelper;
import kd.opmc.epa.business.domain.indicator.imp.log.ImportLog;
import kd.opmc.pbs.business.application.service.workflow.FlowRuProcApplicationService;
import kd.opmc.pbs.common.constants.NodeTypeConstants;

/**
 * 校验指标名称是否重复
 *
 */
public class IndicatorNameValidator extends InnerValidateHandler {

    private static final Log LOGGER = LogFactory.getLog(IndicatorNameValidator.class);
    /**
     * Set at construction and read on every validate call for the task id, the group flag and the
     * per-sheet area config map.
     */
    private ImportContext importContext;


    public IndicatorNameValidator(IndImportStart importStart) {
        this.importContext = importStart.getImportContext();
    }

    /**
     * Matches strings of digits whose first digit is non-zero: "12" matches, while "0", "012",
     * "-3" and "1.5" do not.
     */
    private Pattern pattern = Pattern.compile("^[1-9]\\d*$");

    @Override
    public ValidatorOrderEnum setValidatorRole() {
    	return ValidatorOrderEnum.DEFAULT;
    }

    @Override
    public void validate(List<ImportBillData> billDataList, ImportLog importLog) {
        // A ListIterator lets entries be removed from billDataList in place while looping;
        // removing through the list inside a for-each loop would throw
        // ConcurrentModificationException.
        ListIterator<ImportBillData> iterator = billDataList.listIterator();
        Long taskId = importContext.getTaskId();
        boolean isGroup = importContext.isGroup();
        Long nodeType;
        Long flowrunodeId;
        // A null or zero task id means there is no task-based collection, so both values become 0.
        // The node checks later only run for a non-zero task id, so these zeros are never compared
        // there.
        if (taskId == null || taskId == 0L) {
            nodeType = 0L;
            flowrunodeId = 0L;
        } else {
            //标准收集页面
            //根据任务id获取节点id
            HRBaseServiceHelper tasKServiceHelper = new HRBaseServiceHelper("pbs_flowrutask");
            // Loads the pbs_flowrutask record. Its flowrunode.id is the node this task belongs to,
            // and it is compared later with the node that added each existing indicator.
            DynamicObject taskObj = tasKServiceHelper.queryOne(taskId);
            flowrunodeId = taskObj.getLong("flowrunode.id");
            //当前节点的节点类型
            FlowRuProcApplicationService FLOW_RU_PROC_APPLICATION_SERVICE = new FlowRuProcApplicationService();
            // The node type of the task's defined node; only INDICATOR_FORMULATE triggers the
            // ownership checks on updated rows.
            nodeType = FLOW_RU_PROC_APPLICATION_SERVICE.queryDefNodeByTaskId(taskId);
        }
        // 导入的重名校验
        while (iterator.hasNext()) {
            ImportBillData next = iterator.next();
            String sheetName = next.getSheetName();
            // Area config is keyed by sheet name, and each value supplies entityName and
            // areainstance; the code expects every sheet to have an entry.
            Map<String, Map<String, Object>> areaConfigMap = importContext.getAreaConfigMap();
            // 获取要导入的实体和区域实例
            Map<String, Object> areaMap = areaConfigMap.get(sheetName);
            String entityName = (String) areaMap.get("entityName");
            // An AtomicBoolean is used because the forEach lambda below cannot assign a local
            // variable. Any failing row sets it to true, and nothing resets it for this entry.
            AtomicBoolean canRemove = new AtomicBoolean(false);
            Long areaInstance = (Long) areaMap.get("areainstance");
            HRBaseServiceHelper hrBaseServiceHelper = new HRBaseServiceHelper(entityName);
            // Per-entity lookups built from the stored records of the area instance. ids hold
            // record ids as strings; names and numbers serve membership tests. The maps are keyed
            // by record id to give that record's own name, number, editability and owning node.
            List<String> ids;
            List<String> names;
            Map<Long, String> nameMap;
            List<String> indctrnumbers;
            Map<Long, String> numMap;
            Map<Long, Boolean> isEditableMap;
            Map<Long, Long> flowrunodeMap;
            // The attach-assign entity stores the indicator name in keyactname and has a
            // flowrunode column but no iseditable column.
            if (entityName.equals("epa_attachareaind_assign")) {
                DynamicObject[] instance = hrBaseServiceHelper.query("id, keyactname, indctrnumber, addnodeindex, flowrunode", new QFilter[]{new QFilter("instanceid", "in", areaInstance)});
                ids = Arrays.stream(instance).map(ins-> String.valueOf(ins.getLong("id"))).collect(Collectors.toList());
                names = Arrays.stream(instance).map(ins-> ins.getString("keyactname")).collect(Collectors.toList());
                // The merge function (v1, v2) -> v2 keeps the later value when an id repeats, so
                // toMap never throws IllegalStateException on a duplicate key.
                nameMap = Arrays.stream(instance).collect(Collectors.toMap(x -> x.getLong("id"), y -> y.getString("keyactname"), (v1, v2) -> v2));
                indctrnumbers = Arrays.stream(instance).map(ins-> ins.getString("indctrnumber")).collect(Collectors.toList());
                numMap = Arrays.stream(instance).collect(Collectors.toMap(x -> x.getLong("id"), y -> y.getString("indctrnumber"), (v1, v2) -> v2));
                // Attach entities have no editability column, so every record is marked not
                // editable.
                isEditableMap = Arrays.stream(instance).collect(Collectors.toMap(x -> x.getLong("id"), y -> false, (v1, v2) -> v2));
                flowrunodeMap = Arrays.stream(instance).collect(Collectors.toMap(x -> x.getLong("id"), y -> y.getLong("flowrunode"), (v1, v2) -> v2));
            } else if (entityName.equals("epa_attachareaind")) {
                DynamicObject[] instance = hrBaseServiceHelper.query("id, keyactname, indctrnumber, addnodeindex", new QFilter[]{new QFilter("instanceid", "in", areaInstance)});
                ids = Arrays.stream(instance).map(ins-> String.valueOf(ins.getLong("id"))).collect(Collectors.toList());
                names = Arrays.stream(instance).map(ins-> ins.getString("keyactname")).collect(Collectors.toList());
                nameMap = Arrays.stream(instance).collect(Collectors.toMap(x -> x.getLong("id"), y -> y.getString("keyactname"), (v1, v2) -> v2));
                indctrnumbers = Arrays.stream(instance).map(ins-> ins.getString("indctrnumber")).collect(Collectors.toList());
                numMap = Arrays.stream(instance).collect(Collectors.toMap(x -> x.getLong("id"), y -> y.getString("indctrnumber"), (v1, v2) -> v2));
                isEditableMap = Arrays.stream(instance).collect(Collectors.toMap(x -> x.getLong("id"), y -> false, (v1, v2) -> v2));
                // This entity has no flowrunode column, so the node map stays empty.
                flowrunodeMap = new HashMap<>(16);
            } else if (entityName.equals("epa_genareaind_assign") || entityName.equals("epa_addsubareaind_assign") ) {
                // The gen and add-sub assign entities use indctrname and carry both flowrunode and
                // iseditable.
                DynamicObject[] instance = hrBaseServiceHelper.query("id, indctrname, indctrnumber, addnodeindex, flowrunode, iseditable", new QFilter[]{new QFilter("instanceid", "in", areaInstance)});
                ids = Arrays.stream(instance).map(ins-> String.valueOf(ins.getLong("id"))).collect(Collectors.toList());
                names = Arrays.stream(instance).map(ins-> ins.getString("indctrname")).collect(Collectors.toList());
                nameMap = Arrays.stream(instance).collect(Collectors.toMap(x -> x.getLong("id"), y -> y.getString("indctrname"), (v1, v2) -> v2));
                indctrnumbers = Arrays.stream(instance).map(ins-> ins.getString("indctrnumber")).collect(Collectors.toList());
                numMap = Arrays.stream(instance).collect(Collectors.toMap(x -> x.getLong("id"), y -> y.getString("indctrnumber"), (v1, v2) -> v2));
                isEditableMap = Arrays.stream(instance).collect(Collectors.toMap(x -> x.getLong("id"), y -> y.getBoolean("iseditable"), (v1, v2) -> v2));
                flowrunodeMap = Arrays.stream(instance).collect(Collectors.toMap(x -> x.getLong("id"), y -> y.getLong("flowrunode"), (v1, v2) -> v2));
            } else if (entityName.equals("epa_genareaindicator") || entityName.equals("epa_addsubareaind")) {
                // The non-assign variants of the same entities carry iseditable but no flowrunode.
                DynamicObject[] instance = hrBaseServiceHelper.query("id, indctrname, indctrnumber, addnodeindex, iseditable",
                        new QFilter[]{new QFilter("instanceid", "in", areaInstance)});
                ids = Arrays.stream(instance).map(ins-> String.valueOf(ins.getLong("id"))).collect(Collectors.toList());
                names = Arrays.stream(instance).map(ins-> ins.getString("indctrname")).collect(Collectors.toList());
                nameMap = Arrays.stream(instance).collect(Collectors.toMap(x -> x.getLong("id"), y -> y.getString("indctrname"), (v1, v2) -> v2));
                indctrnumbers = Arrays.stream(instance).map(ins-> ins.getString("indctrnumber")).collect(Collectors.toList());
                numMap = Arrays.stream(instance).collect(Collectors.toMap(x -> x.getLong("id"), y -> y.getString("indctrnumber"), (v1, v2) -> v2));
                isEditableMap = Arrays.stream(instance).collect(Collectors.toMap(x -> x.getLong("id"), y -> y.getBoolean("iseditable"), (v1, v2) -> v2));
                flowrunodeMap = new HashMap<>(16);
            } else {
                // Any other entity gets empty collections. Update rows then fail the existence
                // check, and new rows never clash by name or number.
                ids = new ArrayList<>(10);
                names = new ArrayList<>(10);
                nameMap = new HashMap<>(16);
                indctrnumbers = new ArrayList<>(10);
                numMap = new HashMap<>(16);
                isEditableMap = new HashMap<>(16);
                flowrunodeMap = new HashMap<>(16);
            }
            // A data value may be a JSONArray of rows or a single JSONObject. A single object is
            // wrapped in a one-element array, and any other type leaves the array empty, so it is
            // skipped.
            next.getData().forEach((key, val) -> {
                JSONArray array = new JSONArray(1);
                if (val instanceof JSONArray) {
                    array = (JSONArray) val;
                } else if (val instanceof JSONObject){
                    array.add(val);
                }
                for (Object item : array) {
                    JSONObject rowDataJson = (JSONObject) item;
                    // $excelIndex is the row's position in the spreadsheet and is passed to
                    // writeRowLog so the message points at that row.
                    Integer index = rowDataJson.getInteger("$excelIndex");
                    Object idValue = ImportServiceHelper.getObjectValue(rowDataJson, "id");
                    //有ID时按更新已有指标校验
                    if (idValue != null) {
                        // A positive Number or a string of digits passes, such as 15 or "15"; "0",
                        // "abc" and -1 fail. On failure, continue skips every remaining check for
                        // this row.
                        if(!isPositiveIntegerOrString(idValue)) {
                            String tip = MessageFormat.format(ResManager.loadKDString("ID必须是数字的组合。", "IndicatorNameValidator_2", "opmc-epa-business"), idValue.toString());
                            importLog.writeRowLog(next.getSheetName(), next.getStartIndex(), next.getEndIndex(), index, tip);
                            canRemove.set(true);
                            continue;
                        }
                        // Existence is tested against the string ids of stored records in the same
                        // area instance; continue again ends the row's checks.
                        if (!ids.contains(idValue.toString())) {
                            String tip = MessageFormat.format(ResManager.loadKDString("不存在指标ID为{0}的指标，不支持更新。", "IndicatorNameValidator_3", "opmc-epa-business"), idValue.toString());
                            importLog.writeRowLog(next.getSheetName(), next.getStartIndex(), next.getEndIndex(), index, tip);
                            canRemove.set(true);
                            continue;
                        } else {
                            //判断是否可编辑
                            boolean isEditable = isEditableMap.get(Long.parseLong(idValue.toString()));
                            //标准收集页面，需要判断指标是否是当前节点新增的
                            if (isGroup == false && taskId != null && taskId != 0) {
                                //当前节点为编制节点，需要判断指标属不属于当前节点
                                if (nodeType.equals(NodeTypeConstants.INDICATOR_FORMULATE)) {
                                    // This check runs only on the standard collection page (not
                                    // group, with a real task) at a formulation node. It looks up
                                    // the node that added the existing indicator.
                                    Long nodeId = flowrunodeMap.getOrDefault(Long.parseLong(idValue.toString()), 0L);
                                    // Example with current node 500. An indicator added at node
                                    // 300 is rejected as preset, one added at node 500 passes, and
                                    // one with node 0 is rejected only when it is not editable.
                                    // These branches do not continue, so the name and number
                                    // checks still run and may log more messages for the same row.
                                    if (nodeId != 0 && !flowrunodeId.equals(nodeId)) {
                                        String tip = MessageFormat.format(ResManager.loadKDString("预设的指标不支持更新", "IndicatorNameValidator_4", "opmc-epa-business"),idValue.toString());
                                        importLog.writeRowLog(next.getSheetName(), next.getStartIndex(), next.getEndIndex(), index, tip);
                                        canRemove.set(true);
                                    }else if (isEditable == false && nodeId == 0) {
                                        String tip = MessageFormat.format(ResManager.loadKDString("预设的指标不支持更新", "IndicatorNameValidator_4", "opmc-epa-business"),idValue.toString());
                                        importLog.writeRowLog(next.getSheetName(), next.getStartIndex(), next.getEndIndex(), index, tip);
                                        canRemove.set(true);
                                    }
                                }
                            }
                        }
                        // The name column must match the one loaded into names: keyactname for
                        // attach entities and indctrname for all others.
                        Object nameValue;
                        // 附加指标导入名字取keyactname字段
                        if (entityName.equals("epa_attachareaind_assign") || entityName.equals("epa_attachareaind") ) {
                            nameValue = ImportServiceHelper.getObjectValue(rowDataJson, "keyactname");
                        } else {
                             nameValue = ImportServiceHelper.getObjectValue(rowDataJson, "indctrname");
                        }
                        // 与区域中现有指标重名
                        if (nameValue == null) {
                            continue;
                        }
                        //判断导入的名称和要修改的指标的名字是否一致
                        if (names.contains(nameValue) && !nameValue.equals(nameMap.get(Long.parseLong(idValue.toString())))) {
                            String tip = MessageFormat.format(ResManager.loadKDString("与区域中已有指标“{0}”重名，不支持添加。", "IndicatorNameValidator_0", "opmc-epa-business"), nameValue);
                            importLog.writeRowLog(next.getSheetName(), next.getStartIndex(), next.getEndIndex(), index, tip);
                            canRemove.set(true);
                        }
                        Object numberValue = ImportServiceHelper.getObjectValue(rowDataJson, "indctrnumber");
                        // A missing number ends this row's checks after the name check.
                        if (numberValue == null) {
                            continue;
                        }
                        //判断导入的编码和要修改的指标的编码是否一致
                        if (indctrnumbers.contains(numberValue) && !numberValue.equals(numMap.get(Long.parseLong(idValue.toString())))) {
                            String tip = MessageFormat.format(ResManager.loadKDString("与区域中已有指标编码“{0}”重复，不支持添加。", "IndicatorNameValidator_1", "opmc-epa-business"), numberValue);
                            importLog.writeRowLog(next.getSheetName(), next.getStartIndex(), next.getEndIndex(), index, tip);
                            canRemove.set(true);
                        }

                    } else {
                        // A new row is rejected if its name or number equals any stored one in the
                        // area instance. Rows in the same import are not compared with each other.
                        Object nameValue;
                        // 附加指标导入名字取keyactname字段
                        if (entityName.equals("epa_attachareaind_assign") || entityName.equals("epa_attachareaind") ) {
                            nameValue = ImportServiceHelper.getObjectValue(rowDataJson, "keyactname");
                        } else {
                            nameValue = ImportServiceHelper.getObjectValue(rowDataJson, "indctrname");
                        }
                        // 与区域中现有指标重名
                        if (nameValue == null) {
                            continue;
                        }
                        // Any stored name matches, because a new row has no record of its own to
                        // exclude.
                        if (names.contains(nameValue)) {
                            String tip = MessageFormat.format(ResManager.loadKDString("与区域中已有指标“{0}”重名，不支持添加。", "IndicatorNameValidator_0", "opmc-epa-business"), nameValue);
                            importLog.writeRowLog(next.getSheetName(), next.getStartIndex(), next.getEndIndex(), index, tip);
                            canRemove.set(true);
                        }
                        Object numberValue = ImportServiceHelper.getObjectValue(rowDataJson, "indctrnumber");
                        if (numberValue == null) {
                            continue;
                        }
                        // Like the name check, any stored number in the instance counts as a
                        // duplicate.
                        if (indctrnumbers.contains(numberValue)) {
                            String tip = MessageFormat.format(ResManager.loadKDString("与区域中已有指标编码“{0}”重复，不支持添加。", "IndicatorNameValidator_1", "opmc-epa-business"), numberValue);
                            importLog.writeRowLog(next.getSheetName(), next.getStartIndex(), next.getEndIndex(), index, tip);
                            canRemove.set(true);
                        }
                    }

                }

            });

            // Removal waits until every row of the entry is checked, so all errors get logged. The
            // whole entry is dropped, including its valid rows.
            if (canRemove.get()) {
                iterator.remove();
            }
        }
    }

    /**
     * Numbers are judged by longValue, so 2.7 becomes 2 and passes while 0.5 becomes 0 and fails.
     * Strings must match the digit pattern, and every other type, including null, returns false.
     */
    private boolean isPositiveIntegerOrString(Object obj) {
        if (obj instanceof Number) {
            Number number = (Number) obj;
            return number.longValue() > 0L;
        } else if (obj instanceof String) {
            String str = (String) obj;
            Matcher matcher = pattern.matcher(str);
            return matcher.matches();
        }
        return false;
    }
}
