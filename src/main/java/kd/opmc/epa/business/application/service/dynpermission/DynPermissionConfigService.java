/*
 * Migrates old process permission settings into dynamic permission bills, reads and saves those
 * bills, and fills in default area permissions for flow nodes that have none configured. Saving
 * turns a DynamicPermissionConfigVO into an epa_dynamicpermission object. convertToCollection
 * walks the performance workflow (pass-node flow entries, then subflows, then flow definition
 * processes, then process nodes) and writes one perconfigentry row per scope or content area
 * attached to each node. Migration follows the same walk, but its area JSON is built from the old
 * setting's scope and content entries. The two getDynamicPermissionsWithNode methods read a
 * serialized VO from the shared distributed cache and add preset scope and content areas derived
 * from the assess form's score system. They then write the VO back under the same key with a
 * one-day expiry.
 */
package kd.opmc.epa.business.application.service.dynpermission;

import com.alibaba.fastjson.JSON;
import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.org.utils.DynamicObjectUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.opmc.epa.business.application.service.dynpermission.presetpermission.ContentAreaUtils;
import kd.opmc.epa.business.application.service.dynpermission.presetpermission.MapKeyUtils;
import kd.opmc.epa.business.application.service.dynpermission.presetpermission.PresetUtils;
import kd.opmc.epa.business.application.service.dynpermission.presetpermission.ScopeAreaUtils;
import kd.opmc.epa.business.domain.assessform.service.AssessFormDomainService;
import kd.opmc.epa.business.domain.permission.utils.PermissionAreaMap;
import kd.opmc.epa.business.domain.permission.utils.PermissionShowAreaMap;
import kd.opmc.epa.common.bo.ContentAreaBo;
import kd.opmc.epa.common.bo.ContentFieldBo;
import kd.opmc.epa.common.bo.ScopeAreaBo;
import kd.opmc.epa.common.constants.PassNodeConstants;
import kd.opmc.epa.common.enums.assessrule.ScoreCalcWayEnum;
import kd.opmc.epa.common.enums.per.FieldDisplayEnum;
import kd.opmc.epa.common.enums.per.FieldEnum;
import kd.opmc.epa.common.enums.per.FieldRequiredEnum;
import kd.opmc.epa.common.enums.per.FieldUpdateEnum;
import kd.opmc.epa.common.enums.per.PassessNodeEnum;
import kd.opmc.epa.common.vo.AreaCollBO;
import kd.opmc.epa.common.vo.EmpSumBO;
import kd.opmc.epa.common.vo.dynpermission.BatchPermissionProperInfo;
import kd.opmc.epa.common.vo.dynpermission.ContentAreaEntry;
import kd.opmc.epa.common.vo.dynpermission.ContentFieldEntry;
import kd.opmc.epa.common.vo.dynpermission.DynamicPermissionBatchVo;
import kd.opmc.epa.common.vo.dynpermission.DynamicPermissionConfigVO;
import kd.opmc.epa.common.vo.dynpermission.ScopeAreaEntry;
import kd.opmc.pbs.business.domain.workflow.entityservice.FlowDefNodeEntityService;
import kd.opmc.pbs.business.domain.workflow.entityservice.FlowDefRoleEntityService;
import kd.opmc.pbs.common.utils.OpmcCacheUtils;

public class DynPermissionConfigService {
    /**
     * Each helper is bound to one entity and kept in a static field, so every instance of this
     * service shares the same seven helpers; which entity a call reaches depends only on which
     * helper is used.
     */
    private static final HRBaseServiceHelper permitService = new HRBaseServiceHelper(
        "epa_processpermsetting");
    private static final HRBaseServiceHelper assessFormService = new HRBaseServiceHelper(
        "epa_assessform");
    private static final HRBaseServiceHelper flowService = new HRBaseServiceHelper(
        "epa_perfworkflow");
    private static final HRBaseServiceHelper subFlowService = new HRBaseServiceHelper(
        "pbs_workflow");
    private static final HRBaseServiceHelper flowDefProcService = new HRBaseServiceHelper(
        "pbs_flowdefproc");
    private static final HRBaseServiceHelper activityService = new HRBaseServiceHelper(
        "epa_activity");
    private static final HRBaseServiceHelper dynPermitService = new HRBaseServiceHelper(
        "epa_dynamicpermission");

    /**
     * Old scope area entries store their flow node in aflowdefnode and old content area entries in
     * pflowdefnode, so the two groupings below read different property names.
     */
    private static final String AFLOWDEFNODE = "aflowdefnode";
    private static final String PFLOWDEFNODE = "pflowdefnode";

    private static Log LOGGER = LogFactory.getLog(DynPermissionConfigService.class);

    /**
     * Gathers every old permission setting id that must be migrated and processes them in batches.
     * An id is included when an activity references it or when the setting is the current version;
     * the HashSet keeps an id that satisfies both from being migrated twice.
     */
    public void migratePermissionData() {
        String perSelectProps = "number,name,assessform,id,perfworkflow.id,excutescheme,id,"
            + "contentareaentry.id, contentareaentry.areapage, "
            + "contentareaentry.areapageinsid, contentareaentry.areadisplayitem ,"
            + "contentareaentry.areapageinsname,contentareaentry.areamodifyitem,"
            + "contentareaentry.pflowdefnode,contentareaentry.fieldmustinputitem,"
            + "contentareaentry.fielddissettings,"
            + "contentareaentry.fieldupsettings,contentareaentry.requiredsettings,"
            + "contentareaentry.displaysettings,contentareaentry.updatesettings,"
            + "contentareaentry.contentfieldentry,"
            + "contentfieldentry.areafield,"
            + "contentareaentry.contentfieldentry,"
            + "contentfieldentry.areafieldname,"
            + "contentareaentry.fielddisplayitem,"
            + "contentareaentry.fieldmodifyitem,contentareaentry.seq,"
            + "contentareaentry.contentfieldentry.seq,"
            + "scopeareaentry.scorecontent, scopeareaentry.scoreshowarea,"
            + "scopeareaentry.aflowdefnode,scopeareaentry.seq";
        // Only the referenced id is selected, because these activities are used solely to learn
        // which settings are still in use.
        DynamicObject[] activities = activityService.query("processpermsetting.id",
            new QFilter[]{
                new QFilter("processpermsetting", "is not null", null)});
        Set<Long> permIdSet = new HashSet<>(activities.length);
        for (DynamicObject activity : activities) {
            permIdSet.add(activity.getLong("processpermsetting.id"));
        }
        DynamicObject[] oldPerObjs = permitService.query("id",
            new QFilter[]{new QFilter("iscurrentversion", "=", "1")});
        for (DynamicObject oldPerObj : oldPerObjs) {
            permIdSet.add(oldPerObj.getLong("id"));
        }
        // Copied into a list because subList slicing below needs positional access, which a
        // HashSet does not provide.
        List<Long> permIds = new ArrayList<>(permIdSet.size());
        for (Long permId : permIdSet) {
            permIds.add(permId);
        }
        // endInd is declared outside the loop because the loop's update step reads it to start the
        // next slice.
        int endInd = 0;
        for (int beginInd = 0; beginInd < permIds.size(); beginInd = endInd) {
            // Caps each slice at 500 ids. With 1200 ids the slices are [0,500), [500,1000) and
            // [1000,1200), and the loop stops once beginInd reaches 1200. An empty list skips the
            // loop entirely.
            endInd = beginInd + 500 > permIds.size() ? permIds.size() : beginInd + 500;
            doMigratePermissionData(perSelectProps, permIds.subList(beginInd, endInd));
        }
    }

    /**
     * Migrates one batch. Each old setting is loaded with its content, field and scope entries,
     * converted into a new dynamic permission bill, and the whole batch is saved with a single
     * save call at the end.
     */
    private void doMigratePermissionData(String perSelectProps, List<Long> permIds) {
        DynamicObject[] oldPerObjs = permitService.query(perSelectProps,
            new QFilter[]{new QFilter("id", "in", permIds)});
        DynamicObject[] newPermObjs = new DynamicObject[oldPerObjs.length];
        for (int i = 0; i < oldPerObjs.length; i++) {
            DynamicObjectCollection scopeareaentries = oldPerObjs[i]
                .getDynamicObjectCollection("scopeareaentry");
            DynamicObjectCollection contentareaentries = oldPerObjs[i]
                .getDynamicObjectCollection("contentareaentry");
            // Builds, per assess form, the lookup from area configuration id to (area field id to
            // field entry id). The content area conversion uses it to swap field ids for field
            // instance ids.
            Map<Long, Map<Long, Long>> fieldInsIdMap = getFieldInsIdMapByAssessForm(
                oldPerObjs[i].getDynamicObject("assessform"));
            // Scope rows become JSON strings grouped by their flow node, ready to be copied
            // straight into mainconfiguration.
            Map<Long, List<String>> scopeCollectionGroupByFlowNodeId = getScopeCollectionGroupByFlowNodeId(
                scopeareaentries);
            // Each content row becomes a two-element list, with the area JSON at index 0 and the
            // field list JSON at index 1. convertToCollectionWithOldPerm relies on that order.
            Map<Long, List<List<String>>> contentCollectionGroupByFlowNodeId = getContentCollectionGroupByFlowNodeId(
                contentareaentries, fieldInsIdMap);
            DynamicObject permobj = getNewDynPermConfigObj(oldPerObjs[i]);
            DynamicObjectCollection configEntries = permobj
                .getDynamicObjectCollection("perconfigentry");
            // Only flow nodes reachable through the old setting's performance workflow, plus the
            // fixed custom nodes, produce rows. Grouped entries for any other node id are dropped.
            convertToCollectionWithOldPerm(configEntries, oldPerObjs[i].getDynamicObject("perfworkflow"),
                scopeCollectionGroupByFlowNodeId, contentCollectionGroupByFlowNodeId);
            newPermObjs[i] = permobj;
        }
        SaveServiceHelper.save(newPermObjs);
    }

