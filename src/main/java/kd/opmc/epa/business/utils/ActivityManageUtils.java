/*
 * Selects and validates assessment objects for an assessment activity. generatorFilter appends
 * filters to a caller-owned list for scheme, scope groups, not-yet-joined objects and archive
 * status "1", and runs that query itself. It then keeps only objects whose start and end cycles
 * fit the activity period, and appends a final id filter. valid loads chosen object ids, sorts
 * each into a success or failure list, and writes one message line per failure. Both use the same
 * cycle check: month-mode schemes test membership in tag sets filled by EvalObjectUtils, and other
 * schemes compare cycles with a tag built by getTimeTag.
 */
package kd.opmc.epa.business.utils;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.opmc.epa.business.application.service.activity.AssessActivityApplicationService;
import kd.opmc.epa.business.application.service.activitymanage.ActivityEvaluationObjectApplicationService;
import kd.opmc.epa.business.application.service.scheme.AssessGroupApplicationService;
import kd.opmc.epa.business.application.service.scheme.AssessObjectApplicationService;
import kd.opmc.epa.business.application.service.scheme.AssessSchemeApplicationService;
import kd.opmc.epa.business.domain.timetag.enums.TimeStampEnums;
import kd.opmc.epa.common.utils.activity.EvalObjectUtils;

/**
 * 功能描述：考核活动管理工具类
 */
public class ActivityManageUtils {
    /**
     * 生成考核对象过滤条件
     */
    public static void generatorFilter(DynamicObject activity,long schemeId,List<QFilter> qFilters) {
        // 考核方案过滤
        QFilter schemeFilter = new QFilter("scheme", "=", schemeId);
        // qFilters is both input and output: the filters added here drive the query below, and the
        // caller ends up with this list plus a final id filter.
        qFilters.add(schemeFilter);
        // 考核组过滤
        Set<Long> groupIds = getScopeGroupsByAct(activity);
        // The groups come from the scope of the activity's execute scheme, not from the activity's
        // own group entries, which valid checks separately.
        QFilter groupFilter = new QFilter("assgroup", "in", groupIds);
        qFilters.add(groupFilter);
        // 考核周期过滤
        String period = activity.getString("period");
        DynamicObject scheme = new AssessSchemeApplicationService().queryCycleInfoById(schemeId);
        Boolean isperiodassess = scheme.getBoolean("isperiodassess");
        // isperiodassess is unboxed here. When it is true, getPeriod reshapes the activity period
        // to the scheme's cycle type. For example, "2024M08" under the cycle type matching
        // TimeStampEnums.Q1 becomes "2024" plus the Q3 tag.
        if(isperiodassess){
            //根据考核方案的周期类型换算当前周期
            period = getPeriod(period,scheme);
        }
        //已参与考核对象所属关联对象
        Set<Long> objIds = getJoinedObjIdsByAct(activity);
        // Excludes objects whose perfile id already appears among this activity's evaluation
        // objects.
        qFilters.add(new QFilter("perfile", "not in", objIds));
        //只有档案状态为“1”的关联对象才可参与考核活动
        qFilters.add(new QFilter("perfile.archivesstatus", "=", "1"));

        // The query runs with the filters gathered so far. The id filter appended at the end is
        // built from this result, so it must stay after this call.
        DynamicObject[] datas = new AssessObjectApplicationService().queryByFilters(qFilters.toArray(new QFilter[0]));
        Set<String> leftTag = new HashSet<>(16);
        Set<String> rightTag = new HashSet<>(16);
        String startTagYear = scheme.getDynamicObject("starttimetag").getString("name");
        // Only the first character of the start time tag's name decides the mode. "M" fills
        // leftTag and rightTag through EvalObjectUtils; any other letter uses the single tag from
        // getTimeTag.
        String tag = startTagYear.substring(0, 1);
        if ("M".equals(tag)) {
            EvalObjectUtils.getSchemeMonthPeriodStr(scheme, period, leftTag, rightTag);
        }
        // For an "M" tag getTimeTag returns null. Every compareTo on topTimeTag below sits behind
        // a tag != 'M' test that short-circuits first, so the null is never dereferenced.
        String topTimeTag = getTimeTag(scheme, period);
        List<DynamicObject> filterResults = Arrays.stream(datas).filter(data -> {
            String startCycle = data.getString("startcycle");
            String endCycle = data.getString("endcycle");
            boolean notContainsMonthPeriod = false;
            boolean notContainsOtherPeriod = false;
            // Objects with no start cycle are always dropped.
            if (StringUtils.isEmpty(startCycle)) {
                return false;
            }
            if (StringUtils.isEmpty(endCycle)) {
                // For an open-ended object, month mode needs the start cycle in leftTag. Other
                // modes need the start cycle not to sort after the activity tag:
                // "2024Q2".compareTo("2024Q3") is negative, so the object is dropped.
                notContainsMonthPeriod = (tag.charAt(0) == ('M') && !leftTag.contains(startCycle));
                notContainsOtherPeriod = (tag.charAt(0) != ('M') && topTimeTag.compareTo(startCycle) < 0);
            } else {
                // When EvalObjectUtils left rightTag empty, the end cycle is not checked in month
                // mode.
                if (rightTag.isEmpty()) {
                    notContainsMonthPeriod = (tag.charAt(0) == ('M') && !leftTag.contains(startCycle));
                } else {
                    notContainsMonthPeriod = (tag.charAt(0) == ('M') && (!leftTag.contains(startCycle) || !rightTag.contains(endCycle)));
                }
                // With both ends set, the activity tag must fall within startCycle..endCycle by
                // string order. For example, "2024H1" against end "2023H2" compares greater, so
                // the object is dropped.
                notContainsOtherPeriod = (tag.charAt(0) != ('M') && (topTimeTag.compareTo(startCycle) < 0 || topTimeTag.compareTo(endCycle) > 0));
            }


            return !(notContainsMonthPeriod || notContainsOtherPeriod);
        }).collect(Collectors.toList());

        // Only ids that passed the cycle check reach the caller through this last filter. If none
        // pass, the filter is still added, with an empty id list.
        qFilters.add(new QFilter("id", "in", filterResults.stream().map(data -> data.getLong("id")).collect(Collectors.toList())));
    }



