/*
 * Builds lists of ScopeAreaEntry objects, each pairing a content field id with a display area id
 * and a sort order looked up in PermissionShowAreaMap through a key from MapKeyUtils.
 * processScopeAreaEntry does this once per configured flow node. It first loads the flow
 * definition roles and nodes for all nodes in two batch calls, so the key builder can consult
 * them, then stores non-empty lists in the config VO keyed by node id.
 * processResultAndCompleteAreaEntry builds a single list with zero ids and empty lookup maps and
 * returns it instead of storing it.
 */
package kd.opmc.epa.business.application.service.dynpermission.presetpermission;

import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.opmc.epa.business.domain.permission.utils.PermissionShowAreaMap;
import kd.opmc.epa.common.vo.dynpermission.DynamicPermissionConfigVO;
import kd.opmc.epa.common.vo.dynpermission.ScopeAreaEntry;
import kd.opmc.pbs.business.domain.workflow.entityservice.FlowDefNodeEntityService;
import kd.opmc.pbs.business.domain.workflow.entityservice.FlowDefRoleEntityService;

/**
 * 可见范围区域设置
 */
public class ScopeAreaUtils {

    /**
     * 处理可见范围区域实体
     */
    public static void processScopeAreaEntry(Set<Long> areaFieldNameSet, Long assessNodeId, DynamicObjectCollection flownodeIds, DynamicPermissionConfigVO dynamicPermissionConfigVO) {
        // A null collection leaves the VO untouched; an empty one reaches the batch queries with
        // an empty id list and the loop adds nothing.
        if (flownodeIds == null) {
            return;
        }
        //配置流程角色id
        List<Long> flowNodeIdList = flownodeIds.stream().map(flowNodeDynObj -> (Long) flowNodeDynObj.getLong("id")).collect(Collectors.toList());
        DynamicObject[] defRoleByDefNodeIdList = new FlowDefRoleEntityService().getDefRoleByDefNodeIdList(flowNodeIdList);
        // Role objects are grouped by their flow definition node (defnode), the key the map is
        // read with.
        Map<Long, List<DynamicObject>> flowDefNodeIdFlowDefRoleDynObjMap = Arrays.stream(defRoleByDefNodeIdList).collect(Collectors.groupingBy(defRoleDynObj -> defRoleDynObj.getLong("defnode")));
        //配置流程节点
        DynamicObject[] flowDefNodeArr = new FlowDefNodeEntityService().batchGetFlowDefNode(flowNodeIdList);
        // Collectors.toMap throws IllegalStateException if two returned node objects share the
        // same id.
        Map<Long, DynamicObject> flowDefNodeIdFlowDefNodeDynObjMap = Arrays.stream(flowDefNodeArr).collect(Collectors.toMap(flowDefNodeDynObj -> flowDefNodeDynObj.getLong("id"), flowDefNodeDynObj -> flowDefNodeDynObj));
        //处理nodetype可见范围区域实体
        for (DynamicObject dynamicObject : flownodeIds) {
            Long nodeTypeId = dynamicObject.getLong("nodetype.id");
            // Sized to the field count because each field adds at most one entry for this node.
            List<ScopeAreaEntry> list = new ArrayList<>(areaFieldNameSet.size());
            for (Long areaFieldNameId : areaFieldNameSet) {
                String key = MapKeyUtils.getShowAreaCombineKey(assessNodeId, nodeTypeId, areaFieldNameId, dynamicObject.getLong("id"), flowDefNodeIdFlowDefRoleDynObjMap, flowDefNodeIdFlowDefNodeDynObjMap);
                // Fields with no display area for this key are skipped, so a node's list holds
                // only mapped fields.
                if (PermissionShowAreaMap.getAreaDisplayMapValue(key) != null) {
                    ScopeAreaEntry scopeAreaEntry = new ScopeAreaEntry();
                    scopeAreaEntry.setScoreContentId(areaFieldNameId);//设置可见内容字段id
                    scopeAreaEntry.setScoreShowAreaId(PermissionShowAreaMap.getAreaDisplayMapValue(key));//设置获取可见内容对应的可见内容显示区域
                    // Sort order is looked up by field id alone, so a field gets the same seq on
                    // every node.
                    scopeAreaEntry.setSeq(PermissionShowAreaMap.getAreaSeqMapValue(areaFieldNameId));//设置排序
                    list.add(scopeAreaEntry);
                }
            }
            // Nodes with no mapped fields get no map entry at all; put replaces any earlier list
            // stored under the same node id.
            if (!list.isEmpty()) {
                dynamicPermissionConfigVO.getScopeAreaEntriesMap().put(dynamicObject.getLong("id"), list);
            }
        }
    }

    /**
     * 计算结果/补充信息对应的可见范围区域
     */
    public static List<ScopeAreaEntry> processResultAndCompleteAreaEntry(Set<Long> areaFieldNameSet, Long assessNodeId) {
        List<ScopeAreaEntry> list = new ArrayList<>(areaFieldNameSet.size());
        for (Long areaFieldNameId : areaFieldNameSet) {
            // Zero node type and node id plus fresh empty maps mean the key is built from
            // assessNodeId and the field id with no role or node data to consult.
            String key = MapKeyUtils.getShowAreaCombineKey(assessNodeId, 0L, areaFieldNameId, 0L, Maps.newHashMap(), Maps.newHashMap());
            if (PermissionShowAreaMap.getAreaDisplayMapValue(key) != null) {
                ScopeAreaEntry scopeAreaEntry = new ScopeAreaEntry();
                scopeAreaEntry.setScoreContentId(areaFieldNameId);
                scopeAreaEntry.setScoreShowAreaId(PermissionShowAreaMap.getAreaDisplayMapValue(key));
                scopeAreaEntry.setSeq(PermissionShowAreaMap.getAreaSeqMapValue(areaFieldNameId));
                list.add(scopeAreaEntry);
            }
        }
        // The list may be empty but is never null.
        return list;
    }
}