    /**
     * Copies the header fields of an old setting into a fresh epa_dynamicpermission object.
     * Because the old id is reused, each migrated bill carries the same primary key value as its
     * source setting.
     */
    private DynamicObject getNewDynPermConfigObj(DynamicObject perobj) {
        DynamicObject permobj = BusinessDataServiceHelper.newDynamicObject("epa_dynamicpermission");
        permobj.set("id", perobj.getLong("id"));
        permobj.set("number", perobj.getString("number"));
        permobj.set("name", perobj.getString("name"));
        permobj.set("assessform", perobj.getDynamicObject("assessform"));
        permobj.set("excutescheme", perobj.getDynamicObject("excutescheme"));
        permobj.set("perfworkflow", perobj.getDynamicObject("perfworkflow"));
        // Migrated bills always get bind type "1", the same value used by the single and batch
        // insert paths and matched by queryExistDynPermitObj.
        permobj.set("bindtype", "1");
        return permobj;
    }

    /**
     * Returns a two-level map: area configuration id, then area field id, then the id of that
     * field's entry row. Employee-info and summary configurations are added first, and then each
     * area configuration entry of the form whose registration maps to a known entity. When two
     * entries share an area field id inside one configuration, the later row overwrites the
     * earlier.
     */
    private Map<Long, Map<Long, Long>> getFieldInsIdMapByAssessForm(DynamicObject assessForm) {
        // The passed assess form holds only the columns from the migration query, so it is
        // reloaded by primary key to obtain its areaconfentry rows.
        assessForm = assessFormService.loadSingle(assessForm.getPkValue());
        DynamicObjectCollection areaconfentries = assessForm
            .getDynamicObjectCollection("areaconfentry");
        Map<Long, Map<Long, Long>> fieldIdMap = new HashMap<>(areaconfentries.size());
        // Caches one helper per entity name, so several area entries of the same type share a
        // helper within this call.
        Map<String, HRBaseServiceHelper> serviceMap = new HashMap<>(areaconfentries.size());
        // Maps an area registration number to the configuration entity that holds its field rows;
        // registrations with no mapping are skipped below.
        Map<String, String> areaCofigNameMap = getAreaCofigNameByAreaConfigTypeMap();
        String entityName = "";
        // Done before the loop. A regular area configuration whose id matches one of these merges
        // its fields into the same inner map instead of replacing it.
        processEmpInfoAndSumInfo(assessForm, fieldIdMap);
        for (DynamicObject areaconfentry : areaconfentries) {
            // Entries without an area registration cannot be mapped to a configuration entity and
            // are ignored.
            if (areaconfentry.getDynamicObject("areareg") == null) {
                continue;
            }
            entityName = areaCofigNameMap.get(areaconfentry.getDynamicObject("areareg").getString("number"));
            if (StringUtils.isBlank(entityName)) {
                continue;
            }
            if (!serviceMap.containsKey(entityName)) {
                serviceMap.put(entityName, new HRBaseServiceHelper(entityName));
            }
            DynamicObject areaconf = null;
            // A KDException while loading the configuration is only logged. areaconf then stays
            // null and the entry is skipped by the check below, so one unreadable configuration
            // does not stop the migration.
            try {
                areaconf = serviceMap.get(entityName)
                    .loadSingle(areaconfentry.getLong("areaconf"));
            }catch (KDException ex) {
                LOGGER.info(ex.getStackTraceMessage());
            }
            // Skips configurations that lack an entryentity collection or whose collection is
            // empty, since they contribute no field mappings.
            if (areaconf == null || !areaconf.containsProperty("entryentity")
                || areaconf.getDynamicObjectCollection("entryentity").size() < 1) {
                continue;
            }
            Long areaconfId = areaconf.getLong("id");
            if (!fieldIdMap.containsKey(areaconfId)) {
                fieldIdMap.put(areaconfId, new HashMap<>(
                    areaconf.getDynamicObjectCollection("entryentity").size() * 2));
            }
            // Keys by the referenced area field id and stores the entry row's own id. For example,
            // a row with id 55 pointing at area field 7 yields inner map entry 7 -> 55.
            for (DynamicObject fieldEntry : areaconf.getDynamicObjectCollection("entryentity")) {
                fieldIdMap.get(areaconfId).put(fieldEntry.getLong("areafield.id"), fieldEntry.getLong("id"));
            }
        }
        return fieldIdMap;
    }
    /**
     * Adds the field mappings of the form's employee-info and summary configurations, loaded by
     * the ids stored on the assess form. A configuration that is not found, has no entryentity or
     * has no rows is skipped.
     */
    private void processEmpInfoAndSumInfo(DynamicObject assessForm, Map<Long,
        Map<Long, Long>> fieldIdMap){
        DynamicObject empinfoconf = BusinessDataServiceHelper.loadSingle(assessForm.getLong("empinfoconf"),"epa_empinfoconf");
        DynamicObject sumconf = BusinessDataServiceHelper.loadSingle(assessForm.getLong("sumconf"),"epa_sumconf");
        // Both configurations go through the same null and empty checks, so a form that has only
        // one of them still contributes that one.
        DynamicObject[] confs = new DynamicObject[]{empinfoconf,sumconf};
        for(DynamicObject areaconf:confs){
            if (areaconf == null || !areaconf.containsProperty("entryentity")
                || areaconf.getDynamicObjectCollection("entryentity").size() < 1) {
                continue;
            }
            Long areaconfId = areaconf.getLong("id");
            if (!fieldIdMap.containsKey(areaconfId)) {
                fieldIdMap.put(areaconfId, new HashMap<>(
                    areaconf.getDynamicObjectCollection("entryentity").size() * 2));
            }
            for (DynamicObject fieldEntry : areaconf.getDynamicObjectCollection("entryentity")) {
                fieldIdMap.get(areaconfId).put(fieldEntry.getLong("areafield.id"), fieldEntry.getLong("id"));
            }
        }
    }

    /**
     * Fixed lookup from area registration number to configuration entity name, rebuilt on each
     * call. getFieldInsIdMapByAssessForm uses it to decide which helper loads an area
     * configuration.
     */
    private Map<String, String> getAreaCofigNameByAreaConfigTypeMap() {
        Map<String, String> map = new HashMap<>(16);
        map.put("epa_customarea", "epa_customareaconf");
        map.put("epa_empinfoarea", "epa_empinfoconf");
        map.put("epa_normindctrarea", "epa_normalconf");
        map.put("epa_plusminusarea", "epa_plusminusconf");
        map.put("epa_attacharea", "epa_attachconf");
        map.put("epa_sumarea","epa_sumconf");
        return map;
    }

    /**
     * @param id 动态权限配置单id
     * @param flownodeId 绩效流程节点id
     * @return 动态权限对象
     */
    public DynamicPermissionConfigVO getDynamicPermissions(Long id, List<Long> flownodeId) {
        // When flownodeId is null or empty, the whole bill is loaded and its header fields are
        // copied onto the VO. Otherwise a filtered load is used and only the entries and nothing
        // else are set. The method returns null when the filtered load finds no bill.
        DynamicPermissionConfigVO permissionConfigVO = new DynamicPermissionConfigVO();
        DynamicObject dynPermitObj = null;
        if (flownodeId == null || flownodeId.size() == 0) {
            // 未指定节点时加载整张配置单
            dynPermitObj = dynPermitService.loadSingle(id);
            permissionConfigVO.setAssessForm(dynPermitObj.getDynamicObject("assessform"));
            permissionConfigVO.setExcuteScheme(dynPermitObj.getDynamicObject("excutescheme"));
            permissionConfigVO.setPerfWorkflow(dynPermitObj.getDynamicObject("perfworkflow"));
            permissionConfigVO.setPermissionId(dynPermitObj.getLong("id"));
            permissionConfigVO.setPermissionName(dynPermitObj.getString("name"));
        } else {
            // The filter selects bills with this id that have at least one perconfigentry row on
            // one of the given flow definition nodes.
            dynPermitObj = dynPermitService
                .loadDynamicObject(new QFilter("id", "=", id)
                    .and(new QFilter("perconfigentry.flowdefnodeid", "in", flownodeId)));
        }
        if (dynPermitObj == null) {
            return null;
        }
        // Hands over the raw perconfigentry collection; the VO is responsible for splitting it by
        // node.
        permissionConfigVO.setEntriesGroupByNode(
            dynPermitObj.getDynamicObjectCollection("perconfigentry"));
        return permissionConfigVO;
    }

