/*
 * Part of the stand-in for the performance-base module's workflow: the records of running
 * processes in the store and the few moves the workflow services share. A process
 * (pbs_flowruproc) is made from a workflow version (pbs_workflow) whose first entry row names its
 * definition (pbs_flowdefproc): one run node (pbs_flowrunode) per definition node
 * (pbs_flowdefnode, in entryseq order, index 1, 2, ...), one run role (pbs_flowrurole) per role of
 * the node (pbs_flowdefrole, with its default handlers) and one task (pbs_flowrutask) per
 * handler of a role. A started process goes through its nodes in index order; inside a node the
 * roles work in turns (ascending turnoversort, equal orders together); a turn is over when its
 * roles have no open task, a node when it has no turn left, the process after its last node.
 * Each task sent to a handler gets a to-do (pbs_todomsg) that is closed with the task.
 */
package kd.opmc.pbs.business.domain.workflow.service;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.exception.KDBizException;
import kd.bos.id.ID;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.opmc.pbs.business.domain.workflow.entity.FlowRuProcBo;
import kd.opmc.pbs.business.domain.workflow.enums.FlowRuNodeStatusEnum;
import kd.opmc.pbs.business.domain.workflow.enums.FlowRuProcStatusEnum;
import kd.opmc.pbs.business.domain.workflow.enums.FlowRuRoleStatusEnum;
import kd.opmc.pbs.business.domain.workflow.enums.FlowRuTaskStatusEnum;
import standin.DataStore;

final class FlowRuntime {
    static final String WORKFLOW = "pbs_workflow";
    static final String DEF_NODE = "pbs_flowdefnode";
    static final String DEF_ROLE = "pbs_flowdefrole";
    static final String PROC = "pbs_flowruproc";
    static final String NODE = "pbs_flowrunode";
    static final String ROLE = "pbs_flowrurole";
    static final String TASK = "pbs_flowrutask";
    static final String TODO = "pbs_todomsg";
    static final String USER = "bos_user";

    /** Task statuses in which a task waits for its handler. */
    static final List<String> OPEN = Arrays.asList(FlowRuTaskStatusEnum.WAITING.getCode(),
            FlowRuTaskStatusEnum.PROCESSING.getCode(), FlowRuTaskStatusEnum.PENDING.getCode(),
            FlowRuTaskStatusEnum.BE_WAITTING.getCode());
    /** Task statuses in which the handler can work on the task. */
    static final List<String> WORKABLE = Arrays.asList(FlowRuTaskStatusEnum.WAITING.getCode(),
            FlowRuTaskStatusEnum.PROCESSING.getCode());

    static final String TODO_OPEN = "10";
    static final String TODO_DONE = "20";
    static final String TODO_EXPIRED = "30";
    static final String MSG_TODO = "1";
    static final String MSG_REMIND = "2";
    static final String MSG_NOTICE = "3";

    private FlowRuntime() {
    }

    // ------------------------------------------------------------------ store access

    /** The record, or null for a missing or empty id. */
    static DynamicObject one(String entity, Long id) {
        return id == null || id == 0L ? null : DataStore.get().loadReference(entity, id);
    }

    static DynamicObject[] byIds(String entity, Collection<Long> ids) {
        return ids == null ? new DynamicObject[0] : DataStore.get().loadByIds(entity, ids.toArray());
    }

    static DynamicObject[] find(String entity, String orderBy, QFilter... filters) {
        return DataStore.get().load(entity, filters, orderBy, -1);
    }

    static int count(String entity, QFilter... filters) {
        return DataStore.get().count(entity, filters);
    }

    static void save(DynamicObject... records) {
        if (records.length > 0) {
            DataStore.get().save(records);
        }
    }

    static void save(Collection<DynamicObject> records) {
        save(records.toArray(new DynamicObject[0]));
    }

    static QFilter eq(String field, Object value) {
        return new QFilter(field, "=", value);
    }

    static QFilter in(String field, Collection<?> values) {
        return new QFilter(field, "in", values);
    }

    static List<Long> ids(DynamicObject[] records) {
        List<Long> ids = new ArrayList<>(records.length);
        for (DynamicObject record : records) {
            ids.add(record.getLong("id"));
        }
        return ids;
    }

    /** A new record of the entity with its id already given. */
    static DynamicObject newRecord(String entity) {
        DynamicObject record = new DynamicObject(EntityMetadataCache.getDataEntityType(entity));
        record.set("id", ID.genLongId());
        return record;
    }

