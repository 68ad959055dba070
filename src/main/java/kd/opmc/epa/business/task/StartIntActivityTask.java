/*
 * Generates interview objects for the interview activity whose id arrives under "int_activity_id".
 * The work runs under a distributed lock named by that id, so runs for the same activity cannot
 * overlap. Progress goes to 20, 40 and then 100.
 */
package kd.opmc.epa.business.task;

import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dlock.DLock;
import kd.bos.exception.KDException;
import kd.bos.schedule.executor.AbstractTask;
import kd.opmc.epa.business.application.service.interview.InterviewActivityConfApplication;

public class StartIntActivityTask extends AbstractTask {

    private final static String ACTIVITY_START_UP_LOCK = "opmc/datalock/intactivity/startup/";

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {

        Object actId = map.get("int_activity_id");

        // Try-with-resources closes the lock even when generation throws. A missing id gives a
        // lock name ending in "null".
        try (DLock dLock = DLock.create(ACTIVITY_START_UP_LOCK + actId)) {
            dLock.lock();

            String desc = ResManager.loadKDString("正在初始化，请勿退出页面或执行保存等操作。", "StartIntActivityTask_0", "opmc-epa-business");
            feedbackProgress(20, desc, null);

            // A non-numeric id throws NumberFormatException while the lock is held, and the lock
            // is still released on close.
            long intActivityPkId = Long.parseLong(String.valueOf(map.get("int_activity_id")));
            new InterviewActivityConfApplication().genInterobjFromActi(intActivityPkId);
            feedbackProgress(40, desc, null);
            feedbackProgress(100, desc, null);


        }
    }

}
