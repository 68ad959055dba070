package kd.opmc.epa.business.domain.evaloverall.service;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.entity.commonfield.ComboItem;
import kd.bos.openapi.common.util.Pair;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.portal.util.SerializationUtils;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.opmc.epa.business.ServiceFactory;
import kd.opmc.epa.business.application.service.dynpermission.DynPermissionConfigService;
import kd.opmc.epa.business.domain.activity.entityservice.AssessActivityEntityService;
import kd.opmc.epa.business.domain.activitymanage.entityservice.ActivityEvaluationObjectEntityService;
import kd.opmc.epa.business.domain.activitymanage.entityservice.ObjAddSubAreaIndicatorEntityService;
import kd.opmc.epa.business.domain.activitymanage.entityservice.ObjAddSubAreaInsEntityService;
import kd.opmc.epa.business.domain.activitymanage.entityservice.ObjGenAreaIndicatorEntityService;
import kd.opmc.epa.business.domain.activitymanage.entityservice.ObjGenAreaInsEntityService;
import kd.opmc.epa.business.domain.activitymanage.enums.EvalModeEnum;
import kd.opmc.epa.business.domain.activitymanage.enums.ScalaTypeEnum;
import kd.opmc.epa.business.domain.assessform.entityservice.AssessFormEntityService;
import kd.opmc.epa.business.domain.assessrule.entityservice.AreaFieldEntityService;
import kd.opmc.epa.business.domain.assessrule.entityservice.NormalConfigEntityService;
import kd.opmc.epa.business.domain.assessrule.entityservice.PlusMinusConfigEntityService;
import kd.opmc.epa.business.domain.assessrule.entityservice.SumConfigEntityService;
import kd.opmc.epa.business.domain.evaladjustment.entity.EvalAdjustmentEntityService;
import kd.opmc.epa.business.domain.evaluating.entityservice.ObjAddSubNodeResEntityService;
import kd.opmc.epa.business.domain.evaluating.entityservice.ObjGenAreaRecordEntityService;
import kd.opmc.epa.business.domain.evaluating.entityservice.ObjGenNodeResEntityService;
import kd.opmc.epa.business.domain.evaluating.entityservice.ObjNodeResEntityService;
import kd.opmc.epa.business.domain.evaluating.entityservice.ObjProcessPermSettingEntityService;
import kd.opmc.epa.business.domain.evaluating.entityservice.ObjSumAreaRecordEntityService;
import kd.opmc.epa.business.domain.scheme.entityservice.ExecuteSchemeEntityService;
import kd.opmc.epa.business.utils.EvalOverallPermUtils;
import kd.opmc.epa.common.constants.AssessRuleConstants;
import kd.opmc.epa.common.enums.assessrule.EvaSumLimit;
import kd.opmc.epa.common.enums.assessrule.EvalWayEnum;
import kd.opmc.epa.common.enums.assessrule.ScoreCalcWayEnum;
import kd.opmc.epa.common.enums.evaloverall.ProcPermContentEnum;
import kd.opmc.epa.common.enums.evaloverall.ProcPermScopeEnum;
import kd.opmc.epa.common.vo.dynpermission.ContentAreaEntry;
import kd.opmc.epa.common.vo.dynpermission.ContentFieldEntry;
import kd.opmc.epa.common.vo.dynpermission.DynamicPermissionConfigVO;
import kd.opmc.epa.common.vo.dynpermission.ScopeAreaEntry;
import kd.opmc.pbs.business.SysUserServiceHelper;
import kd.opmc.pbs.business.domain.perfcecycle.entityservice.PerfLevelEntityService;
import kd.opmc.pbs.business.domain.perfcecycle.entityservice.ScoreSystemEntityService;
import kd.opmc.pbs.business.domain.workflow.entity.FlowValidateResultBo;
import kd.opmc.pbs.business.domain.workflow.entityservice.BatchTaskmapEntityService;
import kd.opmc.pbs.business.domain.workflow.entityservice.FlowDefRoleEntityService;
import kd.opmc.pbs.business.domain.workflow.entityservice.FlowRuNodeEntityService;
import kd.opmc.pbs.business.domain.workflow.entityservice.FlowRuProcEntityService;
import kd.opmc.pbs.business.domain.workflow.entityservice.FlowRuTaskEntityService;
import kd.opmc.pbs.business.domain.workflow.enums.FlowRuProcStatusEnum;
import kd.opmc.pbs.business.domain.workflow.enums.FlowRuTaskStatusEnum;
import kd.opmc.pbs.business.domain.workflow.model.WorkflowRuProcBo;
import kd.opmc.pbs.business.domain.workflow.service.FlowRuProcDomainService;
import kd.opmc.pbs.business.domain.workflow.service.FlowRuSecondDomainService;
import kd.opmc.pbs.business.domain.workflow.service.FlowRunSupDomainService;
import kd.opmc.pbs.business.external.hrpi.IHRPIPersonService;
import kd.opmc.pbs.business.external.hrpi.impl.HRPIPersonService;
import kd.opmc.pbs.business.model.NodeRoleConfigBo;
import kd.opmc.pbs.common.enums.FieldTypeEnum;
import kd.opmc.pmd.business.domain.perffile.entityservice.PerffileEntityService;

/*******************************************************************************
 * 
 *					评估对象综合管理的领域服务
 *
 *******************************************************************************/
public class ActEvalObjOverallDomainService {

    /**
     * Shared logger; calculateLevel uses it when a level scheme has no mapping for the form's
     * score system, and getUserIdsByPersonIds uses it when the person service throws.
     */
    private static final Log LOG = LogFactory.getLog(ActEvalObjOverallDomainService.class);

    /**
     * Returns the instance registered with ServiceFactory. Code that calls the constructor
     * directly gets another instance, and that instance behaves the same because the class keeps
     * no per-instance state.
     */
    public static ActEvalObjOverallDomainService getInstance() {
        return ServiceFactory.getService(ActEvalObjOverallDomainService.class);
    }

    /**
     * 根据任务获取所需的综合得分的权限配置配置
     * 
     * @param taskId
     * @return
     */
    public List<Map<String, Object>> querySumConf(Long taskId) {
        // Collects one descriptor map for each summary field (ose, ole, eval) that the current
        // node's permission displays. The list stays empty when no permission entry covers the
        // summary config.
        List<Map<String, Object>> sumFieldsList = new ArrayList<>(10);
        QFilter taskFilter = new QFilter("id", QCP.equals, taskId);
        // taskId must name an existing task whose activity has an assess form and a summary
        // config. Each lookup in the chain reads the previous result without a null check.
        DynamicObject flowruTaskObj =
                new FlowRuTaskEntityService().queryOne("activity, flowrunode", new QFilter[] {taskFilter});
        QFilter activityFilter = new QFilter("id", QCP.equals, flowruTaskObj.getLong("activity"));
        DynamicObject activityObj = new AssessActivityEntityService().queryOne(
                "assessform, processpermsetting, dynamicpermission", new QFilter[] {activityFilter});
        Long assessFormId = activityObj.getLong("assessform.id");

        QFilter assessFormFilter = new QFilter("id", QCP.equals, assessFormId);
        DynamicObject assessFormObj = new AssessFormEntityService()
                .queryOne("evalway, numaccuracy, sumconf, sumperflevel ", new QFilter[] {assessFormFilter});
        Long sumConfIdId = assessFormObj.getLong("sumconf");
        DynamicObject sumConfObj = new SumConfigEntityService().queryOne(sumConfIdId);
        DynamicObjectCollection filedEntry = sumConfObj.getDynamicObjectCollection("entryentity");
        // Indexes the summary-config entries by the number of their area field, for example ose,
        // ole or eval. If two entries share a number, the merge function keeps the later one (v2).
        Map<String, DynamicObject> fieldMap =
                filedEntry.stream().collect(Collectors.toMap(filedInfo -> filedInfo.getDynamicObject("areafield")
                        .getString("number"), Function.identity(), (v1, v2) -> v2));

        Map<String, Object> oseField = new HashMap<>(16);
        // numaccuracy sets both the scale and the precision of the decimal score control built
        // below.
        int numaccuracy = assessFormObj.getInt("numaccuracy"); // 评估精度
        EvalWayEnum.getEvalWay(assessFormObj.getString("evalway")); // 评估方式

        QFilter flowrunodeFilter = new QFilter("id", QCP.equals, flowruTaskObj.getLong("flowrunode.id"));
        DynamicObject flowrunodeObj =
                new FlowRuNodeEntityService().queryOne("name, flownodedef, index", new QFilter[] {flowrunodeFilter});
        // The activity's dynamic permission id and the definition of the task's current node
        // together select which permission entries apply to this page.
        long newProcPermId = activityObj.getLong("dynamicpermission.id");
        long flowNodeDefId = flowrunodeObj.getLong("flownodedef.id");
        // Maps each area field id of the summary config to its three flags for this node. The map
        // is empty when no visible content area of this config is configured for the node.
        Map<Long, Map<String, Boolean>> areaFieldPermMap = getAreaFieldPermMap(sumConfIdId, newProcPermId, flowNodeDefId);

        Map<String, Object> procPermMap = new HashMap<>(16);
        if (areaFieldPermMap != null) {
            // Permission entries carry only area field ids, but the descriptors are keyed by field
            // number, so the ids are resolved back to numbers here.
            Set<Long> areaFieldIdSet = areaFieldPermMap.keySet();
            QFilter filter = new QFilter("id", QCP.in, areaFieldIdSet);
            DynamicObject[] fieldArr =
                    new AreaFieldEntityService().queryOriginalArray("id,number", new QFilter[] {filter});
            if (fieldArr != null) {
                for (DynamicObject fieldDy : fieldArr) {
                    if (fieldDy == null) {
                        continue;
                    }
                    String number = fieldDy.getString("number");
                    long areaFieldId = fieldDy.getLong("id");
                    Map<String, Boolean> permMap = areaFieldPermMap.get(areaFieldId);
                    // Only the three summary field numbers are carried into procPermMap; any other
                    // area field in the permission is ignored.
                    switch (number) {
                        case "ose":
                            procPermMap.put("ose", permMap);
                            break;
                        case "ole":
                            procPermMap.put("ole", permMap);
                            break;
                        case "eval":
                            procPermMap.put("eval", permMap);
                            break;
                        default:
                            // do noting;
                            break;
                    }
                }
            }
        }

        // 设置总评得分字段界面控件属性
        if (!procPermMap.isEmpty()) {
            // Score field, built as a decimal control. Example: numaccuracy 2 gives precision 15
            // and scale 2. lock is the inverse of the modify flag, so a field that is displayed
            // but not modifiable comes out locked. The min and max bounds come from the area field
            // that the summary-config entry references.
            Map<String, Boolean> oseRowObj = (Map<String, Boolean>)procPermMap.get("ose");
            if (oseRowObj != null) {
                Boolean fielddisplayitem = oseRowObj.get("fielddisplayitem");
                Boolean fieldmustinputitem = oseRowObj.get("fieldmustinputitem");
                Boolean fieldmodifyitem = oseRowObj.get("fieldmodifyitem");
                // These flags come from getProcPermItemMap, which replaces every null with FALSE,
                // so unboxing them here never meets a null.
                if (fielddisplayitem) {
                    oseField.put("id", "ose");
                    oseField.put("name", fieldMap.get("ose").getString("fieldcustname"));
                    oseField.put("key", "ose");
                    oseField.put("proptype", FieldTypeEnum.Decimal);
                    oseField.put("precision", numaccuracy + 13);
                    oseField.put("mustinput", fieldmustinputitem);
                    oseField.put("visible", fielddisplayitem);
                    oseField.put("lock", !fieldmodifyitem);
                    oseField.put("scale", numaccuracy);
                    oseField.put("maxlength", fieldMap.get("ose").getDynamicObject("areafield").getInt("max"));
                    oseField.put("minlength", fieldMap.get("ose").getDynamicObject("areafield").getInt("min"));
                    sumFieldsList.add(oseField);
                }
            }
            // 总评等级
            Map<String, Boolean> oleRowObj = (Map<String, Boolean>)procPermMap.get("ole");
            // The level field is added only when it is displayed and the summary config still has
            // an ole entry. Its options come from the form's summary performance level scheme.
            if (oleRowObj != null) {
                Boolean fielddisplayitem = oleRowObj.get("fielddisplayitem");
                Boolean fieldmustinputitem = oleRowObj.get("fieldmustinputitem");
                Boolean fieldmodifyitem = oleRowObj.get("fieldmodifyitem");
                if (fielddisplayitem) {
                    DynamicObject oleObj = fieldMap.get("ole");
                    if (oleObj != null) {
                        Map<String, Object> oleField = new HashMap<>(16);
                        oleField.put("id", "ole");
                        oleField.put("name", fieldMap.get("ole").getString("fieldcustname"));
                        oleField.put("key", "ole");
                        oleField.put("proptype", FieldTypeEnum.Combo);
                        // A sumperflevel id of 0 means no level scheme is set;
                        // queryPerfLevelByAssessForm then returns an empty combo list without
                        // querying.
                        Long perfLevelId = assessFormObj.getLong("sumperflevel.id");
                        // 获取总评等级下拉值
                        List<ComboItem> levelComboItem = queryPerfLevelByAssessForm(perfLevelId);
                        oleField.put("comboitem", levelComboItem);
                        oleField.put("mustinput", fieldmustinputitem);
                        oleField.put("visible", fielddisplayitem);
                        oleField.put("lock", !fieldmodifyitem);
                        sumFieldsList.add(oleField);
                    }
                }
            }
            // 总评文本
            Map<String, Boolean> evalRowObj = (Map<String, Boolean>)procPermMap.get("eval");
            // Comment field, built as a large-text control. Its length bounds are the max and min
            // of the eval entry's area field, read the same way as for the score field.
            if (evalRowObj != null) {
                Boolean fielddisplayitem = evalRowObj.get("fielddisplayitem");
                Boolean fieldmustinputitem = evalRowObj.get("fieldmustinputitem");
                Boolean fieldmodifyitem = evalRowObj.get("fieldmodifyitem");
                if (fielddisplayitem) {
                    Map<String, Object> evalField = new HashMap<>(16);
                    evalField.put("id", "eval");
                    evalField.put("name", fieldMap.get("eval").getString("fieldcustname"));
                    evalField.put("key", "eval");
                    evalField.put("proptype", FieldTypeEnum.LargeTextProp);
                    evalField.put("mustinput", fieldmustinputitem);
                    evalField.put("visible", fielddisplayitem);
                    evalField.put("lock", !fieldmodifyitem);
                    evalField.put("maxlength", fieldMap.get("eval").getDynamicObject("areafield").getInt("max"));
                    evalField.put("minlength", fieldMap.get("eval").getDynamicObject("areafield").getInt("min"));
                    sumFieldsList.add(evalField);
                }
            }
        }

        // Descriptors are always in the order ose, ole, eval, whatever order the area fields came
        // back from the query.
        return sumFieldsList;
    }

    /**
     * Turns the entries of a performance level into combo items: the caption is levelname, the
     * value is the entry's seq, and entry order is kept. An id of 0 returns an empty list without
     * a query.
     */
    private List<ComboItem> queryPerfLevelByAssessForm(Long perfLevelId) {
        List<ComboItem> comboItems = new ArrayList<>(10);
        if (perfLevelId == 0) {
            return comboItems;
        } else {
            DynamicObject perfLevelDy = new PerfLevelEntityService().queryOne(perfLevelId);
            DynamicObjectCollection levelConf = perfLevelDy.getDynamicObjectCollection("entryentity");
            for (DynamicObject level : levelConf) {
                ComboItem comboItem = new ComboItem();
                comboItem.setCaption(new LocaleString(level.getString("levelname")));
                comboItem.setValue(level.getString("seq"));
                comboItems.add(comboItem);
            }
            return comboItems;
        }
    }

