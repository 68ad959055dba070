/*
 * Domain service for calibration-group members: it reads, counts and saves group-object rows
 * through CalibGroupObjEntityService, and also reads groups, performance levels, distribution
 * rules, workflow tasks and calibration records. The main path is getNorDisColValue. It loads
 * groups with their distribution rules, then uses getGrpupPerfLevelMap, getGroupIdCountClopMap
 * (built on getGroupTaskIdMap) and a per-group member count to build a planned text, an actual
 * text and a conform verdict for each group. Most other methods are independent queries or saves
 * that create a new entity service per call, so the class keeps no state of its own. Several
 * queries leave out members whose calibactobj.status is RETURNED.
 */
package kd.opmc.epa.business.domain.calibration.service;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.property.ComboProp;
import kd.bos.form.field.ComboItem;
import kd.bos.orm.query.QFilter;
import kd.bos.util.CollectionUtils;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.opmc.epa.business.ServiceFactory;
import kd.opmc.epa.business.domain.activitymanage.entityservice.ActivityObjRecordEntityService;
import kd.opmc.epa.business.domain.activitymanage.enums.ScalaTypeEnum;
import kd.opmc.epa.business.domain.calibration.entity.CalibGroupObjOCResultBo;
import kd.opmc.epa.business.domain.calibration.entity.CalibNorDisRuleBO;
import kd.opmc.epa.business.domain.calibration.entity.CalibNorDisRuleColValBO;
import kd.opmc.epa.business.domain.calibration.entity.EvalObjCalibrateDataBO;
import kd.opmc.epa.business.domain.calibration.entityservice.CalibGroupEntityService;
import kd.opmc.epa.business.domain.calibration.entityservice.CalibGroupObjEntityService;
import kd.opmc.epa.business.domain.calibration.entityservice.CalibRecordEntityService;
import kd.opmc.epa.business.domain.calibration.enums.CalibActObjStatusEnum;
import kd.opmc.epa.business.domain.calibration.enums.CalibGroupConformToEnum;
import kd.opmc.epa.business.domain.calibration.enums.ExpTypeEnum;
import kd.opmc.epa.business.domain.calibration.enums.OperatorEnum;
import kd.opmc.epa.business.domain.calibration.service.helper.CalibGroupNordisRuleHelper;
import kd.opmc.epa.common.enums.calibration.CalibDivideTypeEnum;
import kd.opmc.pbs.business.domain.nordisrule.entityservice.NordisRuleEntityService;
import kd.opmc.pbs.business.domain.perfcecycle.entityservice.PerfLevelEntityService;
import kd.opmc.pbs.business.domain.workflow.entityservice.FlowRuNodeEntityService;
import kd.opmc.pbs.business.domain.workflow.entityservice.FlowRuTaskEntityService;
import kd.opmc.pbs.business.domain.workflow.enums.FlowRuNodeStatusEnum;
import kd.opmc.pbs.business.domain.workflow.enums.FlowRuProcStatusEnum;
import kd.opmc.pbs.business.domain.workflow.enums.FlowRuTaskStatusEnum;

/**
 * @Description 校准组对象域服务
 */
public class CalibGroupObjDomainService {
    /**
     * Gets the instance from ServiceFactory instead of constructing one, so callers share whatever
     * lifecycle the factory gives.
     */
    public static CalibGroupObjDomainService getInstance() {
        return ServiceFactory.getService(CalibGroupObjDomainService.class);
    }
    /**
     * 查询被评估人在其它校准组的校准组名称
     *
     * @param evalObjIds       被评估人ids
     * @param activityId       校准被评估人所在校准活动id
     * @param notInCalibGroupId 不需要的组id
     * @return 被评估人在所有校准中的组名
     */
    public Map<Long, String> getCaliObjGroupNames(List<Long> evalObjIds, Long activityId, Long notInCalibGroupId) {
        // Builds one display string per evaluated object: each of its other group ids becomes
        // "name（status label）", and the strings are joined with ';'. For example, groups 7 and 9
        // give "n7（s7）;n9（s9）".
        Map<Long, String> resultMap = new HashMap<>(16);
        CalibGroupObjEntityService calibGroupObjEntityService = new CalibGroupObjEntityService();
        // Maps each evaluated object id to the ids of its groups in the activity, leaving out
        // notInCalibGroupId. A null map yields an empty result.
        Map<Long, Set<Long>> actEvalGroupIdMap = calibGroupObjEntityService.getActEvalCaliObjGroupIds
                (evalObjIds, activityId, notInCalibGroupId);
        if (actEvalGroupIdMap != null) {
            Collection<Set<Long>> values = actEvalGroupIdMap.values();
            // Flattens every object's group ids into one list, so all group names are fetched in a
            // single query rather than one query per object.
            List<Long> groupIdList = new ArrayList<>(10);
            for (Set<Long> value : values) {
                if (value != null) {
                    groupIdList.addAll(value);
                }
            }
            QFilter filter = new QFilter("id", "in", groupIdList);
            DynamicObject[] groupDys = (new CalibGroupEntityService()).query("id,name,datastatus", new QFilter[]{filter});
            Map<Long, String> groupIdStrMap = new HashMap<>(16);
            if (groupDys != null) {
                for (DynamicObject groupDy : groupDys) {
                    if (groupDy != null) {
                        long id = groupDy.getLong("id");
                        String name = groupDy.getString("name");
                        // datastatus is a combo field, so its stored value is turned into the item
                        // label by getEnumName before it is shown in brackets.
                        String dataStatus = getEnumName(groupDy,"datastatus");
                        String showName = name + "（" + dataStatus + "）";
                        groupIdStrMap.put(id, showName);
                    }
                }
            }
            Iterator<Map.Entry<Long, Set<Long>>> iterator = actEvalGroupIdMap.entrySet().iterator();
            while (iterator.hasNext()) {
                Map.Entry<Long, Set<Long>> next = iterator.next();
                if (next == null) {
                    continue;
                }
                Long actEvalObjId = next.getKey();
                StringBuilder builder = new StringBuilder();
                Set<Long> groupIdSet = next.getValue();
                if (groupIdSet != null) {
                    for (Long groupId : groupIdSet) {
                        if (groupId == null) {
                            continue;
                        }
                        String showName = groupIdStrMap.get(groupId);
                        // Each name is prefixed with ';', which leaves exactly one leading
                        // separator for the substring below to strip.
                        builder.append(";").append(showName);
                    }
                }
                String showStr = builder.toString();
                // An object whose set is null or holds only null ids keeps an empty string. The
                // substring runs only when something was appended.
                if (!HRStringUtils.isBlank(showStr)) {
                    showStr = showStr.substring(1);
                }
                resultMap.put(actEvalObjId, showStr);
            }
        }
        return resultMap;
    }

