/*
 * Runs two upgrade steps in order. It first syncs fsop and cfsop data through
 * ActEvalObjManageApplicationService, then upgrades set-score records through
 * PerfSumDomainService, logging the start and end of each step.
 */
package kd.opmc.epa.business.task;

import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.schedule.executor.AbstractTask;
import kd.opmc.epa.business.application.service.activitymanage.ActEvalObjManageApplicationService;
import kd.opmc.epa.business.domain.perfsumcal.service.PerfSumDomainService;

public class FsopScoreLevelUpgradeTask extends AbstractTask {
    private static final Log LOG = LogFactory.getLog(FsopScoreLevelUpgradeTask.class);

    public FsopScoreLevelUpgradeTask() {
    }

    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
        LOG.info("=================FsopScoreLevelUpgradeTask step 1 start=================");
        // Each step has its own try block, so an exception in step 1 is only logged and step 2
        // still runs. Neither step's exception leaves execute.
        try {
            new ActEvalObjManageApplicationService().synFsopAndCfsop();
        }catch (Exception e){
            LOG.error(e);
        }

        LOG.info("=================FsopScoreLevelUpgradeTask step 1  end=================");


        LOG.info("=================FsopScoreLevelUpgradeTask step 2  start=================");
        try {
            new PerfSumDomainService().upgradeSetScoreRecord();
        }catch (Exception e){
            LOG.error(e);
        }
        LOG.info("=================FsopScoreLevelUpgradeTask step 2 end=================");
    }
}