    /**
     * 获取所有需要动态显示的评估对象流程节点得分
     * 
     * @param taskList
     * @return
     */
    public List<Map<String, Object>> queryEvalObjNodes(List<Map<String, Object>> taskList) {

        // Builds read-only decimal column descriptors keyed node1..nodeN, one for each preceding
        // workflow node whose summary score this task may see. Every map in taskList must carry a
        // taskId. The first resolved task fixes the activity, the assess form and the current node
        // index for the whole batch.
        List<Map<String, Object>> nodeFieldsList = new ArrayList<>(10);
        // Task ids are pulled out untyped and cast through a raw List, so each taskId value must
        // already be a Long for the IN filter to match.
        List<Long> taskIdList = (List) taskList.stream().map(obj -> obj.get("taskId")).collect(Collectors.toList());
        QFilter taskFilter = new QFilter("id", QCP.in, taskIdList);

        DynamicObject[] flowruTaskObjs =
                new FlowRuTaskEntityService().query("activity, flowruproc, flowrunode, flowrunode.index, flowrunode.flownodedef.id", new QFilter[] {taskFilter});
        
        // nodeList holds the current node of every selected task; under the SHOW_SELFNODE scope it
        // picks which node supplies the single column.
        List<Long> nodeList = Arrays.stream(flowruTaskObjs).map(obj -> obj.getLong("flowrunode.id")).collect(Collectors.toList());
        Set<Long> flowruprocIds = Arrays.asList(flowruTaskObjs).stream().map(obj -> obj.getLong("flowruproc.id"))
                .collect(Collectors.toSet());

        // Reads element 0, so taskList must resolve to at least one task.
        DynamicObject flowruTaskObj = flowruTaskObjs[0];
        
        // The current node's index is the reference point for the scope rules applied further
        // down.
        int flowrunodeIndex = flowruTaskObj.getInt("flowrunode.index");
        QFilter activityFilter = new QFilter("id", QCP.equals, flowruTaskObj.getLong("activity"));
        DynamicObject activityObj = new AssessActivityEntityService().queryOne(
                "assessform, processpermsetting ,dynamicpermission", new QFilter[] {activityFilter});
        Long assessFormId = activityObj.getLong("assessform.id");

        QFilter assessFormFilter = new QFilter("id", QCP.equals, assessFormId);
        DynamicObject assessFormObj = new AssessFormEntityService()
                .queryOne("evalway, numaccuracy, sumconf, sumperflevel ", new QFilter[] {assessFormFilter});
        Long sumConfIdId = assessFormObj.getLong("sumconf");
        DynamicObject sumConfObj = new SumConfigEntityService().queryOne(sumConfIdId);
        DynamicObjectCollection filedEntry = sumConfObj.getDynamicObjectCollection("entryentity");
        Map<String, DynamicObject> fieldMap =
                filedEntry.stream().collect(Collectors.toMap(filedInfo -> filedInfo.getDynamicObject("areafield")
                        .getString("number"), Function.identity(), (v1, v2) -> v2));

        int numaccuracy = assessFormObj.getInt("numaccuracy");// 评估精度

        // Node score columns reuse the length bounds of the ose area field, so the summary config
        // must contain an ose entry.
        int maxLength = fieldMap.get("ose").getDynamicObject("areafield").getInt("max");// 最大长度

        int minLength = fieldMap.get("ose").getDynamicObject("areafield").getInt("min");// 最小长度

        // Only nodes that already have node-result records count. A node that nobody has scored
        // yet produces no column.
        QFilter ndrFilter = new QFilter("flowruproc", QCP.in, flowruprocIds);

        DynamicObject[] ndrRes = new ObjNodeResEntityService().query("flowruproc, flowrunode", new QFilter[] {ndrFilter});

        Set<Long> flowrunodes = Arrays.stream(ndrRes).map(obj -> obj.getLong("flowrunode"))
                .collect(Collectors.toSet());

        // 要获取的最大索引 取流程下节点数与最大索引的最小值
        QFilter ruNodeFilter = new QFilter("flowruproc", QCP.in, flowruprocIds);
        ruNodeFilter.and(new QFilter("id", QCP.in, flowrunodes));

        // Sorted by index ascending, so position i of each per-process list is that process's i-th
        // scored node.
        DynamicObject[] flowrunodeArr = new FlowRuNodeEntityService().query("name, flowruproc, flownodedef, index, iscrossnode",
                new QFilter[] {ruNodeFilter}, "index asc");

        // Groups the scored nodes by process. The result is a plain map, so it gives no guaranteed
        // iteration order across processes.
        Map<Long, List<DynamicObject>> groupByProcSumObjs = Arrays.stream(flowrunodeArr)
                .collect(Collectors.groupingBy(obj -> obj.getLong("flowruproc.id")));

        // maxIndex becomes the number of columns every process can fill. Example: process A has
        // scored nodes with indexes 1, 2, 3 and process B has 1, 2. A gives min(3, 3) = 3 and B
        // gives min(2, 2) = 2, so maxIndex is 2. With no groups it stays MAX_VALUE until it is
        // capped by the list size further down.
        int maxIndex = Integer.MAX_VALUE;
        for (Map.Entry<Long, List<DynamicObject>> groupByProcSumObj : groupByProcSumObjs.entrySet()) {
            List<DynamicObject> sumObjList = groupByProcSumObj.getValue();
            
            if (sumObjList == null || sumObjList.isEmpty()) {
                continue;
            }
            List<Integer> indexList =
                    sumObjList.stream().map(obj -> obj.getInt("index")).collect(Collectors.toList());
            
            Optional<Integer> maxIndexOptional = indexList.stream().max(Integer::compareTo);
            if (maxIndexOptional.isPresent()) {
                maxIndex = Math.min(maxIndex, maxIndexOptional.get());
            }
            // Capping by the list size handles gaps in the indexes. Example: scored nodes with
            // indexes 1 and 4 give a maximum of 4, but there are only 2 nodes, so the cap is 2.
            maxIndex = Math.min(maxIndex, indexList.size());
        }

        long newProcPermId = activityObj.getLong("dynamicpermission.id");
        long flowNodeDefId = flowruTaskObj.getLong("flowrunode.flownodedef.id");
        
        ActEvalObjOverallDomainService actEvalObjOverallDomainService =
                new ActEvalObjOverallDomainService();
        
        // Holds the summary permission map of the node handled in the current loop pass; it is
        // replaced on every pass.
        Map<String, Object> oseMapDetail = new HashMap<>(16);
        // 获取过程权限配置的数据权限查看范围
        DynPermissionConfigService dynPermissionConfigService = new DynPermissionConfigService();
        DynamicPermissionConfigVO dynamicPermissions = dynPermissionConfigService
                .getDynamicPermissions(newProcPermId, Collections.singletonList(flowNodeDefId));
        // When SHOW_SELFNODE applies, the loop below shows the task's own node in place of the
        // node at each position.
        boolean onlySelfNode = false;
        if (dynamicPermissions != null) {
            Map<Long, List<ScopeAreaEntry>> scopeAreaEntriesMap = dynamicPermissions.getScopeAreaEntriesMap();
            if (scopeAreaEntriesMap != null) {
                List<ScopeAreaEntry> scopeAreaEntries = scopeAreaEntriesMap.get(flowNodeDefId);
                if (CollectionUtils.isNotEmpty(scopeAreaEntries)) {
                    // Loads every score-content and show-area record into id → number maps. Scope
                    // entries carry only ids, and these maps let them be compared with the enum
                    // codes.
                    Map<Long, String> scoreContentIdNumberMap = queryIdNumberMap("epa_scorecontent");
                    Map<Long, String> scoreShowAreaIdNumberMap = queryIdNumberMap("epa_scoreshowarea");
                    for (ScopeAreaEntry scopeAreaEntry : scopeAreaEntries) {
                        Long scoreContentId = scopeAreaEntry.getScoreContentId();
                        Long scoreShowAreaId = scopeAreaEntry.getScoreShowAreaId();
                        String contentNumber = scoreContentIdNumberMap.get(scoreContentId);
                        // Only entries whose content number equals the SUM code change the summary
                        // node columns; entries for other content types are skipped.
                        if (!HRStringUtils.equals(contentNumber, ProcPermContentEnum.SUM.getCode())) {
                            continue;
                        }
                        String showareaNumber = scoreShowAreaIdNumberMap.get(scoreShowAreaId);
                        ProcPermScopeEnum procPermScope = ProcPermScopeEnum.get(showareaNumber);
                        // Example with maxIndex 3 and a current node index of 2: SHOW_SELF gives 0
                        // columns, SHOW_SELFNODE gives 1, SHOW_SELFANDPRE gives 2 - 1 = 1, and
                        // SHOW_PRE gives min(3, 2) = 2. When maxIndex is already below the current
                        // index, SHOW_SELFNODE gives 0 and SHOW_SELFANDPRE leaves maxIndex
                        // unchanged.
                        switch (procPermScope) {
                            case SHOW_SELF: // 查看本节点
                                maxIndex = 0;
                                break;
                            case SHOW_SELFNODE:
                                onlySelfNode = true; 
                                // 只显示自己节点得分
                                maxIndex = maxIndex >= flowrunodeIndex ? 1 : 0; 
                                break;
                            case SHOW_SELFANDPRE: // 查看本节点及前面节点：
                                maxIndex = maxIndex >= flowrunodeIndex ? flowrunodeIndex - 1 : maxIndex;
                                break;
                            case SHOW_PRE: // 查看本节点前面节点
                                maxIndex = Math.min(maxIndex, flowrunodeIndex);
                                break;
                            default:
                                break;
                        }
                        // 只取第一条综合得分的查看范围配置
                        break;
                    }
                }
            }
        }
        // Only the first group that the map yields builds the columns. Its node count caps
        // maxIndex once more, so get(i) below stays inside the list.
        Set<Map.Entry<Long, List<DynamicObject>>> groupEntrySet = groupByProcSumObjs.entrySet();
        if (!groupEntrySet.isEmpty()) {
          Iterator<Map.Entry<Long, List<DynamicObject>>> iterator = groupEntrySet.iterator();
          if (iterator.hasNext()) {
            Map.Entry<Long, List<DynamicObject>> firstEntry = iterator.next();
            if (firstEntry != null) {
              List<DynamicObject> flowrunodeList = firstEntry.getValue();
              maxIndex = Math.min(maxIndex, flowrunodeList.size());
              // Each position i produces a column keyed node(i+1). The key numbers the position,
              // not the node id, so keys stay 1-based and continuous unless a position is skipped.
              for (int i = 0; i < maxIndex; i++) {
                DynamicObject flowrunode = flowrunodeList.get(i);
                // genSumPermMap always fills the ose, ole and eval keys, so the ose map read a few
                // lines below is present for any node that resolves.
                oseMapDetail = actEvalObjOverallDomainService.querySumMapByRunnode(flowrunode.getLong("id"));
                // Under onlySelfNode, the column name comes from the first scored node of this
                // process that is the current node of one of the selected tasks. If none of those
                // nodes has been scored yet, the position is skipped.
                if (onlySelfNode) {
                  // 只显示自己节点得分
                  Optional<DynamicObject> selfNodeOptional =
                      flowrunodeList.stream().filter(obj -> nodeList.contains(obj.getLong("id"))).findFirst();
                  if (!selfNodeOptional.isPresent()) {
                    continue;
                  }
                  flowrunode = selfNodeOptional.get();
                }

                Boolean oseDisplayItem = true;
                if (oseMapDetail.size() > 0) {
                  Map<String, Boolean> oseMap = (Map<String, Boolean>)oseMapDetail.get("ose");
                  oseDisplayItem = oseMap.get("fielddisplayitem");
                }

                // 总评得分是否显示
                if (oseDisplayItem) {
                  // A column is added unless that node's permission sets the ose display flag to
                  // false.
                  Map<String, Object> nodeField = new HashMap<>(16);
                  int nodeKey = (i + 1);
                  String fieldKey = "node" + nodeKey;
                  nodeField.put("id", fieldKey);
                  // The caption fills a localized "{0} score" template with the node's name.
                  nodeField.put("name", ResManager.loadKDString("{0}得分", "ActEvalObjOverallDomainService_0",
                      "opmc-epa-business", flowrunode.getString("name")));
                  nodeField.put("key", fieldKey);
                  nodeField.put("proptype", FieldTypeEnum.Decimal);
                  // Node score columns are display-only: never required, always visible, and
                  // locked. Their scale follows the form's numaccuracy.
                  nodeField.put("mustinput", false);
                  nodeField.put("visible", true);
                  nodeField.put("scale", numaccuracy);
                  nodeField.put("lock", true);
                  nodeField.put("maxlength", maxLength);
                  nodeField.put("minlength", minLength);
                  nodeFieldsList.add(nodeField);
                }
              }


            }
          }
        }
        return nodeFieldsList;
    }
    
    /**
     * Reads every row of the named entity, using an empty filter array, into an id → number map.
     * Callers build these maps once per scope evaluation and then look up entry ids without
     * further queries.
     */
    private Map<Long, String> queryIdNumberMap(String entityNumber) {
        Map<Long, String> idNumberMap = new HashMap<>(16);
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(entityNumber);
        DynamicObjectCollection dyCollection = serviceHelper.queryOriginalCollection("id, number", new QFilter[0]);
        for (DynamicObject dy : dyCollection) {
            idNumberMap.put(dy.getLong("id"), dy.getString("number"));
        }
        return idNumberMap;
    }

    /**
     * 根据任务获取对应的流程实例
     * 
     * @param taskId
     * @return
     */
    public DynamicObject queryFlowRuProcByTaskId(Object taskId) {
        // Two lookups: the task gives its process id, and the process is then loaded with all
        // fields. The task must exist, because its result is read without a check.
        QFilter taskFilter = new QFilter("id", QCP.equals, taskId);
        DynamicObject taskObj = new FlowRuTaskEntityService().queryOne("flowruproc", new QFilter[] {taskFilter});
        QFilter flowruprocFilter = new QFilter("id", QCP.equals, taskObj.getLong("flowruproc.id"));
        return new FlowRuProcEntityService().queryOne(new QFilter[] {flowruprocFilter});
    }

    /**
     * 根据参评人员id获取对应的参评人员实例
     * 
     * @param actEvalObjIdList
     * @return
     */
    public DynamicObject[] queryEvalObjById(List<Long> actEvalObjIdList) {
        // Loads the evaluees with the performance file, organisation, position, person and
        // employment-position fields that the overall page shows.
        QFilter actEvalObjFilter = new QFilter("id", QCP.in, actEvalObjIdList);
        return new ActivityEvaluationObjectEntityService().query(
                "perffile, perffile.name, perffile.billno, perffile.adminorg, perffile.position, affiliateadminorg, person.id, person.number, empposrel, empposrel.position, empposrel.job",
                new QFilter[] {actEvalObjFilter});
    }

    /**
     * 根据参评人员任务id查询综合得分
     * 
     * @param taskIdList
     * @return
     */
    public DynamicObject[] queryEvalObjSumRecordByTaskId(List<Long> taskIdList) {
        // Summary records of the given tasks, ordered by the task status of each record ascending.
        QFilter sumRecordFilter = new QFilter("flowrutask", QCP.in, taskIdList);
        return new ObjSumAreaRecordEntityService().query(
                "actevalobj, ose, ole, eval, flowrutask, modifytime", new QFilter[] {sumRecordFilter},
                "flowrutask.taskstatus asc");
    }

    /**
     * 根据参评人员id获取综合得分多版本
     * 
     * @param actEvalObjId
     * @param taskId
     * @return
     */
    public DynamicObject[] querySumRecordByActEvalObjId(Long actEvalObjId, Long taskId) {
        // Returns the summary record versions visible to taskId for one evaluee, newest modifytime
        // first. A version is included when its task is processed and either belongs to another
        // role, is not a co-task and sits in the same process, or is this very task of the current
        // role.
        final FlowRuTaskEntityService FLOW_RU_TASK_ENTITY_SERVICE = new FlowRuTaskEntityService();
        DynamicObject taskObj = (DynamicObject)FLOW_RU_TASK_ENTITY_SERVICE.queryTaskByPk(taskId);
        long flowRuRoleId = taskObj.getLong("flowrurole.id");
        long flowRuProcId = taskObj.getLong("flowruproc.id");

        QFilter sumRecordFilter = new QFilter("actevalobj", "=", actEvalObjId);
        QFilter taskStatus = new QFilter("flowrutask.taskstatus", "=", FlowRuTaskStatusEnum.PROCESSED.getCode());

        // First branch: processed work of other roles in the same process. Co-tasks of those roles
        // are left out.
        QFilter coTaskFilter = new QFilter("flowrutask.flowrurole.id", "!=", flowRuRoleId)
                .and(new QFilter("flowrutask.iscotask", "=", false))
                .and(new QFilter("flowruproc", "=", flowRuProcId));
        // Second branch: the current role's own record, limited to this task, so other tasks of
        // the same role are not included.
        coTaskFilter.or(new QFilter("flowrutask.flowrurole.id", "=", flowRuRoleId).and(new QFilter("flowrutask.id", "=", taskId)));

        // The role/task condition is attached to the status filter, so both branches also require
        // a processed task.
        taskStatus.and(coTaskFilter);

        return new ObjSumAreaRecordEntityService()
                .query(
                        "actevalobj, ose, ole, eval, flowrutask, flowrutask.taskstatus, flowrutask.handler, flowrunode.iscrossnode",
                        new QFilter[] {sumRecordFilter, taskStatus}, "modifytime desc");
    }

    /**
     * 根据参评人员id获取综合得分多版本
     * 
     * @param actEvalObjId
     * @return
     */
    public DynamicObject[] querySumRecordByActEvalObjId(Long actEvalObjId) {
        // Unlike the two-argument version, this keeps every processed version of the evaluee,
        // whatever its role or process.
        QFilter sumRecordFilter = new QFilter("actevalobj", "=", actEvalObjId);
        QFilter taskStatus = new QFilter("flowrutask.taskstatus", "=", FlowRuTaskStatusEnum.PROCESSED.getCode());
        return new ObjSumAreaRecordEntityService()
                .query(
                        "actevalobj, ose, ole, eval, flowrutask, flowrutask.taskstatus, flowrutask.handler, flowrunode.iscrossnode",
                        new QFilter[] {sumRecordFilter, taskStatus}, "modifytime desc");
    }


    /**
     * 根据任务id数组获取任务集合
     * 
     * @param taskIdList
     * @return
     */
    public DynamicObject[] queryTaskById(List<Long> taskIdList) {
        // Raw task rows carrying the fields used for node and role display. They are sorted by
        // node index descending, so tasks on later nodes come first.
        QFilter taskFilter = new QFilter("id", QCP.in, taskIdList);
        return new FlowRuTaskEntityService().queryOriginalArray(
                "id, flowruproc.id, flowrunode.id, flowrunode.index, flowrunode.iscrossnode, flowrunode.name, flowrunode.nodeweight, flowrunode.flownodedef.id, "
                        + "flowrurole.id, flowrurole.name, flowrurole.turnoversort, taskstatus, handler.id, handler.picturefield, handler.name, activity, isrollbacked",
                new QFilter[] {taskFilter}, "flowrunode.index desc");
    }

    /**
     * 根据任任务id获取活动信息
     * 
     * @param taskId
     * @return
     */
    public DynamicObject queryActivityByTaskId(Long taskId) {
        // Resolves the task's activity and returns its name, period, scheme and execute scheme
        // with the assessment scope.
        QFilter taskFilter = new QFilter("id", QCP.equals, taskId);
        DynamicObject taskObj = new FlowRuTaskEntityService().queryOne("activity", new QFilter[] {taskFilter});
        QFilter activityFilter = new QFilter("id", QCP.equals, taskObj.getLong("activity"));
        return new AssessActivityEntityService().queryOne("name, period, scheme, executescheme, executescheme.assessscope", new QFilter[] {activityFilter});

    }

    /**
     * 保存综合得分单据
     * 
     * @param dyObjs
     */
    public void saveSumRecord(DynamicObjectCollection dyObjs) {
        // Creates or updates one summary record per task. Each dyObj must carry flowrutask (with
        // its process, node and role) and actevalobj (with assess year, period, activity and
        // performance org); ose, ole and eval are copied from it.
        List<DynamicObject> sumareainsList = new ArrayList<>(10);
        List<Long> taskIdList = dyObjs.stream().map(obj -> obj.getLong("flowrutask.id")).collect(Collectors.toList());

        // Rollback marks of all affected tasks are reset first, before either save.
        resetRollBackedMark(taskIdList);

        // If the input holds two objects for the same task, toMap keeps the later one as the
        // source of values for the existing record.
        Map<Long, DynamicObject> taskDyObjMap = dyObjs.stream().collect(Collectors.toMap(
                x -> x.getLong("flowrutask.id"), Function.identity(), (v1, v2) -> v2));
        QFilter sumareaFilter = new QFilter("flowrutask", QCP.in, taskIdList);
        DynamicObject[] sumareainsObjs = new ObjSumAreaRecordEntityService().query(
                "ose, ole, eval, actevalobj, assessyear, assessperiod, activity, perforg, flowrutask, flowruproc, flowrunode, flowrurole, creator, createtime, modifier, modifytime",
                new QFilter[] {sumareaFilter});

        // Tasks that already have a record are updated in place and skipped in the creation loop
        // below.
        List<Long> existObjTaskIdList = Arrays.asList(sumareainsObjs).stream()
                .map(obj -> obj.getLong("flowrutask.id"))
                .collect(Collectors.toList());
        // 单据已存在
        Long userId = UserServiceHelper.getCurrentUserId();
        // For existing records only ose, ole, eval, modifier and modifytime change; creator,
        // creation time and the task links stay as stored.
        for (DynamicObject sumareainsObj : sumareainsObjs) {
            Long taskId = sumareainsObj.getLong("flowrutask.id");
            DynamicObject sumObj = taskDyObjMap.get(taskId);
            sumareainsObj.set("ose", sumObj.getBigDecimal("ose"));
            sumareainsObj.set("ole", sumObj.getString("ole"));
            sumareainsObj.set("eval", sumObj.getString("eval"));
            sumareainsObj.set("modifier", userId);
            sumareainsObj.set("modifytime", new Date());
        }
        // The update save runs only when something was found, so a batch made only of new tasks
        // skips it.
        if (sumareainsObjs.length > 0) {
            new ObjSumAreaRecordEntityService().save(sumareainsObjs);
        }


        // A new record gets its id from genLongIds on epa_evalsumareains, one id per record. Its
        // task and evaluee links come from the incoming object, and the current user becomes both
        // creator and modifier.
        for (DynamicObject dyObj : dyObjs) {
            Long taskId = dyObj.getLong("flowrutask.id");
            if (existObjTaskIdList.contains(taskId)) {
                continue;
            }
            Long rowareainsId = DBServiceHelper.genLongIds("epa_evalsumareains", 1)[0];
            DynamicObject sumareainsObj = new ObjSumAreaRecordEntityService().generateEmptyDynamicObject();
            sumareainsObj.set("id", rowareainsId);
            DynamicObject taskObj = dyObj.getDynamicObject("flowrutask");
            DynamicObject actEvalObj = dyObj.getDynamicObject("actevalobj");
            sumareainsObj.set("ose", dyObj.getBigDecimal("ose"));
            sumareainsObj.set("ole", dyObj.getString("ole"));
            sumareainsObj.set("eval", dyObj.getString("eval"));
            sumareainsObj.set("actevalobj", actEvalObj.getLong("id"));
            sumareainsObj.set("assessyear", actEvalObj.getInt("assessyear"));
            sumareainsObj.set("assessperiod", actEvalObj.getString("assessperiod"));
            sumareainsObj.set("activity", actEvalObj.getLong("activity.id"));
            sumareainsObj.set("perforg", actEvalObj.getLong("perforg.id"));
            sumareainsObj.set("flowrutask", taskObj.getLong("id"));
            sumareainsObj.set("flowruproc", taskObj.getLong("flowruproc.id"));
            sumareainsObj.set("flowrunode", taskObj.getLong("flowrunode.id"));
            sumareainsObj.set("flowrurole", taskObj.getLong("flowrurole.id"));
            sumareainsObj.set("creator", userId);
            sumareainsObj.set("createtime", new Date());
            sumareainsObj.set("modifier", userId);
            sumareainsObj.set("modifytime", new Date());
            sumareainsList.add(sumareainsObj);
        }
        // Saves all new records in one call; the array is empty when every task already had a
        // record.
        new ObjSumAreaRecordEntityService().save(sumareainsList.toArray(new DynamicObject[sumareainsList.size()]));
    }

    /**
     * 驳回流程修改标志
     * 
     * @param taskIdList
     */
    public boolean resetRollBackedMark(List<Long> taskIdList) {
        // Delegates to FlowRuProcDomainService and returns its result; the save methods call this
        // before they write.
        return new FlowRuProcDomainService().resetRollBackedMark(taskIdList);
    }

    /**
     * 提交任务
     * 
     * @param taskIdList
     */
    public Map<Long, Boolean> submitTask(List<Long> taskIdList) {
        // Delegates the submission and returns the per-task result map that
        // FlowRuProcDomainService produces.
        return new FlowRuProcDomainService().submitTask(taskIdList);
    }

    /**
     * 驳回任务
     * 
     * @param taskIdList
     * @param reason
     */
    public FlowValidateResultBo rejectTask(List<Long> taskIdList, String reason) {
        // Rolls the tasks back as one batch with the given reason and returns the validation
        // result of FlowRuSecondDomainService.
        return new FlowRuSecondDomainService().batchRollbackTasks(taskIdList, reason);
    }

