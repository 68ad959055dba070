/*
 * Turns stored area and field permission settings into ContentAreaEntry lists, each holding
 * ContentFieldEntry rows, that say how a form's content areas and fields are displayed, edited or
 * required. processContentArea loads the flow-definition roles and nodes for all flow nodes once.
 * Then, for each node, it builds the employee and summary areas first and the remaining configured
 * areas second, and stores any non-empty list under the node id. An area or field is kept only
 * when a key built by MapKeyUtils finds a display setting in PermissionAreaMap or
 * PermissionFieldMap, so those maps must be filled before any method here runs. Older overloads
 * build the same keys without the flow role and node maps.
 */
package kd.opmc.epa.business.application.service.dynpermission.presetpermission;

import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.opmc.epa.business.domain.permission.utils.PermissionAreaMap;
import kd.opmc.epa.business.domain.permission.utils.PermissionFieldMap;
import kd.opmc.epa.common.enums.per.AllFieldEnum;
import kd.opmc.epa.common.enums.per.AreaEnum;
import kd.opmc.epa.common.enums.per.ContentFieldEntityNameEnum;
import kd.opmc.epa.common.enums.per.NodeTypeEnum;
import kd.opmc.epa.common.vo.AreaCollBO;
import kd.opmc.epa.common.vo.DynamicIdVo;
import kd.opmc.epa.common.vo.EmpSumBO;
import kd.opmc.epa.common.vo.dynpermission.ContentAreaEntry;
import kd.opmc.epa.common.vo.dynpermission.ContentFieldEntry;
import kd.opmc.epa.common.vo.dynpermission.DynamicPermissionConfigVO;
import kd.opmc.pbs.business.domain.assessnode.enums.NodeTabMapEnum;
import kd.opmc.pbs.business.domain.workflow.entityservice.FlowDefNodeEntityService;
import kd.opmc.pbs.business.domain.workflow.entityservice.FlowDefRoleEntityService;

/**
 * Stateless static helper. Employee areas get seq 1 and summary areas seq 100, the other areas get
 * a running number starting at 2 or 3, and fields get 1-based positions within their own list.
 */
public class ContentAreaUtils {

    /**
     * 人员信息排序 序列， 越大越小
     */
    private static final int EMP_SEQ = 1;
    /**
     * 汇总信息排序 序列，越大越小
     */
    private static final int SUM_SEQ = 100;

    /**
     * Maps an area registration id to the AreaCollBO getter that holds that area's configuration
     * objects; area types not listed here yield no fields in setOthersFieldAreaEntry.
     */
    private static final Map<Long, Function<AreaCollBO, DynamicObject[]>> AREA_TYPE_TO_HANDLER_MAP;

    static {
        // Filled once in the static block and then wrapped read-only, so every later lookup sees
        // the same four handlers.
        Map<Long, Function<AreaCollBO, DynamicObject[]>> map = new HashMap<>();
        map.put(AreaEnum.NORMINDCTR.getValue(), AreaCollBO::getNormalCollection);
        map.put(AreaEnum.PLUSMINUS.getValue(), AreaCollBO::getPlusCollection);
        map.put(AreaEnum.ATTACH.getValue(), AreaCollBO::getAttachCollection);
        map.put(AreaEnum.CUSTOM.getValue(), AreaCollBO::getCustomCollection);
        // unmodifiableMap makes any later put throw UnsupportedOperationException instead of
        // silently changing handler lookup for all callers.
        AREA_TYPE_TO_HANDLER_MAP = Collections.unmodifiableMap(map);
    }

    /**
     * 处理内容区域权限设置
     */
    public static void processContentArea(DynamicPermissionConfigVO dynamicPermissionConfigVO,
                                          DynamicObjectCollection areColls, EmpSumBO empSumBO, Long assessNodeId, DynamicObjectCollection flowNodeDynObjColl, AreaCollBO areaCollBO) {

        // 查询出 流程节点Id 与 角色的 关系
        List<Long> flowNodeIdList = flowNodeDynObjColl.stream()
                .map(flowNode -> flowNode.getLong("id"))
                .collect(Collectors.toList());
        // One batched query for the roles of all flow nodes, grouped by their defnode id, so each
        // key builder can find a node's roles without another query.
        DynamicObject[] defRoleByDefNodeIdList = new FlowDefRoleEntityService().getDefRoleByDefNodeIdList(flowNodeIdList);
        Map<Long, List<DynamicObject>> flowDefNodeIdFlowDefRoleDynObjMap = Arrays.stream(defRoleByDefNodeIdList)
                .collect(Collectors.groupingBy(defRoleDynObj -> defRoleDynObj.getLong("defnode")));

        // 查询出 流程节点
        DynamicObject[] flowDefNodeArr = new FlowDefNodeEntityService().batchGetFlowDefNode(flowNodeIdList);
        // Collectors.toMap throws IllegalStateException if two returned nodes share an id, so
        // batchGetFlowDefNode must return each id only once.
        Map<Long, DynamicObject> flowDefNodeIdFlowDefNodeDynObjMap = Arrays.stream(flowDefNodeArr)
                .collect(Collectors.toMap(
                        flowDefNodeDynObj -> flowDefNodeDynObj.getLong("id"),
                        flowDefNodeDynObj -> flowDefNodeDynObj));
        // Each flow node gets a fresh list. Employee and summary areas are added before the other
        // areas, so they come first in list order, while seq carries the display order.
        for (DynamicObject flowNode : flowNodeDynObjColl) {
            // 节点类型
            Long nodeTypeId = flowNode.getLong("nodetype.id");
            List<ContentAreaEntry> contentAreaEntryList = new ArrayList<>();
            // *****************************************************************
            // ************* 处理 人员信息、汇总信息 权限设置 ******************
            // *****************************************************************
            processEmpAndSumArea(contentAreaEntryList, empSumBO, assessNodeId, nodeTypeId, flowNode.getLong("id"),
                    flowDefNodeIdFlowDefRoleDynObjMap, flowDefNodeIdFlowDefNodeDynObjMap);
            // *****************************************************************
            // ********************* 处理 除（人员信息、汇总信息） 权限设置 *******
            // *****************************************************************
            processOthersArea(contentAreaEntryList, areColls, assessNodeId, areaCollBO, flowNode.getLong("id"), nodeTypeId,
                    flowDefNodeIdFlowDefRoleDynObjMap, flowDefNodeIdFlowDefNodeDynObjMap);

            // A node whose areas all lack display settings gets no map entry, so readers must
            // treat a missing node id as having no configured content area.
            if (!contentAreaEntryList.isEmpty()) {
                dynamicPermissionConfigVO.getContentAreaEntriesMap().put(flowNode.getLong("id"), contentAreaEntryList);
            }
        }
    }

