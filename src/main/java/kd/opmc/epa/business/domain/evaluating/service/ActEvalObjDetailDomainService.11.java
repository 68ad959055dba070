/*
 * Builds fresh evaluation area records for a running task from template records held in one map
 * keyed by area type. Each new record gets the task, process, node and role taken from an
 * RuTaskEvalBo, and, where an earlier task's record is found, its completion data is carried over.
 * Four private builders follow one pattern: each reads only its own key from the shared map, takes
 * the matching OpmcEntityService from the static service map, builds a list of new objects, then
 * deletes this task's stored records for the same areas and saves the list. The static field-name
 * arrays and the service map are shared by every instance and must be filled before any builder
 * runs.
 */
package kd.opmc.epa.business.domain.evaluating.service;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.org.utils.DynamicObjectUtils;
import kd.bos.orm.query.QFilter;
import kd.opmc.epa.business.domain.evaluating.entity.IndicatorEvalRecordBo;
import kd.opmc.epa.business.domain.evaluating.entity.RuTaskEvalBo;
import kd.opmc.epa.common.constants.AssessRuleConstants;
import kd.opmc.epa.common.enums.activitymanage.AreaRegEnum;
import kd.opmc.pbs.business.domain.OpmcEntityService;

/**
 * Holds no instance state; every builder works only on its arguments and the static tables below.
 */
public class ActEvalObjDetailDomainService {

    /**
     * Maps an area type key (the custom, attachment, plus-minus and normal indicator area
     * constants used below) to the entity service that creates, deletes and saves records of that
     * area; each builder reads exactly one entry.
     */
    private static final Map<Long, OpmcEntityService> AREA_RECORD_ENTITYSERVICE_MAP;

