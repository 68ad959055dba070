/*
 * Manages calibration groups across their life cycle. It checks a group's distribution rule when
 * the group is saved and again when a task is submitted. It keeps draft calibration records per
 * workflow task, builds, copies and deletes groups together with their calibration flows, and
 * moves calibration objects into, between and out of groups. Each method creates the entity
 * services it needs for that call and shares only the epa_calibrecord helper, so the class keeps
 * no mutable state between calls. Group membership lives in two places, as group-object rows and
 * as the incalibgroup flag on calibration activity objects, so every add, delete or exit path
 * recomputes that flag after changing the rows.
 */
package kd.opmc.epa.business.domain.calibration.service;

import com.alibaba.fastjson.JSON;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.dataentity.entity.CloneUtils;
import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDBizException;
import kd.bos.id.ID;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.openapi.common.util.Pair;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.opmc.epa.business.ServiceFactory;
import kd.opmc.epa.business.domain.activitymanage.entityservice.ActivityEvaluationObjectEntityService;
import kd.opmc.epa.business.domain.activitymanage.enums.ScalaTypeEnum;
import kd.opmc.epa.business.domain.calibration.entity.AddFromAnotherGroupResBO;
import kd.opmc.epa.business.domain.calibration.entity.CalibGroupCopyBo;
import kd.opmc.epa.business.domain.calibration.entity.CalibGroupCopyEntryBO;
import kd.opmc.epa.business.domain.calibration.entity.CalibGroupDeleteResBO;
import kd.opmc.epa.business.domain.calibration.entity.CalibGroupNewByAdminOrgBO;
import kd.opmc.epa.business.domain.calibration.entity.CalibNorDisRuleBO;
import kd.opmc.epa.business.domain.calibration.entityservice.CalibActObjEntityService;
import kd.opmc.epa.business.domain.calibration.entityservice.CalibActivityEntityService;
import kd.opmc.epa.business.domain.calibration.entityservice.CalibGroupEntityService;
import kd.opmc.epa.business.domain.calibration.entityservice.CalibGroupObjEntityService;
import kd.opmc.epa.business.domain.calibration.enums.CalibActObjStatusEnum;
import kd.opmc.epa.business.domain.calibration.enums.CalibGroupDataStatusEnum;
import kd.opmc.epa.business.domain.calibration.enums.OperatorEnum;
import kd.opmc.epa.business.domain.calibration.service.helper.CalibGroupNordisRuleHelper;
import kd.opmc.epa.business.utils.BizScoreAndLevelUtils;
import kd.opmc.epa.business.utils.CalibrationBusinessUtils;
import kd.opmc.epa.common.enums.activitymanage.AssessNodeStatusEnum;
import kd.opmc.epa.common.enums.calibration.CalibAdminOrgRadioGroupEnum;
import kd.opmc.epa.common.enums.calibration.CalibDealWayEnum;
import kd.opmc.epa.common.enums.calibration.CalibDivideTypeEnum;
import kd.opmc.pbs.business.domain.assessnode.enums.NodeTabMapEnum;
import kd.opmc.pbs.business.domain.nordisrule.entityservice.NordisRuleEntityService;
import kd.opmc.pbs.business.domain.workflow.enums.FlowRuTaskStatusEnum;
import kd.opmc.pbs.business.domain.workflow.service.CalibrationFlowDomainService;
import kd.opmc.pbs.business.model.CalibrationFlowBo;
import kd.opmc.pbs.business.model.CalibrationFlowNodeBo;
import kd.opmc.pbs.common.constants.NodeTypeConstants;
import kd.opmc.pbs.common.enums.ExpTypeEnum;
import kd.opmc.pmd.business.domain.perffile.entityservice.PerffileEntityService;

public class CalibGroupDomainService {
    /**
     * LOG and LOGGER are both obtained for this class and write to the same log; methods use
     * either one.
     */
    private final static Log LOG = LogFactory.getLog(CalibGroupDomainService.class);

    /**
     * Shared helper for the calibration record entity. Its rows are scoped by workflow task
     * (flowrutask) and group object (calibgroupobj) and are read with CALIB_RECORD_SELECTOR.
     */
    private static final HRBaseServiceHelper CALIB_RECORD_SERVICE = HRBaseServiceHelper.create("epa_calibrecord");

    /**
     * Separator that genUniqueNum places between a source number and a generated ID, e.g. "CG01"
     * and 123 give "CG01_123".
     */
    public static final String SPLIT_FALG  = "_";
    private static final Log LOGGER = LogFactory.getLog(CalibGroupDomainService.class);
    /**
     * Separator that deleteCalibGroup uses to build "activity##evaluation object" map keys, e.g. 7
     * and 42 give "7##42", so the same evaluation object in two activities gets two keys.
     */
    public static final String SPLIT_FLAG = "##";
    /**
     * Record fields read by every record query: the group object and evaluation object IDs, then
     * three parallel sets (ocs*, cs*, bcs*) of score, empty-score flag, level text, level and
     * scoring system, plus the remark; updateCalibGroupObjsFromCalibTaskScoreAndLevel copies only
     * the cs* set.
     */
    private static final String CALIB_RECORD_SELECTOR = "calibgroupobj.id,actevalobj.id,"
            + "ocsop,ocsopisnull,oclop,ocsoplevel,ocsopscoresystem,"
            + "csop,csopisnull,clop,csoplevel,csopscoresystem,"
            + "bcsop,bcsopisnull,bclop,bcsopscoresystem,bcsoplevel,remark";

    /**
     * Resolves the instance through ServiceFactory; because no method keeps state between calls,
     * any instance gives the same results.
     */
    public static CalibGroupDomainService getInstance() {
        return ServiceFactory.getService(CalibGroupDomainService.class);
    }

    /**
     * 根据校准活动ID获取已存在的校准组信息
     * @param calibActivityId  校准活动ID
     * @return 校准组信息
     */
    public DynamicObject[] queryGroupByCalibActivityId(Long calibActivityId){
        // A new entity service is created on each call, here and in the other methods; nothing is
        // cached between calls.
        CalibGroupEntityService CALIB_GROUP_ENTITY_SERVICE = new CalibGroupEntityService();
        return CALIB_GROUP_ENTITY_SERVICE.queryGroupByCalibActivityId(calibActivityId);
    }

    /**
     * 根据传入的校准组ID与流程实例ID的关系，更新对应的流程实例ID
     * @param calibGroupObjInsMap  传入的关系
     * @return true更新成功 false 更新失败
     */
    public boolean updateGroupObjFlowInstance(Map<Long, Long> calibGroupObjInsMap){
		try {
			// Keys of the map are group IDs and values are the flow instance IDs to write into
			// each group's ruproc field.
			Long[] groupids = calibGroupObjInsMap.keySet().toArray(new Long[0]);
			CalibGroupEntityService CALIB_GROUP_ENTITY_SERVICE = new CalibGroupEntityService();
			DynamicObject[] groupObjs = CALIB_GROUP_ENTITY_SERVICE.queryByGroupids(groupids);
			// 根据ID进行分组
			Map<Long, DynamicObject> longDynamicObjectMap = Stream.of(groupObjs)
					.collect(Collectors.toMap(dynamicObject -> dynamicObject.getLong("id"), dynamicObject -> dynamicObject));
			// Groups not found by the query are absent from the map, so their entries in the input
			// are skipped and only the groups found are saved.
			for (Map.Entry<Long, DynamicObject> entry : longDynamicObjectMap.entrySet()) {
				Long pkid = entry.getKey();
				DynamicObject valueObj = entry.getValue();
				valueObj.set("ruproc", calibGroupObjInsMap.get(pkid));
			}
			// Any exception from the query, the map collection or the save is caught and turned
			// into false without logging, so the boolean result is the caller's only signal of
			// failure.
			CALIB_GROUP_ENTITY_SERVICE.save(longDynamicObjectMap.values().toArray(new DynamicObject[0]));
		} catch (Exception e) {
			return false;
		}
		return true;
    }

    /**
     * 根据校准组ID查询配比分布信息，提交前校验使用
     * @param calibGroupId  校准组ID
     * @return 校准组的配比分布配置信息
     */
    public DynamicObject queryRatioConfigInfoByCalibGroupId(Long calibGroupId){
        CalibGroupEntityService CALIB_GROUP_ENTITY_SERVICE = new CalibGroupEntityService();
        // Selects exactly the fields that validateRatioConfigOnSubmit reads: the shared rule's
        // ratio entries (levels, expression type, both operators and bounds) and the group's own
        // override rows in nordisruleentry, which link back to a rule entry through
        // nordisruleentryid.
        return CALIB_GROUP_ENTITY_SERVICE.queryOne("name,dividetype,scaletype,dealway,calibway,perflevel,calibactivity.id,datastatus,"
                        + "nordisrule.orgperfentry.ratioruleentry,nordisrule.orgperfentry.ratioruleentry.scorelevels,"
                        + "nordisrule.orgperfentry.ratioruleentry.exptype,nordisrule.orgperfentry.ratioruleentry.numone,nordisrule.orgperfentry.ratioruleentry.opeone,"
                        + "nordisrule.orgperfentry.ratioruleentry.opetwo,nordisrule.orgperfentry.ratioruleentry.numtwo,"
                        + "nordisruleentry,nordisruleentry.nordisruleentryid,nordisruleentry.numone,nordisruleentry.numtwo,nordisruleentry.personcountone,nordisruleentry.personcounttwo",
                calibGroupId);
    }

    /**
     * 根据传入参数查询不经过DtoService处理的实体
     * @param selectFields 查询的字段
     * @param qFilters 查询的过滤条件
     * @return DynamicObject[]
     */
    public DynamicObject[] queryOriginalArray(String selectFields, QFilter[] qFilters){
        CalibGroupEntityService CALIB_GROUP_ENTITY_SERVICE = new CalibGroupEntityService();
        // Unlike the query methods of the entity service, this returns rows as stored, without DTO
        // processing.
        return CALIB_GROUP_ENTITY_SERVICE.queryOriginalArray(selectFields, qFilters);
    }

