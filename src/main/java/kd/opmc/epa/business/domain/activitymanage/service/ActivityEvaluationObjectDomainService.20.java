/*
 * Prepares and checks the evaluation objects of an assessment activity. setAreaInstanceId stamps
 * each object with default workflows and the assessment score. It then adds one area entry row per
 * area configuration of the assessment form and saves the created area instances in batches
 * grouped by area registration. hasNormalArea narrows objects down to the ids of those carrying a
 * normal indicator area. batchCheckIndicatorExist loads objects and their normal-indicator and
 * plus/minus area instances, then reports the objects left without any indicator row.
 * averageIndicatorWeight routes weighting through the indicator extension point proxy.
 */
package kd.opmc.epa.business.domain.activitymanage.service;

import com.google.common.collect.Lists;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.extplugin.PluginFilter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.business.service.diff.HRPlugInProxyFactory;
import kd.hr.hbp.business.service.diff.HRPluginProxy;
import kd.opmc.epa.business.domain.activitymanage.entity.ActEvalObjAreaBo;
import kd.opmc.epa.business.domain.activitymanage.entity.ActEvalObjBo;
import kd.opmc.epa.business.domain.activitymanage.entityservice.ActivityEvaluationObjectEntityService;
import kd.opmc.epa.business.domain.activitymanage.entityservice.ObjAddSubAreaInsEntityService;
import kd.opmc.epa.business.domain.activitymanage.entityservice.ObjGenAreaInsEntityService;
import kd.opmc.epa.business.domain.activitymanage.extpoint.IActEvalObjIndicatorService;
import kd.opmc.epa.business.domain.activitymanage.extpoint.impl.ActEvalObjIndicatorServiceImpl;
import kd.opmc.epa.common.constants.AssessRuleConstants;
import kd.opmc.epa.common.enums.activitymanage.AreaRegEnum;
import kd.opmc.pbs.business.domain.OpmcEntityService;

public class ActivityEvaluationObjectDomainService {
    private static final Log LOG = LogFactory.getLog(ActivityEvaluationObjectDomainService.class);
    /**
     * Maps an area registration id to the entity service that saves that registration's area
     * instances. setAreaInstanceId reads it once per registration; a registration with no entry is
     * only logged and its instances are not saved there.
     */
    private static final Map<Long, OpmcEntityService> AREA_INS_ENTITY_MAP;

    static {
        AREA_INS_ENTITY_MAP = new HashMap(16);
    }