    /**
     * Creates one custom-area record per non-null template under the custom area key. The template
     * supplies CUSTOM_SYNC_FIELDS; when an earlier task is found, the language and attachment
     * fields come from that task's record with the same area configuration. A null map returns at
     * once, and a missing or empty array leaves nothing to save, so nothing is deleted either.
     */
    private void genNewCustomAreaRecord(Map<Long, DynamicObject[]> taskAreaRecordMap, RuTaskEvalBo taskEvalBo) {
        if (taskAreaRecordMap == null) {
            return;
        }

        // The service is first used inside the loop, so its entry must exist whenever the map
        // holds custom templates.
        OpmcEntityService entityService = AREA_RECORD_ENTITYSERVICE_MAP.get(AssessRuleConstants.CUSTOM_AREA_PK);
        List<DynamicObject> saveDyList = new ArrayList<>(10);
        DynamicObject[] dynamicObjectArray = taskAreaRecordMap.get(AssessRuleConstants.CUSTOM_AREA_PK);
        if (dynamicObjectArray != null && dynamicObjectArray.length > 0) {

            for (DynamicObject dynamicObject : dynamicObjectArray) {
                if (dynamicObject != null) {
                    // Each record starts as a blank object from the service, so any field not set
                    // below keeps the value the blank object has.
                    DynamicObject newDynamicObj = entityService.generateEmptyDynamicObject();
                    newDynamicObj.set("flowrutask", taskEvalBo.getTaskId());
                    newDynamicObj.set("flowruproc", taskEvalBo.getFlowruProcId());
                    newDynamicObj.set("flowrunode", taskEvalBo.getFlowruNodeId());
                    newDynamicObj.set("flowrurole", taskEvalBo.getFlowruroleId());
                    // One timestamp is taken per record and used for both fields, so a newly built
                    // record always has equal createtime and modifytime.
                    Date date = new Date();
                    newDynamicObj.set("createtime", date);
                    newDynamicObj.set("modifytime", date);

                    //复制同步字段值
                    for (String field  : CUSTOM_SYNC_FIELDS) {
                        // Nothing else in this method sets areaconf, so the areaconf read later
                        // for the delete filter is present only if CUSTOM_SYNC_FIELDS carries it.
                        newDynamicObj.set(field, dynamicObject.get(field));
                    }

                    //上版本已完成数据
                    Long preRoleTaskId = queryPreRoleOfNoCrossLastTask(taskEvalBo.getTaskId());
                    // A null earlier-task id skips all carry-over, and the record keeps only the
                    // task context and the synced template fields.
                    if (preRoleTaskId != null) {
                        // Matching uses the template's areaconf, so carried values come from the
                        // earlier task's record for the same area configuration.
                        long confId = dynamicObject.getLong("areaconf");
                        DynamicObject indicatorDy = queryCustomAreaEvalRecordByConfId(preRoleTaskId, confId);
                        // An empty or missing earlier record leaves the language and attachment
                        // fields as the blank object had them.
                        if (!ObjectUtils.isEmpty(indicatorDy)) {
                            //同步多语言字段值
                            for (int i = 0; i < (CUSTOM_LANG_FIELDS).length; i++) {
                                String fieldKey = CUSTOM_LANG_FIELDS[i];
                                // These fields are set after the CUSTOM_SYNC_FIELDS copy, so where
                                // both arrays name a field, the earlier task's value wins.
                                newDynamicObj.set(fieldKey, indicatorDy.get(fieldKey));
                            }
                            //同步附件
                            for (int i = 0; i < (CUSTOM_ATTACH_FIELDS).length; i++) {
                                String fieldKey = CUSTOM_ATTACH_FIELDS[i];
                                DynamicObjectCollection attachColl = indicatorDy.getDynamicObjectCollection(fieldKey);
                                DynamicObjectType objectType = attachColl.getDynamicObjectType();
                                // The new collection is owned by the new record. Each attachment
                                // row is copied into a new object before it is added, so the new
                                // record holds its own row objects rather than those of the
                                // earlier record.
                                MulBasedataDynamicObjectCollection collection = new MulBasedataDynamicObjectCollection(objectType, newDynamicObj);
                                if (attachColl != null) {
                                    for (DynamicObject attach : attachColl) {
                                        if (attach == null) {
                                            // Null rows in the earlier collection are skipped
                                            // rather than copied.
                                            continue;
                                        }
                                        DynamicObject copedDy = new DynamicObject(attach.getDynamicObjectType());
                                        DynamicObjectUtils.copy(attach, copedDy);
                                        collection.add(copedDy);
                                    }
                                }
                                // The field is replaced only when at least one row was copied;
                                // otherwise the new record keeps whatever the blank object had for
                                // it.
                                if (collection.size() > 0) {
                                    newDynamicObj.set(fieldKey, collection);
                                }
                            }
                        }
                    }
                    saveDyList.add(newDynamicObj);
                }
            }

        }
        // This task's stored records whose areaconf matches a record being saved are deleted
        // before the save. Running the builder again for the same task therefore replaces its
        // custom records instead of adding a second set.
        if (!saveDyList.isEmpty()) {
            DynamicObject[] saveArr = new DynamicObject[saveDyList.size()];
            DynamicObject[] saveDyListArray = saveDyList.toArray(saveArr);

            List<Long> areaInsIdList = new ArrayList<>(10);
            for (DynamicObject dynamicObject : saveDyListArray) {
                // Example: for two new records with areaconf 11 and 12, the filter becomes
                // flowrutask equal to the task id and areaconf in [11, 12]. The task's records for
                // other configurations are left alone.
                long areaId = dynamicObject.getLong("areaconf");
                areaInsIdList.add((long) areaId);
            }
            if (areaInsIdList.size() > 0) {
                QFilter filter = new QFilter("flowrutask", "=", taskEvalBo.getTaskId());
                filter.and(new QFilter("areaconf", "in", areaInsIdList));
                entityService.deleteByFilter(new QFilter[]{filter});
            }

            entityService.save(saveDyListArray);
        }

    }

