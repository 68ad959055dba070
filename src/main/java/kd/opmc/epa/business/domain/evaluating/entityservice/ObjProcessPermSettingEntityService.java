/*
 * Reads process-permission settings for evaluation forms and turns them into DTOs that say, per
 * workflow node, which content areas and fields are shown, editable or required, plus maps from
 * score-content numbers to score-show-area numbers. There are two paths. The older methods query
 * epa_processpermsetting directly through queryDataSet and fold the flattened rows in
 * getContentAreaEntry. The ...New and batch methods read epa_dynamicpermission configuration,
 * through DynPermissionConfigService or getPermissionMap, and convert its ContentAreaEntry and
 * ScopeAreaEntry objects. Field permissions come from buildField, and scope ids become numbers
 * through queryIdNumberMap. No mutable state is kept between calls; each method builds and returns
 * new collections.
 */
package kd.opmc.epa.business.domain.evaluating.entityservice;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.opmc.epa.business.ServiceFactory;
import kd.opmc.epa.business.application.service.dynpermission.DynPermissionConfigService;
import kd.opmc.epa.business.domain.evaluating.entity.ContentAreaEntryEvaDto;
import kd.opmc.epa.business.domain.evaluating.entity.ContentFieldEntryEvaDto;
import kd.opmc.epa.common.vo.dynpermission.ContentAreaEntry;
import kd.opmc.epa.common.vo.dynpermission.ContentFieldEntry;
import kd.opmc.epa.common.vo.dynpermission.DynamicPermissionConfigVO;
import kd.opmc.epa.common.vo.dynpermission.ScopeAreaEntry;
import kd.opmc.pbs.business.domain.OpmcEntityService;

/**
 * @description: 评估单流程权限设置单据业务类
 */
public class ObjProcessPermSettingEntityService extends OpmcEntityService {

    /**
     * Created once when the class loads and shared by all calls; it is bound to the
     * epa_processpermsetting entity and handed to the base class through getServiceHelper.
     */
    private final static HRBaseServiceHelper HELPER = new HRBaseServiceHelper("epa_processpermsetting");

    /**
     * Instances are obtained from ServiceFactory rather than a constructor, so callers get
     * whatever instance that factory manages for this class.
     */
    public static ObjProcessPermSettingEntityService getInstance() {
        return ServiceFactory.getService(ObjProcessPermSettingEntityService.class);
    }

    /**
     * Returns the shared static helper instead of building a new one per call, so the base class
     * is given the same helper every time.
     */
    @Override
    protected HRBaseServiceHelper getServiceHelper() {
        return HELPER;
    }

    /**
     * @description: 根据流程权限设置单Id和节点定义Id、设置范围查询流程权限
     */
    @Deprecated
    public List<ContentAreaEntryEvaDto> queryProcessPermSettingByKeyField(Long permSettingId, Long defNodeId, List<Long> areaConfigIds) {
        // Unlike the two-argument overload, this narrows the node's area entries to page instance
        // ids found in areaConfigIds; all three conditions are combined with AND.
        QFilter permSettingFilter = new QFilter("id", QCP.equals, permSettingId);//权限配置单据ID条件
        QFilter defNodeFilter = new QFilter("contentareaentry.pflowdefnode", QCP.equals, defNodeId);//节点定义ID条件
        QFilter configFilter = new QFilter("contentareaentry.areapageinsid", QCP.in, areaConfigIds);//内容区域页面实例ID条件
        QFilter filter = permSettingFilter.and(defNodeFilter).and(configFilter);//条件组合

        //查询属性：区域权限分录[内容区域页面id、是否显示、是否编辑，节点定义]、内容字段分录[id，权限区域元数据字段，是否显示、是否编辑、是否必填]
        String selectProps = "contentareaentry.id, contentareaentry.areapageinsid, contentareaentry.areadisplayitem, contentareaentry.areamodifyitem," +
                "contentareaentry.pflowdefnode,contentareaentry.areapage,contentareaentry.contentfieldentry.id,contentareaentry.contentfieldentry.areafield," +
                "contentareaentry.contentfieldentry.fielddisplayitem,contentareaentry.contentfieldentry.fieldmodifyitem,contentareaentry.contentfieldentry.fieldmustinputitem," +
                "contentareaentry.contentfieldentry.areafieldname";
        // The list is filled in place by getContentAreaEntry, which appends one DTO per distinct
        // area entry id.
        List<ContentAreaEntryEvaDto> contentAreaEntryEvaDtos = new ArrayList<>(16);
        getContentAreaEntry(filter, selectProps, contentAreaEntryEvaDtos);//区域权限单分录

        return contentAreaEntryEvaDtos;
    }

