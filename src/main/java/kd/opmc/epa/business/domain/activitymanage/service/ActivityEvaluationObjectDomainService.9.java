/*
 * Loads the area instances linked to evaluation objects through their areaentry rows and checks
 * them for repeated indicator or keyactname values; it can also strip preinstalled rows or clear
 * custom areas. Each entry point first groups the area instance ids of the given objects by area
 * registration id. It then takes that registration's entity service from the shared static
 * AREA_INS_ENTITY_MAP and queries or saves with an id in filter. The three check methods count
 * names per instance, limited by currentIndex, and return the instance ids that repeat a name.
 * checkIndicatorNameInArea runs all three checks and turns the hits into a comma-separated list of
 * configured area names.
 */
package kd.opmc.epa.business.domain.activitymanage.service;

import com.google.common.collect.Lists;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.mservice.attachment.AttachmentRemoveSource;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.attachment.AttachmentFieldServiceHelper;
import kd.opmc.epa.business.domain.activitymanage.entityservice.ActivityEvaluationObjectEntityService;
import kd.opmc.epa.business.domain.activitymanage.entityservice.ObjAddSubAreaInsEntityService;
import kd.opmc.epa.business.domain.activitymanage.entityservice.ObjGenAreaInsEntityService;
import kd.opmc.epa.business.domain.assessrule.entityservice.AttachConfigEntityService;
import kd.opmc.epa.business.domain.assessrule.entityservice.NormalConfigEntityService;
import kd.opmc.epa.business.domain.assessrule.entityservice.PlusMinusConfigEntityService;
import kd.opmc.epa.common.enums.activitymanage.AreaRegEnum;
import kd.opmc.epa.common.enums.activitymanage.ObjCustomAreaAttachEnum;
import kd.opmc.pbs.business.domain.OpmcEntityService;

public class ActivityEvaluationObjectDomainService {

    /**
     * Entity services keyed by area registration id; each query and cleanup method picks the
     * service for a registration group here by that group's key.
     */
    private static final Map<Long, OpmcEntityService> AREA_INS_ENTITY_MAP = new HashMap<>(16);

    /**
     * 通用指标区域实例ID与其区域配置ID的对应关系
     */
    public Map<Long, Long> queryEvaluationGenAreaConfId(DynamicObject[] evaluationObjList) {
        // Walks every areaentry row of every evaluation object; an empty array, or objects without
        // area rows, yield an empty map.
        Map<Long, Long> allInsOfConfMap = new HashMap<>(16);
        for (DynamicObject evaluationObj : evaluationObjList) {
            DynamicObjectCollection areaEntry = evaluationObj.getDynamicObjectCollection("areaentry");
            for (DynamicObject areaInfo : areaEntry) {
                long areaReg = areaInfo.getLong("areareg.id");
                if (AreaRegEnum.NORM_INDCTR_AREA.getAreaPkId().equals(areaReg)) {
                    // When two rows name the same instance, the later row's config id replaces the
                    // earlier one.
                    allInsOfConfMap.put(areaInfo.getLong("areains"), areaInfo.getLong("areaconf"));
                }
            }
        }
        return allInsOfConfMap;
    }

