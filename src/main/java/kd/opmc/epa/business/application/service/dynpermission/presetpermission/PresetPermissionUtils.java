/*
 * Builds a dynamic permission configuration for a performance execute scheme. It loads the
 * scheme's performance workflow and, when an assess form id is non-zero, the assess form, then
 * fills two maps keyed by assess node id: one of scope-area entries and one of content-area
 * entries. The public overloads only work out the ids and hand off to
 * getDynamicPermissionConfigVO. That method picks between a full path, which walks every flow
 * entry of the workflow, and a summary-only path. The helper utilities write into the maps held by
 * the VO, so the maps must be attached to it before any helper runs.
 */
package kd.opmc.epa.business.application.service.dynpermission.presetpermission;

import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.opmc.epa.business.domain.assessform.service.AssessFormDomainService;
import kd.opmc.epa.common.enums.per.PassessNodeEnum;
import kd.opmc.epa.common.vo.AreaCollBO;
import kd.opmc.epa.common.vo.EmpSumBO;
import kd.opmc.epa.common.vo.dynpermission.ContentAreaEntry;
import kd.opmc.epa.common.vo.dynpermission.DynamicPermissionConfigVO;
import kd.opmc.epa.common.vo.dynpermission.ScopeAreaEntry;
import kd.opmc.pbs.business.domain.assessnode.enums.NodeTabMapEnum;
import kd.opmc.pbs.business.domain.workflow.service.FlowDefProcDomainService;

import org.apache.commons.lang3.RandomStringUtils;

public class PresetPermissionUtils {

    /**
     * All members are static, so the private constructor keeps the class from being instantiated.
     */
    private PresetPermissionUtils(){

    }

    /**
     * Used when the caller already has both ids. The workflow is loaded from epa_perfworkflow by
     * id. An assessFormId of 0 skips loading the form. A null assessFormId fails when it is
     * unboxed for that check.
     */
    public static DynamicPermissionConfigVO setDynamicPermissionConfigVO(DynamicObject executeScheme, Long perfWorkFlowId, Long assessFormId){
        DynamicObject perfWorkflow = BusinessDataServiceHelper.loadSingle(perfWorkFlowId, "epa_perfworkflow");
        return getDynamicPermissionConfigVO(executeScheme, perfWorkflow, assessFormId);
    }

    /**
     * Reads both ids from the scheme itself; each reference field may hold either a raw Long id or
     * a referenced object, and the instanceof checks choose between reading the field and reading
     * its ".id" subproperty.
     */
    public static DynamicPermissionConfigVO setDynamicPermissionConfigVO(DynamicObject executeScheme){
        Long perfWorkFlowId;
        Long assessFormId;
        if(executeScheme.get("perfworkflow") instanceof Long) {
            perfWorkFlowId = executeScheme.getLong("perfworkflow");
        } else {
            perfWorkFlowId = executeScheme.getLong("perfworkflow.id");
        }
        DynamicObject perfWorkflow = BusinessDataServiceHelper.loadSingle(perfWorkFlowId, "epa_perfworkflow");
        if(executeScheme.get("assessform") instanceof Long) {
            assessFormId = executeScheme.getLong("assessform");
        } else {
            assessFormId = executeScheme.getLong("assessform.id");
        }
        return getDynamicPermissionConfigVO(executeScheme, perfWorkflow, assessFormId);
    }