    /**
     * Converts each VO with the given bind type and saves them all in one call, returning whatever
     * the save call returns. Unlike the other overloads it has no null or empty guard.
     */
    public Object[] insertDynamicPermission(DynamicPermissionConfigVO[] permissionConfigs,
                                            String bindType) {
        DynamicObject[] dynPermitObjs = new DynamicObject[permissionConfigs.length];
        for (int i = 0; i < permissionConfigs.length; i++) {
            dynPermitObjs[i] = convertToDynPermitObj(permissionConfigs[i], bindType);
        }
        Object[] datas = SaveServiceHelper.save(dynPermitObjs);
        return datas;
    }

    /**
     * Returns 0 for a null VO; otherwise saves a bind-type "1" bill and returns the id read from
     * the object after the save.
     */
    public Long insertDynamicPermission(DynamicPermissionConfigVO permissionConfig) {
        if (permissionConfig == null) {
            return 0L;
        }
        DynamicObject dynPermitObj = convertToDynPermitObj(permissionConfig, "1");
        SaveServiceHelper.save(new DynamicObject[]{dynPermitObj});
        // The id comes from the object that was passed to save, so it reflects whatever id the
        // save left on it, not a reloaded record.
        return dynPermitObj.getLong("id");
    }

    /**
     * Returns how many bills were converted and saved, not their ids; a null or empty array gives
     * 0 with nothing saved.
     */
    public Long insertDynamicPermission(DynamicPermissionConfigVO[] permissionConfigs) {
        if (permissionConfigs == null || permissionConfigs.length == 0) {
            return 0L;
        }
        DynamicObject[] dynPermitObjs = new DynamicObject[permissionConfigs.length];
        for (int i = 0; i < permissionConfigs.length; i++) {
            dynPermitObjs[i] = convertToDynPermitObj(permissionConfigs[i], "1");
        }
        SaveServiceHelper.save(dynPermitObjs);
        return (long) dynPermitObjs.length;
    }

    /**
     * Keeps the bill's header fields and replaces all of its permission rows. The VO's permission
     * id must name an existing bill, because the loaded object is used without a null check.
     */
    public void updateDynamicPermission(DynamicPermissionConfigVO permissionConfig) {
        if (permissionConfig == null) {
            return;
        }
        DynamicObject dynPermitObj = dynPermitService.loadSingle(permissionConfig.getPermissionId());
        // Clearing first means nodes missing from the VO lose their old rows instead of keeping
        // stale configuration.
        dynPermitObj.getDynamicObjectCollection("perconfigentry").clear();
        convertToCollection(dynPermitObj.getDynamicObjectCollection("perconfigentry"),
            permissionConfig);
        SaveServiceHelper.save(new DynamicObject[]{dynPermitObj});
    }

    /**
     * Applies one source configuration to many execute schemes. A bind-type "1" bill that already
     * exists for a scheme with the same assess form and workflow gets its permission rows replaced
     * and is saved right away. Any other scheme gets a new bill copied from the template, with the
     * scheme's own name and number, and these are saved together at the end. Returns without work
     * when the batch, its list or the list contents are missing.
     */
    public void batchSave(DynamicPermissionBatchVo batchVo) {
        if (batchVo == null || batchVo.getProperInfos() == null || batchVo.getProperInfos().size() < 1) {
            return;
        }
        List<BatchPermissionProperInfo> properInfos = batchVo.getProperInfos();
        DynamicPermissionConfigVO sourceConfigVO = batchVo.getPermissionConfigVO();
        int size = properInfos.size();
        DynamicObject[] dynPermitObjs = new DynamicObject[size];
        BatchPermissionProperInfo properInfo = null;
        // The source VO is converted once into a template object whose perconfigentry rows are
        // reused for every scheme in the batch.
        DynamicObject dynPermitObj = convertToDynPermitObj(sourceConfigVO, "1");
        // A missing assess form is matched as id 0. The workflow must be present, because its id
        // is read without a null check.
        Map<Long, DynamicObject> existDynPermitObjMap = queryExistDynPermitObj(getExecuteSchemeIds(properInfos),
                sourceConfigVO.getAssessForm() != null?sourceConfigVO.getAssessForm().getLong("id"):0L,
                sourceConfigVO.getPerfWorkflow().getLong("id"));
        Long schemeId = 0L;
        // The arrays are sized from the split between existing and new schemes, so that saveInd
        // and updateInd stay within their arrays while filling.
        DynamicObject[] saveObjs = new DynamicObject[size - existDynPermitObjMap.size()];
        DynamicObject[] updateObjs = new DynamicObject[existDynPermitObjMap.size()];
        int saveInd = 0;
        int updateInd = 0;
        for (int i = 0; i < size; i ++) {
            properInfo = properInfos.get(i);
            schemeId = properInfo.getExecuteScheme().getLong("id");
            // Existing bills are matched by execute scheme id alone; the form, workflow and bind
            // type were already filtered in the query.
            if (existDynPermitObjMap.containsKey(schemeId)) {
                DynamicObject updateObj = existDynPermitObjMap.get(schemeId);
                DynamicObjectCollection perconfigentries = dynPermitObj.getDynamicObjectCollection("perconfigentry");
                // Entry ids are cleared on the shared template collection before each update. A
                // bill updated later therefore never receives ids left over from an earlier use of
                // the same rows.
                clearEntryId(perconfigentries);
                // Keeps the existing bill's header, id, name, number and scheme, and swaps in only
                // the template's permission rows.
                updateObj.set("perconfigentry", dynPermitObj.getDynamicObjectCollection("perconfigentry"));
                updateObjs[updateInd++] = updateObj;
                // Updates are saved one at a time inside the loop, while new bills are saved in a
                // single call after it.
                SaveServiceHelper.save(new DynamicObject[]{updateObj});
            } else {
                // New bills start from a copy of the whole template, then take the scheme, name
                // and number from the batch entry.
                DynamicObject newDynPermitObj = BusinessDataServiceHelper
                        .newDynamicObject("epa_dynamicpermission");
                DynamicObjectUtils.copy(dynPermitObj, newDynPermitObj);
                newDynPermitObj.set("excutescheme", properInfo.getExecuteScheme());
                newDynPermitObj.set("name", properInfo.getPermissionName());
                newDynPermitObj.set("number", properInfo.getPermissionNumber());
                saveObjs[saveInd++] = newDynPermitObj;
            }
        }
        // Skips the save call when every scheme already had a bill.
        if (saveInd > 0) {
            SaveServiceHelper.save(saveObjs);
        }
    }

    /**
     * Replaces each entry's dirty and business-change flag arrays, then nulls its id, so the rows
     * carry no ids from the template when attached to another bill.
     */
    private void clearEntryId(DynamicObjectCollection collection) {
        for (DynamicObject entry:collection) {
            entry.getDataEntityState().setDirtyFlags(new long[]{8191});
            entry.getDataEntityState().setBizChangeFlags(new long[]{2047});
            entry.set("id", null);
        }
    }

    /**
     * Loads the source bill, copies it into a new epa_dynamicpermission object, saves it and
     * returns the id read from the saved object.
     */
    public Long createNewObjFromSourceObj(Long sourceDynPermId) {
        DynamicObject sourceDynPerm = dynPermitService.loadSingle(sourceDynPermId);
        DynamicObject targetDynPerm = BusinessDataServiceHelper.newDynamicObject("epa_dynamicpermission");
        DynamicObjectUtils.copy(sourceDynPerm,targetDynPerm);
        SaveServiceHelper.save(new DynamicObject[]{targetDynPerm});
        return targetDynPerm.getLong("id");
    }

    /**
     * Collects the execute scheme id of each batch entry in list order. Every entry must have a
     * scheme, because getLong is called on it directly.
     */
    private List<Long> getExecuteSchemeIds(List<BatchPermissionProperInfo> properInfos) {
        List<Long> executeSchemeIds = new ArrayList<>(properInfos.size());
        for (BatchPermissionProperInfo properInfo : properInfos) {
            executeSchemeIds.add(properInfo.getExecuteScheme().getLong("id"));
        }
        return executeSchemeIds;
    }

