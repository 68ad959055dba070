/*
 * Gives each assessment activity its own copies of the performance workflow, the assess form and
 * the dynamic permission it depends on, then points the activity at those copies. All three
 * methods first load every referenced workflow in one batch into an id-keyed map. They then walk
 * the activities and, only for those with no dynamicpermission yet, call
 * AssessActivityDomainService to make the copies. The workflow and form copies are made before the
 * permission copy because the permission copy takes both. The methods differ in where the source
 * workflow, form and permission setting are read from, and in whether new activity ids are
 * assigned first.
 */
package kd.opmc.epa.business.utils;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.opmc.epa.business.domain.activity.service.AssessActivityDomainService;
import kd.opmc.epa.business.domain.perfworkflow.entutyservice.PerfWorkFlowEntityService;

public class ActivityPermissionUtils {

    private static Log LOGGER = LogFactory.getLog(ActivityPermissionUtils.class);
    private static final HRBaseServiceHelper dynamixcPermitService = new HRBaseServiceHelper("epa_dynamicpermission");

    public static void setActivityAndCopyFlow(DynamicObject[] dataEntities){

        // Workflow ids come from each activity's execute scheme. Collectors.toMap below throws if
        // two loaded rows share an id, so each workflow must come back once.
        List<Long> ids = Arrays.stream(dataEntities).map(data -> data.getLong("executescheme.perfworkflow.id")).collect(Collectors.toList());
        DynamicObject[] perfWorkFlowDyns = new PerfWorkFlowEntityService().getPerfWorkflows(ids);
        Map<Long, DynamicObject> perfWorkMap = Arrays.stream(perfWorkFlowDyns)
                .collect(Collectors.toMap(k -> k.getLong("id"), v -> v));

        // Reserves one id per activity up front, but only activities whose id is still 0 consume
        // one, in array order. With three activities where only the second is new, it takes
        // activityIDs[0] and the rest stay unused.
        long[] activityIDs= ORM.create().genLongIds("epa_activity",dataEntities.length);
        int i = 0;
        for (DynamicObject activity:dataEntities) {
            // The id must be set before it is read further down, because the copies are tied to
            // it.
            if (activity.getLong("id")==0){
                activity.set("id",activityIDs[i]);
                i++;
            }

            Long workFlowId = activity.getLong("executescheme.perfworkflow.id");
            Long assessFormId = activity.getLong("executescheme.assessform.id");
            QFilter filter=null;
            if (assessFormId != null && assessFormId != 0) {
                 filter = new QFilter("perfworkflow", "in", workFlowId).and(new QFilter("excutescheme", "=", activity.getLong("executescheme.id")));
            } else {
                 filter = new QFilter("assessform", "=", assessFormId).and(new QFilter("perfworkflow", "in", workFlowId)).and(new QFilter("excutescheme", "=", activity.getLong("executescheme.id")));
            }
            // Newest rows come first, so index 0 below is the most recently created permission row
            // matching the filter.
            DynamicObject[]  dynPermitObjs=dynamixcPermitService.query("id", new QFilter[]{filter}, "createtime desc");
            Long processpermsetting = activity.getLong("processpermsetting.id");
            Long activityId = activity.getLong("id");
            // Activities that already have a dynamic permission keep their links, so calling this
            // again does not copy twice.
            if (activity.get("dynamicpermission") == null) {
                DynamicObject copyWorkFlowId = new AssessActivityDomainService().copyWorkFlow(perfWorkMap.get(workFlowId),activityId);
                DynamicObject copyAssessForm = new AssessActivityDomainService().copyAssessForm(assessFormId,activityId);
                Long copydynamicpermissionId = new AssessActivityDomainService().copyDynamicpermission(dynPermitObjs[0].getLong("id"),copyWorkFlowId, copyAssessForm, assessFormId);
                activity.set("perfworkflow", copyWorkFlowId.getLong("id"));
                // When no form copy comes back, assessform is set to null instead of reading an id
                // from it.
                activity.set("assessform", copyAssessForm == null?copyAssessForm:copyAssessForm.getLong("id"));
                activity.set("dynamicpermission", copydynamicpermissionId);
            }

        }
    }

