/*
 * Builds string keys of the form activity-nodeType-nodeParameter-field, which identify a show/hide
 * setting for one field, area or score content at one process activity. The public entry points
 * only pick an overload of the private getCombineKey, which branches on the activity id. Two
 * activity kinds get fixed keys, and any activity not listed gets a default key. The
 * indicator-development and performance-evaluation activities hand off to helpers that derive the
 * node-parameter part from flow definition data. Each helper comes in two forms: one calls
 * FlowDefNodeEntityService or FlowDefRoleEntityService for every key, the other reads
 * caller-supplied maps keyed by flow definition node id so a batch can load that data once. The
 * area variants also consult an AreaCollBO, which can switch cross-validation back off for one
 * score interval.
 */
package kd.opmc.epa.business.application.service.dynpermission.presetpermission;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hbp.common.util.HRCollUtil;
import kd.opmc.epa.common.enums.per.AllFieldEnum;
import kd.opmc.epa.common.enums.per.NodeParameterEnum;
import kd.opmc.epa.common.enums.per.NodeTypeEnum;
import kd.opmc.epa.common.enums.per.PassessNodeEnum;
import kd.opmc.epa.common.vo.AreaCollBO;
import kd.opmc.pbs.business.domain.workflow.entityservice.FlowDefNodeEntityService;
import kd.opmc.pbs.business.domain.workflow.entityservice.FlowDefRoleEntityService;

/**
 * Static-only helper with no fields; every result depends only on the arguments and, for the
 * variants without maps, on what the entity services return at call time.
 */
public class MapKeyUtils {

    /**
     * 通过拼接的Key，获取指定显隐集合的Key
     * @param activityId 活动节点Id
     * @param nodeTypeId 节点类型Id
     * @param scoreContentId 打分内容Id
     * @param flowNodeId 流程节点Id
     * @return 返回组合Key(显隐集合)
     */
    public static String getShowAreaCombineKey(Long activityId, Long nodeTypeId, Long scoreContentId, Long flowNodeId) {
        // The score-content id fills the field slot of the key, so for equal ids this returns
        // exactly what getFieldCombineKey and the four-argument getAreaCombineKey return; the kind
        // of object is not encoded in the key.
        return getCombineKey(activityId, nodeTypeId, scoreContentId, flowNodeId);
    }

    /**
     * 通过拼接的Key，获取指定显隐集合的Key
     * @param activityId 活动节点Id
     * @param nodeTypeId 节点类型Id
     * @param scoreContentId 打分内容Id
     * @param flowNodeId 流程节点Id
     * @param flowDefNodeIdFlowDefRoleDynObjMap K：流程定义节点的Id V：流程定义节点Id关联的流程定义角色DynamicObject
     * @param flowDefNodeIdFlowDefNodeDynObjMap K：流程定义节点的Id V：活动节点的流程定义节点DynamicObject
     * @return 返回组合Key(显隐集合)
     */
    public static String getShowAreaCombineKey(Long activityId, Long nodeTypeId, Long scoreContentId, Long flowNodeId,
            Map<Long, List<DynamicObject>> flowDefNodeIdFlowDefRoleDynObjMap,
            Map<Long, DynamicObject> flowDefNodeIdFlowDefNodeDynObjMap) {
        // Same key as the four-argument form, but the indicator-development and
        // performance-evaluation lookups come from the two maps instead of service calls. Both
        // maps must be non-null whenever the activity and node type reach those lookups, because
        // the helpers call get on them directly.
        return getCombineKey(activityId, nodeTypeId, scoreContentId, flowNodeId, flowDefNodeIdFlowDefRoleDynObjMap, flowDefNodeIdFlowDefNodeDynObjMap);
    }


    /**
     * 通过拼接的Key，获取指定显隐集合的Key
     * @param activityId 活动节点Id
     * @param nodeTypeId 节点类型Id
     * @param areaRegId 区间Id
     * @param flowNodeId 流程节点Id
     * @param areaCollBo 显隐配置组装集合BO
     * @param areaConfId 区间配置Id
     * @return 获取组合key（显隐集合）
     */
    public static String getAreaCombineKey(Long activityId, Long nodeTypeId, Long areaRegId, Long flowNodeId,
            AreaCollBO areaCollBo, long areaConfId) {
        // Besides the flow definition node's cross-score flag, an evaluation node of the
        // performance-evaluation activity also checks the plus/minus entry whose id equals
        // areaConfId in areaCollBo; that entry can blank the node parameter. areaCollBo is read on
        // that path only.
        return getCombineKey(activityId, nodeTypeId, areaRegId, flowNodeId, areaCollBo, areaConfId);
    }