    /**
     * Loads epa_dynamicpermission records by id and keys one DynamicPermissionConfigVO per record
     * id. Each VO receives the whole perconfigentry collection, and setEntriesGroupByNode does the
     * per-node grouping that queryProcessPermSettingByKeyFieldNew later reads through
     * getContentAreaEntriesMap.
     */
    private Map<Long, DynamicPermissionConfigVO> getPermissionMap(List<Long> permSettingIds, List<Long> nodeDefIdList) {
        HRBaseServiceHelper dynPermitService = new HRBaseServiceHelper("epa_dynamicpermission");
        QFilter filter = new QFilter("id", "in", permSettingIds);
        filter.and("perconfigentry.flowdefnodeid", "in", nodeDefIdList);
        // Only the listed entry columns are loaded, so the perconfigentry rows handed to the VO
        // carry just these properties.
        DynamicObject[] permissionDys = dynPermitService.query("id,perconfigentry.mainconfiguration," +
                        "perconfigentry.configtype,perconfigentry.flowdefnodeid,perconfigentry.fieldconfiguration_tag,perconfigentry.flowvid",
                new QFilter[]{filter});
        Map<Long, DynamicPermissionConfigVO> permissionConfigVOMap = new HashMap<>(16);
        for (DynamicObject permissionDy : permissionDys) {
            if (permissionDy == null) {
                continue;
            }
            long id = permissionDy.getLong("id");
            DynamicPermissionConfigVO permissionConfigVO = new DynamicPermissionConfigVO();
            permissionConfigVO.setEntriesGroupByNode(permissionDy.getDynamicObjectCollection("perconfigentry"));
            permissionConfigVOMap.put(id, permissionConfigVO);
        }
        return permissionConfigVOMap;
    }