    /**
     * 查询通用指标区域实例数据
     */
    public Map<Long, DynamicObject> queryEvaluationAreaInstance(DynamicObject[] evaluationObjList) {
        // Instance ids grouped by registration id, so each registration is queried once with an in
        // filter instead of once per row.
        Map<Long, List<Long>> areaInstanceIdOfRegMap = new HashMap<>(16);
        Map<Long, DynamicObject> allAreaInsMap = new HashMap<>(16);
        //按区域注册分组
        for (DynamicObject evaluationObj : evaluationObjList) {
            DynamicObjectCollection areaEntry = evaluationObj.getDynamicObjectCollection("areaentry");
            for (DynamicObject areaInfo : areaEntry) {
                long areaReg = areaInfo.getLong("areareg.id");
                List<Long> areaInstanceIds = areaInstanceIdOfRegMap.get(areaReg);
                // A list is created only when the registration has none yet; every stored list
                // already holds an id, so isEmpty is true here only for a missing key. Twice the
                // object count is just the starting capacity.
                if (ObjectUtils.isEmpty(areaInstanceIds)) {
                    areaInstanceIds = new ArrayList<>(evaluationObjList.length * 2);
                }
                areaInstanceIds.add(areaInfo.getLong("areains"));
                // Putting the list back is needed the first time a registration is seen and does
                // no harm afterwards.
                areaInstanceIdOfRegMap.put(areaReg, areaInstanceIds);
            }
        }

        for (Map.Entry<Long, List<Long>> areaInsInfoOfReg : areaInstanceIdOfRegMap.entrySet()) {
            Long areaReg = areaInsInfoOfReg.getKey();
            Long[] areaInsIds = areaInsInfoOfReg.getValue().toArray(new Long[0]);
            OpmcEntityService areaInsEntity = AREA_INS_ENTITY_MAP.get(areaReg);
            Map<Long, DynamicObject> areaInsMap;
            // Only the normal indicator registration is loaded; groups for other registrations are
            // built but skipped, so the result holds normal indicator instances only.
            if (AreaRegEnum.NORM_INDCTR_AREA.getAreaPkId().equals(areaReg)) {
                QFilter qFilter = new QFilter("id", "in", areaInsIds);
                // Selects score, weight and requirement fields as well; within this class only
                // entryentity.addnodeindex and entryentity.indctrname are read from the result.
                DynamicObject[] areaInsDys = areaInsEntity.query("id," +
                                "entryentity," +
                                "entryentity.indctrscore," +
                                "entryentity.weight," +
                                "entryentity.addnodeindex," +
                                "entryentity.indctrname," +
                                "areascore," +
                                "indreqentity," +
                                "indreqentity.indicatortype," +
                                "indreqentity.score," +
                                "indreqentity.scoretype," +
                                "areaweight," +
                                "areaactevalobj," +
                                "areaconf.areacustname",
                        new QFilter[]{qFilter});
                // Keyed by instance id so the name checks can report which instance holds
                // duplicates; Collectors.toMap throws IllegalStateException if two returned
                // objects share an id.
                areaInsMap = Arrays.stream(areaInsDys).collect(Collectors.toMap(areaInsDy -> areaInsDy.getLong("id"), Function.identity()));
                allAreaInsMap.putAll(areaInsMap);
            }
        }
        return allAreaInsMap;
    }


    /**
     * 清除预置指标项
     *
     * @param evaluationObjList 评价作业对象
     * @param isFromDelete      为删除时同时清空自定义区域
     */
    private void deletePreinstallIndicator(DynamicObject[] evaluationObjList, boolean isFromDelete) {
        // Same grouping by registration id as the query methods, but here every registration group
        // is acted on below.
        Map<Long, List<Long>> areaInstanceIdOfRegMap = new HashMap<>(16);
        for (DynamicObject evaluationObj : evaluationObjList) {
            DynamicObjectCollection areaEntry = evaluationObj.getDynamicObjectCollection("areaentry");
            for (DynamicObject areaInfo : areaEntry) {
                long areaReg = areaInfo.getLong("areareg.id");
                List<Long> areaInstanceIds = areaInstanceIdOfRegMap.get(areaReg);
                if (ObjectUtils.isEmpty(areaInstanceIds)) {
                    areaInstanceIds = new ArrayList<>(evaluationObjList.length * 2);
                }
                areaInstanceIds.add(areaInfo.getLong("areains"));
                areaInstanceIdOfRegMap.put(areaReg, areaInstanceIds);
            }
        }
        //查询清除不同注册类型预置指标项
        for (Map.Entry<Long, List<Long>> areaInsInfoOfReg : areaInstanceIdOfRegMap.entrySet()) {
            Long areaReg = areaInsInfoOfReg.getKey();
            Long[] areaInsIds = areaInsInfoOfReg.getValue().toArray(new Long[0]);
            OpmcEntityService areaInsEntity = AREA_INS_ENTITY_MAP.get(areaReg);
            QFilter qFilter = new QFilter("id", "in", areaInsIds);
            // Every registration other than the custom area has its preinstalled rows stripped;
            // the custom area is touched only when the call comes from a delete.
            if (!areaReg.equals(AreaRegEnum.CUSTOM_AREA.getAreaPkId())) {
                // Only the fields edited below are selected: the entry rows with their
                // ispreinstall flag, and areafrom.
                DynamicObject[] areaInsDys = areaInsEntity.query("id," +
                                "entryentity," +
                                "entryentity.ispreinstall," +
                                "areafrom",//区域来源
                        new QFilter[]{qFilter});
                for (DynamicObject areaInsDy : areaInsDys) {
                    // areafrom is reset to 0 and the flagged rows are dropped on the same objects,
                    // which are then saved in one batch per registration. Example: rows flagged
                    // true, false, true leave one row.
                    areaInsDy.set("areafrom", 0L);
                    DynamicObjectCollection entryentity = areaInsDy.getDynamicObjectCollection("entryentity");
                    entryentity.removeIf(next -> next.getBoolean("ispreinstall"));
                }
                areaInsEntity.save(areaInsDys);
            }else {
                // With isFromDelete false, custom area data is kept as it is.
                if (isFromDelete){
                    clearCustomArea(areaInsEntity, qFilter);
                }
            }
        }
    }