    /**
     * The VO is filled in a fixed order. Scheme, name and number come first, then the optional
     * assess form, then the empty maps. The maps are filled last because the helpers read the
     * workflow and the maps back from the VO.
     */
    private static DynamicPermissionConfigVO getDynamicPermissionConfigVO(DynamicObject executeScheme, DynamicObject perfWorkflow, Long assessFormId) {
        DynamicPermissionConfigVO dynamicPermissionConfigVO = new DynamicPermissionConfigVO();
        dynamicPermissionConfigVO.setPerfWorkflow(perfWorkflow);
        Map<Long, List<ScopeAreaEntry>> scopeAreaEntriesMap = new HashMap<>(16);
        Map<Long, List<ContentAreaEntry>> contentAreaEntriesMap = new HashMap<>(16);
        // 1. 设置ExecuteScheme
        dynamicPermissionConfigVO.setExcuteScheme(executeScheme);

        dynamicPermissionConfigVO.setPermissionName(executeScheme.getString("name"));
        // The permission number is the scheme id, a literal "1" and six random alphanumeric
        // characters, for example id 1024 gives something like "1024-1-k3P9xQ". Because of the
        // random suffix, two calls for the same scheme give different numbers.
        dynamicPermissionConfigVO.setPermissionNumber(executeScheme.getString("id") + "-" + "1" + "-" + RandomStringUtils.randomAlphanumeric(6));
        // An id of 0 leaves the VO's assess form unset; the full path below still passes the id on
        // to the form queries.
        if(assessFormId != 0) {
            DynamicObject assessForm  = BusinessDataServiceHelper.loadSingle(assessFormId, "epa_assessform");
            // 2. 设置AssessForm
            dynamicPermissionConfigVO.setAssessForm(assessForm);
        }
        // 4. 设置ScopeAreaEntries
        dynamicPermissionConfigVO.setScopeAreaEntriesMap(scopeAreaEntriesMap);
        // 5. 设置ContentAreaEntries
        dynamicPermissionConfigVO.setContentAreaEntriesMap(contentAreaEntriesMap);

        // Each flow entry carries an assess node id ("passnode") and a workflow version id
        // ("flowvid"); the full path handles one node per entry.
        DynamicObjectCollection flowEntries = perfWorkflow.getDynamicObjectCollection("flowentry");
        // Counts entryentity rows whose node is the result-confirmation node; only whether the
        // count is above zero is used later.
        Long resultConfirmationCount = perfWorkflow.getDynamicObjectCollection("entryentity").stream().filter(
                dynamicObject -> PassessNodeEnum.RESULT_CONFIRMATION.getValue().equals(dynamicObject.getLong("node.id"))
                ).count();
        // True when at least one row for the target-formulation or evaluation-process node has
        // isshow set; hidden rows do not count.
        Boolean haveTarOrEval = perfWorkflow.getDynamicObjectCollection("entryentity").stream().anyMatch(
                dy -> (dy.getDynamicObject("node").getLong("id") == NodeTabMapEnum.TARGET_FORMU_LATE.getNodeId()
                        || dy.getDynamicObject("node").getLong("id") == NodeTabMapEnum.EVAL_PROCESS.getNodeId())
                && dy.getBoolean("isshow"));
        // With such a node shown, scope areas and then content areas are built from the assess
        // form's area configuration; otherwise only summary content areas are produced and the
        // scope map stays empty.
        if(haveTarOrEval) {
            setScopeAreaEntriesMap(dynamicPermissionConfigVO, assessFormId, flowEntries, resultConfirmationCount);
            setFieldAreaEntriesMap(dynamicPermissionConfigVO, assessFormId, flowEntries, resultConfirmationCount);
        } else {
            setSummaryFieldAreaEntriesMap(dynamicPermissionConfigVO, resultConfirmationCount);
        }

        return dynamicPermissionConfigVO;
    }

    /**
     * Summary path: content areas only, taken from the workflow alone, with no assess form
     * queries.
     */
    private static void setSummaryFieldAreaEntriesMap(DynamicPermissionConfigVO dynamicPermissionConfigVO, Long resultConfirmationCount) {
        // Result-confirmation areas are added only if the workflow has that node; complete-check
        // areas below are always attempted.
        if(resultConfirmationCount > 0){
            List<ContentAreaEntry> contentAreaEntryList = ContentAreaUtils.processSummaryResultAndCompleteContentArea(PassessNodeEnum.RESULT_CONFIRMATION.getValue(), dynamicPermissionConfigVO.getPerfWorkflow());
            if (!contentAreaEntryList.isEmpty()) {
                // Empty lists are never stored, so a missing key means the node has no areas.
                dynamicPermissionConfigVO.getContentAreaEntriesMap().put(PassessNodeEnum.RESULT_CONFIRMATION.getValue(), contentAreaEntryList);
            }
        }
        List<ContentAreaEntry> contentAreaEntryList = ContentAreaUtils.processSummaryResultAndCompleteContentArea(PassessNodeEnum.COMPLETE_CHECK.getValue(), dynamicPermissionConfigVO.getPerfWorkflow());
        if (!contentAreaEntryList.isEmpty()) {
            dynamicPermissionConfigVO.getContentAreaEntriesMap().put(PassessNodeEnum.COMPLETE_CHECK.getValue(), contentAreaEntryList);
        }
    }