    /**
     * Builds attachment-area records. The header takes ATTACH_FIELDS; each template entry becomes
     * a new entry stamped with the task context and ATTACH_SYNC_ENTRYFIELDS. Then realfinishdate
     * and customfield are filled from the earlier task's indicator records where indicator ids
     * match. Unlike the custom builder, deletion is keyed on area.id rather than areaconf.
     */
    private void genNewAttachAreaRecord(Map<Long, DynamicObject[]> taskAreaRecordMap, RuTaskEvalBo taskEvalBo) {
        if (taskAreaRecordMap == null) {
            return;
        }

        OpmcEntityService entityService = AREA_RECORD_ENTITYSERVICE_MAP.get(AssessRuleConstants.ATTACH_AREA_PK);
        List<DynamicObject> saveDyList = new ArrayList<>(10);
        DynamicObject[] dynamicObjectArray = taskAreaRecordMap.get(AssessRuleConstants.ATTACH_AREA_PK);
        if (dynamicObjectArray != null) {

            for (DynamicObject dynamicObject : dynamicObjectArray) {
                if (dynamicObject != null) {

                    DynamicObject newDynamicObj = entityService.generateEmptyDynamicObject();
                    newDynamicObj.set("flowrutask", taskEvalBo.getTaskId());
                    newDynamicObj.set("flowruproc", taskEvalBo.getFlowruProcId());
                    newDynamicObj.set("flowrunode", taskEvalBo.getFlowruNodeId());
                    newDynamicObj.set("flowrurole", taskEvalBo.getFlowruroleId());
                    Date date = new Date();
                    newDynamicObj.set("createtime", date);
                    newDynamicObj.set("modifytime", date);

                    //复制同步主单字段值
                    for (String field : ATTACH_FIELDS) {
                        newDynamicObj.set(field, dynamicObject.get(field));
                    }
                    // A template with no entries still produces a header record; only its entry
                    // collection stays unset.
                    DynamicObjectCollection entryentity = dynamicObject.getDynamicObjectCollection("entryentity");
                    if (entryentity != null && entryentity.size() > 0) {
                        // The collection is created against the new header. Each entry is built
                        // from the service's entry type rather than copied, so only the listed
                        // entry fields travel from the template entry.
                        DynamicObjectCollection newEntryColl = entityService.generateEmptyEntryCollection(newDynamicObj, "entryentity");
                        for (DynamicObject entry : entryentity) {
                            DynamicObject newEntryDy = entityService.generateEmptyEntryDynamicObject("entryentity");
                            newEntryDy.set("indflowrutask", taskEvalBo.getTaskId());
                            newEntryDy.set("indflowruproc", taskEvalBo.getFlowruProcId());
                            newEntryDy.set("indflowrunode", taskEvalBo.getFlowruNodeId());
                            newEntryDy.set("indflowrurole", taskEvalBo.getFlowruroleId());
                            newEntryDy.set("indcreatetime", date);
                            newEntryDy.set("indmodifytime", date);
                            //复制同步分录字段值
                            for (String syncEntryField : ATTACH_SYNC_ENTRYFIELDS) {
                                newEntryDy.set(syncEntryField, entry.get(syncEntryField));
                            }
                            newEntryDy.getLong("indicator.id");
                            newEntryColl.add(newEntryDy);
                        }

                        //设置指标实际完成情况
                        Map<Long, DynamicObject> indEvalRecordMap = queryIndicatorEvalRecordOfPreRoleLastTaskNotCross(taskEvalBo.getTaskId(), AreaRegEnum.ATTACH_AREA);
                        // The lookup runs once per template record, after all its entries exist,
                        // and returns earlier records keyed by indicator id. A null map leaves
                        // every entry without completion values.
                        if (indEvalRecordMap != null) {
                            for (DynamicObject newEntryObj : newEntryColl) {
                                // Entries are matched on indicator.id, which is present only if
                                // ATTACH_SYNC_ENTRYFIELDS carries the indicator. An indicator
                                // absent from the map keeps blank completion fields.
                                long indicatorId = newEntryObj.getLong("indicator.id");
                                DynamicObject finishRecord = indEvalRecordMap.get(indicatorId);
                                if (finishRecord != null) {
                                    // These two values are set after the entry-field copy, so they
                                    // replace anything that copy put into the same keys.
                                    newEntryObj.set("realfinishdate", finishRecord.get("realfinishdate"));
                                    newEntryObj.set("customfield", finishRecord.get("customfield"));
                                }
                            }
                        }
                        if (newEntryColl != null && !newEntryColl.isEmpty()) {
                            // Entries are attached only when at least one was built.
                            newDynamicObj.set("entryentity", newEntryColl);
                        }
                    }

                    saveDyList.add(newDynamicObj);
                }
            }

        }

        if (!saveDyList.isEmpty()) {
            DynamicObject[] saveArr = new DynamicObject[saveDyList.size()];
            DynamicObject[] saveDyListArray = saveDyList.toArray(saveArr);

            List<Long> areaInsIdList = new ArrayList<>(10);
            for (DynamicObject dynamicObject : saveDyListArray) {
                // The delete filter takes area.id from the new header, so ATTACH_FIELDS must carry
                // the area. This task's stored records for exactly these areas are then removed
                // before the save.
                long areaId = dynamicObject.getLong("area.id");
                areaInsIdList.add((long) areaId);
            }
            if (areaInsIdList.size() > 0) {
                QFilter filter = new QFilter("flowrutask", "=", taskEvalBo.getTaskId());
                filter.and(new QFilter("area", "in", areaInsIdList));
                entityService.deleteByFilter(new QFilter[]{filter});
            }

            entityService.save(saveDyListArray);
        }
    }