    static long currentUserId() {
        return RequestContext.get().getCurrUserId();
    }

    /** A user can handle tasks when the user exists and is neither disabled nor forbidden. */
    static boolean isUserEnabled(long userId) {
        DynamicObject user = one(USER, userId);
        return user != null && !"0".equals(user.getString("enable")) && !user.getBoolean("isforbidden");
    }

    static boolean hasStatus(DynamicObject record, String field, Enum<?>... statuses) {
        String code = record.getString(field);
        for (Enum<?> status : statuses) {
            if (codeOf(status).equals(code)) {
                return true;
            }
        }
        return false;
    }

    private static String codeOf(Enum<?> status) {
        if (status instanceof FlowRuTaskStatusEnum) {
            return ((FlowRuTaskStatusEnum) status).getCode();
        }
        if (status instanceof FlowRuProcStatusEnum) {
            return ((FlowRuProcStatusEnum) status).getCode();
        }
        if (status instanceof FlowRuRoleStatusEnum) {
            return ((FlowRuRoleStatusEnum) status).getCode();
        }
        return ((FlowRuNodeStatusEnum) status).getCode();
    }

    // ------------------------------------------------------------------ definitions

    /** The definition (pbs_flowdefproc id) of a workflow version, 0 when it has none. */
    static long defProcId(DynamicObject workflow) {
        DynamicObjectCollection entries = workflow.getDynamicObjectCollection("entryentity");
        return entries.isEmpty() ? 0L : entries.get(0).getLong("flowdefproc");
    }

    /** The definition nodes of a definition in entryseq order. */
    static DynamicObject[] defNodes(long defProcId) {
        return find(DEF_NODE, "entryseq", eq("flowdefproc", defProcId));
    }

    /** The role definitions of a definition node in turn order. */
    static DynamicObject[] defRoles(long defNodeId) {
        return find(DEF_ROLE, "turnoversort", eq("defnode", defNodeId));
    }

    // ------------------------------------------------------------------ creating

    /**
     * Creates the not-active process of a request with all its nodes, roles and not-active
     * tasks, and returns it (saved).
     */
    static DynamicObject createProcess(FlowRuProcBo bo) {
        DynamicObject workflow = one(WORKFLOW, bo.getFlowVid());
        if (workflow == null) {
            throw new KDBizException("流程版本（" + bo.getFlowVid() + "）不存在。");
        }
        long defProcId = defProcId(workflow);
        DynamicObject[] defNodes = defProcId == 0L ? new DynamicObject[0] : defNodes(defProcId);
        if (defNodes.length == 0) {
            throw new KDBizException("流程“" + workflow.getString("name") + "”没有流程节点。");
        }
        Date now = new Date();
        List<DynamicObject> records = new ArrayList<>(16);
        DynamicObject proc = newRecord(PROC);
        DynamicObject person = bo.getPerson();
        String flowName = workflow.getString("name") == null ? "" : workflow.getString("name");
        proc.set("name", person == null ? flowName : flowName + person.getString("name"));
        proc.set("person", person == null ? null : person.getPkValue());
        proc.set("actevalobj", bo.getActEvalObjId());
        proc.set("activity", bo.getActivityId());
        proc.set("workflowtype", HRStringUtils.isEmpty(bo.getWorkflowType()) ? workflow.getString("workflowtype") : bo.getWorkflowType());
        proc.set("flowv", workflow.getLong("id"));
        proc.set("defproc", defProcId);
        proc.set("procstatus", FlowRuProcStatusEnum.NOTACTIVE.getCode());
        proc.set("perforg", bo.getPerfOrgId());
        proc.set("adminorg", bo.getAdminOrgId());
        proc.set("empposrel", bo.getEmpPosRelId());
        proc.set("assessyear", bo.getAssessYear());
        proc.set("assessperiod", bo.getAssessPeriod());
        proc.set("settingmode", bo.getSettingMode());
        proc.set("batchno", bo.getBatchNo());
        proc.set("updatestatustime", now);
        records.add(proc);
        for (int i = 0; i < defNodes.length; i++) {
            DynamicObject defNode = defNodes[i];
            DynamicObject node = newRecord(NODE);
            node.set("name", defNode.getString("nodename"));
            node.set("flowruproc", proc.getLong("id"));
            node.set("flownodedef", defNode.getLong("id"));
            node.set("activity", bo.getActivityId());
            node.set("index", i + 1);
            node.set("iscrossnode", defNode.getBoolean("crossscore"));
            node.set("nodeweight", defNode.getBigDecimal("nodeweight"));
            node.set("nodestatus", FlowRuNodeStatusEnum.NOT_ACTIVE.getCode());
            records.add(node);
            for (DynamicObject defRole : defRoles(defNode.getLong("id"))) {
                DynamicObject role = newRecord(ROLE);
                role.set("name", defRole.getString("rolename"));
                role.set("flowruproc", proc.getLong("id"));
                role.set("flowrunode", node.getLong("id"));
                role.set("flowdefrole", defRole.getLong("id"));
                role.set("activity", bo.getActivityId());
                role.set("roletype", defRole.getLong("roletype"));
                role.set("turnoversort", defRole.getInt("turnoversort"));
                role.set("iscrossrole", defRole.getBoolean("iscrossrole"));
                role.set("roleweight", defRole.getBigDecimal("roleweight"));
                role.set("rolestatus", FlowRuRoleStatusEnum.NOT_ACTIVE.getCode());
                List<Long> handlers = new ArrayList<>(4);
                for (DynamicObject row : defRole.getDynamicObjectCollection("handlers")) {
                    handlers.add(row.getLong("fbasedataid"));
                }
                setHandlers(role, handlers);
                records.add(role);
                for (Long handler : handlers) {
                    records.add(newTask(proc, node, role, handler, FlowRuTaskStatusEnum.NOT_ACTIVE, null));
                }
            }
        }
        save(records);
        return proc;
    }