    /**
     * Returns existing bind-type "1" bills for the given schemes, form and workflow, keyed by
     * execute scheme id. When two bills share a scheme, the one put last in the map wins. An empty
     * result gives an empty map.
     */
    private Map<Long, DynamicObject> queryExistDynPermitObj(List<Long> executeSchemeIds,
                                                            long assessFormId, long perfWorkflowId) {
        DynamicObject[] existObjs = dynPermitService.loadDynamicObjectArray(
                new QFilter[] {new QFilter("excutescheme.id", "in", executeSchemeIds)
                    .and(new QFilter("assessform.id", "=", assessFormId))
                    .and(new QFilter("perfworkflow.id", "=", perfWorkflowId))
                    .and(new QFilter("bindtype", "=", "1"))});
        if (existObjs == null || existObjs.length == 0) {
            return new HashMap<>(16);
        }
        // Sized at twice the result count so the map does not need to resize while filling.
        Map<Long,DynamicObject> existObjMap = new HashMap<>(existObjs.length * 2);
        for (DynamicObject existObj : existObjs) {
            existObjMap.put(existObj.getLong("excutescheme.id"), existObj);
        }
        return existObjMap;
    }

    /**
     * Maps each assess node id to the primary key of the first workflow entry row for that node.
     * Later rows with the same node are ignored by the containsKey check.
     */
    private Map<Long, Long> getAssessnodeMap(DynamicObjectCollection assessEntries) {
        Map<Long, Long> map = new HashMap<>(16);
        Long nodeId = 0L;
        for (DynamicObject entry : assessEntries) {
            nodeId = entry.getLong("node.id");
            if (map.containsKey(nodeId)) {
                continue;
            }
            map.put(nodeId, (Long)entry.getPkValue());
        }
        return map;
    }

    /**
     * Groups old scope rows by their aflowdefnode value, keeping the rows' original order within
     * each node and converting each row to ScopeAreaBo JSON.
     */
    private Map<Long, List<String>> getScopeCollectionGroupByFlowNodeId(DynamicObjectCollection entries) {
        Map<Long, List<String>> collmap = new HashMap<>(16);
        for (DynamicObject entry : entries) {
            if (!collmap.containsKey(entry.getLong(AFLOWDEFNODE))) {
                collmap.put(entry.getLong(AFLOWDEFNODE),new ArrayList<>(10));
            }
            collmap.get(entry.getLong(AFLOWDEFNODE))
                .add(collmaptransferScopeAreaEntryToJson(entry));
        }
        return collmap;
    }

    /**
     * Groups old content rows by their pflowdefnode value. Each row becomes a pair of JSON strings
     * produced by collmaptransferContnetAreaEntryToJson.
     */
    private Map<Long, List<List<String>>> getContentCollectionGroupByFlowNodeId(DynamicObjectCollection entries,
                                                                                Map<Long, Map<Long, Long>> fieldMap) {
        Map<Long, List<List<String>>> collmap = new HashMap<>(16);
        for (DynamicObject entry : entries) {
            if (collmap.get(entry.getLong(PFLOWDEFNODE)) == null) {
                collmap.put(entry.getLong(PFLOWDEFNODE), new ArrayList<>(10));
            }
            collmap.get(entry.getLong(PFLOWDEFNODE))
                .add(collmaptransferContnetAreaEntryToJson(entry, fieldMap));
        }
        return collmap;
    }

    /**
     * Serializes only the score content id, score show area id and sequence of an old scope row. A
     * null row yields an empty string.
     */
    private String collmaptransferScopeAreaEntryToJson(DynamicObject entry) {
        if (entry == null) {
            return "";
        }
        ScopeAreaBo scopeAreaBo = new ScopeAreaBo();
        scopeAreaBo.setScoreContentId(entry.getLong("scorecontent.id"));
        scopeAreaBo.setScoreShowAreaId(entry.getLong("scoreshowarea.id"));
        scopeAreaBo.setSeq(entry.getInt("seq"));
        return JSON.toJSONString(scopeAreaBo);
    }

    /**
     * Returns a two-element list: index 0 holds the area's ContentAreaBo JSON, and index 1 holds
     * the JSON array of its fields. A null row yields null instead.
     */
    private List<String> collmaptransferContnetAreaEntryToJson(DynamicObject entry, Map<Long, Map<Long,
        Long>> fieldMap) {
        if (entry == null) {
            return null;
        }
        List<String> list = new ArrayList<>(10);
        ContentAreaBo contentArea = new ContentAreaBo();
        contentArea.setAreapageInsname(entry.getString("areapageinsname"));
        contentArea.setAreapageInsId(entry.getLong("areapageinsid"));
        contentArea.setAreapageId(entry.getLong("areapage.id"));
        contentArea.setAreaModify(entry.getBoolean("areamodifyitem"));
        contentArea.setAreaDisplay(entry.getBoolean("areadisplayitem"));
        contentArea.setSeq(entry.getInt("seq"));
        contentArea.setAreaDisplaySetting(entry.getString("displaysettings"));
        contentArea.setAreaUpdateSetting(entry.getString("updatesettings"));
        list.add(JSON.toJSONString(contentArea));
        List<ContentFieldBo> fields = new ArrayList<>(
            entry.getDynamicObjectCollection("contentfieldentry").size());
        for (DynamicObject fieldObj : entry.getDynamicObjectCollection("contentfieldentry")) {
            ContentFieldBo fieldBo = new ContentFieldBo();
            fieldBo.setAreaFieldId(fieldObj.getLong("areafield.id"));
            // A field gets an instance id only when the area instance id and the field id are both
            // in fieldMap. Example: with areapageinsid 100 and fieldMap {100: {7: 55}}, field 7
            // gets instance id 55, while field 8 keeps just its name.
            if (fieldMap.containsKey(contentArea.getAreapageInsId())
                && fieldMap.get(contentArea.getAreapageInsId()).containsKey(fieldBo.getAreaFieldId())) {
                fieldBo.setAreaFieldInsId(fieldMap.get(contentArea.getAreapageInsId())
                    .get(fieldBo.getAreaFieldId()));
            } else {
                fieldBo.setAreaFieldName(fieldObj.getString("areafieldname"));
            }
            fieldBo.setSeq(fieldObj.getInt("seq"));
            // Packs the three old checkboxes into one bit set: display adds 1, modify adds 2 and
            // must-input adds 4. Display plus must-input gives 1|4 = 5, and all three give 7.
            Integer buttonSets = 0;
            fieldBo.setButtonSets(
                buttonSets | (fieldObj.getBoolean("fielddisplayitem") ? 1 : 0) | (fieldObj.getBoolean("fieldmodifyitem") ? 2 : 0) | (fieldObj.getBoolean("fieldmustinputitem") ? 4 : 0));
            // The three setting strings are joined in the order display, update, required. Java
            // string concatenation writes a null value as the text "null".
            fieldBo.setViewSets(fieldObj.getString("fielddissettings") + fieldObj.getString("fieldupsettings") + fieldObj.getString("requiredsettings"));
            fields.add(fieldBo);
        }
        // The field list is serialized even when empty, so index 1 is always present for the
        // caller's get(1).
        list.add(JSON.toJSONString(fields));
        return list;
    }

    /**
     * 配置对象转为动态权限单对象
     *
     * @param configVO 配置对象
     * @param bindType 绑定类型
     * @return 动态权限单对象
     */
    private DynamicObject convertToDynPermitObj(DynamicPermissionConfigVO configVO, String bindType) {
        // Builds a new unsaved bill from the VO's header fields and given bind type, then fills
        // perconfigentry by walking the VO's workflow. The id comes from the VO as is.
        DynamicObject permobj = BusinessDataServiceHelper.newDynamicObject("epa_dynamicpermission");
        permobj.set("id", configVO.getPermissionId());
        permobj.set("number", configVO.getPermissionNumber());
        permobj.set("name", configVO.getPermissionName());
        permobj.set("assessform", configVO.getAssessForm());
        permobj.set("excutescheme", configVO.getExcuteScheme());
        permobj.set("perfworkflow", configVO.getPerfWorkflow());
        permobj.set("bindtype", bindType);
        convertToCollection(permobj.getDynamicObjectCollection("perconfigentry"), configVO);
        return permobj;
    }

