/*
 * Adds a batch of performance files to an assessment activity as evaluation objects, run as a
 * scheduled task. execute takes a distributed lock keyed by the activity id, loads the activity,
 * splits the file ids from the parameter map into batches and hands each batch to
 * saveEvaluationObject. Each batch is loaded with its person fields and turned into entries of an
 * epa_assessobject_joinin object by genAssessObjectEntryEntity. The entries are saved as assess
 * objects, and those saved objects are then registered against the activity. Progress goes to the
 * scheduler at 20, at 40 before each batch, after each batch, and at 100 at the end.
 */
package kd.opmc.epa.business.task;

import com.google.common.collect.Lists;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dlock.DLock;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.schedule.executor.AbstractTask;
import kd.hr.hbp.common.util.HRArrayUtils;
import kd.opmc.epa.business.application.service.activity.AssessActivityApplicationService;
import kd.opmc.epa.business.application.service.activitymanage.ActEvalObjManageApplicationService;
import kd.opmc.epa.business.application.service.scheme.AssessObjectApplicationService;
import kd.opmc.pbs.business.application.service.param.BatchDataConfigApplicationService;
import kd.opmc.pmd.business.application.service.PerffileApplicationService;

/**
 * 添加考核活动评估对象任务
 */
public class ActivityAddActObjTask extends AbstractTask {

    /**
     * Prefix for the per-activity lock name; ActivityAddNotJoinTask uses the same prefix, so both
     * tasks serialize on one lock for a given activity id.
     */
    private static final String ACTIVITY_START_UP_LOCK = "opmc/datalock/activity/startup/";

    /**
     * Key of the parameter-map entry holding the List<Long> of performance file ids to add.
     */
    private static final String SUCCESS_LIST = "success_list";

    private static final String STARTDATE = "startdate";

    private static final String ENDDATE = "enddate";

    private static final String PMDORG = "pmdorg";

    private static final Log LOG = LogFactory.getLog(ActivityAddActObjTask.class);


    /**
     * Reports progress with null as the third argument of the scheduler's three-argument call.
     */
    public void feedbackProgress(int progress, String desc) {
        super.feedbackProgress(progress, desc, null);
    }

