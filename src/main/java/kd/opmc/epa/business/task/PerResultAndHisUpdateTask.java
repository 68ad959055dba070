/*
 * Refreshes performance result data in three ordered calls: historical result fields, then current
 * result fields, then the sync to the hrpi attachment table.
 */
package kd.opmc.epa.business.task;

import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.schedule.executor.AbstractTask;
import kd.opmc.epa.business.domain.perfresult.service.PerfResultDomainService;

/**
 * @Description:绩效结果及历史绩效结果更新任务
 */
public class PerResultAndHisUpdateTask extends AbstractTask {
	private static final Log LOG = LogFactory.getLog(PerResultAndHisUpdateTask.class);

	@Override
	public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
		LOG.info("=================PerResultAndHisUpdateTask start=================");
		// One try block covers all three calls, so an exception stops the calls after it. The
		// exception is logged and not rethrown.
		try {
			PerfResultDomainService perfResultDomainService = new PerfResultDomainService();
			// 1、同步历史绩效结果字段
			perfResultDomainService.synHisPerfResultField();
			// 2、同步绩效结果字段
			perfResultDomainService.synPerfResultField();
			// 3、同步到hrpi附表
			perfResultDomainService.synToHrpiAttachTable();
		} catch (Exception e) {
			LOG.error(e);
		}
		LOG.info("=================PerResultAndHisUpdateTask end=================");
	}

}