    /**
     * 通过拼接的Key，获取指定显隐集合的Key
     * @param activityId 活动节点Id
     * @param nodeTypeId 节点类型Id
     * @param areaRegId 区间Id
     * @param flowNodeId 流程节点Id
     * @param areaCollBo 显隐配置组装集合BO
     * @param areaConfId 区间配置Id
     * @param flowDefNodeIdFlowDefRoleDynObjMap K：流程定义节点的Id V：流程定义节点Id关联的流程定义角色DynamicObject
     * @param flowDefNodeIdFlowDefNodeDynObjMap K：流程定义节点的Id V：活动节点的流程定义节点DynamicObject
     * @return 获取组合key（显隐集合）
     */
    public static String getAreaCombineKey(Long activityId, Long nodeTypeId, Long areaRegId, Long flowNodeId,
            AreaCollBO areaCollBo, long areaConfId, Map<Long, List<DynamicObject>> flowDefNodeIdFlowDefRoleDynObjMap,
            Map<Long, DynamicObject> flowDefNodeIdFlowDefNodeDynObjMap) {
        // Combines area configuration (areaCollBo, areaConfId) with map lookups instead of service
        // calls. A flow node id missing from the node map leaves the performance-evaluation
        // parameter at its default rather than failing.
        return getCombineKey(activityId, nodeTypeId, areaRegId, flowNodeId, areaCollBo, areaConfId, flowDefNodeIdFlowDefRoleDynObjMap, flowDefNodeIdFlowDefNodeDynObjMap);
    }

    /**
     * 通过拼接的Key，获取指定显隐集合的Key
     * @param activityId 活动节点Id
     * @param nodeTypeId 节点类型Id
     * @param areaRegId 区间Id
     * @param flowNodeId 流程节点Id
     * @return 返回组合Key（显隐集合）
     */
    public static String getAreaCombineKey(Long activityId, Long nodeTypeId, Long areaRegId, Long flowNodeId) {
        // The area id takes the field slot. Without areaCollBo, an evaluation node with
        // cross-score enabled always gets the cross-validation parameter, because no interval
        // setting is consulted that could clear it.
        return getCombineKey(activityId, nodeTypeId, areaRegId, flowNodeId);
    }

    /**
     * 通过拼接的Key，获取指定显隐集合的Key
     * @param activityId 活动节点Id
     * @param nodeTypeId 节点类型Id
     * @param areaRegId 区间Id
     * @param flowNodeId 流程节点Id
     * @param flowDefNodeIdFlowDefRoleDynObjMap K 流程定义节点的Id V：流程定义节点Id关联的流程定义角色DynamicObject
     * @param flowDefNodeIdFlowDefNodeDynObjMap K：流程定义节点的Id V：活动节点的流程定义节点DynamicObject
     * @return 返回组合Key（显隐集合）
     */
    public static String getAreaCombineKey(Long activityId, Long nodeTypeId, Long areaRegId, Long flowNodeId,
            Map<Long, List<DynamicObject>> flowDefNodeIdFlowDefRoleDynObjMap, Map<Long, DynamicObject> flowDefNodeIdFlowDefNodeDynObjMap) {
        // Map-based counterpart of the previous overload; it builds the same key when the maps
        // hold the same nodes and roles the services would return.
        return getCombineKey(activityId, nodeTypeId, areaRegId, flowNodeId, flowDefNodeIdFlowDefRoleDynObjMap, flowDefNodeIdFlowDefNodeDynObjMap);
    }

    /**
     * 通过拼接的Key，获取指定显隐集合的Key
     * @param activityId 活动节点Id
     * @param nodeTypeId 节点类型Id
     * @param fieldId 字段Id
     * @param flowNodeId 流程Id
     * @return 获取组合Key（显隐集合）
     */
    public static String getFieldCombineKey(Long activityId, Long nodeTypeId, Long fieldId, Long flowNodeId) {
        // Plain field key. flowNodeId matters only for the indicator-development and
        // performance-evaluation activities, where it selects the flow definition node or its
        // roles.
        return getCombineKey(activityId, nodeTypeId, fieldId, flowNodeId);
    }

    /**
     * 通过拼接的Key，获取指定显隐集合的Key
     * @param activityId 活动节点Id
     * @param nodeTypeId 节点类型Id
     * @param fieldId 字段Id
     * @param flowNodeId 流程Id
     * @param flowDefNodeIdFlowDefRoleDynObjMap K 流程定义节点的Id V：流程定义节点Id关联的流程定义角色DynamicObject
     * @param flowDefNodeIdFlowDefNodeDynObjMap K：流程定义节点的Id V：活动节点的流程定义节点DynamicObject
     * @return 获取组合Key（显隐集合）
     */
    public static String getFieldCombineKey(Long activityId, Long nodeTypeId, Long fieldId, Long flowNodeId,
            Map<Long, List<DynamicObject>> flowDefNodeIdFlowDefRoleDynObjMap,
            Map<Long, DynamicObject> flowDefNodeIdFlowDefNodeDynObjMap) {
        // Map-based field key, meant for building many keys in a loop so that role and node data
        // come from preloaded maps rather than one service call per key.
        return getCombineKey(activityId, nodeTypeId, fieldId, flowNodeId, flowDefNodeIdFlowDefRoleDynObjMap, flowDefNodeIdFlowDefNodeDynObjMap);
    }