    /**
     * 保存时校验配比规则配置
     * 1.按比例分布时，校验各等级上下限比例之和
     * 2.按人数分布时，校验各等级上下限名额之和与校准组内总人数
     * @param calibGroupObj 校准组实体
     * @param isProcessStarted {true ——流程已经启动，按实时人数校验；false——流程未启动}
     */
    public void validateRatioConfigOnSave(DynamicObject calibGroupObj, Boolean isProcessStarted){
        // A null group is a no-op, so callers may pass the result of a failed lookup.
        if(calibGroupObj == null){
            return;
        }
        LOG.info("validateRatioConifgOnSave:{}",calibGroupObj.getLong("id"));
        DynamicObject nordisRuleObj = calibGroupObj.getDynamicObject("nordisrule");
        //校准组内最大人数
        CalibGroupObjDomainService CALIB_GROUP_OBJ_DOMAIN_SERVICE = new CalibGroupObjDomainService();
        // The current member count does two jobs: it is the target for person-count rules, and it
        // is the base when percentages are converted to heads.
        int totalPersonCount = CALIB_GROUP_OBJ_DOMAIN_SERVICE.getObjCountByGroup(calibGroupObj.getLong("id"));
        //小数舍入方式类型
        int scaleType = ScalaTypeEnum.get(calibGroupObj.getString("scaletype")).getType();

        // A group without a distribution rule passes without any check.
        if(nordisRuleObj != null) {
            //此校准组各每个等级的最小配比之和
            int minPersonCount = 0;
            // Upper-bound sums; the min/max pairs are filled from the normalized bounds of each
            // entry.
            int maxPersonCount = 0;
            //此校准组各每个等级的最小的比例之和
            int minPercent = 0;
            int maxPercent = 0;

            //校准组的配比规则分布
            Map<Long, DynamicObject> calibGroupRatioRuleEntryMap = CalibGroupNordisRuleHelper.getCalibGroupRatioRuleEntryMap(calibGroupObj);
            //统一配比规则分布
            Map<Long, DynamicObject> ratioRuleEntryMap = CalibGroupNordisRuleHelper.getRatioRuleEntryIdObjMapByNordisrule(nordisRuleObj);
            // The group's override rows are keyed by rule entry ID. Bounds come from the override,
            // while the expression type and operators come from the shared rule entry.
            List<CalibNorDisRuleBO> calibNorDisRuleList = new ArrayList<>(ratioRuleEntryMap.size());
            // Builds one CalibNorDisRuleBO per rule entry, with inclusive lower and upper bounds
            // so that the entries can be summed.
            for (Map.Entry<Long, DynamicObject> entry : ratioRuleEntryMap.entrySet()) {
                Long nodisRuleEntryId = entry.getKey();
                DynamicObject ratioRuleEntry = entry.getValue();
                String scoreLevels = ratioRuleEntry.getString("scorelevels");

                CalibNorDisRuleBO calibNorDisRuleBo = new CalibNorDisRuleBO();
                DynamicObject calibRatioRuleEntry = calibGroupRatioRuleEntryMap.get(nodisRuleEntryId);
                // A rule entry with no override row in this group is left out of every sum.
                if(calibRatioRuleEntry == null){
                    continue;
                }
                // Each bound is kept three ways: the configured percentage (num*), the configured
                // person quota (personcount*), and the percentage converted to heads
                // (realPersonCount*).
                String expType = ratioRuleEntry.getString("exptype");
                int numOne = calibRatioRuleEntry.getInt("numone");
                int personCountOne = calibRatioRuleEntry.getInt("personcountone");
                String opeOne = ratioRuleEntry.getString("opeone");
                // Converts the lower percentage to heads with the group's rounding mode, e.g. 25
                // members and numone 10 give 25 × 0.10 = 2.5, which becomes 2 or 3 depending on
                // the mode. An integer divided by 100 always has a finite decimal form, so divide
                // without a scale does not throw.
                int realPersonCountOne = new BigDecimal(totalPersonCount).multiply(new BigDecimal(numOne).divide(new BigDecimal("100"))).setScale(0,scaleType).intValue();

                int numTwo = calibRatioRuleEntry.getInt("numtwo");
                int personCountTwo = calibRatioRuleEntry.getInt("personcounttwo");
                String opeTwo = ratioRuleEntry.getString("opetwo");
                int realPersonCountTwo = new BigDecimal(totalPersonCount).multiply(new BigDecimal(numTwo).divide(new BigDecimal("100"))).setScale(0,scaleType).intValue();

                // A DEFAULT expression uses only the second operator. This block rewrites it as an
                // inclusive [lower, upper] pair, e.g. "≤ 5 persons" becomes [0, 5] and "= 5"
                // becomes [5, 5].
                if(HRStringUtils.equals(ExpTypeEnum.DEFAULT.getValue(),expType)){
                    // "≤ N" has no lower bound, so every lower value becomes 0 and the upper bound
                    // stays at N.
                    if(HRStringUtils.equals(OperatorEnum.LTEQ.getValue(),opeTwo)){
                        numOne = 0;
                        personCountOne = 0;
                        realPersonCountOne = 0;
                    }
                    else if(HRStringUtils.equals(OperatorEnum.LT.getValue(),opeTwo)){
                        // "< N" is strict, so at most N−1 heads are allowed: both head counts for
                        // the upper bound drop by one, e.g. "< 5" gives person bounds [0, 4]. The
                        // percentage numTwo is not changed.
                        numOne = 0;
                        personCountOne = 0;
                        realPersonCountOne = 0;

                        realPersonCountTwo = realPersonCountTwo - 1;
                        personCountTwo = personCountTwo - 1;
                    }
                    else if(HRStringUtils.equals(OperatorEnum.EQ.getValue(),opeTwo)){
                        // "= N" pins the lower bound to the upper bound in all three forms.
                        numOne = numTwo;
                        personCountOne = personCountTwo;
                        realPersonCountOne = realPersonCountTwo;
                    }
                    else if(HRStringUtils.equals(OperatorEnum.GT.getValue(),opeTwo)){
                        // "> N" moves N into the lower bound and opens the upper bound to 100% or
                        // the whole group, e.g. "> 3" in a group of 20 gives person bounds [4,
                        // 20]. The converted lower count is the converted limit plus one.
                        numOne = numTwo;
                        numTwo = 100;
                        personCountOne = personCountTwo+1;
                        realPersonCountOne = realPersonCountTwo+1;
                        realPersonCountTwo = totalPersonCount;
                        personCountTwo = totalPersonCount;
                    }
                    else if(HRStringUtils.equals(OperatorEnum.GTEQ.getValue(),opeTwo)){
                        // "≥ N" makes N the lower percentage and person quota and opens the upper
                        // bound to 100% or the whole group.
                        numOne = numTwo;
                        numTwo = 100;
                        personCountOne = personCountTwo;
                        realPersonCountOne = realPersonCountTwo;
                        realPersonCountTwo = totalPersonCount;
                        personCountTwo = totalPersonCount;
                    }
                }
                else if(HRStringUtils.equals(ExpTypeEnum.BETWEEN.getValue(),expType)){
                    // BETWEEN keeps both bounds but turns strict ones into inclusive head counts,
                    // e.g. "3 < x < 8" gives person bounds [4, 7]. The percentages stay as
                    // configured.
                    if(HRStringUtils.equals(OperatorEnum.LT.getValue(),opeOne)) {
                        personCountOne = personCountOne + 1;
                        realPersonCountOne = realPersonCountOne+1;
                    }
                    if(HRStringUtils.equals(OperatorEnum.LT.getValue(),opeTwo)) {
                        personCountTwo = personCountTwo - 1;
                        realPersonCountTwo = realPersonCountTwo - 1;
                    }

                }
                else if(HRStringUtils.equals(ExpTypeEnum.NOT_LIMIT.getValue(),expType)){
                    // An unrestricted entry is opened to the whole group (0 to total heads, upper
                    // 100%), so it never tightens the upper sums.
                    numOne = 0;
                    numTwo = 100;
                    realPersonCountOne = 0;
                    realPersonCountTwo = totalPersonCount;
                    personCountOne = 0;
                    personCountTwo = totalPersonCount;
                }
                // The level text and operators are kept so the overlap pass below can compare
                // entries.
                calibNorDisRuleBo.setScoreLevels(scoreLevels);
                calibNorDisRuleBo.setExpType(expType);
                calibNorDisRuleBo.setOpeOne(opeOne);
                calibNorDisRuleBo.setOpeTwo(opeTwo);

                //流程已经启动时，使用按组内总人数换算后的实时人数
                if(isProcessStarted){
                    // After the process has started, the NumOne/NumTwo slots hold converted head
                    // counts instead of percentages. The "percent" checks below then compare
                    // against totalPersonCount and not 100.
                    calibNorDisRuleBo.setNumOne(realPersonCountOne);
                    calibNorDisRuleBo.setNumTwo(realPersonCountTwo);
                }
                else{
                    calibNorDisRuleBo.setNumOne(numOne);
                    calibNorDisRuleBo.setNumTwo(numTwo);
                }

                calibNorDisRuleBo.setPersonCountOne(personCountOne);
                calibNorDisRuleBo.setPersonCountTwo(personCountTwo);
                calibNorDisRuleList.add(calibNorDisRuleBo);
            }
            // Drops any entry whose levels are a strict subset of another entry that covers
            // several levels, so a range that is nested inside another is not counted twice. Both
            // lists hold the same BO objects, so a bound changed on "other" is what the sum loop
            // reads.
            Iterator<CalibNorDisRuleBO> iterator = calibNorDisRuleList.iterator();
            List<CalibNorDisRuleBO> copiedList = calibNorDisRuleList.stream().collect(Collectors.toList());
            while (iterator.hasNext()) {
                CalibNorDisRuleBO current = iterator.next();
                String currentLevels = current.getScoreLevels();
                // scorelevels is stored as bracketed, quoted, comma-separated text, e.g.
                // ["A","B"]; the replacements reduce it to A,B before it is split.
                currentLevels = currentLevels.replace("[","");
                currentLevels = currentLevels.replace("]","");
                currentLevels = currentLevels.replace("\"","");
                String[] currentLevelParts = currentLevels.split(",");
                Set<String> currentLevelSet = new HashSet<>(Arrays.asList(currentLevelParts));
                for (CalibNorDisRuleBO other : copiedList) {
                    String otherLevels = other.getScoreLevels();
                    otherLevels = otherLevels.replace("[","");
                    otherLevels = otherLevels.replace("]","");
                    otherLevels = otherLevels.replace("]","");
                    otherLevels = otherLevels.replace("\"","");
                    String[] otherLevelParts = otherLevels.split(",");
                    if(otherLevelParts.length > 1){ //只针对多个范围的情况来处理
                        Set<String> otherLevelSet = new HashSet<>(Arrays.asList(otherLevelParts));
                        // Entries with equal level sets are both kept; only a strictly larger
                        // multi-level entry absorbs the current one.
                        if (!currentLevelSet.equals(otherLevelSet)) {
                            if (otherLevelSet.containsAll(currentLevelSet)) {
                                String otherOpeTwo = other.getOpeTwo();
                                String opeTwo = current.getOpeTwo();
                                // If the wider entry caps from above (<, ≤) and the narrower one
                                // bounds from below (>, ≥), the wider entry takes the narrower
                                // one's lower bound before the narrower one is dropped. E.g. wide
                                // {A,B} "≤ 30" and narrow {A} "≥ 10" leave one entry [10, 30].
                                // Person quotas are not carried over.
                                if((OperatorEnum.LT.getValue().equals(otherOpeTwo) || OperatorEnum.LTEQ.getValue().equals(otherOpeTwo)) && (OperatorEnum.GT.getValue().equals(opeTwo) || OperatorEnum.GTEQ.getValue().equals(opeTwo))) {
                                    other.setNumOne(current.getNumOne());
                                }
                                iterator.remove();
                                break;
                            }
                        }
                    }
                }
            }
            // Sums each bound over the remaining entries, e.g. [10,30], [40,60] and [10,30] give
            // minPercent 60 and maxPercent 120.
            for (CalibNorDisRuleBO calibNorDisRuleBO: calibNorDisRuleList) {
                int numOne = calibNorDisRuleBO.getNumOne();
                int numTwo = calibNorDisRuleBO.getNumTwo();
                minPercent = minPercent + numOne;
                maxPercent = maxPercent + numTwo;

                int personCountOne = calibNorDisRuleBO.getPersonCountOne();
                int personCountTwo = calibNorDisRuleBO.getPersonCountTwo();
                minPersonCount = minPersonCount + personCountOne;
                maxPersonCount = maxPersonCount + personCountTwo;
            }


            //所有等级都已在配比规则中配置时，才校验上限
            boolean isNeedCheckMax = !isExistNotConfigLevelInNorDisRule(calibGroupObj,ratioRuleEntryMap);

            // With some level outside every rule entry, that level can take any surplus, so only
            // lower-bound sums are checked and every upper-bound check is skipped.
            String divideType =calibGroupObj.getString("dividetype");
            String dealway = calibGroupObj.getString("dealway");
            if(HRStringUtils.equals(divideType, CalibDivideTypeEnum.PERCENT.getValue())){
                //流程已启动且严格控制时，只校验「各等级的人数下限总和≤组内总人数」与「各等级的上限总和≥组内总人数」
                if(isProcessStarted){
                    // After start, only strict control is checked, and both sums are head counts,
                    // e.g. 20 members with converted lower bounds that sum to 22 fail the first
                    // check. Non-strict groups pass unchecked.
                    if(CalibDealWayEnum.STRICT_CONTROL.getValue().equals(dealway)){
                        if(minPercent>totalPersonCount){
                            throw new KDBizException(ResManager.loadKDString("按比例严格控制时，应保证“各等级的人数下限总和≤组内总人数”，请重新调整分布规则。", "CalibGroupDomainService_11", "opmc-epa-business", new Object[0]));
                        }
                        if(maxPercent < totalPersonCount){
                            throw new KDBizException(ResManager.loadKDString("按比例严格控制时，应保证“各等级的上限人数总和≥组内总人数”，请重新调整分布规则。", "CalibGroupDomainService_12", "opmc-epa-business", new Object[0]));
                        }
                    }
                }
                else{
                    // A rule whose lower sum equals its upper sum must total exactly 100, e.g.
                    // [20,20]+[50,50]+[30,30] passes but [20,20]+[50,50] (70) fails here.
                    if (isNeedCheckMax && maxPercent == minPercent && maxPercent != 100) {
                        throw new KDBizException(ResManager.loadKDString("各等级比例之和应=100%。", "CalibGroupDomainService_14", "opmc-epa-business", new Object[0]));
                    }
                    // Lower bounds that sum above 100 can never be met, so this is rejected even
                    // when some level is not configured.
                    if(minPercent > 100){
                        throw new KDBizException(ResManager.loadKDString("各等级设置的下限比例之和应≤100%。", "CalibGroupDomainService_7", "opmc-epa-business", new Object[0]));

                    }
                    // Upper bounds that sum below 100 leave some people with no level to go to,
                    // e.g. uppers of 30+40 allow only 70%.
                    if(isNeedCheckMax && maxPercent < 100){
                        throw new KDBizException(ResManager.loadKDString("各等级设置的上限比例之和应≥100%。", "CalibGroupDomainService_13", "opmc-epa-business", new Object[0]));
                    }
                    // Catches lower sums above upper sums, e.g. lowers of 60 against uppers of 50.
                    if(isNeedCheckMax && minPercent > maxPercent){
                        throw new KDBizException(ResManager.loadKDString("各等级设置的下限比例之和应≤上限比例之和。", "CalibGroupDomainService_15", "opmc-epa-business", new Object[0]));
                    }
                }
            }
            else if(HRStringUtils.equals(divideType, CalibDivideTypeEnum.PERSONCOUNT.getValue())){
                // Person-count groups repeat the four percent checks, with the current member
                // count in place of 100, e.g. fixed quotas 3+5 in a group of 10 fail the equality
                // check.
                if (isNeedCheckMax && maxPersonCount == minPersonCount && maxPersonCount != totalPersonCount) {
                    throw new KDBizException(ResManager.loadKDString("所有等级的总名额数应=校准组实际总人数。", "CalibGroupDomainService_18", "opmc-epa-business", new Object[0]));
                }
                // Lower quotas that sum above the member count can never be filled, whether or not
                // every level is configured.
                if(minPersonCount > totalPersonCount){
                    throw new KDBizException(ResManager.loadKDString("各等级设置的总名额下限应≤校准组内总人数。", "CalibGroupDomainService_16", "opmc-epa-business", new Object[0]));
                }
                if(isNeedCheckMax &&  maxPersonCount < totalPersonCount){
                    throw new KDBizException(ResManager.loadKDString("各等级设置的总名额上限应≤校准组内总人数。", "CalibGroupDomainService_17", "opmc-epa-business", new Object[0]));

                }
                // With upper checks enabled, the lower-quota sum may not exceed the upper-quota
                // sum.
                if(isNeedCheckMax &&  minPersonCount > maxPersonCount){
                    throw new KDBizException(ResManager.loadKDString("各等级设置的总名额下限应≤总名额上限。", "CalibGroupDomainService_19", "opmc-epa-business", new Object[0]));
                }

            }
        }

    }

    /**
     * 判断有没有不在配比规则定义范围之内的等级
     * @param calibGroupObj 校准组实体
     * @param ratioRuleEntryMap  配比规则分录ID与分录的Map
     * @return true 存在 false 不存在
     */
    private boolean isExistNotConfigLevelInNorDisRule(DynamicObject calibGroupObj, Map<Long, DynamicObject> ratioRuleEntryMap) {
        //展平得到绩效等级集合
        Map<String,String> levelMap = BizScoreAndLevelUtils.getLevelMapByPerfLevelDyn(calibGroupObj.getDynamicObject("perflevel"),"levelname","seq");
        //去掉范围内的level
        ratioRuleEntryMap.forEach((ratioRuleEntryId, ratioRuleEntry) -> {
            // Each rule entry's level text, e.g. ["A","B"], is split and those names are removed
            // from the level map. A match needs exact equality with the map's keys, so any stray
            // spaces in the text would leave a level counted as unconfigured.
            String scoreLevels = ratioRuleEntry.getString("scorelevels");
            scoreLevels = scoreLevels.replace("[","");
            scoreLevels = scoreLevels.replace("]","");
            scoreLevels = scoreLevels.replace("\"","");
            String[] splitScoreLevels = scoreLevels.split(",");
            for (String splitScoreLevel : splitScoreLevels) {
                levelMap.remove(splitScoreLevel);
            }
        });

        //仍有剩余，说明有等级不在配比规则范围之内
        if(levelMap.size() > 0){
            // E.g. levels A, B and C with entries ["A","B"] and ["C"] leave nothing and give
            // false; without the ["C"] entry, C remains and the result is true.
            return true;
        }
        return false;
    }

    /**
     * 根据校准组ID查询校准组对象
     * @param calibGroupId  校准组ID
     * @return calibGroupObjs 校准组下的对象
     */
    public DynamicObject[] queryCalibGroupObjsByCalibGroupId(Long calibGroupId){
        // Returns the members of one group with their original (oc*) and current (cs*) calibration
        // values and the references to person, file and position.
        QFilter calibGroupIdFilter = new QFilter("calibgroup", "=", calibGroupId);
        CalibGroupObjDomainService CALIB_GROUP_OBJ_DOMAIN_SERVICE = new CalibGroupObjDomainService();
        return CALIB_GROUP_OBJ_DOMAIN_SERVICE.query("id,actevalobj.id,empposrel.id,person.id,perffile.id,"
                        + "ocsop,ocsopisnull,oclop,ocsoplevel,ocsopscoresystem,csop,csopisnull,clop,csoplevel,csopscoresystem",
                new QFilter[]{calibGroupIdFilter});
    }