    /**
     * 查询被评估人在其它校准组的校准组ID列表
     * @param evalObjIds 被评估人ID
     * @param activityId 校准被评估人所在校准活动id
     * @param notInCalibGroupId 不需要的组id
     * @return 返回人员对应组ID列表
     */
    public Map<Long, List<Long>> getCaliObjGroupIds(List<Long> evalObjIds, Long activityId, Long notInCalibGroupId){
        // Same lookup as getCaliObjGroupNames, but it returns the raw group id lists per object
        // without loading names.
        return new CalibGroupObjEntityService().getActObjCaliObjGroups(evalObjIds, activityId, notInCalibGroupId);
    }

    /**
     * 以中文展示下拉框的结果
     * @param dynamicObject 动态对象
     * @param fieldKey 字段key
     * @return 中文展示结果
     */
    private String getEnumName(DynamicObject dynamicObject,String fieldKey){
        // Turns a combo value into its item label. A value containing commas is treated as a
        // multi-select and each part is mapped separately. For example, "a,b" becomes
        // "labelA,labelB", and parts with a blank label are dropped.
        String labelValue = dynamicObject.getString(fieldKey);
        DataEntityPropertyCollection properties = dynamicObject.getDataEntityType().getProperties();
        // The cast assumes fieldKey names a combo property on this entity type.
        ComboProp comboUnitProp = (ComboProp)properties.get(fieldKey);
        if(labelValue !=null && labelValue.contains(",")){
            String[] splitVal =labelValue.split(",");
            StringBuilder builder = new StringBuilder();
            for(String val : splitVal){
                String labelName = comboUnitProp.getItemByName(val);
                if(!HRStringUtils.isBlank(labelName)){
                    builder.append(",").append(labelName);
                }
            }
            String nameStr = builder.toString();
            String returnStr = nameStr;
            if(!HRStringUtils.isBlank(nameStr)){
                // Removes the leading ',' that each appended label carries. If no part had a
                // label, the blank string is returned unchanged.
                returnStr = nameStr.substring(1, nameStr.length());
            }
            return returnStr;
        }else{
            // A single value, including null, is passed straight to the combo lookup.
            return comboUnitProp.getItemByName(labelValue);
        }
    }

    /**
     * 统计校准组下的校准对象数
     *
     * @param calibGroupId 校准组id
     * @return 校准组下的校准对象数
     */
    public int getObjCountByGroup(Long calibGroupId) {
        // Counts all member rows of one group, as computed by the entity service.
        return new CalibGroupObjEntityService().getObjCountByGroup(calibGroupId);
    }
    /**
     * 统计校准组下的校准对象数
     *
     * @param calibGroupId 校准组id
     * @return 校准组下的校准对象数
     */
    public int getObjCountWithoutQuit(Long calibGroupId) {
        // Count variant that the entity service computes without quit members, by its name. The
        // filtering itself happens there.
        return new CalibGroupObjEntityService().getObjCountWithoutQuit(calibGroupId);
    }
    /**
     * 统计校准组列表中的每个组的校准准对象数（未实现）
     *
     * @param calibGroupIdList 校准组id组成的集合
     * @return 始终为 null
     */
    public Map<Long, DynamicObject[]> getObjCountMapByGroup(List<Long> calibGroupIdList) {

        return null;
    }


    /**===================================校准组列表相关===================================**/

    /**
     * 计算校准组对应的人数
     *
     * @param groupids 校准组ID
     * @return 校准组对应的人数
     */
    public Map<Long, List<DynamicObject>> queryPersonCountByGroupid(List<Long> groupids) {
        // Groups member rows by group id, leaving out members whose activity object status is
        // RETURNED. Callers take the list size as the head count.
        QFilter groupFilter = new QFilter("calibgroup", "in", groupids);
        groupFilter = groupFilter.and(new QFilter("calibactobj.status", "!=", CalibActObjStatusEnum.RETURNED.getValue()));
        //退回的校准人员不计入校准组人数
        DynamicObject[] objgroups = new CalibGroupObjEntityService().query("id,calibgroup,actevalobj,actevalobj.id,actevalobj.calibstatus,actevalobj.person.name,actevalobj.person.number", new QFilter[]{groupFilter});
        // Collectors.groupingBy only creates keys for groups that have at least one row, so a
        // group with no countable members is absent rather than mapped to an empty list.
        Map<Long,List<DynamicObject>> calibgroup = Stream.of(objgroups).collect(Collectors.groupingBy(objgroup->objgroup.getLong("calibgroup.id")));
        return calibgroup;
    }
    /**============================校准组-学员列表相关===================================**/

    /**
     * 查询校准组对象
     *
     * @param selectProperties 查询属性
     * @param filters          过滤条件
     * @return 校准组对象
     */
    public DynamicObject[] query(String selectProperties, QFilter[] filters) {
        // Pass-through query. The selected fields and filters come from the caller unchanged.
        return new CalibGroupObjEntityService().query(selectProperties, filters);
    }