    /**
     * 按绩效流程节点把配置对象中的区域转为权限分录
     *
     * @param collection 权限分录
     * @param configVO   配置对象
     */
    private void convertToCollection(DynamicObjectCollection collection,
                                     DynamicPermissionConfigVO configVO) {
        // Either area map may be null. The workflow loop and processCustomFlowDefNode at the
        // end both check for that.
        Map<Long, List<ScopeAreaEntry>> scopeAreaEntriesMap = configVO.getScopeAreaEntriesMap();
        Map<Long, List<ContentAreaEntry>> contentAreaEntriesMap = configVO
            .getContentAreaEntriesMap();
        DynamicObject perfWorkflow = configVO.getPerfWorkflow();
        // Reloads the workflow by primary key, because the VO's reference may not include the
        // entryentity and flowentry collections read below.
        perfWorkflow = flowService.loadSingle(perfWorkflow.getPkValue());
        DynamicObjectCollection assessNodeEntries = perfWorkflow
            .getDynamicObjectCollection("entryentity");
        // 获取评估节点实体id和节点内码对应关系，用于通过节点内码获取评估节点实体id
        Map<Long, Long> assessnodeMap = getAssessnodeMap(assessNodeEntries);
        DynamicObjectCollection flowentries = perfWorkflow
            .getDynamicObjectCollection("flowentry");
        Long passnodeId = 0L;
        Long passnodeInsId = 0L;
        Long procNodeId = 0L;

        // Each flow entry ties a pass node to a subflow. Rows are created only for process nodes
        // that have scope or content entries in the VO's maps.
        for (DynamicObject flowEntry : flowentries) {
            passnodeId = flowEntry.getLong("passnode");
            passnodeInsId = assessnodeMap.get(passnodeId);
            // The subflow is loaded once per flow entry and is expected to exist; only a missing
            // entryentity collection is skipped.
            DynamicObject subflow = subFlowService.loadSingle(flowEntry.getLong("flowvid"));
            if (subflow.getDynamicObjectCollection("entryentity") == null) {
                continue;
            }
            for (DynamicObject flowProcDef : subflow.getDynamicObjectCollection("entryentity")) {
                DynamicObject flowdefproc = flowDefProcService.loadSingle(flowProcDef.getLong("flowdefproc"));
                // A process definition that cannot be loaded or has no nodes contributes nothing.
                if (flowdefproc == null || flowdefproc.getDynamicObjectCollection("nodeentry").size() == 0) {
                    continue;
                }
                for (DynamicObject procNode : flowdefproc.getDynamicObjectCollection("nodeentry")) {
                    procNodeId = procNode.getLong("id");
                    // Scope rows are tagged configtype "1" and hold the whole ScopeAreaEntry as
                    // JSON in mainconfiguration, with no field configuration.
                    if (scopeAreaEntriesMap != null && scopeAreaEntriesMap.get(procNodeId) != null) {
                        for (ScopeAreaEntry scopeAreaEntry : scopeAreaEntriesMap.get(procNodeId)) {
                            DynamicObject dynPermitEntry = collection.addNew();
                            dynPermitEntry.set("passnodeid", passnodeId);
                            dynPermitEntry.set("flowvid", subflow.getLong("id"));
                            dynPermitEntry.set("flowdefnodeid", procNodeId);
                            dynPermitEntry.set("mainconfiguration", JSON.toJSONString(scopeAreaEntry));
                            dynPermitEntry.set("configtype", "1");
                        }
                    }
                    // Content rows are tagged configtype "2". The area settings go in
                    // mainconfiguration and the field list JSON in fieldconfiguration_tag.
                    if (contentAreaEntriesMap != null && contentAreaEntriesMap.get(procNodeId) != null) {
                        for (ContentAreaEntry contentAreaEntry : contentAreaEntriesMap.get(procNodeId)) {
                            DynamicObject dynPermitEntry = collection.addNew();
                            // Unlike scope rows, new content rows have their dirty and
                            // business-change flag arrays replaced right after creation.
                            dynPermitEntry.getDataEntityState().setDirtyFlags(new long[]{8191});
                            dynPermitEntry.getDataEntityState().setBizChangeFlags(new long[]{2047});
                            dynPermitEntry.set("passnodeid", passnodeId);
                            dynPermitEntry.set("flowvid", subflow.getLong("id"));
                            dynPermitEntry.set("flowdefnodeid", procNodeId);
                            dynPermitEntry.set("mainconfiguration", getContentAreaInfo(contentAreaEntry));
                            dynPermitEntry.set("fieldconfiguration_tag", getContentFieldInfo(contentAreaEntry.getFieldEntries()));
                            dynPermitEntry.set("configtype", "2");
                        }
                    }

                }
            }
        }
        // These node ids are not process nodes of the workflow, so their areas are added after the
        // walk, in processCustomFlowDefNode.
        Long[] customNodeIds = new Long[]{8L, PassNodeConstants.EVALUATION_COMPLETED};
        processCustomFlowDefNode(collection, scopeAreaEntriesMap, contentAreaEntriesMap, customNodeIds);
    }

    /**
     * Custom flow def node configuration.
     */
    private void processCustomFlowDefNode(DynamicObjectCollection collection,
                                          Map<Long, List<ScopeAreaEntry>> scopeAreaEntriesMap,
                                          Map<Long, List<ContentAreaEntry>> contentAreaEntriesMap, Long[] customNodeIds) {
        // For each custom node id, adds rows for its scope and content entries, in that order. The
        // rows use the custom id as both pass node and flow definition node, with flow version 0.
        for (Long customNodeId : customNodeIds) {
            if (scopeAreaEntriesMap != null && scopeAreaEntriesMap.get(customNodeId) != null) {
                for (ScopeAreaEntry scopeAreaEntry : scopeAreaEntriesMap.get(customNodeId)) {
                    DynamicObject dynPermitEntry = collection.addNew();
                    dynPermitEntry.getDataEntityState().setDirtyFlags(new long[]{8191});
                    dynPermitEntry.getDataEntityState().setBizChangeFlags(new long[]{2047});
                    dynPermitEntry.set("passnodeid", customNodeId);
                    // A flow version of 0 separates these custom-node rows from rows tied to a
                    // real subflow.
                    dynPermitEntry.set("flowvid", 0L);
                    dynPermitEntry.set("flowdefnodeid", customNodeId);
                    dynPermitEntry.set("mainconfiguration", JSON.toJSONString(scopeAreaEntry));
                    dynPermitEntry.set("configtype", "1");
                }
            }
            if (contentAreaEntriesMap != null && contentAreaEntriesMap.get(customNodeId) != null) {
                for (ContentAreaEntry contentAreaEntry : contentAreaEntriesMap.get(customNodeId)) {
                    DynamicObject dynPermitEntry = collection.addNew();
                    dynPermitEntry.getDataEntityState().setDirtyFlags(new long[]{8191});
                    dynPermitEntry.getDataEntityState().setBizChangeFlags(new long[]{2047});
                    dynPermitEntry.set("passnodeid", customNodeId);
                    dynPermitEntry.set("flowvid", 0L);
                    dynPermitEntry.set("flowdefnodeid", customNodeId);
                    dynPermitEntry.set("mainconfiguration", getContentAreaInfo(contentAreaEntry));
                    dynPermitEntry.set("fieldconfiguration_tag", getContentFieldInfo(contentAreaEntry.getFieldEntries()));
                    dynPermitEntry.set("configtype", "2");
                }
            }
        }
    }

    /**
     * Migration counterpart of convertToCollection. It walks the reloaded workflow the same way
     * but copies the prebuilt JSON strings. It also stores the subflow's boid in flowid, which the
     * VO-based path does not set.
     */
    private void convertToCollectionWithOldPerm(DynamicObjectCollection collection,
                                                DynamicObject perfWorkflow, Map<Long, List<String>> scopeCollectionGroupByFlowNodeId,
                                                Map<Long, List<List<String>>> contentCollectionGroupByFlowNodeId) {
        perfWorkflow = flowService.loadSingle(perfWorkflow.getPkValue());
        DynamicObjectCollection flowentries = perfWorkflow
            .getDynamicObjectCollection("flowentry");
        Long passnodeId = 0L;
        Long procNodeId = 0L;

        for (DynamicObject flowEntry : flowentries) {
            passnodeId = flowEntry.getLong("passnode");
            DynamicObject subflow = subFlowService.loadSingle(flowEntry.getLong("flowvid"));
            if (subflow.getDynamicObjectCollection("entryentity") == null) {
                continue;
            }
            for (DynamicObject flowProcDef : subflow.getDynamicObjectCollection("entryentity")) {
                DynamicObject flowdefproc = flowDefProcService
                    .loadSingle(flowProcDef.getLong("flowdefproc"));
                if (flowdefproc == null
                    || flowdefproc.getDynamicObjectCollection("nodeentry").size() == 0) {
                    continue;
                }
                for (DynamicObject procNode : flowdefproc.getDynamicObjectCollection("nodeentry")) {
                    procNodeId = procNode.getLong("id");
                    if (scopeCollectionGroupByFlowNodeId != null && scopeCollectionGroupByFlowNodeId
                        .get(procNodeId) != null) {
                        for (String scopeAreaEntry : scopeCollectionGroupByFlowNodeId
                            .get(procNodeId)) {
                            DynamicObject dynPermitEntry = collection.addNew();
                            dynPermitEntry.set("passnodeid", passnodeId);
                            dynPermitEntry.set("flowvid", subflow.getLong("id"));
                            // flowid holds the subflow's boid, while flowvid keeps its row id.
                            dynPermitEntry.set("flowid", subflow.getLong("boid"));
                            dynPermitEntry.set("flowdefnodeid", procNodeId);
                            dynPermitEntry.set("mainconfiguration", scopeAreaEntry);
                            dynPermitEntry.set("configtype", "1");
                        }
                    }
                    if (contentCollectionGroupByFlowNodeId != null &&
                        contentCollectionGroupByFlowNodeId.get(procNodeId) != null) {
                        for (List<String> contentInfos : contentCollectionGroupByFlowNodeId
                            .get(procNodeId)) {
                            DynamicObject dynPermitEntry = collection.addNew();
                            dynPermitEntry.set("passnodeid", passnodeId);
                            dynPermitEntry.set("flowvid", subflow.getLong("id"));
                            dynPermitEntry.set("flowid", subflow.getLong("boid"));
                            dynPermitEntry.set("flowdefnodeid", procNodeId);
                            // Index 0 and index 1 follow the pair order built by
                            // collmaptransferContnetAreaEntryToJson.
                            dynPermitEntry.set("mainconfiguration", contentInfos.get(0));
                            dynPermitEntry.set("fieldconfiguration_tag", contentInfos.get(1));
                            dynPermitEntry.set("configtype", "2");
                        }
                    }
                }
            }
        }

        // Custom-node rows are added only when a content map exists; with content grouping always
        // returning a map, this runs for every migrated setting.
        if (contentCollectionGroupByFlowNodeId != null) {
            Long[] customNodeIds = new Long[]{PassNodeConstants.CONFIRM_PERFRESULT,
                PassNodeConstants.EVALUATION_COMPLETED};
            processCustomFlowDefNodeWithOldPerm(collection, scopeCollectionGroupByFlowNodeId,
                contentCollectionGroupByFlowNodeId, customNodeIds);
        }
    }

