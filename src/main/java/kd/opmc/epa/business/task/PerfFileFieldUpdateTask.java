/*
 * Upgrades derived fields on performance files as a one-off scheduled job, guarded by a
 * distributed lock. It selects the IDs of every file that has both an employee and a depemp link.
 * It splits them into batches of 1000 and reports progress before each batch. For each batch it
 * loads the full records, fills the job fields from the employee job relation in force on the
 * depemp end date, sets finishdate from the employee entry relation, and saves the batch. After
 * all batches it marks the upgrade parameter record as upgraded, except when there were no files
 * at all.
 */
package kd.opmc.epa.business.task;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dlock.DLock;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.opmc.epa.business.domain.upgradeparam.entity.UpgradeParamEntityService;
import kd.opmc.pbs.business.external.hrpi.IEmployeeService;
import kd.opmc.pbs.business.external.hrpi.impl.EmployeeServiceImpl;
import kd.opmc.pbs.common.utils.OpmcDateUtils;
import kd.opmc.pmd.business.domain.perffile.entityservice.PerffileEntityService;

/**
 * 2025年R1绩效档案冗余字段数据升级
 *
 */
public class PerfFileFieldUpdateTask extends AbstractTask {
    private static final Log LOG = LogFactory.getLog(PerfFileFieldUpdateTask.class);
    //绩效档案升级参数-R1
    private static final long UPGRADE_PERFFILE_PK_ID = 2147113246103056384L;