    /**
     * Field names that clearCustomArea sets to null on each custom area instance.
     */
    private static final String[] CUSTOM_AREA_FIELDS;
    /**
     * Attachment field names; each must be a key that ObjCustomAreaAttachEnum.get resolves,
     * because its table is passed to the attachment removal.
     */
    private static final String[] CUSTOM_AREA_ATTACHMENT_FIELDS;

    private void clearCustomArea(OpmcEntityService areaInsEntity, QFilter qFilter) {
        // Loads whole objects rather than a field subset, because both the plain fields and the
        // attachment collections are used below.
        DynamicObject[] areaInsDys = areaInsEntity.loadDynamicObjectArray(new QFilter[]{qFilter});
        List<Long> baseIdList = new ArrayList<>(16);
        List<Long> idList = new ArrayList<>(16);
        // All listed fields are nulled in memory first and saved in a single batch before any
        // attachment is removed.
        for (String attField : CUSTOM_AREA_FIELDS) {
            for (DynamicObject areaInsDy : areaInsDys) {
                areaInsDy.set(attField, null);
            }
        }
        areaInsEntity.save(areaInsDys);
        for (String attField : CUSTOM_AREA_ATTACHMENT_FIELDS) {
            for (DynamicObject areaInsDy : areaInsDys) {
                Object attachCollObj = areaInsDy.get(attField);
                // Only a multi-basedata collection supplies attachment ids; any other value adds
                // no base ids, though its instance id is still recorded below.
                if (attachCollObj instanceof MulBasedataDynamicObjectCollection) {
                    MulBasedataDynamicObjectCollection attachColl = (MulBasedataDynamicObjectCollection) attachCollObj;
                    for (int i = 0; i < attachColl.size(); i++) {
                        // Each collection row points at an attachment record through fbasedataId,
                        // and that record's id is the one handed to batchRemoveAtt.
                        Long baseId = ((DynamicObject) attachColl.get(i)).getDynamicObject("fbasedataId").getLong("id");
                        baseIdList.add(baseId);
                    }

                }
                // baseIdList and idList are created once, before the loop over attachment fields.
                // Each batchRemoveAtt call therefore receives the ids gathered for this field and
                // for every earlier field, and idList gains each instance id once per field
                // processed.
                idList.add(areaInsDy.getLong("id"));
            }
            // Removes the collected attachments from form epa_objcustomarea, using the table
            // mapped to this field, with AttachmentRemoveSource.HEAD and the flag true.
            AttachmentFieldServiceHelper.batchRemoveAtt(
                    "epa_objcustomarea",
                    ObjCustomAreaAttachEnum.get(attField).getTable(),
                    baseIdList.toArray(),
                    idList.toArray(), AttachmentRemoveSource.HEAD, true);
        }
    }

