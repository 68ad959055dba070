/*
 * Runs the organization sync of the performance result domain service, synPmdOrg, as a scheduled
 * job. It logs start and end markers and catches every exception from the sync, so the scheduler
 * always sees a normal return.
 */
package kd.opmc.epa.business.task;

import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.schedule.executor.AbstractTask;
import kd.opmc.epa.business.domain.perfresult.service.PerfResultDomainService;

public class PerResultUpdateTask extends AbstractTask {
    private static final Log LOG = LogFactory.getLog(PerResultUpdateTask.class);

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
        LOG.info("=================PerResultUpdateTask start=================");
        try {
            PerfResultDomainService perfResultDomainService=new PerfResultDomainService();
            perfResultDomainService.synPmdOrg();
        }catch (Exception e){
            LOG.error(e);
        }
        LOG.info("=================PerResultUpdateTask end=================");
    }

}