    /**
     * 拼接Key
     * @param activityId 活动节点Id
     * @param nodeTypeId 节点类型Id
     * @param fieldId 字段Id
     * @param flowNodeId 流程节点Id
     * @return 组合完毕的Key
     */
    private static String getCombineKey(Long activityId, Long nodeTypeId, Long fieldId, Long flowNodeId) {
        // Dispatcher without maps or area configuration. Example: for the result-confirmation
        // activity A and field F the key is A-0-P-F, with P being EMPLOYEE_CONFIRMATION's value.
        // The literal 0 replaces nodeTypeId, so every node type of that activity shares one key.
        // An activity matching no branch, with node type N, gives A-N-D-F, where D is DEFAULT's
        // value. A null id is appended as the text "null".
        StringBuilder stringBuilder = new StringBuilder();
        //定义返回的初始字符串
        String returnData = "";
        //若为结果确认节点
        if (PassessNodeEnum.RESULT_CONFIRMATION.getValue().equals(activityId)) {
            //拼接Key
            returnData = stringBuilder.append(activityId)
                    //拼接“-”符号
                    .append("-")
                    //拼接节点类型参数0
                    .append(0)
                    //拼接“-”符号
                    .append("-")
                    //拼接节点参数设置
                    .append(NodeParameterEnum.EMPLOYEE_CONFIRMATION.getValue())
                    //拼接“-”符号
                    .append("-")
                    //拼接字段Id
                    .append(fieldId).toString();
            //若为完成前检查节点
        } else if (PassessNodeEnum.COMPLETE_CHECK.getValue().equals(activityId)) {
            //拼接Key
            returnData = stringBuilder.append(activityId)
                    //拼接“-”符号
                    .append("-")
                    //拼接节点类型参数0
                    .append(0)
                    //拼接“-”符号
                    .append("-")
                    //拼接节点参数设置
                    .append(NodeParameterEnum.FINISH_EVALUATION.getValue())
                    //拼接“-”符号
                    .append("-")
                    //拼接字段Id
                    .append(fieldId).toString();
            //若为指标开发节点
        } else if (PassessNodeEnum.INDICATOR_DEVELOPMENT.getValue().equals(activityId)) {
            //拼接Key
            returnData = getIndicatorDevelopmentKey(activityId, nodeTypeId, fieldId, flowNodeId, stringBuilder);
            //若为绩效评估节点
        } else if (PassessNodeEnum.PERFORMANCE_EVALUATION.getValue().equals(activityId)) {
            //拼接Key
            returnData = getPerformaceEvaluationKey(activityId, nodeTypeId, fieldId, stringBuilder, flowNodeId);
        } else {
            //拼接Key
            returnData = stringBuilder.append(activityId)
                    //拼接“-”符号
                    .append("-")
                    //拼接节点类型
                    .append(nodeTypeId)
                    //拼接“-”符号
                    .append("-")
                    //拼接默认节点参数设置
                    .append(NodeParameterEnum.DEFAULT.getValue())
                    //拼接“-”符号
                    .append("-")
                    //拼接字段Id
                    .append(fieldId).toString();
        }
        //返回组装完毕的Key
        return returnData;
    }

    /**
     * 拼接Key
     * @param activityId 活动节点Id
     * @param nodeTypeId 节点类型Id
     * @param fieldId 字段Id
     * @param flowNodeId 流程节点Id
     * @param flowDefNodeIdFlowDefRoleDynObjMap K：流程定义节点Id V：流程定义节点Id关联的流程定义角色DynamicObject
     * @return 组合完毕的Key
     */
    private static String getCombineKey(Long activityId, Long nodeTypeId, Long fieldId, Long flowNodeId,
            Map<Long, List<DynamicObject>> flowDefNodeIdFlowDefRoleDynObjMap, Map<Long, DynamicObject> flowDefNodeIdFlowDefNodeDynObjMap) {
        // Same dispatch as the dispatcher without maps, but the two delegating branches receive
        // the role map (indicator development) or the node map (performance evaluation). The fixed
        // and default branches never read either map.
        StringBuilder stringBuilder = new StringBuilder();
        //定义返回的初始字符串
        String returnData = "";
        //若为结果确认节点
        if (PassessNodeEnum.RESULT_CONFIRMATION.getValue().equals(activityId)) {
            //拼接Key
            returnData = stringBuilder.append(activityId)
                    //拼接“-”符号
                    .append("-")
                    //拼接节点类型参数0
                    .append(0)
                    //拼接“-”符号
                    .append("-")
                    //拼接节点参数设置
                    .append(NodeParameterEnum.EMPLOYEE_CONFIRMATION.getValue())
                    //拼接“-”符号
                    .append("-")
                    //拼接字段Id
                    .append(fieldId).toString();
            //若为完成前检查节点
        } else if (PassessNodeEnum.COMPLETE_CHECK.getValue().equals(activityId)) {
            //拼接Key
            returnData = stringBuilder.append(activityId)
                    //拼接“-”符号
                    .append("-")
                    //拼接节点类型参数0
                    .append(0)
                    //拼接“-”符号
                    .append("-")
                    //拼接节点参数设置
                    .append(NodeParameterEnum.FINISH_EVALUATION.getValue())
                    //拼接“-”符号
                    .append("-")
                    //拼接字段Id
                    .append(fieldId).toString();
            //若为指标开发节点
        } else if (PassessNodeEnum.INDICATOR_DEVELOPMENT.getValue().equals(activityId)) {
            //拼接Key
            returnData = getIndicatorDevelopmentKey(activityId, nodeTypeId, fieldId, flowNodeId, stringBuilder, flowDefNodeIdFlowDefRoleDynObjMap);
            //若为绩效评估节点
        } else if (PassessNodeEnum.PERFORMANCE_EVALUATION.getValue().equals(activityId)) {
            //拼接Key
            returnData = getPerformaceEvaluationKey(activityId, nodeTypeId, fieldId, stringBuilder, flowNodeId, flowDefNodeIdFlowDefNodeDynObjMap);
        } else {
            //拼接Key
            returnData = stringBuilder.append(activityId)
                    //拼接“-”符号
                    .append("-")
                    //拼接节点类型
                    .append(nodeTypeId)
                    //拼接“-”符号
                    .append("-")
                    //拼接默认节点参数设置
                    .append(NodeParameterEnum.DEFAULT.getValue())
                    //拼接“-”符号
                    .append("-")
                    //拼接字段Id
                    .append(fieldId).toString();
        }
        //返回组装完毕的Key
        return returnData;
    }

