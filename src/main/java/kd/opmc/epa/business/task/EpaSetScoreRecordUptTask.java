/*
 * Sets the assessment node of every set-score record to the evaluation-process node from
 * NodeTabMapEnum, as a scheduled bulk update that logs how long it took.
 */
package kd.opmc.epa.business.task;

import java.text.MessageFormat;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;
import kd.opmc.epa.business.domain.activitymanage.service.ObjsetScoreRecordDomainService;
import kd.opmc.pbs.business.domain.assessnode.enums.NodeTabMapEnum;

/**
 * @Description:更新定分记录考核节点任务
 */
public class EpaSetScoreRecordUptTask extends AbstractTask {
	private static final Log LOG = LogFactory.getLog(EpaSetScoreRecordUptTask.class);

	@Override
	public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
		LOG.info(MessageFormat.format("=================start Update {0}=================", Thread.currentThread().getName()));
		long startTime = System.currentTimeMillis();
		ObjsetScoreRecordDomainService objsetScoreRecordDomainService = new ObjsetScoreRecordDomainService();
		// An empty QFilter array applies no condition, so every record is loaded, ordered by
		// createtime, with only id and assessnode selected.
		DynamicObject[] setScoreRecordDyArr = objsetScoreRecordDomainService.query("id , assessnode ", new QFilter[] {}, "createtime");
		for(DynamicObject setScoreRecordDy:setScoreRecordDyArr){
			// Every record gets the same node id, whatever its previous value.
			setScoreRecordDy.set("assessnode", NodeTabMapEnum.EVAL_PROCESS.getNodeId());
		}
		// All changed records are saved in a single call after the loop.
		objsetScoreRecordDomainService.save(setScoreRecordDyArr);
		// The cost covers the query, the update and the save together.
		LOG.info(MessageFormat.format("excute cost:{0} ms", System.currentTimeMillis() - startTime));
		LOG.info(MessageFormat.format("=================end Update {0}=================", Thread.currentThread().getName()));
	}

}