    /**
     * Builds area keys without the flow role and node maps, and every entry it adds carries an
     * empty field list.
     */
    @Deprecated
    public static void processEmpAndSumArea(List<ContentAreaEntry> contentAreaEntryList, EmpSumBO empSumBO, Long assessNodeId, Long nodeTypeId, Long nodeId) {
        // *****************************************************************
        // ********************* 处理 人员信息、汇总信息 权限设置 *******
        // *****************************************************************
        // 人员信息、汇总信息区域
        Long[] areaTypes = {AreaEnum.EMPINFO.getValue(), AreaEnum.SUM.getValue()};
        for (Long areaType : areaTypes) {
            // The key is built only from the assess node, node type, area type and flow node id.
            String key = MapKeyUtils.getAreaCombineKey(assessNodeId, nodeTypeId, areaType, nodeId);
            if (PermissionAreaMap.getAreaDisplayMapValue(key) != null) {
                ContentAreaEntry contentAreaEntry = new ContentAreaEntry();
                setEmpOrSumContentAreaVO(areaType, empSumBO, contentAreaEntry, key);
                // 区域中的字段
                List<ContentFieldEntry> contentFieldEntryList = new ArrayList<>();
                if (areaType.equals(AreaEnum.EMPINFO.getValue())) {
                    empSumBO.getEmpConfDynamicObject()
                            .getDynamicObjectCollection("entryentity");
                } else {
                    empSumBO.getSumConfDynamicObject()
                            .getDynamicObjectCollection("entryentity");
                }
                contentAreaEntry.setFieldEntries(contentFieldEntryList);

                contentAreaEntryList.add(contentAreaEntry);
            }
        }
    }

    /**
     * For each of the employee and summary areas whose key has a display setting, builds one entry
     * and fills its fields from that area's entryentity rows. Both the area keys and the field
     * keys take the flow role and node maps.
     */
    public static void processEmpAndSumArea(List<ContentAreaEntry> contentAreaEntryList, EmpSumBO empSumBO, Long assessNodeId,
                                            Long nodeTypeId, Long nodeId,
                                            Map<Long, List<DynamicObject>> flowDefNodeIdFlowDefRoleDynObjMap,
                                            Map<Long, DynamicObject> flowDefNodeIdFlowDefNodeDynObjMap) {
        // *****************************************************************
        // ********************* 处理 人员信息、汇总信息 权限设置 *******
        // *****************************************************************
        // 人员信息、汇总信息区域
        Long[] areaTypes = {AreaEnum.EMPINFO.getValue(), AreaEnum.SUM.getValue()};
        for (Long areaType : areaTypes) {
            String key = MapKeyUtils.getAreaCombineKey(assessNodeId, nodeTypeId, areaType,
                    nodeId, flowDefNodeIdFlowDefRoleDynObjMap, flowDefNodeIdFlowDefNodeDynObjMap);
            // An area with no display setting is left out entirely, together with its fields.
            if (PermissionAreaMap.getAreaDisplayMapValue(key) != null) {
                ContentAreaEntry contentAreaEntry = new ContentAreaEntry();
                setEmpOrSumContentAreaVO(areaType, empSumBO, contentAreaEntry, key);
                // 区域中的字段
                List<ContentFieldEntry> contentFieldEntryList = new ArrayList<>();
                // Employee fields come from the employee config rows and summary fields from the
                // summary config rows; the two helpers filter rows by different rules.
                if (areaType.equals(AreaEnum.EMPINFO.getValue())) {
                    DynamicObjectCollection colls = empSumBO.getEmpConfDynamicObject()
                            .getDynamicObjectCollection("entryentity");
                    setEmpContentField(contentFieldEntryList, assessNodeId, colls, nodeTypeId,
                            flowDefNodeIdFlowDefRoleDynObjMap, flowDefNodeIdFlowDefNodeDynObjMap);
                } else {
                    DynamicObjectCollection colls = empSumBO.getSumConfDynamicObject()
                            .getDynamicObjectCollection("entryentity");
                    setSumContentField(contentFieldEntryList, assessNodeId, colls, nodeTypeId,
                            flowDefNodeIdFlowDefRoleDynObjMap, flowDefNodeIdFlowDefNodeDynObjMap);
                }
                contentAreaEntry.setFieldEntries(contentFieldEntryList);

                contentAreaEntryList.add(contentAreaEntry);
            }
        }
    }