    /** Replaces the handlers kept on a run role. */
    static void setHandlers(DynamicObject role, Collection<Long> handlers) {
        DynamicObjectCollection rows = role.getDynamicObjectCollection("entryentity");
        rows.clear();
        for (Long handler : handlers) {
            rows.addNew().set("handlerid", handler);
        }
        role.set("issethandler", !handlers.isEmpty());
    }

    /** The handlers kept on a run role. */
    static List<Long> handlersOf(DynamicObject role) {
        List<Long> handlers = new ArrayList<>(4);
        for (DynamicObject row : role.getDynamicObjectCollection("entryentity")) {
            long handler = row.getLong("handlerid");
            if (handler != 0L && !handlers.contains(handler)) {
                handlers.add(handler);
            }
        }
        return handlers;
    }

    /** A new task of a handler in a role; its indicators are copied from a former task if one is given. */
    static DynamicObject newTask(DynamicObject proc, DynamicObject node, DynamicObject role, long handler,
            FlowRuTaskStatusEnum status, DynamicObject former) {
        Date now = new Date();
        DynamicObject task = newRecord(TASK);
        task.set("flowruproc", proc.getLong("id"));
        task.set("flowrunode", node.getLong("id"));
        task.set("flowrurole", role.getLong("id"));
        task.set("activity", proc.getLong("activity"));
        task.set("handler", handler);
        task.set("taskstatus", status.getCode());
        task.set("iscrossevaluate", role.getBoolean("iscrossrole"));
        task.set("assessyear", proc.getInt("assessyear"));
        task.set("assessperiod", proc.getString("assessperiod"));
        task.set("perforg", proc.getLong("perforg"));
        task.set("createtime", now);
        task.set("updatestatustime", now);
        if (former != null) {
            DynamicObjectCollection rows = task.getDynamicObjectCollection("entryentity");
            for (DynamicObject formerRow : former.getDynamicObjectCollection("entryentity")) {
                DynamicObject row = rows.addNew();
                row.set("indicatorid", formerRow.getLong("indicatorid"));
                row.set("arearegid", formerRow.getLong("arearegid"));
            }
        }
        return task;
    }

    // ------------------------------------------------------------------ running

    /** Starts a not-active process: it runs and enters its first node. */
    static void start(long procId) {
        DynamicObject proc = one(PROC, procId);
        Date now = new Date();
        proc.set("procstatus", FlowRuProcStatusEnum.RUNNING.getCode());
        proc.set("starttime", now);
        proc.set("updatestatustime", now);
        save(proc);
        DynamicObject[] nodes = find(NODE, "index", eq("flowruproc", procId));
        if (nodes.length == 0) {
            finishProcess(procId);
        } else {
            enterNode(procId, nodes[0]);
        }
    }