    /**
     * Follows the attachment builder's flow for the plus-minus area, with two differences: the
     * header also stores node and role weights from taskEvalBo, and the carried completion values
     * are realfinishdate, qualityres and finishdesc.
     */
    private void genNewAddSubAreaRecord(Map<Long, DynamicObject[]> taskAreaRecordMap, RuTaskEvalBo taskEvalBo) {
        if (taskAreaRecordMap == null) {
            return;
        }

        OpmcEntityService entityService = AREA_RECORD_ENTITYSERVICE_MAP.get(AssessRuleConstants.PLUS_MINUS_AREA_PK);
        List<DynamicObject> saveDyList = new ArrayList<>(10);
        DynamicObject[] dynamicObjectArray = taskAreaRecordMap.get(AssessRuleConstants.PLUS_MINUS_AREA_PK);
        if (dynamicObjectArray != null) {

            for (DynamicObject dynamicObject : dynamicObjectArray) {
                if (dynamicObject != null) {

                    DynamicObject newDynamicObj = entityService.generateEmptyDynamicObject();
                    newDynamicObj.set("flowrutask", taskEvalBo.getTaskId());
                    newDynamicObj.set("flowruproc", taskEvalBo.getFlowruProcId());
                    newDynamicObj.set("flowrunode", taskEvalBo.getFlowruNodeId());
                    newDynamicObj.set("flowrurole", taskEvalBo.getFlowruroleId());
                    // Both weights are taken from taskEvalBo as they stand when the record is
                    // built and are stamped on every header.
                    newDynamicObj.set("nodeweight", taskEvalBo.getNodeWeight());
                    newDynamicObj.set("roleweight", taskEvalBo.getRoleWeight());
                    Date date = new Date();
                    newDynamicObj.set("createtime", date);
                    newDynamicObj.set("modifytime", date);

                    //复制同步主单字段值
                    for (String field : ADDSUB_FIELDS) {
                        newDynamicObj.set(field, dynamicObject.get(field));
                    }
                    DynamicObjectCollection entryentity = dynamicObject.getDynamicObjectCollection("entryentity");
                    // Templates without entries still yield a header record; only templates with
                    // entries get a new collection.
                    if (entryentity != null && entryentity.size() > 0) {
                        DynamicObjectCollection newEntryColl = entityService.generateEmptyEntryCollection(newDynamicObj, "entryentity");
                        for (DynamicObject entry : entryentity) {
                            DynamicObject newEntryDy = entityService.generateEmptyEntryDynamicObject("entryentity");
                            newEntryDy.set("indflowrutask", taskEvalBo.getTaskId());
                            newEntryDy.set("indflowruproc", taskEvalBo.getFlowruProcId());
                            newEntryDy.set("indflowrunode", taskEvalBo.getFlowruNodeId());
                            newEntryDy.set("indflowrurole", taskEvalBo.getFlowruroleId());
                            newEntryDy.set("indcreatetime", date);
                            newEntryDy.set("indmodifytime", date);

                            //复制同步分录字段值
                            for (String syncEntryField : ADDSUB_SYNC_ENTRYFIELDS) {
                                newEntryDy.set(syncEntryField, entry.get(syncEntryField));
                            }

                            newEntryDy.getLong("indicator.id");
                            newEntryColl.add(newEntryDy);
                        }

                        //设置指标实际完成情况
                        Map<Long, DynamicObject> indEvalRecordMap = queryIndicatorEvalRecordOfPreRoleLastTaskNotCross(taskEvalBo.getTaskId(), AreaRegEnum.PLUS_MINUS_AREA);
                        // A null map skips carry-over. Otherwise each matched entry has the three
                        // completion values replaced by the earlier record's values, overriding
                        // anything the entry-field copy put there.
                        if (indEvalRecordMap != null) {
                            for (DynamicObject newEntryObj : newEntryColl) {
                                long indicatorId = newEntryObj.getLong("indicator.id");
                                // An indicator with no earlier record keeps the values from the
                                // template entry copy.
                                DynamicObject finishRecord = indEvalRecordMap.get(indicatorId);
                                if (finishRecord != null) {
                                    newEntryObj.set("realfinishdate", finishRecord.get("realfinishdate"));
                                    newEntryObj.set("qualityres", finishRecord.get("qualityres"));
                                    newEntryObj.set("finishdesc", finishRecord.get("finishdesc"));
                                }
                            }
                        }
                        if (newEntryColl != null && !newEntryColl.isEmpty()) {
                            newDynamicObj.set("entryentity", newEntryColl);
                        }
                    }

                    saveDyList.add(newDynamicObj);
                }
            }

        }

        if (!saveDyList.isEmpty()) {
            DynamicObject[] saveArr = new DynamicObject[saveDyList.size()];
            DynamicObject[] saveDyListArray = saveDyList.toArray(saveArr);

            List<Long> areaInsIdList = new ArrayList<>(10);
            for (DynamicObject dynamicObject : saveDyListArray) {
                // The area ids come from ADDSUB_FIELDS through the header copy. The delete removes
                // this task's stored plus-minus records for these areas before the new ones are
                // saved.
                long areaId = dynamicObject.getLong("area.id");
                areaInsIdList.add((long) areaId);
            }
            if (areaInsIdList.size() > 0) {
                QFilter filter = new QFilter("flowrutask", "=", taskEvalBo.getTaskId());
                filter.and(new QFilter("area", "in", areaInsIdList));
                entityService.deleteByFilter(new QFilter[]{filter});
            }

            entityService.save(saveDyListArray);
        }

    }