    /**
     * 查询加减分区域实例数据
     */
    public Map<Long, DynamicObject> queryEvaluationAddsubAreaInstance(DynamicObject[] evaluationObjList) {
        // Same grouping as queryEvaluationAreaInstance; here only the plus-minus registration is
        // queried.
        Map<Long, List<Long>> areaInstanceIdOfRegMap = new HashMap<>(16);
        Map<Long, DynamicObject> allAreaInsMap = new HashMap<>(16);
        //按区域注册分组
        for (DynamicObject evaluationObj : evaluationObjList) {
            DynamicObjectCollection areaEntry = evaluationObj.getDynamicObjectCollection("areaentry");
            for (DynamicObject areaInfo : areaEntry) {
                long areaReg = areaInfo.getLong("areareg.id");
                List<Long> areaInstanceIds = areaInstanceIdOfRegMap.get(areaReg);
                if (ObjectUtils.isEmpty(areaInstanceIds)) {
                    areaInstanceIds = new ArrayList<>(evaluationObjList.length * 2);
                }
                areaInstanceIds.add(areaInfo.getLong("areains"));
                areaInstanceIdOfRegMap.put(areaReg, areaInstanceIds);
            }
        }

        for (Map.Entry<Long, List<Long>> areaInsInfoOfReg : areaInstanceIdOfRegMap.entrySet()) {
            Long areaReg = areaInsInfoOfReg.getKey();
            Long[] areaInsIds = areaInsInfoOfReg.getValue().toArray(new Long[0]);
            OpmcEntityService areaInsEntity = AREA_INS_ENTITY_MAP.get(areaReg);
            Map<Long, DynamicObject> areaInsMap;
            if (AreaRegEnum.PLUS_MINUS_AREA.getAreaPkId().equals(areaReg)) {
                QFilter qFilter = new QFilter("id", "in", areaInsIds);
                // Selects only addnodeindex and indctrname from the rows, the two values
                // checkAddSubIndicatorNameInArea reads.
                DynamicObject[] areaInsDys = areaInsEntity.query("id," +
                                "entryentity," +
                                "entryentity.addnodeindex," +
                                "entryentity.indctrname," +
                                "areaactevalobj",
                        new QFilter[]{qFilter});
                areaInsMap = Arrays.stream(areaInsDys)
                        .collect(Collectors.toMap(areaInsDy -> areaInsDy.getLong("id"), Function.identity()));
                allAreaInsMap.putAll(areaInsMap);
            }
        }
        return allAreaInsMap;
    }

    /**
     * 查询附加区域实例数据
     */
    public Map<Long, DynamicObject> queryEvaluationAttachAreaInstance(DynamicObject[] evaluationObjList) {
        // Same grouping again; here only the attach area registration is queried.
        Map<Long, List<Long>> areaInstanceIdOfRegMap = new HashMap<>(16);
        Map<Long, DynamicObject> allAreaInsMap = new HashMap<>(16);
        //按区域注册分组
        for (DynamicObject evaluationObj : evaluationObjList) {
            DynamicObjectCollection areaEntry = evaluationObj.getDynamicObjectCollection("areaentry");
            for (DynamicObject areaInfo : areaEntry) {
                long areaReg = areaInfo.getLong("areareg.id");
                List<Long> areaInstanceIds = areaInstanceIdOfRegMap.get(areaReg);
                if (ObjectUtils.isEmpty(areaInstanceIds)) {
                    areaInstanceIds = new ArrayList<>(evaluationObjList.length * 2);
                }
                areaInstanceIds.add(areaInfo.getLong("areains"));
                areaInstanceIdOfRegMap.put(areaReg, areaInstanceIds);
            }
        }

        for (Map.Entry<Long, List<Long>> areaInsInfoOfReg : areaInstanceIdOfRegMap.entrySet()) {
            Long areaReg = areaInsInfoOfReg.getKey();
            Long[] areaInsIds = areaInsInfoOfReg.getValue().toArray(new Long[0]);
            OpmcEntityService areaInsEntity = AREA_INS_ENTITY_MAP.get(areaReg);
            Map<Long, DynamicObject> areaInsMap;
            if (AreaRegEnum.ATTACH_AREA.getAreaPkId().equals(areaReg)) {
                QFilter qFilter = new QFilter("id", "in", areaInsIds);
                // Selects addnodeindex and keyactname, because the attach check counts keyactname
                // instead of indctrname.
                DynamicObject[] areaInsDys = areaInsEntity.query("id," +
                                "entryentity," +
                                "entryentity.addnodeindex," +
                                "entryentity.keyactname," +
                                "areaactevalobj",
                        new QFilter[]{qFilter});
                areaInsMap = Arrays.stream(areaInsDys).collect(Collectors.toMap(areaInsDy -> areaInsDy.getLong("id"), Function.identity()));
                allAreaInsMap.putAll(areaInsMap);
            }
        }
        return allAreaInsMap;
    }