    /**
     * 根据任实例编号获取流程节点的评估结果
     * 
     * @param taskIdList
     * @return
     */
    public Map<Long, List<BigDecimal>> queryObjNodeResRecordByTaskIdList(List<Long> taskIdList) {
        // 获取改流程评估方案得分精度
        DynamicObject assessForm = queryAssessFormByTaskId(taskIdList.get(0));
        // The precision and rounding type of the first task's assess form apply to every process,
        // so taskIdList must be non-empty. The result maps each process id to its visible node
        // scores in node-index order.
        int numaccuracy = assessForm.getInt("numaccuracy");
        // 获取舍入类型
        String scaleType = assessForm.getString("scaletype");

        // 查询流程任务信息和当前流程节点
        QFilter taskInfoFilter = new QFilter("id", QCP.in, taskIdList);
        DynamicObject[] taskInfoObjs =
                new FlowRuTaskEntityService().query("activity, flowruproc, flowrunode, flowrunode.index, flowrunode.flownodedef.id", new QFilter[] {taskInfoFilter});
        // The current node of each selected task; under SHOW_SELFNODE only results for these nodes
        // are kept.
        List<Long> currFlowrunodeIdList = Arrays.stream(taskInfoObjs).map(obj -> obj.getLong("flowrunode.id")).collect(Collectors.toList());
        
        Set<Long> flowruprocIds = Arrays.asList(taskInfoObjs).stream().map(obj -> obj.getLong("flowruproc.id"))
                .collect(Collectors.toSet());

        // 获取流程下的节点得分
        QFilter ndrFilter = new QFilter("flowruproc", QCP.in, flowruprocIds);

        // Node results are fetched per process. The map built from them is keyed only by process
        // and node, so a later record for the same node replaces an earlier one.
        DynamicObject[] ndrRes = new ObjNodeResEntityService().query("actevalobj, flowruproc, flowrunode, sont", new QFilter[] {ndrFilter});

        // Only nodes that have results are counted when the column limit is derived below.
        Set<Long> flowrunodes = Arrays.stream(ndrRes).map(obj -> obj.getLong("flowrunode"))
                .collect(Collectors.toSet());

        // 要获取的最大索引 取流程下节点数与最大索引的最小值
        QFilter ruNodeFilter = new QFilter("flowruproc", QCP.in, flowruprocIds);
        ruNodeFilter.and(new QFilter("id", QCP.in, flowrunodes));
        DynamicObject[] flowrunodeArr = new FlowRuNodeEntityService().query("name, flowruproc, flownodedef, index",
                new QFilter[] {ruNodeFilter}, "index asc");

        // Groups the scored nodes by process, the same way queryEvalObjNodes does.
        Map<Long, List<DynamicObject>> groupByProcSumObjs = Arrays.stream(flowrunodeArr)
                .collect(Collectors.groupingBy(obj -> obj.getLong("flowruproc.id")));

        // 获取评估流程下节点的最小索引，作为展示节点得分的最大索引

        int maxIndex = Integer.MAX_VALUE;
        // 当处理的任务流程数大于实际的流程个数，认为任务起始节点
        if (taskIdList.size() > groupByProcSumObjs.size()) {
            // More tasks than processes with results means at least one process has no scored node
            // yet, so no score is shown for any of them. Example: three tasks with results in only
            // two processes → maxIndex 0.
            maxIndex = 0;
        } else {
            // Otherwise the same rule as in queryEvalObjNodes applies: for each process, take the
            // smaller of the highest scored index and the number of scored nodes, and keep the
            // minimum over all processes.
            for (Map.Entry<Long, List<DynamicObject>> groupByProcSumObj : groupByProcSumObjs.entrySet()) {
                List<DynamicObject> sumObjList = groupByProcSumObj.getValue();
                if (sumObjList == null || sumObjList.isEmpty()) {
                    continue;
                }
                List<Integer> indexList =
                        sumObjList.stream().map(obj -> obj.getInt("index")).collect(Collectors.toList());
                Optional<Integer> maxIndexOptional = indexList.stream().max(Integer::compareTo);
                if (maxIndexOptional.isPresent()) {
                    maxIndex = Math.min(maxIndex, maxIndexOptional.get());
                }
                maxIndex = Math.min(maxIndex, indexList.size());
            }
        }
        // The first task again fixes the activity and the current node index used by the scope
        // rules.
        DynamicObject flowruTaskObj = taskInfoObjs[0];
        int flowrunodeIndex = flowruTaskObj.getInt("flowrunode.index");
        QFilter activityFilter = new QFilter("id", QCP.equals, flowruTaskObj.getLong("activity"));
        DynamicObject activityObj = new AssessActivityEntityService().queryOne("assessform, processpermsetting ,dynamicpermission", new QFilter[] {activityFilter});
        
        long newProcPermId = activityObj.getLong("dynamicpermission.id");
        long flowNodeDefId = flowruTaskObj.getLong("flowrunode.flownodedef.id");

        // 获取过程权限配置的数据权限查看范围
        DynPermissionConfigService dynPermissionConfigService = new DynPermissionConfigService();
        DynamicPermissionConfigVO dynamicPermissions = dynPermissionConfigService
                .getDynamicPermissions(newProcPermId, Collections.singletonList(flowNodeDefId));
        boolean onlySelfNode = false;
        if (dynamicPermissions != null) {
            Map<Long, List<ScopeAreaEntry>> scopeAreaEntriesMap = dynamicPermissions.getScopeAreaEntriesMap();
            if (scopeAreaEntriesMap != null) {
                List<ScopeAreaEntry> scopeAreaEntries = scopeAreaEntriesMap.get(flowNodeDefId);
                if (CollectionUtils.isNotEmpty(scopeAreaEntries)) {
                    Map<Long, String> scoreContentIdNumberMap = queryIdNumberMap("epa_scorecontent");
                    Map<Long, String> scoreShowAreaIdNumberMap = queryIdNumberMap("epa_scoreshowarea");
                    for (ScopeAreaEntry scopeAreaEntry : scopeAreaEntries) {
                        Long scoreContentId = scopeAreaEntry.getScoreContentId();
                        Long scoreShowAreaId = scopeAreaEntry.getScoreShowAreaId();
                        String contentNumber = scoreContentIdNumberMap.get(scoreContentId);
                        if (!HRStringUtils.equals(contentNumber, ProcPermContentEnum.SUM.getCode())) {
                            continue;
                        }
                        String showareaNumber = scoreShowAreaIdNumberMap.get(scoreShowAreaId);
                        ProcPermScopeEnum procPermScope = ProcPermScopeEnum.get(showareaNumber);
                        // Same scope mapping as in queryEvalObjNodes. Only the first SUM entry
                        // counts, and SHOW_SELF turns every score off.
                        switch (procPermScope) {
                            case SHOW_SELF: // 查看本节点
                                maxIndex = 0;
                                break;
                            case SHOW_SELFNODE:
                                onlySelfNode = true;
                                // 只显示自己节点得分
                                maxIndex = maxIndex >= flowrunodeIndex ? 1 : 0;
                                break;
                            case SHOW_SELFANDPRE: // 查看本节点及前面节点：
                                maxIndex = maxIndex >= flowrunodeIndex ? flowrunodeIndex - 1 : maxIndex;
                                break;
                            case SHOW_PRE: // 查看本节点前面节点
                                maxIndex = Math.min(maxIndex, flowrunodeIndex);
                                break;
                            default:
                                break;
                        }
                        // 只取第一条综合得分的查看范围配置
                        break;
                    }
                }
            }
        }
        
        // 获取流程任务对应的流程下所有的节点
        List<Long> flowruprocIdList = Arrays.asList(taskInfoObjs).stream().map(task -> task.getLong("flowruproc.id"))
                .collect(Collectors.toList());
        // Loads every node of each process, scored or not, ordered by index; this list fixes the
        // order of the output scores.
        QFilter flowruprocFilter = new QFilter("flowruproc", QCP.in, flowruprocIdList);
        @SuppressWarnings("deprecation")
        DataSet nodeInfoSet = new FlowRuNodeEntityService().queryDataSet("pbs_flowrunode", "id, flowruproc, index",
                new QFilter[] {flowruprocFilter}, "index asc");
        // Builds a per-process list of node ids in ascending index order.
        Map<Long, List<Long>> flowruprocMap = new HashMap<>(10);
        for (Row row : nodeInfoSet) {
            Long flowruprocId = row.getLong("flowruproc");
            Long flowrunodeId = row.getLong("id");
            List<Long> flowrunodeList = flowruprocMap.get(flowruprocId);
            if (flowrunodeList == null) {
                flowrunodeList = new ArrayList<>(10);
            }
            flowrunodeList.add(flowrunodeId);
            flowruprocMap.put(flowruprocId, flowrunodeList);
        }
        // The DataSet is closed once it has been fully read.
        nodeInfoSet.close();

        Map<Long, Map<Long, BigDecimal>> ndrMap = new HashMap<>(16);
        // The limit is also capped by the total number of node results over all processes.
        // Example: a limit of 3 with only 2 result records gives 2.
        maxIndex = Math.min(ndrRes.length, maxIndex); // 要获取的索引
        if (ndrRes != null && ndrRes.length > 0) {
            for (int i = 0; i < ndrRes.length; i++) {
                DynamicObject ndrObj = ndrRes[i];
                Long actevalobjId = ndrObj.getLong("actevalobj");
                Long flowruprocId = ndrObj.getLong("flowruproc");
                Long flowrunodeId = ndrObj.getLong("flowrunode");
                BigDecimal sont = ndrObj.getBigDecimal("sont");
                Map<Long, BigDecimal> flowrunodeMap = ndrMap.get(flowruprocId);
                if (flowrunodeMap == null) {
                    flowrunodeMap = new HashMap<>(16);
                }
                
                // Under onlySelfNode, results for any node other than the selected tasks' current
                // nodes are dropped before the lists are built.
                if (onlySelfNode) {
                    if (currFlowrunodeIdList.contains(flowrunodeId)) {
                        flowrunodeMap.put(flowrunodeId, sont);
                        ndrMap.put(flowruprocId, flowrunodeMap);                        
                    }
                } else {
                    flowrunodeMap.put(flowrunodeId, sont);
                    ndrMap.put(flowruprocId, flowrunodeMap);
                }
            }
        }

        Map<Long, List<BigDecimal>> newNdrMap = new HashMap<>(16);
        // For each process, walks its nodes in index order and appends scores until maxIndex
        // values are collected. A node without a result takes no slot, and a process without
        // results still gets an empty list.
        for (Map.Entry<Long, List<Long>> flowruprocInfo : flowruprocMap.entrySet()) {
            Long flowruprocId = flowruprocInfo.getKey();
            List<Long> flowrunodeList = flowruprocInfo.getValue();
            List<BigDecimal> flowrunodeNdrList = new ArrayList<>(10);
            Map<Long, BigDecimal> ndrFlowRunodeMap = ndrMap.get(flowruprocId);
            for (Long flowrunodeId : flowrunodeList) {
                if (ndrFlowRunodeMap != null) {
                    BigDecimal sont = ndrFlowRunodeMap.get(flowrunodeId);
                    if (sont != null && flowrunodeNdrList.size() < maxIndex) {
                        // Rounds each score to numaccuracy places with the rounding mode that
                        // ScalaTypeEnum gives for the form's scaletype. Example: 85.456 with
                        // numaccuracy 2 keeps two decimals.
                        sont = sont.setScale(numaccuracy, ScalaTypeEnum.get(scaleType).getType());
                        flowrunodeNdrList.add(sont);
                    }
                }

            }
            newNdrMap.put(flowruprocId, flowrunodeNdrList);
        }

        return newNdrMap;
    }

    /**
     * 根据参评人员id获取综合信息
     * 
     * @param perffilesIdList
     * @return
     */
    public DynamicObject[] queryPerffileById(List<Long> perffilesIdList) {
        // Loads admin org and position with their sort codes, plus the employment-position person,
        // for the given performance files.
        QFilter perffileFilter = new QFilter("id", QCP.in, perffilesIdList);
        return new PerffileEntityService().query("adminorg, adminorg.sortcode, position, position.index, depemp, depemp.person",
                new QFilter[] {perffileFilter});
    }

    /**
     * 获取考评表单
     * 
     * @param taskId
     * @return
     */
    public DynamicObject queryAssessFormByTaskId(Long taskId) {
        // Three lookups, task → activity → assess form, returning the rounding, limit,
        // score-system and summary fields that the other methods read.
        QFilter taskFilter = new QFilter("id", QCP.equals, taskId);
        DynamicObject flowruTaskObj = new FlowRuTaskEntityService().queryOne("activity", new QFilter[] {taskFilter});
        // 获得活动实例
        QFilter activityFilter = new QFilter("id", QCP.equals, flowruTaskObj.getLong("activity"));
        DynamicObject activityObj = new AssessActivityEntityService().queryOne("assessform", new QFilter[] {activityFilter});

        Long assessFormId = activityObj.getLong("assessform.id");
        // 获得评估方案
        QFilter assessFormFilter = new QFilter("id", QCP.equals, assessFormId);
        // The field list includes scaletype and numaccuracy, which
        // queryObjNodeResRecordByTaskIdList needs for rounding.
        return new AssessFormEntityService().queryOne(
                "scaletype, allowexceedupper, allowexceedlower, limitmaxscore, limitminscore, scoresystem, evalway, numaccuracy, sumconf, sumperflevel ",
                new QFilter[] {assessFormFilter});
    }

    /**
     * 获取总评等级字段的值
     * 
     * @param perfLevelId
     * @return
     */
    public List<kd.bos.form.field.ComboItem> queryPerfLevelItemByRule(Long perfLevelId) {
        // Same mapping as queryPerfLevelByAssessForm (caption levelname, value seq, 0 gives an
        // empty list), but it builds the form-layer ComboItem type.
        List<kd.bos.form.field.ComboItem> comboItems = new ArrayList<>(10);
        if (perfLevelId == 0) {
            return comboItems;
        } else {
            DynamicObject perfLevelDy = new PerfLevelEntityService().queryOne(perfLevelId);
            DynamicObjectCollection levelConf = perfLevelDy.getDynamicObjectCollection("entryentity");
            for (DynamicObject level : levelConf) {
                kd.bos.form.field.ComboItem comboItem = new kd.bos.form.field.ComboItem();
                comboItem.setCaption(new LocaleString(level.getString("levelname")));
                comboItem.setValue(level.getString("seq"));
                comboItems.add(comboItem);
            }
            return comboItems;
        }
    }

    /**
     * 获取任务信息
     * @param taskId
     * @return
     */
    public DynamicObject queryTaskInfoById(Long taskId) {
        // 根据实例id查询该流程任务信息
        QFilter taskFilter = new QFilter("id", QCP.equals, taskId);
        // Reads the task's status, handler, node name, weight and cross-node flag, and its role
        // with the role name.
        return new FlowRuTaskEntityService().queryOne("taskstatus, handler, flowrunode, flowrunode.name, flowrunode.nodeweight, flowrunode.iscrossnode,"
                + "flowrurole, flowrurole.name", new QFilter[] {taskFilter});
    }
    
    /**
     * 根据任务id查询节点角色配置
     * @param taskId
     * @return
     */
    public NodeRoleConfigBo queryNodeRoleConfigByTask(Long taskId) {
        // A null or zero task id returns null without any query. Otherwise the task's definition
        // role is loaded and its confjson is deserialized into a NodeRoleConfigBo.
        if (null == taskId || taskId == 0) {
            return null;
        }
        DynamicObject taskDy = queryTaskInfoById(taskId);
        long flowDefRoleId = taskDy.getLong("flowrurole.flowdefrole.id");
        DynamicObject flowDefRole = new FlowDefRoleEntityService().queryOne(flowDefRoleId);
        String confJson = flowDefRole.getString("confjson");
        return (NodeRoleConfigBo) SerializationUtils.fromJsonString(confJson, NodeRoleConfigBo.class);
    }
    
    /**
     * Loads one score system by primary key.
     */
    public DynamicObject queryScoreSystemById(Long scoresystemId) {
        // 查询评分体系 
        return new ScoreSystemEntityService().queryOne(scoresystemId);
    }
    

	/**
	 * Turns a summary score into the seq of a summary level entry, using the form's score system
	 * and its summary performance level scheme.
	 */
	public String calculateLevel(Long assessFormId, BigDecimal ose) {
		// Returns "" when the score is null or the form has no score system or no summary level
		// scheme.
		DynamicObject assessFormDy = new AssessFormEntityService().queryAssessForm(assessFormId);
		// 根据得分换算
		if (ose == null || assessFormDy.getDynamicObject("scoresystem") == null
				|| assessFormDy.getDynamicObject("sumperflevel") == null) {
			return "";
		}

		// Both ids come from the referenced objects' primary keys and are cast to Long.
		Long scoreSystemId = (Long) assessFormDy.getDynamicObject("scoresystem").getPkValue();
		Long sumPerfLevelId = (Long) assessFormDy.getDynamicObject("sumperflevel").getPkValue();
		// 由总评绩效等级配置转化
		DynamicObject sumPerfLevel = new PerfLevelEntityService().loadSingle(sumPerfLevelId);

		// 获取该分数所在等级
		DynamicObjectCollection scoreMapEntry = sumPerfLevel.getDynamicObjectCollection("scoremapentryentity");
		// Picks the first score-map entry whose score system matches the form's; later matching
		// entries are ignored.
		DynamicObject scoreMapDy = scoreMapEntry.stream()
				.filter(scoreMap -> scoreMap.getLong("scoresystem.id") == scoreSystemId.longValue()).findFirst()
				.orElse(null);
		// With no mapping for this score system the method returns null rather than "", so callers
		// see two different empty results.
		if (scoreMapDy == null) {
			LOG.error("Unable to find score system mapping for performance level, scoreSystemId[{}], sumPerfLevelId[{}]",
					scoreSystemId, sumPerfLevelId);
			return null;
		}

		// A mapping type of "20" is logged as unsupported and returns "" without looking at any
		// ranges.
		String levelScoreMap = scoreMapDy.getString("levelscoremap");
		if (HRStringUtils.equals(levelScoreMap, "20")) {
			LOG.error("Mapping by default is not supported");
			return "";
		}

		// 获取分数所属等级
		DynamicObjectCollection scoreLevelMapEntry = scoreMapDy.getDynamicObjectCollection("scoresubentryentity");
		// Range entries are checked in stored order and the first one whose bounds both hold wins,
		// so overlapping ranges resolve to the earlier entry.
		for (DynamicObject scoreLevelMap : scoreLevelMapEntry) {
			BigDecimal maxScore = scoreLevelMap.getBigDecimal("maxscore");
			String scoreMaxOperation = scoreLevelMap.getString("scoremaxoperation");
			String scoreMinOperation = scoreLevelMap.getString("scoreminoperation");
			BigDecimal minScore = scoreLevelMap.getBigDecimal("minscore");

			// 得分不超过最大值
			boolean maxCompare = true;
			// A null or zero max counts as no upper bound. Operation "10" needs ose strictly below
			// the max, "20" also accepts equality, and any other code leaves the check passing.
			if (maxScore != null && maxScore.compareTo(BigDecimal.ZERO) != 0) {
				if (HRStringUtils.equals(scoreMaxOperation, "10")) {
					maxCompare = maxScore.compareTo(ose) > 0 ? true : false;
				} else if (HRStringUtils.equals(scoreMaxOperation, "20")) {
					maxCompare = maxScore.compareTo(ose) >= 0 ? true : false;
				}
			}

			// 得分不低于最小值
			boolean minCompare = true;
			// The lower bound works the same way. Example: ose 85 against an entry with max 90 and
			// operation "20" and min 80 and operation "10" passes both checks (90 ≥ 85, 85 > 80),
			// so that entry's seq is returned. ose 80 fails the strict lower check and moves on to
			// the next entry.
			if (minScore != null && minScore.compareTo(BigDecimal.ZERO) != 0) {
				if (HRStringUtils.equals(scoreMinOperation, "10")) {
					minCompare = ose.compareTo(minScore) > 0 ? true : false;
				} else if (HRStringUtils.equals(scoreMinOperation, "20")) {
					minCompare = ose.compareTo(minScore) >= 0 ? true : false;
				}
			}

			if (maxCompare && minCompare) {
				return scoreLevelMap.getString("seq");
			}
		}

		// No entry matched, so the result is an empty level.
		return "";
	}

   /**
    * Finds the last task of the preceding roles that have isgradenext set, whose level passes to
    * this task. Returns null for a null id, for the first role of the first node, or when no
    * qualifying role or task exists.
    */
   public Long queryPreRoleLastTaskOfNextGrade(Long taskId) {
        if (taskId == null) {
            return null;
        }
        // This check loads the task itself; the task is loaded again just below to read its role.
        boolean isFirstNodeAndRole = queryIsFirstNodeAndRole(taskId); 
        if (isFirstNodeAndRole) {
            return null;  // 默认该节点只有一个角色
        }
        // Earlier roles in the same node take precedence; the previous node's roles are used only
        // when there are none.
        DynamicObject taskObj = new FlowRunSupDomainService().queryTaskByPk(taskId);
        long flowRuRoleId = taskObj.getLong("flowrurole.id");

        // 查询该角色前面有没有角色
        DynamicObject[] roles = queryLessThanRoleSortRoles(flowRuRoleId);
        // Only the roles that share the reference turnoversort are considered, so roles further
        // back in the same node are not searched.
        if (roles != null && roles.length != 0) {
            // 同节点角色可能对应多个定义
            Map<Long, Long> sortRoleDefMap = getMaxOverSortRoleMap(roles);
            return getNextGradleLastTaskId(sortRoleDefMap);
        }

        // 有前面节点 取前面节点的角色
        Map<Long, Long> roleMap = queryPreNodeLastRoleMap(taskId);
        
        return getNextGradleLastTaskId(roleMap);
    }