    /**
     * 根据校准任务工单ID，查询该校准任务中已暂存的校准记录
     *
     * @param taskId 校准任务工单ID（必传）
     * @return 校准记录列表（为空时表示当前工单中没有已暂存的校准记录）
     */
    public DynamicObject[] queryCalibRecordsByTaskId(Long taskId){
        // Returns every record drafted under one task; an empty array means nothing has been
        // drafted there yet.
        QFilter taskIdFilter = new QFilter("flowrutask", "=", taskId);
        return CALIB_RECORD_SERVICE.query(CALIB_RECORD_SELECTOR, new QFilter[]{taskIdFilter});
    }
    /**
     * 根据传入的属性，查询该属性的最近一次结果
     * @param propertyIds 属性ID列表
     * @param propertyKey 属性名称
     * @param resultKey 结果Key
     * @return 校准记录
     */
    public Map<Long, DynamicObject> queryLastTaskProcessedCalibRecord(List<Long> propertyIds, String propertyKey, String resultKey){
        // Keyed by the long value that each record holds under resultKey.
        Map<Long,DynamicObject> resultMap = new HashMap<>(16);
        // If the IDs, the property key or the result key is empty, the result is an empty map and
        // no query runs.
        if(CollectionUtils.isNotEmpty(propertyIds) && HRStringUtils.isNotEmpty(propertyKey) && HRStringUtils.isNotEmpty(resultKey)){
            QFilter propertyIdsFilter = new QFilter(propertyKey, "in", propertyIds);
            //对应工单已处理才可以被读取。
            QFilter taskStatusFilter = new QFilter("flowrutask.taskstatus", "=", FlowRuTaskStatusEnum.PROCESSED.getCode());
            //校准对象状态为校准中的才读取
            QFilter calibStatusFilter = new QFilter("calibgroupobj.calibactobj.status", "=", CalibActObjStatusEnum.CALIBING.getValue());
            //按创建时间倒序查询
            DynamicObject[] calibRecordObjs = CALIB_RECORD_SERVICE.query(CALIB_RECORD_SELECTOR, new QFilter[]{propertyIdsFilter,taskStatusFilter,calibStatusFilter},"createtime desc");
            // Rows arrive newest first, so putIfAbsent keeps the latest record for each key: of
            // two processed records for group object 5, the one created second wins.
            for (DynamicObject calibRecordObj:calibRecordObjs ) {
                long resultKeyId = calibRecordObj.getLong(resultKey);
                resultMap.putIfAbsent(resultKeyId,calibRecordObj);

            }
        }
        return resultMap;
    }
    /**
     * 保存校准记录到某个校准任务当中
     * @param calibRecords 校准记录列表
     * @param taskId 校准任务工单ID（必传）
     * @param calibGroupId 校准组ID
     */
    public void saveCalibRecordByTaskId(List<DynamicObject> calibRecords,Long taskId,Long calibGroupId){
        // A missing task, group or record list makes this a no-op.
        if(taskId == null || CollectionUtils.isEmpty(calibRecords) || calibGroupId == null){
            return;
        }

        CalibGroupEntityService CALIB_GROUP_ENTITY_SERVICE = new CalibGroupEntityService();
        DynamicObject calibGroup = CALIB_GROUP_ENTITY_SERVICE.queryOne("datastatus", calibGroupId);
        // Drafts are accepted only while the group is in CALIBING. A group that is missing,
        // completed or not yet started raises a business error instead.
        if(calibGroup == null || !HRStringUtils.equals(calibGroup.getString("datastatus"), CalibGroupDataStatusEnum.CALIBING.getValue())){
            throw new KDBizException(ResManager.loadKDString("校准任务已在后台操作，无需再处理。如有疑问请联系管理员。", "CalibGroupDomainService_6", "opmc-epa-business", new Object[0]));
        }
        // Every record must carry its calibgroupobj, because these IDs limit the delete to this
        // task's rows for these members.
        List<Long> calibGroupObjIds = calibRecords.stream().map(calibRecord -> {
            return calibRecord.getDynamicObject("calibgroupobj").getLong("id");
        }).collect(Collectors.toList());
        QFilter calibGroupObjIdsQFilter = new QFilter("calibgroupobj.id","in",calibGroupObjIds);
        QFilter taskIdQFilter = new QFilter("flowrutask.id","=",taskId);
        // The delete and the save share one transaction, so a failed save also rolls back the
        // delete and the earlier drafts survive; saving the same members again replaces their rows
        // and does not add new ones.
        TXHandle txHandle = TX.required();
        try {
            //先根据工单ID、校准组项ID删除相应的已保存的校准记录
            CALIB_RECORD_SERVICE.deleteByFilter(new QFilter[]{calibGroupObjIdsQFilter,taskIdQFilter});
            //再保存校准记录
            CALIB_RECORD_SERVICE.save(calibRecords.toArray(new DynamicObject[0]));
        } catch (Exception e) {
            // The cause is logged, the transaction is marked for rollback, and a generic business
            // error is thrown to the caller.
            LOG.error(e);
            txHandle.markRollback();
            throw new KDBizException(ResManager.loadKDString("校准记录保存失败，请联系管理员。", "CalibGroupDomainService_1", "opmc-epa-business", new Object[0]));
        }finally {
            txHandle.close();
        }
    }
    /**
     * 提交时，校验实际各等级人数是否满足配比区间，
     * 校准组按人数分布，即=配比的人数，
     * 校准组按比例分布，即该值结果=(组内总人数*配比分布比例/100)，按舍入方式取整
     * @param calibGroupId 校准组Id
     * @param taskId 当前工单Id
     */
    public Map<String,Map<Long,String>> validateRatioConfigOnSubmit(Long calibGroupId, Long taskId) {
        // Maps the group's dealway code to the failing rule entry IDs, each with an empty string
        // as value, so the caller can choose how strictly to react for that way. The map is empty
        // when the group, its rule or its level rule is missing.
        Map<String,Map<Long,String>> validateMap = new HashMap<>(16);
        //查询校准组数据
        DynamicObject calibGroupObj = this.queryRatioConfigInfoByCalibGroupId(calibGroupId);
        if (calibGroupObj != null) {
            DynamicObject nordisruleObj = calibGroupObj.getDynamicObject("nordisrule");
            DynamicObject perfLevelObj = calibGroupObj.getDynamicObject("perflevel");
            // Without a rule or a level rule there is nothing to compare, so the empty map is
            // returned.
            if (nordisruleObj == null || perfLevelObj == null) {
                return validateMap;
            }
            //统一配比规则分布
            Map<Long, DynamicObject> ratioRuleEntryMap = CalibGroupNordisRuleHelper.getRatioRuleEntryIdObjMapByNordisrule(nordisruleObj);
            //校准组的配比规则分布
            Map<Long, DynamicObject> calibGroupRatioRuleEntryMap = CalibGroupNordisRuleHelper.getCalibGroupRatioRuleEntryMap(calibGroupObj);


            //根据校准记录，算出实时的等级分布
            Map<Long, Long> ratioEntryIdCountMap = CalibGroupNordisRuleHelper.getRatioEntryIdCountMap(perfLevelObj, ratioRuleEntryMap, calibGroupId,taskId);
            //校准组内最大人数
            CalibGroupObjDomainService CALIB_GROUP_OBJ_DOMAIN_SERVICE = new CalibGroupObjDomainService();
            // Member count used as the base when percentages are converted to head limits.
            BigDecimal totalPersonCount = new BigDecimal(CALIB_GROUP_OBJ_DOMAIN_SERVICE.getObjCountByGroup(calibGroupId));

            String dealWay = calibGroupObj.getString("dealway");
            Map<Long,String> noPassMap = new HashMap<>(16);
            // The inner map is registered before it is filled, so a group with no failures still
            // returns dealway → empty map, not an empty outer map.
            validateMap.put(dealWay, noPassMap);
            String divideType = calibGroupObj.getString("dividetype");
            String scaleType = calibGroupObj.getString("scaletype");
            // The same rounding mode as validateRatioConfigOnSave, so head limits on submit match
            // those checked on save.
            int roundingMode = ScalaTypeEnum.get(scaleType).getType();
            //如果校准组按比例分布，即该值结果=(组内总人数*配比分布比例/100)，按舍入方式取整
            if(HRStringUtils.equals(divideType,CalibDivideTypeEnum.PERCENT.getValue())){
                // Only DEFAULT and BETWEEN entries are checked; other expression types, and
                // entries with no count or no group override, never fail.
                ratioRuleEntryMap.forEach((ratioEntryId, ratioEntry)->{
                    String expType = ratioEntry.getString("exptype");
                    Long realPersonCount = ratioEntryIdCountMap.get(ratioEntryId);
                    DynamicObject calibGroupRatioRuleEntry = calibGroupRatioRuleEntryMap.get(ratioEntryId);
                    //配比类型为默认区时，只校验上限
                    if(realPersonCount != null && calibGroupRatioRuleEntry != null && HRStringUtils.equals(expType,ExpTypeEnum.DEFAULT.getValue())){
                        // Only the upper bound is checked for DEFAULT entries, because their first
                        // operator is not used.
                        BigDecimal numTwo = calibGroupRatioRuleEntry.getBigDecimal("numtwo");
                        String opeTwo = ratioEntry.getString("opetwo");
                        // E.g. 25 members and numtwo 20 give a limit of 5 heads, so a level that
                        // holds 6 fails a "≤" rule. The arguments go in the order real, limit,
                        // operator, matching the rule text "real op limit".
                        BigDecimal limitPersonCountTwo = totalPersonCount.multiply(numTwo).divide(new BigDecimal(100)).setScale(0,roundingMode);
                        if(!CalibGroupNordisRuleHelper.validateRealPersonCount(new BigDecimal(realPersonCount),limitPersonCountTwo,opeTwo)){
                            noPassMap.put(ratioEntryId,"");
                        }
                    }
                    //配比类型为区间时，提交的配比人数不大于限制的最大人数N，不小于最小人数M
                    else if(realPersonCount != null && calibGroupRatioRuleEntry != null && HRStringUtils.equals(expType,ExpTypeEnum.BETWEEN.getValue())){

                        // Both limits use the same conversion, e.g. 30 members with bounds 10 and
                        // 30 give 3 and 9 heads.
                        BigDecimal numOne = calibGroupRatioRuleEntry.getBigDecimal("numone");
                        String opeOne = ratioEntry.getString("opeone");
                        BigDecimal limitPersonCountOne = totalPersonCount.multiply(numOne).divide(new BigDecimal(100)).setScale(0,roundingMode);
                        BigDecimal numTwo = calibGroupRatioRuleEntry.getBigDecimal("numtwo");
                        String opeTwo = ratioEntry.getString("opetwo");
                        BigDecimal limitPersonCountTwo = totalPersonCount.multiply(numTwo).divide(new BigDecimal(100)).setScale(0,roundingMode);

                        // The lower check passes (limit, real, opeOne), i.e. "M op real", and the
                        // upper check passes (real, limit, opeTwo). Failing either one marks the
                        // entry.
                        if(!CalibGroupNordisRuleHelper.validateRealPersonCount(limitPersonCountOne,new BigDecimal(realPersonCount),opeOne)
                            || !CalibGroupNordisRuleHelper.validateRealPersonCount(new BigDecimal(realPersonCount),limitPersonCountTwo,opeTwo)){
                            noPassMap.put(ratioEntryId,"");
                        }
                    }
                });
            }
            //如果校准组按人数分布，直接使用配置的名额人数
            else if(HRStringUtils.equals(divideType,CalibDivideTypeEnum.PERSONCOUNT.getValue())){
                // Person-count groups compare with the configured quotas directly; no rounding
                // applies.
                ratioRuleEntryMap.forEach((ratioEntryId, ratioEntry)->{
                    String expType = ratioEntry.getString("exptype");
                    Long realPersonCount = ratioEntryIdCountMap.get(ratioEntryId);
                    DynamicObject calibGroupRatioRuleEntry = calibGroupRatioRuleEntryMap.get(ratioEntryId);
                    //配比类型为默认区时，只校验上限
                    if(realPersonCount != null && calibGroupRatioRuleEntry != null && HRStringUtils.equals(expType,ExpTypeEnum.DEFAULT.getValue())){
                        String opeTwo = ratioEntry.getString("opetwo");
                        // The quota comes from the group's override row, not from the shared rule
                        // entry.
                        BigDecimal limitPersonCountTwo = new BigDecimal(calibGroupRatioRuleEntry.getInt("personcounttwo"));
                        if(!CalibGroupNordisRuleHelper.validateRealPersonCount(new BigDecimal(realPersonCount),limitPersonCountTwo,opeTwo)){
                            noPassMap.put(ratioEntryId,"");
                        }
                    }
                    //配比类型为区间时，提交的配比人数不大于限制的最大人数N，不小于最小人数M
                    else if(realPersonCount != null && calibGroupRatioRuleEntry != null && HRStringUtils.equals(expType,ExpTypeEnum.BETWEEN.getValue())){
                        String opeOne = ratioEntry.getString("opeone");
                        // Same ordering as the percent branch: "M op real" for the lower quota and
                        // "real op N" for the upper quota.
                        BigDecimal limitPersonCountOne = new BigDecimal(calibGroupRatioRuleEntry.getInt("personcountone"));
                        String opeTwo = ratioEntry.getString("opetwo");
                        BigDecimal limitPersonCountTwo = new BigDecimal(calibGroupRatioRuleEntry.getInt("personcounttwo"));
                       if(!CalibGroupNordisRuleHelper.validateRealPersonCount(limitPersonCountOne,new BigDecimal(realPersonCount),opeOne)
                                || !CalibGroupNordisRuleHelper.validateRealPersonCount(new BigDecimal(realPersonCount),limitPersonCountTwo,opeTwo)){
                            noPassMap.put(ratioEntryId,"");
                        }
                    }
                });
            }
        }
        return validateMap;
    }
    /**
     * 根据校准任务工单ID，删除该工单ID下所有的暂存数据
     * @param taskId 校准任务工单ID（必传）
     */
    public int removeCalibRecordByTaskId(Long taskId){
        // Returns the number of rows deleted.
        QFilter taskIdFilter = new QFilter("flowrutask", "=", taskId);
        return CALIB_RECORD_SERVICE.deleteByFilter(new QFilter[]{taskIdFilter});
    }

    /**
     * Marks the groups COMPLETED and copies each member's latest processed calibration result onto
     * its group object, then writes both in one transaction.
     */
    public void finishCalibGroup(List<Long> calibGroupIds) {

        // The status change is made in memory first and is written only inside the transaction
        // below.
        QFilter idsFilter = new QFilter("id","in",calibGroupIds);
        CalibGroupEntityService CALIB_GROUP_ENTITY_SERVICE = new CalibGroupEntityService();
        DynamicObject[] calibGroupDyns = CALIB_GROUP_ENTITY_SERVICE.query("id,datastatus", new QFilter[]{idsFilter});
        if (calibGroupDyns != null && calibGroupDyns.length > 0) {
            for (DynamicObject calibGroupObj : calibGroupDyns) {
                calibGroupObj.set("datastatus", CalibGroupDataStatusEnum.COMPLETED.getValue());
            }
        }
        // Reads the latest results before the transaction opens; see
        // updateCalibGroupObjsFromCalibTaskScoreAndLevel for how members without a result are
        // treated.
        DynamicObject[] calibGroupObjs = updateCalibGroupObjsFromCalibTaskScoreAndLevel(calibGroupIds);
        // If either query returned null, nothing is written and the in-memory status change is
        // lost.
        if (calibGroupDyns == null || calibGroupObjs == null) {
            return;
        }

        // Either both the groups and their members are updated or, if an error is thrown, neither
        // is.
        TXHandle txHandle = TX.required();
        try {
            CALIB_GROUP_ENTITY_SERVICE.update(calibGroupDyns);
            CalibGroupObjEntityService CALIB_GROUP_OBJ_ENTITY_SERVICE = new CalibGroupObjEntityService();
            CALIB_GROUP_OBJ_ENTITY_SERVICE.update(calibGroupObjs);
        } catch (Exception e) {
            LOG.error(e);
            txHandle.markRollback();
            throw new KDBizException(ResManager.loadKDString("校准组确认完成失败，请联系管理员。", "CalibGroupDomainService_20", "opmc-epa-business", new Object[0]));
        } finally {
            txHandle.close();
        }


    }

    /**
     * 实时同步该校准任务最后一次暂存的校准结果
     * @param calibGroupIds 校准组Id
     */
    public void synCalibTaskScoreAndLevel(List<Long> calibGroupIds){
        // Same result copy as finishCalibGroup, but the group status stays as it is and no
        // transaction wraps the update.
        DynamicObject[] calibGroupObjs = updateCalibGroupObjsFromCalibTaskScoreAndLevel(calibGroupIds);
        if (calibGroupObjs != null) {
            CalibGroupObjEntityService CALIB_GROUP_OBJ_ENTITY_SERVICE = new CalibGroupObjEntityService();
            CALIB_GROUP_OBJ_ENTITY_SERVICE.update(calibGroupObjs);
        }
    }

    /**
     * 组装最新的对象信息用于更新校准组项实体
     * @param calibGroupIds 校准组Id
     */
    private DynamicObject[] updateCalibGroupObjsFromCalibTaskScoreAndLevel(List<Long> calibGroupIds) {
        // Loads every member of the given groups; their current-result fields are overwritten
        // below.
        QFilter calibGroupIdsFilter = new QFilter("calibgroup.id","in",calibGroupIds);
        CalibGroupObjEntityService CALIB_GROUP_OBJ_ENTITY_SERVICE = new CalibGroupObjEntityService();
        // Only the five current-result fields are selected, because these are the only fields
        // written back.
        DynamicObject[] calibGroupObjs = CALIB_GROUP_OBJ_ENTITY_SERVICE.query("csop,csopisnull,clop,csopscoresystem,csoplevel", new QFilter[]{calibGroupIdsFilter});
        if(calibGroupObjs != null && calibGroupObjs.length > 0){
            // Member IDs are used both as the filter and as the key of the result map, so each
            // member is matched to its own latest processed record.
            List<Long> calibGroupObjIds = Arrays.stream(calibGroupObjs).map(calibGroupObj -> calibGroupObj.getLong("id")).collect(Collectors.toList());
            //查询当前校准组item的最后一次校准结果记录
            Map<Long, DynamicObject> calibGroupObjIdRecordMap = queryLastTaskProcessedCalibRecord(calibGroupObjIds,"calibgroupobj.id","calibgroupobj.id");
            //更新校准组项中的校准结果列信息
            for (DynamicObject calibGroupObj : calibGroupObjs) {
                // The lookup returns null when no processed record exists for this member.
                long calibGroupObjId = calibGroupObj.getLong("id");
                DynamicObject calibRecordDyn = calibGroupObjIdRecordMap.get(calibGroupObjId);
                if(calibRecordDyn != null){
                    calibGroupObj.set("csop",calibRecordDyn.get("csop"));
                    calibGroupObj.set("csopisnull",calibRecordDyn.get("csopisnull"));
                    calibGroupObj.set("clop",calibRecordDyn.get("clop"));
                    calibGroupObj.set("csopscoresystem",calibRecordDyn.get("csopscoresystem"));
                    calibGroupObj.set("csoplevel",calibRecordDyn.get("csoplevel"));
                }else{
                    // A member without a processed record has its current result cleared, so after
                    // a sync a member shows only values that some processed task produced.
                    calibGroupObj.set("csop",null);
                    calibGroupObj.set("csopisnull",null);
                    calibGroupObj.set("clop",null);
                    calibGroupObj.set("csopscoresystem",null);
                    calibGroupObj.set("csoplevel",null);

                }

            }
        }
        return calibGroupObjs;
    }

    /**
     * 根据校准组Id加载校准组
     * @param calibGroupId 查询的校准组Id
     * @return DynamicObject
     */
    public DynamicObject loadCalibGroup(Long calibGroupId) {
        // Loads the full group object, which copyGroup clones field by field.
        QFilter filter = new QFilter("id","=",calibGroupId);
        CalibGroupEntityService CALIB_GROUP_ENTITY_SERVICE = new CalibGroupEntityService();
        return CALIB_GROUP_ENTITY_SERVICE.loadDynamicObject(filter);
    }

    /**
     * 根据编号过滤校准组
     * @param numberList 编号
     * @return DynamicObject[]
     */
    public DynamicObject[] queryCalibGroupByNumber(List<String> numberList) {
        // Returns the groups whose number is in the list; genUniqueNum uses the result to detect
        // numbers that are already taken.
        QFilter filter = new QFilter("number","in",numberList);
        CalibGroupEntityService CALIB_GROUP_ENTITY_SERVICE = new CalibGroupEntityService();
        return CALIB_GROUP_ENTITY_SERVICE.query("id,number", new QFilter[]{filter});
    }

    /**
     * 根据源编码生成新的校准组编码
     * @param originalNum 源编码
     * @param size 生成数量
     * @return List<String>
     */
    public List<String> genUniqueNum(String originalNum, int size){
        // Builds exactly size numbers, and an empty list when size is 0.
        List<String> numberList = new ArrayList<>(10);
        if(size == 0){
            return numberList;
        }
        //循环获取不重复的number
        long[] ids = ID.genLongIds(size);
        for (int i = 0; i < size; i++) {
            // E.g. "CG001" and ID 9876 give "CG001_9876"; if the result is longer than 60
            // characters, the bare ID is used instead.
            String newNum = originalNum+SPLIT_FALG + ids[i];
            if(newNum.length()>60){
                newNum = ""+ids[i];
            }
            numberList.add(newNum);
        }
        // Any candidate that an existing group already uses is removed and replaced by a fresh
        // bare ID appended at the end of the list. That later entries move one place forward, and
        // the replacement is not checked again.
        DynamicObject[] dynamicObjects = queryCalibGroupByNumber(numberList);
        if(dynamicObjects != null){
            for (int i = 0; i < dynamicObjects.length; i++) {
                DynamicObject dynamicObject = dynamicObjects[i];
                if(dynamicObject != null){
                    numberList.remove(dynamicObject.getString("number"));
                    numberList.add(""+ ID.genLongId());
                }
            }
        }
        return numberList;
    }