    /**
     * 检查所有评价对象通用指标区域内是否有重复指标名称，并返回有重复名称的区域实例ID
     *
     * @param objIds       评价作业对象ID
     * @param currentIndex 只检查节点序号不大于该值的指标项
     */
    public List<Long> checkNormalIndicatorNameInArea(List<Long> objIds, int currentIndex) {
        // Loads the evaluation objects by id and delegates; objIds must be non-null because
        // toArray is called on it directly.
        DynamicObject[] objArr = new ActivityEvaluationObjectEntityService().loadDynamicObjectArray(objIds.toArray());
        return checkNormalIndicatorNameInArea(objArr, currentIndex);
    }

    /**
     * 检查所有评价对象通用指标区域内是否有重复指标名称，并返回有重复名称的区域实例ID
     *
     * @param objArr       评价作业对象
     * @param currentIndex 只检查节点序号不大于该值的指标项
     */
    public List<Long> checkNormalIndicatorNameInArea(DynamicObject[] objArr, int currentIndex) {
        // Null or empty input returns a new empty list without running any query.
        if(null==objArr||objArr.length<=0){
            return Lists.newArrayListWithExpectedSize(10);
        }
        // Only normal indicator instances come back, keyed by instance id, so other area types are
        // never checked here.
        Map<Long, DynamicObject> normalAreaIdDyMap = queryEvaluationAreaInstance(objArr);
        Map<Long, Map<String, Integer>> areaIdNameCountMap = new HashMap<>(16);
        normalAreaIdDyMap.forEach((areaId, area) -> {
            DynamicObjectCollection indicatorEntrys = area.getDynamicObjectCollection("entryentity");
            Map<String, Integer> nameCountMap = new HashMap<>(16);
            for (DynamicObject entry : indicatorEntrys) {
                // Rows with addnodeindex above currentIndex are ignored. Example: rows (1,A),
                // (2,A), (3,B) with currentIndex 2 count A twice, so the area is reported; with
                // currentIndex 1, A counts once and the area is not reported.
                if (entry.getInt("addnodeindex") <= currentIndex)
                    if (nameCountMap.get(entry.getString("indctrname")) == null) {
                        // A null name is counted under the null key like any other name, since
                        // HashMap accepts a null key.
                        nameCountMap.put(entry.getString("indctrname"), 1);
                    } else {
                        nameCountMap.put(entry.getString("indctrname"), nameCountMap.get(entry.getString("indctrname")) + 1);
                    }
            }
            areaIdNameCountMap.put(areaId, nameCountMap);
        });
        // Each area id is added at most once, because the scan breaks at the first name counted
        // more than once; the order follows HashMap iteration.
        List<Long> duId = new LinkedList<>();
        areaIdNameCountMap.forEach((areaId, nameCountMapI) -> {
            for (Map.Entry<String, Integer> entry : nameCountMapI.entrySet()) {
                if (entry.getValue() != null && entry.getValue() > 1) {
                    duId.add(areaId);
                    break;
                }
            }
        });
        return duId;
    }

    /**
     * 检查所有评价对象加减分区域内是否有重复指标名称，并返回有重复名称的区域实例ID
     *
     * @param objIds       评价作业对象ID
     * @param currentIndex 只检查节点序号不大于该值的指标项
     */
    public List<Long> checkAddSubIndicatorNameInArea(List<Long> objIds, int currentIndex) {
        // Loads the objects by id and delegates; objIds must be non-null.
        DynamicObject[] objArr = new ActivityEvaluationObjectEntityService().loadDynamicObjectArray(objIds.toArray());
        return checkAddSubIndicatorNameInArea(objArr, currentIndex);
    }