    /**
     * Builds normal indicator area records. It is the only builder that chooses between two
     * sources of earlier completion data. When the preceding role is not across nodes, it uses the
     * lookup by task; otherwise it asks for cross-node records for this task's indicator ids.
     */
    private void genNewGenAreaRecordObject(Map<Long, DynamicObject[]> taskAreaRecordMap, RuTaskEvalBo taskEvalBo) {
        if (taskAreaRecordMap == null) {
            return;
        }

        OpmcEntityService entityService = AREA_RECORD_ENTITYSERVICE_MAP.get(AssessRuleConstants.NORM_INDCTR_AREA_PK);
        List<DynamicObject> saveDyList = new ArrayList<>(10);
        DynamicObject[] dynamicObjectArray = taskAreaRecordMap.get(AssessRuleConstants.NORM_INDCTR_AREA_PK);
        if (dynamicObjectArray != null) {

            for (DynamicObject dynamicObject : dynamicObjectArray) {
                if (dynamicObject != null) {

                    DynamicObject newDynamicObj = entityService.generateEmptyDynamicObject();
                    newDynamicObj.set("flowrutask", taskEvalBo.getTaskId());
                    newDynamicObj.set("flowrunode", taskEvalBo.getFlowruNodeId());
                    newDynamicObj.set("flowrurole", taskEvalBo.getFlowruroleId());
                    // Node and role weights are stamped on each header, as in the plus-minus
                    // builder.
                    newDynamicObj.set("nodeweight", taskEvalBo.getNodeWeight());
                    newDynamicObj.set("roleweight", taskEvalBo.getRoleWeight());
                    Date date = new Date();
                    newDynamicObj.set("createtime", date);
                    newDynamicObj.set("modifytime", date);

                    //复制同步主单字段值
                    for (String field : GEN_FIELDS) {
                        newDynamicObj.set(field, dynamicObject.get(field));
                    }
                    // Indicator ids are gathered per template record, in entry order, because the
                    // cross-node lookup needs them as the value list for this task.
                    List<Long> indicatorIdList = new ArrayList<>(10);
                    DynamicObjectCollection entryentity = dynamicObject.getDynamicObjectCollection("entryentity");
                    if (entryentity != null && entryentity.size() > 0) {
                        DynamicObjectCollection newEntryColl = entityService.generateEmptyEntryCollection(newDynamicObj, "entryentity");
                        for (DynamicObject entry : entryentity) {
                            DynamicObject newEntryDy = entityService.generateEmptyEntryDynamicObject("entryentity");
                            newEntryDy.set("indflowrutask", taskEvalBo.getTaskId());
                            newEntryDy.set("indflowruproc", taskEvalBo.getFlowruProcId());
                            newEntryDy.set("indflowrunode", taskEvalBo.getFlowruNodeId());
                            newEntryDy.set("indflowrurole", taskEvalBo.getFlowruroleId());
                            newEntryDy.set("indcreatetime", date);
                            newEntryDy.set("indmodifytime", date);

                            //复制同步分录字段值
                            for (String syncEntryField : GEN_SYNC_ENTRYFIELDS) {
                                newEntryDy.set(syncEntryField, entry.get(syncEntryField));
                            }

                            // The id is read after the GEN_SYNC_ENTRYFIELDS copy, so it reflects
                            // the indicator of the template entry.
                            long indicatorId = newEntryDy.getLong("indicator.id");
                            indicatorIdList.add(indicatorId);
                            newEntryColl.add(newEntryDy);
                        }

                        //设置指标实际完成情况
                        //是否跨节点、角色
                        boolean crossNodeOfPreRule = isCrossNodeOfPreRole(taskEvalBo.getTaskId());
                        // The default is an empty map. If the cross-node lookup returns null, the
                        // loop below still runs but finds no matches.
                        Map<Long, DynamicObject> indEvalRecordMap = new HashMap<>(16);
                        if (!crossNodeOfPreRule) {
                            indEvalRecordMap = queryIndicatorEvalRecordOfPreRoleLastTask(taskEvalBo.getTaskId(), AreaRegEnum.NORM_INDCTR_AREA);
                        } else {
                            Map<Long, List<Long>> taskMap = new HashMap<>(16);
                            // The map holds a single task: for task 500 with indicators 1 and 2,
                            // it is {500: [1, 2]}.
                            taskMap.put(taskEvalBo.getTaskId(), indicatorIdList);
                            IndicatorEvalRecordBo evalRecordBo = queryPreTaskCrossEvalRecord(taskMap, AreaRegEnum.NORM_INDCTR_AREA);
                            if (evalRecordBo != null) {
                                // Only the finish-record map of the result is used. It may be
                                // null, which the check below handles.
                                indEvalRecordMap = evalRecordBo.getFinishEvalRecordMap();
                            }
                        }
                        if (indEvalRecordMap != null) {
                            for (DynamicObject newEntryObj : newEntryColl) {
                                long indicatorId = newEntryObj.getLong("indicator.id");
                                DynamicObject finishRecord = indEvalRecordMap.get(indicatorId);
                                // Besides realfinishdate, qualityres and finishdesc, five custom
                                // fields are carried under the customfiled spelling that both
                                // records share.
                                if (finishRecord != null) {
                                    newEntryObj.set("realfinishdate", finishRecord.get("realfinishdate"));
                                    newEntryObj.set("qualityres", finishRecord.get("qualityres"));
                                    newEntryObj.set("finishdesc", finishRecord.get("finishdesc"));
                                    newEntryObj.set("customfiled1", finishRecord.get("customfiled1"));
                                    newEntryObj.set("customfiled2", finishRecord.get("customfiled2"));
                                    newEntryObj.set("customfiled3", finishRecord.get("customfiled3"));
                                    newEntryObj.set("customfiled4", finishRecord.get("customfiled4"));
                                    newEntryObj.set("customfiled5", finishRecord.get("customfiled5"));
                                }
                            }
                        }
                        // Entries are attached only when at least one was built.
                        if (newEntryColl != null && !newEntryColl.isEmpty()) {
                            newDynamicObj.set("entryentity", newEntryColl);
                        }
                    }

                    saveDyList.add(newDynamicObj);
                }
            }

        }

        // The delete-then-save step mirrors the other builders, keyed on area.id from GEN_FIELDS.
        if (!saveDyList.isEmpty()) {
            DynamicObject[] saveArr = new DynamicObject[saveDyList.size()];
            DynamicObject[] saveDyListArray = saveDyList.toArray(saveArr);

            List<Long> areaInsIdList = new ArrayList<>(10);
            for (DynamicObject dynamicObject : saveDyListArray) {
                long areaId = dynamicObject.getLong("area.id");
                areaInsIdList.add((long) areaId);
            }
            if (areaInsIdList.size() > 0) {
                QFilter filter = new QFilter("flowrutask", "=", taskEvalBo.getTaskId());
                filter.and(new QFilter("area", "in", areaInsIdList));
                entityService.deleteByFilter(new QFilter[]{filter});
            }

            entityService.save(saveDyListArray);
        }

    }

