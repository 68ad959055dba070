/*
 * Loads the area configuration behind an assess form and derives from it the set of score-content
 * ids that have visible fields. getAreaCollBo groups the form's area entries by area type and
 * bulk-loads each type's configuration entity. setEmpAndSum loads the employee-info and summary
 * settings. getAreaFieldNameSet combines both results with the score system's calculation rule to
 * build the id set.
 */
package kd.opmc.epa.business.application.service.dynpermission.presetpermission;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.opmc.epa.business.domain.assessrule.entityservice.AreaRegEntityService;
import kd.opmc.epa.common.enums.assessrule.ScoreCalcWayEnum;
import kd.opmc.epa.common.enums.per.AreaEnum;
import kd.opmc.epa.common.enums.per.FieldEnum;
import kd.opmc.epa.common.enums.per.ScoreContentEnum;
import kd.opmc.epa.common.vo.AreaCollBO;
import kd.opmc.epa.common.vo.EmpSumBO;

public class PresetUtils {

    /**
     * Makes four passes over the entries, one per area type (normal indicator, plus/minus, custom,
     * attach). Each pass keeps the entries whose areareg_id matches, collects their areaconf ids
     * and loads those records with one call. Entries of any other area type are ignored.
     */
    public static AreaCollBO getAreaCollBo(DynamicObjectCollection areColls){
        List<Long> normalIdList = areColls.stream().filter(dynamicObject -> dynamicObject.getLong("areareg_id") == AreaEnum.NORMINDCTR.getValue()).map(dynamicObject -> dynamicObject.getLong("areaconf")).collect(Collectors.toList());
        DynamicObjectType normalType = EntityMetadataCache.getDataEntityType("epa_normalconf");
        DynamicObject[] norConfArray = BusinessDataServiceHelper.load(normalIdList.toArray(), normalType);

        List<Long> plusIdList = areColls.stream().filter(dynamicObject -> dynamicObject.getLong("areareg_id") == AreaEnum.PLUSMINUS.getValue()).map(dynamicObject -> dynamicObject.getLong("areaconf")).collect(Collectors.toList());
        DynamicObjectType plusType = EntityMetadataCache.getDataEntityType("epa_plusminusconf");
        DynamicObject[] plusConfArray = BusinessDataServiceHelper.load(plusIdList.toArray(), plusType);

        List<Long> customIdList = areColls.stream().filter(dynamicObject -> dynamicObject.getLong("areareg_id") == AreaEnum.CUSTOM.getValue()).map(dynamicObject -> dynamicObject.getLong("areaconf")).collect(Collectors.toList());
        DynamicObjectType customType = EntityMetadataCache.getDataEntityType("epa_customareaconf");
        DynamicObject[] customConfArray = BusinessDataServiceHelper.load(customIdList.toArray(), customType);

        List<Long> attachIdList = areColls.stream().filter(dynamicObject -> dynamicObject.getLong("areareg_id") == AreaEnum.ATTACH.getValue()).map(dynamicObject -> dynamicObject.getLong("areaconf")).collect(Collectors.toList());
        DynamicObjectType attachType = EntityMetadataCache.getDataEntityType("epa_attachconf");
        DynamicObject[] attachArray = BusinessDataServiceHelper.load(attachIdList.toArray(), attachType);
        // The constructor takes the arrays in the order normal, attach, plus, custom, which is not
        // the order they are loaded in.
        return new AreaCollBO(norConfArray, attachArray, plusConfArray, customConfArray);
    }

    /**
     * Both configuration ids are read from the form. The area page is looked up by the
     * employee-info area value alone, so it is the same record for every form.
     */
    public static EmpSumBO setEmpAndSum(DynamicObject empAndSumForm) {
        //获取对应的用户，部门，汇总设置entity
        DynamicObject empInfConf = BusinessDataServiceHelper.loadSingle(Long.valueOf(empAndSumForm.getLong("empinfoconf")), "epa_empinfoconf");
        DynamicObject areaPage = new AreaRegEntityService().queryOne(AreaEnum.EMPINFO.getValue());
        DynamicObject sumConf = BusinessDataServiceHelper.loadSingle(Long.valueOf(empAndSumForm.getLong("sumconf")), "epa_sumconf");
        return new EmpSumBO(empInfConf, areaPage, sumConf);
    }