    /**
     * Area keys here include areaCollBO and the area config id, while field keys are built without
     * the flow maps.
     */
    public static void processOthersArea(List<ContentAreaEntry> contentAreaEntryList, DynamicObjectCollection areColls,
                                         Long assessNodeId, AreaCollBO areaCollBO, Long flowNodeId, Long nodeTypeId) {
        // Other areas are numbered from 2 in areColls order, and skipped areas use no number. For
        // example, areas A (no setting), B and C get no seq, 2 and 3.
        int seq = 2;
        for (DynamicObject dynamicObject : areColls) {

            Long areaRegId = dynamicObject.getLong("areareg_id");
            long areaConfId = dynamicObject.getLong("areaconf");

            // 获取当前区域对应的权限设置(显示、修改、必填)
            String key = MapKeyUtils.getAreaCombineKey(assessNodeId, nodeTypeId, areaRegId, flowNodeId, areaCollBO, areaConfId);

            // 如果该区域不存在对应的权限设置
            if (PermissionAreaMap.getAreaDisplayMapValue(key) == null) {
                continue;
            }

            // 区域
            ContentAreaEntry contentAreaEntry = new ContentAreaEntry();
            contentAreaEntry.setSeq(seq++);
            // setAreaEntry must run before setOthersFieldAreaEntry, because the latter may then
            // overwrite the instance name with the one from the matched config.
            setAreaEntry(contentAreaEntry, dynamicObject, key);

            // 区域页对应的字段信息
            DynamicIdVo dynamicIdVo = new DynamicIdVo(assessNodeId, nodeTypeId, areaRegId, flowNodeId);
            // DynamicIdVo bundles the four ids that the field key builders need.
            List<ContentFieldEntry> contentFieldEntryList = setOthersFieldAreaEntry(dynamicObject, dynamicIdVo, areaCollBO, contentAreaEntry);

            contentAreaEntry.setFieldEntries(contentFieldEntryList);

            contentAreaEntryList.add(contentAreaEntry);
        }
    }

    /**
     * Same as the six-argument form, except that both the area keys and the field keys also take
     * the flow role and node maps.
     */
    public static void processOthersArea(List<ContentAreaEntry> contentAreaEntryList, DynamicObjectCollection areColls,
                                         Long assessNodeId, AreaCollBO areaCollBO, Long flowNodeId,
                                         Long nodeTypeId,
                                         Map<Long, List<DynamicObject>> flowDefNodeIdFlowDefRoleDynObjMap,
                                         Map<Long, DynamicObject> flowDefNodeIdFlowDefNodeDynObjMap) {
        int seq = 2;
        for (DynamicObject dynamicObject : areColls) {

            Long areaRegId = dynamicObject.getLong("areareg_id");
            long areaConfId = dynamicObject.getLong("areaconf");

            // 获取当前区域对应的权限设置(显示、修改、必填)
            String key = MapKeyUtils.getAreaCombineKey(assessNodeId, nodeTypeId, areaRegId,
                    flowNodeId, areaCollBO, areaConfId, flowDefNodeIdFlowDefRoleDynObjMap, flowDefNodeIdFlowDefNodeDynObjMap);

            // 如果该区域不存在对应的权限设置
            if (PermissionAreaMap.getAreaDisplayMapValue(key) == null) {
                continue;
            }

            // 区域
            ContentAreaEntry contentAreaEntry = new ContentAreaEntry();
            contentAreaEntry.setSeq(seq++);
            setAreaEntry(contentAreaEntry, dynamicObject, key);

            // 区域页对应的字段信息
            DynamicIdVo dynamicIdVo = new DynamicIdVo(assessNodeId, nodeTypeId, areaRegId, flowNodeId);
            List<ContentFieldEntry> contentFieldEntryList = setOthersFieldAreaEntry(dynamicObject, dynamicIdVo, areaCollBO,
                    contentAreaEntry, flowDefNodeIdFlowDefRoleDynObjMap, flowDefNodeIdFlowDefNodeDynObjMap);

            contentAreaEntry.setFieldEntries(contentFieldEntryList);

            contentAreaEntryList.add(contentAreaEntry);
        }
    }

    /**
     * 如有汇总节点，先处理汇总区域，再处理其他区域
     *
     * @param contentAreaEntryList
     * @param areColls
     * @param assessNodeId
     * @param areaCollBO
     * @param flowNodeId
     * @param nodeTypeId
     * @param perfWorkFlow
     */
    public static void processOthersArea(List<ContentAreaEntry> contentAreaEntryList, DynamicObjectCollection areColls,
                                         Long assessNodeId, AreaCollBO areaCollBO, Long flowNodeId,
                                         Long nodeTypeId, DynamicObject perfWorkFlow,
                                         Map<Long, List<DynamicObject>> flowDefNodeIdFlowDefRoleDynObjMap,
                                         Map<Long, DynamicObject> flowDefNodeIdFlowDefNodeDynObjMap) {
        // Unlike the other overloads, the area key here leaves out areaCollBO and the area config
        // id. Numbering starts at 2; if a summary area is added, it takes 2 and the first other
        // area gets 3.
        int seq = 2;
        //如果有汇总节点，先添加汇总的区域设置
        DynamicObjectCollection nodeCols = perfWorkFlow.getDynamicObjectCollection("entryentity");
        // Finds the perfWorkFlow node row whose node id equals PERF_SUM's and uses its isshow
        // flag; if no such row exists, the result is false.
        Boolean haveSummary = nodeCols.stream().filter(dy -> dy.getDynamicObject("node").getLong("id") == NodeTabMapEnum.PERF_SUM.getNodeId())
                .map(dy -> dy.getBoolean("isshow")).findFirst().orElse(false);//是否有汇总节点
        if (haveSummary) {//有汇总节点
            // processSummaryArea returns the next free seq, and the loop below continues from it.
            // For example, seq 2 goes in and 3 comes out when the summary entry is added, and 2
            // comes out when there is no display setting.
            seq = processSummaryArea(contentAreaEntryList, assessNodeId, flowNodeId, nodeTypeId, seq, flowDefNodeIdFlowDefRoleDynObjMap, flowDefNodeIdFlowDefNodeDynObjMap);
        }
        for (DynamicObject dynamicObject : areColls) {
            // Only the area reg id is read from the row for the key; the areaconf value is still
            // used later by setAreaEntry and the field lookup.
            Long areaRegId = dynamicObject.getLong("areareg_id");
            // 获取当前区域对应的权限设置(显示、修改、必填)
            String key = MapKeyUtils.getAreaCombineKey(assessNodeId, nodeTypeId, areaRegId, flowNodeId, flowDefNodeIdFlowDefRoleDynObjMap, flowDefNodeIdFlowDefNodeDynObjMap);

            // 如果该区域不存在对应的权限设置
            if (PermissionAreaMap.getAreaDisplayMapValue(key) == null) {
                continue;
            }

            // 区域
            ContentAreaEntry contentAreaEntry = new ContentAreaEntry();
            contentAreaEntry.setSeq(seq++);
            // The area instance id is the row's areaconf; the name is filled in later only if a
            // matching config is found.
            setAreaEntry(contentAreaEntry, dynamicObject, key);

            // 区域页对应的字段信息
            DynamicIdVo dynamicIdVo = new DynamicIdVo(assessNodeId, nodeTypeId, areaRegId, flowNodeId);
            List<ContentFieldEntry> contentFieldEntryList = setOthersFieldAreaEntry(dynamicObject, dynamicIdVo, areaCollBO,
                    contentAreaEntry, flowDefNodeIdFlowDefRoleDynObjMap, flowDefNodeIdFlowDefNodeDynObjMap);

            contentAreaEntry.setFieldEntries(contentFieldEntryList);

            contentAreaEntryList.add(contentAreaEntry);
        }

    }