    public static void setActivityAndCopyFlowForUpdate(DynamicObject[] dataEntities){

        // The activity id is used as it stands; none is assigned in this method.
        List<Long> ids = Arrays.stream(dataEntities).map(data -> data.getLong("executescheme.perfworkflow.id")).collect(Collectors.toList());
        DynamicObject[] perfWorkFlowDyns = new PerfWorkFlowEntityService().getPerfWorkflows(ids);
        Map<Long, DynamicObject> perfWorkMap = Arrays.stream(perfWorkFlowDyns)
                .collect(Collectors.toMap(k -> k.getLong("id"), v -> v));

        for (DynamicObject activity:dataEntities) {
            Long workFlowId = activity.getLong("executescheme.perfworkflow.id");
            Long assessFormId = activity.getLong("executescheme.assessform.id");
            Long processpermsetting = activity.getLong("processpermsetting.id");
            Long activityId= activity.getLong("id");
            if (activity.get("dynamicpermission")==null) {
                DynamicObject copyWorkFlowId = new AssessActivityDomainService().copyWorkFlow(perfWorkMap.get(workFlowId),activityId);
                DynamicObject copyAssessForm = new AssessActivityDomainService().copyAssessForm(assessFormId,activityId);
                // The permission copy is built from the activity's processpermsetting, not from a
                // queried dynamic permission row.
                Long copyDynamicpermission = new AssessActivityDomainService().copyDynamicpermission(processpermsetting, copyWorkFlowId, copyAssessForm, assessFormId);
                activity.set("perfworkflow", copyWorkFlowId.getLong("id"));
                activity.set("assessform", copyAssessForm == null?copyAssessForm:copyAssessForm.getLong("id"));
                activity.set("dynamicpermission", copyDynamicpermission);
            }

        }
    }

    public static void copyActivityAndCopyFlowForUpdate(DynamicObject[] dataEntities,Long processpermsetting){

        // Here the workflow and form are read from the activity itself rather than through its
        // execute scheme, and the caller supplies one permission setting for every activity.
        List<Long> ids = Arrays.stream(dataEntities).map(data -> data.getLong("perfworkflow.id")).collect(Collectors.toList());
        DynamicObject[] perfWorkFlowDyns = new PerfWorkFlowEntityService().getPerfWorkflows(ids);
        Map<Long, DynamicObject> perfWorkMap = Arrays.stream(perfWorkFlowDyns)
                .collect(Collectors.toMap(k -> k.getLong("id"), v -> v));

        for (DynamicObject activity:dataEntities) {
            Long workFlowId = activity.getLong("perfworkflow.id");
            Long assessFormId = activity.getLong("assessform.id");
            Long activityId= activity.getLong("id");
            if (activity.get("dynamicpermission")==null) {
                // One service instance serves all three copies, and the workflow is copied with
                // copyActivityWorkFlow rather than copyWorkFlow.
                AssessActivityDomainService assessActivityDomainService = new AssessActivityDomainService();
                DynamicObject copyWorkFlowId = assessActivityDomainService.copyActivityWorkFlow(perfWorkMap.get(workFlowId), activityId);
                DynamicObject copyAssessForm = assessActivityDomainService.copyAssessForm(assessFormId,activityId);
                Long copyDynamicpermission = assessActivityDomainService.copyDynamicpermission(processpermsetting, copyWorkFlowId, copyAssessForm, assessFormId);
                activity.set("perfworkflow", copyWorkFlowId.getLong("id"));
                activity.set("assessform", copyAssessForm == null?copyAssessForm:copyAssessForm.getLong("id"));
                activity.set("dynamicpermission", copyDynamicpermission);
            }

        }
    }
}