    /**
     * A task that cannot be found counts as first. Any earlier role means it is not first.
     * Otherwise the answer is whether the task's node is the process's first node.
     */
    public boolean queryIsFirstNodeAndRole(Long taskId) {
        DynamicObject taskObj = new FlowRunSupDomainService().queryTaskByPk(taskId);
        if (taskObj == null) {
            return true; // 没有角色 本身就是第一个节点
        }
        long flowRuRoleId = taskObj.getLong("flowrurole.id");
        // 查询该角色前面有没有角色
        DynamicObject[] roles = queryLessThanRoleSortRoles(flowRuRoleId);
        if (roles != null && roles.length > 0) {
            return false; // 有前面角色 返回
        }
        return new FlowRunSupDomainService().queryIsFirstNode(taskId);
    }

    /**
     * Delegates to FlowRunSupDomainService. Callers treat a non-empty result as "earlier roles
     * exist for this role" and read turnoversort, flowdefrole, id and iscrossrole from the rows.
     */
    public DynamicObject[] queryLessThanRoleSortRoles(Long flowRuRoleId) {
        return new FlowRunSupDomainService().queryLessThanRoleSortRoles(flowRuRoleId); 
    }
    
    /**
     * Returns the previous node's last roles as definition role id → run role id, the same shape
     * that getMaxOverSortRoleMap builds.
     */
    public Map<Long, Long> queryPreNodeLastRoleMap(Long taskId) {
    	Map<Long, Long> roleDefMap = new FlowRunSupDomainService().queryPreNodeLastRoleMap(taskId);
        return roleDefMap;
    }    
    
    /**
     * Keeps the run roles whose node role config has isgradenext set; null counts as false.
     * Example: with {d1→r1, d2→r2} and only d2 flagged, the list is [r2]. Returns the last task
     * among those roles, or null when the list is empty.
     */
    private Long getNextGradleLastTaskId(Map<Long, Long> sortRoleDefMap) {
        Set<Long> defRoleIdSet = sortRoleDefMap.keySet();
        List<Long> nextRuRoleIdList = new ArrayList<>(10);
        // Configs are looked up by definition role id, and the map converts each flagged
        // definition back to its run role.
        Map<Long, NodeRoleConfigBo> roleConfigBoMap = new FlowRunSupDomainService().queryNodeRoleConfigByTask(defRoleIdSet);
        if (roleConfigBoMap != null) {
            Iterator<Map.Entry<Long, NodeRoleConfigBo>> iterator = roleConfigBoMap.entrySet().iterator();
            while (iterator.hasNext()) {
                Map.Entry<Long, NodeRoleConfigBo> next = iterator.next();
                if (next == null) {
                    continue;
                }
                
                NodeRoleConfigBo roleConfigBo = next.getValue();
                if (roleConfigBo == null) {
                    continue;
                }
                
                Boolean isScoreNext = roleConfigBo.getIsgradenext();
                if (isScoreNext != null && isScoreNext) {
                    Long ruRoleId = sortRoleDefMap.get(next.getKey());
                    if (ruRoleId != null) {
                        nextRuRoleIdList.add(ruRoleId);
                    }
                    
                }
            }
        }
        
        Long lastTaskIdOfFinish =queryLastTaskIdByRoleIds(nextRuRoleIdList);
        return lastTaskIdOfFinish;
    }
    
    /**
     * The first non-null role sets the reference turnoversort, and every role with that same value
     * is kept, keyed by definition role id. Example: sorts [5, 5, 3] keep the first two. The
     * result therefore depends on the order in which queryLessThanRoleSortRoles returns the roles.
     */
    private Map<Long, Long> getMaxOverSortRoleMap(DynamicObject[] roles) {
        Map<Long, Long> ruRoleMap = new HashMap<>(16);
        DynamicObject maxSortRole = null;
        for (DynamicObject role : roles) {
            if (role == null) {
                continue;
            }
            if (maxSortRole == null) {
                maxSortRole = role;
            }
            int turnOverSort = role.getInt("turnoversort");
            int maxTurnOverSort = maxSortRole.getInt("turnoversort");
            if (maxTurnOverSort == turnOverSort) {
                ruRoleMap.put(role.getLong("flowdefrole.id"), role.getLong("id"));
            }
        }
        return ruRoleMap;
    }
    
    /**
     * Null or empty input returns null without a query; otherwise returns the id of the task that
     * queryLastTaskByRoleIds picks, or null if there is none.
     */
    public Long queryLastTaskIdByRoleIds(List<Long> ruRoleIds) {
        if (ruRoleIds == null || ruRoleIds.isEmpty()) {
            return null;
        }
        DynamicObject taskObj = new FlowRunSupDomainService().queryLastTaskByRoleIds(ruRoleIds);
        if (taskObj == null) {
            return null;
        }
        return taskObj.getLong("id");
    }

    /**
     * Reads the single summary record stored for a task, or whatever queryOne returns when the
     * task has none.
     */
    public DynamicObject querySumAreaEvalRecord(Long taskId) {
        QFilter sumareaFilter = new QFilter("flowrutask", QCP.equals, taskId);
        return new ObjSumAreaRecordEntityService().queryOne(
                "actevalobj, ose, ole, eval, modifytime", sumareaFilter);
    }
    
    /**
     * Same walk as queryPreRoleLastTaskOfNextGrade, but roles qualify through isevaluatenext,
     * which governs passing on the comment.
     */
    public Long queryPreRoleLastTaskOfNextEval(Long taskId) {
        if (taskId == null) {
            return null;
        }
        boolean isFirstNodeAndRole = queryIsFirstNodeAndRole(taskId); 
        if (isFirstNodeAndRole) {
            return null;  // 默认该节点只有一个角色
        }
        DynamicObject taskObj = new FlowRunSupDomainService().queryTaskByPk(taskId);
        long flowRuRoleId = taskObj.getLong("flowrurole.id");

        // 查询该角色前面有没有角色
        DynamicObject[] roles = queryLessThanRoleSortRoles(flowRuRoleId);
        if (roles != null && roles.length != 0) {
            // 同节点角色可能对应多个定义
            Map<Long, Long> sortRoleDefMap = getMaxOverSortRoleMap(roles);
            return getNextEvalLastTaskId(sortRoleDefMap);
        }

        // 有前面节点 取前面节点的角色
        Map<Long, Long> roleMap = queryPreNodeLastRoleMap(taskId);
        
        return getNextEvalLastTaskId(roleMap);
    }
    
    /**
     * Same selection as getNextGradleLastTaskId, except a role qualifies when isevaluatenext is
     * set; a null flag counts as false.
     */
    private Long getNextEvalLastTaskId(Map<Long, Long> sortRoleDefMap) {
        Set<Long> defRoleIdSet = sortRoleDefMap.keySet();
        List<Long> nextRuRoleIdList = new ArrayList<>(10);
        Map<Long, NodeRoleConfigBo> roleConfigBoMap = new FlowRunSupDomainService().queryNodeRoleConfigByTask(defRoleIdSet);
        if (roleConfigBoMap != null) {
            Iterator<Map.Entry<Long, NodeRoleConfigBo>> iterator = roleConfigBoMap.entrySet().iterator();
            while (iterator.hasNext()) {
                Map.Entry<Long, NodeRoleConfigBo> next = iterator.next();
                if (next == null) {
                    continue;
                }
                
                NodeRoleConfigBo roleConfigBo = next.getValue();
                if (roleConfigBo == null) {
                    continue;
                }
                
                Boolean isNext = roleConfigBo.getIsevaluatenext();
                if (isNext != null && isNext) {
                    Long ruRoleId = sortRoleDefMap.get(next.getKey());
                    if (ruRoleId != null) {
                        nextRuRoleIdList.add(ruRoleId);
                    }
                    
                }
            }
        }
        
        Long lastTaskIdOfFinish =queryLastTaskIdByRoleIds(nextRuRoleIdList);
        return lastTaskIdOfFinish;
    }

    /**
     * Processes the tasks one at a time in list order with a new service each time. An exception
     * from one task propagates and leaves the remaining tasks unprocessed.
     */
    public void processTask(List<Long> taskList) {
        for (Long taskId : taskList) {
            new FlowRuProcDomainService().processTask(taskId);
        }
    }

    /**
     * 获取综合评估的计算规则的配置
     * 
     * @param taskId
     * @return
     */
    public Map<String, DynamicObject> querySumConfigByTaskId(Long taskId) {
        // Returns the task's summary-config entries keyed by area field number; when numbers
        // repeat, the later entry is kept.
        DynamicObject assessFormObj = queryAssessFormByTaskId(taskId);
        Long sumConfIdId = assessFormObj.getLong("sumconf");
        DynamicObject sumConfObj = new SumConfigEntityService().queryOne(sumConfIdId);
        DynamicObjectCollection filedEntry = sumConfObj.getDynamicObjectCollection("entryentity");
        Map<String, DynamicObject> fieldMap =
                filedEntry.stream().collect(Collectors.toMap(filedInfo -> filedInfo.getDynamicObject("areafield")
                        .getString("number"), Function.identity(), (v1, v2) -> v2));
        return fieldMap;
    }


    /**
     * 获取综合得分是否必输的map
     * 
     * @param taskId
     * @return
     */
    public Map<String, Boolean> querySumMustInputMap(Long taskId) {
        // Returns the must-input flag for ose, ole and eval. A field is required only when the
        // node's permission shows it and marks it must-input; ole also needs an ole entry in the
        // summary config. Fields without any permission get false, so all three keys are always
        // present.
        Map<String, Boolean> sumMustInput = new HashMap<>(16);
        QFilter taskFilter = new QFilter("id", QCP.equals, taskId);
        DynamicObject flowruTaskObj =
                new FlowRuTaskEntityService().queryOne("activity, flowrunode", new QFilter[] {taskFilter});
        QFilter activityFilter = new QFilter("id", QCP.equals, flowruTaskObj.getLong("activity"));
        DynamicObject activityObj = new AssessActivityEntityService().queryOne("assessform, dynamicpermission",
                new QFilter[] {activityFilter});
        Long assessFormId = activityObj.getLong("assessform.id");

        QFilter assessFormFilter = new QFilter("id", QCP.equals, assessFormId);
        DynamicObject assessFormObj = new AssessFormEntityService()
                .queryOne("evalway, numaccuracy, sumconf, sumperflevel ", new QFilter[] {assessFormFilter});
        Long sumConfIdId = assessFormObj.getLong("sumconf");
        DynamicObject sumConfObj = new SumConfigEntityService().queryOne(sumConfIdId);
        DynamicObjectCollection filedEntry = sumConfObj.getDynamicObjectCollection("entryentity");
        Map<String, DynamicObject> fieldMap =
                filedEntry.stream().collect(Collectors.toMap(filedInfo -> filedInfo.getDynamicObject("areafield")
                        .getString("number"), Function.identity(), (v1, v2) -> v2));
        EvalWayEnum.getEvalWay(assessFormObj.getString("evalway")); // 评估方式

        QFilter flowrunodeFilter = new QFilter("id", QCP.equals, flowruTaskObj.getLong("flowrunode.id"));
        DynamicObject flowrunodeObj =
                new FlowRuNodeEntityService().queryOne("name, flownodedef, index", new QFilter[] {flowrunodeFilter});
        new FlowRunSupDomainService().queryNodeRoleConfigByTask(taskId);
        long newProcPermId = activityObj.getLong("dynamicpermission.id");
        long flowNodeDefId = flowrunodeObj.getLong("flownodedef.id");
        // Same permission source as querySumConf: only area fields of this summary config in a
        // visible content area for the node.
        Map<Long, Map<String, Boolean>> areaFieldPermMap = getAreaFieldPermMap(sumConfIdId, newProcPermId, flowNodeDefId);

        // 获取当前节点配置的过程权限
        if (areaFieldPermMap != null) {
            Set<Long> areaFieldIdSet = areaFieldPermMap.keySet();
            QFilter filter = new QFilter("id", QCP.in, areaFieldIdSet);
            DynamicObject[] fieldArr =
                    new AreaFieldEntityService().queryOriginalArray("id,number", new QFilter[] {filter});
            if (fieldArr != null) {
                for (DynamicObject fieldDy : fieldArr) {
                    if (fieldDy == null) {
                        continue;
                    }
                    String number = fieldDy.getString("number");
                    long areaFieldId = fieldDy.getLong("id");
                    Map<String, Boolean> procPermObj = areaFieldPermMap.get(areaFieldId);
                    // fieldArr is queried by the map's own keys, so procPermObj is found, and
                    // getProcPermItemMap has already replaced null flags with FALSE.
                    Boolean fielddisplayitem = procPermObj.get("fielddisplayitem");
                    Boolean fieldmustinputitem = procPermObj.get("fieldmustinputitem");
                    Boolean fieldmodifyitem = procPermObj.get("fieldmodifyitem");
                    // A hidden field is never required. Example: display false with must-input
                    // true still gives false.
                    switch (number) {
                        case "ose":
                            if (fielddisplayitem) {
                                sumMustInput.put("ose", fieldmustinputitem);
                            } else {
                                sumMustInput.put("ose", false);
                            }
                            break;
                        case "ole":
                            if (fielddisplayitem) {
                                DynamicObject oleObj = fieldMap.get("ole");
                                if (oleObj != null) {
                                    if (fielddisplayitem) {
                                        sumMustInput.put("ole", fieldmustinputitem);
                                    } else {
                                        sumMustInput.put("ole", false);
                                    }
                                } else {
                                    // 删除总评等级字段
                                    sumMustInput.put("ole", false);
                                }
                            } else {
                                sumMustInput.put("ole", false);
                            }
                            break;
                        case "eval":
                            if (fielddisplayitem) {
                                sumMustInput.put("eval", fieldmustinputitem);
                            } else {
                                sumMustInput.put("eval", false);
                            }
                            break;
                        default:
                            // do noting;
                            break;
                    }
                }
            }
        }
        // Missing keys default to false so callers can read all three without null checks.
        if (!sumMustInput.containsKey("ose")) {
            sumMustInput.put("ose", false);
        }
        if (!sumMustInput.containsKey("ole")) {
            sumMustInput.put("ole", false);
        }
        if (!sumMustInput.containsKey("eval")) {
            sumMustInput.put("eval", false);
        }
        return sumMustInput;
    }

    /**
     * 获取综合得分的权限查看权限
     * 
     * @param taskId
     * @return
     */
    public Map<String, Object> querySumPermMap(Long taskId) {
        // Resolves the task's node and activity and returns the ose, ole and eval flag maps that
        // genSumPermMap fills.
        Map<String, Object> sumPermMap = new HashMap<>(16);
        QFilter taskFilter = new QFilter("id", QCP.equals, taskId);
        DynamicObject flowruTaskObj =
                new FlowRuTaskEntityService().queryOne("activity, flowrunode", new QFilter[] {taskFilter});
        Long flowrunodeId = flowruTaskObj.getLong("flowrunode.id");
        Long activityId = flowruTaskObj.getLong("activity");
        genSumPermMap(sumPermMap, flowrunodeId, activityId);
        return sumPermMap;
    }

    /**
     * Fills the caller's map with one flag map for each of ose, ole and eval for the node's
     * definition. Each flag map holds fielddisplayitem, fieldmustinputitem and fieldmodifyitem.
     */
    private void genSumPermMap(Map<String, Object> sumPermMap, Long flowrunodeId, Long activityId) {
        QFilter flowrunodeFilter = new QFilter("id", QCP.equals, flowrunodeId);
        DynamicObject flowrunodeObj = new FlowRuNodeEntityService().queryOne("name,activity.id, flownodedef, index", new QFilter[] {flowrunodeFilter});

        // An activityId of 0, which the one-argument querySumMapByRunnode passes, means the
        // activity is taken from the node itself.
        if (activityId == 0) {
            activityId = flowrunodeObj.getLong("activity");
        }

        QFilter activityFilter = new QFilter("id", QCP.equals, activityId);
        DynamicObject activityObj = new AssessActivityEntityService().queryOne("assessform, processpermsetting, dynamicpermission", new QFilter[] {activityFilter});
        Long assessFormId = activityObj.getLong("assessform.id");
        QFilter assessFormFilter = new QFilter("id", QCP.equals, assessFormId);
        DynamicObject assessFormObj = new AssessFormEntityService().queryOne("evalway, numaccuracy, sumconf, sumperflevel ", new QFilter[] {assessFormFilter});
        Long sumConfIdId = assessFormObj.getLong("sumconf");
        DynamicObject sumConfObj = new SumConfigEntityService().queryOne(sumConfIdId);
        DynamicObjectCollection filedEntry = sumConfObj.getDynamicObjectCollection("entryentity");
        Map<String, DynamicObject> fieldMap =
                filedEntry.stream().collect(Collectors.toMap(filedInfo -> filedInfo.getDynamicObject("areafield")
                        .getString("number"), Function.identity(), (v1, v2) -> v2));
        EvalWayEnum.getEvalWay(assessFormObj.getString("evalway")); // 评估方式
        long newProcPermId = activityObj.getLong("dynamicpermission.id");
        long flowNodeDefId = flowrunodeObj.getLong("flownodedef.id");
        // Only area fields of this activity's summary config in a content area that is visible for
        // the node definition get entries here.
        Map<Long, Map<String, Boolean>> areaFieldPermMap = getAreaFieldPermMap(sumConfIdId, newProcPermId, flowNodeDefId);
        // 获取当前节点配置的过程权限
        if (areaFieldPermMap != null) {
            Set<Long> areaFieldIdSet = areaFieldPermMap.keySet();
            QFilter filter = new QFilter("id", QCP.in, areaFieldIdSet);
            DynamicObject[] fieldArr =
                    new AreaFieldEntityService().queryOriginalArray("id,number", new QFilter[] {filter});
            if (fieldArr != null) {
                for (DynamicObject fieldDy : fieldArr) {
                    if (fieldDy == null) {
                        continue;
                    }
                    String number = fieldDy.getString("number");
                    long areaFieldId = fieldDy.getLong("id");
                    Map<String, Boolean> procPermObj = areaFieldPermMap.get(areaFieldId);
                    Boolean fielddisplayitem = procPermObj.get("fielddisplayitem");
                    Boolean fieldmustinputitem = procPermObj.get("fieldmustinputitem");
                    Boolean fieldmodifyitem = procPermObj.get("fieldmodifyitem");
                    switch (number) {
                        case "ose":
                            Map<String, Boolean> oseMap = new HashMap<>(16);
                            oseMap.put("fielddisplayitem", fielddisplayitem);
                            // Must-input is forced to FALSE when the field is hidden. Example:
                            // display false and must-input true → FALSE. Display and modify are
                            // copied unchanged.
                            oseMap.put("fieldmustinputitem", Boolean.TRUE.equals(fielddisplayitem) ? fieldmustinputitem : Boolean.FALSE);
                            oseMap.put("fieldmodifyitem", fieldmodifyitem);
                            sumPermMap.put("ose", oseMap);
                            break;
                        case "ole":
                            Map<String, Boolean> oleMap = new HashMap<>(16);
                            oleMap.put("fielddisplayitem", fielddisplayitem);
                            // For the level, must-input also needs an ole entry in the summary
                            // config; otherwise it is FALSE even when the field is displayed.
                            oleMap.put("fieldmustinputitem", (Boolean.TRUE.equals(fielddisplayitem) && fieldMap.get("ole") != null) ? fieldmustinputitem : Boolean.FALSE);
                            oleMap.put("fieldmodifyitem", fieldmodifyitem);
                            sumPermMap.put("ole", oleMap);
                            break;
                        case "eval":
                            Map<String, Boolean> evalMap = new HashMap<>(16);
                            evalMap.put("fielddisplayitem", fielddisplayitem);
                            evalMap.put("fieldmustinputitem", Boolean.TRUE.equals(fielddisplayitem) ? fieldmustinputitem : Boolean.FALSE);
                            evalMap.put("fieldmodifyitem", fieldmodifyitem);
                            sumPermMap.put("eval", evalMap);
                            break;
                        default:
                            break;
                    }
                }
            }
        }
        // Any field without a permission entry gets all three flags false, so the map always holds
        // ose, ole and eval; queryEvalObjNodes reads "ose" relying on this.
        if (!sumPermMap.containsKey("ose")) {
            Map<String, Boolean> oseMap = new HashMap<>(16);
            oseMap.put("fielddisplayitem", false);
            oseMap.put("fieldmustinputitem", false);
            oseMap.put("fieldmodifyitem", false);
            sumPermMap.put("ose", oseMap);
        }
        if (!sumPermMap.containsKey("ole")) {
            Map<String, Boolean> oleMap = new HashMap<>(16);
            oleMap.put("fielddisplayitem", false);
            oleMap.put("fieldmustinputitem", false);
            oleMap.put("fieldmodifyitem", false);
            sumPermMap.put("ole", oleMap);
        }
        if (!sumPermMap.containsKey("eval")) {
            Map<String, Boolean> evalMap = new HashMap<>(16);
            evalMap.put("fielddisplayitem", false);
            evalMap.put("fieldmustinputitem", false);
            evalMap.put("fieldmodifyitem", false);
            sumPermMap.put("eval", evalMap);
        }
    }

