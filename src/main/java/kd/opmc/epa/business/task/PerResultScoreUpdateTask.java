/*
 * Runs two score refreshes as a scheduled job: first the performance result scores, then the
 * activity evaluation object scores, both via each domain service's updateScoreByForm. Both calls
 * share one try block, so a failure in the first skips the second. Any exception is only logged,
 * so the job always reaches its end log and returns normally.
 */
package kd.opmc.epa.business.task;

import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.schedule.executor.AbstractTask;
import kd.opmc.epa.business.domain.activitymanage.service.ActEvalObjManageDomainService;
import kd.opmc.epa.business.domain.perfresult.service.PerfResultDomainService;

public class PerResultScoreUpdateTask extends AbstractTask {
    private static final Log LOG =  LogFactory.getLog(PerResultScoreUpdateTask.class);

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
        LOG.info("=================PerResultScoreUpdateTask start=================");
        // If the performance result update throws, the evaluation object update never runs on that
        // pass, and the error goes only to the log.
        try {
            PerfResultDomainService perfResultDomainService=new PerfResultDomainService();
            perfResultDomainService.updateScoreByForm();
            ActEvalObjManageDomainService activeObjServ=new ActEvalObjManageDomainService();
            activeObjServ.updateScoreByForm();
        }catch (Exception e){
            LOG.error(e);
        }
        LOG.info("=================PerResultScoreUpdateTask end=================");
    }
}