    /**
     * OTHER_EVA is always added, so the result is never empty. For example, a normal config with
     * score and weight fields under a non-average rule, plus a shown OLE summary row, gives
     * {OTHER_EVA, EVALSCORE, WEIGHT, OLE}.
     */
    public static Set<Long> getAreaFieldNameSet(DynamicObjectCollection areColls, EmpSumBO empSumBO, AreaCollBO areaCollBO, DynamicObject areaForm) {
        Set<Long> areaSet = new HashSet<>();
        areaSet.add(ScoreContentEnum.OTHER_EVA.getValue());
        DynamicObject[] normalCollection = areaCollBO.getNormalCollection();
        DynamicObject[] plusCollection = areaCollBO.getPlusCollection();
        //评分计算规则
        String scoreCalcWay = areaForm.getString("scorecalcway");

        Map<Long, DynamicObject> normalConfMap = convertToArrayMap(normalCollection);
        Map<Long, DynamicObject> plusConfMap = convertToArrayMap(plusCollection);

        for (DynamicObject coll : areColls) {
            Long areaId = coll.getLong("areareg.id");
            Long areaConf = coll.getLong("areaconf");
            if (AreaEnum.NORMINDCTR.getValue().equals(areaId)) {
                DynamicObject normalConf = normalConfMap.get(areaConf);
                // An area entry whose config was not in the loaded array is skipped.
                if (normalConf != null) {
                    addNormalFieldSet(areaSet, normalConf, scoreCalcWay);
                }
            } else if (AreaEnum.PLUSMINUS.getValue().equals(areaId)) {
                DynamicObject plusConf = plusConfMap.get(areaConf);
                if (plusConf != null) {
                    addPlusFieldSet(areaSet, plusConf);
                }
            }
        }
        // Only summary rows with isshow set count, and each row adds at most one id.
        for (DynamicObject entity : empSumBO.getSumConfDynamicObject().getDynamicObjectCollection("entryentity")) {
            if (!entity.getBoolean("isshow")) {
                continue;
            }
            if (FieldEnum.OLE.getValue().equals(entity.getLong("areafield.id"))) {
                areaSet.add(ScoreContentEnum.OLE.getValue());
            } else if (FieldEnum.OSE.getValue().equals(entity.getLong("areafield.id"))) {
                areaSet.add(ScoreContentEnum.OSE.getValue());
            } else if (FieldEnum.EVAL.getValue().equals(entity.getLong("areafield.id"))) {
                areaSet.add(ScoreContentEnum.EVAL.getValue());
            }
        }
        return areaSet;
    }

    private static Map<Long, DynamicObject> convertToArrayMap(DynamicObject[] array) {
        // Keys are record ids; Collectors.toMap throws IllegalStateException if two records share
        // an id.
        return Arrays.stream(array).collect(Collectors.toMap(obj -> obj.getLong("id"), Function.identity()));
    }

    /**
     * Plus/minus score and description fields map to the same content ids as normal indicator
     * fields, so the set removes duplicates across both area types.
     */
    private static void addPlusFieldSet(Set<Long> areaSet, DynamicObject plusConf) {
        for (DynamicObject entity : plusConf.getDynamicObjectCollection("entryentity")) {
            if (FieldEnum.PLUSEVALSCORE.getValue().equals(entity.getLong("areafield.id"))) {
                areaSet.add(ScoreContentEnum.EVALSCORE.getValue());
            } else if (FieldEnum.PLUSEVALDESC.getValue().equals(entity.getLong("areafield.id"))) {
                areaSet.add(ScoreContentEnum.EVALDESC.getValue());
            }
        }
    }

    private static void addNormalFieldSet(Set<Long> areaSet, DynamicObject normalConf, String scoreCalcWay) {
        for (DynamicObject entity : normalConf.getDynamicObjectCollection("entryentity")) {
            if (FieldEnum.EVALSCORE.getValue().equals(entity.getLong("areafield.id"))) {
                areaSet.add(ScoreContentEnum.EVALSCORE.getValue());
            } else if (FieldEnum.EVALDESC.getValue().equals(entity.getLong("areafield.id"))) {
                areaSet.add(ScoreContentEnum.EVALDESC.getValue());
            } else if (FieldEnum.WEIGHT.getValue().equals(entity.getLong("areafield.id"))) {
                // A null scoreCalcWay is not equal to AVG_WEIGHT, so it also counts as a
                // non-average rule and the weight id is added.
                if(!ScoreCalcWayEnum.AVG_WEIGHT.getValue().equals(scoreCalcWay)) {
                    // 非平均权重的计算方式才加入权重
                    areaSet.add(ScoreContentEnum.WEIGHT.getValue());
                }
            }
        }
    }
}