    /** Makes the node the process's current node and opens its first turn; a node without work is passed. */
    static void enterNode(long procId, DynamicObject node) {
        Date now = new Date();
        DynamicObject proc = one(PROC, procId);
        proc.set("currentnode", node.getLong("id"));
        proc.set("updatestatustime", now);
        save(proc);
        node.set("nodestatus", FlowRuNodeStatusEnum.RUNNING.getCode());
        node.set("starttime", now);
        save(node);
        if (!openNextTurn(proc, node)) {
            finishNode(procId, node);
        }
    }

    /**
     * Opens the next turn of the node (its not-active roles of the lowest turn order) and sends
     * their not-active tasks; a turn without tasks is passed. False when no turn is left.
     */
    static boolean openNextTurn(DynamicObject proc, DynamicObject node) {
        while (true) {
            DynamicObject[] waiting = find(ROLE, "turnoversort", eq("flowrunode", node.getLong("id")),
                    eq("rolestatus", FlowRuRoleStatusEnum.NOT_ACTIVE.getCode()));
            if (waiting.length == 0) {
                return false;
            }
            int sort = waiting[0].getInt("turnoversort");
            boolean opened = false;
            for (DynamicObject role : waiting) {
                if (role.getInt("turnoversort") != sort) {
                    continue;
                }
                DynamicObject[] tasks = find(TASK, null, eq("flowrurole", role.getLong("id")),
                        eq("taskstatus", FlowRuTaskStatusEnum.NOT_ACTIVE.getCode()));
                boolean hasTasks = tasks.length > 0;
                role.set("rolestatus", (hasTasks ? FlowRuRoleStatusEnum.RUNNING : FlowRuRoleStatusEnum.FINISHED).getCode());
                save(role);
                if (hasTasks) {
                    send(proc, Arrays.asList(tasks), false);
                    opened = true;
                }
            }
            if (opened) {
                return true;
            }
        }
    }

    /**
     * Sends tasks to their handlers: waiting, or pending when the handler's user is disabled,
     * each with a to-do; rollbacked marks tasks sent again by a roll back.
     */
    static void send(DynamicObject proc, List<DynamicObject> tasks, boolean rollbacked) {
        Date now = new Date();
        List<DynamicObject> sent = new ArrayList<>(tasks.size());
        for (DynamicObject task : tasks) {
            boolean enabled = isUserEnabled(task.getLong("handler"));
            task.set("taskstatus", (enabled ? FlowRuTaskStatusEnum.WAITING : FlowRuTaskStatusEnum.PENDING).getCode());
            task.set("isrollbacked", rollbacked);
            task.set("updatestatustime", now);
            if (enabled) {
                sent.add(task);
            }
        }
        save(tasks);
        addMessages(proc, sent, MSG_TODO, null);
    }

    /** Ends the node and enters the next one, or finishes the process after the last node. */
    static void finishNode(long procId, DynamicObject node) {
        node.set("nodestatus", FlowRuNodeStatusEnum.FINISHED.getCode());
        save(node);
        DynamicObject[] later = find(NODE, "index", eq("flowruproc", procId), new QFilter("index", ">", node.getInt("index")));
        if (later.length > 0) {
            enterNode(procId, later[0]);
        } else {
            finishProcess(procId);
        }
    }

    static void finishProcess(long procId) {
        DynamicObject proc = one(PROC, procId);
        proc.set("procstatus", FlowRuProcStatusEnum.FINISHED.getCode());
        proc.set("updatestatustime", new Date());
        save(proc);
    }

    /** After a task left the open statuses: see afterRoleChanged. */
    static void afterTaskClosed(DynamicObject task) {
        afterRoleChanged(task.getLong("flowruproc"), task.getLong("flowrunode"), task.getLong("flowrurole"));
    }