    /**
     * 复制校准组及其流程
     * @param calibGroupCopyBo 复制的参数
     */
    public void copyGroup(CalibGroupCopyBo calibGroupCopyBo) {
        // With no source, no loaded group or no entries, the copy does nothing.
        if(calibGroupCopyBo == null || calibGroupCopyBo.getSourceGroupId() == null){
            return;
        }
        Long sourceGroupId = calibGroupCopyBo.getSourceGroupId();
        DynamicObject calibGroup = loadCalibGroup(sourceGroupId);
        if(calibGroup == null){
            return;
        }
        List<CalibGroupCopyEntryBO> groupEntrys = calibGroupCopyBo.getGroupEntrys();
        if(groupEntrys == null || groupEntrys.isEmpty()){
            return;
        }
        //需要校验名称重复
        checkNameValid(calibGroup.getLong("calibactivity.id"), groupEntrys);

        // When the source group has no prefixnum, it is filled in as the activity number followed
        // by the activity org number. It is set on the source object so that every clone inherits
        // it.
        String prefixNum = calibGroup.getString("prefixnum");
        if(HRStringUtils.isBlank(prefixNum)){
            long calibActivityId = calibGroup.getLong("calibactivity.id");
            CalibActivityEntityService CALIB_ACTIVITY_ENTITY_SERVICE = new CalibActivityEntityService();
            DynamicObject activityDy = CALIB_ACTIVITY_ENTITY_SERVICE.queryCalibActivityByPkValue(calibActivityId);
            if(activityDy != null){
                prefixNum = activityDy.getString("number")+activityDy.getString("org.number");
                calibGroup.set("prefixnum",prefixNum);
            }
        }

        //活动绑定编码规则的则使用编码规则，否则使用 原编码+随机数
        List<String> numberList = getNumberList(calibGroup, groupEntrys);

        //查询流程
        long workflowId = calibGroup.getLong("workflow");
        // The flow service is called with the source's workflow ID. Its result is keyed by flow
        // number, which equals the group number, hence the lookup by the group's number.
        List<Long> flowIds = new ArrayList<>(10);
        flowIds.add(workflowId);
        CalibrationFlowDomainService CALIBRATION_FLOW_DOMAIN_SERVICE = new CalibrationFlowDomainService();
        Map<String, CalibrationFlowBo> calibrationFlowMap = CALIBRATION_FLOW_DOMAIN_SERVICE.getCalibrationFlows(flowIds);
        CalibrationFlowBo sourceFlowBo = calibrationFlowMap.get(calibGroup.getString("number"));


        DynamicObjectCollection dynamicObjectCollection = new DynamicObjectCollection();
        long currentUserId = UserServiceHelper.getCurrentUserId();
        Date currentDate = new Date();
        //构造流程数据
        List<CalibrationFlowBo> newCalibrationFlows = new ArrayList<>(10);
        for(int i = 0;i < groupEntrys.size();i++){
            CalibGroupCopyEntryBO copyEntryBO = groupEntrys.get(i);
            if(copyEntryBO == null){
                continue;
            }
            // Each copy is a new clone of the source group, and its identity and tracking fields
            // are then overwritten.
            CloneUtils cloneUtils = new CloneUtils(false, true);
            DynamicObject clonedGroup = (DynamicObject)cloneUtils.clone(calibGroup);
            //赋值
            //清空复制来的流程实例
            clonedGroup.set("ruproc",null);
            // The flow instance is cleared and the status is reset so the copy starts as a group
            // that has not been calibrated.
            clonedGroup.set("datastatus",CalibGroupDataStatusEnum.TO_BE_CAILB.getValue());
            clonedGroup.set("name",copyEntryBO.getGroupName());
            // The number at position i belongs to entry i, so getNumberList must return one number
            // per entry in order.
            clonedGroup.set("number",numberList.get(i));
            clonedGroup.set("creator",currentUserId);
            clonedGroup.set("createtime",currentDate);
            clonedGroup.set("modifier",currentUserId);
            clonedGroup.set("modifytime",currentDate);

            //当复制的来源流程不为空时，构造流程
            if(sourceFlowBo != null){
                // Copies only get a new flow when the source has one with at least one node;
                // otherwise they are saved without a workflow.
                CalibrationFlowBo newCalibFlowBo = new CalibrationFlowBo();
                newCalibFlowBo.setFlowName(clonedGroup.getString("name"));
                newCalibFlowBo.setNumber(clonedGroup.getString("number"));
                List<CalibrationFlowNodeBo> nodeList = sourceFlowBo.getNodeList();
                if(nodeList != null && !nodeList.isEmpty()){
                    List<CalibrationFlowNodeBo> newNodeList = new ArrayList<>(10);
                    for(CalibrationFlowNodeBo oldNode:nodeList){
                        if(oldNode == null){
                            continue;
                        }
                        // Name, type and sequence are copied from the source node. Handlers are
                        // not copied; they come from the entry's nodeUserIdMap, keyed by source
                        // node ID.
                        CalibrationFlowNodeBo newNodeBo = new CalibrationFlowNodeBo();
                        newNodeBo.setNodeName(oldNode.getNodeName());
                        newNodeBo.setNodeTypeId(oldNode.getNodeTypeId());
                        newNodeBo.setNodeSeq(oldNode.getNodeSeq());
                        List<Long> newUserIdList = new ArrayList<>(10);
                        newNodeBo.setUserIdList(newUserIdList);
                        Map<Long, Long> nodeUserIdMap = copyEntryBO.getNodeUserIdMap();
                        if(nodeUserIdMap != null){
                            // A node with no mapping, or one mapped to 0, keeps an empty handler
                            // list.
                            Long userId = nodeUserIdMap.get(oldNode.getId());
                            if(userId != null && userId != 0L){
                                newUserIdList.add(userId);
                                newNodeBo.setUserIdList(newUserIdList);
                            }
                        }
                        newNodeList.add(newNodeBo);

                    }
                    // The flow's node count is the number of non-null source nodes.
                    newCalibFlowBo.setNodeNum(newNodeList.size());
                    newCalibFlowBo.setNodeList(newNodeList);
                    newCalibrationFlows.add(newCalibFlowBo);
                }
            }
            dynamicObjectCollection.add(clonedGroup);
        }



        // Flows are saved first because saveCalibrationFlow returns their IDs keyed by number, and
        // those IDs must be stamped onto the groups before the groups are saved.
        TXHandle txhandle = TX.required();
        try {
            LOGGER.info("copy group..");
            Map<String, Long> resultMap = new HashMap<>(16);
            //新建流程
            if(!newCalibrationFlows.isEmpty()){
                LOGGER.info("newCalibrationFlows json:{}", JSON.toJSONString(newCalibrationFlows));
                CalibrationFlowDomainService calibrationFlowDomainService = new CalibrationFlowDomainService();
                resultMap = calibrationFlowDomainService.saveCalibrationFlow(newCalibrationFlows);
                LOGGER.info("newCalibrationFlows resultMap:{}", JSON.toJSONString(resultMap));
            }
            //save校准组
            if(!dynamicObjectCollection.isEmpty()){
                //添加流程ID
                if(resultMap != null && !resultMap.isEmpty()){
                    for(DynamicObject groupDy : dynamicObjectCollection){
                        if(groupDy == null){
                            continue;
                        }
                        String number = groupDy.getString("number");
                        // A copy whose number has no entry in the result map gets a null workflow.
                        groupDy.set("workflow",resultMap.get(number));
                    }
                }
                CalibGroupEntityService CALIB_GROUP_ENTITY_SERVICE = new CalibGroupEntityService();
                CALIB_GROUP_ENTITY_SERVICE.save(dynamicObjectCollection);

                //更新活动变更时间
                long calibActivityId = calibGroup.getLong("calibactivity.id");
                // The activity's modify information is refreshed so it reflects the new groups.
                List<Long> activityIdList = new ArrayList<>(10);
                activityIdList.add(calibActivityId);
                CalibActivityEntityService CALIB_ACTIVITY_ENTITY_SERVICE = new CalibActivityEntityService();
                CALIB_ACTIVITY_ENTITY_SERVICE.updateCalibActModifyInfo(activityIdList);

            }
        } catch (Exception e) {
            // A failure rolls back both flows and groups but is only logged; the caller receives
            // no exception and no result.
            LOGGER.error("copy group fail ",e);
            txhandle.markRollback();
        }finally {
            txhandle.close();
        }

    }

    /**
     * 获取新的校准组编码
     * @param calibGroup 源组数据
     * @param groupEntrys 复制的组列表
     * @return numberList
     */
    private List<String> getNumberList(DynamicObject calibGroup, List<CalibGroupCopyEntryBO> groupEntrys) {
        //源数据的编码
        String sourceNum = calibGroup.getString("number");
        //数量
        int numSize = 0;
        // Counts only the non-null entries, which is the number of numbers requested.
        for (CalibGroupCopyEntryBO groupEntry : groupEntrys) {
            if(groupEntry == null){
                continue;
            }
            numSize ++;
        }
        //活动绑定编码规则的则使用编码规则，否则使用 原编码+随机数
        boolean isEnableCodeRule = CodeRuleServiceHelper.isExist("epa_calibgroup", calibGroup, null);
        List<String> numberList = new ArrayList<>(10);
        if(isEnableCodeRule){
            String[] batchNumber = CodeRuleServiceHelper.getBatchNumber("epa_calibgroup", calibGroup, null, numSize);
            // A null batch result leaves the list empty.
            if(batchNumber != null){
                for(String num : batchNumber){
                    String relNum = num;
                    // A blank number in the batch is replaced by one generated from the source
                    // number, so the list keeps one number per position.
                    if(HRStringUtils.isBlank(num)){
                        //未取到编码则生成随机编码
                        numberList.addAll(genUniqueNum(sourceNum,1));
                    }else{
                        numberList.add(relNum);
                    }
                }
            }
        }else{
            numberList = genUniqueNum(sourceNum,numSize);
        }
        return numberList;
    }

    /**
     * 校验名称是否合法
     * @param calibActivityId 校准活动ID
     * @param groupEntrys 复制的实体
     */
    private void checkNameValid(long calibActivityId,List<CalibGroupCopyEntryBO> groupEntrys) {
        // Collects names that appear more than once in the request, so a single message can list
        // them all, e.g. A, B, A reports "A".
        Set<String> nameSet = new HashSet<>(16);
        Set<String> repeatNameSet = new HashSet<>(16);
        for (CalibGroupCopyEntryBO groupEntry : groupEntrys) {
            if(groupEntry == null){
                continue;
            }
            String groupName = groupEntry.getGroupName();
            if(HRStringUtils.isBlank(groupName)){
                throw new KDBizException(ResManager.loadKDString("名称不能为空", "CalibGroupDomainService_21", "opmc-epa-business", new Object[0]));

            }
            // The name is counted as repeated only on its second and later appearances.
            if(nameSet.contains(groupName)){
                repeatNameSet.add(groupName);
            }
            nameSet.add(groupName);
        }
        if(!repeatNameSet.isEmpty()){
            StringBuilder nameBuilder = new StringBuilder();
            for(String name:repeatNameSet){
                nameBuilder.append(name);
                nameBuilder.append("、");
            }
            String nameString = nameBuilder.toString();
            // Removes the trailing "、" separator before the names are inserted into the message.
            String nameStr = nameBuilder.substring(0, nameString.length() - 1);
            String msg = ResManager.loadKDString("校准组名称“{0}”已存在，请检查。", "CalibGroupDomainService_2", "opmc-epa-business", new Object[]{nameStr});
            throw new KDBizException(msg);

        }
        //名称是否在数据库有重复的
        Map<Long, Set<String>> activityGroupNameSetMap = new HashMap<>(16);
        // The request's names are then checked against existing groups of the same activity.
        activityGroupNameSetMap.put(calibActivityId,nameSet);
        checkNameInDB(activityGroupNameSetMap);
    }

    /**
     * For each activity, queries the existing groups whose name is in the set and throws one error
     * that lists every clash, e.g. activity 7 with {A, B} where B exists fails with "B". A null
     * map, entry or activity ID is skipped.
     */
    private void checkNameInDB(Map<Long, Set<String>> activityGroupNameSetMap) {
        if(activityGroupNameSetMap != null){
            StringBuilder dbNameBuilder = new StringBuilder();
            for(Map.Entry<Long,Set<String>> entry:activityGroupNameSetMap.entrySet()){
                if(entry == null){
                    continue;
                }
                Long activityId = entry.getKey();
                if(activityId == null){
                    continue;
                }
                Set<String> nameSet = entry.getValue();
                // The name filter is limited to one activity, so the same name under a different
                // activity does not clash.
                QFilter nameFilter = new QFilter("name","in",nameSet);
                nameFilter.and(new QFilter("calibactivity.id","=",activityId));
                CalibGroupEntityService CALIB_GROUP_ENTITY_SERVICE = new CalibGroupEntityService();
                DynamicObject[] groupDys = CALIB_GROUP_ENTITY_SERVICE.queryOriginalArray("id,name", new QFilter[]{nameFilter});
                if(groupDys != null && groupDys.length > 0){
                    for(DynamicObject groupDy :groupDys){
                        if(groupDy != null){
                            dbNameBuilder.append(groupDy.getString("name"));
                            dbNameBuilder.append("、");
                        }
                    }

                }
            }
            String nameString = dbNameBuilder.toString();
            if(!HRStringUtils.isBlank(nameString)){
                // Removes the trailing separator before the clashing names go into the message.
                String nameStr = dbNameBuilder.substring(0, nameString.length() - 1);
                String msg = ResManager.loadKDString("校准组名称“{0}”已存在，请检查。", "CalibGroupDomainService_2", "opmc-epa-business", new Object[]{nameStr});
                throw new KDBizException(msg);
            }
        }
    }