    /**
     * Derives the activity from the node, which lets callers that have only a node id build the
     * summary permission map.
     */
    public Map<String, Object> querySumMapByRunnode(Long flowrunodeId) {
        Map<String, Object> sumPermMap = new HashMap<>(16);
        genSumPermMap(sumPermMap, flowrunodeId, 0L);
        return sumPermMap;
    }

    /**
     * Uses the given activity; passing 0 falls back to the node's own activity, as in the
     * single-argument form.
     */
    public Map<String, Object> querySumMapByRunnode(Long flowrunodeId, Long activityId) {
        Map<String, Object> sumPermMap = new HashMap<>(16);
        genSumPermMap(sumPermMap, flowrunodeId, activityId);
        return sumPermMap;
    }

    /**
     * 获取评估的结果过程权限设置的字段名称
     * 
     * @param taskId
     * @return
     */
    public Map<String, String> querySumCustNameMap(Long taskId) {
        // Returns the custom display names of the summary fields from the summary config. A field
        // that is missing, or that HRObjectUtils.isEmpty treats as empty, maps to "".
        Map<String, String> sumCustNameMap = new HashMap<>(16);
        QFilter taskFilter = new QFilter("id", QCP.equals, taskId);
        DynamicObject flowruTaskObj =
                new FlowRuTaskEntityService().queryOne("activity, flowrunode", new QFilter[] {taskFilter});
        QFilter activityFilter = new QFilter("id", QCP.equals, flowruTaskObj.getLong("activity"));
        DynamicObject activityObj = new AssessActivityEntityService()
                .queryOne("assessform, processpermsetting, dynamicpermission", new QFilter[] {activityFilter});
        Long assessFormId = activityObj.getLong("assessform.id");
        QFilter assessFormFilter = new QFilter("id", QCP.equals, assessFormId);
        DynamicObject assessFormObj = new AssessFormEntityService()
                .queryOne("evalway, numaccuracy, sumconf, sumperflevel ", new QFilter[] {assessFormFilter});

        // 根据过程权限的综合得分配置，获取权限
        Long sumConfIdId = assessFormObj.getLong("sumconf");
        DynamicObject sumConfObj = new SumConfigEntityService().queryOne(sumConfIdId);
        DynamicObjectCollection filedEntry = sumConfObj.getDynamicObjectCollection("entryentity");
        Map<String, DynamicObject> fieldMap =
                filedEntry.stream().collect(Collectors.toMap(filedInfo -> filedInfo.getDynamicObject("areafield")
                        .getString("number"), Function.identity(), (v1, v2) -> v2));
        DynamicObject ose = fieldMap.get("ose");
        if (HRObjectUtils.isEmpty(ose)) {
            sumCustNameMap.put("ose", "");
        } else {
            sumCustNameMap.put("ose", ose.getString("fieldcustname"));
        }

        DynamicObject ole = fieldMap.get("ole");
        if (HRObjectUtils.isEmpty(ole)) {
            sumCustNameMap.put("ole", "");
        } else {
            sumCustNameMap.put("ole", ole.getString("fieldcustname"));
        }
        DynamicObject eval = fieldMap.get("eval");
        if (HRObjectUtils.isEmpty(eval)) {
            sumCustNameMap.put("eval", "");
        } else {
            sumCustNameMap.put("eval", eval.getString("fieldcustname"));
        }
        return sumCustNameMap;
    }

    /**
     * 判断任务前面角色之前的节点是否是跨节点
     * @param taskId
     * @return
     */
    public Boolean isCrossNodeOfPreRole(Long taskId) {
        // Tells whether the step just before this task's role is marked cross: an earlier role in
        // the same node, or else the previous node. A task that cannot be found gives false.
        DynamicObject taskObj = new FlowRunSupDomainService().queryTaskByPk(taskId);
        if (taskObj == null) {
            return false;
        }
        long flowRuRoleId = taskObj.getLong("flowrurole.id");
        // 查询该角色前面有没有角色
        DynamicObject[] roles = queryLessThanRoleSortRoles(flowRuRoleId);
        if (roles != null && roles.length > 0) {
            for (DynamicObject role : roles) {
                if (role == null) {
                    continue;
                }
                // Returns the iscrossrole flag of the first non-null earlier role; the loop stops
                // there.
                return role.getBoolean("iscrossrole"); 
            }
        } else {
            long procId = taskObj.getLong("flowruproc.id");
            int index = taskObj.getInt("flowrunode.index");
            // On node index 1 there is no previous node, so the current node's own iscrossnode
            // flag is returned; otherwise it is the flag of the node with index − 1 in the same
            // process.
            if (index == 1) {
                long ruNodeId = taskObj.getLong("flowrunode.id");
                DynamicObject ruNodeDy =  new FlowRuNodeEntityService().queryRuNodeByPk(ruNodeId);
                if (ruNodeDy != null) {
                    return ruNodeDy.getBoolean("iscrossnode");
                }
            } else {
                DynamicObject ruNodeDy = new FlowRuNodeEntityService().queryRuNodeByIndex(procId, index - 1);
                if (ruNodeDy != null) {
                    return ruNodeDy.getBoolean("iscrossnode");
                }
            }
        }
        return false;
    }


    /**
     * 是否是节点的首个角色
     * @param taskId
     * @return
     */
    public Boolean isFirstNodeAndRole(Long taskId) {
        // Same decision as queryIsFirstNodeAndRole, returned as a boxed Boolean.
        DynamicObject taskObj = new FlowRunSupDomainService().queryTaskByPk(taskId);
        if (taskObj == null) {
            return true; // 没有角色 本身就是第一个节点
        }
        long flowRuRoleId = taskObj.getLong("flowrurole.id");
        // 查询该角色前面有没有角色
        DynamicObject[] roles = queryLessThanRoleSortRoles(flowRuRoleId);
        if (roles != null && roles.length > 0) {
            return false; // 有前面角色 返回
        }
        return new FlowRunSupDomainService().queryIsFirstNode(taskId);
    } 
    
    /**
     * 获取任务的状态集合
     * @param selectedTaskIdList
     * @return
     */
    public Map<Long, String> queryTaskStatusMap(List<Long> selectedTaskIdList) {
        // Null or empty input returns an empty map without a query; ids with no matching task are
        // simply absent from the result.
        Map<Long, String> taskStatusMap = new HashMap<>(16);
        if (selectedTaskIdList == null || selectedTaskIdList.isEmpty()) {
            return taskStatusMap;
        }
        QFilter filter = new QFilter("id", QCP.in, selectedTaskIdList);
        DynamicObject[] taskObjs = new FlowRuTaskEntityService().query("taskstatus", new QFilter[] {filter});
        taskStatusMap =
                Arrays.asList(taskObjs).stream().collect(Collectors.toMap(x -> x.getLong("id"), y -> y.getString("taskstatus"), (v1, v2) -> v2)); 
        return taskStatusMap; 
    }
    
    /**
     * 检查任务信息
     */
    public Pair<Boolean, String> checkTaskInfo(Long taskId) {
       if (StringUtils.isEmpty(String.valueOf(taskId))) {
           return new Pair<>(Boolean.FALSE, 
                   ResManager.loadKDString("任务信息不存在", "ActEvalObjOverallDomainService_1",
                           "opmc-epa-business"));
       }
       // A task counts as missing both when it cannot be found and when its handler is not the
       // current user, so other users get the same "does not exist" message.
       DynamicObject taskDy = new FlowRunSupDomainService().queryTaskByPk(taskId);
       long userId = RequestContext.get().getCurrUserId();
       
       if (ObjectUtils.isEmpty(taskDy) || (userId != taskDy.getLong("handler.id"))) {
           return new Pair<>(Boolean.FALSE,
                   ResManager.loadKDString("任务信息不存在", "ActEvalObjOverallDomainService_1",
                           "opmc-epa-business"));
       }
       
       // The checks run in order. A stopped process returns a message naming its status text, and
       // a deprecated process returns the invalid-task message.
       String flowStatus = taskDy.getString("flowruproc.procstatus");
      if (StringUtils.equals(flowStatus, FlowRuProcStatusEnum.STOP.getCode())) {
          return new Pair<>(Boolean.FALSE, 
                  ResManager.loadKDString("评估流程的状态为“{0}”，评估流程恢复正常后将发送通知消息给您，之后您可再评估。", "ActEvalObjOverallDomainService_2",
                          "opmc-epa-business", FlowRuProcStatusEnum.getFlowRuProcStatusByCode(flowStatus).getText())); 
      } else if (StringUtils.equals(flowStatus, FlowRuProcStatusEnum.DEPRECATED.getCode())) {
          return new Pair<>(Boolean.FALSE, 
                  ResManager.loadKDString("该任务已失效。", "ActEvalObjOverallDomainService_3",
                          "opmc-epa-business", FlowRuProcStatusEnum.getFlowRuProcStatusByCode(flowStatus).getText())); 
      }
      // Rejected and expired tasks are invalid. Every other status, including processed, passes
      // and returns (TRUE, "").
      FlowRuTaskStatusEnum taskStatus = FlowRuTaskStatusEnum.getFlowRuTaskStatusByCode(taskDy.getString("taskstatus"));
      if (taskStatus == FlowRuTaskStatusEnum.REJECTED || taskStatus == FlowRuTaskStatusEnum.EXPIRED) {
          return new Pair<>(Boolean.FALSE, 
                  ResManager.loadKDString("该任务已失效。", "ActEvalObjOverallDomainService_3",
                          "opmc-epa-business", taskStatus.getText())); 
      }
      return new Pair<>(Boolean.TRUE, "");
    }

    /**
     * 获取综合评估调整记录单
     * @param actEvalObjId
     * @param taskId
     * @return
     */
    public DynamicObject[] queryAdjRecordByActEvalObjId(Long actEvalObjId, Long taskId) {
        // Applies the same visibility rule as the two-argument querySumRecordByActEvalObjId to
        // adjustment records, returning raw rows with the newest modifytime first.
        final FlowRuTaskEntityService FLOW_RU_TASK_ENTITY_SERVICE = new FlowRuTaskEntityService();
        DynamicObject taskObj = FLOW_RU_TASK_ENTITY_SERVICE.queryTaskByPk(taskId);
        long flowRuRoleId = taskObj.getLong("flowrurole.id");
        long flowRuProcId = taskObj.getLong("flowruproc.id");
        
        // 过滤参评人员
        QFilter adjFilter = new QFilter("actevalobj", "=", actEvalObjId);
        // 过滤提交的任务
        adjFilter.and(new QFilter("flowrutask.taskstatus", "=", FlowRuTaskStatusEnum.PROCESSED.getCode()));
        
        // Other roles' processed, non-co-task work in the same process, or this exact task for the
        // current role.
        QFilter coTaskFilter = new QFilter("flowrutask.flowrurole.id", "!=", flowRuRoleId)
                .and(new QFilter("flowrutask.iscotask", "=", false))
                .and(new QFilter("flowruproc", "=", flowRuProcId));
        coTaskFilter.or(new QFilter("flowrutask.flowrurole.id", "=", flowRuRoleId).and(new QFilter("flowrutask.id", "=", taskId)));
        
        adjFilter.and(coTaskFilter);
        return new EvalAdjustmentEntityService().queryOriginalArray("atcs, ins, atcl, actevalobj, flowrutask.id, flowrutask.taskstatus", new QFilter[] {adjFilter}, "modifytime desc");
    }

    /**
     * All processed adjustment records of the evaluee, newest first, with no role or process
     * restriction.
     */
    public DynamicObject[] queryAdjRecordByActEvalObjId(Long actEvalObjId) {
        
        // 过滤参评人员
        QFilter adjFilter = new QFilter("actevalobj", "=", actEvalObjId);
        // 过滤提交的任务
        adjFilter.and(new QFilter("flowrutask.taskstatus", "=", FlowRuTaskStatusEnum.PROCESSED.getCode()));
        
        return new EvalAdjustmentEntityService().queryOriginalArray("atcs, ins, atcl, actevalobj, flowrutask.id, flowrutask.taskstatus", new QFilter[] {adjFilter}, "modifytime desc");
    }

    /**
     * Loads a task through FlowRunSupDomainService, as the role-walking methods do.
     */
    public DynamicObject queryTaskInfo(Long taskId) {
        return new FlowRunSupDomainService().queryTaskByPk(taskId);
    }

    /**
     * Persists the given task object as it is.
     */
    public void saveRuTaskDy(DynamicObject task) {
        new FlowRuTaskEntityService().saveOne(task);
    }

    /**
     * Loads the activity name and its permission settings by id.
     */
    public DynamicObject queryActivityById(long activityId) {
        QFilter activityFilter = new QFilter("id", QCP.equals, activityId);
        return new AssessActivityEntityService()
                .queryOne("name, processpermsetting, dynamicpermission", new QFilter[] {activityFilter});
    }

    public Map<Long, String> queryAnonymity(Long procPermId, List<Long> nodeDefIdList) {
        Map<Long, String> anonymityMap = new HashMap<>(16);
        DynPermissionConfigService dynPermissionConfigService = new DynPermissionConfigService();
        DynamicPermissionConfigVO dynamicPermissions =  dynPermissionConfigService.getDynamicPermissions(procPermId, nodeDefIdList);
        return anonymityMap;
    }

    /**
     * 获取任务对应的过程权限配置
     * @param taskId
     * @return
     */
    public Map<String, Object> queryPermissionConfig(Long taskId) {
        // Returns the task's node id, node index, run role id and role turnoversort, plus one
        // entry per scope-area entry of the node mapping a score-content number to a show-area
        // number.
        QFilter taskFilter = new QFilter("id", QCP.equals, taskId);
        DynamicObject flowruTaskObj =
                new FlowRuTaskEntityService().queryOne("activity, flowruproc, flowrunode, flowrunode.index,flowrurole", new QFilter[] {taskFilter});
        QFilter activityFilter = new QFilter("id", QCP.equals, flowruTaskObj.getLong("activity"));
        DynamicObject activityObj = new AssessActivityEntityService().queryOne(
                "executescheme, processpermsetting, dynamicpermission", new QFilter[] {activityFilter});
        HashMap<String, Object> permissionConfig = new HashMap<>(16);
        QFilter flowrunodeFilter = new QFilter("id", QCP.equals, flowruTaskObj.getLong("flowrunode.id"));
        DynamicObject flowrunodeObj =
                new FlowRuNodeEntityService().queryOne("name, flownodedef, index", new QFilter[] {flowrunodeFilter});
        // The node id comes from the task and the index from the node record itself.
        permissionConfig.put("flowrunodeId", flowruTaskObj.getLong("flowrunode.id"));
        permissionConfig.put("flowrunodeIndex", flowrunodeObj.getInt("index"));
        permissionConfig.put("flowruroleId", flowruTaskObj.getLong("flowrurole.id"));
        
        Long procPermId = activityObj.getLong("dynamicpermission.id");
        long flowNodeDefId = flowrunodeObj.getLong("flownodedef.id");
        // 字段权限配置权限
        DynPermissionConfigService dynPermissionConfigService = new DynPermissionConfigService();
        DynamicPermissionConfigVO dynamicPermissions =  dynPermissionConfigService.getDynamicPermissions(procPermId, Collections.singletonList(flowNodeDefId));
        if (dynamicPermissions != null) {
            Map<Long, List<ScopeAreaEntry>> scopeAreaEntriesMap = dynamicPermissions.getScopeAreaEntriesMap();
            if (scopeAreaEntriesMap != null) {
                List<ScopeAreaEntry> scopeAreaEntries = scopeAreaEntriesMap.get(flowNodeDefId);
                if (CollectionUtils.isNotEmpty(scopeAreaEntries)) {
                    Map<Long, String> scoreContentIdNumberMap = queryIdNumberMap("epa_scorecontent");
                    Map<Long, String> scoreShowAreaIdNumberMap = queryIdNumberMap("epa_scoreshowarea");
                    for (ScopeAreaEntry scopeAreaEntry : scopeAreaEntries) {
                        Long scoreContentId = scopeAreaEntry.getScoreContentId();
                        Long scoreShowAreaId = scopeAreaEntry.getScoreShowAreaId();
                        String scoreContent = scoreContentIdNumberMap.get(scoreContentId);
                        String scoreShowArea = scoreShowAreaIdNumberMap.get(scoreShowAreaId);
                        // Keys are score-content numbers; a later entry with the same content
                        // number replaces the earlier one.
                        permissionConfig.put(scoreContent, scoreShowArea);
                    }
                }
            }
        }
        // turnoversort is read from the task's role, which the task query loads.
        permissionConfig.put("turnoversort", flowruTaskObj.getInt("flowrurole.turnoversort"));
        return permissionConfig;
    }

    /**
     * 获取参评人员评估结果记录
     * @param actEvalObjId
     * @return
     */
    public DynamicObject[] queryNdrRecordByActEvalObjId(Long actEvalObjId) {
        // All node-result records of the evaluee across processes, returned as raw rows.
        QFilter activityFilter = new QFilter("actevalobj", QCP.equals, actEvalObjId);
        return new ObjNodeResEntityService().queryOriginalArray("flowruproc, flowrunode, sont, activity, actevalobj", new QFilter[] {activityFilter});
    }
    