    /**
     * 拼接Key
     * @param activityId 活动节点Id
     * @param nodeTypeId 节点类型Id
     * @param fieldId 字段Id
     * @param flowNodeId 流程节点Id
     * @param areaCollBo 显隐设置BO
     * @param areaConfId 区间配置Id
     * @return 返回组装完毕的Key
     */
    private static String getCombineKey(Long activityId, Long nodeTypeId, Long fieldId, Long flowNodeId,
            AreaCollBO areaCollBo, long areaConfId) {
        // Only the performance-evaluation branch differs from the plain dispatcher: it passes
        // areaCollBo and areaConfId to getPerformanceEvaluationKey. Indicator development still
        // uses the service-based helper, so areaCollBo has no effect on any other activity.
        StringBuilder stringBuilder = new StringBuilder();
        //定义返回的初始字符串
        String returnData = "";
        //若为结果确认节点
        if (PassessNodeEnum.RESULT_CONFIRMATION.getValue().equals(activityId)) {
            //拼接Key
            returnData = stringBuilder.append(activityId)
                    //拼接“-”符号
                    .append("-")
                    //拼接节点类型参数0
                    .append(0)
                    //拼接“-”符号
                    .append("-")
                    //拼接节点参数设置
                    .append(NodeParameterEnum.EMPLOYEE_CONFIRMATION.getValue())
                    //拼接“-”符号
                    .append("-")
                    //拼接字段Id
                    .append(fieldId).toString();
            //若为完成前检查节点
        } else if (PassessNodeEnum.COMPLETE_CHECK.getValue().equals(activityId)) {
            //拼接Key
            returnData = stringBuilder.append(activityId)
                    //拼接“-”符号
                    .append("-")
                    //拼接节点类型参数0
                    .append(0)
                    //拼接“-”符号
                    .append("-")
                    //拼接节点参数设置
                    .append(NodeParameterEnum.FINISH_EVALUATION.getValue())
                    //拼接“-”符号
                    .append("-")
                    //拼接字段Id
                    .append(fieldId).toString();
            //若为指标开发节点
        } else if (PassessNodeEnum.INDICATOR_DEVELOPMENT.getValue().equals(activityId)) {
            //拼接Key
            returnData = getIndicatorDevelopmentKey(activityId, nodeTypeId, fieldId, flowNodeId, stringBuilder);
            //若为绩效评估节点
        } else if (PassessNodeEnum.PERFORMANCE_EVALUATION.getValue().equals(activityId)) {
            //拼接Key
            returnData = getPerformanceEvaluationKey(activityId, nodeTypeId, fieldId, stringBuilder, flowNodeId,areaCollBo,areaConfId);
        } else {
            //拼接Key
            returnData = stringBuilder.append(activityId)
                    //拼接“-”符号
                    .append("-")
                    //拼接节点类型
                    .append(nodeTypeId)
                    //拼接“-”符号
                    .append("-")
                    //拼接默认节点参数设置
                    .append(NodeParameterEnum.DEFAULT.getValue())
                    //拼接“-”符号
                    .append("-")
                    //拼接字段Id
                    .append(fieldId).toString();
        }
        //返回组装完毕的Key
        return returnData;
    }