    /**
     * Header fields copied from custom-area templates; the delete step reads areaconf from them.
     */
    private static String[] CUSTOM_SYNC_FIELDS;

    /**
     * Language fields taken from the earlier task's custom-area record only when that record is
     * found.
     */
    private static String[] CUSTOM_LANG_FIELDS;

    /**
     * Multi-valued attachment fields of the custom area; each is rebuilt as a new collection of
     * copied rows.
     */
    private static String[] CUSTOM_ATTACH_FIELDS;

    /**
     * Header fields copied from attachment-area templates; they must supply area for the delete
     * filter.
     */
    private static String[] ATTACH_FIELDS;

    /**
     * Entry fields copied from attachment-area template entries; completion matching needs the
     * indicator among them.
     */
    private static String[] ATTACH_SYNC_ENTRYFIELDS;

    /**
     * Header fields copied from plus-minus templates; they must supply area for the delete filter.
     */
    private static String[] ADDSUB_FIELDS;

    /**
     * Entry fields copied from plus-minus template entries; completion matching needs the
     * indicator among them.
     */
    private static String[] ADDSUB_SYNC_ENTRYFIELDS;

    /**
     * Header fields copied from normal indicator templates; they must supply area for the delete
     * filter.
     */
    private static String[] GEN_FIELDS;

    /**
     * Entry fields copied from normal indicator template entries. The indicator among them feeds
     * both the id list for the cross-node lookup and the completion matching.
     */
    private static String[] GEN_SYNC_ENTRYFIELDS;
}