    @Override
	public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
		// The lock name is fixed, so two runs of this task hold the same lock and execute one
		// after another.
		DLock dLock = DLock.create("epa_PerfFileFieldUpdateTask_" + UPGRADE_PERFFILE_PK_ID);
		Throwable exception = null;
		try {
			dLock.lock();
			
			PerffileEntityService service = new PerffileEntityService();
			// Files with a zero employee or depemp are excluded, so executeUpdate never sees a
			// file without both links.
			QFilter filterEmp = new QFilter("employee","!=",0L);
			QFilter filterDepemp = new QFilter("depemp","!=",0L);
			//查询绩效档案的主键ID
			DynamicObject[] perffileAry = service.queryOriginalArray("id", new QFilter[] { filterEmp ,filterDepemp});

			List<Long> ids = Arrays.stream(perffileAry).map(per -> per.getLong("id")).collect(Collectors.toList());
			
			// valTotalNum/valDealNum and startTotalNum/startDealNum are the progress counters;
			// executeProcess keeps overwriting the two Deal entries.
			HashMap<String, Object> hashMap = new HashMap<>(16);
			hashMap.put("valTotalNum", ids.size());
			hashMap.put("valDealNum", 0);
			hashMap.put("startTotalNum", ids.size());
			hashMap.put("startDealNum", 0);
			String percentageDesc = ResManager.loadKDString("2025年R1绩效档案冗余字段数据升级中。", "PerfFileFieldUpdateTask_0",
					"opmc-epa-business", new Object[0]);
			feedbackProgress(0, percentageDesc, hashMap);
			// With no matching files the task reports 0% and returns before the upgrade parameter
			// is touched, so isupgrade stays unchanged.
			if (ids.isEmpty()) {
				LOG.warn("no data to update.");
				return;
			}
			//批量处理
			executeProcess(ids, 1000, this, percentageDesc, hashMap, this::executeUpdate);
			// 把参数改为已升级
			UpgradeParamEntityService upgradeParamEntityService = new UpgradeParamEntityService();
			DynamicObject upgradeParam = upgradeParamEntityService.queryOne(UPGRADE_PERFFILE_PK_ID);
			upgradeParam.set("isupgrade", "1");
			upgradeParamEntityService.saveOne(upgradeParam);
		} catch (Throwable e) {
			exception = e;
			throw e;
		} finally {
			if (dLock != null) {
				if (exception != null) {
					try {
						dLock.close();
					} catch (Throwable closeException) {
						exception.addSuppressed(closeException);
					}
				} else {
					dLock.close();
				}
			}
		}
	}

	/**
	 * Loads the whole batch with one id-in query, changes the records in memory and saves them
	 * with a single save call. A throw here reaches executeProcess, which logs it and moves on
	 * without saving that batch.
	 */
	private void executeUpdate(List<Long> ids) {
		//查询档案信息, 用于更新字段值
		PerffileEntityService service = new PerffileEntityService();
		QFilter idFilter = new QFilter("id", "in", ids);
		DynamicObject[] perffileObjs = service.loadDynamicObjectArray(new QFilter[] { idFilter});
		for(DynamicObject perffileObj : perffileObjs) {
			DynamicObject depempObj = perffileObj.getDynamicObject("depemp");

			//任职经历上的任职完成日期
			if(!HRObjectUtils.isEmpty(depempObj)) {
				Date depEnddate =depempObj.getDate("enddate");

				// 任职信息
				setDefaultJobInfo(perffileObj, depEnddate);
			}
			// 档案完成日期
			setDefaultEmpentrel(perffileObj);
		}
		// 保存档案
		service.save(perffileObjs);
	}

	/**
	 * Looks up the current-version job relations of the file's employee whose startdate to enddate
	 * range contains endDate, that is startdate <= endDate <= enddate. Every early return and
	 * every caught exception leaves the six job fields as they were.
	 */
	private void setDefaultJobInfo(DynamicObject perffileObj, Date endDate) {
		try {
			Long employeeId = perffileObj.getLong("employee.id");
			IEmployeeService employeeService = new EmployeeServiceImpl();
			QFilter filterStartDate = new QFilter("startdate", "<=", endDate);
			QFilter filterEndDate = new QFilter("enddate", ">=", endDate);
			QFilter filterIsCurrentVersion = new QFilter("iscurrentversion", "=", "1");
			Map<String,Object> empObj = employeeService.listEmpJobRel(Collections.singletonList(employeeId),
					filterIsCurrentVersion.and(filterEndDate).and(filterStartDate));
			LOG.info("==========setDefaultJobInfo ID:{}==============", perffileObj.getLong("id"));
			LOG.info("==========setDefaultJobInfo NAME:{}==============", perffileObj.getString("name"));
			LOG.info("==========setDefaultJobInfo employeeId:{}==============", employeeId);
			LOG.info("==========setDefaultJobInfo listEmpJobRel empObj:{}==============", empObj);
            if (empObj == null) {
				return;
			}
			// A missing success entry throws on unboxing; the catch below logs it and leaves the
			// file unchanged.
			boolean success = (Boolean) empObj.get("success");
			if (!success) {
				return;
			}
			// The data map is keyed by employee ID, so the lookup below uses the same Long that
			// was passed in the ID list.
			Map<Long, Object> map = (Map<Long, Object>) empObj.get("data");
			if (map == null || map.isEmpty() ) {
				return;
			}
			List<Map<String,Object>> empItemList = (List<Map<String,Object>>) map.get(employeeId);
			if(empItemList==null||empItemList.isEmpty()) {
				return;
			}
			int s = empItemList.size();
			// When several relations match, the last entry of the returned list is used.
			Map<String,Object> empItem = empItemList.get(s-1);

			// The casts expect Long values; another numeric type throws ClassCastException, which
			// the catch below logs, leaving the file unchanged.
			Long jobSeq = (Long) empItem.get("jobseq_id");
			Long jobFamily = (Long) empItem.get("jobfamily_id");
			Long jobClass = (Long) empItem.get("jobclass_id");
			Long jobLevel = (Long) empItem.get("joblevel_id");
			Long jobGrade = (Long) empItem.get("jobgrade_id");
			Long job = (Long) empItem.get("job_id");

			perffileObj.set("job",job);
			perffileObj.set("jobseq",jobSeq);
			perffileObj.set("jobfamily",jobFamily);
			perffileObj.set("jobclass",jobClass);
			perffileObj.set("joblevel",jobLevel);
			perffileObj.set("jobgrade",jobGrade);

		}catch (Exception e) {
			LOG.error(e);
		}
	}
	/**
	 * Sets finishdate to the employee entry relation's enddate. It falls back to
	 * OpmcDateUtils.getDefaultBsled() when no relation is returned or its enddate is null. An
	 * exception leaves finishdate as loaded.
	 */
	private void setDefaultEmpentrel(DynamicObject perffileObj) {
		try {
			Long employeeId = perffileObj.getLong("employee.id");
			IEmployeeService employeeService = new EmployeeServiceImpl();

			Map<String,Object> empObj = employeeService.getEmpentrel(employeeId);
			LOG.info("==========setDefaultEmpentrel employeeId:{}==============", employeeId);
			LOG.info("==========setDefaultEmpentrel getEmpentrel empObj:{}==============", empObj);
			if(empObj==null || empObj.get("enddate") == null) {
				perffileObj.set("finishdate", OpmcDateUtils.getDefaultBsled());

			}else {
				perffileObj.set("finishdate", empObj.get("enddate"));
			}

		}catch (Exception e) {
			LOG.error(e);
		}
	}

    /**
     * Walks the list in consecutive sublists of batchSize and reports progress from the start
     * index before each batch. For example, 2500 IDs in batches of 1000 run [0,1000), [1000,2000)
     * and [2000,2500) and report 0, 40 and 80 percent. Because progress is reported before each
     * batch, the loop never reports 100.
     */
    public static <T> void executeProcess(List<T> data, int batchSize, PerfFileFieldUpdateTask scheduleTaskC,
                                          String desc, HashMap<String, Object> val, Consumer<List<T>> todo) {
        int startIndex = 0;
        Exception failure = null;
        while (startIndex < data.size()) {
            // Both branches amount to min(startIndex + batchSize, size), since a batchSize above
            // the list size means a single batch starting at zero.
            int endIndex = batchSize > data.size() ? data.size() : Math.min(startIndex + batchSize, data.size());
            val.put("valDealNum", startIndex);
            val.put("startDealNum", startIndex);
            BigDecimal val1 = new BigDecimal(startIndex);
            BigDecimal val2 = new BigDecimal(data.size());
            // The ratio is rounded to two decimals before scaling, so 1/3 becomes 0.33 and then
            // 33.
            BigDecimal percentage = val1.divide(val2, 2, RoundingMode.HALF_UP).multiply(new BigDecimal(100));
            scheduleTaskC.feedbackProgress(percentage.intValue(), desc, val);
            try {
                // A batch that throws is logged and the loop continues with the next batch, so one
                // bad batch does not stop the run.
                todo.accept((data.subList(startIndex, endIndex)));
            } catch(Exception e) {
                LOG.error(e);
                failure = e;
            }
            //刷新下一批次
            startIndex = endIndex;
        }
        if (failure != null) {
            throw new IllegalStateException("perffile batch update failed", failure);
        }
    }

}