    /**
     * Deletes groups that are still TO_BE_CAILB and returns one result per requested ID. IDs that
     * are not found count as deleted; CALIBING and COMPLETED groups are refused with a message.
     * Group rows, member rows and the affected incalibgroup flags change in one transaction.
     */
    public List<CalibGroupDeleteResBO> deleteCalibGroup(List<Long> calibGroupIds){
        if(calibGroupIds == null || calibGroupIds.isEmpty()){
            return new ArrayList<>(10);
        }
        //根据组ID过滤源校准数据
        CalibGroupEntityService CALIB_GROUP_ENTITY_SERVICE = new CalibGroupEntityService();
        // Loads only the groups that exist; the status of each one decides whether it may be
        // deleted.
        Map<Long, DynamicObject> groupMap = CALIB_GROUP_ENTITY_SERVICE.queryCalibGroupMapById(calibGroupIds);
        List<CalibGroupDeleteResBO> calibGroupDeleteResBOList = new ArrayList<>(10);
        //满足条件的组
        List<Long> deleteGroupIds = new ArrayList<>(10);
        List<CalibGroupDeleteResBO> acceptedResBOs = new ArrayList<>(10);
        String calibIngMsg = ResManager.loadKDString("校准组正在校准，不支持删除。", "CalibGroupDomainService_3", "opmc-epa-business", new Object[0]);
        String finishMsg = ResManager.loadKDString("校准组已校准完成，不支持删除。", "CalibGroupDomainService_4", "opmc-epa-business", new Object[0]);
        for(Long calibGroupId:calibGroupIds){
            if(calibGroupId == null){
                continue;
            }
            // Null IDs in the input get no result entry.
            DynamicObject group = groupMap.get(calibGroupId);
            CalibGroupDeleteResBO calibGroupDeleteResBO = new CalibGroupDeleteResBO();
            // A group that is already gone is reported as deleted, so repeated calls stay
            // idempotent for the caller.
            if(group == null){
                calibGroupDeleteResBO.setId(calibGroupId);
                calibGroupDeleteResBO.setDeleteSuccess(true);
            }else{
                String name = group.getString("name");
                calibGroupDeleteResBO = new CalibGroupDeleteResBO(calibGroupId,name);
                String dataStatus = group.getString("datastatus");
                // Only groups that have not started calibrating go on the delete list.
                if(CalibGroupDataStatusEnum.TO_BE_CAILB.getValue().equals(dataStatus)){
                    deleteGroupIds.add(calibGroupId);
                    calibGroupDeleteResBO.setDeleteSuccess(true);
                    acceptedResBOs.add(calibGroupDeleteResBO);
                    group.getLong("calibactivity");
                }else if(CalibGroupDataStatusEnum.CALIBING.getValue().equals(dataStatus)){
                    // A group that is calibrating or finished stays, and the message explains why.
                    calibGroupDeleteResBO.setDeleteSuccess(false);
                    calibGroupDeleteResBO.setMessage(calibIngMsg);
                }else if(CalibGroupDataStatusEnum.COMPLETED.getValue().equals(dataStatus)){
                    calibGroupDeleteResBO.setDeleteSuccess(false);
                    calibGroupDeleteResBO.setMessage(finishMsg);
                }
            }
            calibGroupDeleteResBOList.add(calibGroupDeleteResBO);
        }

        // The transaction is opened even when no group qualified; the filters below then hold
        // empty ID lists.
        TXHandle tx = TX.required();
        try {
            QFilter calibGroupFilter = new QFilter("calibgroup","in",deleteGroupIds);
            CalibGroupObjEntityService CALIB_GROUP_OBJ_ENTITY_SERVICE = new CalibGroupObjEntityService();
            // Members of the groups being deleted, with their activity and evaluation object.
            DynamicObject[] groupObjs = CALIB_GROUP_OBJ_ENTITY_SERVICE.queryOriginalArray("id,actevalobj.id,calibactivity,calibgroup", new QFilter[]{calibGroupFilter});
            //删除后不再属于任何校准组的校准对象，需要将其入组标记置为否
            List<Long> actEvalObjIds = new ArrayList<>(10);
            List<Long> calibActivityIds = new ArrayList<>(10);
            Map<String,List<Long>> delDataMap = new HashMap<>(16);
            //待删除组中的校准对象及其所在的组
            if(groupObjs != null){
                for(DynamicObject groupObj : groupObjs){
                    if(groupObj != null){
                        long calibActivityId = groupObj.getLong("calibactivity");
                        long actEvalObjId = groupObj.getLong("actevalobj.id");
                       long groupId = groupObj.getLong("calibgroup");
                        actEvalObjIds.add(actEvalObjId);
                        calibActivityIds.add(calibActivityId);
                        // Records which groups being deleted each "activity##evaluation object"
                        // key sits in.
                        String key = calibActivityId + SPLIT_FLAG + actEvalObjId;

                        // The list is created on first sight of a key and appended to afterwards.
                        List<Long> groupIds = delDataMap.get(key) == null ? new ArrayList<>(10) : delDataMap.get(key);
                        groupIds.add(groupId);
                        delDataMap.put(key,groupIds);
                    }

                }
            }
            // Then finds every group, deleted or not, that holds these evaluation objects in these
            // activities.
            QFilter actObjFilter = new QFilter("calibactivity","in",calibActivityIds);
            actObjFilter.and("actevalobj","in",actEvalObjIds);
            DynamicObject[] groupObjsInAct = CALIB_GROUP_OBJ_ENTITY_SERVICE.queryOriginalArray("id,actevalobj,calibgroup,calibactivity,calibactobj", new QFilter[]{actObjFilter});

            Map<String,List<Long>> allDataMap = new HashMap<>(16);
            Map<String,Long> calibActObjMap = new HashMap<>(16);
            //活动下这些校准对象所在的所有校准组ID
            if(groupObjsInAct != null){
                for(DynamicObject groupObj : groupObjsInAct){
                    if(groupObj != null){
                        long calibActivityId = groupObj.getLong("calibactivity");
                        long actEvalObjId = groupObj.getLong("actevalobj");
                        long groupId = groupObj.getLong("calibgroup");
                        String key = calibActivityId + SPLIT_FLAG + actEvalObjId;
                        List<Long> groupIds = allDataMap.get(key) == null ? new ArrayList<>(10) : allDataMap.get(key);
                        groupIds.add(groupId);
                        allDataMap.put(key,groupIds);
                        // Remembers the calibration object of each key; the last row seen for a
                        // key decides the value.
                        calibActObjMap.put(key,groupObj.getLong("calibactobj"));
                    }
                }
            }
            //需要将入组标记置为否的校准对象ID
            List<Long> updateInGroupIds = new ArrayList<>(10);
            // Subtracting the deleted groups leaves the groups that survive. E.g. key "7##42" in
            // groups 1 and 2 with only group 1 deleted keeps [2] and stays flagged; deleting both
            // leaves [] and the object is unflagged.
            for(Map.Entry<String,List<Long>> entry:delDataMap.entrySet()){
                String key = entry.getKey();
                List<Long> delGroupIds =  entry.getValue() == null ? new ArrayList<>(10):entry.getValue();
                List<Long> allGroupIds =  allDataMap.get(key) == null ? new ArrayList<>(10):allDataMap.get(key);
                // removeAll edits the list held in allDataMap in place; each key is visited only
                // once, so this does not affect later keys.
                allGroupIds.removeAll(delGroupIds);
                if(allGroupIds.isEmpty()){
                    updateInGroupIds.add(calibActObjMap.get(key));

                }
            }

            //删除校准组实体
            updateCalibActModifyInfo(deleteGroupIds);
            // The modify-info update just above reads each group's activity, so it must run before
            // the groups are deleted.
            CALIB_GROUP_ENTITY_SERVICE.deleteGroupByIds(deleteGroupIds);
            //删除校准组明细实体
            QFilter delGroupObjFilter = new QFilter("calibgroup","in",deleteGroupIds);
            // The member rows of the deleted groups are removed after the groups themselves,
            // inside the same transaction.
            CALIB_GROUP_OBJ_ENTITY_SERVICE.deleteByFilter(new QFilter[]{delGroupObjFilter});
            //更新校准对象的入组标记
            if(!updateInGroupIds.isEmpty()){
                // Only calibration objects that are left in no group lose their in-group flag.
                QFilter actObjUpFilter = new QFilter("id","in",updateInGroupIds);
                CalibActObjEntityService CALIB_ACT_OBJ_ENTITY_SERVICE = new CalibActObjEntityService();
                DynamicObject[] actObjDys = CALIB_ACT_OBJ_ENTITY_SERVICE.query("id,incalibgroup", new QFilter[]{actObjUpFilter});
                if(actObjDys != null && actObjDys.length > 0){
                    for(DynamicObject calibActDy : actObjDys){
                        if(calibActDy!= null){
                            calibActDy.set("incalibgroup",false);
                        }
                    }
                    CALIB_ACT_OBJ_ENTITY_SERVICE.save(actObjDys);
                }
            }
        } catch (Exception exception) {
            // A failure rolls back every deletion and is logged; the accepted groups are then
            // reported as not deleted.
            LOG.error("delete calibgrou fail:",exception);
            tx.markRollback();
            for (CalibGroupDeleteResBO acceptedResBO : acceptedResBOs) {
                acceptedResBO.setDeleteSuccess(false);
            }
        }finally {
            tx.close();
        }
        return calibGroupDeleteResBOList;
    }
    /**
     * Looks up each group's activity and refreshes that activity's modify information; an activity
     * that owns several of the groups appears several times in the list.
     */
    private void updateCalibActModifyInfo(List<Long> deleteGroupIds) {
        QFilter groupIdFilter = new QFilter("id","in",deleteGroupIds);
        CalibGroupEntityService CALIB_GROUP_ENTITY_SERVICE = new CalibGroupEntityService();
        DynamicObject[] calibGroupDys = CALIB_GROUP_ENTITY_SERVICE.query("id,calibactivity.id", new QFilter[]{groupIdFilter});
        List<Long> updateActIdList = new ArrayList<>(10);
        if(calibGroupDys != null){
            for(DynamicObject groupDy : calibGroupDys){
                if(groupDy == null){
                    continue;
                }
                updateActIdList.add(groupDy.getLong("calibactivity.id"));
            }
        }
        //更新活动下变更时间的信息
        CalibActivityEntityService CALIB_ACTIVITY_ENTITY_SERVICE = new CalibActivityEntityService();
        CALIB_ACTIVITY_ENTITY_SERVICE.updateCalibActModifyInfo(updateActIdList);
    }

    /**
     * Delegates to the entity service's lookup by ID.
     */
    public DynamicObject[] queryGroupById(List<Long> groupIds) {
        CalibGroupEntityService CALIB_GROUP_ENTITY_SERVICE = new CalibGroupEntityService();
        return CALIB_GROUP_ENTITY_SERVICE.queryCalibGroupById(groupIds);
    }

    /**
     * Light lookup that returns only id, name, number and launcher.
     */
    public DynamicObject[] queryCalibGroupByIdSet(Set<Long> groupIdSet) {
        QFilter filter = new QFilter("id","in",groupIdSet);
        String selectFields = "id,name,number," +
                "launcher.id";
        return new CalibGroupEntityService().query(selectFields,new QFilter[]{filter});
    }

    /**
     * 根据管理组织新建校准组
     * @param copyBOList 组参数列表
     * @param radioGroupEnum 是否自动纳入
     */
    public void newGroup(List<CalibGroupNewByAdminOrgBO> copyBOList,CalibAdminOrgRadioGroupEnum radioGroupEnum) {
        // An empty or null list creates nothing.
        if(copyBOList == null || copyBOList.isEmpty()){
            return;
        }
        //校验校准组名称
        checkGroupNameValid(copyBOList);
        //分组参数校验
        checkAdminOrgId(copyBOList);

        // Every non-null entry must name an activity; an ID of 0 counts as missing.
        List<Long> calibActivityIdList = new ArrayList<>(10);
        for(CalibGroupNewByAdminOrgBO copyAdminOrgBO : copyBOList){
            if(copyAdminOrgBO == null){
                continue;
            }
            Long calibActivityId = copyAdminOrgBO.getCalibActivityId();
            // An entry without an activity fails the whole request before anything is built.
            if(calibActivityId == null || calibActivityId == 0L){
                throw new KDBizException("param calibActivityId cannot be null") ;
            }
            calibActivityIdList.add(copyAdminOrgBO.getCalibActivityId());
        }
        //过滤出校准活动
        QFilter filter = new QFilter("id","in",calibActivityIdList);
        CalibActivityEntityService CALIB_ACTIVITY_ENTITY_SERVICE = new CalibActivityEntityService();
        DynamicObject[] calibActivitys = CALIB_ACTIVITY_ENTITY_SERVICE.loadDynamicObjectArray(new QFilter[]{filter});
        // Activities that are missing are only logged; their entries are skipped further down.
        if(calibActivitys.length != calibActivityIdList.size()){
            LOG.info("calibActivitys id has error...");
        }
        Map<Long,DynamicObject> calibActivityMap = new HashMap<>(16);
        List<Long> nordisRuleIdList = new ArrayList<>(10);
        List<Long> updateActivityIdList = new ArrayList<>(10);
        // Collects the activities to refresh, an ID map for lookups, and each activity's
        // distribution rule ID.
        for(DynamicObject calibActivity:calibActivitys){
            if(calibActivity != null){
                updateActivityIdList.add(calibActivity.getLong("id"));
                calibActivityMap.put(calibActivity.getLong("id"),calibActivity);
                nordisRuleIdList.add(calibActivity.getLong("nordisrule.id"));
            }
        }
        // The full rule objects, keyed by ID, supply the override rows that setNordisRuleEntry
        // creates.
        Map<Long, DynamicObject> norDisRuleDyObjMap = getNorDisRuleDyObjMap(nordisRuleIdList);
        //给校准组编码需要
        long[] ids = ID.genLongIds(copyBOList.size());
        // ids is sized for every entry; idIndex advances only for entries that are built, each one
        // giving a fallback number.
        int idIndex = 0;
        long currentUserId = UserServiceHelper.getCurrentUserId();
        Date currentDate = new Date();
        String nodeName = ResManager.loadKDString("负责人校准", "CalibGroupDomainService_5", "opmc-epa-business", new Object[0]);

        //构造流程数据
        List<CalibrationFlowBo> newCalibrationFlows = new ArrayList<>(10);
        //保存数据
        DynamicObjectCollection groupCollection = new DynamicObjectCollection();
        for(CalibGroupNewByAdminOrgBO copyAdminOrgBO:copyBOList){
            if(copyAdminOrgBO == null){
                continue;
            }
            Long calibActivityId = copyAdminOrgBO.getCalibActivityId();
            DynamicObject calibActivityDy = calibActivityMap.get(calibActivityId);
            if(calibActivityDy == null){
                continue;
            }
            //创建空的组对象
            CalibGroupEntityService CALIB_GROUP_ENTITY_SERVICE = new CalibGroupEntityService();
            // A new, empty group object to which the activity's settings are copied.
            DynamicObject emptyGroupObject = CALIB_GROUP_ENTITY_SERVICE.generateEmptyDynamicObject();
            //组编码需要自己生成
            String groupNum = ""+ ids[idIndex++];

            // The group name comes from the request; checkGroupNameValid has already ensured it is
            // unique.
            String groupName = copyAdminOrgBO.getGroupName();
            //复制活动信息plus groupName
            String preFixNumOfGroup = CalibrationBusinessUtils.getPreFixNumOfGroup(calibActivityDy);
            // The prefix is derived from the activity by CalibrationBusinessUtils.
            emptyGroupObject.set("prefixnum",preFixNumOfGroup);
            emptyGroupObject.set("name",groupName);
            //时间等
            emptyGroupObject.set("createtime",currentDate);
            emptyGroupObject.set("creator",currentUserId);
            emptyGroupObject.set("modifytime",currentDate);
            emptyGroupObject.set("modifier",currentUserId);
            //活动各个时间日期
            emptyGroupObject.set("startdate",calibActivityDy.get("startdate"));
            emptyGroupObject.set("enddate",calibActivityDy.get("enddate"));
            //校准项
            emptyGroupObject.set("calibitem",calibActivityDy.get("calibitem"));
            //校准方式
            emptyGroupObject.set("calibway",calibActivityDy.get("calibway"));
            //绩效等级规则
            emptyGroupObject.set("perflevel",calibActivityDy.get("perflevel"));
            //考核年度
            emptyGroupObject.set("year",calibActivityDy.get("year"));
            //考核方案
            emptyGroupObject.set("scoresystem",calibActivityDy.get("scoresystem"));
            //统一分布规则
            DynamicObject nordisRuleDy = (DynamicObject)calibActivityDy.get("nordisrule");
            // The group uses the activity's distribution rule, and setNordisRuleEntry builds the
            // group's own copy of its bounds.
            emptyGroupObject.set("nordisrule",nordisRuleDy);
            //处理方式
            emptyGroupObject.set("dealway", CalibDealWayEnum.NOT_STRICT_CONTROL.getValue());
            //批量添加的管理组织
            emptyGroupObject.set("batchadminorg",copyAdminOrgBO.getAdminOrgId());
            //分布类型
            emptyGroupObject.set("dividetype", CalibDivideTypeEnum.PERCENT.getValue());
            // Fields are filled before the code rule runs so that a rule can draw on them; a blank
            // rule result keeps the generated ID as the number.
            String number = CodeRuleServiceHelper.getNumber("epa_calibgroup", emptyGroupObject, null);
            if(!HRStringUtils.isBlank(number)){
                groupNum = number;
            }
            emptyGroupObject.set("number",groupNum);
            //范围维度
            setNordisRuleEntry(norDisRuleDyObjMap, emptyGroupObject, nordisRuleDy);
            // The handler comes from the request.
            Long dealUserId = copyAdminOrgBO.getDealUserId();
            //负责人不为空时，组装数据
            if(dealUserId != null && dealUserId != 0L){
                // A one-node calibration flow is built only when a handler is given. Its number
                // equals the group number so the saved flow ID can be matched back to the group.
                CalibrationFlowBo calibrationFlowBo = new CalibrationFlowBo();
                calibrationFlowBo.setNumber(groupNum);
                calibrationFlowBo.setFlowName(groupName);
                List<CalibrationFlowNodeBo> nodeList = new ArrayList<>(10);
                CalibrationFlowNodeBo calibrationFlowNodeBo = new CalibrationFlowNodeBo();
                List<Long> userIdList = new ArrayList<>(10);
                userIdList.add(dealUserId);
                calibrationFlowNodeBo.setUserIdList(userIdList);
                //只有一个节点，序号为1
                calibrationFlowNodeBo.setNodeSeq(1);
                calibrationFlowNodeBo.setNodeName(nodeName);
                calibrationFlowNodeBo.setNodeTypeId(NodeTypeConstants.CALIBRATION_CALIBRATE);
                nodeList.add(calibrationFlowNodeBo);
                calibrationFlowBo.setNodeList(nodeList);
                calibrationFlowBo.setNodeNum(nodeList.size());
                newCalibrationFlows.add(calibrationFlowBo);
            }
            // New groups start as TO_BE_CAILB and inherit the activity's org, admin org and
            // rounding type.
            emptyGroupObject.set("datastatus", CalibGroupDataStatusEnum.TO_BE_CAILB.getValue());
            emptyGroupObject.set("calibactivity",calibActivityId);
            emptyGroupObject.set("org",calibActivityDy.get("org"));
            emptyGroupObject.set("adminorg",calibActivityDy.get("adminorg"));
            emptyGroupObject.set("scaletype",calibActivityDy.get("scaletype"));
            //save校准组
            groupCollection.add(emptyGroupObject);

        }

        // Same save order as copyGroup: flows first, then groups stamped with their flow IDs, then
        // auto-inclusion and the activity update, all in one transaction.
        TXHandle txhandle = TX.required();
        try {
            LOGGER.info("new group..");
            Map<String, Long> resultMap = new HashMap<>(16);
            //新建流程
            if(!newCalibrationFlows.isEmpty()){
                LOGGER.info("new group newCalibrationFlows json:{}", JSON.toJSONString(newCalibrationFlows));
                CalibrationFlowDomainService calibrationFlowDomainService = new CalibrationFlowDomainService();
                resultMap = calibrationFlowDomainService.saveCalibrationFlow(newCalibrationFlows);
                LOGGER.info("new group newCalibrationFlows resultMap:{}", JSON.toJSONString(resultMap));
            }
            //save校准组
            if(!groupCollection.isEmpty()){
                //添加流程ID
                if(resultMap != null && !resultMap.isEmpty()){
                    // A group whose number has no flow in the result gets a null workflow.
                    for(DynamicObject groupDy : groupCollection){
                        if(groupDy == null){
                            continue;
                        }
                        String number = groupDy.getString("number");
                        groupDy.set("workflow",resultMap.get(number));
                    }
                }
                CalibGroupEntityService CALIB_GROUP_ENTITY_SERVICE = new CalibGroupEntityService();
                // The saved groups, which carry their IDs, are passed to auto-inclusion so members
                // can reference them.
                DynamicObject[] savedGroups = (DynamicObject[]) CALIB_GROUP_ENTITY_SERVICE.save(groupCollection);
                //自动纳入的情况，根据规则处理
                calibActObjAutoInGroup(radioGroupEnum, savedGroups);
            }
            //更新活动下变更时间的信息
            CALIB_ACTIVITY_ENTITY_SERVICE.updateCalibActModifyInfo(updateActivityIdList);
        } catch (Exception e) {
            // A failure rolls back flows, groups and auto-inclusion but is only logged; the caller
            // is not told.
            LOGGER.error("newGroup group adminorg fail ",e);
            txhandle.markRollback();
        }finally {
            txhandle.close();
        }

    }