    /**
     * @description: 根据流程权限设置单Id和节点定义Id、设置范围查询流程权限(多节点)
     */
    public Map<Long, List<ContentAreaEntryEvaDto>> queryProcessPermSettingByKeyFieldNew(List<Long> permSettingIds, List<Long> nodeDefIdList) {
        // Multi-node variant: for each permission setting id it returns a flat list of area DTOs
        // covering every node in that setting's grouped configuration, each DTO tagged with its
        // node id.
        Map<Long, List<ContentAreaEntryEvaDto>> permMap = new HashMap<>(16);
        Map<Long, DynamicPermissionConfigVO> permissionMap = getPermissionMap(permSettingIds, nodeDefIdList);
        if (permissionMap == null) {
            permissionMap = new HashMap<>(16);
        }
        Iterator<Entry<Long, DynamicPermissionConfigVO>> iterator = permissionMap.entrySet().iterator();
        while (iterator.hasNext()) {
            Entry<Long, DynamicPermissionConfigVO> next = iterator.next();
            Long permSettingId = next.getKey();
            DynamicPermissionConfigVO dynamicPermissionConfigVO = next.getValue();
            if (dynamicPermissionConfigVO == null) {
                continue;
            }
            // getContentAreaEntriesMap is keyed by node definition id; a setting whose VO has no
            // such map is left out of the result entirely rather than mapped to an empty list.
            Map<Long, List<ContentAreaEntry>> contentAreaEntriesMap = dynamicPermissionConfigVO.getContentAreaEntriesMap();
            if (contentAreaEntriesMap == null) {
                continue;
            }
            // One list gathers entries across all nodes of a setting; for example, a setting with
            // two nodes of three area entries each yields six DTOs in a single list.
            List<ContentAreaEntryEvaDto> contentAreaEntryEvaDtos = (permMap.get(permSettingId) == null) ? new ArrayList<>(10) : permMap.get(permSettingId);
            Iterator<Entry<Long, List<ContentAreaEntry>>> contentIterator = contentAreaEntriesMap.entrySet().iterator();
            while (contentIterator.hasNext()) {
                Entry<Long, List<ContentAreaEntry>> contentArea = contentIterator.next();
                Long defNodeId = contentArea.getKey();
                // A null entry list for a node counts as empty, so that node adds nothing.
                List<ContentAreaEntry> contentAreaEntries = contentArea.getValue() == null ? new ArrayList<>(10) : contentArea.getValue();
                for (ContentAreaEntry areaEntry : contentAreaEntries) {
                    if (areaEntry == null) {
                        continue;
                    }
                    Long areaPageInsId = areaEntry.getAreapageInsId();
                    // Missing display or modify flags become false, so an area without explicit
                    // flags is treated as not shown and not editable.
                    Boolean areaDisplay = areaEntry.getAreaDisplay() == null ? Boolean.FALSE : areaEntry.getAreaDisplay();
                    Boolean areaModify = areaEntry.getAreaModify() == null ? Boolean.FALSE : areaEntry.getAreaModify();
                    Long areaPageId = areaEntry.getAreapageId();
                    ContentAreaEntryEvaDto contentAreaEntryEvaDto = new ContentAreaEntryEvaDto();
                    contentAreaEntryEvaDto.setAreaPageInsId(areaPageInsId);//内容区域页面ID
                    contentAreaEntryEvaDto.setAreaDisplayItem(areaDisplay);
                    contentAreaEntryEvaDto.setAreaModifyItem(areaModify);
                    contentAreaEntryEvaDto.setAreaPageId(areaPageId);
                    // The node id comes from the map key, not from the area entry itself.
                    contentAreaEntryEvaDto.setPflowDefNodeId(defNodeId);//业务节点ID
                    List<ContentFieldEntryEvaDto> contentFieldEntry = buildField(areaEntry);
                    contentAreaEntryEvaDto.setContentfieldentry(contentFieldEntry);
                    contentAreaEntryEvaDtos.add(contentAreaEntryEvaDto);//区域权限单分录
                }
            }
            // The list is stored even when empty, so a setting with an area map but no usable
            // entries still appears with an empty list.
            permMap.put(permSettingId, contentAreaEntryEvaDtos);
        }
        return permMap;
    }

    /**
     * Converts the area's field entries into DTOs in their original order. Null entries are
     * skipped, and null display, modify and must-input flags default to false. A null field list
     * yields an empty list rather than null, so callers can set the result directly.
     */
    private List<ContentFieldEntryEvaDto> buildField(ContentAreaEntry areaEntry) {
        List<ContentFieldEntryEvaDto> contentFieldEntry = new ArrayList<>(10);
        List<ContentFieldEntry> fieldEntries = areaEntry.getFieldEntries();
        if (fieldEntries != null) {
            for (ContentFieldEntry fieldEntry : fieldEntries) {
                if (fieldEntry == null) {
                    continue;
                }
                Boolean fieldDisplay = fieldEntry.getFieldDisplay() == null ? Boolean.FALSE : fieldEntry.getFieldDisplay();
                Boolean fieldModify = fieldEntry.getFieldModify() == null ? Boolean.FALSE : fieldEntry.getFieldModify();
                Boolean fieldMustInput = fieldEntry.getFieldMustInput() == null ? Boolean.FALSE : fieldEntry.getFieldMustInput();
                Long areaFieldId = fieldEntry.getAreaFieldId();
                ContentFieldEntryEvaDto fieldEntryEvaDto = new ContentFieldEntryEvaDto();
                fieldEntryEvaDto.setAreaFieldId(areaFieldId);
                fieldEntryEvaDto.setFieldMustInputItem(fieldMustInput);
                fieldEntryEvaDto.setFieldModifyItem(fieldModify);
                fieldEntryEvaDto.setFieldDisplayItem(fieldDisplay);
                contentFieldEntry.add(fieldEntryEvaDto);
            }
        }
        return contentFieldEntry;
    }