    /**
     * 查询校准组对象（排除已退回的）
     * @param groupId 校准组id
     * @return 校准组学员对象列表
     */
    public DynamicObject[] queryCalibGroupObjById(Long groupId) {
        // Loads the full member rows for one group. The field list covers the original (oc*) and
        // calibrated (c*) score, level, score system and null-flag fields used by the member list.
        QFilter calibGroupObjFilter = new QFilter("calibgroup.id", "=", groupId);
        // Chains a status condition onto the group filter so RETURNED members are left out.
        calibGroupObjFilter.and(new QFilter("calibactobj.status", "!=", CalibActObjStatusEnum.RETURNED.getValue()));
        return new CalibGroupObjEntityService()
                .query(
                        "actevalobj," +
                                "actevalobj.activity.id, " +
                                "calibgroup, " +
                                "person, " +
                                "employee, " +
                                "perffilev, " +
                                "empposrel, " +
                                "affiliateadminorg, " +
                                "perffile, " +
                                "calibactobj, " +
                                "calibactivity, " +
                                "description, " +
                                "ocsop, " +
                                "oclop, " +
                                "ocsopscoresystem, " +
                                "ocsoplevel, " +
                                "csop, " +
                                "clop, " +
                                "ocsopisnull, " +
                                "csopisnull, " +
                                "csopscoresystem, " +
                                "csoplevel",
                        new QFilter[]{ calibGroupObjFilter });
    }
    /**
     * Multi-group overload with the same field list. Unlike the single-id version it adds no
     * status condition, so RETURNED members are included.
     */
    public DynamicObject[] queryCalibGroupObjById(List<Long> calibGroupIds) {
        QFilter calibGroupObjFilter = new QFilter("calibgroup.id", "in", calibGroupIds);
        return new CalibGroupObjEntityService()
                .query(
                        "actevalobj," +
                                "actevalobj.activity.id, " +
                                "calibgroup, " +
                                "person, " +
                                "employee, " +
                                "perffilev, " +
                                "empposrel, " +
                                "affiliateadminorg, " +
                                "perffile, " +
                                "calibactobj, " +
                                "calibactivity, " +
                                "description, " +
                                "ocsop, " +
                                "oclop, " +
                                "ocsopscoresystem, " +
                                "ocsoplevel, " +
                                "csop, " +
                                "clop, " +
                                "ocsopisnull, " +
                                "csopisnull, " +
                                "csopscoresystem, " +
                                "csoplevel",
                        new QFilter[]{ calibGroupObjFilter });
    }
    /**
     * 保存校准组学员列表
     *
     * @param dynamicObjects 学员列表
     */
    public void saveCalibGroupObjs(DynamicObject[] dynamicObjects) {
        // Saves the given member rows as one batch through the entity service.
        new CalibGroupObjEntityService().save(dynamicObjects);
    }

    /**============================备注===================================**/

    /**
     * 保存校准组学员修改
     *
     * @param dynamicObjects 不为空的动态对象
     */
    public void saveCalibGroupObj(DynamicObject dynamicObjects) {
        // The argument is a wrapper row. Its calibgroupobj reference receives the wrapper's
        // description, and only that referenced member is saved.
        DynamicObject calibGroupObj = dynamicObjects.getDynamicObject("calibgroupobj");
        String description = dynamicObjects.getString("description");
        calibGroupObj.set("description", description);
        new CalibGroupObjEntityService().saveOne(calibGroupObj);
    }

    /**
     * 查询强制分布规则配置
     *
     * @param disRuleId 强制分布规则id
     * @return 强制分布规则配置 list
     */
    public List<CalibNorDisRuleBO> queryNorDisRuleEntryData(Long disRuleId) {
        // Expands a distribution rule into one CalibNorDisRuleBO per ratio rule entry across all
        // of its org-performance entries. Each BO carries the comparison type, the two numbers and
        // operators, a "+"-joined level name text and the matching level seq list.
        List<CalibNorDisRuleBO> norDistRuleList = new ArrayList<>(10);
        QFilter filter = new QFilter("id", "=", disRuleId);
        // The rule is assumed to exist. Its indperflevel supplies the level names that scorelevels
        // refers to.
        DynamicObject norDisRule = new NordisRuleEntityService().loadDynamicObject(filter);
        Long indPerfLevelId = norDisRule.getLong("indperflevel.id");
        QFilter perfLevelFilter = new QFilter("id", "=", indPerfLevelId);
        DynamicObject perfLevel = new PerfLevelEntityService().loadDynamicObject(perfLevelFilter);
        // If the performance level cannot be loaded, no entries are processed and an empty list is
        // returned.
        if (!HRObjectUtils.isEmpty(perfLevel)) {
            DynamicObjectCollection perfLevelEntry = perfLevel.getDynamicObjectCollection("entryentity");
            // Maps level name to seq. When two lines share a name, the merge function keeps the
            // later line's seq.
            Map<String, Integer> indPerfLevelMap = perfLevelEntry.stream().collect(
                    Collectors.toMap(x -> x.getString("levelname"), y -> y.getInt("seq"), (v1, v2) -> v2));
            DynamicObjectCollection orgPerfEntry = norDisRule.getDynamicObjectCollection("orgperfentry");
            if (orgPerfEntry != null && !orgPerfEntry.isEmpty()) {
                for (DynamicObject orgPerfEntryObj : orgPerfEntry) {
                    DynamicObjectCollection ratioRuleEntry = orgPerfEntryObj.
                            getDynamicObjectCollection("ratioruleentry");
                    for (DynamicObject ratioRuleEntryObj : ratioRuleEntry) {
                        //绩效等级和比较类型
                        String scoreLevels = ratioRuleEntryObj.getString("scorelevels");
                        String extType = ratioRuleEntryObj.getString("exptype");
                        //第一个分布数
                        int numOne = ratioRuleEntryObj.getInt("numone");
                        //第二个分布数
                        int numTwo = ratioRuleEntryObj.getInt("numtwo");
                        String opeOne = ratioRuleEntryObj.getString("opeone");
                        //第二个运算符 (小于/小于等于/大于/大于等于/等于)
                        String opeTwo = ratioRuleEntryObj.getString("opetwo");
                        CalibNorDisRuleBO calibNorDisRuleBO = new CalibNorDisRuleBO();
                        calibNorDisRuleBO.setExpType(extType);
                        calibNorDisRuleBO.setNumOne(numOne);
                        calibNorDisRuleBO.setNumTwo(numTwo);
                        calibNorDisRuleBO.setOpeOne(opeOne);
                        calibNorDisRuleBO.setOpeTwo(opeTwo);
                        // Strips one wrapping character from each end of the whole value, then
                        // from each comma-separated element. Any string of length 2 or less
                        // becomes empty, so an unset value gives an empty name list.
                        scoreLevels = trimFirstAndLastChar(scoreLevels);
                        List<Integer> perfLevelSeqList = new ArrayList<>(10);
                        List<String> perfLevelNameList = new ArrayList<>(10);
                        if (scoreLevels.contains(",")) {
                            String[] scoreLevelArr = scoreLevels.split(",");
                            // Every element name is looked up in indPerfLevelMap and unboxed to
                            // int, so each name is expected to be a level of the rule's
                            // performance level. Seq and name lists stay in the same order.
                            if (scoreLevelArr.length >= 2) {
                                for (String scoreLevel : scoreLevelArr) {
                                    scoreLevel = trimFirstAndLastChar(scoreLevel);
                                    int perfLevelSeq = indPerfLevelMap.get(scoreLevel);
                                    perfLevelSeqList.add(perfLevelSeq);
                                    perfLevelNameList.add(scoreLevel);
                                }
                                calibNorDisRuleBO.setScoreLevels(scoreLevels);
                            }
                        } else if (!scoreLevels.isEmpty()) {
                            scoreLevels = trimFirstAndLastChar(scoreLevels);
                            int perfLevelSeq = indPerfLevelMap.get(scoreLevels);
                            perfLevelSeqList.add(perfLevelSeq);
                            perfLevelNameList.add(scoreLevels);
                        }
                        // Overwrites any earlier setScoreLevels with the cleaned names joined by
                        // '+'. For example, two levels n1 and n2 give "n1+n2".
                        String newScoreLevels = perfLevelNameList.stream().collect(Collectors.joining("+"));
                        calibNorDisRuleBO.setScoreLevels(newScoreLevels);
                        calibNorDisRuleBO.setPerfLevelSeqList(perfLevelSeqList);
                        norDistRuleList.add(calibNorDisRuleBO);
                    }
                }
            }
        }
        return norDistRuleList;
    }