    /**
     * 获取最大/最小得分
     * @param actEvalObjId
     * @return
     */
    public Map<String, BigDecimal> getScoreRangeMap(Long actEvalObjId) {
        // Returns maxscore and minscore for an evaluee's summary score. evasumlimit chooses the
        // rule; empty means maxscore 0 and minscore the score system's minimum.
        Map<String, BigDecimal> scoreRangeMap = new HashMap<>(16);
        BigDecimal maxScore = BigDecimal.ZERO;
        BigDecimal minScore = BigDecimal.ZERO;
        // 获取活动实例
        QFilter actEvalObjFilter = new QFilter("id", QCP.equals, actEvalObjId);
        DynamicObject actEvalObj = new ActivityEvaluationObjectEntityService().queryOne(
                "activity, areaentry.areareg, areaentry.areains, areaentry.areaconf", new QFilter[] {actEvalObjFilter});
        Long activityId = actEvalObj.getLong("activity.id");
        QFilter activityFilter = new QFilter("id", QCP.equals, activityId);
        DynamicObject activityObj = new AssessActivityEntityService()
                .queryOne("assessform", new QFilter[] {activityFilter});
        Long assessFormId = activityObj.getLong("assessform.id");

        QFilter assessFormFilter = new QFilter("id", QCP.equals, assessFormId);
        DynamicObject assessForm = new AssessFormEntityService().queryOne(
                "scaletype, evasumlimit, limitmaxscore, limitminscore, scoresystem, evalway, scorecalcway, numaccuracy, sumconf, sumperflevel",
                new QFilter[] {assessFormFilter});
        
        String evalWayStr = assessForm.getString("evalway");
        EvalWayEnum.getEvalWay(evalWayStr); // 评估方式
        String scoreCalcWayStr = assessForm.getString("scorecalcway");
        // The calculation way decides how general areas add to the maximum: SUM adds area scores,
        // WEIGHT and AVG_WEIGHT add weighted shares of the system maximum.
        ScoreCalcWayEnum scoreCalcWay = ScoreCalcWayEnum.getScoreCalcWay(scoreCalcWayStr);
        
        Long scoreSystemId = assessForm.getLong("scoresystem.id");
        DynamicObject scoreSystemDy = new ScoreSystemEntityService().queryOne(scoreSystemId);
        // maxSysScore is the score system's maximum, used both as the fallback cap and as the base
        // of weighted areas; minScore starts at the system minimum. Null values or a missing
        // system give 0.
        BigDecimal maxSysScore = BigDecimal.ZERO;
        if (scoreSystemDy != null) {
            maxSysScore = scoreSystemDy.getBigDecimal("maxscore") == null ? BigDecimal.ZERO : scoreSystemDy.getBigDecimal("maxscore");
            minScore = scoreSystemDy.getBigDecimal("minscore") == null ? BigDecimal.ZERO : scoreSystemDy.getBigDecimal("minscore");
        }
        String evasumlimitStr = assessForm.getString("evasumlimit");
        if (HRStringUtils.isNotEmpty(evasumlimitStr)) {
            EvaSumLimit evaSumLimit = EvaSumLimit.getEvaSumLimit(evasumlimitStr);
            DynamicObjectCollection areaEntry = actEvalObj.getDynamicObjectCollection("areaentry");
            List<Long> genAreaConfIdList = new ArrayList<>(10);
            List<Long> genAreaInsIdList = new ArrayList<>(10);
            List<Long> addSubAreaConfIdList = new ArrayList<>(10);
            List<Long> addSubAreaInsIdList = new ArrayList<>(10);
            switch (evaSumLimit) {
                // NOT_LIMIT: both general and plus-minus areas contribute to the range.
                case NOT_LIMIT:
                    // 获取通用算术式和通用增减式id
                    for (DynamicObject area : areaEntry) {
                        Long areaRegId = area.getLong("areareg.id");
                        Long areaConfId = area.getLong("areaconf");
                        // Areas are sorted by registration id into general (NORM_INDCTR_AREA_PK)
                        // and plus-minus (PLUS_MINUS_AREA_PK); all other areas are ignored.
                        if (AssessRuleConstants.NORM_INDCTR_AREA_PK.equals(areaRegId)) {
                            genAreaConfIdList.add(areaConfId);
                        } else if (AssessRuleConstants.PLUS_MINUS_AREA_PK.equals(areaRegId)) {
                            addSubAreaConfIdList.add(areaConfId);
                        }
                    }
                    //计算通用算术式分区得分
                    if (!genAreaConfIdList.isEmpty()) {
                        QFilter genAreaConfFilter = new QFilter("id", QCP.in, genAreaConfIdList);
                        // Only configs that both allow evaluation and take part in the total
                        // count. If general areas exist but none qualifies, they add nothing and
                        // the maximum stays 0 before plus-minus areas.
                        DynamicObject[] genAreaConfObjs = new NormalConfigEntityService().queryOriginalArray(
                                "id, isalloweval, ispartin, areascore, weight", new QFilter[]{genAreaConfFilter});
                        //获取构成总评分且允许评估的配置
                        List<Long> partinGenAreaConfIdList = Arrays.asList(genAreaConfObjs).stream()
                                .filter(obj -> obj.getBoolean("isalloweval") && obj.getBoolean("ispartin"))
                                .map(obj -> obj.getLong("id")).collect(Collectors.toList());
                        if (partinGenAreaConfIdList != null && !partinGenAreaConfIdList.isEmpty()) {
                            //获取构成总评分且允许评估的评估对象
                            genAreaInsIdList = (List<Long>) areaEntry.stream()
                                    .filter(obj -> partinGenAreaConfIdList.contains(obj.getLong("areaconf")))
                                    .map(obj -> obj.getLong("areains")).collect(Collectors.toList());
                            QFilter genAreaFilter = new QFilter("id", QCP.in, genAreaInsIdList);
                            DynamicObject[] genAreaInsObjs = new ObjGenAreaInsEntityService().query(
                                    "areaweight, areascore, entryentity, entryentity.weight", new QFilter[]{genAreaFilter});
                            for (DynamicObject genAreaInsObj : genAreaInsObjs) {
                                // Example: system maximum 100 with area weights 60 and 40 adds 60
                                // + 40 = 100 under WEIGHT; under SUM, area scores 30 and 50 add
                                // 80. Other calculation ways add nothing.
                                if (scoreCalcWay == ScoreCalcWayEnum.SUM) {
                                    BigDecimal areaScore = genAreaInsObj.getBigDecimal("areascore");
                                    maxScore = maxScore.add(areaScore);
                                }else if(scoreCalcWay == ScoreCalcWayEnum.WEIGHT || scoreCalcWay == ScoreCalcWayEnum.AVG_WEIGHT) {
                                    BigDecimal weight = genAreaInsObj.getBigDecimal("areaweight");
                                    // Dividing with scale 10 and HALF_UP fixes the precision.
                                    // Example: weight 35 gives 0.3500000000, and with a system
                                    // maximum of 100 the area adds 35.0000000000.
                                    BigDecimal weightPercent = weight.divide(new BigDecimal("100"), 10, RoundingMode.HALF_UP);
                                    BigDecimal areaScore = maxSysScore.multiply(weightPercent);
                                    maxScore = maxScore.add(areaScore);
                                }
                            }
                        }
                    } else {
                        // Without any general area, the system maximum becomes the cap.
                        maxScore = maxSysScore;
                    }
                    // Each participating plus-minus area widens the range. Example: from 0..100,
                    // an area with maxareascore 10 and minareascore −5 gives 110 and −5.
                    if (!addSubAreaConfIdList.isEmpty()) {
                        //计算通用增减式分区得分
                        QFilter addSubAreaConfFilter = new QFilter("id", QCP.in, addSubAreaConfIdList);
                        DynamicObject[] addSubAreaConfObjs = new PlusMinusConfigEntityService().queryOriginalArray("id, ispartin", new QFilter[]{addSubAreaConfFilter});
                        if (addSubAreaConfObjs != null && addSubAreaConfObjs.length > 0) {
                            List<Long> partinASAreaConfIdList = Arrays.asList(addSubAreaConfObjs).stream()
                                    .filter(obj -> obj.getBoolean("ispartin")).map(obj -> obj.getLong("id")).collect(Collectors.toList());
                            if (partinASAreaConfIdList != null && !partinASAreaConfIdList.isEmpty()) {
                                addSubAreaInsIdList = (List<Long>) areaEntry.stream()
                                        .filter(obj -> partinASAreaConfIdList.contains(obj.getLong("areaconf")))
                                        .map(obj -> obj.getLong("areains")).collect(Collectors.toList());
                                QFilter addSubAreaFilter = new QFilter("id", QCP.in, addSubAreaInsIdList);
                                DynamicObject[] addSubAreaInsObjs = new ObjAddSubAreaInsEntityService().queryOriginalArray("minareascore, maxareascore, ispartin", new QFilter[]{addSubAreaFilter});
                                for (DynamicObject addSubAreaIns : addSubAreaInsObjs) {
                                    BigDecimal maxAreaScore = addSubAreaIns.getBigDecimal("maxareascore");
                                    maxScore = maxScore.add(maxAreaScore);
                                    BigDecimal minAreaScore = addSubAreaIns.getBigDecimal("minareascore");
                                    minScore = minScore.add(minAreaScore);
                                }
                            }
                        }
                    }
                    break;
                // SUM_LIMIT: same general-area rule, but plus-minus areas do not change the range.
                case SUM_LIMIT:
                    // 获取通用算术式id
                    for (DynamicObject area : areaEntry) {
                        Long areaRegId = area.getLong("areareg.id");
                        Long areaConfId = area.getLong("areaconf");
                        if (AssessRuleConstants.NORM_INDCTR_AREA_PK.equals(areaRegId)) {
                            genAreaConfIdList.add(areaConfId);
                        } 
                    }
                    //计算通用算术式分区得分
                    if (!genAreaConfIdList.isEmpty()) {
                        QFilter genAreaConfFilter = new QFilter("id", QCP.in, genAreaConfIdList);
                        DynamicObject[] genAreaConfObjs = new NormalConfigEntityService().queryOriginalArray(
                                "id, isalloweval, ispartin, areascore, weight", new QFilter[]{genAreaConfFilter});
                        //获取构成总评分且允许评估的配置
                        List<Long> partinGenAreaConfIdList = Arrays.asList(genAreaConfObjs).stream()
                                .filter(obj -> obj.getBoolean("isalloweval") && obj.getBoolean("ispartin"))
                                .map(obj -> obj.getLong("id")).collect(Collectors.toList());
                        if (partinGenAreaConfIdList != null && !partinGenAreaConfIdList.isEmpty()) {
                            //获取构成总评分且允许评估的评估对象
                            genAreaInsIdList = (List<Long>) areaEntry.stream()
                                    .filter(obj -> partinGenAreaConfIdList.contains(obj.getLong("areaconf")))
                                    .map(obj -> obj.getLong("areains")).collect(Collectors.toList());
                            QFilter genAreaFilter = new QFilter("id", QCP.in, genAreaInsIdList);
                            DynamicObject[] genAreaInsObjs = new ObjGenAreaInsEntityService().query(
                                    "areaweight, areascore, entryentity, entryentity.weight", new QFilter[]{genAreaFilter});
                            for (DynamicObject genAreaInsObj : genAreaInsObjs) {
                                if (scoreCalcWay == ScoreCalcWayEnum.SUM) {
                                    BigDecimal areaScore = genAreaInsObj.getBigDecimal("areascore");
                                    maxScore = maxScore.add(areaScore);
                                } else if (scoreCalcWay == ScoreCalcWayEnum.WEIGHT || scoreCalcWay == ScoreCalcWayEnum.AVG_WEIGHT) {
                                    BigDecimal weight = genAreaInsObj.getBigDecimal("areaweight");
                                    BigDecimal weightPercent = weight.divide(new BigDecimal("100"), 10, RoundingMode.HALF_UP);
                                    BigDecimal areaScore = maxSysScore.multiply(weightPercent);
                                    maxScore = maxScore.add(areaScore);
                                }
                            }
                        }
                    } else {
                        maxScore = maxSysScore;
                    }
                    break;
                // APPOINT_SUM_LIMIT takes the form's own limits directly; null limits become 0.
                case APPOINT_SUM_LIMIT:
                    maxScore =
                            assessForm.getBigDecimal("limitmaxscore") == null ? BigDecimal.ZERO : assessForm.getBigDecimal("limitmaxscore");
                    minScore =
                            assessForm.getBigDecimal("limitminscore") == null ? BigDecimal.ZERO : assessForm.getBigDecimal("limitminscore");
                    break;
                default:
                    // do noting;
                    break;
            }
        }
        
        // Both keys are always present; callers read maxscore and minscore.
        scoreRangeMap.put("maxscore", maxScore);
        scoreRangeMap.put("minscore", minScore);
        return scoreRangeMap;
    }

    public List<Map<String, Object>> getBatchTaskDetails(Long batchTaskId) {
        // Narrows the batch's tasks to the current user's tasks in waiting, processing, processed
        // or returned status.
        QFilter taskStatusFilter = new QFilter("taskstatus", "in",
                Arrays.asList(FlowRuTaskStatusEnum.WAITING.getCode(), FlowRuTaskStatusEnum.PROCESSING.getCode(),
                        FlowRuTaskStatusEnum.PROCESSED.getCode(), FlowRuTaskStatusEnum.RETURNED.getCode()));
        taskStatusFilter.and("handler","=",RequestContext.get().getCurrUserId());
        return new FlowRuSecondDomainService().getBatchTaskDetails(batchTaskId, taskStatusFilter);
    }

    /**
     * 获取参评人员信息
     * @param actEvalObjId
     * @return
     */
    public DynamicObject queryActEvalObjById(Long actEvalObjId) {
        // Loads the evaluee with person, organisation, position, activity, execute scheme and area
        // entries for the detail page.
        QFilter actEvalObjFilter = new QFilter("id", QCP.equals, actEvalObjId);
        return new ActivityEvaluationObjectEntityService()
                .queryOne("id, perffile.name, person.name, person.number, person.headsculpture, personnumber, affiliateadminorg.id, affiliateadminorg.name, empposrel.job.name, "
                        + " empposrel.position.name, perforg.id, assessyear, assessperiod, activity.id, activity.name, activity.period, activity.executescheme.name, "
                        + "activity.executescheme.id, activityareaentry, areaentry.areareg, areaentry.areains, areaentry.areaconf",
                        new QFilter[] {actEvalObjFilter});
    }

    /**
     * 获取活动信息
     * @param activityId
     * @return
     */
    public DynamicObject queryExecuteSchemeByActivityID(Long activityId) {
        // Loads the full activity record by id.
        return new AssessActivityEntityService().queryOne(activityId);
    }

    /**
     * 获取考核方案信息
     * @param execSchemeId
     * @return
     */
    public DynamicObject queryExecuteScheme(Long execSchemeId) {
        // Loads the full execute scheme by id.
        return new ExecuteSchemeEntityService().queryOne(execSchemeId);
    }

    /**
     * 获取考评表单
     * @param assessFormId
     * @return
     */
    public DynamicObject queryAssessForm(Long assessFormId) {
        // Loads the full assess form by id.
        return new AssessFormEntityService().queryOne(assessFormId);
    }
    
    /**
     * 获取关键指标配置
     * @param confId
     * @return
     */
    public DynamicObject queryGenAreaConf(Long confId) {
        // Loads a general-area configuration by id.
        return new NormalConfigEntityService().queryOne(confId);
    }
    
    /**
     * Builds a grid for one general-area instance: columns maps column key → caption, and
     * dataSource holds one row per indicator except system-input ones. The columns are id and
     * indctrname, then indctrscore under SUM or weight under WEIGHT, then son1..sonN for the
     * scored nodes of the task's process.
     */
    public Map<String, Object> getGenEvalNodeSon(Long actEvalObjId, Long taskId, Long areaInsId, Long confId, String scoreCalcWay) {
        Map<String, Object> entryData = new HashMap<>(16);
        List<LinkedHashMap<String,Object>> dataSource = new ArrayList<>(10);
        QFilter genInsFilter = new QFilter("id", QCP.equals, areaInsId);
        DynamicObject genInsObj = new ObjGenAreaInsEntityService().queryOne(
                "entryentity, entryentity.id, entryentity.evalmode, entryentity.indctrname, entryentity.weight, entryentity.indctrscore, "
                      + "entryentity.seq", new QFilter[]{genInsFilter}, "entryentity.seq asc");
        // 查询评估节点明细
        DynamicObject flowrutaskObj = new FlowRuTaskEntityService().queryOne(taskId);
        Long flowruprocId = flowrutaskObj.getLong("flowruproc.id");
        // 获取当前任务指标评估结果
        QFilter genNodeResFilter = new QFilter("area", QCP.equals, areaInsId);
        genNodeResFilter.and(new QFilter("flowruproc", QCP.equals, flowruprocId));
        genNodeResFilter.and(new QFilter("actevalobj", QCP.equals, actEvalObjId));
        // Results of this area, process and evaluee, sorted by indicator and grouped per indicator
        // for row lookup.
        DynamicObject[] genNodeResObjs =
                new ObjGenNodeResEntityService().queryOriginalArray("id, indicator, indicator.id, indicator.indctrname, flowrunode, son",
                        new QFilter[] {genNodeResFilter}, "indicator.id asc");
        Map<Long, List<DynamicObject>> genNodeResMap =
                Arrays.stream(genNodeResObjs).collect(Collectors.groupingBy(obj -> obj.getLong("indicator.id")));
        
        // 获取流程节点
        Set<Long> flowrunodeIdSet = Arrays.stream(genNodeResObjs).map(obj -> obj.getLong("flowrunode"))
                .collect(Collectors.toSet());
        QFilter flowrunodeFilter = new QFilter("id", QCP.in, flowrunodeIdSet);
        DynamicObject[] flowrunodeObjs = new FlowRuNodeEntityService().queryOriginalArray(
                "id, name, nodeweight, iscrossnode, index, flownodedef, flownodedef.nodename",
                new QFilter[]{flowrunodeFilter}, "index asc");
        
        List<Long> flowrunodeIdList =
                Arrays.stream(flowrunodeObjs).map(obj -> obj.getLong("id")).collect(Collectors.toList());
        
        List<Integer> indexList =
                Arrays.stream(flowrunodeObjs).map(obj -> obj.getInt("index")).collect(Collectors.toList());
        // minIndex holds the largest index among the scored nodes, or −1 when there are none, so
        // both loops below then run zero times.
        int minIndex = -1;
        if (!indexList.isEmpty()) {
            minIndex = indexList.stream().max(Comparator.comparing(Integer::valueOf)).get();
        }
        
        // 获取字段名称
        DynamicObject confObj = new NormalConfigEntityService().queryOne(confId);
        DynamicObjectCollection confFieldColl = confObj.getDynamicObjectCollection("entryentity");
        Map<String, String> fieldCustNameMap =
                confFieldColl.stream().collect(Collectors.toMap(x -> x.getString("areafield.number"),
                        y -> y.getString("fieldcustname"), (v1, v2) -> v2));
        Map<String, String> columns = new LinkedHashMap<>(16);
        
        // 列头数据
        if (!fieldCustNameMap.isEmpty() && flowrunodeObjs != null) {
            
            columns.put("id", "id");
            columns.put("indctrname", fieldCustNameMap.get("indctrname"));
            if (ScoreCalcWayEnum.SUM.getValue().equals(scoreCalcWay)) {
                columns.put("indctrscore", fieldCustNameMap.get("indctrscore"));
            } else if (ScoreCalcWayEnum.WEIGHT.getValue().equals(scoreCalcWay)) {
                columns.put("weight", fieldCustNameMap.get("weight"));
            }
            // Column i uses the node at position i. A node whose permission turns evalscore off is
            // skipped, but the remaining keys keep their position numbers, so son keys can have
            // gaps.
            for (int i = 0; i < Math.min(minIndex, flowrunodeObjs.length); i++) {
                
                Map<String, Boolean> soeShowPerm = EvalOverallPermUtils.getSonPermMapByRunnode(confObj, actEvalObjId, flowrunodeObjs[i].getLong("id"));
                if (soeShowPerm != null) {
                    // A permission map without an evalscore entry shows the column, and a null
                    // permission map shows it as well.
                    Boolean isShowSon =
                            soeShowPerm.get("evalscore") == null ? true : soeShowPerm.get("evalscore");
                    if (!isShowSon) {
                        continue;
                    }
                    DynamicObject flowrunodeObj = flowrunodeObjs[i];
                    
                    columns.put("son" + (i + 1), ResManager.loadKDString("{0}得分",
                            "ActEvalObjOverallDomainService_0", "opmc-epa-business",
                            flowrunodeObj.getString("flownodedef.nodename")));
                } else {
                    DynamicObject flowrunodeObj = flowrunodeObjs[i];
                    
                    columns.put("son" + (i + 1), ResManager.loadKDString("{0}得分",
                            "ActEvalObjOverallDomainService_0", "opmc-epa-business",
                            flowrunodeObj.getString("flownodedef.nodename")));
                }
            }
        }
        
        entryData.put("columns", columns);

        // 添加数据源
        if (!HRObjectUtils.isEmpty(genInsObj)) {
            DynamicObjectCollection genIndColl = genInsObj.getDynamicObjectCollection("entryentity");
            for (int i = 0; i < genIndColl.size(); i++) {
                DynamicObject genIndObj = genIndColl.get(i);
                Long indctrId = genIndObj.getLong("id"); // 指标id
                String indctrname = genIndObj.getString("indctrname"); // 指标名称
                BigDecimal weight = genIndObj.getBigDecimal("weight"); // 指标权重
                BigDecimal indctrscore = genIndObj.getBigDecimal("indctrscore"); // 指标满分
                String evalmode = genIndObj.getString("evalmode"); // 指标评估方式
                // Indicators in system-input mode get no row.
                if (EvalModeEnum.SYS_INPUT.getCode().equals(evalmode)) {
                    continue;
                }
                
                LinkedHashMap<String, Object> sonMap = new LinkedHashMap<>(16);
                sonMap.put("id", indctrId);
                sonMap.put("indctrname", indctrname);
                sonMap.put("weight", weight);
                sonMap.put("indctrscore", indctrscore);
                List<DynamicObject> genNodeResList = genNodeResMap.get(indctrId);
                if (genNodeResList != null && genNodeResList.size() > 0) {
                    // Example: scored nodes with indexes 1 and 2 give minIndex 2, and each row
                    // gets son1 and son2 from the matching results. An indicator without any
                    // result gets no son keys, and a node missing a result leaves its key absent.
                    for (int j = 0; j < minIndex; j++) {
                        // Positions beyond the known node list are filled with zero.
                        if (flowrunodeIdList.size() <= j) {
                            sonMap.put("son" + (j + 1), BigDecimal.ZERO);
                        } else {
                            Long flowrunodeId = flowrunodeIdList.get(j);
                            DynamicObject genNodeResObj =
                                    genNodeResList.stream().filter(obj -> flowrunodeId.equals(obj.getLong("flowrunode")))
                                            .findFirst().orElse(null);
                            if (!HRObjectUtils.isEmpty(genNodeResObj)) {
                                sonMap.put("son" + (j + 1), genNodeResObj.getBigDecimal("son"));
                            }
                        }
                    }
                }
                dataSource.add(sonMap);
            }
        }
        entryData.put("dataSource", dataSource);
        return entryData;
    }
    
    
    /**
     * 获取增减式分区配置
     * @param confId
     * @return
     */
    public DynamicObject queryAddSubAreaConf(Long confId) {
        return new PlusMinusConfigEntityService().queryOne(confId);
    }
    