    /**
     * 根据考核活动获取已参与对象
     *
     * @param activity
     * @return
     */
    public static Set<Long> getJoinedObjIdsByAct(DynamicObject activity) {
        // The cast throws ClassCastException if the activity's primary key is not a Long.
        DynamicObject[] evaluationObject = new ActivityEvaluationObjectApplicationService().queryEvaluationObjectByActId((Long) activity.getPkValue());
        // Collects each evaluation object's perffile.id into a set, so repeated ids collapse to
        // one.
        return Arrays.stream(evaluationObject).map(obj -> obj.getLong("perffile.id")).collect(Collectors.toSet());
    }

    /**
     * 根据考核活动获取范围考核组id
     *
     * @param activity
     * @return
     */
    private static Set<Long> getScopeGroupsByAct(DynamicObject activity) {
        // Follows activity, then executescheme, then assessscope, and returns the ids of all
        // groups in that scope. If either reference is null, this chain throws
        // NullPointerException.
        DynamicObject executeScheme = activity.getDynamicObject("executescheme");
        Long assessScopeId = executeScheme.getDynamicObject("assessscope").getLong("id");
        DynamicObject[] assessGroups = new AssessGroupApplicationService().queryListByScopeId(true, assessScopeId);
        return Arrays.stream(assessGroups).map(group -> group.getLong("id")).collect(Collectors.toSet());
    }

    /**
     * 按考核方案的周期类型换算考核周期
     */
    private static String getPeriod(String period,DynamicObject scheme) {
        Long cycleTypeId = scheme.getLong("cycletype.id");
        if(cycleTypeId.equals(TimeStampEnums.M1.getTypeId())){//月度直接返回
            return period;
        }
        // The result is the period's first four characters (the year) plus one tag chosen by cycle
        // type. A cycle type matching none of the checks yields the year alone.
        StringBuilder stringBuilder=new StringBuilder();
        // Copies characters 0 to 3; a period shorter than four characters throws
        // IndexOutOfBoundsException.
        stringBuilder.append(period,0, 4);
        if (cycleTypeId.equals(TimeStampEnums.Y.getTypeId())) {
            stringBuilder.append(TimeStampEnums.Y.getTag());
        } else if (cycleTypeId.equals(TimeStampEnums.H1.getTypeId())) {
            stringBuilder.append(calculateHalfTag(period));
        } else if (cycleTypeId.equals(TimeStampEnums.Q1.getTypeId())) {
            stringBuilder.append(calculateQuarterTag(period));
        }
        return stringBuilder.toString();
    }

