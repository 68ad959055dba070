/*
 * Supplies the performance-person data shown on an evaluation detail page. setPerfPersonFiled
 * writes job level, job sequence, a formatted finish date and a superior summary into the caller's
 * field map. The superior summary comes from getSuperiorUserIdsByPersonIds, which calls the HRPI
 * work-role service and formats up to ten names. showPersonInfoTips checks an assessment form's
 * employee-info configuration to decide whether to offer a hover tip that opens epa_personinfo.
 * requireAssessForm follows evaluation object, then activity, then assessment form, and returns
 * null if any link is missing.
 */
package kd.opmc.epa.business.domain.activitymanage.service;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.Tips;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.opmc.epa.business.application.service.evaladjustment.ActEvalObjAdjApplicationService;
import kd.opmc.epa.business.application.service.evaluating.ActEvalObjDetailApplicationService;
import kd.opmc.epa.business.domain.assessrule.entityservice.EmpInfoConfigEntityService;
import kd.opmc.pbs.business.external.hrpi.IHRPIWorkRoleService;
import kd.opmc.pbs.business.external.hrpi.impl.HRPIWorkRoleServiceImpl;

/**详情 页面绩效人员字段设置、绩效信息弹窗
 */
public class PerfPersonFiledService {

    private static final Log LOG = LogFactory.getLog(ActEvalObjManageDomainService.class);
    /**
     * Placeholder used whenever a value is missing or a lookup fails.
     */
    private static final String HORIZONTAL_LINE = "-";
    /**
     * Finish dates are rendered as four-digit year, month and day joined by hyphens.
     */
    private static final SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");

    /**查询直接上级 组装字段 职务级别、岗位序列、上级、预计完成日期
     * @param evalObj
     * @param evalFieldConfMap
     */
    public void setPerfPersonFiled(DynamicObject evalObj, Map<String,Object> evalFieldConfMap){
        //入参检验
        if (HRObjectUtils.isEmpty(evalObj) || null == evalFieldConfMap) {
            // A null evalObj or map leaves the map untouched; otherwise the map is filled in place
            // and nothing is returned.
            return;
        }
        //职务级别
        evalFieldConfMap.put("joblevel",evalObj.getString("perffile.joblevel.name"));
        //岗位序列
        evalFieldConfMap.put("jobseq",evalObj.getString("perffile.jobseq.name"));
        //上级
        String superiorNames = new PerfPersonFiledService().getSuperiorUserIdsByPersonIds(evalObj.getLong("perffile.depemp.id"));
        evalFieldConfMap.put("superior",superiorNames);
        //预计完成日期
        Date finishDate = evalObj.getDate("perffile.finishdate");
        // A missing finish date is stored as "-" so the key is always present.
        if (finishDate != null) {
            evalFieldConfMap.put("finishdate",new SimpleDateFormat(format.toPattern()).format(finishDate));
        } else {
            evalFieldConfMap.put("finishdate",HORIZONTAL_LINE);
        }
    }

    /**查询人员上级
     * 调用hrpi直接上级接口
     * @param personId 任职经历ID
     * @return String superiorNames 直接上级姓名和工号，多个上级只展示前10条，格式为name（number）;name（number）...
     */
    public String getSuperiorUserIdsByPersonIds(Long personId){
        IHRPIWorkRoleService workRoleService ;
        Map<Long,List<Map<String,Object>>> directSuperior ;
        // Any exception from creating the service or making the call is logged and turned into
        // "-", so callers only ever see the placeholder, never the failure.
        try {
            workRoleService  = new HRPIWorkRoleServiceImpl();
            //此接口需要传员工任职记录ID
            directSuperior = workRoleService.getDirectSuperiorByDepempId(Collections.singletonList(personId));
        } catch (Exception e){
            LOG.error("PerfPersonFiledService Excp :" + e.getMessage());
            return HORIZONTAL_LINE;
        }
        if(null == directSuperior) {
            return HORIZONTAL_LINE;
        }
        // The result is keyed by the same id that was passed in; a missing or empty list yields
        // "-".
        List<Map<String, Object>> superiorList = directSuperior.get(personId);
        if (HRObjectUtils.isEmpty(superiorList)) {
            return HORIZONTAL_LINE;
        }
        StringBuilder superiorSb = new StringBuilder();
        int i = 0;
        for (Map<String, Object> superiorInfo : superiorList) {
            String superiorName = (String) superiorInfo.get("superior.name");
            String superiorNumber = (String) superiorInfo.get("superior.number");
            // The limit counts only appended entries, so superiors with blank names are skipped
            // without using one of the ten slots.
            if (i >= 10) {
                break;
            }
            if(HRStringUtils.isNotEmpty(superiorName)){
                //name（number）;
                superiorSb.append(superiorName).append("（").append(superiorNumber).append("）").append(";");
                i++;
            }
        }
        String superiorSbStr = superiorSb.toString();
        // If every superior had a blank name, nothing was appended and "-" is returned.
        if (superiorSbStr.isEmpty()) {
            return HORIZONTAL_LINE;
        }
        //截取最后一个英文（;）
        return superiorSbStr.substring(0, superiorSbStr.length() - 1);
    }