    /**
     * A running role ends when it has no open task left, and when no role of the node is still
     * running the node goes on to its next turn or ends.
     */
    static void afterRoleChanged(long procId, long nodeId, long roleId) {
        if (count(TASK, eq("flowrurole", roleId), in("taskstatus", OPEN)) > 0) {
            return;
        }
        DynamicObject role = one(ROLE, roleId);
        if (role != null && hasStatus(role, "rolestatus", FlowRuRoleStatusEnum.RUNNING)) {
            role.set("rolestatus", FlowRuRoleStatusEnum.FINISHED.getCode());
            save(role);
        }
        if (count(ROLE, eq("flowrunode", nodeId), eq("rolestatus", FlowRuRoleStatusEnum.RUNNING.getCode())) > 0) {
            return;
        }
        DynamicObject proc = one(PROC, procId);
        DynamicObject node = one(NODE, nodeId);
        if (proc == null || node == null || !hasStatus(proc, "procstatus", FlowRuProcStatusEnum.RUNNING)
                || !hasStatus(node, "nodestatus", FlowRuNodeStatusEnum.RUNNING)) {
            return;
        }
        if (!openNextTurn(proc, node)) {
            finishNode(procId, node);
        }
    }

    /**
     * Submits a task: only a task the handler can work on, in a running process. The task is
     * processed and the process moves on. False when the task cannot be submitted.
     */
    static boolean submit(Long taskId) {
        DynamicObject task = one(TASK, taskId);
        if (task == null || !WORKABLE.contains(task.getString("taskstatus"))) {
            return false;
        }
        DynamicObject proc = one(PROC, task.getLong("flowruproc"));
        if (proc == null || !hasStatus(proc, "procstatus", FlowRuProcStatusEnum.RUNNING)) {
            return false;
        }
        task.set("taskstatus", FlowRuTaskStatusEnum.PROCESSED.getCode());
        task.set("modifier", currentUserId());
        task.set("updatestatustime", new Date());
        save(task);
        closeMessages(Collections.singletonList(taskId), TODO_DONE);
        afterTaskClosed(task);
        return true;
    }

    /**
     * Ends a process by an operation: stopped (unless it is already over) or deprecated (unless it
     * already is). Its open and not-active tasks expire with their to-dos. False when the process
     * is missing or cannot be ended so.
     */
    static boolean end(Long procId, FlowRuProcStatusEnum status) {
        DynamicObject proc = one(PROC, procId);
        boolean over = proc == null || hasStatus(proc, "procstatus", FlowRuProcStatusEnum.DEPRECATED)
                || status != FlowRuProcStatusEnum.DEPRECATED
                && hasStatus(proc, "procstatus", FlowRuProcStatusEnum.FINISHED, FlowRuProcStatusEnum.STOP);
        if (over) {
            return false;
        }
        proc.set("procstatus", status.getCode());
        proc.set("updatestatustime", new Date());
        save(proc);
        List<String> live = new ArrayList<>(OPEN);
        live.add(FlowRuTaskStatusEnum.NOT_ACTIVE.getCode());
        DynamicObject[] tasks = find(TASK, null, eq("flowruproc", procId), in("taskstatus", live));
        for (DynamicObject task : tasks) {
            task.set("taskstatus", FlowRuTaskStatusEnum.EXPIRED.getCode());
            task.set("updatestatustime", new Date());
        }
        save(tasks);
        closeMessages(ids(tasks), TODO_EXPIRED);
        return true;
    }

    /** Deletes processes with their nodes, roles, tasks and to-dos. */
    static void delete(Collection<Long> procIds) {
        DynamicObject[] tasks = find(TASK, null, in("flowruproc", procIds));
        DataStore store = DataStore.get();
        if (tasks.length > 0) {
            store.delete(TODO, new QFilter[]{in("rutask", ids(tasks))});
        }
        store.delete(TASK, new QFilter[]{in("flowruproc", procIds)});
        store.delete(ROLE, new QFilter[]{in("flowruproc", procIds)});
        store.delete(NODE, new QFilter[]{in("flowruproc", procIds)});
        store.deleteByIds(PROC, procIds.toArray());
    }

    // ------------------------------------------------------------------ handlers