    /**
     * Loads the score system and the assess form and computes the set of visible score-content ids
     * once. Each flow entry's node is then handed to ScopeAreaUtils together with that set and the
     * node definitions of the entry's workflow version. Result-confirmation and complete-check
     * entries are added afterwards with put, which replaces any list already stored under those
     * keys.
     */
    private static void setScopeAreaEntriesMap(DynamicPermissionConfigVO dynamicPermissionConfigVO, Long assessFormId, DynamicObjectCollection flowEntries, Long resultConfirmationCount) {
        DynamicObject areaForm = new AssessFormDomainService().queryScoreSystemByAssessForm(assessFormId);
        // 4. 设置AreaCollBo
        DynamicObjectCollection areColls = areaForm.getDynamicObjectCollection("areaconfentry");
        AreaCollBO areaCollBO = PresetUtils.getAreaCollBo(areColls);

        DynamicObject empAndSumForm = new AssessFormDomainService().queryAssessForm(assessFormId);
        // 5. 设置EmpSum
        EmpSumBO empSumBO = PresetUtils.setEmpAndSum(empAndSumForm);
        Set<Long> areaFieldNameSet = PresetUtils.getAreaFieldNameSet(areColls, empSumBO, areaCollBO, areaForm);
        for(DynamicObject entry: flowEntries) {
            Long assessNodeId = entry.getLong("passnode");//节点
            Long workflowId = entry.getLong("flowvid");//流程版本
            // Node definitions are queried once per flow entry, even when several entries share a
            // workflow version.
            DynamicObjectCollection allNodeDefByWorkflowIds = new FlowDefProcDomainService().getAllNodeDefByWorkflowId(workflowId);
            ScopeAreaUtils.processScopeAreaEntry(areaFieldNameSet, assessNodeId, allNodeDefByWorkflowIds, dynamicPermissionConfigVO);
        }
        if(resultConfirmationCount > 0){
            List<ScopeAreaEntry> list = ScopeAreaUtils.processResultAndCompleteAreaEntry(areaFieldNameSet, PassessNodeEnum.RESULT_CONFIRMATION.getValue());
            if (!list.isEmpty()) {
                dynamicPermissionConfigVO.getScopeAreaEntriesMap().put(PassessNodeEnum.RESULT_CONFIRMATION.getValue(), list);
            }
        }
        List<ScopeAreaEntry> list = ScopeAreaUtils.processResultAndCompleteAreaEntry(areaFieldNameSet, PassessNodeEnum.COMPLETE_CHECK.getValue());
        if (!list.isEmpty()) {
            dynamicPermissionConfigVO.getScopeAreaEntriesMap().put(PassessNodeEnum.COMPLETE_CHECK.getValue(), list);
        }
    }

