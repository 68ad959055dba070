/*
 * Data upgrade that sets every assessment activity's responsible org and admin org to those of its
 * assessment scheme. It loads all activities with no filter, overwrites both fields from the
 * scheme's values in memory, and saves them in a single call, logging the time of the query and of
 * the rest.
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
import kd.opmc.epa.business.domain.activity.entityservice.AssessActivityEntityService;

/**
 * 考核活动数据升级：组织取自考核方案
 */
public class ActivityOrgUpdateTask extends AbstractTask {

    private final static Log LOG = LogFactory.getLog(ActivityOrgUpdateTask.class);

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
        LOG.info(MessageFormat.format("=================ActivityOrgUpdateTask start Update {0}=================",Thread.currentThread().getName()));

        long startTime = System.currentTimeMillis();
        // 查询出所有数据
        DynamicObject[] dynamicObjects = new AssessActivityEntityService().query("org.id,adminorg.id,scheme.id,scheme.org.id,scheme.adminorg.id", new QFilter[0], "");
        LOG.info(MessageFormat.format("queryDepemp cost:{0} ms",System.currentTimeMillis()-startTime));
        // Reset so the next timing log covers only the mapping and the save.
        startTime = System.currentTimeMillis();

        // map changes each loaded object in place and returns it, so the list holds the same
        // objects that were queried, now carrying the scheme's org ids.
        List<DynamicObject> executeSchemeDyns = Arrays.stream(dynamicObjects).map(data -> {
            //负责组织
            data.set("org", data.getLong("scheme.org.id"));
            //所属行政组织
            data.set("adminorg", data.getLong("scheme.adminorg.id"));
            return data;
        }).collect(Collectors.toList());

        DynamicObjectCollection cols = new DynamicObjectCollection();
        cols.addAll(executeSchemeDyns);

        // One save for every activity; all rows stay in memory from the query until this call.
        new AssessActivityEntityService().save(cols);
        LOG.info(MessageFormat.format("excute cost:{0} ms",System.currentTimeMillis()-startTime));

       LOG.info(MessageFormat.format("=================ActivityOrgUpdateTask end Update {0}=================",Thread.currentThread().getName()));
    }
}