    /**
     * Adds a single summary-info entry with no fields when its area key has a display setting. It
     * returns seq advanced by one only in that case.
     */
    private static int processSummaryArea(List<ContentAreaEntry> contentAreaEntryList
            , Long assessNodeId, Long flowNodeId, Long nodeTypeId, int seq, Map<Long, List<DynamicObject>> flowDefNodeIdFlowDefRoleDynObjMap,
                                          Map<Long, DynamicObject> flowDefNodeIdFlowDefNodeDynObjMap) {
        // The same literal serves as both the area page id and the instance id of the entry.
        Long areaRegId = 1960097310314606592L; //汇总区域注册id
        Long areaRegpageInsId = 1960097310314606592L; //详情区域实例id
        String key = MapKeyUtils.getAreaCombineKey(assessNodeId, nodeTypeId, areaRegId, flowNodeId, flowDefNodeIdFlowDefRoleDynObjMap, flowDefNodeIdFlowDefNodeDynObjMap);
        if (PermissionAreaMap.getAreaDisplayMapValue(key) != null) {
            // The name comes from the resource bundle under the given key, so it follows the
            // user's language.
            String areaName = ResManager.loadKDString("汇总信息区", "ContentAreaUtils_0", "opmc-epa-formplugin");
            ContentAreaEntry contentAreaEntry = new ContentAreaEntry();
            contentAreaEntry.setSeq(seq++);
            contentAreaEntry.setAreapageId(areaRegId);
            contentAreaEntry.setAreapageInsId(areaRegpageInsId);
            contentAreaEntry.setAreapageInsname(areaName);
            contentAreaEntry.setAreaDisplay(PermissionAreaMap.getAreaDisplay(key));
            contentAreaEntry.setAreaModify(PermissionAreaMap.getAreaUpdate(key));
            contentAreaEntry.setAreaDisplaySetting(PermissionAreaMap.getAreaDisplayMapValue(key));
            contentAreaEntry.setAreaUpdateSetting(PermissionAreaMap.getAreaUpdateMapValue(key));
            // Sets an empty field list rather than null, so consumers can iterate without a null
            // check.
            contentAreaEntry.setFieldEntries(new ArrayList<>(10));
            contentAreaEntryList.add(contentAreaEntry);
        }
        return seq;
    }

    /**
     * Same as the overload above, but builds its key without the flow role and node maps.
     */
    private static int processSummaryArea(List<ContentAreaEntry> contentAreaEntryList
            , Long assessNodeId, Long flowNodeId, Long nodeTypeId, int seq) {
        Long areaRegId = 1960097310314606592L; //汇总区域注册id
        Long areaRegpageInsId = 1960097310314606592L; //详情区域实例id
        String key = MapKeyUtils.getAreaCombineKey(assessNodeId, nodeTypeId, areaRegId, flowNodeId);
        if (PermissionAreaMap.getAreaDisplayMapValue(key) != null) {
            String areaName = ResManager.loadKDString("汇总信息区", "ContentAreaUtils_0", "opmc-epa-formplugin");
            ContentAreaEntry contentAreaEntry = new ContentAreaEntry();
            contentAreaEntry.setSeq(seq++);
            contentAreaEntry.setAreapageId(areaRegId);
            contentAreaEntry.setAreapageInsId(areaRegpageInsId);
            contentAreaEntry.setAreapageInsname(areaName);
            contentAreaEntry.setAreaDisplay(PermissionAreaMap.getAreaDisplay(key));
            contentAreaEntry.setAreaModify(PermissionAreaMap.getAreaUpdate(key));
            contentAreaEntry.setAreaDisplaySetting(PermissionAreaMap.getAreaDisplayMapValue(key));
            contentAreaEntry.setAreaUpdateSetting(PermissionAreaMap.getAreaUpdateMapValue(key));
            contentAreaEntry.setFieldEntries(new ArrayList<>(10));
            contentAreaEntryList.add(contentAreaEntry);
        }
        return seq;
    }