    /**
     * 获取增减式子项得分信息
     * @param actEvalObjId
     * @param taskId
     * @param areaInsId
     * @param confId
     * @return
     */
    public Map<String, Object> getAddSubEvalNodeSon(Long actEvalObjId, Long taskId, Long areaInsId, Long confId) {
        // Builds the same columns/dataSource grid for a plus-minus area instance. There is no
        // score or weight column and no evaluation-mode filter, and every indicator gets a row
        // even without results.
        Map<String, Object> entryData = new HashMap<>(16);
        List<LinkedHashMap<String,Object>> dataSource = new ArrayList<>(10);
        QFilter addSubInsFilter = new QFilter("id", QCP.equals, areaInsId);
        DynamicObject addSubInsObj = new ObjAddSubAreaInsEntityService().queryOne(
                "entryentity, entryentity.id, entryentity.indctrname, entryentity.seq", new QFilter[]{addSubInsFilter},
                "entryentity.seq asc");
        // 查询评估节点明细
        DynamicObject flowrutaskObj = new FlowRuTaskEntityService().queryOne(taskId);
        Long flowruprocId = flowrutaskObj.getLong("flowruproc.id");
        // 获取当前任务指标评估结果
        QFilter genNodeResFilter = new QFilter("area", QCP.equals, areaInsId);
        genNodeResFilter.and(new QFilter("flowruproc", QCP.equals, flowruprocId));
        genNodeResFilter.and(new QFilter("actevalobj", QCP.equals, actEvalObjId));
        DynamicObject[] genNodeResObjs =
                new ObjAddSubNodeResEntityService().queryOriginalArray("id, indicator, indicator.id, indicator.indctrname, flowrunode, son",
                        new QFilter[] {genNodeResFilter}, "indicator.id asc");
        Map<Long, List<DynamicObject>> genNodeResMap =
                Arrays.stream(genNodeResObjs).collect(Collectors.groupingBy(obj -> obj.getLong("indicator.id")));
        // 获取流程节点
        Set<Long> flowrunodeIdSet = Arrays.stream(genNodeResObjs).map(obj -> obj.getLong("flowrunode"))
                .collect(Collectors.toSet());
        QFilter flowrunodeFilter = new QFilter("id", QCP.in, flowrunodeIdSet);
        DynamicObject[] flowrunodeObjs = new FlowRuNodeEntityService().queryOriginalArray(
                "id, name, nodeweight, iscrossnode, index, flownodedef, flownodedef.nodename",
                new QFilter[]{flowrunodeFilter}, "index asc");
        List<Long> flowrunodeIdList =
                Arrays.stream(flowrunodeObjs).map(obj -> obj.getLong("id")).collect(Collectors.toList());
        List<Integer> indexList =
                Arrays.stream(flowrunodeObjs).map(obj -> obj.getInt("index")).collect(Collectors.toList());
        int minIndex = -1;
        if (!indexList.isEmpty()) {
            minIndex = indexList.stream().max(Comparator.comparing(Integer::valueOf)).get();
            // The largest scored index is capped by the number of scored nodes, so the loops never
            // go past the node list.
            minIndex = Math.min(indexList.size(), minIndex);
        }

        // 获取字段名称
        DynamicObject confObj = new PlusMinusConfigEntityService().queryOne(confId);
        DynamicObjectCollection confFieldColl = confObj.getDynamicObjectCollection("entryentity");
        Map<String, String> fieldCustNameMap =
                confFieldColl.stream().collect(Collectors.toMap(x -> x.getString("areafield.number"),
                        y -> y.getString("fieldcustname"), (v1, v2) -> v2));
        Map<String, String> columns = new LinkedHashMap<>(16);

        // 列头数据
        if (!fieldCustNameMap.isEmpty()) {
            columns.put("id", "id");
            columns.put("indctrname", fieldCustNameMap.get("indctrname"));
            for (int i = 0; i < Math.min(minIndex, flowrunodeObjs.length); i++) {
                DynamicObject flowrunodeObj = flowrunodeObjs[i];

                Map<String, Boolean> soeShowPerm = EvalOverallPermUtils.getSonPermMapByRunnode(confObj, actEvalObjId, flowrunodeObjs[i].getLong("id"));
                if (soeShowPerm != null) {
                    Boolean isShowSon =
                            soeShowPerm.get("evalscore") == null ? true : soeShowPerm.get("evalscore");
                    if (!isShowSon) {
                        continue;
                    }
                    columns.put("son" + (i + 1), ResManager.loadKDString("{0}得分",
                            "ActEvalObjOverallDomainService_0", "opmc-epa-business",
                            flowrunodeObj.getString("flownodedef.nodename")));
                } else {
                    columns.put("son" + (i + 1), ResManager.loadKDString("{0}得分",
                            "ActEvalObjOverallDomainService_0", "opmc-epa-business",
                            flowrunodeObj.getString("flownodedef.nodename")));
                }
            }
        }

        entryData.put("columns", columns);

        // 添加数据源
        if (!HRObjectUtils.isEmpty(addSubInsObj)) {
            DynamicObjectCollection addSubIndColl = addSubInsObj.getDynamicObjectCollection("entryentity");
            for (int i = 0; i < addSubIndColl.size(); i++) {
                DynamicObject addSubIndObj = addSubIndColl.get(i);
                Long indctrId = addSubIndObj.getLong("id"); // 指标id
                String indctrname = addSubIndObj.getString("indctrname"); // 指标名称
                
                LinkedHashMap<String, Object> sonMap = new LinkedHashMap<>(16);
                sonMap.put("id", indctrId);
                sonMap.put("indctrname", indctrname);
                List<DynamicObject> genNodeResList = genNodeResMap.get(indctrId);
                for (int j = 0; j < minIndex; j++) {
                    // 当旧单据升级这个会出现节点小于记录数
                    if (flowrunodeIdList.size() <= j) {
                        sonMap.put("son" + (j + 1), BigDecimal.ZERO);
                    } else {
                        Long flowrunodeId = flowrunodeIdList.get(j);
                        // An indicator with no results leaves its son keys absent.
                        DynamicObject  genNodeResObj = genNodeResList == null ? null : (DynamicObject) genNodeResList.stream()
                                .filter(obj -> flowrunodeId.equals(obj.getLong("flowrunode"))).findFirst().orElse(null);
                        if (!HRObjectUtils.isEmpty(genNodeResObj)) {
                            sonMap.put("son" + (j + 1), genNodeResObj.getBigDecimal("son"));
                        }
                    }
                }
                dataSource.add(sonMap);
            }
        }
        entryData.put("dataSource", dataSource);
        return entryData;
    }

    /**
     * 保存综合得分
     * @param dyObj
     */
    public void saveSumObj(DynamicObject dyObj) {
        // Creates or updates the single summary record of one task. dyObj must carry
        // flowrutask.id, the evaluee id in actevalobj, and ose, ole and eval. The rollback mark is
        // reset before the lookup.
        Long flowrutaskId = dyObj.getLong("flowrutask.id");
        // 修正驳回标志
        resetRollBackedMark(Collections.singletonList(flowrutaskId));
        // 根据任务实例id，查询综合得分是否存在
        QFilter sumareaFilter = new QFilter("flowrutask", QCP.equals, flowrutaskId);
        DynamicObject sumareainsObj = new ObjSumAreaRecordEntityService().queryOne(
                "ose, ole, eval, actevalobj, assessyear, assessperiod, activity, perforg, flowrutask, flowruproc, flowrunode, flowrurole, creator, createtime, modifier, modifytime",
                new QFilter[] {sumareaFilter});
        Long userId = UserServiceHelper.getCurrentUserId();
        // 单据不存在则新建
        if (HRObjectUtils.isEmpty(sumareainsObj)) {
            Long rowareainsId = DBServiceHelper.genLongIds("epa_evalsumareains", 1)[0];
            DynamicObject sumObj = new ObjSumAreaRecordEntityService().generateEmptyDynamicObject();
            Long taskId = dyObj.getLong("flowrutask.id");
            // For a new record the task and evaluee are reloaded to fill the links, whereas
            // saveSumRecord reads them from the incoming object.
            DynamicObject taskObj = queryTaskInfo(taskId);
            Long actEvalObjId = dyObj.getLong("actevalobj");
            DynamicObject actEvalObj = queryActEvalObjById(actEvalObjId);
            sumObj.set("id", rowareainsId);
            sumObj.set("ose", dyObj.getBigDecimal("ose"));
            sumObj.set("ole", dyObj.getString("ole"));
            sumObj.set("eval", dyObj.getString("eval"));
            sumObj.set("actevalobj", actEvalObj.getLong("id"));
            sumObj.set("assessyear", actEvalObj.getInt("assessyear"));
            sumObj.set("assessperiod", actEvalObj.getString("assessperiod"));
            sumObj.set("activity", actEvalObj.getLong("activity.id"));
            sumObj.set("perforg", actEvalObj.getLong("perforg.id"));
            sumObj.set("flowrutask", taskObj.getLong("id"));
            sumObj.set("flowruproc", taskObj.getLong("flowruproc.id"));
            sumObj.set("flowrunode", taskObj.getLong("flowrunode.id"));
            sumObj.set("flowrurole", taskObj.getLong("flowrurole.id"));
            sumObj.set("creator", userId);
            sumObj.set("createtime", new Date());
            sumObj.set("modifier", userId);
            sumObj.set("modifytime", new Date());
            new ObjSumAreaRecordEntityService().saveOne(sumObj);
        } else {
            // Existing record: only the values and the modifier/time change.
            sumareainsObj.set("ose", dyObj.getBigDecimal("ose"));
            sumareainsObj.set("ole", dyObj.getString("ole"));
            sumareainsObj.set("eval", dyObj.getString("eval"));
            sumareainsObj.set("modifier", userId);
            sumareainsObj.set("modifytime", new Date());
            new ObjSumAreaRecordEntityService().saveOne(sumareainsObj);
        }
    }
    
    /**
     * 获取批次评估任务集合
     * @param taskId
     * @param cusFilter
     * @return
     */
    public List<Map<String, Object>> getBatchTaskList(Long taskId, QFilter cusFilter) {
        // Lists the current handler's tasks of the same activity and definition role as taskId, as
        // maps with task id, evaluee, status, indicators, cross flag, activity, node, role and
        // handler.
        List<Map<String, Object>> taskListMap = new ArrayList<>(10);
        DynamicObject[] batchTaskDyns = new BatchTaskmapEntityService().queryTaskByBatchTaskIds(Collections.singletonList(taskId));
        // If taskId is a batch task id with mapped run tasks, the first mapped run task replaces
        // it.
        if (batchTaskDyns.length > 0) {
            taskId = batchTaskDyns[0].getLong("rutask.id");
        }
        DynamicObject taskDyo = new FlowRuTaskEntityService().queryTaskByPk(taskId);
        if (null == taskDyo) {
            return taskListMap;
        }
        // Matches on handler, activity and definition role; cusFilter, when given, narrows the
        // list further.
        QFilter taskFilter = new QFilter("handler", "=", taskDyo.getDynamicObject("handler").getLong("id"));
        taskFilter.and("activity", "=", taskDyo.getLong("activity"));
        taskFilter.and("flowrurole.flowdefrole.id", "=", taskDyo.getLong("flowrurole.flowdefrole.id"));
        if (null != cusFilter) {
            taskFilter.and(cusFilter);
        }
        DynamicObject[] taskDyns = new FlowRuTaskEntityService().loadTasksByCusFilter(taskFilter);
        for (DynamicObject task : taskDyns) {
            // Each map's indicatorColl holds the task's entryentity collection as loaded.
            Map<String, Object> taskMap = new HashMap<>(16);
            taskMap.put("taskId", task.getLong("id"));
            taskMap.put("actEvaObjId", task.getLong("flowruproc.actevalobj"));
            taskMap.put("taskStatus", task.getString("taskstatus"));
            taskMap.put("indicatorColl", task.getDynamicObjectCollection("entryentity"));
            taskMap.put("iscrossevaluate", task.getBoolean("iscrossevaluate"));
            taskMap.put("activity", task.getLong("activity"));
            taskMap.put("flowrunode", task.getLong("flowrunode.id"));
            taskMap.put("flowrurole", task.getLong("flowrurole.id"));
            taskMap.put("handler", task.getLong("handler.id"));
            taskListMap.add(taskMap);
        }
        return taskListMap;
    }
    
    
    /**
     * 获取指标明细信息
     * @param indId
     * @return
     */
    public DynamicObject queryGenIndObj(Long indId) {
        return new ObjGenAreaIndicatorEntityService().queryOne(indId);
    }
    
    /**
     * 获取增减式指标明细信息
     * @param indId
     * @return
     */
    public DynamicObject queryAddSubIndObj(Long indId) {
        return new ObjAddSubAreaIndicatorEntityService().queryOne(indId);
    }


    /**
     * Maps area field id → permission flags, taking only content areas of the node definition
     * whose area-page instance equals sumConfIdId.
     */
    private Map<Long, Map<String, Boolean>> getAreaFieldPermMap(Long sumConfIdId, Long newProcPermId, Long flowNodeDefId) {
        DynPermissionConfigService dynPermissionConfigService = new DynPermissionConfigService();
        DynamicPermissionConfigVO dynamicPermissions = dynPermissionConfigService.getDynamicPermissions(newProcPermId, Collections.singletonList(flowNodeDefId));
        Map<Long, Map<String, Boolean>> areaFieldPermMap = new HashMap<>(16);
        if (dynamicPermissions != null) {
            Map<Long, List<ContentAreaEntry>> contentAreaEntriesMap = dynamicPermissions.getContentAreaEntriesMap();
            if (contentAreaEntriesMap != null) {
                List<ContentAreaEntry> contentAreaEntries = contentAreaEntriesMap.get(flowNodeDefId);
                if (contentAreaEntries != null) {
                    for (ContentAreaEntry contentAreaEntry : contentAreaEntries) {
                        if (contentAreaEntry == null) {
                            continue;
                        }
                        Long areaPageInsId = contentAreaEntry.getAreapageInsId();
                        // A null config id skips every area, leaving the map empty.
                        if (sumConfIdId == null || !sumConfIdId.equals(areaPageInsId)) {
                            continue;
                        }
                        List<ContentFieldEntry> fieldEntries = contentAreaEntry.getFieldEntries();
                        Boolean areaDisplay = contentAreaEntry.getAreaDisplay() == null ? Boolean.FALSE : contentAreaEntry.getAreaDisplay();
                        // A hidden area (a null display flag counts as hidden) or an area without
                        // field entries contributes nothing.
                        if (areaDisplay != null && !areaDisplay || fieldEntries == null) {
                            continue;
                        }
                        for (ContentFieldEntry fieldEntry : fieldEntries) {
                            if (fieldEntry == null) {
                                continue;
                            }
                            Long areaFieldId = fieldEntry.getAreaFieldId();
                            Map<String, Boolean> procPermItemMap = getProcPermItemMap(fieldEntry);
                            // If two areas list the same field, the later entry's flags overwrite
                            // the earlier ones.
                            areaFieldPermMap.put(areaFieldId, procPermItemMap);
                        }
                    }
                }
            }
        }
        return areaFieldPermMap;
    }

    /**
     * 获取过程权限的配置
     * @param fieldEntry
     * @return
     */
    private Map<String, Boolean> getProcPermItemMap(ContentFieldEntry fieldEntry) {
        // Copies the three flags of a permission field entry into a map, replacing null with FALSE
        // so callers can unbox the values directly.
        Boolean fieldDisplay =
                fieldEntry.getFieldDisplay() == null ? Boolean.FALSE : fieldEntry.getFieldDisplay();
        Boolean fieldModify =
                fieldEntry.getFieldModify() == null ? Boolean.FALSE : fieldEntry.getFieldModify();
        Boolean fieldMustInput =
                fieldEntry.getFieldMustInput() == null ? Boolean.FALSE : fieldEntry.getFieldMustInput();
        Map<String, Boolean> procPermItemMap = new HashMap<>(16);
        procPermItemMap.put("fielddisplayitem", fieldDisplay);
        procPermItemMap.put("fieldmustinputitem", fieldMustInput);
        procPermItemMap.put("fieldmodifyitem", fieldModify);
        return procPermItemMap;
    }
    
    public Map<Long, Object> queryBatchProcessPermSettingScope(List<Long> taskIdList) {
        // Returns the process-permission scope settings for the distinct node definitions of the
        // tasks. The first task's activity supplies the permission id for all of them; empty input
        // or no tasks returns an empty map.
        Map<Long, Object> permCfgMap = new HashMap<>(16);
        if (taskIdList == null || taskIdList.isEmpty()) {
            return permCfgMap;
        }
        DynamicObject[] taskObjs = queryTaskById(taskIdList);
        if (taskObjs == null || taskObjs.length <= 0) {
            return permCfgMap;
        }
        
        Long activityId = taskObjs[0].getLong("activity");
        DynamicObject activityObj = queryActivityById(activityId);
        Long procPermId = activityObj.getLong("dynamicpermission.id");
        Set<Long> nodeDefIdSet = Arrays.stream(taskObjs).map(obj -> obj.getLong("flowrunode.flownodedef.id"))
                .collect(Collectors.toSet());
        List<Long> nodeDefIdList = new ArrayList<>(nodeDefIdSet);
        permCfgMap =
                new ObjProcessPermSettingEntityService().queryBatchProcessPermSettingScope(procPermId, nodeDefIdList);
        return permCfgMap;
    }