    /**
     * Only BY_ADMINORG triggers inclusion; a null enum or any other option leaves the new groups
     * empty.
     */
    private void calibActObjAutoInGroup(CalibAdminOrgRadioGroupEnum radioGroupEnum, DynamicObject[] savedGroups) {
        if(radioGroupEnum == null){
            return;
        }
        //自动纳入
        if(CalibAdminOrgRadioGroupEnum.BY_ADMINORG == radioGroupEnum){
            //校准活动组织对应的校准对象
            List<Long> calibActivityIds = new ArrayList<>(10);
            List<Long> adminOrgIds = new ArrayList<>(10);
            //保存后的校准组各自的组织
            Map<Long, DynamicObject> adminOrgGroupMap = new HashMap<>(16);
            // Indexes the new groups by their batch admin org; checkAdminOrgId guarantees one
            // group per org, so no entry is overwritten.
            for(DynamicObject savedGroup : savedGroups){
                if(savedGroup == null){
                    continue;
                }
                //活动ID
                calibActivityIds.add(savedGroup.getLong("calibactivity"));
                long adminOrgId = savedGroup.getLong("batchadminorg");
                //组织ID
                adminOrgIds.add(adminOrgId);
                // The map keys are the same IDs that the performance-file query below filters on.
                adminOrgGroupMap.put(adminOrgId,savedGroup);
            }
            //查询活动下未退回的校准对象
            QFilter activityFilter = new QFilter("calibactivity","in",calibActivityIds);
            // Returned calibration objects are never included automatically.
            activityFilter.and(new QFilter("status","!=", CalibActObjStatusEnum.RETURNED.getValue()));
            CalibActObjEntityService CALIB_ACT_OBJ_ENTITY_SERVICE = new CalibActObjEntityService();
            // Loads the evaluation object fields that setActEvalObjFields and genGroupObjInGroup
            // read and write, together with the person and file references.
            DynamicObject[] calibActivityObjDys = CALIB_ACT_OBJ_ENTITY_SERVICE.query("id,actevalobj.id,calibactivity,incalibgroup,actevalobj.ocsop,actevalobj.oclop,actevalobj.ocsoplevel.id,actevalobj.ocsopscoresystem.id,"
                    + "actevalobj.ocsopisnull,actevalobj.iscalibadd,actevalobj.incalib,actevalobj.fsop,actevalobj.flop,actevalobj.floplevel,actevalobj.fsopscoresystem,actevalobj.nodeindex,"
                    + "actevalobj.activity.id,actevalobj.assessnode.id,actevalobj.nodestatus,"
                    + "employee,perffile,affiliateadminorg,empposrel,person,status", new QFilter[]{activityFilter});
            //收集考核活动ID，用于查询各活动的最后节点
            Set<Long> activityIdSet = new HashSet<>(16);
            // The distinct assessment activities are needed to look up the last node of each one.
            for(DynamicObject activityObjDy : calibActivityObjDys){
                if(activityObjDy != null){
                    activityIdSet.add(activityObjDy.getLong("actevalobj.activity.id"));

                }
            }


            CalibActObjDomainService CALIB_ACT_OBJ_DOMAIN_SERVICE = new CalibActObjDomainService();
            // Returns, per assessment activity, the last node ID and its index, based on the
            // calibration node.
            Pair<Map<Long,Long>,Map<Long,Integer>> lastNodeIdAndIndexMap = CALIB_ACT_OBJ_DOMAIN_SERVICE.getLastNodeIdAndIndexMap(activityIdSet,NodeTabMapEnum.PERF_CALIBRATION.getNodeId());
            Map<Long, Long> lastNodeIdMap = new HashMap<>(16);
            Map<Long, Integer> lastNodeIndexMap = new HashMap<>(16);
            if(lastNodeIdAndIndexMap != null){
                lastNodeIdMap = lastNodeIdAndIndexMap.getKey() == null ? new HashMap<>(16):lastNodeIdAndIndexMap.getKey();
                lastNodeIndexMap = lastNodeIdAndIndexMap.getValue() == null ? new HashMap<>(16):lastNodeIdAndIndexMap.getValue();
            }

            //筛选出处于校准中或待校准的校准对象
            List<DynamicObject> passValidCalibActObjList = new ArrayList<>(10);
            for(DynamicObject activityObjDy:calibActivityObjDys){
                if(activityObjDy == null){
                    continue;
                }
                boolean isCalibAdd = activityObjDy.getBoolean("actevalobj.iscalibadd");
                long nodeId = activityObjDy.getLong("actevalobj.assessnode.id");
                String nodeStatus = activityObjDy.getString("actevalobj.nodestatus");
                // An object qualifies when it sits at the calibration node with CALIBRATING
                // status.
                boolean cailbing = nodeId == NodeTabMapEnum.PERF_CALIBRATION.getNodeId() && AssessNodeStatusEnum.CALIBRATING.getStatus().equals(nodeStatus);
                //只有考核活动的需要做判断
                if(!isCalibAdd){
                    int nodeIndex = activityObjDy.getInt("actevalobj.nodeindex");
                    long activityId = activityObjDy.getLong("actevalobj.activity.id");
                    Long lastNodeId = lastNodeIdMap.get(activityId);
                    Integer lastNodeIndex = lastNodeIndexMap.get(activityId);
                    String lastNodeStatus = AssessNodeStatusEnum.getLastNodeStatus(lastNodeId).getStatus();
                    // An object that came from assessment (not added during calibration) also
                    // qualifies when it sits at its activity's last node with the same index and
                    // that node's final status.
                    boolean toBeCailb = nodeId == lastNodeId&& nodeIndex==lastNodeIndex && HRStringUtils.equals(nodeStatus,lastNodeStatus);
                    cailbing = toBeCailb||cailbing;

                }
                //已开始校准，符合条件
                if(cailbing){
                    passValidCalibActObjList.add(activityObjDy);
                }

            }
            // These are the calibration objects eligible to be placed in a new group.
            DynamicObject[] passaCalibActObjs = passValidCalibActObjList.toArray(new DynamicObject[0]);
            //符合条件的校准对象的绩效档案
            List<Long> perffileIds = new ArrayList<>(10);
            if(passaCalibActObjs != null){
                for(DynamicObject activityObjDy : passaCalibActObjs){
                    if(activityObjDy == null){
                        continue;
                    }
                    perffileIds.add(activityObjDy.getLong("perffile.id"));

                }
            }
            // Finds each eligible object's performance file whose primary position belongs to one
            // of the new groups' admin orgs.
            QFilter perfFilter = new QFilter("id","in",perffileIds);
            perfFilter.and(new QFilter("empentryentity.isprimary","=","1"));
            perfFilter.and(new QFilter("empentryentity.empposorgrel.adminorg","in",adminOrgIds));
            // Returns the file ID with the admin org of its primary position, which decides the
            // target group.
            DynamicObject[] perfDys = new PerffileEntityService().queryOriginalArray("id,empentryentity.empposorgrel.adminorg", new QFilter[]{perfFilter});

            //得到绩效档案主岗的管理组织
            Map<Long,Long> perfAdminOgrMap = new HashMap<>(16);
            if(perfDys != null){
                for(DynamicObject perfDy : perfDys){
                    if(perfDy == null){
                        continue;
                    }
                    // One admin org per file ID; files outside the groups' orgs are not returned,
                    // so their objects are skipped later.
                    perfAdminOgrMap.put(perfDy.getLong("id"),perfDy.getLong("empentryentity.empposorgrel.adminorg"));
                }
            }
            //按管理组织自动纳入校准组
            genGroupObjInGroup(adminOrgGroupMap, passaCalibActObjs, perfAdminOgrMap, false, null);


        }
    }

    /**
     * Creates group-object rows for calibration activity objects in one of two modes. By admin
     * org, each object goes to the group of its file's org; from another group, all objects go to
     * toGroupId. Evaluation objects, group objects and incalibgroup flags are then saved in that
     * order.
     */
    private void genGroupObjInGroup(Map<Long, DynamicObject> adminOrgGroupMap, DynamicObject[] calibActivityObjDys, Map<Long, Long> perfAdminOgrMap, boolean isFromAnotherGroup, Long toGroupId) {
        //校准组ID与已加入该组的评估对象ID
        Map<Long, Set<Long>> groupEvalObjIdMap = new HashMap<>(16);
        long curUserId = UserServiceHelper.getCurrentUserId();
        Date curDate = new Date();
        //需要修改的校准活动数据
        List<Long> actObjIdList = new ArrayList<>(10);
        //需要保存的数据
        DynamicObjectCollection groupObjColl = new DynamicObjectCollection();
        List<DynamicObject> evalObjList = new ArrayList<>(10);
        //校准组项实体
        CalibGroupObjEntityService CALIB_GROUP_OBJ_ENTITY_SERVICE = new CalibGroupObjEntityService();
        if(calibActivityObjDys != null){
            //保存数据
            for(DynamicObject activityObjDy : calibActivityObjDys){
                if(activityObjDy == null){
                    continue;
                }
                // Each input object gets a new group-object row with tracking fields set to the
                // current user and time.
                DynamicObject grouObjEmptyObj = CALIB_GROUP_OBJ_ENTITY_SERVICE.generateEmptyDynamicObject();
                grouObjEmptyObj.set("creator",curUserId);
                grouObjEmptyObj.set("modifier",curUserId);
                grouObjEmptyObj.set("createtime",curDate);
                grouObjEmptyObj.set("modifytime",curDate);
                grouObjEmptyObj.set("actevalobj",activityObjDy.get("actevalobj"));
                // setActEvalObjFields changes the evaluation object in place, and it is added to
                // the save list only after a target group is resolved.
                DynamicObject actEvalObj = activityObjDy.getDynamicObject("actevalobj");
                long perffileId = activityObjDy.getLong("perffile.id");
                // 0 means no target, and no row is created for that object.
                Long groupId = 0L;
                if(isFromAnotherGroup ){
                    groupId = toGroupId;
                }else{
                    // Looks up the target group through the admin org of the object's performance
                    // file.
                    Long adminOrgId = perfAdminOgrMap.get(perffileId);
                    DynamicObject groupDy = adminOrgGroupMap.get(adminOrgId);
                    if(groupDy == null || groupDy.getLong("id") == 0L){
                        continue;
                    }
                    long ocsopLevelId = activityObjDy.getLong("actevalobj.ocsoplevel.id");
                    long groupPerfLevelId = groupDy.getLong("perflevel.id");
                    //只有与本次组等级相等的时候才加入
                    if(ocsopLevelId != 0L && ocsopLevelId != groupPerfLevelId){
                        continue;
                    }
                    long readInGroupId = groupDy.getLong("id");
                    //与已经取的数据设置
                    Set<Long> evalObjIdSet = groupEvalObjIdMap.get(readInGroupId) == null ? new HashSet<>(16):groupEvalObjIdMap.get(readInGroupId);
                    long evalObjId = activityObjDy.getLong("actevalobj.id");
                    //被取过就不需要再取了
                    if(evalObjIdSet.contains(evalObjId)){
                        continue;
                    }
                    // The group ID is confirmed nonzero before the evaluation object is recorded
                    // as placed.
                    groupId = readInGroupId;
                    if(groupId!=0L){
                        evalObjIdSet.add(evalObjId);
                        groupEvalObjIdMap.put(readInGroupId, evalObjIdSet);
                    }
                }
                // Copies the person, file and calibration references, together with the original
                // calibration values, from the calibration object onto the new row.
                if(groupId!=0L){
                    //校准信息在评估任务里
                    setActEvalObjFields(actEvalObj);
                    evalObjList.add(actEvalObj);
                    grouObjEmptyObj.set("calibgroup",groupId);
                    grouObjEmptyObj.set("person",activityObjDy.get("person"));
                    grouObjEmptyObj.set("employee",activityObjDy.get("employee"));
                    grouObjEmptyObj.set("empposrel",activityObjDy.get("empposrel"));
                    grouObjEmptyObj.set("affiliateadminorg",activityObjDy.get("affiliateadminorg"));
                    grouObjEmptyObj.set("perffile",activityObjDy.get("perffile"));
                    //校准对象
                    grouObjEmptyObj.set("calibactobj",activityObjDy.getLong("id"));
                    //校准活动
                    grouObjEmptyObj.set("calibactivity",activityObjDy.get("calibactivity"));
                    //添加校准绩效
                    grouObjEmptyObj.set("ocsop",activityObjDy.get("actevalobj.ocsop"));
                    // The original level and scoring system are stored by ID.
                    grouObjEmptyObj.set("oclop",activityObjDy.get("actevalobj.oclop"));
                    grouObjEmptyObj.set("ocsoplevel",activityObjDy.get("actevalobj.ocsoplevel.id"));
                    grouObjEmptyObj.set("ocsopscoresystem",activityObjDy.get("actevalobj.ocsopscoresystem.id"));
                    grouObjEmptyObj.set("ocsopisnull",activityObjDy.get("actevalobj.ocsopisnull"));

                    //后续需要更新校准对象的入组标记
                    actObjIdList.add(activityObjDy.getLong("id"));
                    // The calibration object is marked for the in-group flag only when its row was
                    // actually created.
                    groupObjColl.add(grouObjEmptyObj);
                }

            }
        }
        //保存数据
        if(!evalObjList.isEmpty()){
            // Evaluation objects are saved first, then group objects, then the flag update, all
            // under the caller's transaction when one is open.
            ActivityEvaluationObjectEntityService ACT_EVAL_OBJ_ENTITY_SERVICE = new ActivityEvaluationObjectEntityService();
            ACT_EVAL_OBJ_ENTITY_SERVICE.save(evalObjList.toArray(new DynamicObject[0]));
        }
        if(!groupObjColl.isEmpty()){
            // Saves the new group-object rows.
            CALIB_GROUP_OBJ_ENTITY_SERVICE.save(groupObjColl);
        }
        if(!actObjIdList.isEmpty()){
            //将校准对象的入组标记置为是
            updateActObjInGroup(actObjIdList);
        }
    }