    /**
     * 处理"流程实例绩效结果查看的权限设置"的内容区域
     */
    public static List<ContentAreaEntry> processSummaryResultAndCompleteContentArea(Long assessNodeId, DynamicObject perfWorkFlow) {
        // perfWorkFlow is not read, and the list holds at most the summary entry.
        List<ContentAreaEntry> contentAreaEntryList = new ArrayList<>();
        // Zero flow node and node type ids with empty maps give a key that does not depend on a
        // flow node. Starting at seq 1 gives the summary entry position 1.
        processSummaryArea(contentAreaEntryList
                , assessNodeId, 0L, 0L, 1, Maps.newHashMap(), Maps.newHashMap());
        return contentAreaEntryList;
    }

    /**
     * 处理"流程实例绩效结果查看的权限设置"的内容区域
     */
    public static List<ContentAreaEntry> processResultAndCompleteContentArea(DynamicObjectCollection areColls,
                                                                             EmpSumBO empSumBO, Long assessNodeId, AreaCollBO areaCollBO, DynamicObject perfWorkFlow
    ) {
        // Builds the result view in this order: employee and summary areas, then the summary
        // detail area if its node is shown, then the other areas. All of them use zero node type
        // and flow node ids and empty flow maps.
        List<ContentAreaEntry> contentAreaEntryList = new ArrayList<>();
        // *****************************************************************
        // ********************* 处理 人员信息、汇总信息 权限设置 *******
        // *****************************************************************
        processEmpAndSumArea(contentAreaEntryList, empSumBO, assessNodeId, 0L, 0L, Maps.newHashMap(), Maps.newHashMap());

        // *****************************************************************
        // ********************* 处理 除（人员信息、汇总信息） 权限设置 *******
        // *****************************************************************
        processOthersArea(contentAreaEntryList, areColls, assessNodeId, areaCollBO, 0L, 0L, perfWorkFlow,
                Maps.newHashMap(), Maps.newHashMap());
        return contentAreaEntryList;
    }

    /**
     * Copies the page and instance ids from the area row, and the four area permission values
     * found under key.
     */
    private static void setAreaEntry(ContentAreaEntry contentAreaEntry, DynamicObject dynamicObject, String key) {
        contentAreaEntry.setAreapageId(dynamicObject.getLong("areareg_id"));
        contentAreaEntry.setAreapageInsId(dynamicObject.getLong("areaconf"));
        contentAreaEntry.setAreaDisplay(PermissionAreaMap.getAreaDisplay(key));
        contentAreaEntry.setAreaModify(PermissionAreaMap.getAreaUpdate(key));
        contentAreaEntry.setAreaDisplaySetting(PermissionAreaMap.getAreaDisplayMapValue(key));
        contentAreaEntry.setAreaUpdateSetting(PermissionAreaMap.getAreaUpdateMapValue(key));
    }

    /**
     * Returns the permitted fields of one non-employee area. It picks the config array by area reg
     * id, finds the config whose id equals the row's areaconf, names the area after that config,
     * then keeps each entryentity row whose field key has a display setting.
     */
    private static List<ContentFieldEntry> setOthersFieldAreaEntry(DynamicObject dynamicObject, DynamicIdVo dynamicIdVo,
                                                                   AreaCollBO areaCollBO, ContentAreaEntry contentAreaEntry,
                                                                   Map<Long, List<DynamicObject>> flowDefNodeIdFlowDefRoleDynObjMap,
                                                                   Map<Long, DynamicObject> flowDefNodeIdFlowDefNodeDynObjMap
    ) {
        List<ContentFieldEntry> contentFieldEntryList = new ArrayList<>();
        // 根据areaId获取对应的areaCollBO对应属性
        Function<AreaCollBO, DynamicObject[]> handler = AREA_TYPE_TO_HANDLER_MAP.get(dynamicIdVo.getAreaRegId());
        // An area type missing from AREA_TYPE_TO_HANDLER_MAP gives an empty list and leaves the
        // area instance name unset.
        if (handler == null) {
            // 如果找不到handler，则返回contentFieldEntryList
            return contentFieldEntryList;
        }
        DynamicObject[] dynamicObjects = handler.apply(areaCollBO);

        // areaconf links the area row to one config object inside the chosen AreaCollBO array; the
        // first config with that id wins.
        long areaConf = dynamicObject.getLong("areaconf");

        // 根据areaConf找调areaCollBO对应属性值内对应的conf
        DynamicObject conf = Arrays.stream(dynamicObjects)
                .filter(obj -> obj.getLong("id") == areaConf)
                .findFirst()
                .orElse(null);

        // When no config matches, the name is also left unset and no fields are returned.
        if (conf == null) {
            return contentFieldEntryList;
        }

        // 获取该conf对应的entryentity
        DynamicObjectCollection dynamicObjectCollection = conf.getDynamicObjectCollection("entryentity");

        // 区域实例名称
        contentAreaEntry.setAreapageInsname(conf.getString("areacustname"));

        // 根据不同区域页，获取对应的EntityName
        String entityName = ContentFieldEntityNameEnum.fromAreaRegId(dynamicIdVo.getAreaRegId());

        /**  对中间表数据填充返回 */
        for (DynamicObject entry : dynamicObjectCollection) {

            // 字段Id
            Long areaField = entry.getLong("areafield.id");

            /*
              根据areaRegId + areaField 找到区域对应的字段维度权限
             */
            String fieldKey = MapKeyUtils.getFieldCombineKey(dynamicIdVo.getAssessNodeId(), dynamicIdVo.getNodeTypeId(),
                    areaField, dynamicIdVo.getFlowNodeId(), flowDefNodeIdFlowDefRoleDynObjMap, flowDefNodeIdFlowDefNodeDynObjMap);

            // 如果不存在权限设置,则该字段不展示
            if (PermissionFieldMap.getAreaDisplayMapValue(fieldKey) == null) {
                // Skipped rows take no position, because positions come from the list size.
                continue;
            }

            // 组装页面数据类
            ContentFieldEntry contentFieldEntry = new ContentFieldEntry();

            contentFieldEntry.setAreaFieldId(areaField);
            // Every field of the area shares the entity name resolved from the area reg id.
            contentFieldEntry.setEntityName(entityName);

            setContentFieldEntry(contentFieldEntryList, entry, fieldKey, contentFieldEntry);
        }

        return contentFieldEntryList;
    }