    /**
     * @description: 根据流程权限设置单Id和节点定义Id、设置范围查询流程权限(单节点查询)
     */
    public List<ContentAreaEntryEvaDto> queryProcessPermSettingByKeyFieldNew(Long permSettingId, Long defNodeId) {
        // Single-node variant: the configuration is loaded with a one-element node list, and then
        // only the entries under defNodeId are read.
        List<ContentAreaEntryEvaDto> contentAreaEntryEvaDtos = new ArrayList<>(16);
        DynPermissionConfigService dynamicObjectCollection = new DynPermissionConfigService();
        List<Long> nodeDefIdList = new ArrayList<>(10);
        nodeDefIdList.add(defNodeId);
        DynamicPermissionConfigVO dynamicPermissions = dynamicObjectCollection.getDynamicPermissions(permSettingId, nodeDefIdList);
        // Each missing level (no configuration, no area map, no entries for this node) returns the
        // empty list instead of null.
        if (dynamicPermissions == null) {
            return contentAreaEntryEvaDtos;
        }
        Map<Long, List<ContentAreaEntry>> contentAreaEntriesMap = dynamicPermissions.getContentAreaEntriesMap();
        if (contentAreaEntriesMap == null) {
            return contentAreaEntryEvaDtos;
        }
        List<ContentAreaEntry> contentAreaEntries = contentAreaEntriesMap.get(defNodeId);
        if (contentAreaEntries == null) {
            return contentAreaEntryEvaDtos;
        }
        // Same mapping as the multi-node variant, except that every DTO is tagged with defNodeId.
        for (ContentAreaEntry areaEntry : contentAreaEntries) {
            if (areaEntry == null) {
                continue;
            }
            Long areapageInsId = areaEntry.getAreapageInsId();
            Boolean areaDisplay = areaEntry.getAreaDisplay() == null ? Boolean.FALSE : areaEntry.getAreaDisplay();
            Boolean areaModify = areaEntry.getAreaModify() == null ? Boolean.FALSE : areaEntry.getAreaModify();
            Long areaPageId = areaEntry.getAreapageId();
            ContentAreaEntryEvaDto contentAreaEntryEvaDto = new ContentAreaEntryEvaDto();
            contentAreaEntryEvaDto.setAreaPageInsId(areapageInsId);//内容区域页面ID
            contentAreaEntryEvaDto.setAreaDisplayItem(areaDisplay);
            contentAreaEntryEvaDto.setAreaModifyItem(areaModify);
            contentAreaEntryEvaDto.setAreaPageId(areaPageId);
            contentAreaEntryEvaDto.setPflowDefNodeId(defNodeId);//业务节点ID
            List<ContentFieldEntryEvaDto> contentFieldEntry = buildField(areaEntry);
            contentAreaEntryEvaDto.setContentfieldentry(contentFieldEntry);
            contentAreaEntryEvaDtos.add(contentAreaEntryEvaDto);//区域权限单分录
        }

        return contentAreaEntryEvaDtos;
    }