    /**
     * Adds and removes handlers of a run role. A removed handler's open and not-active tasks
     * expire; an added handler gets a task (with the indicators of the former task when given):
     * sent when the role runs, not active when it waits, none when it is finished. A running role
     * left without open tasks lets its node move on. Returns the tasks made.
     */
    static List<DynamicObject> changeHandlers(DynamicObject role, Collection<Long> added, Collection<Long> removed,
            DynamicObject former) {
        List<Long> handlers = handlersOf(role);
        List<String> live = new ArrayList<>(OPEN);
        live.add(FlowRuTaskStatusEnum.NOT_ACTIVE.getCode());
        if (!removed.isEmpty()) {
            handlers.removeAll(removed);
            DynamicObject[] gone = find(TASK, null, eq("flowrurole", role.getLong("id")), in("handler", removed), in("taskstatus", live));
            for (DynamicObject task : gone) {
                task.set("taskstatus", FlowRuTaskStatusEnum.EXPIRED.getCode());
                task.set("updatestatustime", new Date());
            }
            save(gone);
            closeMessages(ids(gone), TODO_EXPIRED);
        }
        List<DynamicObject> made = new ArrayList<>(4);
        DynamicObject proc = one(PROC, role.getLong("flowruproc"));
        DynamicObject node = one(NODE, role.getLong("flowrunode"));
        boolean running = hasStatus(role, "rolestatus", FlowRuRoleStatusEnum.RUNNING);
        for (Long handler : added) {
            if (handler == null || handlers.contains(handler)) {
                continue;
            }
            handlers.add(handler);
            if (running || hasStatus(role, "rolestatus", FlowRuRoleStatusEnum.NOT_ACTIVE)) {
                made.add(newTask(proc, node, role, handler, FlowRuTaskStatusEnum.NOT_ACTIVE, former));
            }
        }
        setHandlers(role, handlers);
        save(role);
        if (running) {
            send(proc, made, false);
        } else {
            save(made);
        }
        if (running) {
            afterRoleChanged(proc.getLong("id"), node.getLong("id"), role.getLong("id"));
        }
        return made;
    }

    /** The open tasks of the process's current node. */
    static DynamicObject[] openTasksOnCurrentNode(DynamicObject proc) {
        long nodeId = proc.getLong("currentnode");
        return nodeId == 0L ? new DynamicObject[0]
                : find(TASK, "createtime", eq("flowrunode", nodeId), in("taskstatus", OPEN));
    }

    /**
     * A line about where a process stands: its current node and the handlers of its open tasks
     * there, e.g. "评估：张三（001），李四（002）", or its status when it has no current node.
     */
    static String processInfo(DynamicObject proc) {
        DynamicObject node = one(NODE, proc.getLong("currentnode"));
        if (node == null) {
            FlowRuProcStatusEnum status = FlowRuProcStatusEnum.getFlowRuProcStatusByCode(proc.getString("procstatus"));
            return status == null ? "" : status.getText();
        }
        StringBuilder info = new StringBuilder(node.getString("name")).append('：');
        DynamicObject[] tasks = openTasksOnCurrentNode(proc);
        for (int i = 0; i < tasks.length; i++) {
            DynamicObject user = tasks[i].getDynamicObject("handler");
            if (i > 0) {
                info.append('，');
            }
            info.append(user == null ? "" : user.getString("name")).append('（').append(user == null ? "" : user.getString("number")).append('）');
        }
        return info.toString();
    }

    // ------------------------------------------------------------------ turns

    /** A turn of a node: the roles of one turn order. */
    static final class Turn {
        final DynamicObject node;
        final int sort;

        Turn(DynamicObject node, int sort) {
            this.node = node;
            this.sort = sort;
        }
    }

    /** The roles of a node in turn order, leaving out cross roles when asked. */
    static List<DynamicObject> rolesOf(long nodeId, boolean withCross) {
        List<DynamicObject> roles = new ArrayList<>(8);
        for (DynamicObject role : find(ROLE, "turnoversort", eq("flowrunode", nodeId))) {
            if (withCross || !role.getBoolean("iscrossrole")) {
                roles.add(role);
            }
        }
        return roles;
    }

    /**
     * The turn before a role: the highest lower turn order of its node, else the last turn of the
     * nearest earlier node with roles (cross nodes and cross roles left out when withCross is
     * false); null when there is none.
     */
    static Turn previousTurn(DynamicObject role, boolean withCross) {
        long nodeId = role.getLong("flowrunode");
        int sort = role.getInt("turnoversort");
        Integer before = null;
        for (DynamicObject other : rolesOf(nodeId, withCross)) {
            if (other.getInt("turnoversort") < sort) {
                before = other.getInt("turnoversort");
            }
        }
        DynamicObject node = one(NODE, nodeId);
        if (before != null) {
            return new Turn(node, before);
        }
        return lastTurnBefore(node, withCross);
    }