    /**
     * Adds custom-node rows from the migrated JSON maps, with the custom id as pass node and flow
     * definition node and flow version 0. Keys are tested with containsKey, so a node whose list
     * is present but empty adds nothing.
     */
    private void processCustomFlowDefNodeWithOldPerm(DynamicObjectCollection collection,
                                                     Map<Long, List<String>> scopeCollectionGroupByFlowNodeId,
                                                     Map<Long, List<List<String>>> contentCollectionGroupByFlowNodeId,
                                                     Long[] customNodeIds) {
        for (Long customNodeId : customNodeIds) {
            if (scopeCollectionGroupByFlowNodeId.containsKey(customNodeId)) {
                for (String scopeAreaEntry : scopeCollectionGroupByFlowNodeId
                    .get(customNodeId)) {
                    DynamicObject dynPermitEntry = collection.addNew();
                    dynPermitEntry.set("passnodeid", customNodeId);
                    dynPermitEntry.set("flowvid", 0L);
                    dynPermitEntry.set("flowdefnodeid", customNodeId);
                    dynPermitEntry.set("mainconfiguration", scopeAreaEntry);
                    dynPermitEntry.set("configtype", "1");
                }
            }
            if (contentCollectionGroupByFlowNodeId.containsKey(customNodeId)) {
                for (List<String> contentAreaInfos : contentCollectionGroupByFlowNodeId.get(customNodeId)) {
                    DynamicObject dynPermitEntry = collection.addNew();
                    dynPermitEntry.set("passnodeid", customNodeId);
                    dynPermitEntry.set("flowvid", 0L);
                    dynPermitEntry.set("flowdefnodeid", customNodeId);
                    dynPermitEntry.set("mainconfiguration", contentAreaInfos.get(0));
                    dynPermitEntry.set("fieldconfiguration_tag", contentAreaInfos.get(1));
                    dynPermitEntry.set("configtype", "2");
                }
            }
        }
    }

    /**
     * 转化内容区域为JSON
     *
     * @param contentAreaEntry 绩效内容
     */
    private String getContentAreaInfo(ContentAreaEntry contentAreaEntry) {
        // Copies the area's own settings into a ContentAreaBo and serializes that; the field
        // entries are serialized separately by getContentFieldInfo.
        ContentAreaBo areaBo = new ContentAreaBo();
        areaBo.copyProperties(contentAreaEntry);
        return JSON.toJSONString(areaBo);
    }

    /**
     * 转化动态权限配置单中内容的明细字段和其变更方式：
     *
     * @param fieldEntries 绩效字段明细
     */
    private String getContentFieldInfo(List<ContentFieldEntry> fieldEntries) {
        // Copies each field entry into a ContentFieldBo in list order and returns the JSON array.
        // An empty list gives an empty JSON array.
        List<ContentFieldBo> fieldBos = new ArrayList<>(fieldEntries.size());
        ContentFieldBo contentFieldBo = null;
        for (int i = 0; i < fieldEntries.size(); i++) {
            contentFieldBo = new ContentFieldBo();
            contentFieldBo.copyProperties(fieldEntries.get(i));
            fieldBos.add(contentFieldBo);
        }
        return JSON.toJSONString(fieldBos);
    }