    /**
     * 拼接Key
     * @param activityId 活动节点Id
     * @param nodeTypeId 节点类型Id
     * @param fieldId 字段Id
     * @param flowNodeId 流程节点Id
     * @param areaCollBo 显隐设置BO
     * @param areaConfId 区间配置Id
     * @param flowDefNodeIdFlowDefRoleDynObjMap K：流程节点Id V：流程定义
     * @param flowDefNodeIdFlowDefNodeDynObjMap K：流程节点Id V：流程定义DynamicObject
     * @return 返回组装完毕的Key
     */
    private static String getCombineKey(Long activityId, Long nodeTypeId, Long fieldId, Long flowNodeId,
            AreaCollBO areaCollBo, long areaConfId, Map<Long, List<DynamicObject>> flowDefNodeIdFlowDefRoleDynObjMap,
               Map<Long, DynamicObject> flowDefNodeIdFlowDefNodeDynObjMap) {
        // Indicator development reads the role map; performance evaluation reads the node map
        // together with areaCollBo and areaConfId. Both maps are looked up with the same
        // flowNodeId argument.
        StringBuilder stringBuilder = new StringBuilder();
        //定义返回的初始字符串
        String returnData = "";
        //若为结果确认节点
        if (PassessNodeEnum.RESULT_CONFIRMATION.getValue().equals(activityId)) {
            //拼接Key
            returnData = stringBuilder.append(activityId)
                    //拼接“-”符号
                    .append("-")
                    //拼接节点类型参数0
                    .append(0)
                    //拼接“-”符号
                    .append("-")
                    //拼接节点参数设置
                    .append(NodeParameterEnum.EMPLOYEE_CONFIRMATION.getValue())
                    //拼接“-”符号
                    .append("-")
                    //拼接字段Id
                    .append(fieldId).toString();
            //若为完成前检查节点
        } else if (PassessNodeEnum.COMPLETE_CHECK.getValue().equals(activityId)) {
            //拼接Key
            returnData = stringBuilder.append(activityId)
                    //拼接“-”符号
                    .append("-")
                    //拼接节点类型参数0
                    .append(0)
                    //拼接“-”符号
                    .append("-")
                    //拼接节点参数设置
                    .append(NodeParameterEnum.FINISH_EVALUATION.getValue())
                    //拼接“-”符号
                    .append("-")
                    //拼接字段Id
                    .append(fieldId).toString();
            //若为指标开发节点
        } else if (PassessNodeEnum.INDICATOR_DEVELOPMENT.getValue().equals(activityId)) {
            //拼接Key
            returnData = getIndicatorDevelopmentKey(activityId, nodeTypeId, fieldId, flowNodeId, stringBuilder,flowDefNodeIdFlowDefRoleDynObjMap);
            //若为绩效评估节点
        } else if (PassessNodeEnum.PERFORMANCE_EVALUATION.getValue().equals(activityId)) {
            //拼接Key
            returnData = getPerformanceEvaluationKey(activityId, nodeTypeId, fieldId, stringBuilder, flowNodeId,areaCollBo,areaConfId,flowDefNodeIdFlowDefNodeDynObjMap);
        } else {
            //拼接Key
            returnData = stringBuilder.append(activityId)
                    //拼接“-”符号
                    .append("-")
                    //拼接节点类型
                    .append(nodeTypeId)
                    //拼接“-”符号
                    .append("-")
                    //拼接默认节点参数设置
                    .append(NodeParameterEnum.DEFAULT.getValue())
                    //拼接“-”符号
                    .append("-")
                    //拼接字段Id
                    .append(fieldId).toString();
        }
        //返回组装完毕的Key
        return returnData;
    }

    /**
     * 拼接组合Key
     * @param activityId 活动节点Id
     * @param nodeTypeId 节点类型Id
     * @param fieldId 字段Id
     * @param stringBuilder 拼接工具
     * @param flowNodeId 流程节点Id
     * @param areaCollBO 显隐设置BO
     * @param areaConfId 区间配置Id
     * @return 返回组合完毕后的Key
     */
    private static String getPerformanceEvaluationKey(Long activityId, Long nodeTypeId, Long fieldId, StringBuilder stringBuilder, Long flowNodeId, AreaCollBO areaCollBO, long areaConfId) {
        // Performance-evaluation key with area configuration. For an evaluation node whose flow
        // definition node has crossscore set, the parameter becomes CROSS_VALIDATION, and it is
        // emptied if the plus/minus entry with id areaConfId exists with iscrossscore false. For a
        // batch-adjust node the three summary fields are swapped for their adjust counterparts.
        // Any other node type keeps DEFAULT and the original field id. The flow definition node is
        // fetched through the service on every call.
        String returnData = "";
        //定义默认nodeParamter
        String nodeParameter = NodeParameterEnum.DEFAULT.getValue();
        //若为绩效评估节点
        if (NodeTypeEnum.EVALUATION.getValue().equals(nodeTypeId)) {
            //获取流程定义节点
            DynamicObject flowDefNode = new FlowDefNodeEntityService().getFlowDefNode(flowNodeId);
            // A missing flow definition node leaves DEFAULT in place, and then no area
            // configuration is read at all. The null test has to stay ahead of getBoolean.
            if (flowDefNode != null && flowDefNode.getBoolean("crossscore")) {
                // Set first and only possibly cleared below, so an interval with no matching
                // plus/minus entry keeps CROSS_VALIDATION.
                nodeParameter = NodeParameterEnum.CROSS_VALIDATION.getValue();
                //直接获取该区间配置的元素
                //获取本次打分字段在加扣分配置下的配置  若没有忽略此条数据
                Map<Long, DynamicObject> plusMinusIdDynObjMap = Arrays.stream(areaCollBO.getPlusCollection())
                        .collect(Collectors.toMap(plusMinusDynObj -> plusMinusDynObj.getLong("id"),
                                plusMinusDynObj -> plusMinusDynObj));
                //根据分数字段配置Id获取配置
                DynamicObject plusMinusDynObj = plusMinusIdDynObjMap.get(areaConfId);
                //若存在该配置
                if (plusMinusDynObj != null) {
                    //获取是否允许交叉分值标识记为是否存在交叉线
                    boolean crossScore = plusMinusDynObj.getBoolean("iscrossscore");
                    //若不存在交叉线
                    if (!crossScore) {
                        //置空nodeParameter
                        nodeParameter = "";
                    }
                }
            }
        //若为线上批量调整节点
        } else if (NodeTypeEnum.BATCH_ADJUST.getValue().equals(nodeTypeId)) {
            //若字段为员工加权平均总分
            if (AllFieldEnum.SUM_OSE.getValue().equals(fieldId)) {
                //加权平均总分替换为加权平均调整分值
                fieldId = AllFieldEnum.SUM_ADJUSTSCORE.getValue();
            }
            //若字段为员工加权平均总分等级
            if (AllFieldEnum.SUM_OLE.getValue().equals(fieldId)) {
                //加权平均总分等级替换为加权平均调整总评等级
                fieldId = AllFieldEnum.SUM_ADJUSTRANK.getValue();
            }
            //若字段为员工加权平均评语
            if (AllFieldEnum.SUM_EVAL.getValue().equals(fieldId)) {
                //加权平均评语替换为加权平均总评调整评语
                fieldId = AllFieldEnum.SUM_ADJUSTSDESC.getValue();
            }
        }
        // Writes into the caller's empty builder. With an empty parameter the key has two adjacent
        // dashes, e.g. A-N--F, which differs from both the default key and the cross-validation
        // key. Because fieldId may have been replaced above, a batch-adjust key for SUM_OSE
        // carries SUM_ADJUSTSCORE's value.
        returnData = stringBuilder.append(activityId)
                //拼接“-”符号
                .append("-")
                //拼接节点类型Id
                .append(nodeTypeId)
                //拼接“-”符号
                .append("-")
                //拼接节点参数设置
                .append(nodeParameter)
                //拼接“-”符号
                .append("-")
                //拼接字段Id
                .append(fieldId).toString();
        return returnData;
    }