    /** The last turn of the nearest node before the given one, or null. */
    static Turn lastTurnBefore(DynamicObject node, boolean withCross) {
        DynamicObject[] earlier = find(NODE, "index desc", eq("flowruproc", node.getLong("flowruproc")),
                new QFilter("index", "<", node.getInt("index")));
        for (DynamicObject candidate : earlier) {
            if (!withCross && candidate.getBoolean("iscrossnode")) {
                continue;
            }
            List<DynamicObject> roles = rolesOf(candidate.getLong("id"), withCross);
            if (!roles.isEmpty()) {
                return new Turn(candidate, roles.get(roles.size() - 1).getInt("turnoversort"));
            }
        }
        return null;
    }

    /** The roles of a turn. */
    static List<DynamicObject> rolesOfTurn(Turn turn, boolean withCross) {
        List<DynamicObject> roles = new ArrayList<>(4);
        if (turn != null) {
            for (DynamicObject role : rolesOf(turn.node.getLong("id"), withCross)) {
                if (role.getInt("turnoversort") == turn.sort) {
                    roles.add(role);
                }
            }
        }
        return roles;
    }

    /** The last processed task of the roles, or null. */
    static DynamicObject lastProcessedTask(Collection<Long> roleIds) {
        if (roleIds == null || roleIds.isEmpty()) {
            return null;
        }
        DynamicObject[] tasks = find(TASK, "updatestatustime desc", in("flowrurole", roleIds),
                eq("taskstatus", FlowRuTaskStatusEnum.PROCESSED.getCode()));
        return tasks.length == 0 ? null : tasks[0];
    }

    /**
     * Sends a process back to a turn. The open tasks of the process are closed (the sender's as
     * returned, the others as rejected), except those of the turn itself that are not sent again; the roles and nodes after the turn wait again, each
     * handler with a not-active task; the turn's roles run again with a new task per handler, or
     * only for the handlers (and roles) of the given tasks. The process runs with the turn's node
     * as its current node.
     */
    static void sendBack(long procId, Turn turn, Collection<DynamicObject> onlyTasks, Long fromTaskId, String reason) {
        Date now = new Date();
        List<DynamicObject> open = new ArrayList<>(8);
        for (DynamicObject task : find(TASK, null, eq("flowruproc", procId), in("taskstatus", OPEN))) {
            boolean inTurn = task.getLong("flowrunode") == turn.node.getLong("id")
                    && task.getInt("flowrurole.turnoversort") == turn.sort;
            if (!inTurn || onlyTasks == null || named(onlyTasks, task.getLong("flowrurole"), task.getLong("handler"))) {
                open.add(task);
            }
        }
        for (DynamicObject task : open) {
            boolean sender = fromTaskId != null && fromTaskId == task.getLong("id");
            task.set("taskstatus", (sender ? FlowRuTaskStatusEnum.RETURNED : FlowRuTaskStatusEnum.REJECTED).getCode());
            task.set("reason", reason);
            task.set("updatestatustime", now);
        }
        save(open);
        closeMessages(ids(open.toArray(new DynamicObject[0])), TODO_EXPIRED);
        DynamicObject proc = one(PROC, procId);
        int targetIndex = turn.node.getInt("index");
        for (DynamicObject node : find(NODE, "index", eq("flowruproc", procId))) {
            int index = node.getInt("index");
            if (index < targetIndex) {
                continue;
            }
            if (index > targetIndex) {
                node.set("nodestatus", FlowRuNodeStatusEnum.NOT_ACTIVE.getCode());
                save(node);
            }
            for (DynamicObject role : rolesOf(node.getLong("id"), true)) {
                int sort = role.getInt("turnoversort");
                if (index > targetIndex || sort > turn.sort) {
                    role.set("rolestatus", FlowRuRoleStatusEnum.NOT_ACTIVE.getCode());
                    save(role);
                    save(renewTasks(proc, node, role));
                } else if (sort == turn.sort && (onlyTasks == null || named(onlyTasks, role.getLong("id"), 0L))) {
                    List<DynamicObject> sent = new ArrayList<>(4);
                    for (DynamicObject task : renewTasks(proc, node, role)) {
                        if (onlyTasks == null || named(onlyTasks, role.getLong("id"), task.getLong("handler"))) {
                            sent.add(task);
                        }
                    }
                    role.set("rolestatus", (sent.isEmpty() ? FlowRuRoleStatusEnum.FINISHED : FlowRuRoleStatusEnum.RUNNING).getCode());
                    save(role);
                    send(proc, sent, true);
                }
            }
        }
        proc.set("procstatus", FlowRuProcStatusEnum.RUNNING.getCode());
        proc.set("currentnode", turn.node.getLong("id"));
        proc.set("updatestatustime", now);
        save(proc);
        DynamicObject node = one(NODE, turn.node.getLong("id"));
        node.set("nodestatus", FlowRuNodeStatusEnum.RUNNING.getCode());
        save(node);
        if (count(TASK, eq("flowrunode", node.getLong("id")), in("taskstatus", OPEN)) == 0
                && count(ROLE, eq("flowrunode", node.getLong("id")), eq("rolestatus", FlowRuRoleStatusEnum.RUNNING.getCode())) == 0
                && !openNextTurn(proc, node)) {
            finishNode(procId, node);
        }
    }