    /**
     * 去除首尾符号
     *
     * @param str 处理字符串
     * @return 去除首尾符号后的字符串
     */
    public static String trimFirstAndLastChar(String str) {
        // Removes exactly one character from each end. For example, "abc" becomes "b". Null and
        // strings of length 2 or less return "" instead of throwing.
        if (str != null && str.length() > 2) {
            return str.substring(1, str.length() - 1);
        } else {
            return "";
        }
    }

    /**
     * 查询绩效等级配置
     *
     * @param perfLevelId 绩效等级id
     * @return 等级配置列表
     */
    public List<ComboItem> queryPerfLevelItem(Long perfLevelId) {
        List<ComboItem> comboItems = new ArrayList<>(10);
        // An id of 0 means no level is configured, so an empty list is returned without querying.
        if (perfLevelId == 0) {
            return comboItems;
        }
        DynamicObject perfLevelDy = new PerfLevelEntityService().queryOne(perfLevelId);
        DynamicObjectCollection levelConf = perfLevelDy.getDynamicObjectCollection("entryentity");
        for (DynamicObject level : levelConf) {
            ComboItem comboItem = new ComboItem();
            // Each level line becomes a combo item whose caption is the level name and whose value
            // is its seq as text.
            comboItem.setCaption(new LocaleString(level.getString("levelname")));
            comboItem.setValue(level.getString("seq"));
            comboItems.add(comboItem);
        }
        return comboItems;
    }

    /**
     * 根据被评估人ID查询被评估人最新的校准数据（得分、等级、得分制、等级）
     *
     * @param evalObjIdList 被评估人ID list
     * @return 被评估人校准数据 MAP
     */
    public Map<Long, EvalObjCalibrateDataBO> getEvalObjCalibRecordData(List<Long> evalObjIdList) {
        // Empty input returns an empty map before any query is built.
        if (evalObjIdList == null || evalObjIdList.isEmpty()) {
            return new HashMap<>(16);
        }
        // Keeps only members of groups whose workflow process has FINISHED and whose activity
        // object is not RETURNED. Rows are sorted by the process status-update time, newest first.
        QFilter filter = new QFilter("actevalobj", "in", evalObjIdList);
        filter.and(new QFilter("calibgroup.ruproc.procstatus", "=", FlowRuProcStatusEnum.FINISHED.getCode()));
        filter.and(new QFilter("calibactobj.status", "!=", CalibActObjStatusEnum.RETURNED.getValue()));
        String queryFields = "actevalobj,csop,clop,csopscoresystem,csoplevel,calibactivity.id,calibactivity.name," +
                "calibgroup.id,calibgroup.name,calibgroup.calibway,csopisnull";
        DynamicObject[] groupObjs = new CalibGroupObjEntityService().query(queryFields, new QFilter[]{filter}, "calibgroup.ruproc.updatestatustime desc");
        Map<Long, EvalObjCalibrateDataBO> recordMap = new HashMap<>(16);
        if (groupObjs != null) {
            for (DynamicObject groupObj : groupObjs) {
                if (groupObj != null) {
                    long actEvalobjId = groupObj.getLong("actevalobj.id");
                    // Because of the descending sort, the first row seen per evaluated object is
                    // its latest finished calibration. Later rows for the same id are older and
                    // are skipped.
                    if (recordMap.containsKey(actEvalobjId)) {
                        //由于查询数据已经是根据状态更新的时间降序排所以此处只要第一条校准数据
                        continue;
                    }
                    EvalObjCalibrateDataBO dataBO = new EvalObjCalibrateDataBO();
                    dataBO.setEvalObjId(actEvalobjId);
                    dataBO.setCsop(groupObj.getBigDecimal("csop"));
                    dataBO.setClop(groupObj.getString("clop"));
                    dataBO.setCsopScoreSystemId(groupObj.getLong("csopscoresystem.id"));
                    dataBO.setCsopLevel(groupObj.getLong("csoplevel.id"));
                    dataBO.setCalibactivityId(groupObj.getLong("calibactivity.id"));
                    dataBO.setCalibActivityName(groupObj.getString("calibactivity.name"));
                    dataBO.setCalibGroupId(groupObj.getLong("calibgroup.id"));
                    dataBO.setCalibGroupName(groupObj.getString("calibgroup.name"));
                    dataBO.setCalibactivityDy(groupObj.getDynamicObject("calibactivity"));
                    dataBO.setCalibGroupDy(groupObj.getDynamicObject("calibgroup"));
                    dataBO.setCsopisnull(groupObj.getBoolean("csopisnull"));
                    String calibWay = groupObj.getString("calibgroup.calibway");
                    dataBO.setCalibWay(calibWay);
                    recordMap.put(actEvalobjId, dataBO);
                }
            }
        }
        return recordMap;
    }

    /**
     * 运算符枚举符号
     *
     * @param oper opeone和opetwo这两个符号
     * @return 对应的符号
     */
    private char getOperateSymbol(String oper) {
        // Maps an operator code to the single character shown in the plan text. A code outside the
        // five cases leaves the '\0' initial value.
        OperatorEnum operatorEnum = OperatorEnum.getOperatorEnum(oper);
        char symbol = '\0';
        switch (operatorEnum) {
            case LT:
                symbol = '<';
                break;
            case LTEQ:
                symbol = '≤';
                break;
            case EQ:
                symbol = '=';
                break;
            case GT:
                symbol = '>';
                break;
            case GTEQ:
                symbol = '≥';
                break;
            default:

        }
        return symbol;
    }