    /**
     * 拼接组合Key
     * @param activityId 活动节点Id
     * @param nodeTypeId 节点类型Id
     * @param fieldId 字段Id
     * @param stringBuilder 拼接工具
     * @param flowNodeId 流程节点Id
     * @param areaCollBO 显隐设置BO
     * @param areaConfId 区间配置Id
     * @param flowNodeIdDynObjMap K：流程节点Id V:流程定义的DynamicObject对象
     * @return 返回组合完毕后的Key
     */
    private static String getPerformanceEvaluationKey(Long activityId, Long nodeTypeId, Long fieldId, StringBuilder stringBuilder, Long flowNodeId, AreaCollBO areaCollBO, long areaConfId,
            Map<Long, DynamicObject> flowNodeIdDynObjMap) {
        // Same rules as the service-based area variant, except the flow definition node comes from
        // flowNodeIdDynObjMap. That map must be non-null when nodeTypeId is the evaluation type;
        // other node types never read it.
        String returnData = "";
        //定义默认nodeParamter
        String nodeParameter = NodeParameterEnum.DEFAULT.getValue();
        //若为绩效评估节点
        if (NodeTypeEnum.EVALUATION.getValue().equals(nodeTypeId)) {
            //获取流程定义节点
            DynamicObject flowDefNode = flowNodeIdDynObjMap.get(flowNodeId);
            // A flow node id absent from the map behaves like a missing definition node: the
            // parameter stays DEFAULT and areaCollBO is not touched.
            if (flowDefNode != null && flowDefNode.getBoolean("crossscore")) {
                // Provisional value; the interval check below can only clear it to empty, never
                // restore DEFAULT.
                nodeParameter = NodeParameterEnum.CROSS_VALIDATION.getValue();
                //直接获取该区间配置的元素
                //获取本次打分字段在加扣分配置下的配置  若没有忽略此条数据
                Map<Long, DynamicObject> plusMinusIdDynObjMap = Arrays.stream(areaCollBO.getPlusCollection())
                        .collect(Collectors.toMap(plusMinusDynObj -> plusMinusDynObj.getLong("id"),
                                plusMinusDynObj -> plusMinusDynObj));
                // The id map is rebuilt from getPlusCollection on every call. Collectors.toMap
                // throws IllegalStateException if two entries share an id, and Arrays.stream needs
                // a non-null array. The primitive areaConfId is boxed to Long for the lookup.
                DynamicObject plusMinusDynObj = plusMinusIdDynObjMap.get(areaConfId);
                // No plus/minus entry for this interval: CROSS_VALIDATION stays.
                if (plusMinusDynObj != null) {
                    //若不存在交叉线
                    boolean crossScore = plusMinusDynObj.getBoolean("iscrossscore");
                    // Only a false flag clears the parameter; a true flag keeps cross-validation.
                    if (!crossScore) {
                        // Gives a key like A-N--F, which only matches entries built with the same
                        // empty parameter.
                        nodeParameter = "";
                    }
                }
            }
            //若为线上批量调整:员工加权平均总分/加权平均总分等级/加权平均总评评语
        } else if (NodeTypeEnum.BATCH_ADJUST.getValue().equals(nodeTypeId)) {
            // Three separate ifs rather than an else chain, so each test sees the fieldId left by
            // the one before. A field that is none of the three summary fields passes through
            // unchanged.
            if (AllFieldEnum.SUM_OSE.getValue().equals(fieldId)) {
                // The weighted average total score is keyed under the adjust-score field id at
                // batch-adjust nodes.
                fieldId = AllFieldEnum.SUM_ADJUSTSCORE.getValue();
            }
            // The weighted average rank is keyed under the adjust-rank field id.
            if (AllFieldEnum.SUM_OLE.getValue().equals(fieldId)) {
                fieldId = AllFieldEnum.SUM_ADJUSTRANK.getValue();
            }
            // The weighted average comment is keyed under the adjust-comment field id.
            if (AllFieldEnum.SUM_EVAL.getValue().equals(fieldId)) {
                fieldId = AllFieldEnum.SUM_ADJUSTSDESC.getValue();
            }
        }
        // Same four-part layout as the service variant. Given the same node data, both produce the
        // same key.
        returnData = stringBuilder.append(activityId)
                //拼接“-”符号
                .append("-")
                //拼接节点类型Id
                .append(nodeTypeId)
                //拼接“-”符号
                .append("-")
                //拼接节点参数设置
                .append(nodeParameter)
                //拼接“-”符号
                .append("-")
                //拼接字段Id
                .append(fieldId).toString();
        return returnData;
    }

