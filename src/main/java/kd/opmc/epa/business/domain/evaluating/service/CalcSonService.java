/*
 * Computes a weighted score for each indicator of one flow node and stores the results as node
 * results. calcSON picks either the general-indicator or the add/subtract record and result
 * services based on the area type. It loads the node's score records and groups them first by
 * indicator, then by flow role. Each role's average SOE is scaled by that role's weight percentage
 * for the node, and the scaled values are summed across roles. Each indicator's sum is passed,
 * together with the indicator's first record, to generateNodeRes, and all the results are saved in
 * one batch.
 */
package kd.opmc.epa.business.domain.evaluating.service;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.opmc.epa.business.ServiceFactory;
import kd.opmc.epa.business.domain.evaluating.entityservice.AbstractEvalRecordEntityService;
import kd.opmc.epa.business.domain.evaluating.entityservice.AbstractNodeResEntityService;
import kd.opmc.epa.business.domain.evaluating.entityservice.ObjAddSubEvalRecordEntityService;
import kd.opmc.epa.business.domain.evaluating.entityservice.ObjAddSubNodeResEntityService;
import kd.opmc.epa.business.domain.evaluating.entityservice.ObjGenEvalRecordEntityService;
import kd.opmc.epa.business.domain.evaluating.entityservice.ObjGenNodeResEntityService;
import kd.opmc.epa.common.constants.AssessRuleConstants;
import kd.opmc.epa.common.enums.activitymanage.AssessScoreAbbrEnum;
import kd.opmc.pbs.business.domain.workflow.service.FlowRunSupDomainService;

public class CalcSonService {

    public static CalcSonService getInstance() {
        return ServiceFactory.getService(CalcSonService.class);
    }

    /**
     * @param ruNodeId
     * @return void
     * @Description SON=个人计算的SOE加权
     */
    public void calcSON(Long ruNodeId, Long areaTypeId) {
        // An area type equal to NORM_INDCTR_AREA_PK selects the general services. Any other value,
        // including null, selects the add/subtract pair, so both the records and the results
        // always come from the same family.
        AbstractEvalRecordEntityService evalRecordEntityService;
        AbstractNodeResEntityService nodeResEntityService;
        // 按区域类型选择打分记录与节点结果服务
        if (AssessRuleConstants.NORM_INDCTR_AREA_PK.equals(areaTypeId)) {
            evalRecordEntityService = new ObjGenEvalRecordEntityService();
            nodeResEntityService = new ObjGenNodeResEntityService();
        } else {
            evalRecordEntityService = new ObjAddSubEvalRecordEntityService();
            nodeResEntityService = new ObjAddSubNodeResEntityService();
        }
        DynamicObject[] records = evalRecordEntityService.queryRecordsByRuNodeId(ruNodeId);
        // With no records, the method returns before saving, so nothing is written for the node.
        if (records.length <= 0) {
            return;
        }
        // 处理轮次打分记录：按指标分组、单一指标再按角色分组
        // Map<Long, Map<Long, List<DynamicObject>>> indicator:Map<ruRole, List<record>>
        Map<Long, Map<Long, List<DynamicObject>>> calcMap = new HashMap<>(16);
        // Holds the first record seen for each indicator. That record serves as the source row
        // handed to generateNodeRes together with the computed sum.
        Map<Long, DynamicObject> indicatorRecordMap = new HashMap<>(16);
        Map<Long, List<DynamicObject>> ruRoleRecordMap;
        Long indicatorId;
        List<DynamicObject> ruRoleRecordList;
        Long ruRoleId;
        for (DynamicObject record : records) {
            indicatorId = record.getLong("indicator");
            ruRoleId = record.getLong("flowrurole");
            if (calcMap.containsKey(indicatorId)) {
                ruRoleRecordMap = calcMap.get(indicatorId);
            } else {
                ruRoleRecordMap = new HashMap<>(16);
                calcMap.put(indicatorId, ruRoleRecordMap);

                // Only the first record of an indicator is kept, because later records of the same
                // indicator take the containsKey branch above.
                indicatorRecordMap.put(indicatorId, record);
            }
            if (ruRoleRecordMap.containsKey(ruRoleId)) {
                ruRoleRecordList = ruRoleRecordMap.get(ruRoleId);
            } else {
                ruRoleRecordList = new ArrayList<>();
                ruRoleRecordMap.put(ruRoleId, ruRoleRecordList);
            }
            ruRoleRecordList.add(record);
        }
        // 查询节点的角色权重值
        Map<Long, BigDecimal> roleWeightMap = new FlowRunSupDomainService().queryRoleWeightByNodeId(ruNodeId);
        // 计算指标的SON：各角色（角色若干人SOE之和/角色的参与人数）*角色权重/100 之和
        List<DynamicObject> indNodeResList = new ArrayList<>(calcMap.size());
        BigDecimal sor;
        BigDecimal roleScoreSum;
        BigDecimal son;
        for (Map.Entry<Long, Map<Long, List<DynamicObject>>> calcMapEntry : calcMap.entrySet()) {
            // The sum restarts for every indicator. Worked example: role A has SOEs 80 and 90 with
            // weight 60, so 170/2 = 85.000000, times 60 divided by 100 gives 51.000000. Role B has
            // a single SOE of 70 with weight 40, giving 28.000000. The indicator's sum is
            // therefore 79.000000.
            son = BigDecimal.ZERO;
            // 计算SON
            for (Map.Entry<Long, List<DynamicObject>> roleRecordEntry : calcMapEntry.getValue().entrySet()) {
                // Each role present in the records needs an entry in roleWeightMap, since its
                // weight is multiplied in directly. Both divisions round half-up to 6 decimal
                // places (rounding mode 4).
                roleScoreSum = BigDecimal.ZERO;
                for (DynamicObject record : roleRecordEntry.getValue()) {
                    // The SOE value is read by the code from AssessScoreAbbrEnum.SOE, so the
                    // records must carry that field.
                    roleScoreSum = roleScoreSum.add(record.getBigDecimal(AssessScoreAbbrEnum.SOE.getCode()));
                }
                // 计算指标环节:(角色若干人SOE之和/角色的参与人数)*角色权重/100
                sor = roleScoreSum.divide(new BigDecimal(roleRecordEntry.getValue().size()),
                                6, 4)
                        .multiply(roleWeightMap.get(roleRecordEntry.getKey()))
                        .divide(new BigDecimal(100), 6, 4);
                // 分数相加
                son = son.add(sor);
            }
            // 生成指标数据
            indNodeResList.add(nodeResEntityService.generateNodeRes(indicatorRecordMap.get(calcMapEntry.getKey()), son));
        }
        // 批量保存
        nodeResEntityService.saveNodeRes(indNodeResList.toArray(new DynamicObject[]{}), ruNodeId);

    }
}