    /**
     * 从已有校准组获取校准对象
     * @param toCalibGroupId 目标组ID
     * @param fromGroupIds 来源校准组ID
     * @return 转移结果信息
     */
    public AddFromAnotherGroupResBO addGroupObjFromAnotherGroup(Long toCalibGroupId, List<Long> fromGroupIds){
        if(fromGroupIds == null || fromGroupIds.isEmpty() || toCalibGroupId == null){
            return new AddFromAnotherGroupResBO();
        }

        //获取目标校准组的绩效等级规则ID用于校验
        long toGroupPerfLevelId = getToGroupPerfLevelId(toCalibGroupId);

        //目标组中已有的评估对象，按校准对象是否退回区分
        Map<String, Object> originalGroupObjMap = getOriginalGroupObjMap(toCalibGroupId);

        // Candidates are members of the source groups whose calibration object has not been
        // returned.
        QFilter filter = new QFilter("calibgroup","in",fromGroupIds);
        filter.and(new QFilter("calibactobj.status","!=", CalibActObjStatusEnum.RETURNED.getValue()));
        String selectFields = "id,calibactobj.id,ocsoplevel.id,calibgroup.id,calibgroup.name,calibactobj.status,person.number,person.name,actevalobj.iscalibadd,actevalobj.assessnode.id,actevalobj.nodestatus,actevalobj.nodeindex,actevalobj.activity.id,actevalobj.id";
        //查询来源校准组
        CalibGroupObjEntityService CALIB_GROUP_OBJ_ENTITY_SERVICE = new CalibGroupObjEntityService();
        // Also reads the group and person names used in the failure messages.
        DynamicObject[] calibGroupObjs = CALIB_GROUP_OBJ_ENTITY_SERVICE.queryOriginalArray(selectFields, new QFilter[]{filter});
        //符合的条件对应的校准活动对象
        Set<Long> inGroupActObjIdSet = new HashSet<>(16);
        //满足条件的活动评估ID
        Set<Long> inGroupEvalObjIdSet = new HashSet<>(16);
        //不满足的记录原因提示信息
        List<String> failMsgList = new ArrayList<>(10);
        if(calibGroupObjs != null){

            Set<Long> activityIdSet = new HashSet<>(16);
            for(DynamicObject calibGroupObj: calibGroupObjs){
                if(calibGroupObj != null){
                    activityIdSet.add(calibGroupObj.getLong("actevalobj.activity.id"));
                }
            }
            CalibActObjDomainService CALIB_ACT_OBJ_DOMAIN_SERVICE = new CalibActObjDomainService();
            // Last-node data per assessment activity, used for the same eligibility rule as
            // auto-inclusion.
            Pair<Map<Long,Long>,Map<Long,Integer>> lastNodeIdAndIndexMap = CALIB_ACT_OBJ_DOMAIN_SERVICE.getLastNodeIdAndIndexMap(activityIdSet,NodeTabMapEnum.PERF_CALIBRATION.getNodeId());
            Map<Long, Long> lastNodeIdMap = new HashMap<>(16);
            Map<Long, Integer> lastNodeIndexMap = new HashMap<>(16);
            if(lastNodeIdAndIndexMap != null){
                lastNodeIdMap = lastNodeIdAndIndexMap.getKey() == null ? new HashMap<>(16):lastNodeIdAndIndexMap.getKey();
                lastNodeIndexMap = lastNodeIdAndIndexMap.getValue() == null ? new HashMap<>(16):lastNodeIdAndIndexMap.getValue();
            }





            // Each candidate is checked in order: level rule, calibration state, already in the
            // target, already added in this call. The first failing check records a message and
            // skips the candidate.
            for(DynamicObject calibGroupObj: calibGroupObjs){
                if(calibGroupObj == null){
                    continue;
                }
                // A candidate whose original level ID differs from the target group's level rule
                // ID is refused, e.g. target rule 100 and level 200. A candidate with no level
                // passes. If the target group is missing, its ID is 0 and every candidate with a
                // level is refused.
                long ocsopLevelId = calibGroupObj.getLong("ocsoplevel.id");
                String groupName = calibGroupObj.getString("calibgroup.name");
                String personNum = calibGroupObj.getString("person.number");
                String personName = calibGroupObj.getString("person.name");
                //绩效等级规则不一致，提示失败
                if(ocsopLevelId != 0L && toGroupPerfLevelId!=ocsopLevelId ){
                    String failMsg = ResManager.loadKDString("校准组“{0}”中的{1}（工号：{2}）：最新校准等级/原始等级的“绩效等级规则”与校准组的“统一绩效等级规则”不一致，无法加入校准组。", "CalibGroupDomainService_8", "opmc-epa-business", new Object[]{groupName,personName,personNum});
                    failMsgList.add(failMsg);
                    continue;
                }
                boolean isCalibAdd = calibGroupObj.getBoolean("actevalobj.iscalibadd");
                long nodeId = calibGroupObj.getLong("actevalobj.assessnode.id");
                String nodeStatus = calibGroupObj.getString("actevalobj.nodestatus");
                // Same eligibility rule as calibActObjAutoInGroup: at the calibration node in
                // CALIBRATING, or, for objects from assessment, at the activity's last node with
                // its final status.
                boolean cailbing = nodeId == NodeTabMapEnum.PERF_CALIBRATION.getNodeId() && AssessNodeStatusEnum.CALIBRATING.getStatus().equals(nodeStatus);
                //非校准新增的，判断是否处于考核活动的最后节点
                if(!isCalibAdd){
                    int nodeIndex = calibGroupObj.getInt("actevalobj.nodeindex");
                    long activityId = calibGroupObj.getLong("actevalobj.activity.id");
                    Long lastNodeId = lastNodeIdMap.get(activityId);
                    Integer lastNodeIndex = lastNodeIndexMap.get(activityId);
                    String lastNodeStatus = AssessNodeStatusEnum.getLastNodeStatus(lastNodeId).getStatus();
                    // The last-node rule is applied only to objects from assessment.
                    boolean toBeCailb = nodeId == lastNodeId && nodeIndex == lastNodeIndex && HRStringUtils.equals(nodeStatus,lastNodeStatus);
                    cailbing = toBeCailb || cailbing;
                }
                //不在校准中
                if(!cailbing){
                    String failMsg = ResManager.loadKDString("校准组“{0}”中的{1}（工号：{2}）：已不在校准中，无法加入校准组。", "CalibGroupDomainService_9", "opmc-epa-business", new Object[]{groupName,personName,personNum});
                    failMsgList.add(failMsg);
                    continue;
                }

                long actEvalObjId = calibGroupObj.getLong("actevalobj.id");
                //目标组中已存在未退回的记录，提示无需重复加入
                List<Long> notDelEvalObjIdList = (List<Long>)originalGroupObjMap.get("notDelEvalObjIdList");
                if(notDelEvalObjIdList != null && notDelEvalObjIdList.contains(actEvalObjId)){
                    String failMsg = ResManager.loadKDString("校准组“{0}”中的{1}（工号：{2}）：校准组中已存在，无需重复加入。", "CalibGroupDomainService_10", "opmc-epa-business", new Object[]{groupName,personName,personNum});
                    failMsgList.add(failMsg);
                    continue;
                }
                //本次已加入过
                if(inGroupEvalObjIdSet.contains(actEvalObjId)){
                    // When the same evaluation object appears in two source groups, it is added
                    // once and the second appearance gets this message.
                    String failMsg = ResManager.loadKDString("校准组“{0}”中的{1}（工号：{2}）：校准组中已存在，无需重复加入。", "CalibGroupDomainService_10", "opmc-epa-business", new Object[]{groupName,personName,personNum});
                    failMsgList.add(failMsg);
                    continue;
                }
                // Only candidates that pass every check reach the two sets used for the insert.
                inGroupEvalObjIdSet.add(actEvalObjId);
                long calibActObjId = calibGroupObj.getLong("calibactobj.id");
                inGroupActObjIdSet.add(calibActObjId);
            }
        }
        //查找符合条件的校准对象信息
        QFilter actObjFilter = new QFilter("id","in",inGroupActObjIdSet);
        // Re-queried by ID so genGroupObjInGroup receives complete calibration activity objects;
        // the status filter repeats the one used on the candidates.
        actObjFilter.and(new QFilter("status","!=", CalibActObjStatusEnum.RETURNED.getValue()));
        CalibActObjEntityService CALIB_ACT_OBJ_ENTITY_SERVICE = new CalibActObjEntityService();
        DynamicObject[] calibActivityObjDys = CALIB_ACT_OBJ_ENTITY_SERVICE.query("id,calibactivity,incalibgroup,actevalobj.id,actevalobj.ocsop,actevalobj.oclop,actevalobj.ocsoplevel.id,actevalobj.ocsopscoresystem.id,"
                + "actevalobj.ocsopisnull,actevalobj.iscalibadd,actevalobj.incalib,actevalobj.fsop,actevalobj.flop,actevalobj.floplevel,actevalobj.fsopscoresystem,actevalobj.nodeindex,"
                + "employee,perffile,affiliateadminorg,empposrel,person,status", new QFilter[]{actObjFilter});

        boolean isJoined = true;
        TXHandle txhandle = TX.required();
        try {
            // Old target rows for these evaluation objects whose calibration object was returned
            // are deleted before the new rows are inserted.
            QFilter queryCalibGroupObjFilter = new QFilter("calibgroup.id","=",toCalibGroupId);
            queryCalibGroupObjFilter.and(new QFilter("actevalobj.id","in",inGroupEvalObjIdSet));
            queryCalibGroupObjFilter.and(new QFilter("calibactobj.status","=", CalibActObjStatusEnum.RETURNED.getValue()));
            DynamicObject[] groupObjs = CALIB_GROUP_OBJ_ENTITY_SERVICE.query("id", new QFilter[]{queryCalibGroupObjFilter});
            Set<Long> needDelGroupObjIdSet = new HashSet<>(16);
            if(groupObjs != null){
                for(DynamicObject groupObj : groupObjs){
                    if(groupObj != null){
                        needDelGroupObjIdSet.add(groupObj.getLong("id"));
                    }
                }
            }
            //物理删除原有已加入后的又被退回的数据
            if(needDelGroupObjIdSet.size() >0 ){
                // The calibration records that hang on those rows are deleted first, then the
                // rows.
                QFilter delRecordFilter = new QFilter("calibgroupobj.id","in",needDelGroupObjIdSet);
                CALIB_RECORD_SERVICE.deleteByFilter(new QFilter[]{delRecordFilter});
                QFilter delGroupObjFilter = new QFilter("id","in",needDelGroupObjIdSet);
                CALIB_GROUP_OBJ_ENTITY_SERVICE.deleteByFilter(new QFilter[]{delGroupObjFilter});
            }

            //加入目标校准组
            genGroupObjInGroup(null, calibActivityObjDys, null,true,toCalibGroupId);
        } catch (Exception exception) {
            // A failure rolls back the deletes and inserts and is logged; no object then counts
            // as a success.
            LOGGER.error("genGroupObjInGroup fail:",exception);
            isJoined = false;
            txhandle.markRollback();
        }finally {
            txhandle.close();
        }
        AddFromAnotherGroupResBO anotherGroupResBO = new AddFromAnotherGroupResBO();

        Set<Long> totalGroupIdSet = new HashSet<>(16);
        totalGroupIdSet.addAll(fromGroupIds);
        // groupCount counts the distinct source group IDs.
        anotherGroupResBO.setGroupCount(totalGroupIdSet.size());
        // Successes are the calibration objects re-queried and failures are the remaining
        // candidates, e.g. 10 candidates with 3 refused give 7 successes and 3 failures.
        int successCount = (!isJoined || calibActivityObjDys == null) ? 0:calibActivityObjDys.length;
        anotherGroupResBO.setSuccessCount(successCount);
        int totalCount = 0;
        if(calibGroupObjs != null){
            totalCount = calibGroupObjs.length;
        }
        anotherGroupResBO.setFailCount(totalCount - successCount);
        anotherGroupResBO.setFailMsg(failMsgList);
        return anotherGroupResBO;
    }

    /**
     * Splits the target group's members by calibration-object status into two lists under string
     * keys. If the query returns null, the map has no keys, and the caller treats that as no
     * members.
     */
    private Map<String, Object> getOriginalGroupObjMap(Long toCalibGroupId) {
        QFilter toGroupFilter = new QFilter("calibgroup","in",toCalibGroupId);
        CalibGroupObjEntityService CALIB_GROUP_OBJ_ENTITY_SERVICE = new CalibGroupObjEntityService();
        DynamicObject[] toGroupActObjList = CALIB_GROUP_OBJ_ENTITY_SERVICE.queryOriginalArray("id,calibactobj.id,calibactobj.status,actevalobj.id", new QFilter[]{toGroupFilter});
        Map<String, Object> originalGroupObjMap = new HashMap<>(16);
        if(toGroupActObjList != null){
            //按校准对象是否已退回区分目标组中的评估对象
            List<Long> notDelEvalObjIdList = new ArrayList<>(10);
            List<Long> delEvalObjIdList = new ArrayList<>(10);
            for(DynamicObject calibGroupObj : toGroupActObjList){
                if(calibGroupObj != null){
                    String actObjStatus = calibGroupObj.getString("calibactobj.status");
                    //已退回的记录可以重新加入
                    if(CalibActObjStatusEnum.RETURNED.getValue().equals(actObjStatus)){
                        // Members whose calibration object was returned may join again.
                        delEvalObjIdList.add(calibGroupObj.getLong("actevalobj.id"));
                    }else{
                        notDelEvalObjIdList.add(calibGroupObj.getLong("actevalobj.id"));
                    }
                }
            }
            originalGroupObjMap.put("notDelEvalObjIdList",notDelEvalObjIdList);
            originalGroupObjMap.put("delEvalObjIdList",delEvalObjIdList);
        }
        return originalGroupObjMap;
    }

    /**
     * Returns the target group's perflevel ID, or 0 when the group is not found.
     */
    private long getToGroupPerfLevelId(Long toCalibGroupId) {
        long toGroupPerfLevelId = 0L;
        List<Long> toCalibGroupIdList = new ArrayList<>(10);
        toCalibGroupIdList.add(toCalibGroupId);
        CalibGroupEntityService CALIB_GROUP_ENTITY_SERVICE = new CalibGroupEntityService();
        DynamicObject[] toCalibGroups = CALIB_GROUP_ENTITY_SERVICE.queryCalibGroupById(toCalibGroupIdList);
        if(toCalibGroups != null && toCalibGroups.length > 0){
            toGroupPerfLevelId = toCalibGroups[0].getLong("perflevel");
        }
        return toGroupPerfLevelId;
    }

    /**
     * 根据校准对象ID列表，更新校准对象实体
     * @param actObjIdList 校准对象ID列表
     */
    private void updateActObjInGroup(List<Long> actObjIdList){
        // Sets incalibgroup to true on every listed calibration object and saves them in one call.
        QFilter inActObjFilter = new QFilter("id","in",actObjIdList);
        CalibActObjEntityService CALIB_ACT_OBJ_ENTITY_SERVICE = new CalibActObjEntityService();
        DynamicObject[] updateActObjs = CALIB_ACT_OBJ_ENTITY_SERVICE.query("id,incalibgroup", new QFilter[]{inActObjFilter});
        if(updateActObjs != null && updateActObjs.length > 0){
            for(DynamicObject actObj : updateActObjs){
                if(actObj != null){

                    actObj.set("incalibgroup",true);
                }
            }
            CALIB_ACT_OBJ_ENTITY_SERVICE.save(updateActObjs);
        }

    }

    /**
     * Each entry needs an admin org and no two entries may share one, because auto-inclusion maps
     * each org to a single group.
     */
    private void checkAdminOrgId(List<CalibGroupNewByAdminOrgBO> copyBOList) {
        if(copyBOList != null){
            Set<Long> adminOgrIdSet = new HashSet<>(16);
            for(CalibGroupNewByAdminOrgBO adminOrgBO : copyBOList){
                if(adminOrgBO == null){
                    continue;
                }
                Long adminOrgId = adminOrgBO.getAdminOrgId();
                if(adminOrgId == null){
                    throw new KDBizException("param adminOrgId can not be null");
                }
                if(adminOgrIdSet.contains(adminOrgId)){
                    String tips = "param adminOrgId repeated:"+adminOrgId;
                    throw new KDBizException(tips);
                }
                adminOgrIdSet.add(adminOrgId);
            }
        }
    }
    /**
     * Works like checkNameValid, but names are scoped per activity: the same name under two
     * activities is allowed, and the check against the database runs per activity.
     */
    private void checkGroupNameValid(List<CalibGroupNewByAdminOrgBO> copyBOList) {
        Set<String> repeatNameSet = new HashSet<>(16);
        Map<Long, Set<String>> activityGroupNameSetMap = new HashMap<>(16);
        for (CalibGroupNewByAdminOrgBO copyGroupBo : copyBOList) {
            if(copyGroupBo == null){
                continue;
            }
            String groupName = copyGroupBo.getGroupName();
            Long calibActivityId = copyGroupBo.getCalibActivityId();
            if(HRStringUtils.isBlank(groupName)){
                throw new KDBizException(ResManager.loadKDString("名称不能为空", "CalibGroupDomainService_23", "opmc-epa-business", new Object[0]));

            }
            //当前活动下名称重复
            Set<String> groupNameSet = activityGroupNameSetMap.get(calibActivityId) == null ? new HashSet<>(16):activityGroupNameSetMap.get(calibActivityId);
            // The name is reported as repeated only on its second and later appearances within one
            // activity.
            if(groupNameSet.contains(groupName)){
                repeatNameSet.add(groupName);
            }
            groupNameSet.add(groupName);
            activityGroupNameSetMap.put(calibActivityId,groupNameSet);
        }
        if(!repeatNameSet.isEmpty()){
            StringBuilder nameBuilder = new StringBuilder();
            for(String name:repeatNameSet){
                nameBuilder.append(name);
                nameBuilder.append("、");
            }
            String nameString = nameBuilder.toString();
            String nameStr = nameBuilder.substring(0, nameString.length() - 1);
            String msg = ResManager.loadKDString("校准组名称“{0}”已存在，请检查。", "CalibGroupDomainService_2", "opmc-epa-business", new Object[]{nameStr});
            throw new KDBizException(msg);

        }
        checkNameInDB(activityGroupNameSetMap);
    }

