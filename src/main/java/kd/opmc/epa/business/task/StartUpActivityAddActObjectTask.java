/*
 * Adds evaluation objects to an assessment activity as a scheduled task, working in parallel
 * batches. execute takes a distributed lock on the activity id and marks the activity in a shared
 * cache. It then loads candidate assessment objects through the query built by getFilter, drops
 * those without a performance file, and narrows the rest in valid by group, cycle, scope and
 * already-joined checks. The remaining objects are split into batches of 100 that run on a shared
 * thread pool, limited by a semaphore, while a latch makes execute wait for every batch before
 * clearing the marker and reporting the joined count. Worker threads report progress back through
 * feedbackStartUpProgress.
 */
package kd.opmc.epa.business.task;

import com.google.common.collect.Lists;
import com.google.common.util.concurrent.Uninterruptibles;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Semaphore;
import java.util.stream.Collectors;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.dlock.DLock;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.threads.ThreadPool;
import kd.bos.threads.ThreadPools;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.opmc.epa.business.application.service.activity.AssessActivityApplicationService;
import kd.opmc.epa.business.application.service.activitymanage.ActEvalObjManageApplicationService;
import kd.opmc.epa.business.application.service.activitymanage.ActivityEvaluationObjectApplicationService;
import kd.opmc.epa.business.application.service.scheme.AssessGroupApplicationService;
import kd.opmc.epa.business.application.service.scheme.AssessObjectApplicationService;
import kd.opmc.epa.business.application.service.scheme.AssessSchemeApplicationService;
import kd.opmc.epa.business.domain.activitymanage.entity.ActObjStatBo;
import kd.opmc.epa.common.utils.activity.EvalObjectUtils;
import kd.opmc.pbs.common.utils.OpmcCacheUtils;

/**
 * @Description
 * 检索评价对象
 */
public class StartUpActivityAddActObjectTask extends StartUpActivityTask {

    private static final Log LOG = LogFactory.getLog(StartUpActivityAddActObjectTask.class);
    /**
     * The pool is static, so every running instance of this task submits to the same pool.
     */
    private static final ThreadPool THREAD_POOL = ThreadPools
            .newCachedThreadPool("StartUpActivityAddActObjectTask#&", 3, 5);
    /**
     * Five permits cap how many batches can be in flight at once across all instances; a permit is
     * taken on the submitting thread and given back by the worker.
     */
    private static final Semaphore SEMAPHORE = new Semaphore(5);
    /**
     * Same prefix as in StartUpActivityTask, so both tasks wait on the same lock for a given
     * activity id.
     */
    private static final String ACTIVITY_START_UP_LOCK = "opmc/datalock/activity/startup/";


    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
        // Without an activity id there is nothing to start, so the task ends without reporting
        // progress.
        if (!map.containsKey("activity_id")) {
            return;
        }