    /**
     * Same as the overload above, except that field keys leave out the flow role and node maps.
     */
    private static List<ContentFieldEntry> setOthersFieldAreaEntry(DynamicObject dynamicObject, DynamicIdVo dynamicIdVo,
                                                                   AreaCollBO areaCollBO, ContentAreaEntry contentAreaEntry) {
        List<ContentFieldEntry> contentFieldEntryList = new ArrayList<>();
        // 根据areaId获取对应的areaCollBO对应属性
        Function<AreaCollBO, DynamicObject[]> handler = AREA_TYPE_TO_HANDLER_MAP.get(dynamicIdVo.getAreaRegId());
        if (handler == null) {
            // 如果找不到handler，则返回contentFieldEntryList
            return contentFieldEntryList;
        }
        DynamicObject[] dynamicObjects = handler.apply(areaCollBO);

        long areaConf = dynamicObject.getLong("areaconf");

        // 根据areaConf找调areaCollBO对应属性值内对应的conf
        DynamicObject conf = Arrays.stream(dynamicObjects)
                .filter(obj -> obj.getLong("id") == areaConf)
                .findFirst()
                .orElse(null);

        if (conf == null) {
            return contentFieldEntryList;
        }

        // 获取该conf对应的entryentity
        DynamicObjectCollection dynamicObjectCollection = conf.getDynamicObjectCollection("entryentity");

        // 区域实例名称
        contentAreaEntry.setAreapageInsname(conf.getString("areacustname"));

        // 根据不同区域页，获取对应的EntityName
        String entityName = ContentFieldEntityNameEnum.fromAreaRegId(dynamicIdVo.getAreaRegId());

        /**
         *  对中间表数据填充返回
         */
        for (DynamicObject entry : dynamicObjectCollection) {

            // 字段Id
            Long areaField = entry.getLong("areafield.id");

            /*
              根据areaRegId + areaField 找到区域对应的字段维度权限
             */
            String fieldKey = MapKeyUtils.getFieldCombineKey(dynamicIdVo.getAssessNodeId(), dynamicIdVo.getNodeTypeId(), areaField, dynamicIdVo.getFlowNodeId());

            // 如果不存在权限设置,则该字段不展示
            if (PermissionFieldMap.getAreaDisplayMapValue(fieldKey) == null) {
                continue;
            }

            // 组装页面数据类
            ContentFieldEntry contentFieldEntry = new ContentFieldEntry();

            contentFieldEntry.setAreaFieldId(areaField);
            contentFieldEntry.setEntityName(entityName);

            setContentFieldEntry(contentFieldEntryList, entry, fieldKey, contentFieldEntry);
        }

        return contentFieldEntryList;
    }

    /**
     * Employee and summary areas get fixed seq values instead of the running counter, and their
     * instance id is the config id.
     */
    private static void setEmpOrSumContentAreaVO(Long areaPageId, EmpSumBO empSumBO, ContentAreaEntry contentAreaEntry, String key) {
        contentAreaEntry.setAreapageId(areaPageId);
        if (AreaEnum.EMPINFO.getValue().equals(areaPageId)) {
            contentAreaEntry.setAreapageInsId(empSumBO.getEmpConfDynamicObject().getLong("id"));
            // The employee area name comes from the employee object, while the summary area name
            // comes from the summary config's areacustname.
            contentAreaEntry.setAreapageInsname(empSumBO.getEmpDynamicObject().getString("name"));
            contentAreaEntry.setSeq(EMP_SEQ);
        } else {
            contentAreaEntry.setAreapageInsId(empSumBO.getSumConfDynamicObject().getLong("id"));
            contentAreaEntry.setAreapageInsname(empSumBO.getSumConfDynamicObject().getString("areacustname"));
            contentAreaEntry.setSeq(SUM_SEQ);
        }
        // The display and update values and their raw settings all come from key; areas carry no
        // required flag, unlike fields.
        contentAreaEntry.setAreaDisplay(PermissionAreaMap.getAreaDisplay(key));
        contentAreaEntry.setAreaModify(PermissionAreaMap.getAreaUpdate(key));
        contentAreaEntry.setAreaDisplaySetting(PermissionAreaMap.getAreaDisplayMapValue(key));
        contentAreaEntry.setAreaUpdateSetting(PermissionAreaMap.getAreaUpdateMapValue(key));
    }

    /**
     * Rows whose isshow is false are always skipped, even for batch adjustment nodes.
     */
    private static void setEmpContentField(List<ContentFieldEntry> contentFieldEntryList, Long assessNodeId,
                                           DynamicObjectCollection empInfoColls, Long nodeTypeId,
                                           Map<Long, List<DynamicObject>> flowDefNodeIdFlowDefRoleDynObjMap,
                                           Map<Long, DynamicObject> flowDefNodeIdFlowDefNodeDynObjMap) {
        for (DynamicObject empDynamicObject : empInfoColls) {
            // 批次调整中也按是否显示控制人员信息区域的字段
            if (!empDynamicObject.getBoolean("isshow")) {
                continue;
            }
            // The row's area field id feeds the field key, so each field's permission is looked up
            // separately.
            Long areaField = empDynamicObject.getLong("areafield.id");
            processEmpOrSumFieldList(contentFieldEntryList, assessNodeId, empDynamicObject, nodeTypeId,
                    areaField, AreaEnum.EMPINFO.getValue(), flowDefNodeIdFlowDefRoleDynObjMap, flowDefNodeIdFlowDefNodeDynObjMap);
        }
    }