    /**
     * 将季度或月度周期换算为半年标识
     */
    private static String calculateHalfTag(String period) {
        // The fifth character tells the period's unit. Quarters 1–2 and months 1–6 map to the H1
        // tag; quarters 3–4 and months 7–12 map to the H2 tag. For example, "2024M08" gives 8, so
        // H2.
        if (period.charAt(4) == 'Q') {
            int value = getValueFromPeriod(period);
            if (value > 2 && value <= 4) {
                return TimeStampEnums.H2.getTag();
            } else if (value > 0 && value <= 2) {
                return TimeStampEnums.H1.getTag();
            }
        }
        if (period.charAt(4) == 'M') {
            int value = getValueFromPeriod(period);
            if (value > 6 && value <= 12) {
                return TimeStampEnums.H2.getTag();
            } else if (value > 0 && value <= 6) {
                return TimeStampEnums.H1.getTag();
            }
        }
        // Any other letter, or a number outside those ranges, keeps the period's own suffix; for
        // example, "2024H1" returns "H1".
        return period.substring(4);
    }

    private static String calculateQuarterTag(String period) {
        // Months map in threes: 1–3 to the Q1 tag, 4–6 to "Q2", 7–9 to "Q3", 10–12 to the Q4 tag.
        // For example, "2024M05" gives "Q2".
        if (period.charAt(4) == 'M') {
            int value = getValueFromPeriod(period);
            if (value > 9 && value <= 12) {
                return TimeStampEnums.Q4.getTag();
            } else if (value > 6 && value <= 9) {
                return "Q3";
            } else if (value > 3 && value <= 6) {
                return "Q2";
            } else if (value > 0 && value <= 3) {
                return TimeStampEnums.Q1.getTag();
            }
        }
        // A non-month period, such as one already in quarters, keeps its own suffix.
        return period.substring(4);
    }

    private static int getValueFromPeriod(String period) {
        // Takes everything after the fifth character, so "2024M08" yields 8. A non-numeric
        // remainder throws NumberFormatException.
        String lastTwoDigits = period.substring(5);
        return Integer.parseInt(lastTwoDigits);
    }