        // The lock key is prefix plus activity id; try-with-resources releases the lock on every
        // exit, including exceptions.
        try (DLock lock = DLock.create(ACTIVITY_START_UP_LOCK + map.get("activity_id"))) {
            lock.lock();
            long assessActivityPkId = Long.parseLong(String.valueOf(map.get("activity_id")));
            DistributeSessionlessCache cache = CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache(
                    OpmcCacheUtils.getEPACacheKey("customRegion"));
            //缓存评估活动id，标记该活动正在加入评估对象，全部加入后清空
            cache.put(String.valueOf(map.get("activity_id")), String.valueOf(map.get("activity_id")));
            try {
            // 评价活动
            DynamicObject  activityDynObj = new AssessActivityApplicationService().queryOne(assessActivityPkId);

            // 参与考核对象
            DynamicObject[] joinInAssessObjectArr = new AssessObjectApplicationService().queryByFilters(new QFilter[]{getFilter(assessActivityPkId)});

            
            // 过滤掉没有绩效档案的人员
            DynamicObject[] joinInAssess = new ActivityEvaluationObjectApplicationService().filterPerffileAssess(joinInAssessObjectArr, activityDynObj);
            
    		String desc = ResManager.loadKDString("正在为您自动添加评估对象。", "StartUpActivityAddActObjectTask_0", "opmc-epa-business");
    		// Progress starts at 20; batch workers later report values up to 89.
    		feedbackProgress(20,desc, null);
    		List<DynamicObject> sucessDyns = new ArrayList<>(); 
    		
    		// valid appends qualifying rows to sucessDyns in the order of joinInAssess.
    		valid(sucessDyns,joinInAssess,activityDynObj);
            // 按每批100条分批，多线程并发添加
            List<List<DynamicObject>> activityDynObjs = Lists.partition(sucessDyns, 100);
            // With 250 survivors Lists.partition yields batches of 100, 100 and 50, so count is 3;
            // with none, count is 0, no batch is submitted and await returns at once.
            int count = activityDynObjs.size();
            final CountDownLatch countDownLatch = new CountDownLatch(count);
            
            for (int i = 0; i < count; i++) {
                List<DynamicObject> assessObjectColls = activityDynObjs.get(i);
                // Share of progress after batch i: with count 3 this gives 30, 60 and 90, and the
                // worker reports one less, so 29, 59 and 89.
                int pecent = (i + 1) * 90 / count;
                batchsaveEvaluationObject(assessObjectColls,activityDynObj,desc,pecent, countDownLatch);
            }
            try {
                // Blocks until every worker has counted down; countDown sits in the worker's
                // finally block, so a batch that throws still releases the wait.
                countDownLatch.await();
                cache.put(String.valueOf(map.get("activity_id")),"");
                List<Long> longList=new ArrayList<>(10);
  	            longList.add(assessActivityPkId);
                ActEvalObjManageApplicationService appService=new ActEvalObjManageApplicationService();
  	            // The joined count is read back from the stored evaluation objects, so it reflects
  	            // what the service actually added, not the size of sucessDyns.
  	            Map<Long, ActObjStatBo> mapresult= appService.countActObjStatusByActivityIds(longList);
                Map<String, Object> taskInfoMap = new HashMap<>(16);
  	            // No statistics entry for the activity is reported as 0 joined.
  	            if(mapresult.isEmpty()) {
  	            	taskInfoMap.put("sucess", 0);
  	            }else
  	            {
  	            	taskInfoMap.put("sucess", mapresult.get(assessActivityPkId).getJoined());
  	            }
                feedbackCustomdata(taskInfoMap);
            } catch (InterruptedException e) {
            	LOG.error("==================StartUpActivityAddActObjectTask==================",e);
            	// waits, ignoring further interrupts, until the submitted batches finish
            	Uninterruptibles.awaitUninterruptibly(countDownLatch);
            	Thread.currentThread().interrupt();
            }
            } finally {
                cache.put(String.valueOf(map.get("activity_id")),"");
            }
        }
    }
      
    /**
     * Submits one batch to the shared pool. The permit is acquired here on the calling thread, so
     * the loop in execute blocks while five batches are already running. The worker returns the
     * permit and counts down the latch in its finally block. RequestContext.get() passes the
     * caller's request context to the pooled thread.
     */
    private void batchsaveEvaluationObject(List<DynamicObject> assessObjectColls,DynamicObject  activityDynObj,
    		String desc,int pecent, final CountDownLatch countDownLatch){
        try {
        	LOG.info("==================start StartUpActivityAddActObjectTask==================");
			SEMAPHORE.acquire();
			LOG.info("==================acquire semaphore StartUpActivityAddActObjectTask==================");
			THREAD_POOL.execute(() -> {
				try {
					// Passing this lets the service call feedbackStartUpProgress with its own
					// intermediate progress.
					new ActivityEvaluationObjectApplicationService().addEvaluationObjects(assessObjectColls.toArray(new DynamicObject[0]), activityDynObj,this);
					// With more than 90 batches the first ones compute 0; the guard keeps them
					// from reporting -1.
					if(pecent > 0)
					{
					   feedbackProgress(pecent-1, desc, null);
					}
				}catch ( Exception exception ){
					LOG.error("==================StartUpActivityAddActObjectTask==================",exception);
				} finally {			
					SEMAPHORE.release();
					countDownLatch.countDown();
					LOG.info("==================release semaphore StartUpActivityAddActObjectTask==================");
				}
			}, RequestContext.get());
        } catch (InterruptedException e1) {
        	LOG.error("==================StartUpActivityAddActObjectTask InterruptedException==================",e1);
        	countDownLatch.countDown();
        	Thread.currentThread().interrupt();
		}
    	
    }

    /**
     * 供添加评估对象的服务回调更新进度
     */
    @Override
    public void feedbackStartUpProgress(int progress, String desc, Map<String, Object> customData) {
        this.feedbackProgress(progress,desc, customData);
    }

    /**
     * 满足以下过滤
     * 1时间执行方案的命中周期是否匹配---activity生命周期 -
     * 2评估实行方案的范围过滤---activity生命周期 评估组与评估对象的范围是否出现交集 
     * 3当前活动是否已经存在此评估对象
     * 4 评估对象的评估组是否属于当前活动
     * 5 评估对象的绩效档案状态不为2
     * @param sucessList 满足要求的数据
     * @param assessObj 汇总的评估对象
     * @param curActivity 当前的活动
     */
    private void valid(List<DynamicObject> sucessList, DynamicObject[] assessObj,DynamicObject curActivity) {

        // Performance file ids of all candidates, used for the period lookup below.
        List<Long> perffileIds = Arrays.stream(assessObj)
        		.map(obj -> obj.getDynamicObject("perfile").getLong("id"))
        		.collect(Collectors.toList());
        
        // Only objects whose group appears in the activity's own group entries are considered at
        // all.
        DynamicObjectCollection assGroupsEntry = curActivity.getDynamicObjectCollection("assgroupentry");
        Set<Long> actGroupIdSet=assGroupsEntry.stream()
        		.map(group ->group.getDynamicObject("assgroup").getLong("id"))
        		.collect(Collectors.toSet());
        //当前活动的评估范围下的评估组ID和评估对象ID
        Set<Long> scopeGroupsIds=getScopeGroupsByAct(curActivity);
        // Joined ids are performance file ids, so they compare directly with perffileId in the
        // loop.
        Set<Long> joinedObjIds = getJoinedObjIdsByAct(curActivity);
        
        // 查询当前活动周期内已存在的评估对象
        Map<Long, DynamicObject> existedEvaMap = new ActivityEvaluationObjectApplicationService().queryExistEvalObjectByPerfIds(
        		curActivity.getString("period"), perffileIds);
        
        // For a scheme whose start time tag name begins with M, EvalObjectUtils fills leftTag and
        // rightTag with the start and end cycle values that match the activity period. For other
        // schemes both sets stay empty and cycles are compared against topTimeTag instead.
        String period=curActivity.getString("period");
		long schemeId = curActivity.getDynamicObject("scheme").getLong("id");
		Set<String> leftTag = new HashSet<>(16);
		Set<String> rightTag = new HashSet<>(16);
		DynamicObject scheme = new AssessSchemeApplicationService().queryCycleInfoById(schemeId);
		String startTagYear = scheme.getDynamicObject("starttimetag").getString("name");
		String tag = startTagYear.substring(0, 1);
		if("M".equals(tag)){
			EvalObjectUtils.getSchemeMonthPeriodStr(scheme,period,leftTag,rightTag);
		}
		// topTimeTag is used only for schemes whose tag does not begin with M, where cycles are
		// compared as strings in lexicographic order.
		String topTimeTag = getTimeTag(scheme,period);
		curActivity.getDate("periodstartdate");
		curActivity.getDate("periodenddate");
        for (DynamicObject dataEntity : assessObj) {
            // 属于评估组的集合
            long groupId = dataEntity.getDynamicObject("assgroup").getLong("id");
            long perffileId = dataEntity.getLong("perfile.id");
            dataEntity.getLong("id");
            //判断评估周期

            if (actGroupIdSet.contains(groupId)) {
            	//累计跨度
            	String startcycle = dataEntity.getString("startcycle");
            	String endcycle = dataEntity.getString("endcycle");

				//判断评估对象的周期是否覆盖当前活动周期
                boolean notEqualsTag = false;
                // An object with no start cycle is never added.
                if(StringUtils.isEmpty(startcycle)){
                    continue;
                }else {
                	if(StringUtils.isEmpty(endcycle)){
                		// Open-ended cycle: under M the start must be in leftTag; otherwise the
                		// start must not sort after the activity tag, so a start ending in H2
                		// against a tag ending in H1 of the same year is rejected.
                		notEqualsTag = tag.charAt(0) == 'M' &&!leftTag.contains(startcycle);
                		if(tag.charAt(0) != 'M' && topTimeTag.compareTo(startcycle) < 0) {
                			notEqualsTag=true;
                		}
                	}else {
                		// With an end cycle, M schemes also require the end to be in rightTag,
                		// unless rightTag is empty, in which case only the start is checked.
                		if(rightTag.isEmpty()) {
                			notEqualsTag = tag.charAt(0) == 'M' &&!leftTag.contains(startcycle);
                		}else {
                			notEqualsTag = tag.charAt(0) == 'M' &&( !leftTag.contains(startcycle) || !rightTag.contains(endcycle));
                		}
                		
                		// For other schemes the activity tag must lie between start and end
                		// inclusive by string order.
                		if(tag.charAt(0) != 'M' && (topTimeTag.compareTo(startcycle) < 0 || topTimeTag.compareTo(endcycle) > 0)) {
                			notEqualsTag = true;
                		}
                	}
                }
                if (notEqualsTag) {
                    continue;
                }
               
                // Scope and join checks are repeated here against the sets loaded at the start of
                // valid.
                boolean notContainsScopeGroup = !scopeGroupsIds.contains(groupId);
                boolean joinedObj = joinedObjIds.contains(perffileId);
                // 1.评估组是否在评估范围内 ;2.评估对象是否已加入
                if (notContainsScopeGroup || joinedObj) {
                    continue;
                }
                if(!existedEvaMap.containsKey(perffileId)) {
                	// Rows whose performance file status is "2" are not added.
                	if(!HRStringUtils.equals(dataEntity.getString("perfile.archivesstatus"), "2"))
                	{
                		sucessList.add(dataEntity);
                	}
                  
                }
            }
        }
    }

    /**
     * Builds the candidate query: same scheme as the activity, group inside the execute scheme's
     * assessment scope, performance file not yet joined to the activity, and file status "1". It
     * loads the activity again by id instead of reusing the copy that execute loads.
     */
    private QFilter getFilter(Long activityId) {
        DynamicObject activity = new AssessActivityApplicationService().queryOne(activityId);
        long schemeId = activity.getDynamicObject("scheme").getLong("id");
        QFilter qFilter = new QFilter("scheme", "=", schemeId);
        Set<Long> groupIds = getScopeGroupsByAct(activity);
        QFilter groupFilter = new QFilter("assgroup", "in", groupIds);
        qFilter.and(groupFilter);
        Set<Long> objIds = getJoinedObjIdsByAct(activity);
        qFilter.and(new QFilter("perfile", "not in", objIds));
        qFilter.and(new QFilter("perfile.archivesstatus", "=", "1"));
        return qFilter;
    }

    /* 根据当前活动评估范围 获取评估范围内的评估组ID
     * 
     */
    private Set<Long> getScopeGroupsByAct(DynamicObject activity) {
        // 执行方案-》评估范围
        DynamicObject executeScheme = activity.getDynamicObject("executescheme");
        Long assessScopeId = executeScheme.getDynamicObject("assessscope").getLong("id");

        // Group ids are taken from every group the group service returns for the scope id.
        DynamicObject[] assessGroups = new AssessGroupApplicationService().queryListByScopeId(true, assessScopeId);
        return Arrays.stream(assessGroups).map(group -> group.getLong("id")).collect(Collectors.toSet());
    }
    /*
     * 根据当前活动获取已加入的评估对象的绩效档案ID
     */
    private Set<Long> getJoinedObjIdsByAct(DynamicObject activity) {
        // 已添加的评价对象
        DynamicObject[] evaluationObject = new ActivityEvaluationObjectApplicationService().queryEvaluationObjectByActId((Long) activity.getPkValue());
        // Collected from each evaluation object's perffile reference, so the ids compare with the
        // perfile ids on assessment objects.
        return Arrays.stream(evaluationObject).map(obj -> obj.getLong("perffile.id")).collect(Collectors.toSet());
    }
    
 
    
    /**
     * 获取对应评估周期与测评周期的时间标识
     * @param scheme 评估方案
     * @param period 活动周期
     */
    private String getTimeTag(DynamicObject scheme,String period){
        // Builds the activity's period tag in the unit of the scheme's start time tag. The period
        // is read as four year digits, one unit letter and a number; for example yyyyQ3 under a
        // scheme tag starting with H becomes yyyyH2, since 3/3+1 = 2.
        String timeTag = null;
        String startTagYear = scheme.getDynamicObject("starttimetag").getString("name");
        String tag = startTagYear.substring(0, 1);
        int periodYear  = Integer.parseInt(period.substring(0, 4));
        String periodTag = period.substring(4, 5);
        int periodNumber = 0;
        // Default for tags other than Y, H and Q: the year followed by the full tag name.
        timeTag = periodYear + startTagYear;
        switch (tag){
            case "Y":
                timeTag = periodYear + tag;
                break;
            case "H":
                periodNumber = Integer.parseInt(period.substring(5));
                if("H".equals(periodTag)){
                    timeTag = periodYear + tag + periodNumber;
                }else if("Q".equals(periodTag)){
                    // Quarter to half: 1/3+1 and 2/3+1 give 1, while 3/3+1 and 4/3+1 give 2, so Q1
                    // and Q2 map to H1 and Q3 and Q4 map to H2.
                    timeTag = periodYear + tag + (periodNumber / 3 + 1);
                }else{
                    // Any other unit: numbers 1 to 6 give H1 and 7 to 12 give H2 through n/7+1.
                    timeTag = periodYear + tag + (periodNumber / 7 + 1);
                }
                break;
            case "Q":
                periodNumber = Integer.parseInt(period.substring(5));
                if("Q".equals(periodTag)){
                    timeTag = periodYear + tag + periodNumber;
                }else{
                    // (n-1)/3+1 groups numbers in threes: 1 to 3 give Q1, 4 to 6 give Q2, and 10
                    // to 12 give Q4.
                    timeTag = periodYear + tag + ((periodNumber - 1) / 3 + 1);
                }
                break;
            default:
        }

        return timeTag;
    }
   
}
