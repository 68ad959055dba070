/*
 * Stand-in for the performance-base module's to-do helper: the workflow to-dos of business
 * objects (pbs_todomsg records, see the workflow services) are expired when the objects leave
 * their process.
 */
package kd.opmc.pbs.business.domain.workflow.utils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

public class TodoMsgUtils {
    private static final HRBaseServiceHelper TODO = new HRBaseServiceHelper("pbs_todomsg");
    private static final String OPEN = "10";
    private static final String EXPIRED = "30";

    private TodoMsgUtils() {
    }

    /** Expires the open to-dos of the objects' processes of the workflow type. */
    public static void expiredTodoMsgToPSS(DynamicObject[] objs, String workflowType) {
        List<Long> objIds = new ArrayList<>(objs.length);
        for (DynamicObject obj : objs) {
            objIds.add(obj.getLong("id"));
        }
        DynamicObject[] todos = TODO.query(new QFilter[]{new QFilter("actevalobj", "in", objIds),
                new QFilter("workflowtype", "=", workflowType), new QFilter("msgstatus", "=", OPEN)});
        Date now = new Date();
        for (DynamicObject todo : todos) {
            todo.set("msgstatus", EXPIRED);
            todo.set("modifytime", now);
        }
        TODO.save(todos);
    }
}