    /**
     * 校验活动参与对象
     *
     * @param sucessList
     * @param failedList
     * @param message
     * @param objIds
     * @param activityId
     */
    public static void valid(List<Long> sucessList, List<Long> failedList, StringBuilder message, Object[] objIds, Long activityId) {
        // 考核活动哪些不在范围：考核组、考核周期
        DynamicObject[] assessObj = new AssessObjectApplicationService().loadDynamicObjectArrayByIds(objIds);
        // perffileIds is used only to fetch existedEvaMap: the existing evaluation objects for the
        // activity's period, keyed by perfile id.
        List<Long> perffileIds = Arrays.stream(assessObj).map(obj -> obj.getDynamicObject("perfile").getLong("id")).collect(Collectors.toList());
        DynamicObject curActivity = getCurActivity(activityId);
        DynamicObjectCollection assGroupsEntry = curActivity.getDynamicObjectCollection("assgroupentry");
        // actGroupIdSet holds the groups on the activity's own assgroupentry, while scopeGroupsIds
        // holds every group of the execute scheme's scope. An object must belong to both to pass.
        Set<Long> actGroupIdSet = assGroupsEntry.stream().map(group -> group.getDynamicObject("assgroup").getLong("id"))
                .collect(Collectors.toSet());
        Set<Long> scopeGroupsIds = getScopeGroupsByAct(curActivity);
        Set<Long> joinedObjIds = getJoinedObjIdsByAct(curActivity);
        Map<Long, DynamicObject> existedEvaMap = new ActivityEvaluationObjectApplicationService()
                .queryExistEvalObjectByPerfIds(curActivity.getString("period"), perffileIds);
        //周期性考核 处理半年 季度 月度
        String period = curActivity.getString("period");
        long schemeId = curActivity.getDynamicObject("scheme").getLong("id");
        Set<String> leftTag = new HashSet<>(16);
        Set<String> rightTag = new HashSet<>(16);
        DynamicObject scheme = new AssessSchemeApplicationService().queryCycleInfoById(schemeId);
        String startTagYear = scheme.getDynamicObject("starttimetag").getString("name");
        String tag = startTagYear.substring(0, 1);
        // Same mode selection and tag building as in generatorFilter.
        if ("M".equals(tag)) {
            EvalObjectUtils.getSchemeMonthPeriodStr(scheme, period, leftTag, rightTag);
        }
        String topTimeTag = getTimeTag(scheme, period);
        curActivity.getDate("periodstartdate");
        curActivity.getDate("periodenddate");
        // Each object lands in exactly one of failedList or sucessList, and each failure appends
        // exactly one message line. The checks run in order: activity group, start cycle, then
        // period, scope and prior joining, then archive status.
        for (DynamicObject dataEntity : assessObj) {
            long groupId = dataEntity.getDynamicObject("assgroup").getLong("id");
            long perffileId = dataEntity.getLong("perfile.id");
            Long id = dataEntity.getLong("id");
            if (!actGroupIdSet.contains(groupId)) {
                // 验证考评对象所属考核组是否在考核活动范围内
                recordGroupValidateMessage(dataEntity, message);
                failedList.add(id);
            } else {
                //验证考核周期
                //验证起始周期是否为空
                String startCycle = dataEntity.getString("startcycle");
                String endCycle = dataEntity.getString("endcycle");
                boolean notContainsMonthPeriod = false;
                boolean notContainsOtherPeriod = false;
                // A blank start cycle fails with the same not-found message used for out-of-range
                // objects.
                if (StringUtils.isEmpty(startCycle)) {
                    recordNotExistValidateMessage(dataEntity, message);
                    failedList.add(id);
                } else {
                    if (StringUtils.isEmpty(endCycle)) {
                        notContainsMonthPeriod = (tag.charAt(0) == ('M') && !leftTag.contains(startCycle));
                        notContainsOtherPeriod = (tag.charAt(0) != ('M') && topTimeTag.compareTo(startCycle) < 0);
                    } else {
                        if (rightTag.isEmpty()) {
                            notContainsMonthPeriod = (tag.charAt(0) == ('M') && !leftTag.contains(startCycle));
                        } else {
                            notContainsMonthPeriod = (tag.charAt(0) == ('M') && (!leftTag.contains(startCycle) || !rightTag.contains(endCycle)));
                        }
                        notContainsOtherPeriod = (tag.charAt(0) != ('M') && (topTimeTag.compareTo(startCycle) < 0 || topTimeTag.compareTo(endCycle) > 0));
                    }
                    boolean notContainsScopeGroup = !scopeGroupsIds.contains(groupId);
                    // Compares the object's perfile.id with the perffile.id values of this
                    // activity's evaluation objects.
                    boolean joinedObj = joinedObjIds.contains(perffileId);
                    if (notContainsMonthPeriod || notContainsOtherPeriod || notContainsScopeGroup || joinedObj) {
                        // 验证考核的周期必须在当前激活状态的考核周期、验证考核对象是否在考核范围内(限制条件)
                        recordNotExistValidateMessage(dataEntity, message);
                        failedList.add(id);
                    } else {
                        // 验证活动已参与对象(已加入)
                        if (existedEvaMap.containsKey(perffileId)) {
                            // The message names the evaluation object that existedEvaMap holds for
                            // this perfile id.
                            recordPartInValidateMessage(dataEntity, message, existedEvaMap.get(perffileId));
                            failedList.add(id);
                        } else if (HRStringUtils.equals(dataEntity.getString("perfile.archivesstatus"),
                                "2")) {
                            // Archive status "2" fails with the stopped message; any other status
                            // succeeds.
                            recordPerfileStopMessage(dataEntity, message);
                            failedList.add(id);
                        } else {
                            sucessList.add(id);
                        }
                    }
                }

            }
        }
    }