    /**
     * Builds the summary fields. Hidden rows are kept only for batch adjustment nodes, and the
     * three adjustment fields are always dropped here.
     */
    private static void setSumContentField(List<ContentFieldEntry> contentFieldEntryList, Long assessNodeId,
                                           DynamicObjectCollection sumConfDynamicObjectCollection, Long nodeTypeId,
                                           Map<Long, List<DynamicObject>> flowDefNodeIdFlowDefRoleDynObjMap,
                                           Map<Long, DynamicObject> flowDefNodeIdFlowDefNodeDynObjMap) {
        for (DynamicObject sumDynamicObject : sumConfDynamicObjectCollection) {
            Long areaField = sumDynamicObject.getLong("areafield.id");
            // For example, a row with isshow false is dropped for an ordinary node but kept when
            // nodeTypeId is BATCH_ADJUST, while a SUM_ADJUSTRANK row is dropped in both cases.
            if ((!NodeTypeEnum.BATCH_ADJUST.getValue().equals(nodeTypeId) && !sumDynamicObject.getBoolean("isshow"))
                    || AllFieldEnum.SUM_ADJUSTSCORE.getValue().equals(areaField)
                    || AllFieldEnum.SUM_ADJUSTRANK.getValue().equals(areaField)
                    || AllFieldEnum.SUM_ADJUSTSDESC.getValue().equals(areaField)
            ) {
                continue;
            }
            processEmpOrSumFieldList(contentFieldEntryList, assessNodeId, sumDynamicObject, nodeTypeId,
                    areaField, AreaEnum.SUM.getValue(), flowDefNodeIdFlowDefRoleDynObjMap, flowDefNodeIdFlowDefNodeDynObjMap);
        }
    }

    /**
     * The field key uses 0L as the flow node id, so employee and summary field settings do not
     * vary by flow node.
     */
    private static void processEmpOrSumFieldList(List<ContentFieldEntry> contentFieldEntryList, Long assessNodeId,
                                                 DynamicObject dynamicObject, Long nodeTypeId, Long areaField, Long areaId,
                                                 Map<Long, List<DynamicObject>> flowDefNodeIdFlowDefRoleDynObjMap,
                                                 Map<Long, DynamicObject> flowDefNodeIdFlowDefNodeDynObjMap) {
        String fieldKey = MapKeyUtils.getFieldCombineKey(assessNodeId, nodeTypeId, areaField, 0L, flowDefNodeIdFlowDefRoleDynObjMap, flowDefNodeIdFlowDefNodeDynObjMap);
        // 如果不存在权限设置,则该字段不展示
        if (PermissionFieldMap.getAreaDisplayMapValue(fieldKey) == null) {
            return;
        }
        ContentFieldEntry contentFieldEntry = new ContentFieldEntry();
        // In batch adjustment, the summary fields SUM_OSE, SUM_EVAL and SUM_OLE are given the
        // adjust score, adjust description and total rank field ids. Their names are a localized
        // string plus a fixed suffix, and these branches set no entity name.
        if (NodeTypeEnum.BATCH_ADJUST.getValue().equals(nodeTypeId) && AllFieldEnum.SUM_OSE.getValue().equals(areaField)) {
            contentFieldEntry.setAreaFieldId(AllFieldEnum.SUM_ADJUSTSCORE.getValue());
            StringBuilder builder = new StringBuilder(ResManager.loadKDString("调整分", "ContentAreaUtils_1", "opmc-epa-business"));
            contentFieldEntry.setAreaFieldName(builder.append(":PermissionSettings_1").toString());
        } else if (NodeTypeEnum.BATCH_ADJUST.getValue().equals(nodeTypeId) && AllFieldEnum.SUM_EVAL.getValue().equals(areaField)) {
            contentFieldEntry.setAreaFieldId(AllFieldEnum.SUM_ADJUSTSDESC.getValue());
            StringBuilder builder = new StringBuilder(ResManager.loadKDString("调整说明", "ContentAreaUtils_2", "opmc-epa-business"));
            contentFieldEntry.setAreaFieldName(builder.append(":PermissionSettings_2").toString());
        } else if (NodeTypeEnum.BATCH_ADJUST.getValue().equals(nodeTypeId) && AllFieldEnum.SUM_OLE.getValue().equals(areaField)) {
            contentFieldEntry.setAreaFieldId(AllFieldEnum.SUM_ADJUSTRANK.getValue());
            StringBuilder builder = new StringBuilder(ResManager.loadKDString("总等级", "ContentAreaUtils_3", "opmc-epa-business"));
            contentFieldEntry.setAreaFieldName(builder.append(":PermissionSettings_3").toString());
        } else {
            // All other fields keep their own id and get the summary or employee entity name,
            // chosen by area.
            contentFieldEntry.setAreaFieldId(areaField);
            if (areaId.equals(AreaEnum.SUM.getValue())) {
                contentFieldEntry.setEntityName(ContentFieldEntityNameEnum.SUM.getValue());
            } else {
                contentFieldEntry.setEntityName(ContentFieldEntityNameEnum.EMP.getValue());
            }
        }
        // The shared tail then fills in the ids and permissions and appends the entry.
        setContentFieldEntry(contentFieldEntryList, dynamicObject, fieldKey, contentFieldEntry);
    }

