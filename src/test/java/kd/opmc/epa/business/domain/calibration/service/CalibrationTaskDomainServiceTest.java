/*
 * Tests submitting and sending back calibration tasks. Before each test it loads calib.json, saves
 * flow G505 through CalibrationFlowDomainService and starts a process of workflow type "4" from
 * the returned flow id. It keeps the process id so that tasks() can find each handler's tasks.
 * Tests set the current user before each call, because the outcome depends on it: user 2001 is
 * refused the second node's task. assertRefused expects a KDBizException with a given message, or
 * any message with the send-back prefix.
 */
package kd.opmc.epa.business.domain.calibration.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.opmc.pbs.business.domain.workflow.entity.FlowRuProcBo;
import kd.opmc.pbs.business.domain.workflow.service.CalibrationFlowDomainService;
import kd.opmc.pbs.business.domain.workflow.service.FlowRuProcDomainService;
import kd.opmc.pbs.business.model.CalibrationFlowBo;
import kd.opmc.pbs.business.model.CalibrationFlowNodeBo;
import standin.TaskHost;

/** Submitting and sending back calibration tasks (a running two-node flow: user 2001, then 2002). */
public class CalibrationTaskDomainServiceTest {

    private final CalibrationTaskDomainService service = new CalibrationTaskDomainService();
    /**
     * Set in load, so every test filters tasks by the process it just started.
     */
    private long procId;

    @Before
    public void load() throws Exception {
        TaskHost.loadData(Paths.get(getClass().getResource("/data/calib.json").toURI()));
        CalibrationFlowBo flow = new CalibrationFlowBo();
        flow.setNumber("G505");
        flow.setFlowName("比例组");
        flow.setNodeList(Arrays.asList(node("负责人校准", 1, 2001L), node("复核", 2, 2002L)));
        flow.setNodeNum(2);
        // saveCalibrationFlow returns a map from flow number to the saved flow id.
        long flowId = new CalibrationFlowDomainService().saveCalibrationFlow(Arrays.asList(flow)).get("G505");
        procId = new FlowRuProcDomainService().startProcess(FlowRuProcBo.builder().flowVid(flowId).workflowType("4").build())
                .getRuProcId();
    }

    /**
     * Every node gets type 4010; the single user id is copied into an ArrayList, which can grow,
     * unlike the fixed-size list from Arrays.asList.
     */
    private static CalibrationFlowNodeBo node(String name, int seq, long userId) {
        CalibrationFlowNodeBo node = new CalibrationFlowNodeBo();
        node.setNodeName(name);
        node.setNodeSeq(seq);
        node.setNodeTypeId(4010L);
        node.setUserIdList(new ArrayList<>(Arrays.asList(userId)));
        return node;
    }

    /**
     * Loads only id and taskstatus, ordered by id, so the last element is the newest task of that
     * handler.
     */
    private DynamicObject[] tasks(long handler) {
        return BusinessDataServiceHelper.load("pbs_flowrutask", "id,taskstatus",
                new QFilter[] {new QFilter("flowruproc", "=", procId).and("handler", "=", handler)}, "id");
    }

    private static void actAs(long userId) {
        // The user id is kept in the request context as a string.
        RequestContext.get().setUserId(String.valueOf(userId));
    }

    @Test
    public void submittedTaskHandsTheGroupToTheNextCalibrator() {
        long first = tasks(2001L)[0].getLong("id");
        actAs(2001L);

        assertTrue(service.submitTask(first));

        // After the submit, the first calibrator's task has status "40" and the next calibrator's
        // task is at "20".
        assertEquals("40", tasks(2001L)[0].getString("taskstatus"));
        assertEquals("20", tasks(2002L)[0].getString("taskstatus"));
        // Submitting the same task again is refused because it has already been handled.
        assertRefused(() -> service.submitTask(first), "任务已处理，无需提交。");
        long second = tasks(2002L)[0].getLong("id");
        // The current user is still 2001, so 2002's task is refused as well.
        assertRefused(() -> service.submitTask(second), "任务信息不存在");
    }

    @Test
    public void sentBackTaskReturnsToTheCalibratorBefore() {
        actAs(2001L);
        service.submitTask(tasks(2001L)[0].getLong("id"));
        long second = tasks(2002L)[0].getLong("id");
        actAs(2002L);

        // The send-back is made by 2002, the handler of the second task, with a reason.
        assertTrue(service.rollbackTask(second, "分布不合理"));

        DynamicObject[] again = tasks(2001L);
        // The newest task of 2001 is the one created by the send-back, and it is back at status
        // "20".
        assertEquals("20", again[again.length - 1].getString("taskstatus"));
        // null as the message makes assertRefused accept any message that starts with the
        // send-back failure prefix.
        assertRefused(() -> service.rollbackTask(second, "再退"), null);
    }

    /**
     * The call must throw KDBizException; a normal return hits fail, and any other exception
     * escapes and fails the test.
     */
    private static void assertRefused(Runnable call, String message) {
        try {
            call.run();
            fail("refused expected");
        } catch (KDBizException e) {
            if (message != null) {
                assertEquals(message, e.getMessage());
            } else {
                assertTrue(e.getMessage(), e.getMessage().startsWith("退回失败"));
            }
        }
    }
}