    /**
     * Returns how many file ids go into one batch: 5000 unless the ADD_OBJ_COUNT batch config has
     * a positive num. Example: num 800 gives 800, while num 0, a negative num, a missing config or
     * any exception while reading it keeps 5000; a config failure is only logged and never stops
     * the task.
     */
    private int getBatchCount()
    {
        int defab = 5000;
        try
        {
            BatchDataConfigApplicationService configApplicationService = new BatchDataConfigApplicationService();
            DynamicObject addObjCountConfigDy = configApplicationService.getBatchDataConfigByKey("ADD_OBJ_COUNT");
            if(addObjCountConfigDy != null)
            {
                final int num = addObjCountConfigDy.getInt("num");
                if(num > 0)
                {
                    defab = num;
                }
            }
        }
        catch (Exception e)
        {
            LOG.error("get pbs batch count error", e);
        }
        return defab;
    }

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
        // Without an activity_id the task does nothing and reports no progress.
        if (map.containsKey("activity_id")) {
            // try-with-resources closes the lock when the block ends, including on exception, so
            // the lock covers the whole load-and-save run.
            try (DLock lock = DLock.create(ACTIVITY_START_UP_LOCK + map.get("activity_id"))) {
                // Blocks while another holder of the same activity key is active, for example a
                // concurrent ActivityAddNotJoinTask run.
                lock.lock();
                String desc = ResManager.loadKDString("正在为您自动添加评估对象。", "ActivityAddActObjTask_0", "opmc-epa-business", new Object[0]);
                // 获取考核活动数据
                long assessActivityPkId = Long.parseLong(String.valueOf(map.get("activity_id")));
                AssessActivityApplicationService assessActivityApplicationService = new AssessActivityApplicationService();
                DynamicObject activityDynObj = assessActivityApplicationService.queryOne(assessActivityPkId);
                feedbackProgress(20, desc);
                // Lists.partition rejects a null list, so the map must carry SUCCESS_LIST whenever
                // activity_id is present; an empty list gives no batches and progress jumps from
                // 20 to 100.
                List<Long> perfileIds = (List<Long>) map.get(SUCCESS_LIST);
                int batchSize = getBatchCount();
                List<List<Long>> partions =  Lists.partition(perfileIds, batchSize);
                int count = partions.size();
                for (int i = 0; i < count; i++) {
                    List<Long> perfileIdsubList = partions.get(i);
                    // Spreads progress over 0..90 with integer division: 12000 ids with batch size
                    // 5000 give batches of 5000, 5000 and 2000 and percents 30, 60 and 90, which
                    // batchsaveEvaluationObject reports as 29, 59 and 89.
                    int pecent= ((i+1)*90/count);
                    batchsaveEvaluationObject(perfileIdsubList, activityDynObj, desc,pecent);
                }

                feedbackProgress(100, desc);
            }
        }
    }

    /**
     * Saves one batch, then reports one point below its percent. A percent of 0 is skipped so the
     * reported value is never negative; that happens with more than 90 batches, where the first
     * gives 90/91 = 0.
     */
    private void batchsaveEvaluationObject(List<Long> perfileIds, DynamicObject activityDynObj, String desc,int pecent) {

                saveEvaluationObject(perfileIds,  activityDynObj, desc);
                if(pecent>0) {
                    feedbackProgress(pecent-1, desc);
                }
    }


    /**
     * 保存档案对应的评估对象
     * @param activityDynObj 考核活动
     */
    private void saveEvaluationObject(List<Long> perfileIds, DynamicObject activityDynObj, String desc) {
        // 获取人员信息并初始化评估对象数据
        String selectors = "person,empposrel,employee,affiliateadminorg,startdate,enddate,pmdorg,bsed,bsled";
        PerffileApplicationService perffileApplicationService = new PerffileApplicationService();
        // Loads only the listed fields of each file for this batch's ids; the returned array is
        // copied into a DynamicObjectCollection because the entry builder iterates a collection.
        DynamicObject[] assessObjectJoinInCol = perffileApplicationService.getPerffileListByIds(selectors, perfileIds);
        DynamicObjectCollection assessObjectJoinInList = new DynamicObjectCollection();
        Arrays.stream(assessObjectJoinInCol).forEach(data -> assessObjectJoinInList.add(data));
        // 添加评估对象
        feedbackProgress(40, desc);
        saveAssessObjectAndEvaluationObject(activityDynObj, assessObjectJoinInList, desc);
    }

    private void saveAssessObjectAndEvaluationObject(DynamicObject curActivityDynObj,
                                                     DynamicObjectCollection assessObjectJoinInList, String desc) {
        // Both ids are read through reference paths on the activity, the scheme and the assess
        // scope of its execute scheme, and they select which scheme groups are candidates.
        long schemeId = curActivityDynObj.getLong("scheme.id");
        long executeSchemeAssessScopeId = curActivityDynObj.getLong("executescheme.assessscope.id");
        DynamicObjectCollection assessObjectEntryEntity = this.genAssessObjectEntryEntity(assessObjectJoinInList,
                schemeId, executeSchemeAssessScopeId, curActivityDynObj);
        AssessObjectApplicationService assessObjectApplicationService = new AssessObjectApplicationService();
        // The built entries are first saved as assess objects of the scheme; the second call then
        // registers the returned array against the activity, so it must run after the first.
        DynamicObject[] assessObjectArr = assessObjectApplicationService.saveAssessObject(schemeId, assessObjectEntryEntity, curActivityDynObj);
        ActEvalObjManageApplicationService actEvalObjManageApplicationService = new ActEvalObjManageApplicationService();
        actEvalObjManageApplicationService.saveAssessObject(curActivityDynObj, assessObjectArr);
    }

    /**
     * Builds one entry per file, all sharing one chosen group. The group is the first default
     * scheme group the activity lists in assgroupentry, else the first scheme group the activity
     * lists, else none. Example: scheme groups A (default, not listed), B and C (both listed) give
     * B.
     */
    private DynamicObjectCollection genAssessObjectEntryEntity(DynamicObjectCollection assessObjectJoinInList,
                                                               long schemeId, long executeSchemeAssessScopeId, DynamicObject curActivityDynObj) {
        // 构建评估对象实体数据
        MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType("epa_assessobject_joinin");
        // Empty object used only as a container; its assessobjectentryentity collection receives
        // the new entries and is returned on its own.
        DynamicObject emptyJonInDynObj = new DynamicObject(dataEntityType);
        // 考核活动参与考核方案维度，获取考核方案分组并赋值到评估对象关联入职员工实体上
        DynamicObjectCollection assgroupentry = curActivityDynObj.getDynamicObjectCollection("assgroupentry");
        // Ids of the groups this activity takes part in, used to intersect with the scheme's
        // groups.
        List<Long> activityAssgroups = assgroupentry.stream().map(data ->
                data.getLong("assgroup.id")).collect(Collectors.toList());
        AssessActivityApplicationService assessActivityApplicationService = new AssessActivityApplicationService();
        // 获取考核方案分组
        DynamicObject[] assessGroupArr = assessActivityApplicationService.queryAssessGroupArr(schemeId, executeSchemeAssessScopeId);
        //获取考核活动维度与考核方案维度交集中的默认分组
        DynamicObject assessGroup = null;
        for (DynamicObject tempAssessGroup : assessGroupArr) {
            // A default group is taken only if the activity lists it; a default group outside the
            // activity is skipped.
            if (tempAssessGroup.getBoolean("isdefault") && activityAssgroups.contains(tempAssessGroup.getLong("id"))) {
                assessGroup = tempAssessGroup;
                break;
            }
        }
        // Fallback when no listed default group exists: keeps the scheme's query order and takes
        // the first group the activity lists.
        if (assessGroup == null && !HRArrayUtils.isEmpty(assessGroupArr) && assessGroupArr.length > 0) {
            //从考核活动维度取考核方案维度交集中的其中一个分组
            DynamicObject[] activityAassessGroupArr = Arrays.stream(assessGroupArr)
                    .filter(data -> activityAssgroups.contains(data.getLong("id"))).collect(Collectors.toList()).toArray(new DynamicObject[0]);
            if (activityAassessGroupArr.length > 0) {
                assessGroup = activityAassessGroupArr[0];
            }
        }

        DynamicObjectCollection assessObjectEntryEntity = emptyJonInDynObj.getDynamicObjectCollection("assessobjectentryentity");
        for (DynamicObject perfFileDynObj : assessObjectJoinInList) {
            DynamicObject assessObjectDynObj = assessObjectEntryEntity.addNew();
            assessObjectDynObj.set("perffile", perfFileDynObj);
            // group takes the group id and assessscope the group's objectscope id; both are 0 when
            // no group was found.
            assessObjectDynObj.set("group", assessGroup == null ? 0 : assessGroup.getLong("id"));
            assessObjectDynObj.set("assessscope", assessGroup == null ? 0 : assessGroup.getLong("objectscope.id"));
            // Person, position relation and employee are copied as objects from the loaded file;
            // the file's empposrel field feeds the entry's empposorgrel.
            assessObjectDynObj.set("person", perfFileDynObj.getDynamicObject("person"));
            assessObjectDynObj.set("empposorgrel", perfFileDynObj.getDynamicObject("empposrel"));
            assessObjectDynObj.set("employee", perfFileDynObj.getDynamicObject("employee"));
        }
        return assessObjectEntryEntity;
    }
}
