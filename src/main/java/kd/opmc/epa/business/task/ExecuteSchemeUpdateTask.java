/*
 * Aligns each execute-scheme row's org and adminorg with those of the scheme it references, as a
 * scheduled batch update. All rows are loaded without a filter, and both ids are copied in place
 * from scheme.org and scheme.adminorg. The rows are then saved together through batchSave, with
 * the query time and the update time logged separately.
 */
package kd.opmc.epa.business.task;

import java.text.MessageFormat;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;
import kd.opmc.epa.business.application.service.scheme.ExecuteSchemeApplicationService;

/**
 * @Description:考核方案任务
 */
public class ExecuteSchemeUpdateTask extends AbstractTask {
	private static final Log LOG = LogFactory.getLog(ExecuteSchemeUpdateTask.class);

	@Override
	public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
		LOG.info(MessageFormat.format("=================start Update {0}=================", Thread.currentThread().getName()));
		long startTime = System.currentTimeMillis();
		ExecuteSchemeApplicationService executeSchemeApplicationService = new ExecuteSchemeApplicationService();
		// Only the fields needed for the copy are selected. The empty QFilter array and empty
		// order string load every row with no ordering.
		DynamicObject[] dynamicObjects = executeSchemeApplicationService.query("org.id,adminorg.id,scheme.id,scheme.org.id,scheme.adminorg.id", new QFilter[] {}, "");
		LOG.info(MessageFormat.format("queryDepemp cost:{0} ms", System.currentTimeMillis() - startTime));
		// The timer restarts, so the next cost log covers only the mapping and the save.
		startTime = System.currentTimeMillis();
		List<DynamicObject> executeSchemeDyns = Arrays.stream(dynamicObjects).map(data -> {
			// The objects are changed in place and map returns the same instance, so the collected
			// list holds the loaded rows.
			data.set("org", data.getLong("scheme.org.id"));
			data.set("adminorg", data.getLong("scheme.adminorg.id"));
			return data;
		}).collect(Collectors.toList());
		// The list is wrapped in a DynamicObjectCollection because that is the type passed to
		// batchSave.
		DynamicObjectCollection cols = new DynamicObjectCollection();
		cols.addAll(executeSchemeDyns);
		executeSchemeApplicationService.batchSave(cols);
		LOG.info(MessageFormat.format("excute cost:{0} ms", System.currentTimeMillis() - startTime));
		LOG.info(MessageFormat.format("=================end Update {0}=================", Thread.currentThread().getName()));
	}

}
