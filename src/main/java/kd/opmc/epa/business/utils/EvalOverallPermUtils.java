/*
 * Works out, for a running flow node and an evaluation object, the process-permission setting of
 * the owning activity, and turns it into a map saying whether the "evalscore" field is shown.
 * Control runs from getSonPermMap, which maps a task to its run node, into getSonPermMapByRunnode,
 * which finds the node definition. From there it goes through getProcessPermSetting and
 * getProcessPermSettingId to the area entries, which the two convert methods index by id before
 * the conf's field rows are matched. Nothing is shared between calls, since every method builds
 * its own ActEvalObjDetailApplicationService.
 */
package kd.opmc.epa.business.utils;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.opmc.epa.business.application.service.evaluating.ActEvalObjDetailApplicationService;
import kd.opmc.epa.business.domain.evaluating.entity.ContentAreaEntryEvaDto;
import kd.opmc.epa.business.domain.evaluating.entity.ContentFieldEntryEvaDto;

/**
 * @description:考核主体详情权限相关的util类
 */
public class EvalOverallPermUtils {

    /**
     * 根据考核活动以及当前节点获取对应过程权限数据
     * @param flowNodeDefId
     * @param actEvalObjId
     * @param flowrunodeId
     * @return
     */
    public static List<ContentAreaEntryEvaDto> getProcessPermSetting(long flowNodeDefId,Long actEvalObjId, Long flowrunodeId){
        // The id may be 0 when no activity was found, and it is passed to the query unchanged.
        Long processPermSetting = getProcessPermSettingId(flowNodeDefId,actEvalObjId,flowrunodeId);
        ActEvalObjDetailApplicationService APP_SERVICE = new ActEvalObjDetailApplicationService();
        List<ContentAreaEntryEvaDto> contentAreaEntryEvaDtoList =
                APP_SERVICE.queryProcessPermSettingByKeyFieldNew(processPermSetting, flowNodeDefId);
        return contentAreaEntryEvaDtoList;
    }
    /**
     * Returns the dynamicpermission id of the activity behind either the evaluation object or the
     * run node, or 0 when that activity is not found.
     */
    public static Long getProcessPermSettingId(long flowNodeDefId,Long actEvalObjId,Long flowrunodeId){
        Long activityId =0L;
        ActEvalObjDetailApplicationService APP_SERVICE = new ActEvalObjDetailApplicationService();

        // With no evaluation object id (null or 0) the activity comes from the pbs_flowrunode
        // record of flowrunodeId; otherwise it comes from the evaluation object.
        if(actEvalObjId==null|| actEvalObjId==0){
            HRBaseServiceHelper helper =new HRBaseServiceHelper("pbs_flowrunode");
            DynamicObject flowNodeDyn = helper.queryOne(flowrunodeId);
            activityId =flowNodeDyn.getLong("activity");

        }else{
            DynamicObject[] actEvalObjDyn = APP_SERVICE.queryActEvalObjInfos(Collections.singletonList(actEvalObjId));
            // Expects the query to return at least one row for the given id; only the first row is
            // read.
            activityId = actEvalObjDyn[0].getLong("activity.id");
        }
        //考核主体对应活动过程权限
        DynamicObject activityDy = APP_SERVICE.queryActivityById(activityId);

        // Stays 0 when queryActivityById finds nothing.
        Long processpermsetting = 0l;
        if(activityDy!=null){
            processpermsetting =(Long) activityDy.get("dynamicpermission.id");
        }
        return processpermsetting;
    }
    /**
     * Indexes area entries by getAreaPageInsId; null entries are skipped, a later entry with the
     * same id replaces an earlier one, and a null list yields an empty map.
     */
    public static Map<Long,ContentAreaEntryEvaDto> convert2MapByAreaConf(List<ContentAreaEntryEvaDto> contentAreaEntryEvaDtos){
        Map<Long,ContentAreaEntryEvaDto> returnMap =new HashMap<>(16);
        if(contentAreaEntryEvaDtos!=null){
            for(ContentAreaEntryEvaDto areaEntryEvaDto :contentAreaEntryEvaDtos){
                if(areaEntryEvaDto ==null){
                    continue;
                }
                Long areaPageInsId =areaEntryEvaDto.getAreaPageInsId();
                returnMap.put(areaPageInsId,areaEntryEvaDto);
            }
        }
        return  returnMap;
    }
    /**
     * Indexes field permission entries by getAreaFieldId with the same rules: nulls skipped, last
     * duplicate wins, null list gives an empty map.
     */
    public static Map<Long,ContentFieldEntryEvaDto> change2PermMap (List<ContentFieldEntryEvaDto> fieldEntryEvaDtos){
        Map<Long,ContentFieldEntryEvaDto> filePermMap =new HashMap<>(16);
        if(fieldEntryEvaDtos!=null){
            for(ContentFieldEntryEvaDto fieldEntryEvaDto:fieldEntryEvaDtos){
                if(fieldEntryEvaDto==null){
                    continue;
                }
                filePermMap.put(fieldEntryEvaDto.getAreaFieldId(),fieldEntryEvaDto);
            }
        }
        return  filePermMap;

    }