    /**
     * Mirrors setScopeAreaEntriesMap but fills the content map, passing the raw area entries, the
     * employee/summary settings and the loaded area configs instead of the id set. It reloads the
     * same score system and form on its own, so it does not depend on state from the scope step.
     */
    private static void setFieldAreaEntriesMap(DynamicPermissionConfigVO dynamicPermissionConfigVO, Long assessFormId, DynamicObjectCollection flowEntries, Long resultConfirmationCount) {
        DynamicObject areaForm = new AssessFormDomainService().queryScoreSystemByAssessForm(assessFormId);
        // 4. 设置AreaCollBo
        DynamicObjectCollection areColls = areaForm.getDynamicObjectCollection("areaconfentry");
        AreaCollBO areaCollBO = PresetUtils.getAreaCollBo(areColls);

        DynamicObject empAndSumForm = new AssessFormDomainService().queryAssessForm(assessFormId);
        // 5. 设置EmpSum
        EmpSumBO empSumBO = PresetUtils.setEmpAndSum(empAndSumForm);
        for(DynamicObject entry: flowEntries){
            Long assessNodeId = entry.getLong("passnode");//节点
            Long workflowId = entry.getLong("flowvid");//流程版本
            DynamicObjectCollection allNodeDefByWorkflowIds = new FlowDefProcDomainService().getAllNodeDefByWorkflowId(workflowId);
            ContentAreaUtils.processContentArea(dynamicPermissionConfigVO, areColls, empSumBO, assessNodeId, allNodeDefByWorkflowIds, areaCollBO);

        }
        if(resultConfirmationCount > 0){
            List<ContentAreaEntry> contentAreaEntryList = ContentAreaUtils.processResultAndCompleteContentArea(areColls, empSumBO, PassessNodeEnum.RESULT_CONFIRMATION.getValue(), areaCollBO, dynamicPermissionConfigVO.getPerfWorkflow());
            if (!contentAreaEntryList.isEmpty()) {
                dynamicPermissionConfigVO.getContentAreaEntriesMap().put(PassessNodeEnum.RESULT_CONFIRMATION.getValue(), contentAreaEntryList);
            }
        }
        // put replaces any list processContentArea may already have stored under the
        // complete-check key.
        List<ContentAreaEntry> contentAreaEntryList = ContentAreaUtils.processResultAndCompleteContentArea(areColls, empSumBO, PassessNodeEnum.COMPLETE_CHECK.getValue(), areaCollBO, dynamicPermissionConfigVO.getPerfWorkflow());
        if (!contentAreaEntryList.isEmpty()) {
            dynamicPermissionConfigVO.getContentAreaEntriesMap().put(PassessNodeEnum.COMPLETE_CHECK.getValue(), contentAreaEntryList);
        }
    }

    /**
     * 生成指定环节的内容区域（不含汇总），并在该环节尚无范围区域时补充范围区域
     * @param dynamicPermissionConfigVO 动态权限配置
     * @param assessFormId 考评表单ID
     * @param assessNodeId 考评环节ID
     * @return 内容区域列表
     */
    public static List<ContentAreaEntry> processResultAndCompleteContentAreaExcludeSummary(DynamicPermissionConfigVO dynamicPermissionConfigVO, Long assessFormId, Long assessNodeId){
        // The list is filled in place by the two ContentAreaUtils calls: employee and summary
        // areas first, then the other configured areas.
        List<ContentAreaEntry> contentAreaEntryList = new ArrayList<>();
        DynamicObject areaForm = new AssessFormDomainService().queryScoreSystemByAssessForm(assessFormId);
        // 4. 设置AreaCollBo
        DynamicObjectCollection areColls = areaForm.getDynamicObjectCollection("areaconfentry");
        AreaCollBO areaCollBO = PresetUtils.getAreaCollBo(areColls);
        DynamicObject empAndSumForm = new AssessFormDomainService().queryAssessForm(assessFormId);
        // 5. 设置EmpSum
        EmpSumBO empSumBO = PresetUtils.setEmpAndSum(empAndSumForm);
        ContentAreaUtils.processEmpAndSumAreaExcludeSummary(contentAreaEntryList, empSumBO, assessNodeId, 0L, 0L);
        ContentAreaUtils.processOthersAreaExcludeSummary(contentAreaEntryList, areColls, assessNodeId, areaCollBO, 0L, 0L, Maps.newHashMap(), Maps.newHashMap());

        // The three checks treat a missing key, a null value and an empty list alike. Scope areas
        // are computed only in those cases, so an existing non-empty list for the node is never
        // replaced.
        if(!dynamicPermissionConfigVO.getScopeAreaEntriesMap().containsKey(assessNodeId) ||dynamicPermissionConfigVO.getScopeAreaEntriesMap().get(assessNodeId) == null
                || dynamicPermissionConfigVO.getScopeAreaEntriesMap().get(assessNodeId).size() < 1) {
            Set<Long> areaFieldNameSet = PresetUtils.getAreaFieldNameSet(areColls, empSumBO, areaCollBO, areaForm);
            List<ScopeAreaEntry> list = ScopeAreaUtils.processResultAndCompleteAreaEntry(areaFieldNameSet, assessNodeId);
            if(!list.isEmpty()) {
                dynamicPermissionConfigVO.getScopeAreaEntriesMap().put(assessNodeId, list);
            }
        }
        return contentAreaEntryList;
    }
}