    /**
     * 检查所有评价对象加减分区域内是否有重复指标名称，并返回有重复名称的区域实例ID
     *
     * @param objArr       评价作业对象
     * @param currentIndex 只检查节点序号不大于该值的指标项
     */
    public List<Long> checkAddSubIndicatorNameInArea(DynamicObject[] objArr, int currentIndex) {
        // Null or empty input returns an empty list without querying.
        if(null==objArr||objArr.length<=0){
            return Lists.newArrayListWithExpectedSize(10);
        }
        Map<Long, DynamicObject> addSubAreaIdDyMap = queryEvaluationAddsubAreaInstance(objArr);
        Map<Long, Map<String, Integer>> areaIdNameCountMap = new HashMap<>(16);
        addSubAreaIdDyMap.forEach((areaId, area) -> {
            Map<String, Integer> nameCountMap = new HashMap<>(16);
            DynamicObjectCollection indicatorEntrys = area.getDynamicObjectCollection("entryentity");
            for (DynamicObject entry : indicatorEntrys) {
                // Same currentIndex cut-off and counting as the normal check, applied to
                // plus-minus area rows.
                if (entry.getInt("addnodeindex") <= currentIndex)
                    if (nameCountMap.get(entry.getString("indctrname")) == null) {
                        nameCountMap.put(entry.getString("indctrname"), 1);
                    } else {
                        nameCountMap.put(entry.getString("indctrname"), nameCountMap.get(entry.getString("indctrname")) + 1);
                    }
            }
            areaIdNameCountMap.put(areaId, nameCountMap);
        });
        List<Long> duId = new LinkedList<>();
        areaIdNameCountMap.forEach((areaId, nameCountMapI) -> {
            for (Map.Entry<String, Integer> entry : nameCountMapI.entrySet()) {
                if (entry.getValue() != null && entry.getValue() > 1) {
                    duId.add(areaId);
                    break;
                }
            }
        });
        return duId;
    }

    /**
     * 检查所有评价对象附加区域内是否有重复关键活动名称，并返回有重复名称的区域实例ID
     *
     * @param objIds       评价作业对象ID
     * @param currentIndex 只检查节点序号不大于该值的指标项
     */
    public List<Long> checkAttachIndicatorNameInArea(List<Long> objIds, int currentIndex) {
        // Loads the objects by id and delegates; objIds must be non-null.
        DynamicObject[] objArr = new ActivityEvaluationObjectEntityService().loadDynamicObjectArray(objIds.toArray());
        return checkAttachIndicatorNameInArea(objArr, currentIndex);
    }

    /**
     * 检查所有评价对象附加区域内是否有重复关键活动名称，并返回有重复名称的区域实例ID
     *
     * @param objArr       评价作业对象
     * @param currentIndex 只检查节点序号不大于该值的指标项
     */
    public List<Long> checkAttachIndicatorNameInArea(DynamicObject[] objArr, int currentIndex) {
        // Null or empty input returns an empty list without querying.
        if(null==objArr||objArr.length<=0){
            return Lists.newArrayListWithExpectedSize(10);
        }
        Map<Long, DynamicObject> attachAreaIdDyMap = queryEvaluationAttachAreaInstance(objArr);
        Map<Long, Map<String, Integer>> areaIdNameCountMap = new HashMap<>(16);
        attachAreaIdDyMap.forEach((areaId, area) -> {
            Map<String, Integer> nameCountMap = new HashMap<>(16);
            DynamicObjectCollection indicatorEntrys = area.getDynamicObjectCollection("entryentity");
            for (DynamicObject entry : indicatorEntrys) {
                // Counts keyactname per attach instance, with the same currentIndex cut-off as the
                // other checks.
                if (entry.getInt("addnodeindex") <= currentIndex)
                    if (nameCountMap.get(entry.getString("keyactname")) == null) {
                        nameCountMap.put(entry.getString("keyactname"), 1);
                    } else {
                        nameCountMap.put(entry.getString("keyactname"), nameCountMap.get(entry.getString("keyactname")) + 1);
                    }
            }
            areaIdNameCountMap.put(areaId, nameCountMap);
        });
        List<Long> duId = new LinkedList<>();
        areaIdNameCountMap.forEach((areaId, nameCountMapI) -> {
            for (Map.Entry<String, Integer> entry : nameCountMapI.entrySet()) {
                if (entry.getValue() != null && entry.getValue() > 1) {
                    duId.add(areaId);
                    break;
                }
            }
        });
        return duId;
    }