    public List<Map<String, Object>> queryOverallPersonInfoFields(Long taskId) {
        // Builds descriptors for the person-info fields that the node's permission shows in the
        // form's employee-info area, then always appends two hidden, locked sort fields.
        List<Map<String, Object>> personInfoFieldsList = new ArrayList<>(10);
        QFilter taskFilter = new QFilter("id", QCP.equals, taskId);
        DynamicObject flowruTaskObj =
                new FlowRuTaskEntityService().queryOne("activity, flowruproc, flowrunode", new QFilter[] {taskFilter});
        QFilter activityFilter = new QFilter("id", QCP.equals, flowruTaskObj.getLong("activity"));
        DynamicObject activityObj = new AssessActivityEntityService()
                .queryOne("assessform, dynamicpermission", new QFilter[] {activityFilter});
        Long assessFormId = activityObj.getLong("assessform.id");

        QFilter assessFormFilter = new QFilter("id", QCP.equals, assessFormId);
        DynamicObject assessFormObj = new AssessFormEntityService()
                .queryOne("empinfoconf", new QFilter[] {assessFormFilter});
        long empInfoIdId = assessFormObj.getLong("empinfoconf");

        QFilter flowrunodeFilter = new QFilter("id", QCP.equals, flowruTaskObj.getLong("flowrunode.id"));
        DynamicObject flowrunodeObj =
                new FlowRuNodeEntityService().queryOne("name, flownodedef, index", new QFilter[] {flowrunodeFilter});
        Map<Long, Map<String, Boolean>> areaFieldPermMap = new HashMap<>(16);
        Long newProcPermId = activityObj.getLong("dynamicpermission.id");
        
        DynPermissionConfigService dynPermissionConfigService = new DynPermissionConfigService();
        long flowNodeDefId = flowrunodeObj.getLong("flownodedef.id");
        
        List<Long> flowNodeIdList = new ArrayList<>(10);
        flowNodeIdList.add(flowNodeDefId);
        
        DynamicPermissionConfigVO dynamicPermissions =
                dynPermissionConfigService.getDynamicPermissions(newProcPermId, flowNodeIdList);
        if (dynamicPermissions != null) {
            Map<Long, List<ContentAreaEntry>> contentAreaEntriesMap = dynamicPermissions.getContentAreaEntriesMap();
            if (contentAreaEntriesMap != null) {
                List<ContentAreaEntry> contentAreaEntries = contentAreaEntriesMap.get(flowNodeDefId);
                if (contentAreaEntries != null) {
                    for (ContentAreaEntry contentAreaEntry : contentAreaEntries) {
                        if (contentAreaEntry == null) {
                            continue;
                        }
                        // A null area-page instance id is treated as 0 before it is compared with
                        // the form's empinfoconf id.
                        Long areaPageInsId = contentAreaEntry.getAreapageInsId() == null ? 0L
                                : contentAreaEntry.getAreapageInsId();
                        if (empInfoIdId != areaPageInsId) {
                            continue;
                        }
                        List<ContentFieldEntry> fieldEntries = contentAreaEntry.getFieldEntries();
                        Boolean areaDisplay =
                                contentAreaEntry.getAreaDisplay() == null ? Boolean.FALSE : contentAreaEntry.getAreaDisplay();
                        // When the matching area is hidden, break stops scanning any further
                        // areas, where getAreaFieldPermMap continues to the next one.
                        if (areaDisplay != null && areaDisplay == false) {
                            break;
                        }
                        if (fieldEntries == null) {
                            continue;
                        }
                        for (ContentFieldEntry fieldEntry : fieldEntries) {
                            if (fieldEntry == null) {
                                continue;
                            }
                            Long areaFieldId = fieldEntry.getAreaFieldId();
                            Boolean fieldDisplay =
                                    fieldEntry.getFieldDisplay() == null ? Boolean.FALSE : fieldEntry.getFieldDisplay();
                            Boolean fieldModify =
                                    fieldEntry.getFieldModify() == null ? Boolean.FALSE : fieldEntry.getFieldModify();
                            Boolean fieldMustInput =
                                    fieldEntry.getFieldMustInput() == null ? Boolean.FALSE : fieldEntry.getFieldMustInput();
                            Map<String, Boolean> procPermItemMap = new HashMap<>(16);
                            procPermItemMap.put("fielddisplayitem", fieldDisplay);
                            procPermItemMap.put("fieldmustinputitem", fieldMustInput);
                            procPermItemMap.put("fieldmodifyitem", fieldModify);
                            areaFieldPermMap.put(areaFieldId, procPermItemMap);
                        }
                    }
                }
            }
        }

        // A LinkedHashMap filled from a query sorted by "index" makes the output follow the area
        // fields' configured order.
        Map<String, Object> procPermMap = new LinkedHashMap<>(16);
        if (areaFieldPermMap != null) {
            Set<Long> areaFieldIdSet = areaFieldPermMap.keySet();
            QFilter filter = new QFilter("id", QCP.in, areaFieldIdSet);
            DynamicObject[] fieldArr = new AreaFieldEntityService().queryOriginalArray("id,number", new QFilter[] {filter}, "index");
            if (fieldArr != null) {
                for (DynamicObject fieldDy : fieldArr) {
                    if (fieldDy == null) {
                        continue;
                    }
                    String number = fieldDy.getString("number");
                    long areaFieldId = fieldDy.getLong("id");
                    Map<String, Boolean> permMap = areaFieldPermMap.get(areaFieldId);
                    procPermMap.put(number, permMap);
                    
                }
            }
        }

        Iterator<Map.Entry<String, Object>> iterator = procPermMap.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<String, Object> next = iterator.next();
            if (next == null) {
                continue;
            }
            String key = next.getKey();
            Map<String, Boolean> permObj = (Map<String, Boolean>)next.getValue();
            Boolean fielddisplayitem = permObj.get("fielddisplayitem");
            Boolean fieldmustinputitem = permObj.get("fieldmustinputitem");
            Boolean fieldmodifyitem = permObj.get("fieldmodifyitem");
            // Hidden fields are skipped; numbers other than the seven handled below produce no
            // descriptor.
            if (!fielddisplayitem) {
                continue;
            }
            switch (key) {
                case "name":
                    Map<String, Object> nameField = new HashMap<>(16);
                    nameField.put("id", "name");
                    nameField.put("name", ResManager.loadKDString("姓名",
                            "ActEvalObjOverallDomainService_4", "opmc-epa-business"));
                    nameField.put("key", "name");
                    nameField.put("proptype", FieldTypeEnum.MuliLangText);
                    nameField.put("mustinput", fieldmustinputitem);
                    nameField.put("visible", fielddisplayitem);
                    nameField.put("lock", !fieldmodifyitem);
                    personInfoFieldsList.add(nameField);
                    break;
                case "number":
                    Map<String, Object> numberField = new HashMap<>(16);
                    numberField.put("id", "number");
                    numberField.put("name", ResManager.loadKDString("工号",
                            "ActEvalObjOverallDomainService_5", "opmc-epa-business"));
                    numberField.put("key", "number");
                    numberField.put("proptype", FieldTypeEnum.Text);
                    numberField.put("mustinput", fieldmustinputitem);
                    numberField.put("visible", fielddisplayitem);
                    numberField.put("lock", !fieldmodifyitem);
                    personInfoFieldsList.add(numberField);
                    break;
                case "adminorg":
                    Map<String, Object> adminOrgField = new HashMap<>(16);
                    adminOrgField.put("id", "adminorg");
                    adminOrgField.put("name", ResManager.loadKDString("行政组织",
                            "ActEvalObjOverallDomainService_6", "opmc-epa-business"));
                    adminOrgField.put("key", "adminorg");
                    adminOrgField.put("proptype", FieldTypeEnum.MuliLangText);
                    adminOrgField.put("mustinput", fieldmustinputitem);
                    adminOrgField.put("visible", fielddisplayitem);
                    adminOrgField.put("lock", !fieldmodifyitem);
                    personInfoFieldsList.add(adminOrgField);
                    break;
                case "position":
                    Map<String, Object> positionField = new HashMap<>(16);
                    positionField.put("id", "position");
                    positionField.put("name", ResManager.loadKDString("岗位",
                            "ActEvalObjOverallDomainService_7", "opmc-epa-business"));
                    positionField.put("key", "position");
                    positionField.put("proptype", FieldTypeEnum.MuliLangText);
                    positionField.put("mustinput", fieldmustinputitem);
                    positionField.put("visible", fielddisplayitem);
                    positionField.put("lock", !fieldmodifyitem);
                    personInfoFieldsList.add(positionField);
                    break;
                case "job":
                    Map<String, Object> jobField = new HashMap<>(16);
                    jobField.put("id", "job");
                    jobField.put("name", ResManager.loadKDString("职位",
                            "ActEvalObjOverallDomainService_8", "opmc-epa-business"));
                    jobField.put("key", "job");
                    jobField.put("proptype", FieldTypeEnum.MuliLangText);
                    jobField.put("mustinput", fieldmustinputitem);
                    jobField.put("visible", fielddisplayitem);
                    jobField.put("lock", !fieldmodifyitem);
                    personInfoFieldsList.add(jobField);
                    break;
                case "joblevel":
                    Map<String, Object> jobLevelField = new HashMap<>(16);
                    jobLevelField.put("id", "joblevel");
                    jobLevelField.put("name", ResManager.loadKDString("职级",
                            "ActEvalObjOverallDomainService_11", "opmc-epa-business"));
                    jobLevelField.put("key", "joblevel");
                    jobLevelField.put("proptype", FieldTypeEnum.MuliLangText);
                    jobLevelField.put("mustinput", fieldmustinputitem);
                    jobLevelField.put("visible", fielddisplayitem);
                    jobLevelField.put("lock", !fieldmodifyitem);
                    personInfoFieldsList.add(jobLevelField);
                    break;
                case "jobseq":
                    Map<String, Object> jobSeqField = new HashMap<>(16);
                    jobSeqField.put("id", "jobseq");
                    jobSeqField.put("name", ResManager.loadKDString("职位序列",
                            "ActEvalObjOverallDomainService_12", "opmc-epa-business"));
                    jobSeqField.put("key", "jobseq");
                    jobSeqField.put("proptype", FieldTypeEnum.MuliLangText);
                    jobSeqField.put("mustinput", fieldmustinputitem);
                    jobSeqField.put("visible", fielddisplayitem);
                    jobSeqField.put("lock", !fieldmodifyitem);
                    personInfoFieldsList.add(jobSeqField);
                    break;
                default:
                    break;
            }
        }
        
        // The admin-org sort code and position index columns are added regardless of permission,
        // hidden, locked and optional.
        Map<String, Object> adminOrgIndexField = new HashMap<>(16);
        adminOrgIndexField.put("id", "adminorgst");
        adminOrgIndexField.put("name", ResManager.loadKDString("行政组织排序码",
                "ActEvalObjOverallDomainService_9", "opmc-epa-business"));
        adminOrgIndexField.put("key", "adminorgst");
        adminOrgIndexField.put("proptype", FieldTypeEnum.Text);
        adminOrgIndexField.put("mustinput", false);
        adminOrgIndexField.put("visible", false);
        adminOrgIndexField.put("lock", true);
        personInfoFieldsList.add(adminOrgIndexField);
        
        Map<String, Object> positionIndexField = new HashMap<>(16);
        positionIndexField.put("id", "positionindex");
        positionIndexField.put("name", ResManager.loadKDString("岗位排序码",
                "ActEvalObjOverallDomainService_10", "opmc-epa-business"));
        positionIndexField.put("key", "positionindex");
        positionIndexField.put("proptype", FieldTypeEnum.Integer);
        positionIndexField.put("mustinput", false);
        positionIndexField.put("visible", false);
        positionIndexField.put("lock", true);
        personInfoFieldsList.add(positionIndexField);
        
        return personInfoFieldsList;
    }

    /**
     * Returns the workflow run-process object for an evaluation flow instance id.
     */
    public WorkflowRuProcBo getRuProcInstance(Long evalflowinsId) {
        return new FlowRunSupDomainService().getRuProcInstance(evalflowinsId);
    }

    /**
     * Finds the evaluee whose evalflowins matches and returns its id and person id.
     */
    public DynamicObject queryActEvalObjByFlowInsId(Long evalflowinsId) {
        QFilter filter = new QFilter("evalflowins", "=", evalflowinsId);
        return new ActivityEvaluationObjectEntityService().queryOne("id, person.id", new QFilter[] {filter});
    }

    /**
     * Maps person ids to user ids, keeping only persons whose user is enabled. If the person
     * service throws, the error is logged and an empty map is returned. Example: p1 → u1
     * (enabled), p2 without a user → {p1: u1}.
     */
    public Map<Long, Long> getUserIdsByPersonIds(List<Long> personIds) {
        Map<Long, Long> retMap = new HashMap<>(16);
        Map<String, List<Long>> personIdMap = new HashMap<>(16);
        personIdMap.put("person", personIds);
        Map<String, Object> userIdByPersonInfo = new HashMap<>(16);
        try {
            IHRPIPersonService personService = new HRPIPersonService();
            userIdByPersonInfo = personService.getUserIdByPersonInfo(personIdMap);
        } catch (Exception e) {
            LOG.error("【OPMC】-getUserIdsByPersonIds error,personIds:{}",personIds);
            LOG.error(e);
        }

        if (userIdByPersonInfo.isEmpty()) {
            return retMap;
        }
        // Only a successful response is read; its data maps person id → a map whose user key holds
        // the user id.
        Boolean success = (Boolean) userIdByPersonInfo.get("success");
        if (success) {
            // 出参 personId - {user:1111,entranger:2222}
            Map<Long, Object> userInfo = (Map<Long, Object>) userIdByPersonInfo.get("data");
            // The first pass collects user ids so that enablement is checked in one batch; the
            // second pass keeps the enabled ones.
            List<Long> userIds = new ArrayList<>(personIds.size());
            for (Long personId : personIds) {
                Map<String, Long> user = (Map<String, Long>) userInfo.get(personId);
                if(user == null){
                    //人事部门中存在的人在用户信息中不存在
                    continue;
                }
                Long userId = user.get("user");
                userIds.add(userId);

            }
            Map<Long, Boolean> userIsEnableMap = batchQueryUserIsEnable(userIds);
            for (Long personId : personIds) {
                Map<String, Long> user = (Map<String, Long>) userInfo.get(personId);
                if(user == null){
                    //人事部门中存在的人在用户信息中不存在
                    continue;
                }
                Long userId = user.get("user");
                // Users missing from the enablement map count as disabled.
                if (userIsEnableMap.getOrDefault(userId, false)) {
                    retMap.put(personId, userId);
                }

            }
        }
        return retMap;
    }

    private Map<Long, Boolean> batchQueryUserIsEnable(List<Long> userIds) {
        // A user counts as enabled when isforbidden is false and enable equals the string "1". No
        // users gives an empty map.
        List<Map<String, Object>> userInfo = SysUserServiceHelper.getSysUserInfo(userIds, new String[]{"id", "isforbidden", "enable"});
        Map<Long, Boolean> ret = new HashMap<>(16);
        if (CollectionUtils.isEmpty(userInfo)) {
            return ret;
        }
        for (Map<String, Object> user : userInfo) {
            ret.put((Long) user.get("id"), !(Boolean)user.get("isforbidden")  && "1".equals(user.get("enable")));
        }
        return ret;
    }

    /**
     * Loads one performance level by id.
     */
    public DynamicObject queryPerfLevelById(Long sumperfLevelId) {
        return new PerfLevelEntityService().queryOne(sumperfLevelId);
    }    
    
    /**
     * 查询前面的角色的最后提交任务的评估总评记录
     * @param taskId
     * @return
     */
    public DynamicObject querySumAreaEvalRecordOfPreRoleLastTask(Long taskId) {
        // Returns the summary record of the last task among the preceding roles, trimmed to the
        // parts those roles pass on, or null when the task is missing or nothing qualifies.
        DynamicObject taskObj = new FlowRunSupDomainService().queryTaskByPk(taskId);
        if (taskObj == null) {
            return null;
        }
        long flowRuRoleId = taskObj.getLong("flowrurole.id");

        // 查询该角色前面有没有角色
        DynamicObject[] roles = queryLessThanRoleSortRoles(flowRuRoleId);
        if (roles != null && roles.length != 0) {
            Map<Long, Long> sortRoleMap = new HashMap<>(16);
            // Same selection as getMaxOverSortRoleMap: every role sharing the first non-null
            // role's turnoversort.
            DynamicObject maxSortRole = null; // 取出角色排序码最大的角色
            for (DynamicObject role : roles) {
                if (role == null) {
                    continue;
                }
                if (maxSortRole == null) {
                    maxSortRole = role;
                }
                int turnOverSort = role.getInt("turnoversort");
                int maxTurnOverSort = maxSortRole.getInt("turnoversort");
                if (maxTurnOverSort == turnOverSort) {
                    sortRoleMap.put(role.getLong("flowdefrole.id"), role.getLong("id"));
                }
            }
            return queryLastTaskSumAreaEvalRecord(sortRoleMap);
        }

        // Without earlier roles in the node, the previous node's last roles are used.
        Map<Long, Long> roleMap = queryPreNodeLastRoleMap(taskId);
        return queryLastTaskSumAreaEvalRecord(roleMap);
    }

    private DynamicObject queryLastTaskSumAreaEvalRecord(Map<Long, Long> sortRoleMap) {
        // 查询最后一个提交的任务节点的评分
        Set<Long> defRoleIdSet = sortRoleMap.keySet();
        List<Long> scoreNextRoleIdList = new ArrayList<>(10);
        // Role configs are looked up by definition id; the flags are recorded per run role so the
        // chosen task's role can be checked afterwards.
        Map<Long, NodeRoleConfigBo> roleConfigBoMap = new FlowRunSupDomainService().queryNodeRoleConfigByTask(defRoleIdSet);
        Map<Long, Boolean> isCarryLevelMap = new HashMap<>(16); // 是否携带等级信息
        Map<Long, Boolean> isCarryEvaluMap = new HashMap<>(16); // 是否携带评语信息
        if (roleConfigBoMap != null) {
            Iterator<Map.Entry<Long, NodeRoleConfigBo>> iterator = roleConfigBoMap.entrySet().iterator();
            while (iterator.hasNext()) {
                Map.Entry<Long, NodeRoleConfigBo> next = iterator.next();
                if (next == null) {
                    continue;
                }
                NodeRoleConfigBo roleConfigBo = next.getValue();
                if (roleConfigBo == null) {
                    continue;
                }
                Long runRoleId = sortRoleMap.get(next.getKey());
                Boolean isgradenext = roleConfigBo.getIsgradenext();
                // A role qualifies if it passes on either the level or the comment, and it is
                // listed only once.
                if (isgradenext != null && isgradenext) {
                    isCarryLevelMap.put(runRoleId, true);
                    scoreNextRoleIdList.add(runRoleId);
                }
                
                Boolean isevaluatenext = roleConfigBo.getIsevaluatenext();
                if (isevaluatenext != null && isevaluatenext) {
                    isCarryEvaluMap.put(runRoleId, true);
                    if (!scoreNextRoleIdList.contains(runRoleId)) {
                        scoreNextRoleIdList.add(runRoleId);
                    }
                }
            }
        }
        
        // Picks the last task among the qualifying roles; null when there are none.
        Long lastTaskIdOfFinish =queryLastTaskIdByRoleIds(scoreNextRoleIdList);
        if (lastTaskIdOfFinish != null) {
            DynamicObject dynamicObject = querySumAreaEvalRecord(lastTaskIdOfFinish);
            if (dynamicObject != null) {
                DynamicObject taskObj = new FlowRunSupDomainService().queryTaskByPk(lastTaskIdOfFinish);
                long flowRuRoleId = taskObj.getLong("flowrurole.id");
                // Trims the record to what the chosen role passes on. Example: comment but no
                // level clears ole; level only clears eval; both keep everything. The change is
                // made on the loaded object and is not saved here.
                if (isCarryEvaluMap.get(flowRuRoleId) != null && isCarryEvaluMap.get(flowRuRoleId)) {
                    if (isCarryLevelMap.get(flowRuRoleId) == null || !isCarryLevelMap.get(flowRuRoleId)) {
                        dynamicObject.set("ole", null);
                    }
                } else {
                    dynamicObject.set("eval", null);
                }
                return dynamicObject;
            }
        }
        
        return null;
    }

    public DynamicObject[] queryGenRecordByActEvalObjId(Long actEvalObjId, Long taskId) {
        // Returns the evaluee's general-area records, newest first, keeping those whose task is
        // processed and then only tasks visible under the same role/process rule as
        // querySumRecordByActEvalObjId.
        final FlowRuTaskEntityService FLOW_RU_TASK_ENTITY_SERVICE = new FlowRuTaskEntityService();
        DynamicObject taskObj = FLOW_RU_TASK_ENTITY_SERVICE.queryTaskByPk(taskId);
        long flowRuRoleId = taskObj.getLong("flowrurole.id");
        long flowRuProcId = taskObj.getLong("flowruproc.id");

        // 过滤参评人员
        QFilter taskFilter = new QFilter("actevalobj", QCP.in, actEvalObjId);
        // 过滤提交的任务
        QFilter taskStatusFilter = new QFilter("taskstatus", "=", FlowRuTaskStatusEnum.PROCESSED.getCode());
        
        // 获取综合评估的值记录
        ObjGenAreaRecordEntityService GEN_AREA_RECORD_ENTITY = new ObjGenAreaRecordEntityService();
        DynamicObject[] orginGenAreaRecord = GEN_AREA_RECORD_ENTITY.query("id, flowrutask, flowrurole", new QFilter[] {taskFilter}, "modifytime desc");
        
        List<Long> flowrutaskList = Arrays.stream(orginGenAreaRecord)
                .map(obj -> obj.getLong("flowrutask"))
                .collect(Collectors.toList());
        
        QFilter taskIdFilter = new QFilter("id", QCP.in, flowrutaskList);        
        // Finds which of the records' tasks are processed, so unsubmitted records can be dropped
        // in memory.
        DynamicObject[] flowrutaskObjs = FLOW_RU_TASK_ENTITY_SERVICE.queryOriginalArray("id",
                new QFilter[] {taskIdFilter, taskStatusFilter});
        
        // 筛选出已提交的数据
        List<Long> processedTaskList = Arrays.stream(flowrutaskObjs)
                .map(obj -> obj.getLong("id"))
                .collect(Collectors.toList());
        // Filtering the array keeps the modifytime-descending order of the original query.
        DynamicObject[] genAreaRecord = Arrays.stream(orginGenAreaRecord)
                .filter(obj -> processedTaskList.contains(obj.getLong("flowrutask"))).toArray(DynamicObject[]::new);
        
        if (genAreaRecord != null && genAreaRecord.length > 0) {
            QFilter currentRoleFilter = new QFilter("flowrurole.id", QCP.equals, flowRuRoleId)
                    .and(new QFilter("id", QCP.equals, taskId));
            
            // 获取协同人员任务实例
            QFilter notCurrRoleFilter = new QFilter("flowrurole.id", QCP.not_equals, flowRuRoleId)
                    .and(new QFilter("iscotask", QCP.equals, false))
                    .and(new QFilter("flowruproc", QCP.equals, flowRuProcId));
            
            // Visible tasks: this task for the current role, or non-co-tasks of other roles in the
            // same process.
            QFilter tasksFilter = currentRoleFilter.or(notCurrRoleFilter);
            
            DynamicObject[] taskObjs = FLOW_RU_TASK_ENTITY_SERVICE.queryOriginalArray("id", new QFilter[] {tasksFilter});
            List<Long> taskIds = Arrays.stream(taskObjs)
                    .map(obj -> obj.getLong("id"))
                    .collect(Collectors.toList());
            
            List<DynamicObject> coTaskGenRecord = Arrays.stream(genAreaRecord)
                    .filter(obj -> taskIds.contains(obj.getLong("flowrutask")))
                    .collect(Collectors.toList());
            return coTaskGenRecord.toArray(new DynamicObject[coTaskGenRecord.size()]);
        }
        // With no processed record the result is an empty array.
        return genAreaRecord;
    }

    /**
     * 根据任务id集合获取任务
     * @param taskIds
     * @return
     */
    public DynamicObject[] queryTaskByIds(List<Long> taskIds) {
        // Loads the given tasks with modifier, process, node, role and handler.
        QFilter taskFilter = new QFilter("id", QCP.in, taskIds);
        return new FlowRuTaskEntityService().query("id,modifier,flowruproc,flowrunode,flowrurole,handler", new QFilter[] {taskFilter});
    }

    /**
     * Delegates to FlowRunSupDomainService to tell whether the task sits on its process's first
     * node.
     */
    public Boolean isFirstNode(Long taskId) {
        return new FlowRunSupDomainService().queryIsFirstNode(taskId);
    }
}