    /**
     * 设置范围维度的信息
     * @param norDisRuleDyObjMap 统一分布规则
     * @param emptyGroupObject 空校准组实体
     * @param nordisRuleDy 统一分布规则
     */
    private void setNordisRuleEntry(Map<Long, DynamicObject> norDisRuleDyObjMap, DynamicObject emptyGroupObject, DynamicObject nordisRuleDy) {
        //范围维度（配比规则）
        if(nordisRuleDy != null){
            //生成配比entry的空集合
            CalibGroupEntityService CALIB_GROUP_ENTITY_SERVICE = new CalibGroupEntityService();
            // Builds one override row per ratio rule entry across all of the rule's org entries,
            // links each row through nordisruleentryid and copies the percentage bounds;
            // person-count bounds are not set here.
            DynamicObjectCollection nordisRuleEntry = CALIB_GROUP_ENTITY_SERVICE.generateEmptyEntryCollection(emptyGroupObject, "nordisruleentry");
            DynamicObject nordisDyObj = norDisRuleDyObjMap.get(nordisRuleDy.getLong("id"));
            if(nordisDyObj != null){
                DynamicObjectCollection orgPerfEntry = nordisDyObj.getDynamicObjectCollection("orgperfentry");
                if(orgPerfEntry != null){
                    for(DynamicObject orgPerf : orgPerfEntry){
                        if(orgPerf == null){
                            continue;
                        }
                        DynamicObjectCollection radioRuleEntry = orgPerf.getDynamicObjectCollection("ratioruleentry");
                        if(radioRuleEntry != null){
                            for(DynamicObject radio : radioRuleEntry){
                                if(radio == null){
                                    continue;
                                }
                                // The rule entry's own ID becomes the link that the validation
                                // methods use to match an override to its rule entry.
                                long id = radio.getLong("id");
                                //添加新的数据
                                DynamicObject nordisruleentry = nordisRuleEntry.addNew();
                                //Entry的nordisruleentryid
                                nordisruleentry.set("nordisruleentryid",id);
                                // Bounds are copied through their text form; a blank bound is left
                                // unset on the override row.
                                String numOneStr = radio.getString("numone");
                                if(!HRStringUtils.isBlank(numOneStr)){
                                    nordisruleentry.set("numone",new BigDecimal(numOneStr));
                                }
                                String numTwoStr = radio.getString("numtwo");
                                if(!HRStringUtils.isBlank(numTwoStr)){
                                    nordisruleentry.set("numtwo",new BigDecimal(numTwoStr));
                                }
                            }
                        }

                    }
                }
            }
            // The filled collection replaces the group's override entries.
            emptyGroupObject.set("nordisruleentry",nordisRuleEntry);
        }
    }

    /**
     * Loads the full distribution rule objects, keyed by ID; a null list gives an empty map.
     */
    public Map<Long, DynamicObject> getNorDisRuleDyObjMap(List<Long> nordisRuleIdList) {
        Map<Long,DynamicObject> nordisMap = new HashMap<>(16);
        if(nordisRuleIdList == null){
            return nordisMap;
        }
        QFilter qFilter = new QFilter("id","in",nordisRuleIdList);
        NordisRuleEntityService NORDIS_RULE_ENTITY_SERVICE = new NordisRuleEntityService();
        DynamicObject[] dynamicObjects = NORDIS_RULE_ENTITY_SERVICE.loadDynamicObjectArray(new QFilter[]{qFilter});
        if(dynamicObjects != null){
            for(DynamicObject nordisRuleDy :dynamicObjects){
                if(nordisRuleDy != null){
                    nordisMap.put(nordisRuleDy.getLong("id"),nordisRuleDy);
                }
            }
        }
        return nordisMap;
    }


    /**
     * Stores a calibration flow for a group that is still TO_BE_CAILB; in any other state the call
     * does nothing. A non-empty node list must give each node a name, a type and users. An empty
     * or null list sets workflow to 0 instead.
     */
    public void saveCalibGropProc(Long calibGroupId,List<CalibrationFlowNodeBo> nodeList) {
        if(calibGroupId == null){
            return;
        }
        List<Long> calibGroupIds = new ArrayList<>(10);
        calibGroupIds.add(calibGroupId);
        DynamicObject[] calibGroups = queryGroupById(calibGroupIds);
        if(calibGroups == null || calibGroups.length == 0){
            return;
        }
        DynamicObject calibGroup = calibGroups[0];
        //只有待校准时才允许设置流程
        String datastatus = calibGroup.getString("datastatus");
        // Once calibration has started, the flow can no longer be replaced.
        if(!CalibGroupDataStatusEnum.TO_BE_CAILB.getValue().equals(datastatus)){
            return;
        }
        //流程不为空则校验数据正确性
        if(nodeList != null && !nodeList.isEmpty()){
            // Any node without a name, a type or users fails the whole request before anything is
            // saved.
            for(CalibrationFlowNodeBo flowNodeBo : nodeList){
                if(flowNodeBo == null){
                    continue;
                }
                String nodeName = flowNodeBo.getNodeName();
                Long nodeTypeId = flowNodeBo.getNodeTypeId();
                List<Long> userIdList = flowNodeBo.getUserIdList();
                if(HRStringUtils.isBlank(nodeName)){
                    throw new KDBizException("nodeName cannot be null") ;
                }
                if(nodeTypeId == null){
                    throw new KDBizException("nodeTypeId cannot be null") ;
                }
                if(userIdList == null || userIdList.isEmpty()){
                    throw new KDBizException("userIdList cannot be empty") ;
                }
            }
            //保存数据到流程管理
            List<CalibrationFlowBo> flowBoList = new ArrayList<>(10);
            // The flow number is the group number, which is how the returned flow ID is found
            // again.
            CalibrationFlowBo calibrationFlowBo = new CalibrationFlowBo();
            //流程编码与校准组编码一致
            calibrationFlowBo.setNumber(calibGroup.getString("number"));
            String procName = calibGroup.getString("name");
            calibrationFlowBo.setFlowName(procName);
            calibrationFlowBo.setNodeList(nodeList);
            calibrationFlowBo.setNodeNum(nodeList.size());
            flowBoList.add(calibrationFlowBo);

            //先保存到流程再保存到流程ID到组实体
            TXHandle txHandle = TX.required();
            try {

                // The flow is saved first so that its ID can then be written onto the group in the
                // same transaction.
                LOGGER.info("saveCalibrationFlow1 param:{}", JSON.toJSONString(flowBoList));
                CalibrationFlowDomainService calibrationFlowDomainService = new CalibrationFlowDomainService();
                Map<String, Long> resultMap = calibrationFlowDomainService.saveCalibrationFlow(flowBoList);
                LOGGER.info("saveCalibrationFlow1 result:{}",JSON.toJSONString(resultMap));


                QFilter qFilter = new QFilter("id","=",calibGroupId);
                CalibGroupEntityService CALIB_GROUP_ENTITY_SERVICE = new CalibGroupEntityService();
                DynamicObject group = CALIB_GROUP_ENTITY_SERVICE.queryOne("id,workflow",new QFilter[]{qFilter});
                if(group != null){
                    // If the result has no entry for the number, workflow is set to null.
                    Long workflowId = resultMap.get(calibGroup.getString("number"));
                    group.set("workflow",workflowId);
                    CALIB_GROUP_ENTITY_SERVICE.saveOne(group);
                }
            }catch (Exception ex){
                // A failure is logged and rolled back without notifying the caller.
                LOG.error("save calib proc error ",ex);
                txHandle.markRollback();
            }finally {
                txHandle.close();
            }
        }else{
            //未传节点时，清空校准组的流程

            QFilter qFilter = new QFilter("id","=",calibGroupId);
            CalibGroupEntityService CALIB_GROUP_ENTITY_SERVICE = new CalibGroupEntityService();
            DynamicObject group = CALIB_GROUP_ENTITY_SERVICE.queryOne("id,workflow",new QFilter[]{qFilter});
            if(group != null){
                //将流程设置为0
                group.set("workflow",0L);
                // Clearing the flow sets workflow to 0, not null.
                CALIB_GROUP_ENTITY_SERVICE.saveOne(group);
            }

        }

    }


    /**
     * Adds calibration activity objects to the group whose ID is given as text. Each object is
     * flagged as in a group, its evaluation object is prepared for calibration, and a group-object
     * row is built from it; the writes then happen in one transaction.
     */
    public void joinedGroup(String calibGroupId,List<DynamicObject> calibObjs) {
        List<DynamicObject> groupObjList = new ArrayList<>(10);
        List<DynamicObject> evalObjList = new ArrayList<>(10);
        CalibGroupObjEntityService CALIB_GROUP_OBJ_ENTITY_SERVICE = new CalibGroupObjEntityService();
        for (DynamicObject dy : calibObjs) {
            // The in-group flag is set in memory here and saved with the calibration objects
            // inside the transaction.
            dy.set("incalibgroup",1);
            DynamicObject actEvalObj = dy.getDynamicObject("actevalobj");
            setActEvalObjFields(actEvalObj);
            evalObjList.add(actEvalObj);
            DynamicObject groupObj = CALIB_GROUP_OBJ_ENTITY_SERVICE.generateEmptyDynamicObject();
            groupObj.set("actevalobj",actEvalObj);
            groupObj.set("calibgroup",Long.parseLong(calibGroupId));
            groupObj.set("person",dy.get("person"));
            groupObj.set("employee",dy.get("employee"));
            groupObj.set("empposrel",dy.get("empposrel"));
            groupObj.set("affiliateadminorg",dy.get("affiliateadminorg"));
            groupObj.set("perffile",dy.get("perffile"));
            groupObj.set("calibactivity",dy.get("calibactivity"));
            groupObj.set("calibactobj",dy.getPkValue());
            groupObjList.add(groupObj);
        }
        // Runs after setActEvalObjFields, so the oc* values copied to the rows are the final
        // values just moved into the evaluation objects.
        setGroupFields(groupObjList);
        TXHandle txHandle = TX.required();
        try {
            List<Long> idList = calibObjs.stream().map(dy -> dy.getLong("actevalobj.id")).collect(Collectors.toList());
            // Finds older rows in this group for the same evaluation objects whose calibration
            // object was returned; they are replaced by the new rows.
            QFilter filter = new QFilter("calibgroup", "=", Long.parseLong(calibGroupId))
                    .and(new QFilter("actevalobj", "in", idList))
                    .and(new QFilter("calibactobj.status", "=", CalibActObjStatusEnum.RETURNED.getValue()));
            DynamicObject[] delGroupObjs = CALIB_GROUP_OBJ_ENTITY_SERVICE.queryOriginalArray("id", new QFilter[]{filter});
            // Their IDs are read before the rows are deleted, because the records are found
            // through them.
            List<Object> delGroupObjIds = Arrays.stream(delGroupObjs).map(DataEntityBase::getPkValue).collect(Collectors.toList());
            QFilter groupObjFilter = new QFilter("calibgroupobj", "in", delGroupObjIds);
            //删除校准记录
            CALIB_RECORD_SERVICE.deleteByFilter(new QFilter[]{groupObjFilter});
            //删除校准组项
            CALIB_GROUP_OBJ_ENTITY_SERVICE.deleteByFilter(new QFilter[]{filter});
            //保存校准任务明细
            ActivityEvaluationObjectEntityService ACT_EVAL_OBJ_ENTITY_SERVICE = new ActivityEvaluationObjectEntityService();
            // Save order: evaluation objects, then calibration objects, then the new group-object
            // rows.
            ACT_EVAL_OBJ_ENTITY_SERVICE.save(evalObjList.toArray(new DynamicObject[0]));
            //保存校准对象
            CalibActObjEntityService CALIB_ACT_OBJ_ENTITY_SERVICE = new CalibActObjEntityService();
            CALIB_ACT_OBJ_ENTITY_SERVICE.save(calibObjs.toArray(new DynamicObject[0]));
            //保存新的校准组项
            CALIB_GROUP_OBJ_ENTITY_SERVICE.save(groupObjList.toArray(new DynamicObject[0]));
        }catch (Exception exec){
            // A failure is logged and rolled back; the caller receives no exception.
            LOG.error("joinedGroup error:",exec);
            txHandle.markRollback();
        }finally {
            txHandle.close();
        }

    }

    /**
     * Moves an evaluation object into calibration: the final score, level text, level and scoring
     * system become the original calibration values, and the node and status fields are set to the
     * calibration node and fixed codes.
     */
    public void setActEvalObjFields(DynamicObject actEvalObj) {
        // Both flags are read before incalib is overwritten, so the check below sees the state
        // before this call.
        boolean iscalibadd = actEvalObj.getBoolean("iscalibadd");
        boolean isincalib = actEvalObj.getBoolean("incalib");
        actEvalObj.set("ocsop",actEvalObj.get("fsop"));
        actEvalObj.set("oclop",actEvalObj.get("flop"));
        actEvalObj.set("ocsoplevel",actEvalObj.get("floplevel"));
        actEvalObj.set("ocsopscoresystem",actEvalObj.get("fsopscoresystem"));
        actEvalObj.set("nodestatus","20");
        actEvalObj.set("assessnode",NodeTabMapEnum.PERF_CALIBRATION.getNodeId());
        actEvalObj.set("incalib","1");
        actEvalObj.set("calibstatus","20");
        // nodeindex advances by one only for objects from assessment that were not already in
        // calibration, e.g. index 3 becomes 4 on first entry.
        if(!iscalibadd && !isincalib){
            int nodeIndex = actEvalObj.getInt("nodeindex");
            actEvalObj.set("nodeindex",nodeIndex+1);
        }
    }

    public DynamicObject[] queryByGroupAndactObJ(String calibGroupId,List<Object> pkValues) {
        CalibGroupObjEntityService CALIB_GROUP_OBJ_ENTITY_SERVICE = new CalibGroupObjEntityService();
       return CALIB_GROUP_OBJ_ENTITY_SERVICE.queryByGroupAndactObJ(calibGroupId, pkValues);
    }

    /**
     * Copies each evaluation object's original calibration values onto its group object, storing
     * references by ID; rows without an evaluation object are left as they are.
     */
    public void setGroupFields(List<DynamicObject> groupObjList){
        for(DynamicObject group :groupObjList){
            DynamicObject actEvalObj = group.getDynamicObject("actevalobj");
            if(actEvalObj != null){
                BigDecimal ocsop = actEvalObj.getBigDecimal("ocsop");
                String oclop = actEvalObj.getString("oclop");
                Long ocsoplevelId = actEvalObj.getLong("ocsoplevel.id");
                Long ocsopscoresystemId = actEvalObj.getLong("ocsopscoresystem.id");
                group.set("ocsop",ocsop);
                group.set("oclop",oclop);
                group.set("ocsoplevel",ocsoplevelId);
                group.set("ocsopscoresystem",ocsopscoresystemId);
                group.set("ocsopisnull",actEvalObj.get("ocsopisnull"));
            }
        }
    }

    /**
     * Writes the group through updateOne.
     */
    public void saveCalibGroup(DynamicObject calibGroup) {
        CalibGroupEntityService CALIB_GROUP_ENTITY_SERVICE = new CalibGroupEntityService();
        CALIB_GROUP_ENTITY_SERVICE.updateOne(calibGroup);
    }

    /**
     * Removes calibration activity objects from one group and then clears incalibgroup only for
     * those that no group of the activity still holds. No transaction wraps the two steps.
     */
    public void exitGroup(Object[] pkValues, Long groupId, Long calibActivityId) {
        QFilter groupFilter = new QFilter("calibgroup","=",groupId);
        QFilter activityFilter = new QFilter("calibactivity","=",calibActivityId);
        QFilter objFilter = new QFilter("calibactobj","in",pkValues);
        //删除组对象
        CalibGroupObjEntityService CALIB_GROUP_OBJ_ENTITY_SERVICE = new CalibGroupObjEntityService();
        // All three filters apply, so only this group's rows for these objects in this activity
        // are deleted.
        CALIB_GROUP_OBJ_ENTITY_SERVICE.deleteByFilter(new QFilter[]{groupFilter,activityFilter,objFilter});

        //已不在任何校准组中的校准对象，取消入组标记
        DynamicObject[] groupObjs = CALIB_GROUP_OBJ_ENTITY_SERVICE.query("calibactobj", new QFilter[]{objFilter, activityFilter});
        // The rows still left belong to other groups of the activity. E.g. if objects 1, 2 and 3
        // leave and 2 is still in another group, only 1 and 3 are unflagged.
        List<Long> objIdList = Arrays.stream(groupObjs).map(dy -> dy.getLong("calibactobj.id")).collect(Collectors.toList());
        // Keeps the exiting IDs that match no remaining row.
        List<Object> exitList = Arrays.stream(pkValues).filter(dy -> !objIdList.contains(dy)).collect(Collectors.toList());
        QFilter exitFilter = new QFilter("id","in",exitList);
        CalibActObjEntityService CALIB_ACT_OBJ_ENTITY_SERVICE = new CalibActObjEntityService();
        DynamicObject[] exitObjs = CALIB_ACT_OBJ_ENTITY_SERVICE.query("incalibgroup", new QFilter[]{exitFilter});
        // The flag is saved only when at least one object is no longer in any group.
        if(!ObjectUtils.isEmpty(exitObjs)){
            for(DynamicObject obj : exitObjs){
                obj.set("incalibgroup",0);
            }
            CALIB_ACT_OBJ_ENTITY_SERVICE.save(exitObjs);
        }

    }
}