    /**
     * @description: 获取评估单评分场景与披露级别权限配置
     */
    public Map<String, Object> queryProcessPermSettingScope(Long permSettingId, Long defNodeId) {
        // Reads scope entries of one setting and node straight from epa_processpermsetting and
        // maps score-content number to score-show-area number.
        QFilter permSettingFilter = new QFilter("id", QCP.equals, permSettingId);
        QFilter defNodeFilter = new QFilter("scopeareaentry.aflowdefnode", QCP.equals, defNodeId);
        QFilter filter = permSettingFilter.and(defNodeFilter);
        String selectProps = "scopeareaentry.aflowdefnode, scopeareaentry.scorecontent.number, scopeareaentry.scoreshowarea.number";
        DataSet rows = null;
        Map<String, Object> dataMap = new HashMap<>(16);
        try {
            rows = queryDataSet("ObjProcessPermSettingEntityService_queryProcessPermSettingScope()", selectProps, new QFilter[]{filter});
            while (rows.hasNext()) {
                Row next = rows.next();
                if (next == null) {
                    continue;
                }
                String contentNum = next.getString("scopeareaentry.scorecontent.number");
                String showNum = next.getString("scopeareaentry.scoreshowarea.number");
                // Rows with the same content number overwrite earlier ones, so each content number
                // keeps the last show-area number read.
                dataMap.put(contentNum, showNum);
            }
        } finally {
            // Closing in finally releases the DataSet even when reading a row throws.
            if (rows != null) {
                rows.close();
            }
        }
        return dataMap;
    }

    /**
     * @description: 获取评估单评分场景与披露级别权限配置(动态配置权限)
     */
    public Map<String, Object> queryProcessPermSettingScopeNew(Long permSettingId, Long defNodeId) {
        // Dynamic-configuration counterpart of queryProcessPermSettingScope: it works on ids from
        // the configuration, then converts them to numbers, so callers get the same
        // number-to-number shape.
        List<Long> defNodeIdList = new ArrayList<>(10);
        defNodeIdList.add(defNodeId);
        DynPermissionConfigService dynPermissionConfigService = new DynPermissionConfigService();
        DynamicPermissionConfigVO dynamicPermissions = dynPermissionConfigService.getDynamicPermissions(permSettingId,
                defNodeIdList);
        // Scope entries are first gathered as content id to show-area id; a repeated content id
        // keeps the last show-area id.
        Map<Long, Long> contentShowIdMap = new HashMap<>(16);
        if (dynamicPermissions != null) {
            Map<Long, List<ScopeAreaEntry>> scopeAreaEntriesMap = dynamicPermissions.getScopeAreaEntriesMap();
            if (scopeAreaEntriesMap != null) {
                List<ScopeAreaEntry> scopeAreaEntries = scopeAreaEntriesMap.get(defNodeId);
                if (scopeAreaEntries != null) {
                    for (ScopeAreaEntry scopeAreaEntry : scopeAreaEntries) {
                        if (scopeAreaEntry == null) {
                            continue;
                        }
                        contentShowIdMap.put(scopeAreaEntry.getScoreContentId(), scopeAreaEntry.getScoreShowAreaId());
                    }
                }
            }
        }
        Map<String, Object> dataMap = new HashMap<>(16);
        if (contentShowIdMap != null) {
            Map<Long, String> contntIdNumMap = new HashMap<>(16);
            Set<Long> contentIds = contentShowIdMap.keySet();
            List<Long> contentIdList = new ArrayList<>(10);
            contentIdList.addAll(contentIds);
            // The number lookup is skipped when there are no ids, which leaves an empty map and so
            // an empty result.
            if (!contentIdList.isEmpty()) {
                contntIdNumMap = queryIdNumberMap("epa_scorecontent", contentIdList);
            }
            Map<Long, String> showIdNumMap = new HashMap<>(16);
            Collection<Long> showAreaIds = contentShowIdMap.values();
            List<Long> showAreaIdList = new ArrayList<>(10);
            showAreaIdList.addAll(showAreaIds);
            if (!showAreaIdList.isEmpty()) {
                showIdNumMap = this.queryIdNumberMap("epa_scoreshowarea", showAreaIdList);
            }
            Iterator<Entry<Long, Long>> iterator = contentShowIdMap.entrySet().iterator();
            while (iterator.hasNext()) {
                Entry<Long, Long> next = iterator.next();
                if (next == null) {
                    continue;
                }
                Long contentId = next.getKey();
                Long showAreaId = next.getValue();
                if (contntIdNumMap != null && showIdNumMap != null) {
                    // Ids are translated to numbers here; an id with no record gives a null key or
                    // null value. Example: content 5 to area 9, where record 5 has number C1 and
                    // record 9 has number S2, produces C1 to S2.
                    dataMap.put(contntIdNumMap.get(contentId), showIdNumMap.get(showAreaId));
                }
            }
        }
        return dataMap;
    }