    /**
     * 拼接组合Key
     * @param activityId 活动节点Id
     * @param nodeTypeId 节点类型Id
     * @param fieldId 字段Id
     * @param stringBuilder 拼接工具
     * @param flowNodeId 流程节点Id
     * @return 拼接完毕后的Key
     */
    private static String getPerformaceEvaluationKey(Long activityId, Long nodeTypeId, Long fieldId, StringBuilder stringBuilder, Long flowNodeId) {
        // Performance-evaluation key without maps or area configuration. Cross-score on the flow
        // definition node gives CROSS_VALIDATION with no interval override; batch-adjust nodes
        // remap the three summary fields; other node types keep DEFAULT.
        String returnData = "";
        //定义默认节点参数设置nodeParamter
        String nodeParamter = NodeParameterEnum.DEFAULT.getValue();
        //若为绩效评估节点
        if (NodeTypeEnum.EVALUATION.getValue().equals(nodeTypeId)) {
            // One service call per key; callers building many keys can use the map overload to
            // avoid repeating this lookup.
            DynamicObject flowDefNode = new FlowDefNodeEntityService().getFlowDefNode(flowNodeId);
            // A null node or a false crossscore flag leaves DEFAULT.
            if (flowDefNode != null && flowDefNode.getBoolean("crossscore")) {
                // Unlike in the area variants, nothing later can clear this value.
                nodeParamter = NodeParameterEnum.CROSS_VALIDATION.getValue();
            }
        } else if (NodeTypeEnum.BATCH_ADJUST.getValue().equals(nodeTypeId)) {
            //若为线上调整节点的系统汇总(system summary)
            //若字段为汇总加权平均总分
            if (AllFieldEnum.SUM_OSE.getValue().equals(fieldId)) {
                //表示替换字段Id为汇总调整加权平均总分
                fieldId = AllFieldEnum.SUM_ADJUSTSCORE.getValue();
            }
            //若字段为汇总加权平均总分等级
            if (AllFieldEnum.SUM_OLE.getValue().equals(fieldId)) {
                //表示替换汇总字段为汇总调整加权平均总分等级
                fieldId = AllFieldEnum.SUM_ADJUSTRANK.getValue();
            }
            //若字段为汇总加权平均评语
            if (AllFieldEnum.SUM_EVAL.getValue().equals(fieldId)) {
                //表示替换汇总字段为汇总调整加权平均评语
                fieldId = AllFieldEnum.SUM_ADJUSTSDESC.getValue();
            }
        }
        // Example: an evaluation node N with cross-score at activity A and field F gives A-N-C-F,
        // with C being CROSS_VALIDATION's value; without cross-score it gives A-N-D-F.
        returnData = stringBuilder.append(activityId).append("-")
                //拼接节点类型Id
                .append(nodeTypeId)
                //拼接“-”符号
                .append("-")
                //拼接节点参数设置type
                .append(nodeParamter)
                //拼接“-”符号
                .append("-")
                //拼接字段
                .append(fieldId).toString();
        return returnData;
    }

    /**
     * 拼接组合Key
     * @param activityId 活动节点Id
     * @param nodeTypeId  节点类型Id
     * @param fieldId  字段Id
     * @param stringBuilder 拼接工具
     * @param flowNodeId  流程节点Id
     * @param flowNodeIdDynObjMap K：流程节点Id V:流程定义的DynamicObject对象
     * @return 组合Key
     */
    private static String getPerformaceEvaluationKey(Long activityId, Long nodeTypeId, Long fieldId, StringBuilder stringBuilder, Long flowNodeId,
            Map<Long, DynamicObject> flowNodeIdDynObjMap) {
        // Map-based form of the previous helper. flowNodeIdDynObjMap must be non-null when
        // nodeTypeId is the evaluation type; the batch-adjust and other branches never read it.
        String returnData = "";
        //定义默认节点参数设置nodeParamter
        String nodeParamter = NodeParameterEnum.DEFAULT.getValue();
        //若为绩效评估节点
        if (NodeTypeEnum.EVALUATION.getValue().equals(nodeTypeId)) {
            // An id absent from the map yields null, which keeps DEFAULT.
            DynamicObject flowDefNode = flowNodeIdDynObjMap.get(flowNodeId);
            if (flowDefNode != null && flowDefNode.getBoolean("crossscore")) {
                nodeParamter = NodeParameterEnum.CROSS_VALIDATION.getValue();
            }
        } else if (NodeTypeEnum.BATCH_ADJUST.getValue().equals(nodeTypeId)) {
            //若为线上调整节点的系统汇总(system summary)
            //若字段为汇总加权平均总分
            if (AllFieldEnum.SUM_OSE.getValue().equals(fieldId)) {
                //表示替换字段Id为汇总调整加权平均总分
                fieldId = AllFieldEnum.SUM_ADJUSTSCORE.getValue();
            }
            //若字段为汇总加权平均总分等级
            if (AllFieldEnum.SUM_OLE.getValue().equals(fieldId)) {
                //表示替换汇总字段为汇总调整加权平均总分等级
                fieldId = AllFieldEnum.SUM_ADJUSTRANK.getValue();
            }
            //若字段为汇总加权平均评语
            if (AllFieldEnum.SUM_EVAL.getValue().equals(fieldId)) {
                //表示替换汇总字段为汇总调整加权平均评语
                fieldId = AllFieldEnum.SUM_ADJUSTSDESC.getValue();
            }
        }
        // Equals the service variant's key whenever the map holds the node the service would
        // return for flowNodeId.
        returnData = stringBuilder.append(activityId).append("-")
                //拼接节点类型Id
                .append(nodeTypeId)
                //拼接“-”符号
                .append("-")
                //拼接节点参数设置type
                .append(nodeParamter)
                //拼接“-”符号
                .append("-")
                //拼接字段
                .append(fieldId).toString();
        return returnData;
    }