    /**
     * Shared tail for every field: sets the ids from the row, copies three permission values and
     * three raw settings under fieldKey, then appends the entry with the next position.
     */
    private static void setContentFieldEntry(List<ContentFieldEntry> contentFieldEntryList, DynamicObject dynamicObject, String fieldKey, ContentFieldEntry contentFieldEntry) {
        // Sets the area field id from the row's areafield.id unless a caller set one earlier, such
        // as the adjust field ids of a batch adjustment node.
        if (contentFieldEntry.getAreaFieldId() == null) {
            contentFieldEntry.setAreaFieldId(dynamicObject.getLong("areafield.id"));
        }
        contentFieldEntry.setAreaFieldInsId(dynamicObject.getLong("id"));

        contentFieldEntry.setFieldDisplay(PermissionFieldMap.getAreaDisplay(fieldKey));
        contentFieldEntry.setFieldModify(PermissionFieldMap.getAreaUpdate(fieldKey));
        contentFieldEntry.setFieldMustInput(PermissionFieldMap.getAreaRequired(fieldKey));

        contentFieldEntry.setFieldDisplaySetting(PermissionFieldMap.getAreaDisplayMapValue(fieldKey));
        // The raw settings are stored beside the resolved display, modify and required values, all
        // read under the same fieldKey.
        contentFieldEntry.setFieldUpdateSetting(PermissionFieldMap.getAreaUpdateMapValue(fieldKey));
        contentFieldEntry.setFieldRequiredSetting(PermissionFieldMap.getAreaRequiredMapValue(fieldKey));

        // The position is 1-based and taken from the list size. For example, with two fields
        // already added, this one gets 3.
        contentFieldEntry.setSeq(contentFieldEntryList.size() + 1);
        contentFieldEntryList.add(contentFieldEntry);
    }

    /**
     * 处理人员信息、汇总信息区域
     *
     * @param contentAreaEntryList
     * @param empSumBO
     * @param assessNodeId
     * @param nodeTypeId
     * @param nodeId
     */
    public static void processEmpAndSumAreaExcludeSummary(List<ContentAreaEntry> contentAreaEntryList, EmpSumBO empSumBO, Long assessNodeId, Long nodeTypeId, Long nodeId) {
        // Builds both the employee and summary areas, like the flow-aware overload, but the area
        // keys use the four-id builder and the field helpers get empty flow maps.
        Long[] areaTypes = {AreaEnum.EMPINFO.getValue(), AreaEnum.SUM.getValue()};
        for (Long areaType : areaTypes) {
            String key = MapKeyUtils.getAreaCombineKey(assessNodeId, nodeTypeId, areaType, nodeId);
            if (PermissionAreaMap.getAreaDisplayMapValue(key) != null) {
                ContentAreaEntry contentAreaEntry = new ContentAreaEntry();
                setEmpOrSumContentAreaVO(areaType, empSumBO, contentAreaEntry, key);
                // 区域中的字段
                List<ContentFieldEntry> contentFieldEntryList = new ArrayList<>();
                if (areaType.equals(AreaEnum.EMPINFO.getValue())) {
                    DynamicObjectCollection colls = empSumBO.getEmpConfDynamicObject()
                            .getDynamicObjectCollection("entryentity");
                    setEmpContentField(contentFieldEntryList, assessNodeId, colls, nodeTypeId, Maps.newHashMap(), Maps.newHashMap());
                } else {
                    DynamicObjectCollection colls = empSumBO.getSumConfDynamicObject()
                            .getDynamicObjectCollection("entryentity");
                    setSumContentField(contentFieldEntryList, assessNodeId, colls, nodeTypeId, Maps.newHashMap(), Maps.newHashMap());
                }
                contentAreaEntry.setFieldEntries(contentFieldEntryList);

                contentAreaEntryList.add(contentAreaEntry);
            }
        }
    }

    /**
     * 除汇总详情区域外，其他区域处理
     *
     * @param contentAreaEntryList
     * @param areColls
     * @param assessNodeId
     * @param areaCollBO
     * @param flowNodeId
     * @param nodeTypeId
     */
    public static void processOthersAreaExcludeSummary(List<ContentAreaEntry> contentAreaEntryList, DynamicObjectCollection areColls,
                                                       Long assessNodeId, AreaCollBO areaCollBO, Long flowNodeId,
                                                       Long nodeTypeId,
                                                       Map<Long, List<DynamicObject>> flowDefNodeIdFlowDefRoleDynObjMap,
                                                       Map<Long, DynamicObject> flowDefNodeIdFlowDefNodeDynObjMap) {

        // Numbering starts at 3, the same first number that the perfWorkFlow overload of
        // processOthersArea gives other areas after a summary area takes 2.
        int seq = 3;

        for (DynamicObject dynamicObject : areColls) {

            Long areaRegId = dynamicObject.getLong("areareg_id");
            long areaConfId = dynamicObject.getLong("areaconf");

            // 获取当前区域对应的权限设置(显示、修改、必填)
            String key = MapKeyUtils.getAreaCombineKey(assessNodeId, nodeTypeId, areaRegId, flowNodeId, areaCollBO, areaConfId,
                    flowDefNodeIdFlowDefRoleDynObjMap, flowDefNodeIdFlowDefNodeDynObjMap);

            // 如果该区域不存在对应的权限设置
            if (PermissionAreaMap.getAreaDisplayMapValue(key) == null) {
                continue;
            }

            // 区域
            ContentAreaEntry contentAreaEntry = new ContentAreaEntry();
            contentAreaEntry.setSeq(seq++);
            setAreaEntry(contentAreaEntry, dynamicObject, key);

            // 区域页对应的字段信息
            DynamicIdVo dynamicIdVo = new DynamicIdVo(assessNodeId, nodeTypeId, areaRegId, flowNodeId);
            List<ContentFieldEntry> contentFieldEntryList = setOthersFieldAreaEntry(dynamicObject, dynamicIdVo, areaCollBO,
                    contentAreaEntry, flowDefNodeIdFlowDefRoleDynObjMap, flowDefNodeIdFlowDefNodeDynObjMap);

            contentAreaEntry.setFieldEntries(contentFieldEntryList);
            // An area is appended even when none of its fields has a display setting, leaving its
            // field list empty.
            contentAreaEntryList.add(contentAreaEntry);
        }
    }
}