    /**
     * @description: 获取评估单评分场景与披露级别权限配置(动态配置权限)(多节点)
     */
    public Map<Long, Object> queryBatchProcessPermSettingScope(Long permSettingId, List<Long> defNodeIdList) {
        // Content and show-area ids from all nodes are pooled into these lists, so each lookup
        // entity is queried once rather than once per node.
        List<Long> contentIdList = new ArrayList<>(10);
        List<Long> areaIdList = new ArrayList<>(10);
        DynPermissionConfigService dynPermissionConfigService = new DynPermissionConfigService();
        DynamicPermissionConfigVO dynamicPermissions = dynPermissionConfigService.getDynamicPermissions(permSettingId,
                defNodeIdList);
        Map<Long, Object> batchContentShowIdMap = new HashMap<>(16);
        if (dynamicPermissions != null) {
            Map<Long, List<ScopeAreaEntry>> scopeAreaEntriesMap = dynamicPermissions.getScopeAreaEntriesMap();
            if (scopeAreaEntriesMap != null) {
                for (Map.Entry<Long, List<ScopeAreaEntry>> scopeAreaMapEntry : scopeAreaEntriesMap.entrySet()) {
                    Long defNodeId = scopeAreaMapEntry.getKey();
                    List<ScopeAreaEntry> scopeAreaEntries = scopeAreaMapEntry.getValue();
                    Map<Long, Object> contentShowIdMap = new HashMap<>(16);
                    if (scopeAreaEntries != null) {
                        for (ScopeAreaEntry scopeAreaEntry : scopeAreaEntries) {
                            if (scopeAreaEntry == null) {
                                continue;
                            }
                            Long contentId = scopeAreaEntry.getScoreContentId();
                            Long areaShowId = scopeAreaEntry.getScoreShowAreaId();
                            contentIdList.add(contentId);
                            areaIdList.add(areaShowId);
                            contentShowIdMap.put(contentId, areaShowId);
                        }
                    }
                    // Every node present in the scope map gets an inner map, even when it had no
                    // entries, so it still appears in the result with an empty map.
                    batchContentShowIdMap.put(defNodeId, contentShowIdMap);
                }
            }
        }
        Map<Long, Object> dataMap = new HashMap<>(16);
        if (batchContentShowIdMap != null) {
            // These two lookups run on the pooled lists, including when they are empty.
            Map<Long, String> contentIdNumMap = this.queryIdNumberMap("epa_scorecontent", contentIdList);
            Map<Long, String> areaIdNumMap = this.queryIdNumberMap("epa_scoreshowarea", areaIdList);
            for (Map.Entry<Long, Object> batchContentShowIdEntry : batchContentShowIdMap.entrySet()) {
                Long nodeDefId = batchContentShowIdEntry.getKey();
                // The inner maps were declared Map<Long, Object> but only ever receive Long
                // show-area ids, so this cast to Map<Long, Long> matches what was put in.
                Map<Long, Long> contentShowEntryMap = (Map<Long, Long>) batchContentShowIdEntry.getValue();
                if (contentShowEntryMap != null) {
                    Set<Long> contentIdSet = contentShowEntryMap.keySet();
                    Collection<Long> areaIdColl = contentShowEntryMap.values();
                    // Narrows the pooled number map to this node's content ids; toMap meets no
                    // duplicate keys because its source is a map's entry set.
                    Map<Long, String> itemContentIdMap = contentIdNumMap.entrySet().stream().filter(obj -> contentIdSet.contains(obj.getKey())).collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));
                    // Same narrowing for show-area ids; contains on the values view checks each
                    // pooled id against this node's area ids.
                    Map<Long, String> itemAreaIdMap = areaIdNumMap.entrySet().stream().filter(obj -> areaIdColl.contains(obj.getKey())).collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));
                    Map<String, Object> dataItemMap = new HashMap<>(16);
                    for (Map.Entry<Long, Long> entryMap : contentShowEntryMap.entrySet()) {
                        Long contentId = entryMap.getKey();
                        Long showAreaId = entryMap.getValue();
                        if (itemContentIdMap != null && itemAreaIdMap != null) {
                            // Example: node 100 with content 5 to area 9 becomes 100 to a map from
                            // the number of 5 to the number of 9; a content id shared by two nodes
                            // is translated separately in each.
                            dataItemMap.put(itemContentIdMap.get(contentId), itemAreaIdMap.get(showAreaId));
                        }
                    }
                    // The outer result is keyed by node id, and its values are Map<String,
                    // Object>, so callers must cast to read them.
                    dataMap.put(nodeDefId, dataItemMap);
                }
            }
        }
        return dataMap;
    }

    /**
     * @description :记录ID与编码的对应关系
     */
    public Map<Long, String> queryIdNumberMap(String entityNumber, List<Long> ids) {
        // Returns id to number for the given ids of whatever entity entityNumber names. Ids
        // without a record are simply absent, and null rows are skipped, so the map can be smaller
        // than ids.
        Map<Long, String> idNumberMap = new HashMap<>(16);
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(entityNumber);
        QFilter filter = new QFilter("id", "in", ids);
        // Only id and number are selected, which is all the map needs.
        DynamicObjectCollection dyCollection = serviceHelper.queryOriginalCollection("id, number", new QFilter[]{filter});
        if (dyCollection != null) {
            for (DynamicObject dy : dyCollection) {
                if (dy == null) {
                    continue;
                }
                idNumberMap.put(dy.getLong("id"), dy.getString("number"));
            }
        }
        return idNumberMap;
    }

    /**
     * @description: 根据流程权限设置单Id和节点定义Id、设置范围查询流程权限
     */
    public List<ContentAreaEntryEvaDto> queryProcessPermSettingByKeyField(Long permSettingId, Long defNodeId) {
        // Same query as the deprecated overload but without the page-instance filter, so every
        // area entry of the node in this setting is returned.
        QFilter permSettingFilter = new QFilter("id", QCP.equals, permSettingId);//权限配置单据ID条件
        QFilter defNodeFilter = new QFilter("contentareaentry.pflowdefnode", QCP.equals, defNodeId);//节点定义ID条件
        QFilter filter = permSettingFilter.and(defNodeFilter);//条件组合

        //查询属性：区域权限分录[内容区域页面id、是否显示、是否编辑，节点定义]、内容字段分录[id，权限区域元数据字段，是否显示、是否编辑、是否必填]
        String selectProps = "contentareaentry.id, contentareaentry.areapageinsid, contentareaentry.areadisplayitem, contentareaentry.areamodifyitem," +
                "contentareaentry.pflowdefnode,contentareaentry.areapage,contentareaentry.contentfieldentry.id,contentareaentry.contentfieldentry.areafield," +
                "contentareaentry.contentfieldentry.fielddisplayitem,contentareaentry.contentfieldentry.fieldmodifyitem,contentareaentry.contentfieldentry.fieldmustinputitem," +
                "contentareaentry.contentfieldentry.areafieldname";
        List<ContentAreaEntryEvaDto> contentAreaEntryEvaDtos = new ArrayList<>(16);
        getContentAreaEntry(filter, selectProps, contentAreaEntryEvaDtos);//区域权限单分录

        return contentAreaEntryEvaDtos;
    }

    /**
     * @description: 取流程权限设置单：区域权限分录信息
     */
    private void getContentAreaEntry(QFilter filter, String selectProps, List<ContentAreaEntryEvaDto> contentAreaEntryEvaDtos) {
        // Each result row is one field entry joined with its parent area entry, so area data
        // repeats across rows. Rows are folded by area entry id into one DTO whose field list
        // grows row by row. Example: area 7 with fields 70 and 71 arrives as two rows and becomes
        // one DTO holding two field DTOs.
        DataSet rows = null;
        try {
            rows = queryDataSet("ObjProcessPermSettingEntityService_queryProcessPermSettingByKeyField()", selectProps, new QFilter[]{filter});
            Map<Long, ContentAreaEntryEvaDto> areaEntryEvaDtoMap = new HashMap<>(16);//区域权限单分录
            while (rows.hasNext()) {
                Row next = rows.next();
                Long areaEntryFId = next.getLong("contentareaentry.id");//区域权限单分录fid(唯一性)

                // Area-level properties are taken only from the first row seen for an id; later
                // rows for the same id only add fields.
                ContentAreaEntryEvaDto contentAreaEntryEvaDto = areaEntryEvaDtoMap.get(areaEntryFId);//区域权限单
                if (contentAreaEntryEvaDto == null) {
                    contentAreaEntryEvaDto = new ContentAreaEntryEvaDto();
                    contentAreaEntryEvaDto.setFid(areaEntryFId);
                    contentAreaEntryEvaDto.setAreaPageId(next.getLong("contentareaentry.areapage"));
                    contentAreaEntryEvaDto.setAreaPageInsId(next.getLong("contentareaentry.areapageinsid"));
                    contentAreaEntryEvaDto.setAreaDisplayItem(next.getBoolean("contentareaentry.areadisplayitem"));
                    contentAreaEntryEvaDto.setAreaModifyItem(next.getBoolean("contentareaentry.areamodifyitem"));
                    contentAreaEntryEvaDto.setPflowDefNodeId(next.getLong("contentareaentry.pflowdefnode"));
                }
                List<ContentFieldEntryEvaDto> contentFieldEntry = contentAreaEntryEvaDto.getContentfieldentry();
                // The field list is created on the first row of an area and reused for the rest.
                if (contentFieldEntry == null) {
                    contentFieldEntry = new ArrayList<>(10);
                }
                ContentFieldEntryEvaDto fieldEntryEvaDto = new ContentFieldEntryEvaDto();
                fieldEntryEvaDto.setFid(next.getLong("contentareaentry.contentfieldentry.id"));
                fieldEntryEvaDto.setAreaFieldId(next.getLong("contentareaentry.contentfieldentry.areafield"));
                fieldEntryEvaDto.setFieldDisplayItem(next.getBoolean("contentareaentry.contentfieldentry.fielddisplayitem"));
                fieldEntryEvaDto.setFieldModifyItem(next.getBoolean("contentareaentry.contentfieldentry.fieldmodifyitem"));
                fieldEntryEvaDto.setFieldMustInputItem(next.getBoolean("contentareaentry.contentfieldentry.fieldmustinputitem"));
                contentFieldEntry.add(fieldEntryEvaDto);

                // Setting the list back and putting the DTO again is harmless on later rows, since
                // the same objects are reused.
                contentAreaEntryEvaDto.setContentfieldentry(contentFieldEntry);
                areaEntryEvaDtoMap.put(areaEntryFId, contentAreaEntryEvaDto);
            }
            if (areaEntryEvaDtoMap != null) {
                // DTOs are appended in HashMap iteration order, not the query's row order, and
                // added after whatever the caller's list already holds.
                Collection<ContentAreaEntryEvaDto> values = areaEntryEvaDtoMap.values();
                for (ContentAreaEntryEvaDto value : values) {
                    contentAreaEntryEvaDtos.add(value);
                }
            }
        } finally {
            // Closing in finally releases the DataSet even if building a DTO throws partway
            // through.
            if (rows != null) {
                rows.close();
            }
        }
    }
}