    /**
     * 拼接组合Key
     * @param activityId 活动节点Id
     * @param nodeTypeId 节点类型Id
     * @param fieldId 字段Id
     * @param flowNodeId 流程节点Id
     * @param stringBuilder 拼接工具
     * @return 组合完毕后的Key
     */
    private static String getIndicatorDevelopmentKey(Long activityId, Long nodeTypeId, Long fieldId, Long flowNodeId, StringBuilder stringBuilder) {
        // Indicator-development key. Only the AUDIT_FORMULATE node type derives a parameter, and
        // for it the result is always one of the two approver values, never DEFAULT. Every other
        // node type keeps DEFAULT.
        String returnData = "";
        //定义默认nodeParameter
        String nodeParameter = NodeParameterEnum.DEFAULT.getValue();
        //若为评审制定节点
        if (NodeTypeEnum.AUDIT_FORMULATE.getValue().equals(nodeTypeId)) {
            //获取流程定义节点下的流程定义角色
            DynamicObject[] defRoleByDefNodeId = new FlowDefRoleEntityService().getDefRoleByDefNodeId(flowNodeId);
            // Only the first role returned is consulted. A null or empty array falls to
            // APPROVER_CAN_NOT_EDIT, and the checks are ordered so that index 0 is read only when
            // an element exists.
            if (defRoleByDefNodeId != null && defRoleByDefNodeId.length > 0 && defRoleByDefNodeId[0].getBoolean("reviewercanedit")) {
                //如果审批人可以编辑,设置nodeParameter为可编辑
                nodeParameter = NodeParameterEnum.APPROVER_CAN_EDIT.getValue();
                //审批人不能编辑
            } else {
                //设置nodeParameter为不可编辑
                nodeParameter = NodeParameterEnum.APPROVER_CAN_NOT_EDIT.getValue();
            }
        }
        // Example: an AUDIT_FORMULATE node N at activity A with field F, whose first role has
        // reviewercanedit true, gives A-N-E-F, with E being APPROVER_CAN_EDIT's value.
        returnData = stringBuilder.append(activityId).append("-")
                //拼接节点类型Id
                .append(nodeTypeId)
                //拼接“-”符号
                .append("-")
                //拼接节点参数设置参数
                .append(nodeParameter).append("-")
                //拼接字段Id
                .append(fieldId).toString();
        return returnData;
    }

    /**
     * 拼接组合Key
     * @param activityId 活动节点Id
     * @param nodeTypeId 节点类型Id
     * @param fieldId 字段Id
     * @param flowNodeId 流程节点Id
     * @param stringBuilder 拼接工具
     * @param flowDefNodeIdFlowDefRoleDynObjMap key：流程节点Id,value:流程定义List<DynamicObject>
     * @return 组合完毕后的Key
     */
    private static String getIndicatorDevelopmentKey(Long activityId, Long nodeTypeId, Long fieldId, Long flowNodeId,
            StringBuilder stringBuilder, Map<Long, List<DynamicObject>> flowDefNodeIdFlowDefRoleDynObjMap) {
        // Map-based form of the previous helper; the role map must be non-null when nodeTypeId is
        // AUDIT_FORMULATE, and is never read otherwise.
        String returnData = "";
        //定义默认nodeParameter
        String nodeParameter = NodeParameterEnum.DEFAULT.getValue();
        //若为评审制定节点
        if (NodeTypeEnum.AUDIT_FORMULATE.getValue().equals(nodeTypeId)) {
            //获取流程定义节点下的流程定义角色
            List<DynamicObject> defRoleDynObjList = flowDefNodeIdFlowDefRoleDynObjMap.get(flowNodeId);
            // Again only the first list element counts. An empty list, a null first element or a
            // false flag all select APPROVER_CAN_NOT_EDIT, so role order in the list decides the
            // result.
            if (HRCollUtil.isNotEmpty(defRoleDynObjList) && defRoleDynObjList.get(0) != null && defRoleDynObjList.get(0).getBoolean("reviewercanedit")) {
                //如果审批人可以编辑,设置nodeParameter为可编辑
                nodeParameter = NodeParameterEnum.APPROVER_CAN_EDIT.getValue();
                //审批人不能编辑
            } else {
                //设置nodeParameter为不可编辑
                nodeParameter = NodeParameterEnum.APPROVER_CAN_NOT_EDIT.getValue();
            }
        }
        // Gives the same key as the service variant when the list's first role matches the first
        // role the service would return.
        returnData = stringBuilder.append(activityId).append("-")
                //拼接节点类型Id
                .append(nodeTypeId)
                //拼接“-”符号
                .append("-")
                //拼接节点参数设置参数
                .append(nodeParameter).append("-")
                //拼接字段Id
                .append(fieldId).toString();
        return returnData;
    }
}