    /**
     * 查询（是否符合强制分布）列的值
     *
     * @param calibGroupIdList 校准组ID
     * @return 强制分布-列值
     */
    public List<CalibNorDisRuleColValBO> getNorDisColValue(List<Long> calibGroupIdList) {
        // Null or empty input returns an empty list without querying.
        if (calibGroupIdList == null || calibGroupIdList.isEmpty()) {
            return new ArrayList<>(10);
        }
        QFilter calibGroupFilter = new QFilter("id", "in", calibGroupIdList);
        //"calibactivity.id" 为校准活动ID
        DynamicObject[] groupDys = new CalibGroupEntityService().query("id,name,ruproc,ruproc.id" +
                        ",dividetype,scaletype,dealway,calibway,perflevel,calibactivity.id,datastatus" +
                        ",nordisrule.orgperfentry.ratioruleentry" +
                        ",nordisrule.orgperfentry.ratioruleentry.scorelevels" +
                        ",nordisrule.orgperfentry.ratioruleentry.exptype" +
                        ",nordisrule.orgperfentry.ratioruleentry.numone" +
                        ",nordisrule.orgperfentry.ratioruleentry.opeone" +
                        ",nordisrule.orgperfentry.ratioruleentry.opetwo" +
                        ",nordisrule.orgperfentry.ratioruleentry.numtwo," +
                "nordisruleentry,nordisruleentry.nordisruleentryid,nordisruleentry.numone" +
                        ",nordisruleentry.numtwo,nordisruleentry.personcountone," +
                "nordisruleentry.personcounttwo"
                , new QFilter[]{calibGroupFilter});
        //学员个数Map<校准组,校准组中的学员数>
        Map<Long, Integer> groupObjCountMap = new CalibGroupObjEntityService().countGroupObjByGroup(calibGroupIdList) == null ? new HashMap<>(16) : new CalibGroupObjEntityService().countGroupObjByGroup(calibGroupIdList);
        //Map<绩效等级ID,Map<绩效等级名称,顺序号>>
        Map<Long,Map<String,String>> perfLevelNameSeqMap = getGrpupPerfLevelMap(groupDys);
        //Map<校准组ID,Map<校准等级,人数>>
        Map<Long,Map<String,Long>> groupIdCountClopMap = getGroupIdCountClopMap(groupDys);
        List<CalibNorDisRuleColValBO> resultList = new ArrayList<>(10);
        for (DynamicObject calibGroupObj : groupDys) {
            if (calibGroupObj == null) {
                continue;
            }
            long groupId = calibGroupObj.getLong("id");
            DynamicObject norDisRuleObj = calibGroupObj.getDynamicObject("nordisrule");
            // A group without a distribution rule still gets a result row, with verdict NONE and
            // empty plan and actual texts.
            if(norDisRuleObj == null){
                CalibNorDisRuleColValBO calibNorDisRuleColValBO = new CalibNorDisRuleColValBO();
                calibNorDisRuleColValBO.setCalibGroupId(groupId);
                calibNorDisRuleColValBO.setGroupConformToEnum(CalibGroupConformToEnum.NONE);
                calibNorDisRuleColValBO.setPlanPercent("");
                calibNorDisRuleColValBO.setRealPercent("");
                resultList.add(calibNorDisRuleColValBO);
                continue;
            }
            //强制分布列的值计算
            CalibNorDisRuleColValBO calibNorDisRuleColValBO = new CalibNorDisRuleColValBO();
            calibNorDisRuleColValBO.setCalibGroupId(groupId);
            // Same defaults as the no-rule case. If the helper returns no rules, this row is added
            // unchanged.
            calibNorDisRuleColValBO.setGroupConformToEnum(CalibGroupConformToEnum.NONE);
            calibNorDisRuleColValBO.setPlanPercent("");
            calibNorDisRuleColValBO.setRealPercent("");
            long  perfLevelId = calibGroupObj.getLong("perflevel.id");
            Map<String,String> levelNameSeqMap = perfLevelNameSeqMap.get(perfLevelId);
            // A group whose last processed task had no records maps to null in
            // groupIdCountClopMap. Replacing that with an empty map lets the check below treat it
            // as "no records".
            Map<String,Long> levelSeqCountMap = groupIdCountClopMap.get(groupId) == null?
                    new HashMap<>(16):groupIdCountClopMap.get(groupId);
            List<CalibNorDisRuleBO> norDistRuleList = CalibGroupNordisRuleHelper.generateCalibNorDisRuleBosByNorDisRuleObj(calibGroupObj,norDisRuleObj,levelNameSeqMap,levelSeqCountMap);
            // Total members of the group, or 0 if countGroupObjByGroup has no entry. This is the
            // base for percentage plans.
            Integer totalPersonCount = groupObjCountMap.get(groupId) == null ? 0 : groupObjCountMap.get(groupId);
            // Starts true and is only ever set to false. One failing rule makes the whole group
            // non-conforming, while NO_LIMIT rules never affect it.
            boolean isConformTo = true;
            if(CollectionUtils.isNotEmpty(norDistRuleList)){
                StringBuilder planStrBuilder = new StringBuilder();
                StringBuilder realStrBuilder = new StringBuilder();
                for(CalibNorDisRuleBO calibNorDisRuleBO : norDistRuleList){
                    if(calibNorDisRuleBO == null){
                        continue;
                    }
                    //实际情况
                    String levelName =calibNorDisRuleBO.getScoreLevels();
                    //实际人数
                    int realPersonCount = calibNorDisRuleBO.getRealPersonCount();
                    // Actual text per rule is "levels=count". Entries are separated by " | " and
                    // trimmed after the loop.
                    realStrBuilder.append(levelName).append('=').append(realPersonCount);
                    //计划情况
                    String expType = calibNorDisRuleBO.getExpType();
                    //分布数1（范围配置-比较项代入公式1）
                    int numOne = calibNorDisRuleBO.getNumOne();
                    //第一个运算符 (小于/小于等于/大于/大于等于/等于)
                    String opeOne = calibNorDisRuleBO.getOpeOne();
                    //分布数2（范围配置-比较项代入公式2）
                    int numTwo = calibNorDisRuleBO.getNumTwo();
                    //第二个运算符 (小于/小于等于/大于/大于等于/等于)
                    String opeTwo = calibNorDisRuleBO.getOpeTwo();
                    // scaleType is given to BigDecimal.setScale as its int rounding mode, so it
                    // decides how a fractional planned head count is rounded.
                    int scaleType = ScalaTypeEnum.get(calibGroupObj.getString("scaletype")).getType();
                    String divideType = calibGroupObj.getString("dividetype");
                    //转化成枚举形式
                    ExpTypeEnum expTypeEnum = ExpTypeEnum.getExtTypeEnum(expType);
                    // DEFAULT_OPT compares the actual count with one bound (opeTwo, numTwo).
                    // RANGE_OPT checks min opeOne actual and actual opeTwo max. NO_LIMIT_OPT only
                    // prints the level with a "no limit" label.
                    switch(expTypeEnum){
                        case DEFAULT_OPT:
                            planStrBuilder.append(levelName);
                            planStrBuilder.append(getOperateSymbol(opeTwo));
                            // For fixed-count division the planned value is the helper-computed
                            // personCountTwo, or 0 when it is absent.
                            int planValue = calibNorDisRuleBO.getPersonCountTwo() != null?calibNorDisRuleBO.getPersonCountTwo():0;
                            if(HRStringUtils.equals(divideType,CalibDivideTypeEnum.PERCENT.getValue())){
                                // For percentage division the plan is recomputed as total × numTwo
                                // / 100. For example, 23 members at 20% is 4.6, which rounds to 5
                                // under half-up or 4 under down. Dividing an int by 100 always
                                // terminates, so the unbounded divide cannot throw. The text reads
                                // like "levels≤20%(5)".
                                planValue = new BigDecimal(totalPersonCount).multiply(new BigDecimal(numTwo).divide(new BigDecimal("100"))).setScale(0,scaleType).intValue();
                                planStrBuilder.append(numTwo).append('%').append('(').append(planValue).append(')');
                            }else{
                                planStrBuilder.append(planValue);
                            }
                            // Argument order is actual then planned, so the check reads "actual
                            // opeTwo plan".
                            if(!CalibGroupNordisRuleHelper.validateRealPersonCount(new BigDecimal("" + realPersonCount),new BigDecimal(""+planValue),opeTwo)){
                                isConformTo = false;
                            }
                            break;
                        case RANGE_OPT:
                            int minPlanValue = calibNorDisRuleBO.getPersonCountOne() != null?calibNorDisRuleBO.getPersonCountOne():0;
                            int maxPlanValue = calibNorDisRuleBO.getPersonCountTwo() != null?calibNorDisRuleBO.getPersonCountTwo():0;
                            if(HRStringUtils.equals(divideType,CalibDivideTypeEnum.PERCENT.getValue())){
                                // Both range bounds are rounded separately with the same mode. For
                                // example, 23 members at 10%..30% gives 2.3 and 6.9, which is 2
                                // and 7 under half-up.
                                minPlanValue = new BigDecimal(totalPersonCount).multiply(new BigDecimal(numOne).divide(new BigDecimal("100"))).setScale(0,scaleType).intValue();
                                maxPlanValue = new BigDecimal(totalPersonCount).multiply(new BigDecimal(numTwo).divide(new BigDecimal("100"))).setScale(0,scaleType).intValue();
                                planStrBuilder.append(numOne).append('%').append('(').append(minPlanValue).append(')');
                                planStrBuilder.append(getOperateSymbol(opeOne));
                                planStrBuilder.append(levelName);
                                planStrBuilder.append(getOperateSymbol(opeTwo));
                                planStrBuilder.append(numTwo).append('%').append('(').append(maxPlanValue).append(')');
                            }else{
                                planStrBuilder.append(minPlanValue).append(getOperateSymbol(opeOne));
                                planStrBuilder.append(levelName);
                                planStrBuilder.append(getOperateSymbol(opeTwo)).append(maxPlanValue);
                            }
                            // The operands are ordered so that opeOne reads min opeOne actual and
                            // opeTwo reads actual opeTwo max, matching the displayed "min op
                            // levels op max". Both sides must pass.
                            if(!(CalibGroupNordisRuleHelper.validateRealPersonCount(new BigDecimal("" + minPlanValue),new BigDecimal(""+realPersonCount),opeOne) && CalibGroupNordisRuleHelper.validateRealPersonCount(new BigDecimal("" + realPersonCount),new BigDecimal(""+maxPlanValue),opeTwo))){
                                isConformTo = false;
                            }
                            break;
                        case NO_LIMIT_OPT:
                            planStrBuilder.append(levelName);
                            planStrBuilder.append(" ").append(ResManager.loadKDString("不限制", "CalibGroupObjDomainService_0", "opmc-epa-business", new Object[0]));
                            break;
                        default:
                            break;
                    }
                    // Every rule appends the same three-character separator, including the last
                    // one, which is trimmed after the loop.
                    planStrBuilder.append(' ').append('|').append(' ');
                    realStrBuilder.append(' ').append('|').append(' ');
                }
                //没有校准记录时不显示实际情况，也不判断是否符合
                if(levelSeqCountMap == null || levelSeqCountMap.isEmpty()){
                    realStrBuilder = new StringBuilder();
                    calibNorDisRuleColValBO.setGroupConformToEnum(CalibGroupConformToEnum.NONE);
                }else{
                    if(isConformTo){
                        //合格
                        calibNorDisRuleColValBO.setGroupConformToEnum(CalibGroupConformToEnum.YES);
                    }else{
                        //不合格
                        calibNorDisRuleColValBO.setGroupConformToEnum(CalibGroupConformToEnum.NO);
                    }
                }
                String planStr = planStrBuilder.toString();
                String realStr = realStrBuilder.toString();
                if(!HRStringUtils.isBlank(planStr)){
                    // Cuts the last two characters, the '|' and the space after it, from the final
                    // separator.
                    planStr = planStr.substring(0,planStr.length()-2);
                }
                calibNorDisRuleColValBO.setPlanPercent(planStr);
                if(!HRStringUtils.isBlank(realStr)){
                    realStr = realStr.substring(0,realStr.length()-2);
                }
                calibNorDisRuleColValBO.setRealPercent(realStr);
            }
            resultList.add(calibNorDisRuleColValBO);
        }
        return resultList;
    }