    /**
     * 动态权限
     *
     * @param dynamicPermissionKey 缓存键
     */
    public DynamicPermissionConfigVO getDynamicPermissionsWithNode(String dynamicPermissionKey) {
        // The cache key must already hold a serialized DynamicPermissionConfigVO whose permission
        // id names an existing bill. The method fills nodes whose content area list is null or
        // empty, saves the enriched VO back under the same key and returns it.
        DistributeSessionlessCache commonRegionCache = CacheFactory.getCommonCacheFactory()
                .getDistributeSessionlessCache(OpmcCacheUtils.getEPACacheKey("commonRegion"));
        // The value is stored as a JSON string, which is why it is parsed here and serialized
        // again before the final put.
        String dynamicPermissionString = (String) commonRegionCache.get(dynamicPermissionKey);
        DynamicPermissionConfigVO dynamicPermissionConfigVO = JSON.parseObject(dynamicPermissionString, DynamicPermissionConfigVO.class);
        //动态权限Map<绩效节点id,选中字段的区域集合>
        Map<Long, List<ContentAreaEntry>>  contentAreaEntriesMap = dynamicPermissionConfigVO.getContentAreaEntriesMap();
        // Only the header columns are queried; the assess form id drives the score system lookup
        // and the workflow id the result confirmation branch.
        DynamicObject dynPermitObj = dynPermitService
                .queryOne("id,assessform,excutescheme,perfworkflow", new QFilter("id", "=", dynamicPermissionConfigVO.getPermissionId()));
        long assessFormId = dynPermitObj.getLong("assessform.id");
        //绩效方案
        DynamicObject areaForm = new AssessFormDomainService().queryScoreSystemByAssessForm(assessFormId);
        //无绩效方案，不修改权限上下文数据
        if(areaForm !=null ){
            // areColls holds the score system's area configuration rows, shared by every node
            // processed below.
            DynamicObjectCollection areColls = areaForm.getDynamicObjectCollection("areaconfentry");
            AreaCollBO areaCollBO = PresetUtils.getAreaCollBo(areColls);
            //考核方案
            DynamicObject empAndSumForm = new AssessFormDomainService().queryAssessForm(assessFormId);
            EmpSumBO empSumBO = PresetUtils.setEmpAndSum(empAndSumForm);
            //绩效方案中新区域配置类型分组之前大区域，值为所有区域字段名字集合
            Set<Long> areaFieldNameSet = PresetUtils.getAreaFieldNameSet(areColls, empSumBO, areaCollBO,areaForm);
            // Every node already in the VO is a candidate; the loop below picks only those still
            // lacking content areas.
            List<Long> flowNodeIdList = new ArrayList<>(contentAreaEntriesMap.keySet());
            DynamicObject[] defRoleByDefNodeIdList = new FlowDefRoleEntityService().getDefRoleByDefNodeIdList(flowNodeIdList);
            Map<Long, List<DynamicObject>> flowDefNodeIdFlowDefRoleDynObjMap = Arrays.stream(defRoleByDefNodeIdList).collect(Collectors.groupingBy(defRoleDynObj -> defRoleDynObj.getLong("defnode")));
            DynamicObject[] flowDefNodeArr = new FlowDefNodeEntityService().batchGetFlowDefNode(flowNodeIdList);
            // Collectors.toMap throws IllegalStateException if two returned flow definition nodes
            // share an id.
            Map<Long, DynamicObject> flowDefNodeIdFlowDefNodeDynObjMap = Arrays.stream(flowDefNodeArr).collect(Collectors.toMap(flowDefNodeDynObj -> flowDefNodeDynObj.getLong("id"), flowDefNodeDynObj -> flowDefNodeDynObj));
            for(Map.Entry<Long, List<ContentAreaEntry>> entry :contentAreaEntriesMap.entrySet()){
                // Nodes that already have content areas keep their configuration. Only null or
                // empty lists get preset areas.
                if(!HRObjectUtils.isEmpty(entry.getValue()) && entry.getValue().size() !=0){continue;}
                long flowdefnodeid = entry.getKey();
                // Nodes without a mapped assess node are left as they are, since the preset rules
                // depend on the assess node type.
                if(dynamicPermissionConfigVO.getFlowNodeWithAssnodeMap().get(flowdefnodeid)==null){continue;}
                long assessNodeId =  dynamicPermissionConfigVO.getFlowNodeWithAssnodeMap().get(flowdefnodeid);
                //结果确认
                if(assessNodeId == PassessNodeEnum.RESULT_CONFIRMATION.getValue()){
                    // Result confirmation areas are stored under the RESULT_CONFIRMATION value as
                    // the key, not under the flow definition node id being visited.
                    List<ScopeAreaEntry> list = ScopeAreaUtils.processResultAndCompleteAreaEntry(areaFieldNameSet, (PassessNodeEnum.RESULT_CONFIRMATION.getValue()));
                    if(!list.isEmpty()){
                        dynamicPermissionConfigVO.getScopeAreaEntriesMap().put(PassessNodeEnum.RESULT_CONFIRMATION.getValue(),list);
                    }
                    //绩效流程
                    DynamicObject perfWorkflow = BusinessDataServiceHelper.loadSingle(dynPermitObj.getLong("perfworkflow.id"), "epa_perfworkflow");
                    //结果确认阶段所有明细区域数据
                    List<ContentAreaEntry> contentAreaEntryList = ContentAreaUtils.processResultAndCompleteContentArea
                            (areColls,empSumBO,(PassessNodeEnum.RESULT_CONFIRMATION.getValue()),areaCollBO,perfWorkflow);
                    if(!contentAreaEntryList.isEmpty()){
                        dynamicPermissionConfigVO.getContentAreaEntriesMap().put(PassessNodeEnum.RESULT_CONFIRMATION.getValue(),contentAreaEntryList);
                    }
                    // Result confirmation is handled fully above, so the node-type branch below is
                    // skipped for it.
                    continue;
                }
                //指标制定和绩效评价两种情况
                if(!(assessNodeId == PassessNodeEnum.INDICATOR_DEVELOPMENT.getValue()||assessNodeId == PassessNodeEnum.PERFORMANCE_EVALUATION.getValue())){
                    continue;
                }
                // Here each node is queried separately, while the three-argument overload uses the
                // batch-loaded map.
                DynamicObject flowDefNodeObj = new FlowDefNodeEntityService().getFlowDefNode(flowdefnodeid);
                if(HRObjectUtils.isEmpty(flowDefNodeObj)){continue;}
                Long nodeTypeId = flowDefNodeObj.getLong("nodetype.id");
                List<ScopeAreaEntry> list = new ArrayList<>(areaFieldNameSet.size());
                for (Long areaFieldNameId : areaFieldNameSet){
                    // Combines assess node, node type, area field and flow definition node into
                    // the key used for both show-area lookups below; area fields with no mapping
                    // are left out of the scope list.
                    String key = MapKeyUtils.getShowAreaCombineKey(assessNodeId, nodeTypeId, areaFieldNameId, flowDefNodeObj.getLong("id"));
                    if(PermissionShowAreaMap.getAreaDisplayMapValue(key) == null){continue;}
                    ScopeAreaEntry scopeAreaEntry = new ScopeAreaEntry();
                    scopeAreaEntry.setScoreContentId(areaFieldNameId);
                    scopeAreaEntry.setScoreShowAreaId(PermissionShowAreaMap.getAreaDisplayMapValue(key));
                    // 根据绩效方案中配置的区域顺序设置主数据区域显示顺序
                    scopeAreaEntry.setSeq(PermissionShowAreaMap.getAreaSeqMapValue(areaFieldNameId));
                    list.add(scopeAreaEntry);
                }
                // Scope areas are stored under the flow definition node id only when at least one
                // area field had a show-area mapping.
                if(!list.isEmpty()) {
                    dynamicPermissionConfigVO.getScopeAreaEntriesMap().put(flowDefNodeObj.getLong("id"), list);
                }
                //结果区域数据
                List<ContentAreaEntry> contentAreaEntryList = new ArrayList<>();
                //人员和汇总区域
                ContentAreaUtils.processEmpAndSumArea(contentAreaEntryList,empSumBO,assessNodeId,nodeTypeId,flowDefNodeObj.getLong("id"));
                //处理其它区域
                ContentAreaUtils.processOthersArea(contentAreaEntryList,areColls,assessNodeId,areaCollBO,
                        flowDefNodeObj.getLong("id"),nodeTypeId);
                // An empty result leaves the node's existing empty or null list unchanged.
                if(!contentAreaEntryList.isEmpty()){
                    dynamicPermissionConfigVO.getContentAreaEntriesMap().put(flowDefNodeObj.getLong("id"),contentAreaEntryList);
                }
            }
        }
        // Written back whether or not any preset was added, resetting the expiry to one day.
        commonRegionCache.put(dynamicPermissionKey, JSON.toJSONString(dynamicPermissionConfigVO),1, TimeUnit.DAYS);
        return dynamicPermissionConfigVO;
    }