    /**
     * Resolves the task's flowrunode.id and delegates, so the task must exist.
     */
    public static Map<String, Boolean> getSonPermMap( DynamicObject confId, Long taskId, Long  actEvalObjId){
        ActEvalObjDetailApplicationService APP_SERVICE = new ActEvalObjDetailApplicationService();
        DynamicObject taskInfo =APP_SERVICE.queryTaskInfo(taskId);
        Long flowrunodeId=taskInfo.getLong("flowrunode.id");
        return getSonPermMapByRunnode(confId,actEvalObjId,flowrunodeId);
    }

    public static Map<String, Boolean> getSonPermMapByRunnode( DynamicObject conf,  Long  actEvalObjId, Long flowrunodeId){
        ActEvalObjDetailApplicationService APP_SERVICE = new ActEvalObjDetailApplicationService();
        DynamicObject ruNodeDy =APP_SERVICE.queryFlowDefNodeIdByruNodeId(flowrunodeId);
        // Stays 0 when the run node is not found, and the permission lookup is still run with
        // definition id 0.
        long flowNodeDefId =0;
        if(ruNodeDy!=null){
            flowNodeDefId = ruNodeDy.getLong("flownodedef.id");
        }
        List<ContentAreaEntryEvaDto>  processPermSetting = getProcessPermSetting(flowNodeDefId,actEvalObjId,flowrunodeId);
        Map<Long,ContentAreaEntryEvaDto> areaEntryEvaDtoMap =convert2MapByAreaConf(processPermSetting);
        // The conf's own id is matched against the area page instance ids; when the conf has no
        // area entry in the setting, its fields have no permission entries.
        ContentAreaEntryEvaDto areaEntryEvaDto = areaEntryEvaDtoMap.get(conf.getLong("id"));
        Map<Long,ContentFieldEntryEvaDto>  filePermMap =change2PermMap(areaEntryEvaDto==null?null:areaEntryEvaDto.getContentfieldentry());
        DynamicObjectCollection entryEntity =conf.getDynamicObjectCollection("entryentity");
        Map<String,Boolean> soeShowPerm =new HashMap<>(16);

        for (DynamicObject fieldInfo:entryEntity) {
            if(fieldInfo==null){
                continue;
            }
            String fieldKey =fieldInfo.getString("areafield.number");
            // Only rows whose area field number equals "evalscore" (any case) produce an entry;
            // the key keeps the number's original case.
            if (HRStringUtils.equalsIgnoreCase(fieldKey,"evalscore")){

                long areaFieldId =fieldInfo.getLong("areafield.id");

                ContentFieldEntryEvaDto permFileDto =filePermMap.get(areaFieldId);
                // A field with no permission entry defaults to shown.
                if(permFileDto==null){
                    soeShowPerm.put(fieldKey,Boolean.TRUE);
                    continue;
                }
                // An entry whose display flag is null counts as hidden, e.g. an evalscore entry
                // with a null flag gives {"evalscore": false}.
                Boolean displayItem =permFileDto.getFieldDisplayItem()==null?Boolean.FALSE :permFileDto.getFieldDisplayItem();
                soeShowPerm.put(fieldKey,displayItem);
            }
        }
        return soeShowPerm;

    }

}