    /**
     * 原始校准表记录-根据校准组最后一个已处理的任务统计各校准等级的人数
     * @param groupDys 校准组DY
     * @return Map<校准组ID,Map<校准等级,人数>>
     */
    public Map<Long, Map<String, Long>> getGroupIdCountClopMap(DynamicObject[] groupDys) {
        // Counts calibration records per level for each group. The group is mapped to its last
        // processed task, records of those tasks (excluding RETURNED members) are counted by clop,
        // and the counts are mapped back to groups. For example, a task with clop values a, a, b
        // gives {a=2, b=1}.
        Map<Long, Long> groupTaskIdMap =getGroupTaskIdMap(groupDys);
        Collection<Long> taskIds = groupTaskIdMap.values();
        Map<Long,Map<String,Long>> taskIdCountClopMap = new HashMap<>(16);
        QFilter taskIdFilter = new QFilter("flowrutask", "in", taskIds);
        // The status condition is chained onto the task filter, so records of RETURNED members are
        // not counted.
        taskIdFilter.and(new QFilter("calibgroupobj.calibactobj.status", "!=", CalibActObjStatusEnum.RETURNED.getValue()));
        DynamicObject[] calibTaskRecordDys = new CalibRecordEntityService().queryOriginalArray("id,flowrutask.id,clop", new QFilter[]{taskIdFilter});
        if(calibTaskRecordDys != null){
            for(DynamicObject taskRecordDy : calibTaskRecordDys){
                if(taskRecordDy == null){
                    continue;
                }
                long taskId = taskRecordDy.getLong("flowrutask.id");
                String clop = taskRecordDy.getString("clop");
                // Counts start at 0 for a new clop and grow by one per record, so after the loop
                // each count equals the number of records with that clop.
                Map<String,Long> countClopMap = taskIdCountClopMap.get(taskId) == null ? new HashMap<>(16):taskIdCountClopMap.get(taskId);
                Long count = countClopMap.get(clop) == null ? 0L:countClopMap.get(clop);
                count = count + 1;
                countClopMap.put(clop,count);
                taskIdCountClopMap.put(taskId,countClopMap);
            }
        }
        Map<Long,Map<String,Long>> groupLevelSeqCountMap = new HashMap<>(16);
        for(Map.Entry<Long,Long> entry : groupTaskIdMap.entrySet()){
            if(entry == null){
                continue;
            }
            Long groupId = entry.getKey();
            Long taskId = entry.getValue();
            // A group whose task has no records, or that has no task at all, is stored with a null
            // value. getNorDisColValue replaces that with an empty map.
            groupLevelSeqCountMap.put(groupId,taskIdCountClopMap.get(taskId));
        }
        return groupLevelSeqCountMap;
    }