    /**
     * 按方案起始时间戳类型计算周期对应的时间标识
     *
     * @param scheme
     * @param period
     * @return
     */
    private static String getTimeTag(DynamicObject scheme, String period) {
        // Builds a tag from the four-digit year, the first letter of the scheme's start time tag
        // and a number. The period is expected to be a year, one letter and a number, such as
        // "2024Q3".
        String timeTag = null;
        String startTagYear = scheme.getDynamicObject("starttimetag").getString("name");
        String tag = startTagYear.substring(0, 1);
        int periodYear = Integer.parseInt(period.substring(0, 4));
        String periodTag = period.substring(4, 5);
        int periodNumber = 0;
        switch (tag) {
            case "Y":
                // Yearly tags ignore the period's unit, so "2024M05" gives "2024Y".
                timeTag = periodYear + tag;
                break;
            case "H":
                // From quarters the half is n/3+1 (Q2 gives 1, Q3 gives 2). From any other unit it
                // is n/7+1 (M06 gives 1, M07 gives 2).
                periodNumber = Integer.parseInt(period.substring(5));
                if ("H".equals(periodTag)) {
                    timeTag = periodYear + tag + periodNumber;
                } else if ("Q".equals(periodTag)) {
                    timeTag = periodYear + tag + (periodNumber / 3 + 1);
                } else {
                    timeTag = periodYear + tag + (periodNumber / 7 + 1);
                }
                break;
            case "Q":
                periodNumber = Integer.parseInt(period.substring(5));
                if ("Q".equals(periodTag)) {
                    timeTag = periodYear + tag + periodNumber;
                } else {
                    // From months the quarter is (n-1)/3+1, so "2024M05" gives "2024Q2".
                    timeTag = periodYear + tag + ((periodNumber - 1) / 3 + 1);
                }
            default:
                break;
        }
        // Any other first letter, including "M", returns null.
        return timeTag;
    }

    /**
     * 记录考核组校验信息
     *
     * @param object
     * @param message
     */
    private static void recordGroupValidateMessage(DynamicObject object, StringBuilder message) {
        // A newline goes in only when message already has text, so lines are separated without a
        // leading blank line. All four record methods follow this pattern.
        if (StringUtils.isNotBlank(message)) {
            message.append("\n");
        }
        // loadKDString loads the localized text by key and resource project and fills its
        // placeholders with the person's name and number and the group name.
        message.append(ResManager.loadKDString("{0}（{1}）：考核活动中无考核组“{2}”。", "ActivityManageUtils_1", "opmc-epa-business",
                object.getDynamicObject("person").getString("name"), object.getDynamicObject("person").getString("number"), object.getDynamicObject("assgroup").getString("name")));
    }

    /**
     * 记录不在考核范围、考核周期 校验信息
     *
     * @param object
     * @param message
     */
    private static void recordNotExistValidateMessage(DynamicObject object, StringBuilder message) {
        if (StringUtils.isNotBlank(message)) {
            message.append("\n");
        }
        message.append(ResManager.loadKDString("{0}（{1}）：当前列表未找到该数据，或已加入考核活动。", "ActivityManageUtils_2", "opmc-epa-business",
                object.getDynamicObject("person").getString("name"), object.getDynamicObject("person").getString("number")));
    }

    /**
     * 记录 人员已参与其他考核活动校验信息
     *
     * @param object
     * @param message
     * @param existedEva
     */
    private static void recordPartInValidateMessage(DynamicObject object, StringBuilder message, DynamicObject existedEva) {
        if (StringUtils.isNotBlank(message)) {
            message.append("\n");
        }
        // existedEva supplies the activity name placeholder, taken from the evaluation object
        // found for this perfile.
        message.append(ResManager.loadKDString("{0}（{1}）：已在考核活动“{2}”参与考核。", "ActivityManageUtils_3", "opmc-epa-business",
                object.getDynamicObject("person").getString("name"), object.getDynamicObject("person").getString("number"), existedEva.getString("name")));
    }

    /**
     * 记录 档案状态已停止
     *
     * @param object
     * @param message
     */
    private static void recordPerfileStopMessage(DynamicObject object, StringBuilder message) {
        if (StringUtils.isNotBlank(message)) {
            message.append("\n");
        }
        message.append(ResManager.loadKDString("{0}（{1}）：绩效档案已“停止考核”。", "ActivityManageUtils_4", "opmc-epa-business",
                object.getDynamicObject("person").getString("name"), object.getDynamicObject("person").getString("number")));
    }

    //获取当前实体
    private static DynamicObject getCurActivity(Long activityId) {
        // Loads the activity fresh by id, so valid works from stored data rather than any unsaved
        // form state.
        return new AssessActivityApplicationService().queryOne(activityId);
    }
}