    /** Whether one of the tasks is of the role (and of the handler, unless 0). */
    private static boolean named(Collection<DynamicObject> tasks, long roleId, long handler) {
        for (DynamicObject task : tasks) {
            if (task.getLong("flowrurole") == roleId && (handler == 0L || task.getLong("handler") == handler)) {
                return true;
            }
        }
        return false;
    }

    /**
     * A not-active task for each handler of a role: the handler's existing not-active task, or a
     * new one (not saved) made from the handler's latest task, its indicators copied.
     */
    static List<DynamicObject> renewTasks(DynamicObject proc, DynamicObject node, DynamicObject role) {
        Map<Long, DynamicObject> latest = new LinkedHashMap<>(8);
        Map<Long, DynamicObject> waiting = new HashMap<>(8);
        for (DynamicObject task : find(TASK, "createtime", eq("flowrurole", role.getLong("id")))) {
            latest.put(task.getLong("handler"), task);
            if (hasStatus(task, "taskstatus", FlowRuTaskStatusEnum.NOT_ACTIVE)) {
                waiting.put(task.getLong("handler"), task);
            }
        }
        List<DynamicObject> tasks = new ArrayList<>(4);
        for (Long handler : handlersOf(role)) {
            DynamicObject task = waiting.get(handler);
            tasks.add(task != null ? task : newTask(proc, node, role, handler, FlowRuTaskStatusEnum.NOT_ACTIVE, latest.get(handler)));
        }
        return tasks;
    }

    // ------------------------------------------------------------------ to-dos and messages

    /** Adds a message of a kind for each task's handler (title: the given one, or node and process). */
    static void addMessages(DynamicObject proc, List<DynamicObject> tasks, String msgType, String title) {
        Date now = new Date();
        List<DynamicObject> messages = new ArrayList<>(tasks.size());
        for (DynamicObject task : tasks) {
            DynamicObject message = newRecord(TODO);
            message.set("receiver", task.getLong("handler"));
            message.set("rutask", task.getLong("id"));
            message.set("actevalobj", proc.getLong("actevalobj"));
            message.set("workflowtype", proc.getString("workflowtype"));
            message.set("msgtype", msgType);
            DynamicObject node = one(NODE, task.getLong("flowrunode"));
            message.set("title", title != null ? title
                    : (node == null ? "" : node.getString("name") + "：") + proc.getString("name"));
            message.set("msgstatus", MSG_TODO.equals(msgType) ? TODO_OPEN : TODO_DONE);
            message.set("createtime", now);
            message.set("modifytime", now);
            messages.add(message);
        }
        save(messages);
    }

    /** Adds a notice to a user (no task). */
    static void addNotice(long receiver, String title, String workflowType) {
        Date now = new Date();
        DynamicObject message = newRecord(TODO);
        message.set("receiver", receiver);
        message.set("workflowtype", workflowType);
        message.set("msgtype", MSG_NOTICE);
        message.set("title", title);
        message.set("msgstatus", TODO_DONE);
        message.set("createtime", now);
        message.set("modifytime", now);
        save(message);
    }

    /** Closes the open to-dos of the tasks with the given status. */
    static void closeMessages(Collection<Long> taskIds, String status) {
        if (taskIds.isEmpty()) {
            return;
        }
        DynamicObject[] messages = find(TODO, null, in("rutask", taskIds), eq("msgstatus", TODO_OPEN));
        for (DynamicObject message : messages) {
            message.set("msgstatus", status);
            message.set("modifytime", new Date());
        }
        save(messages);
    }
}