    /**
     * 获取绩效等级顺序号和绩效等级名称的集合
     * @param groupDys 校准组Dy数组
     * @return Map<绩效等级ID,Map<绩效等级名称,顺序号>>
     */
    public Map<Long, Map<String, String>> getGrpupPerfLevelMap(DynamicObject[] groupDys) {
        // Collects the performance level ids of all groups into one list so they are loaded in a
        // single query. Repeated ids are harmless in the in-filter.
        List<Long> perfLevelIdList = new ArrayList<>(10);
        for(DynamicObject groupDy : groupDys){
            if(groupDy != null){
                long perfLevelId = groupDy.getLong("perflevel.id");
                perfLevelIdList.add(perfLevelId);
            }
        }
        QFilter levelFilter = new QFilter("id", "in", perfLevelIdList);
        // Each returned row carries one entry line's levelname and seq next to the level id. Rows
        // sharing an id are merged into one name→seq map.
        DynamicObject[] perfLevelDys = new PerfLevelEntityService().queryOriginalArray("id,entryentity.id,entryentity.seq,entryentity.levelname", new QFilter[]{levelFilter});
        Map<Long,Map<String,String>> perfMap = new HashMap<>(16);
        if(perfLevelDys != null){
            for(DynamicObject perfLevelDy : perfLevelDys){
                if(perfLevelDy == null){
                    continue;
                }
                long perfLevelId = perfLevelDy.getLong("id");
                Map<String,String> levelMap = perfMap.get(perfLevelId) == null?new HashMap<>(16):perfMap.get(perfLevelId);
                // seq is stored as text through String.valueOf. If two lines in one level share a
                // name, the later row wins.
                levelMap.put(perfLevelDy.getString("entryentity.levelname"),String.valueOf(perfLevelDy.get("entryentity.seq")));
                perfMap.put(perfLevelId,levelMap);
            }
        }
        return  perfMap;
    }

    /**
     * 根据校准组DY数组获取对应流程实例中最后一个已处理的任务ID
     * @param groupDys 校准组DY数组
     * @return Map<校准组ID,任务id>
     */
    public Map<Long, Long> getGroupTaskIdMap(DynamicObject[] groupDys) {
        // Finds, for each group, the last processed task of its workflow process. The maps are
        // group→process and process→task, chained by process id.
        Map<Long,Long> groupProcMap = new HashMap<>(16);
        for(DynamicObject groupDy : groupDys){
            if(groupDy != null){
                groupProcMap.put(groupDy.getLong("id"),groupDy.getLong("ruproc.id"));
            }
        }
        Collection<Long> ruProcIds = groupProcMap.values();
        QFilter filter = new QFilter("flowruproc", "in", ruProcIds);
        // Only tasks with status PROCESSED that sit in FINISHED nodes are candidates.
        filter.and(new QFilter("flowrunode.nodestatus", "=", FlowRuNodeStatusEnum.FINISHED.getCode()));
        filter.and(new QFilter("taskstatus", "=", FlowRuTaskStatusEnum.PROCESSED.getCode()));
        // The sort is highest node index first, then latest status update. The first row per
        // process is therefore the task on the furthest finished node, and the newest one among
        // ties.
        DynamicObject[] taskDys = new FlowRuTaskEntityService().queryOriginalArray("id,flowruproc.id", new QFilter[]{filter}, "flowrunode.index desc,updatestatustime desc");
        Map<Long,Long> procIdTaskIdMap = new HashMap<>(16);
        if(taskDys != null){
            for(DynamicObject taskDy : taskDys){
                if(taskDy == null){
                    continue;
                }
                long taskId = taskDy.getLong("id");
                long procId = taskDy.getLong("flowruproc.id");
                //这里取每个流程实例的最后一个节点
                if(procIdTaskIdMap.containsKey(procId)){
                    continue;
                }
                procIdTaskIdMap.put(procId,taskId);
            }
        }
        Map<Long,Long> groupTaskIdMap = new HashMap<>(16);
        for(Map.Entry<Long,Long> entry : groupProcMap.entrySet()){
            if(entry == null){
                continue;
            }
            Long groupId = entry.getKey();
            Long procId = entry.getValue();
            // A group whose process has no qualifying task is stored with a null task id, which is
            // passed on to getGroupIdCountClopMap.
            groupTaskIdMap.put(groupId,procIdTaskIdMap.get(procId));
        }
        return groupTaskIdMap;
    }