    /**
     * Mutates every object in evalObj in place: workflows and score are set even when the form has
     * no area configuration, and area rows are appended to each object's existing areaentry
     * collection, not replacing it.
     */
    private void setAreaInstanceId(DynamicObject[] evalObj, DynamicObject assessFormDynObj, Map<String, Long> defaultWorkFlow) {
        // Handed to initAreaInstance for every row of every object, so whatever it caches is
        // shared across the whole call rather than rebuilt per object.
        Map<Long, DynamicObject> areaConfCache = new HashMap<>(16);
        // Groups the created instances by registration so each registration is saved with a single
        // batch call after all objects are processed.
        Map<Long, List<DynamicObject>> areaInstanceListOfAreaRegMap = new HashMap<>(16);
        // A null or empty form yields an empty collection, so the loop below still sets workflows
        // and score but adds no area rows.
        DynamicObjectCollection areaConfColl = !ObjectUtils.isEmpty(assessFormDynObj) ? assessFormDynObj
                .getDynamicObjectCollection("areaconfentry") : new DynamicObjectCollection();
        // Computed once, so every object in the batch receives the same score value.
        String assScore = this.getAssScore(assessFormDynObj);
        DynamicObject[] dynamicObjectArray = evalObj;
        int length = evalObj.length;
        for (int i = 0; i < length; i++) {
            DynamicObject assessObjectDynObj = dynamicObjectArray[i];
            // The evaluation flow comes from key "2" and the formulate flow from key "1"; a
            // missing key stores null on the object.
            Long evaluatorWorkFlowId = defaultWorkFlow.get("2");
            assessObjectDynObj.set("evalflow", evaluatorWorkFlowId);
            Long indicatorWorkFlowId = defaultWorkFlow.get("1");
            assessObjectDynObj.set("formulateflow", indicatorWorkFlowId);
            assessObjectDynObj.set("assscore", assScore);
            DynamicObjectCollection areaEntry = assessObjectDynObj.getDynamicObjectCollection("areaentry");
            if (!ObjectUtils.isEmpty(areaConfColl)) {
                Iterator it = areaConfColl.iterator();
                while (it.hasNext()) {
                    DynamicObject assTableConf = (DynamicObject) it.next();
                    // The row is built from the object's own areaentry type so it can be added to
                    // that collection.
                    DynamicObject areaInstanceEntryRow = new DynamicObject(areaEntry.getDynamicObjectType());
                    // areareg is a reference, so its id is read from the nested object, while
                    // areaconf is read directly as a long.
                    long areaRegId = assTableConf.getDynamicObject("areareg").getLong("id");
                    long confId = assTableConf.getLong("areaconf");
                    areaInstanceEntryRow.set("areareg", areaRegId);
                    areaInstanceEntryRow.set("areaconf", confId);
                    DynamicObject areaInstance = initAreaInstance(areaConfCache, areaRegId, confId);
                    // When no instance is produced, the prepared row is dropped and the object
                    // gets no entry for that configuration.
                    if (areaInstance != null) {
                        List<DynamicObject> areaInstanceDys = (List) areaInstanceListOfAreaRegMap.get(
                                areaRegId);
                        if (ObjectUtils.isEmpty(areaInstanceDys)) {
                            areaInstanceDys = new ArrayList(10);
                            areaInstanceListOfAreaRegMap.put(areaRegId, areaInstanceDys);
                        }
                        areaInstanceDys.add(areaInstance);
                        areaInstanceEntryRow.set("areains", areaInstance.getPkValue());
                        areaEntry.add(areaInstanceEntryRow);
                    }
                }
            }
        }
        // Saving happens only after all objects are filled. For example, 3 objects and a form with
        // configurations under registrations R1 and R2 give two save calls of 3 instances each,
        // provided both registrations have a service.
        Iterator areaRegIterator = areaInstanceListOfAreaRegMap.entrySet().iterator();
        while (areaRegIterator.hasNext()) {
            Map.Entry<Long, List<DynamicObject>> areaInstance = (Map.Entry) areaRegIterator.next();
            long areaRegId = ((Long) areaInstance.getKey()).longValue();
            OpmcEntityService entity = AREA_INS_ENTITY_MAP.get(Long.valueOf(areaRegId));
            if (!ObjectUtils.isEmpty(entity)) {
                entity.save((DynamicObject[]) ((List) areaInstance.getValue()).toArray(new DynamicObject[0]));
            } else {
                LOG.info("Excluded areaReg {}", Long.valueOf(areaRegId));
            }
        }
    }

    /**
     * Loads the objects by id, then applies the array overload; ids that load nothing simply do
     * not appear in the result.
     */
    public List<Long> hasNormalArea(List<Long> objIds) {
        DynamicObject[] objDyArr = (DynamicObject[]) new ActivityEvaluationObjectEntityService().loadDynamicObjectArray(objIds.toArray());
        return this.hasNormalArea(objDyArr);
    }

    public List<Long> hasNormalArea(DynamicObject[] objDyArr) {
        // Null or empty input returns a fresh, mutable empty list rather than null.
        if (null == objDyArr || objDyArr.length <= 0) {
            return Lists.newArrayListWithExpectedSize(10);
        }
        // An object is kept as soon as one area row's registration id equals the normal indicator
        // area pk. For example, objects A (normal plus another area) and B (another area only)
        // give [A.id].
        List<DynamicObject> ObjDyList = (List) Arrays.stream(objDyArr).filter(objDy -> {
            DynamicObjectCollection areaEntry = objDy.getDynamicObjectCollection("areaentry");
            for (DynamicObject areaInfo : areaEntry) {
                long areaReg = areaInfo.getLong("areareg.id");
                if (AreaRegEnum.NORM_INDCTR_AREA.getAreaPkId().equals(areaReg)) {
                    return true;
                }
            }
            return false;
        }).collect(Collectors.toList());
        return (List) ObjDyList.stream().map(dy -> {
            return dy.getLong("id");
        }).collect(Collectors.toList());
    }