    /**
     * 动态权限
     *
     * @param dynamicPermissionKey 缓存键
     * @param assessFormIdStr 考核方案id
     * @param activityNodeId 活动节点id
     */
    public DynamicPermissionConfigVO getDynamicPermissionsWithNode(String dynamicPermissionKey, String assessFormIdStr, Long activityNodeId) {
        // Like the single-argument version, but a non-blank assessFormIdStr overrides the bill's
        // assess form. A node with no assess form at all gets only a summary information area.
        // Weight fields are hidden and locked when the form scores by average weight. Flow
        // definition roles and nodes are loaded once and passed to the key builders.
        DistributeSessionlessCache commonRegionCache = CacheFactory.getCommonCacheFactory()
                .getDistributeSessionlessCache(OpmcCacheUtils.getEPACacheKey("commonRegion"));
        String dynamicPermissionString = (String) commonRegionCache.get(dynamicPermissionKey);
        DynamicPermissionConfigVO dynamicPermissionConfigVO = JSON.parseObject(dynamicPermissionString, DynamicPermissionConfigVO.class);
        //动态权限Map<绩效节点id,选中字段的区域集合>
        Map<Long, List<ContentAreaEntry>>  contentAreaEntriesMap = dynamicPermissionConfigVO.getContentAreaEntriesMap();
        DynamicObject dynPermitObj = dynPermitService
                .queryOne("id,assessform,excutescheme,perfworkflow", new QFilter("id", "=", dynamicPermissionConfigVO.getPermissionId()));
        // The no-form path applies only when no id is passed and the bill has no assess form or
        // its id is 0. The VO's list for activityNodeId must already exist, because the summary
        // area is appended to it directly.
        if (StringUtils.isBlank(assessFormIdStr) && (dynPermitObj.getDynamicObject("assessform") == null || dynPermitObj.getLong("assessform.id") == 0)) {
            // 无考核方案的场景，只补充汇总信息区
            addSummaryInfoArea(contentAreaEntriesMap.get(activityNodeId), 1, activityNodeId);
            commonRegionCache.put(dynamicPermissionKey, JSON.toJSONString(dynamicPermissionConfigVO),1, TimeUnit.DAYS);
            return dynamicPermissionConfigVO;
        }
        // A non-blank string must parse as a long; Long.parseLong throws NumberFormatException
        // otherwise.
        Long assessFormId = StringUtils.isNotBlank(assessFormIdStr) ? Long.parseLong(assessFormIdStr) : dynPermitObj.getLong("assessform.id");
        //绩效方案
        DynamicObject areaForm = new AssessFormDomainService().queryScoreSystemByAssessForm(assessFormId);
        //无绩效方案，不修改权限上下文数据
        if(areaForm !=null ){
            DynamicObjectCollection areColls = areaForm.getDynamicObjectCollection("areaconfentry");
            AreaCollBO areaCollBO = PresetUtils.getAreaCollBo(areColls);
            //考核方案
            DynamicObject empAndSumForm = new AssessFormDomainService().queryAssessForm(assessFormId);
            // Read once here and checked after each content list is built, to decide whether
            // weight field permissions are overridden.
            String scoreCalcWay = empAndSumForm.getString("scorecalcway");
            EmpSumBO empSumBO = PresetUtils.setEmpAndSum(empAndSumForm);
            //绩效方案中新区域配置类型分组之前大区域，值为所有区域字段名字集合
            Set<Long> areaFieldNameSet = PresetUtils.getAreaFieldNameSet(areColls, empSumBO, areaCollBO,areaForm);
            List<Long> flowNodeIdList = new ArrayList<>(contentAreaEntriesMap.keySet());
            DynamicObject[] defRoleByDefNodeIdList = new FlowDefRoleEntityService().getDefRoleByDefNodeIdList(flowNodeIdList);
            // Grouped into lists so a flow definition node with several roles keeps all of them,
            // rather than failing on duplicate keys as toMap would.
            Map<Long, List<DynamicObject>> flowDefNodeIdFlowDefRoleDynObjMap = Arrays.stream(defRoleByDefNodeIdList).collect(Collectors.groupingBy(defRoleDynObj -> defRoleDynObj.getLong("defnode")));
            DynamicObject[] flowDefNodeArr = new FlowDefNodeEntityService().batchGetFlowDefNode(flowNodeIdList);
            Map<Long, DynamicObject> flowDefNodeIdFlowDefNodeDynObjMap = Arrays.stream(flowDefNodeArr).collect(Collectors.toMap(flowDefNodeDynObj -> flowDefNodeDynObj.getLong("id"), flowDefNodeDynObj -> flowDefNodeDynObj));
            for(Map.Entry<Long, List<ContentAreaEntry>> entry :contentAreaEntriesMap.entrySet()){
                if(!HRObjectUtils.isEmpty(entry.getValue()) && entry.getValue().size() !=0){continue;}
                long flowdefnodeid = entry.getKey();
                if(dynamicPermissionConfigVO.getFlowNodeWithAssnodeMap().get(flowdefnodeid)==null){continue;}
                long assessNodeId =  dynamicPermissionConfigVO.getFlowNodeWithAssnodeMap().get(flowdefnodeid);
                //结果确认
                if(assessNodeId == PassessNodeEnum.RESULT_CONFIRMATION.getValue()){
                    List<ScopeAreaEntry> list = ScopeAreaUtils.processResultAndCompleteAreaEntry(areaFieldNameSet, (PassessNodeEnum.RESULT_CONFIRMATION.getValue()));
                    if(!list.isEmpty()){
                        dynamicPermissionConfigVO.getScopeAreaEntriesMap().put(PassessNodeEnum.RESULT_CONFIRMATION.getValue(),list);
                    }
                    //绩效流程
                    DynamicObject perfWorkflow = BusinessDataServiceHelper.loadSingle(dynPermitObj.getLong("perfworkflow.id"), "epa_perfworkflow");
                    //结果确认阶段所有明细区域数据
                    List<ContentAreaEntry> contentAreaEntryList = ContentAreaUtils.processResultAndCompleteContentArea
                            (areColls,empSumBO,(PassessNodeEnum.RESULT_CONFIRMATION.getValue()),areaCollBO,perfWorkflow);
                    if(!contentAreaEntryList.isEmpty()){
                        // The weight override runs after the preset list is built, so it replaces
                        // whatever permissions the presets gave the weight field.
                        if(ScoreCalcWayEnum.AVG_WEIGHT.getValue().equals(scoreCalcWay)){
                            modifyWeightFieldPermission(contentAreaEntryList);
                        }
                        dynamicPermissionConfigVO.getContentAreaEntriesMap().put(PassessNodeEnum.RESULT_CONFIRMATION.getValue(),contentAreaEntryList);
                    }
                    continue;
                }
                //指标制定和绩效评价两种情况
                if(!(assessNodeId == PassessNodeEnum.INDICATOR_DEVELOPMENT.getValue()||assessNodeId == PassessNodeEnum.PERFORMANCE_EVALUATION.getValue())){
                    continue;
                }
                // Looked up in the batch-loaded map; nodes not returned by the batch load are
                // skipped by the emptiness check.
                DynamicObject flowDefNodeObj = flowDefNodeIdFlowDefNodeDynObjMap.get(flowdefnodeid);
                if(HRObjectUtils.isEmpty(flowDefNodeObj)){continue;}
                Long nodeTypeId = flowDefNodeObj.getLong("nodetype.id");
                List<ScopeAreaEntry> list = new ArrayList<>(areaFieldNameSet.size());
                for (Long areaFieldNameId : areaFieldNameSet){
                    // The role and node maps let the key builder resolve role and node details
                    // without further queries.
                    String key = MapKeyUtils.getShowAreaCombineKey(assessNodeId, nodeTypeId, areaFieldNameId, flowDefNodeObj.getLong("id"), flowDefNodeIdFlowDefRoleDynObjMap, flowDefNodeIdFlowDefNodeDynObjMap);
                    if(PermissionShowAreaMap.getAreaDisplayMapValue(key) == null){continue;}
                    ScopeAreaEntry scopeAreaEntry = new ScopeAreaEntry();
                    scopeAreaEntry.setScoreContentId(areaFieldNameId);
                    scopeAreaEntry.setScoreShowAreaId(PermissionShowAreaMap.getAreaDisplayMapValue(key));
                    // 根据绩效方案中配置的区域顺序设置主数据区域显示顺序
                    scopeAreaEntry.setSeq(PermissionShowAreaMap.getAreaSeqMapValue(areaFieldNameId));
                    list.add(scopeAreaEntry);
                }
                if(!list.isEmpty()) {
                    dynamicPermissionConfigVO.getScopeAreaEntriesMap().put(flowDefNodeObj.getLong("id"), list);
                }
                //结果区域数据
                List<ContentAreaEntry> contentAreaEntryList = new ArrayList<>();
                //人员和汇总区域
                ContentAreaUtils.processEmpAndSumArea(contentAreaEntryList,empSumBO,assessNodeId,nodeTypeId,flowDefNodeObj.getLong("id"), flowDefNodeIdFlowDefRoleDynObjMap, flowDefNodeIdFlowDefNodeDynObjMap);
                //处理其它区域
                ContentAreaUtils.processOthersArea(contentAreaEntryList,areColls,assessNodeId,areaCollBO,
                        flowDefNodeObj.getLong("id"),nodeTypeId, flowDefNodeIdFlowDefRoleDynObjMap, flowDefNodeIdFlowDefNodeDynObjMap);
                if(!contentAreaEntryList.isEmpty()){
                    // Applied to both the result confirmation and node-type branches, so
                    // average-weight forms never expose the weight field in preset content areas.
                    if(ScoreCalcWayEnum.AVG_WEIGHT.getValue().equals(scoreCalcWay)){
                        modifyWeightFieldPermission(contentAreaEntryList);
                    }
                    dynamicPermissionConfigVO.getContentAreaEntriesMap().put(flowDefNodeObj.getLong("id"),contentAreaEntryList);
                }
            }
        }
        // The final put covers both branches that reach here, including when no score system was
        // found.
        commonRegionCache.put(dynamicPermissionKey, JSON.toJSONString(dynamicPermissionConfigVO),1, TimeUnit.DAYS);
        return dynamicPermissionConfigVO;
    }

    /**
     * Changes the listed entries in place. Every field whose area field id equals FieldEnum.WEIGHT
     * is made hidden (closed but able to open), non-editable and optional. Other fields are
     * untouched.
     */
    private void modifyWeightFieldPermission(List<ContentAreaEntry> contentAreaEntryList) {
        for (ContentAreaEntry contentAreaEntry : contentAreaEntryList) {
            List<ContentFieldEntry> fieldEntryList = contentAreaEntry.getFieldEntries();
            for (ContentFieldEntry contentFieldEntry : fieldEntryList) {
                Long fieldId = contentFieldEntry.getAreaFieldId();
                // The enum value is the receiver of equals, so a null field id simply fails the
                // match.
                if (FieldEnum.WEIGHT.getValue().equals(fieldId)) {
                    contentFieldEntry.setFieldDisplay(false);
                    contentFieldEntry.setFieldDisplaySetting(FieldDisplayEnum.CLOSE_CAN_OPEN.getValue());
                    contentFieldEntry.setFieldModify(false);
                    contentFieldEntry.setFieldUpdateSetting(FieldUpdateEnum.NONE.getValue());
                    contentFieldEntry.setFieldMustInput(false);
                    contentFieldEntry.setFieldRequiredSetting(FieldRequiredEnum.NONE.getValue());
                }
            }
        }
    }

    /**
     * Appends one summary information area to the given list. Its name is localized and it uses
     * the fixed area registration id shown below as both instance and page id. Its display and
     * update permissions come from PermissionAreaMap for this activity node. The list is mutated
     * in place, so the caller's VO sees the new area.
     */
    private void addSummaryInfoArea(List<ContentAreaEntry> areaEntries, Integer seq, Long activityNodeId) {
        // 汇总信息区
        String areaName = ResManager.loadKDString("汇总信息区", "DynPermissionConfigService_0", "opmc-epa-formplugin");
        long areaRegId = 1960097310314606592L;
        // Node type, flow definition node and area field are passed as 0, and role and node maps
        // as empty, so the key varies only with the activity node.
        String key = MapKeyUtils.getAreaCombineKey(activityNodeId, 0L, areaRegId, 0L, Maps.newHashMap(), Maps.newHashMap());
        ContentAreaEntry areaEntry = new ContentAreaEntry();
        areaEntry.setAreapageInsname(areaName);
        areaEntry.setAreapageInsId(areaRegId);
        areaEntry.setAreapageId(areaRegId);
        areaEntry.setSeq(seq);
        areaEntry.setAreaModify(PermissionAreaMap.getAreaUpdate(key));
        areaEntry.setAreaDisplay(PermissionAreaMap.getAreaDisplay(key));
        areaEntry.setAreaDisplaySetting(PermissionAreaMap.getAreaDisplayMapValue(key));
        areaEntry.setAreaUpdateSetting(PermissionAreaMap.getAreaUpdateMapValue(key));
        // The area gets an empty field list; only area-level display and update settings apply to
        // it.
        areaEntry.setFieldEntries(new ArrayList<>(10));
        areaEntries.add(areaEntry);
    }


}