    /**
     * 统计校准组列表中的每个组排除结果为退回的校准准对象数
     * @param calibGroupIds 校准组列表IDs
     * @return Map<校准组ID,校准对象个数>
     */
    public Map<Long, Integer> countGroupObjExcludeDel(List<Long> calibGroupIds) {
        // Counts member rows per group, leaving out RETURNED members. Groups with no counted rows
        // are absent from the map rather than mapped to 0.
        QFilter groupFilter = new QFilter("calibgroup", "in", calibGroupIds);
        groupFilter.and(new QFilter("calibactobj.status", "!=", CalibActObjStatusEnum.RETURNED.getValue()));
        DynamicObject[] groupObjs = new CalibGroupObjEntityService().queryOriginalArray("id,calibgroup.id", new QFilter[]{groupFilter});
        Map<Long,Integer> groupCountMap = new HashMap<>(16);
        if(groupObjs != null){
            for(DynamicObject groupObj : groupObjs){
                if(groupObj == null){
                    continue;
                }
                long groupId = groupObj.getLong("calibgroup.id");
                Integer count = groupCountMap.get(groupId) == null ? 0:groupCountMap.get(groupId);
                count = count + 1;
                groupCountMap.put(groupId,count);
            }
        }
        return groupCountMap;
    }

    /**
     * 统计校准组列表中的每个组的校准准对象数
     * @param calibGroupIds 校准组列表IDs
     * @return Map<校准组ID,校准对象个数>
     */
    public Map<Long, Integer> countGroupObj(List<Long> calibGroupIds) {
        // Same counting as countGroupObjExcludeDel but with no status condition, so every member
        // row is counted.
        QFilter groupFilter = new QFilter("calibgroup", "in", calibGroupIds);
        DynamicObject[] groupObjs = new CalibGroupObjEntityService().queryOriginalArray("id,calibgroup.id", new QFilter[]{groupFilter});
        Map<Long,Integer> groupCountMap = new HashMap<>(16);
        if(groupObjs != null){
            for(DynamicObject groupObj : groupObjs){
                if(groupObj == null){
                    continue;
                }
                long groupId = groupObj.getLong("calibgroup.id");
                Integer count = groupCountMap.get(groupId) == null ? 0:groupCountMap.get(groupId);
                count = count + 1;
                groupCountMap.put(groupId,count);
            }
        }
        return groupCountMap;
    }

    public DynamicObject[] queryFinishCalibObjByEvalObjIds(List<Long> actObjIds) {
        // Delegates to the activity-object record service. The finish criteria are defined there.
        return new ActivityObjRecordEntityService().queryFinishCalibObjByEvalObjIds(actObjIds);
    }

    /**
     * 根据关联关系通过等级查询对应的分数制
     * @param levelId 等级id
     * @return 对应的分数制id
     */
    public List<Long> getScoreSystemOfLevelMap(Long levelId) {
        // Collects the score system id of every score-mapping line on the given level. Order
        // follows the lines, duplicates are kept, and a missing level gives an empty list.
        List<Long> scoreSysIdList = new ArrayList<>(10);
        QFilter filter = new QFilter("id", "=", levelId);
        String selectFields = "id,scoremapentryentity.id,scoremapentryentity.scoresystem,scoremapentryentity.scoresystem.id";
        DynamicObject[] levels = new PerfLevelEntityService().query(selectFields, new QFilter[]{filter});
        if(levels != null){
            for(DynamicObject level: levels){
                if(level == null){
                    continue;
                }
                DynamicObjectCollection  objectCollection = level.getDynamicObjectCollection("scoremapentryentity");
                if(objectCollection != null){
                    for(DynamicObject scoreEntry : objectCollection){
                        if(scoreEntry == null){
                            continue;
                        }
                        scoreSysIdList.add(scoreEntry.getLong("scoresystem.id"));
                    }
                }
            }
        }
        return scoreSysIdList;
    }

    public DynamicObject[] queryAllNodeByProcIds(Long[] ruprocs) {

        // Returns all runtime nodes of the given process ids as the node entity service loads
        // them.
        return new FlowRuNodeEntityService().queryAllNodeByProcIds(ruprocs);
    }

    /**
     * 更新校准组对象的原始校准结果（绩效等级和分数）
     * @param calibGroupObjOCResultBoList 校准组对象（结果实体）列表
     */
    public void updateCalibOCResult(List<CalibGroupObjOCResultBo> calibGroupObjOCResultBoList) {
        // A null or empty list returns immediately, so nothing is queried or saved.
        if(CollectionUtils.isEmpty(calibGroupObjOCResultBoList)){
            return;
        }
        List<Long> evaObjIdList = new ArrayList<>(10);
        Map<Long,CalibGroupObjOCResultBo> calibGroupObjOCResultBoMap = new HashMap<>(16);
        for(CalibGroupObjOCResultBo calibGroupObjOCResultBo : calibGroupObjOCResultBoList){
            Long evaObjId = calibGroupObjOCResultBo.getEvaObjId();
            // Ids that are null or 0 are skipped. A repeated id keeps the last BO in the map.
            if(evaObjId != null && evaObjId.compareTo(0L)!=0 ){
                evaObjIdList.add(evaObjId);
                calibGroupObjOCResultBoMap.put(evaObjId,calibGroupObjOCResultBo);
            }
        }
        // Loads every member row of the listed evaluated objects. One evaluated object may have
        // several group rows, and all of them get the same original result.
        DynamicObject[] calibGroupObjList = new CalibGroupObjEntityService().query("actevalobj.id,ocsopisnull,ocsop,oclop,ocsopscoresystem.id,ocsoplevel.id"
                , new QFilter[]{new QFilter("actevalobj.id", "in", evaObjIdList)});
        if(calibGroupObjList != null){
            for(DynamicObject calibGroupObj : calibGroupObjList){
                long evaObjIdTmp  = calibGroupObj.getLong("actevalobj.id");
                // Each returned row's actevalobj id came from the filter list, so it has a
                // matching BO in the map.
                CalibGroupObjOCResultBo calibGroupObjOCResultBo = calibGroupObjOCResultBoMap.get(evaObjIdTmp);
                calibGroupObj.set("ocsopisnull",calibGroupObjOCResultBo.isOcsopIsNull());
                calibGroupObj.set("ocsop",calibGroupObjOCResultBo.getOcsop());
                calibGroupObj.set("oclop",calibGroupObjOCResultBo.getOclop());
                calibGroupObj.set("ocsopscoresystem",calibGroupObjOCResultBo.getOcsopScoreSystemId());
                calibGroupObj.set("ocsoplevel",calibGroupObjOCResultBo.getOcsopLevelId());
            }
            // All updated rows are saved in one batch after the loop.
            new CalibGroupObjEntityService().save(calibGroupObjList);
        }
    }
}