    /**
     * Returns a Tips only when at least one configured field other than avatar, name and number is
     * marked as shown; otherwise it returns null, meaning no tip.
     */
    public Tips showPersonInfoTips(DynamicObject assessformDy){
        EmpInfoConfigEntityService EMP_INFO_CONFIG_ENTITY_SERVICE = new EmpInfoConfigEntityService();
        // The form's empinfoconf holds the id of the configuration loaded here; its entry rows
        // list area fields with their isshow flags.
        DynamicObject empInfoConfDy = EMP_INFO_CONFIG_ENTITY_SERVICE.queryOne(Long.valueOf(assessformDy.getLong("empinfoconf")));
        DynamicObjectCollection empInfoConfEntry = empInfoConfDy.getDynamicObjectCollection("entryentity");

        //头像、姓名、工号不判断
        List<String> blackList = Arrays.asList("headsculpture", "name", "number");
        Boolean isShowPersonInfoTips = false;
        for (DynamicObject empInfo : empInfoConfEntry) {
            DynamicObject field = empInfo.getDynamicObject("areafield");
            // Rows with no field reference are ignored.
            if (field == null) {
                continue;
            }
            String fieldKey = field.getString("number");
            if (!blackList.contains(fieldKey)) {
                if (empInfo.getBoolean("isshow")) {
                    isShowPersonInfoTips = true;
                    break;
                }
            }
        }

        Tips tips = null;
        if (isShowPersonInfoTips) {
            // The tip opens on hover below its trigger, shows no icon, and displays the
            // epa_personinfo bill.
            tips = new Tips();
            tips.setTitle(null);
            tips.setTriggerType("hover");
            tips.setShowIcon(Boolean.FALSE);
            tips.setPlace("bottom");
            tips.setBillno("epa_personinfo");
            tips.setType("bill");
        }
        return tips;
    }

    /**评估对象绩效人员信息绩效考核表无须权限控制
     * 查询绩效考核表
     */
    public DynamicObject requireAssessForm(Long actEvalObjId){
        ActEvalObjAdjApplicationService EVAL_SERVICE = new ActEvalObjAdjApplicationService();
        //通过评估对象去查询活动
        DynamicObject actEvalObj = EVAL_SERVICE.queryActEvalObjById(actEvalObjId);
        // Each lookup returns null as soon as a link in the chain is missing, so callers must
        // handle null.
        if (HRObjectUtils.isEmpty(actEvalObj)){
            return null;
        }
        Long activityId = actEvalObj.getLong("activity.id");
        ActEvalObjDetailApplicationService ACT_SERVICE = new ActEvalObjDetailApplicationService();
        DynamicObject activityObj = ACT_SERVICE.queryActivityById(activityId);
        if (HRObjectUtils.isEmpty(activityObj)){
            return null;
        }
        //通过活动拿到绩效考核表
        Long assessFormId = activityObj.getLong("assessform.id");
        // The activity's assessform.id is passed to queryExecuteAssessForm, and that result is
        // returned unchanged.
        DynamicObject assessform = ACT_SERVICE.queryExecuteAssessForm(assessFormId);
        return assessform;
    }
}