    /**
     * Builds the default implementation and wraps it in the plugin proxy for the named extension
     * point; the value returned by the lambda is not used by this method.
     */
    public void averageIndicatorWeight(Long objId) {
        IActEvalObjIndicatorService iActEvalObjIndicatorService = new ActEvalObjIndicatorServiceImpl();
        HRPluginProxy<IActEvalObjIndicatorService> proxy = HRPlugInProxyFactory.create(
                iActEvalObjIndicatorService, IActEvalObjIndicatorService.class,
                "kd.opmc.epa.business.domain.activitymanage.extpoint.IActEvalObjIndicatorService", (PluginFilter) null);
        proxy.callReplaceIfPresent(service -> {
            return service.averageIndicatorWeight(objId);
        });
    }

    /**
     * The result map always holds "result", "actEvalObjIds" and "message"; it stays true with two
     * nulls unless some object is found without indicators.
     */
    public Map<String, Object> batchCheckIndicatorExist(List<Long> actEvalObjIdList) {
        Map<String, Object> resultMap = new HashMap(16);
        DynamicObject[] actevalObjs = queryActevalObjs(actEvalObjIdList.toArray());
        resultMap.put("result", true);
        resultMap.put("actEvalObjIds", (Object) null);
        resultMap.put("message", (Object) null);
        if (!ObjectUtils.isEmpty(actevalObjs)) {
            List<Long> genAreaInsIds = new ArrayList(10);
            List<Long> addSubAreaInsIds = new ArrayList(10);
            List<ActEvalObjBo> actEvalObjBoList = new ArrayList(10);
            // Keyed by area instance id and pointing to the owning object's BO, so rows of loaded
            // instances can be routed back to their object. If two objects share an instance id,
            // the later one wins.
            Map<Long, ActEvalObjBo> actEvalObjAreaBoMap = new HashMap(16);
            DynamicObject[] actevalObjArray = actevalObjs;
            int actevalObjCount = actevalObjs.length;
            for (int objIndex = 0; objIndex < actevalObjCount; objIndex++) {
                DynamicObject actevalObj = actevalObjArray[objIndex];
                Long actEvalObjId = actevalObj.getLong("id");
                String name = actevalObj.getString("perffile.name");
                String number = actevalObj.getString("perffile.number");
                List<ActEvalObjAreaBo> areaList = new ArrayList(10);
                ActEvalObjBo actEvalObjBo = new ActEvalObjBo(actEvalObjId, name, number, areaList);
                DynamicObjectCollection areaEntry = actevalObj.getDynamicObjectCollection("areaentry");
                Iterator areaEntryIterator = areaEntry.iterator();
                while (areaEntryIterator.hasNext()) {
                    DynamicObject genAreaObj = (DynamicObject) areaEntryIterator.next();
                    Long areaRegId = genAreaObj.getLong("areareg.id");
                    Long areaConfId = genAreaObj.getLong("areaconf");
                    Long areaInsId = genAreaObj.getLong("areains");
                    List<Long> indicatorIds = new ArrayList(10);
                    // Only normal-indicator and plus/minus areas are tracked; rows of any other
                    // registration are ignored and add nothing to the object's area list.
                    if (AssessRuleConstants.NORM_INDCTR_AREA_PK.equals(areaRegId)
                            || AssessRuleConstants.PLUS_MINUS_AREA_PK.equals(areaRegId)) {
                        ActEvalObjAreaBo areaAreaBo = new ActEvalObjAreaBo(areaInsId, actEvalObjId,
                                areaConfId, areaRegId, indicatorIds);
                        if (AssessRuleConstants.NORM_INDCTR_AREA_PK.equals(areaRegId)) {
                            genAreaInsIds.add(areaInsId);
                        } else {
                            addSubAreaInsIds.add(areaInsId);
                        }
                        actEvalObjBo.getAreaList().add(areaAreaBo);
                        actEvalObjAreaBoMap.put(areaInsId, actEvalObjBo);
                    }
                }
                actEvalObjBoList.add(actEvalObjBo);
            }
            // When no object has either area type, nothing is loaded and the check passes.
            if (genAreaInsIds.isEmpty() && addSubAreaInsIds.isEmpty()) {
                return resultMap;
            } else {
                if (!genAreaInsIds.isEmpty()) {
                    ObjGenAreaInsEntityService objGenAreaInsEntityService = new ObjGenAreaInsEntityService();
                    // Every loaded id came from genAreaInsIds, so the map lookup below finds the
                    // owning object for it.
                    DynamicObject[] genAreaInsObjs = (DynamicObject[]) objGenAreaInsEntityService.loadDynamicObjectArray(genAreaInsIds.toArray());
                    int genAreaInsCount = genAreaInsObjs.length;
                    for (int genIndex = 0; genIndex < genAreaInsCount; genIndex++) {
                        DynamicObject genAreaInsObj = genAreaInsObjs[genIndex];
                        Long id = genAreaInsObj.getLong("id");
                        ActEvalObjBo actEvalObjBo = (ActEvalObjBo) actEvalObjAreaBoMap.get(id);
                        ActEvalObjAreaBo actEvalObjAreaBo = actEvalObjBo.getActEvalObjAreaBo(id);
                        DynamicObjectCollection indicatorEntry = genAreaInsObj
                                .getDynamicObjectCollection("entryentity");
                        Iterator indicatorIterator = indicatorEntry.iterator();
                        while (indicatorIterator.hasNext()) {
                            DynamicObject indicatorObj = (DynamicObject) indicatorIterator.next();
                            // The id of each entryentity row is collected, so the count reflects
                            // rows in the area instance, whatever indicator they hold.
                            Long indicatorId = indicatorObj.getLong("id");
                            actEvalObjAreaBo.getIndicatorIds().add(indicatorId);
                        }
                    }
                }
                // Mirrors the normal-area pass for plus/minus instances, filling the same per-area
                // indicator lists.
                if (!addSubAreaInsIds.isEmpty()) {
                    ObjAddSubAreaInsEntityService objAddSubAreaInsEntityService = new ObjAddSubAreaInsEntityService();
                    DynamicObject[] addSubInsObjs = (DynamicObject[]) objAddSubAreaInsEntityService.loadDynamicObjectArray(addSubAreaInsIds.toArray());
                    int addSubInsCount = addSubInsObjs.length;
                    for (int addSubIndex = 0; addSubIndex < addSubInsCount; addSubIndex++) {
                        DynamicObject addSubInsObj = addSubInsObjs[addSubIndex];
                        Long id = addSubInsObj.getLong("id");
                        ActEvalObjBo actEvalObjBo = (ActEvalObjBo) actEvalObjAreaBoMap.get(id);
                        ActEvalObjAreaBo actEvalObjAreaBo = actEvalObjBo.getActEvalObjAreaBo(id);
                        DynamicObjectCollection indicatorEntry = addSubInsObj
                                .getDynamicObjectCollection("entryentity");
                        Iterator indicatorIterator = indicatorEntry.iterator();
                        while (indicatorIterator.hasNext()) {
                            DynamicObject indicatorObj = (DynamicObject) indicatorIterator.next();
                            Long indicatorId = indicatorObj.getLong("id");
                            actEvalObjAreaBo.getIndicatorIds().add(indicatorId);
                        }
                    }
                }
                // An object is flagged when the indicator ids gathered over all its areas are
                // empty, which covers objects whose tracked areas all have zero rows.
                List<ActEvalObjBo> invalidActEvalObjBoList = new ArrayList(10);
                for (ActEvalObjBo actEvalObjBo : actEvalObjBoList) {
                    boolean isNotExist = actEvalObjBo.getAllAreaInsIndIdList().isEmpty();
                    if (isNotExist) {
                        invalidActEvalObjBoList.add(actEvalObjBo);
                    }
                }
                if (!invalidActEvalObjBoList.isEmpty()) {
                    // Builds "name(number)" per flagged object joined by commas. For example,
                    // flagged objects Ann/E01 and Bo/E02 give "Ann(E01), Bo(E02)".
                    String errorMessage = (String) invalidActEvalObjBoList.stream().map((actEvalObjBo1) -> {
                        return actEvalObjBo1.getName() + '(' + actEvalObjBo1.getNumber() + ')';
                    }).collect(Collectors.joining(", "));
                    resultMap.put("result", false);
                    resultMap.put("actEvalObjIds", invalidActEvalObjBoList.stream().map((actEvalObjBo1) -> {
                        return actEvalObjBo1.getId();
                    }).collect(Collectors.toList()));
                    // The localized confirmation text takes the joined list as placeholder {0}, so
                    // callers can ask the user whether to continue despite the missing indicators.
                    resultMap.put("message", ResManager.loadKDString("以下员工尚未添加指标，确定继续？\r\n{0}。",
                            "ActivityEvaluationObjectDomainService_83",
                            "opmc-epa-business", new Object[]{errorMessage}));
                }
                return resultMap;
            }
        } else {
            return resultMap;
        }
    }
}