    /**
     * 检查所有评价对象各区域内是否有重复指标名称，并返回有重复名称的区域名称（逗号分隔）
     *
     * @param objIds       评价作业对象ID
     * @param currentIndex 只检查节点序号不大于该值的指标项
     */
    public String checkIndicatorNameInArea(List<Long> objIds, Long attachAreaConfId, int currentIndex) {
        // Loads the objects once and passes them to the array overload, so all three checks see
        // the same data.
        DynamicObject[] evalObjArr = new ActivityEvaluationObjectEntityService().loadDynamicObjectArray(objIds.toArray());
        return checkIndicatorNameInArea(evalObjArr,attachAreaConfId,currentIndex);
    }

    /**
     * Runs the three checks on the same objects, each querying its own registration. Flagged
     * normal and plus-minus instances are named through their own configs, but the attach area is
     * named from attachAreaConfId, not from the flagged instances.
     */
    public String checkIndicatorNameInArea(DynamicObject[] evalObjArr,Long attachAreaConfId, int currentIndex) {
        List<Long> normalId = this.checkNormalIndicatorNameInArea(evalObjArr, currentIndex);
        List<Long> addSubId = this.checkAddSubIndicatorNameInArea(evalObjArr, currentIndex);
        List<Long> attachId = this.checkAttachIndicatorNameInArea(evalObjArr, currentIndex);
        // Instance ids become config ids through areaconf.id, because the displayed name is read
        // from the config's areacustname.
        DynamicObject[] genAreaIns = new ObjGenAreaInsEntityService().queryAreaConfById(normalId);
        DynamicObject[] addSubAreaIns = new ObjAddSubAreaInsEntityService().queryAreaConfById(addSubId);
        List<Long> normalConfIds = Arrays.asList(genAreaIns).stream().map(ins -> ins.getLong("areaconf.id")).collect(Collectors.toList());
        List<Long> addSubConfIds = Arrays.asList(addSubAreaIns).stream().map(ins -> ins.getLong("areaconf.id")).collect(Collectors.toList());
        // The attach config is queried even when no attach duplicate was found; its name is used
        // only under the condition below.
        DynamicObject attachConf = new AttachConfigEntityService().queryConfNameByPk(attachAreaConfId);
        DynamicObject[] normalConfs = new NormalConfigEntityService().queryConfNameByPks(normalConfIds);
        DynamicObject[] pMConfs = new PlusMinusConfigEntityService().queryConfNameByPks(addSubConfIds);
        List<String> normalNames = Arrays.asList(normalConfs).stream().map(conf -> conf.getString("areacustname")).collect(Collectors.toList());
        List<String> pMNames = Arrays.asList(pMConfs).stream().map(conf -> conf.getString("areacustname")).collect(Collectors.toList());
        StringBuilder stb = new StringBuilder();
        for (String normalName : normalNames) {
            stb.append(normalName);
            stb.append(',');
        }
        for (String pMName : pMNames) {
            stb.append(pMName);
            stb.append(',');
        }
        // At most one attach name is added, however many attach instances were flagged, and only
        // when the config was found.
        if (attachConf != null && attachId.size() > 0) {
            stb.append(attachConf.getString("areacustname"));
            stb.append(',');
        }
        // No duplicates in any area gives an empty string.
        if (stb.length() <= 0) {
            return "";
        }
        // Every name was followed by a comma, so the last character is dropped. Example: normal
        // name X, plus-minus name Y and an attach duplicate under Z build "X,Y,Z," and return
        // "X,Y,Z".
        return stb.substring(0, stb.length() - 1);
    }

}
