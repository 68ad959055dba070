/*
 * Puts evaluation participants into a calibration activity, counts and removes calibration
 * participants, and moves the linked evaluation participants back to their node before
 * calibration. Removal starts with the requested participant ids and groups them by calibration
 * activity. Each participant is then placed in one of four cases by the status of its calibration
 * group detail rows: blocked, deletable, returned or not grouped. Inside one transaction the
 * service applies those changes and collects the affected evaluation participant ids in a shared
 * set, which updateEvalObjCalibInfo uses last. Entity services are created on each call, so the
 * service keeps no state apart from its constants.
 */
package kd.opmc.epa.business.domain.calibration.service;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.openapi.common.util.Pair;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.opmc.epa.business.ServiceFactory;
import kd.opmc.epa.business.domain.activity.entityservice.AssessActivityEntityService;
import kd.opmc.epa.business.domain.activitymanage.entityservice.ActivityEvaluationObjectEntityService;
import kd.opmc.epa.business.domain.calibration.entityservice.CalibActObjEntityService;
import kd.opmc.epa.business.domain.calibration.entityservice.CalibActivityEntityService;
import kd.opmc.epa.business.domain.calibration.entityservice.CalibGroupObjEntityService;
import kd.opmc.epa.business.domain.calibration.enums.CalibActObjStatusEnum;
import kd.opmc.epa.business.domain.calibration.enums.CalibGroupDataStatusEnum;
import kd.opmc.epa.common.enums.activitymanage.AssessNodeStatusEnum;
import kd.opmc.epa.common.enums.perfcalibration.CalibStatusEnum;
import kd.opmc.pbs.business.domain.assessnode.enums.NodeTabMapEnum;

public class CalibActObjDomainService {

    /**
     * Joins a calibration activity id and a participant id into one map key, so activity 100 and
     * participant 7 give "100##7".
     */
    public static final String SPLIT_FLAG = "##";

    private static final Log log = LogFactory.getLog(CalibActObjDomainService.class);

    /**
     * The instance comes from ServiceFactory rather than a constructor, so callers share whatever
     * instance the factory hands out.
     */
    public static CalibActObjDomainService getInstance() {
        return ServiceFactory.getService(CalibActObjDomainService.class);
    }

    /**
     * Saves the whole collection through the participant entity service and returns whatever that
     * service returns.
     */
    public Object[] save(DynamicObjectCollection dyns) {
        CalibActObjEntityService calibActObjEntityService = new CalibActObjEntityService();
        return calibActObjEntityService.save(dyns);
    }

    /**
     * Gives a new, unsaved participant row for the caller to fill in.
     */
    public DynamicObject generateEmptyDynamicObject() {
        CalibActObjEntityService calibActObjEntityService = new CalibActObjEntityService();
        return calibActObjEntityService.generateEmptyDynamicObject();
    }

    /**
     * 保存校准活动参与人，并变更评估参与人的评估节点和节点状态
     * @param calibactId 校准活动ID
     * @param calibActObjDyns 校准活动参与人动态加载
     * @param dyns 评估参与人
     * @param calibactivityId 校准活动ID
     * @return List<DynamicObject>
     */
    public List<DynamicObject> saveCalibActObjAndUpdateStatus(Long calibactId, DynamicObjectCollection calibActObjDyns, DynamicObject[] dyns, Long calibactivityId) {
        // 查询校准活动参与人员
        QFilter qFilter = new QFilter("calibactivity", "=", calibactivityId);
        // Only rows of this activity whose status is "10" count as already present. Their
        // evaluation participant ids decide which entries of dyns are skipped below. The query
        // uses calibactivityId, while new rows are linked to calibactId.
        qFilter.and(new QFilter("status", "=", "10"));
        CalibActObjEntityService calibActObjEntityService = new CalibActObjEntityService();
        DynamicObject[] calibActObjs = calibActObjEntityService.query("actevalobj.id", new QFilter[]{qFilter});
        // One evaluation participant id per existing row; List.contains is used below, so each
        // lookup is linear.
        List<Long> existActObjIds = Arrays.stream(calibActObjs)
                .map(data -> data.getLong("actevalobj.id")).collect(Collectors.toList());
        // These evaluation participants were already in the activity. They are handed back to the
        // caller, but they are still saved again at the end along with the others.
        List<DynamicObject> existHasEnters = Arrays.stream(dyns)
                .filter(data -> existActObjIds.contains(data.getLong("id")))
                .collect(Collectors.toList());

        // Joins an existing transaction or starts one. The finally block below closes it, and if
        // closing fails after an earlier error, that close error is added to the original as
        // suppressed.
        TXHandle tx = TX.required();
        Throwable e = null;
        try {
            // Each evaluation participant not yet in the activity gets a new participant row, and
            // its own calibration fields are changed at the same time.
            Arrays.stream(dyns).filter(data -> !existActObjIds.contains(data.getLong("id"))).forEach(data -> {
                DynamicObject obj = generateEmptyDynamicObject();
                obj.set("actevalobj", data.getLong("id"));
                obj.set("calibactivity", calibactId);
                obj.set("incalibgroup", false);
                obj.set("person", data.get("person"));
                // Every new participant must carry a loaded perffile, because its employee, admin
                // org, position relation and the perffile itself are copied from it.
                obj.set("employee", data.getDynamicObject("perffile").get("employee"));
                obj.set("perffile", data.getDynamicObject("perffile"));
                obj.set("affiliateadminorg", data.getDynamicObject("perffile").get("affiliateadminorg"));
                obj.set("empposrel", data.getDynamicObject("perffile").get("empposrel"));
                // Copies the current fsop, flop, floplevel and fsopscoresystem into the oc fields,
                // so they keep the values the person had on entering calibration.
                data.set("ocsop", data.get("fsop"));
                data.set("oclop", data.get("flop"));
                data.set("ocsoplevel", data.get("floplevel"));
                data.set("ocsopscoresystem", data.get("fsopscoresystem"));
                // The new row and the evaluation participant get fixed status and node values; the
                // values are set as literals, not through the enums used elsewhere.
                obj.set("status", "10");
                data.set("nodestatus", "20");
                data.set("assessnode", 6L);
                // The node index goes up only when the person is neither added by calibration nor
                // already in calibration, so an index of 3 is stored as "4". Without this check,
                // entering calibration again would add 1 more than once.
                if (!data.getBoolean("iscalibadd") && !data.getBoolean("incalib")) {
                    int nodeIndex = data.getInt("nodeindex");
                    data.set("nodeindex", nodeIndex + 1 + "");
                }
                data.set("incalib", "1");
                data.set("calibstatus", "20");
                // New rows go into the caller's collection, so every row the caller had already
                // put in it is saved too.
                calibActObjDyns.add(obj);
            });

            // Order of writes: participant rows, then all of dyns (both new and existing), then
            // the modifier and modify time of the calibration activity. All three are in the same
            // transaction.
            this.save(calibActObjDyns);
            ActivityEvaluationObjectEntityService activityEvaluationObjectEntityService = new ActivityEvaluationObjectEntityService();
            activityEvaluationObjectEntityService.save(dyns);
            CalibActivityEntityService calibActivityEntityService = new CalibActivityEntityService();
            DynamicObject calibActivity = calibActivityEntityService.loadSingle(calibactId);
            calibActivity.set("modifier", UserServiceHelper.getCurrentUserId());
            calibActivity.set("modifytime", new Date());
            calibActivityEntityService.saveOne(calibActivity);
            // The existing participants are returned from inside the try, so the finally still
            // closes the transaction first.
            return existHasEnters;
        } catch (Throwable e1) {
            e = e1;
            tx.markRollback();
            throw e1;
        } finally {
            // Closes the transaction on both paths. On the failure path a second error from close
            // cannot hide the first.
            if(tx != null) {
                if(e != null) {
                    try {
                        tx.close();
                    } catch(Throwable e1) {
                        e.addSuppressed(e1);
                    }
                } else {
                    tx.close();
                }
            }
        }
    }

    /**
     * 统计校准活动参与人数量
     * @param calibActivityId 校准活动ID
     * @return 校准活动参与人数量
     */
    public int countCalibActivityObj(Long calibActivityId) {
        CalibActObjEntityService calibActObjEntityService = new CalibActObjEntityService();
        return calibActObjEntityService.countCalibActivityObj(calibActivityId);
    }

    /**
     * 统计未分组校准活动参与人数量(排除已退回和在分组明细中的人员)
     * @param calibActivityId 校准活动ID
     * @return 未分组校准活动参与人数量
     */
    public int countObjNotInGroup(Long calibActivityId) {
        // 未退回
        QFilter filter = new QFilter("calibactivity", "in", calibActivityId);
        // Participants that have been returned are left out; the activity id is passed to "in" as
        // a single value.
        filter.and(new QFilter("status", "!=", CalibActObjStatusEnum.RETURNED.getValue()));
        CalibActObjEntityService calibActObjEntityService = new CalibActObjEntityService();
        // The original array is read rather than loaded objects; null entries are skipped while
        // ids are collected.
        DynamicObject[] calibActObjs = calibActObjEntityService.queryOriginalArray("id", new QFilter[]{filter});
        List<Long> calibActObjIdList = new ArrayList<>(10);
        if(calibActObjs != null) {
            for(DynamicObject actObj: calibActObjs) {
                if(actObj != null) {
                    calibActObjIdList.add(actObj.getLong("id"));
                }
            }
        }
        // Looks for group detail rows of the same activity that belong to the participants that
        // were not returned.
        QFilter groupObjFilter = new QFilter("calibactivity", "=", calibActivityId);
        groupObjFilter.and(new QFilter("calibactobj", "in", calibActObjIdList));
        // 去除被废弃的无效分组，获取该活动下有效的分组明细
        QFilter groupFilter = new QFilter("calibgroup", "is not null", null);
        // The group condition is built as "is not null AND != 0" and then joined with AND to the
        // detail filter.
        groupFilter.and(new QFilter("calibgroup", "!=", 0L));
        groupObjFilter.and(groupFilter);
        CalibGroupObjEntityService calibGroupObjEntityService = new CalibGroupObjEntityService();
        DynamicObject[] dynamicObjects = calibGroupObjEntityService.queryOriginalArray("id,calibactobj",
                new QFilter[]{groupObjFilter});
        // 已经在分组明细中的参与人
        Set<Long> inGroupSet = new HashSet<>(16);
        // A set is used, so a participant listed in several groups is counted once.
        if(dynamicObjects != null) {
            for(DynamicObject groupObj: dynamicObjects) {
                if(groupObj != null) {
                    inGroupSet.add(groupObj.getLong("calibactobj"));
                }
            }
        }
        // Number not returned minus number in a group: 10 participants not returned with 4
        // distinct ones grouped gives 6.
        return calibActObjIdList.size() - inGroupSet.size();
    }

    /**
     * 删除参与人
     * @param calibActObjIds 参与人ID
     * @return List<Map<String, String>>
     */
    public List<Map<String, String>> deleteCalibActObj(List<Long> calibActObjIds) {
        // A null or empty list gives an empty failure list, and nothing is queried.
        if(calibActObjIds == null || calibActObjIds.isEmpty()) {
            return new ArrayList<>(10);
        }
        // Only ids that resolve to stored participants end up in the map, grouped by their
        // calibration activity.
        Map<Long, List<Long>> activityActObjListMap = getActivityActObjListMap(calibActObjIds);
        QFilter calibActObjFilter = new QFilter("calibactobj", "in", calibActObjIds);
        CalibGroupObjEntityService calibGroupObjEntityService = new CalibGroupObjEntityService();
        // All group detail rows for the requested participants, across every activity, are read
        // once and then matched against each activity in the loop below.
        DynamicObject[] groupObjDys = calibGroupObjEntityService.queryOriginalArray(
                "id,actevalobj.id,calibgroup.id,calibgroup.datastatus,calibactobj.id,calibactivity.id,person.name",
                new QFilter[]{calibActObjFilter});
        // The flag for each "activity##participant" key is true if any of that participant's group
        // rows is being calibrated.
        Map<String, Boolean> calibActObjIsCalibingMap = getCalibActObjIsCalibMap(groupObjDys);
        Map<Long, Map<String, String>> failMsgMap = new HashMap<>(16);
        if(activityActObjListMap != null) {
            Collection<List<Long>> lists = activityActObjListMap.values();
            List<Long> needDelCalibActIdList = new ArrayList<>(10);
            for(List<Long> list: lists) {
                if(list != null && !list.isEmpty()) {
                    needDelCalibActIdList.addAll(list);
                }
            }
            // Localized text shown for each participant that cannot be deleted because it is being
            // calibrated.
            String fialMsg = ResManager.loadKDString("正在参与校准，不支持删除。", "CalibActObjDomainService_0", "opmc-epa-business", new Object[0]);
            // 可能被删除的校准分组明细
            List<Long> delCalibGroupObjIdList = new ArrayList<>(10);
            // 可能被删除的校准参与人
            List<Long> maybeDelCalibActObjIds = new ArrayList<>(10);
            // 状态为已完成的校准参与人
            List<Long> updateCalibActObjStatusList = new ArrayList<>(10);
            // 即将被删除的未在分组内的校准参与人
            Set<Long> needDelNoInGroupActObjSet = new HashSet<>(16);
            // Each activity is processed with its own participant list; a null key becomes 0 and a
            // null list becomes empty.
            for(Map.Entry<Long, List<Long>> entry: activityActObjListMap.entrySet()) {
                if(entry == null) {
                    continue;
                }
                // 校准活动ID
                Long calibActivity = entry.getKey() == null ? 0L : entry.getKey();
                // 参与人ID列表
                List<Long> calibActObjIdList = entry.getValue() == null ? new ArrayList<>(10) : entry.getValue();
                // Starts with every id of this activity; ids that have a detail row are taken out,
                // and the rest are deleted as participants not in any group.
                List<Long> noInGroupIdList = new ArrayList<>(10);
                noInGroupIdList.addAll(calibActObjIdList);
                if(groupObjDys != null) {
                    for(DynamicObject groupObjDy: groupObjDys) {
                        if(groupObjDy != null) {
                            long calibactivityID = groupObjDy.getLong("calibactivity.id");
                            if(calibactivityID == calibActivity) {
                                long calibActObjId = groupObjDy.getLong("calibactobj.id");
                                // remove is given a Long object, so the element is removed by
                                // value, not by index.
                                noInGroupIdList.remove(Long.valueOf(calibActObjId));
                                long calibGroupObjId = groupObjDy.getLong("id");
                                String groupStatus = groupObjDy.getString("calibgroup.datastatus");
                                if(calibActObjIsCalibingMap != null) {
                                    String key = calibactivityID + SPLIT_FLAG + calibActObjId;
                                    // A participant with any calibrating group is skipped for
                                    // every one of its groups. It gets one failure entry, keyed by
                                    // participant id, so repeated rows overwrite each other.
                                    Boolean isCalibing = calibActObjIsCalibingMap.get(key) == null ? false : calibActObjIsCalibingMap.get(key);
                                    // 校准分组状态为校准中的不支持删除
                                    if(isCalibing) {
                                        // A failure entry carries the person's name and the
                                        // message.
                                        Map<String, String> map = new HashMap<>(16);
                                        String personName = groupObjDy.getString("person.name");
                                        map.put("personName", personName);
                                        map.put("msg", fialMsg);
                                        failMsgMap.put(calibActObjId, map);
                                        continue;
                                    }
                                }
                                // The group status of a row decides the action: to be calibrated
                                // means the detail row is deleted and the participant may be
                                // deleted; completed means the participant is returned; any other
                                // status changes nothing.
                                if(CalibGroupDataStatusEnum.TO_BE_CAILB.getValue().equals(groupStatus)) {
                                    delCalibGroupObjIdList.add(calibGroupObjId);
                                    maybeDelCalibActObjIds.add(calibActObjId);
                                } else if(CalibGroupDataStatusEnum.COMPLETED.getValue().equals(groupStatus)) {
                                    // A participant with one completed group and one group waiting
                                    // for calibration lands in both lists.
                                    updateCalibActObjStatusList.add(calibActObjId);
                                }
                            }
                        }
                    }
                }
                // Participants not in any group in this activity are added to the set of
                // participants deleted directly.
                needDelNoInGroupActObjSet.addAll(noInGroupIdList);
            }
            // All changes below run in one transaction. The shared set collects the evaluation
            // participant ids that each step touches, for the final update.
            TXHandle txHandle = TX.required();
            try {
                // Returning comes first. Deleting candidate participants comes next, because it
                // checks the database for detail rows waiting for calibration, and those rows are
                // deleted right after it.
                Set<Long> delOrCompletedActEvalIdSet = new HashSet<>(16);
                // 更新状态为已完成的校准参与人为已退回
                this.updateCalibActObjReturnStatus(updateCalibActObjStatusList, delOrCompletedActEvalIdSet);
                // 删除可以删除的校准参与人
                this.delCalibActObjByCondition(maybeDelCalibActObjIds, delOrCompletedActEvalIdSet);
                // 删除校准分组明细
                QFilter delGroupObjFilter = new QFilter("id", "in", delCalibGroupObjIdList);
                // Detail rows are deleted by id; for participants that are blocked or completed,
                // no id was added.
                calibGroupObjEntityService.deleteByFilter(new QFilter[]{delGroupObjFilter});
                // 删除未在分组明细中的校准参与人
                if(needDelNoInGroupActObjSet.size() > 0) {
                    // Participants not in any group are deleted, and their evaluation participant
                    // ids are added to the set.
                    this.delCalibActObj(needDelNoInGroupActObjSet, delOrCompletedActEvalIdSet);
                }
                // Runs last, so it sees every id gathered by the steps above.
                this.updateEvalObjCalibInfo(delOrCompletedActEvalIdSet);
            } catch (Exception e) {
                // Any exception is logged, marks the transaction for rollback and is passed on to
                // the caller; the finally block closes the handle.
                log.error("deleteCalibActObj error:", e);
                txHandle.markRollback();
                throw new RuntimeException(e);
            } finally {
                txHandle.close();
            }
        }
        // One map per blocked participant, with keys personName and msg; the list is empty if
        // every participant could be handled.
        Collection<Map<String, String>> values = failMsgMap.values();
        List<Map<String, String>> failList = new ArrayList<>(10);
        failList.addAll(values);
        return failList;
    }

    /**
     * 更新绩效评估参与人的校准信息为刚进入校准时的信息
     * @param delOrCompletedActEvalIdSet 需要更新的绩效评估参与人ID
     */
    public void updateEvalObjCalibInfo(Set<Long> delOrCompletedActEvalIdSet) {
        // A null or empty set means there is nothing to restore.
        if(delOrCompletedActEvalIdSet == null || delOrCompletedActEvalIdSet.isEmpty()) {
            return;
        }
        Set<Long> noUpdateIdSet = new HashSet<>(16);
        // 除已退回以外，存在未退回的不做处理
        QFilter filter = new QFilter("actevalobj.id", "in", delOrCompletedActEvalIdSet);
        // An evaluation participant that still has a participant row in any activity that was not
        // returned stays in calibration. These ids are removed from the set the caller passed in,
        // so that set is changed.
        filter.and(new QFilter("status", "!=", CalibActObjStatusEnum.RETURNED.getValue()));
        CalibActObjEntityService calibActObjEntityService = new CalibActObjEntityService();
        DynamicObject[] actObjs = calibActObjEntityService.query("actevalobj.id", new QFilter[]{filter});
        if(actObjs != null) {
            for(DynamicObject actObj: actObjs) {
                if(actObj != null) {
                    noUpdateIdSet.add(actObj.getLong("actevalobj.id"));
                }
            }
        }
        // If every id is still in use elsewhere, the method stops before querying.
        delOrCompletedActEvalIdSet.removeAll(noUpdateIdSet);
        if(delOrCompletedActEvalIdSet.isEmpty()) {
            return;
        }
        QFilter actFilter = new QFilter("id", "in", delOrCompletedActEvalIdSet);
        ActivityEvaluationObjectEntityService activityEvaluationObjectEntityService = new ActivityEvaluationObjectEntityService();
        // Loads the fields that are reset below, plus the activity, which is used to find the
        // previous node.
        DynamicObject[] dynamicObjects = activityEvaluationObjectEntityService.query("id,incalib,calibstatus,activity,iscalibadd,assessnode,nodestatus,nodeindex",
                new QFilter[]{actFilter});
        // Each evaluation activity is read once, however many participants belong to it.
        Set<Long> activityIds = Arrays.stream(dynamicObjects).map(dy -> dy.getLong("activity.id"))
                .collect(Collectors.toSet());
        // 评估活动ID对应的上一节点ID和节点序号
        Pair<Map<Long, Long>, Map<Long, Integer>> lastNodeIdAndIndexMap = getLastNodeIdAndIndexMap(activityIds, NodeTabMapEnum.PERF_CALIBRATION.getNodeId());
        // 评估活动ID对应的上一节点ID
        Map<Long, Long> lastNodeIdMap = lastNodeIdAndIndexMap.getKey();
        // 评估活动ID对应的上一节点序号
        Map<Long, Integer> lastNodeIndexMap = lastNodeIdAndIndexMap.getValue();
        // Each evaluation participant leaves calibration and its calibration status goes back to
        // waiting for calibration.
        for(DynamicObject object: dynamicObjects) {
            if(object != null) {
                object.set("incalib", false);
                object.set("calibstatus", CalibStatusEnum.TOBE_CALIBRAT.getCode());
                boolean iscalibadd = object.getBoolean("iscalibadd");
                // Participants added by calibration stay on the calibration node with calibrating
                // status; all others go back to the node before calibration.
                if(iscalibadd) {
                    object.set("assessnode", NodeTabMapEnum.PERF_CALIBRATION.getNodeId());
                    object.set("nodestatus", AssessNodeStatusEnum.CALIBRATING.getStatus());
                } else {
                    // The previous node and its index come from the map built from the activity's
                    // time plan. The node status is taken from
                    // AssessNodeStatusEnum.getLastNodeStatus for that node.
                    Long pkValue = object.getLong("activity.id");
                    Long nodeId = lastNodeIdMap.get(pkValue);
                    AssessNodeStatusEnum statusEnum = AssessNodeStatusEnum.getLastNodeStatus(nodeId);
                    object.set("assessnode", nodeId);
                    object.set("nodestatus", statusEnum.getStatus());
                    // With a plan of A, B, calibration, the calibration entry is at position 2, so
                    // the node becomes B and the index becomes 2. This reverses the increment made
                    // when the person entered calibration.
                    object.set("nodeindex", lastNodeIndexMap.get(pkValue));
                }
            }
        }
        // All restored evaluation participants are saved together.
        activityEvaluationObjectEntityService.save(dynamicObjects);
    }

    /**
     * 获取当前节点在时间计划中的上一节点的ID和序号
     * @param activityIds 评估活动ID
     * @param nodeId 当前节点的ID
     * @return Pair<Map<Long, Long>, Map<Long, Integer>> first key:activityId, value:nodeId; second key:activityId, value:nodeIndex
     */
    public Pair<Map<Long, Long>, Map<Long, Integer>> getLastNodeIdAndIndexMap(Set<Long> activityIds, Long nodeId) {
        // Loads the given evaluation activities with their time plan entries.
        AssessActivityEntityService assessActivityEntityService = new AssessActivityEntityService();
        DynamicObject[] activitys = assessActivityEntityService.queryByIds(new ArrayList<>(activityIds));
        Map<Long, Long> lastNodeIdMap = new HashMap<>(16);
        Map<Long, Integer> lastNodeIndexMap = new HashMap<>(16);
        for(DynamicObject activity: activitys) {
            DynamicObjectCollection timePlanEntry = activity.getDynamicObjectCollection("timeplanentry");
            // Finds the time plan entry whose activity id equals nodeId; the Long is unboxed, so
            // the comparison is by value.
            DynamicObject node = (DynamicObject)timePlanEntry.stream()
                    .filter(dy -> dy.getDynamicObject("activity").getLong("id") == nodeId).findAny().orElse(null);
            // indexOf(null) gives -1 when the node is missing from the plan.
            int seq = timePlanEntry.indexOf(node);
            // Only an activity whose node has an entry before it gets a value; if the node is
            // first or missing, the activity is left out of both maps.
            if(seq >= 1) {
                // The previous entry's activity id becomes the node to return to. Its index is
                // seq, which is that entry's 1-based position.
                long lastNodeId = ((DynamicObject) timePlanEntry.get(seq - 1)).getDynamicObject("activity").getLong("id");
                lastNodeIdMap.put(activity.getLong("id"), lastNodeId);
                lastNodeIndexMap.put(activity.getLong("id"), seq);
            }
        }
        // The first map is activity id to previous node id, and the second is activity id to that
        // index.
        return new Pair<>(lastNodeIdMap, lastNodeIndexMap);
    }

    /**
     * 根据条件{校准分组状态为待校准和校准参与人ID}删除校准活动可以删除的校准参与人，
     * 并回填delOrCompletedActEvalIdSet为需要更新的绩效评估参与人ID
     * @param maybeDelCalibActObjIds 可以删除的校准活动参与人ID
     * @param delOrCompletedActEvalIdSet 需要更新的绩效评估参与人ID
     */
    private void delCalibActObjByCondition(List<Long> maybeDelCalibActObjIds, Set<Long> delOrCompletedActEvalIdSet) {
        // An empty list does nothing and leaves the shared set unchanged.
        if(!maybeDelCalibActObjIds.isEmpty()) {
            QFilter filter = new QFilter("calibactobj", "in", maybeDelCalibActObjIds);
            // The database is checked again, and only participants that still have a detail row
            // waiting for calibration are deleted.
            filter.and(new QFilter("calibgroup.datastatus", "=", CalibGroupDataStatusEnum.TO_BE_CAILB.getValue()));
            CalibGroupObjEntityService calibGroupObjEntityService = new CalibGroupObjEntityService();
            DynamicObject[] groupObjs = calibGroupObjEntityService.query("calibactobj.id,calibgroup.datastatus",
                    new QFilter[]{filter});
            if(groupObjs != null) {
                List<Long> delCalibActIdList = new ArrayList<>(10);
                for(DynamicObject groupObj: groupObjs) {
                    if(groupObj != null) {
                        delCalibActIdList.add(groupObj.getLong("calibactobj.id"));
                    }
                }
                // A set removes duplicates when a participant has several such detail rows.
                if(!delCalibActIdList.isEmpty()) {
                    Set<Long> delIdSet = new HashSet<>(16);
                    delIdSet.addAll(delCalibActIdList);
                    this.delCalibActObj(delIdSet, delOrCompletedActEvalIdSet);
                }
            }
        }
    }

    /**
     * 删除校准活动对象，并回填需要更新的校准对象ID集合delOrCompletedActEvalIdSet
     * @param needDeActObjIdSet 被删除的校准活动对象
     * @param delOrCompletedActEvalIdSet 需要更新的校准对象ID集合
     */
    public void delCalibActObj(Set<Long> needDeActObjIdSet, Set<Long> delOrCompletedActEvalIdSet) {
        // A null or empty set returns at once and adds nothing.
        if(needDeActObjIdSet == null || needDeActObjIdSet.isEmpty()) {
            return;
        }
        // One filter serves both reading the evaluation participant links and deleting the rows.
        QFilter deleteActObjFilter = new QFilter("id", "in", needDeActObjIdSet);
        CalibActObjEntityService calibActObjEntityService = new CalibActObjEntityService();
        // The links are read before deleting, because the deleted rows can no longer be queried
        // for them.
        DynamicObject[] waidDelObjs = calibActObjEntityService.query("actevalobj.id", new QFilter[]{deleteActObjFilter});
        if(waidDelObjs != null) {
            for(DynamicObject waidDelObj: waidDelObjs) {
                if(waidDelObj != null) {
                    delOrCompletedActEvalIdSet.add(waidDelObj.getLong("actevalobj.id"));
                }
            }
        }
        // Deletes every participant row whose id is in the set.
        calibActObjEntityService.deleteByFilter(new QFilter[]{deleteActObjFilter});
    }

    /**
     * 将状态为已完成的校准参与人退回
     * @param updateCalibActObjStatusList 待更新的校准参与人
     * @param delOrCompletedActEvalIdSet 需要删除或更新的绩效评估参与人ID
     */
    private void updateCalibActObjReturnStatus(List<Long> updateCalibActObjStatusList,
                                               Set<Long> delOrCompletedActEvalIdSet) {
        // Loads the participants to return, with their evaluation link and activity.
        QFilter updateObjFilter = new QFilter("id", "in", updateCalibActObjStatusList);
        CalibActObjEntityService calibActObjEntityService = new CalibActObjEntityService();
        DynamicObject[] actObjDys = calibActObjEntityService.query("id,actevalobj.id,status,modifytime,modifier,calibactivity.id",
                new QFilter[]{updateObjFilter});
        if(actObjDys != null) {
            Date date = new Date();
            long currentUserId = UserServiceHelper.getCurrentUserId();
            for(DynamicObject actObjDy: actObjDys) {
                if(actObjDy != null) {
                    // 此处已需更新的EvalObj
                    delOrCompletedActEvalIdSet.add(actObjDy.getLong("actevalobj.id"));
                    // Every row in this call is marked returned and gets the same time and current
                    // user as modifier.
                    actObjDy.set("status", CalibActObjStatusEnum.RETURNED.getValue());
                    actObjDy.set("modifytime", date);
                    actObjDy.set("modifier", currentUserId);
                }
            }
        }
        // The modify info of the owning calibration activities is updated before the participant
        // rows are written. The id list can hold the same activity more than once.
        if(actObjDys != null && actObjDys.length > 0) {
            List<Long> calibActIdList = new ArrayList<>(10);
            for(DynamicObject actObjDy: actObjDys) {
                if(actObjDy != null) {
                    calibActIdList.add(actObjDy.getLong("calibactivity.id"));
                }
            }
            CalibActivityEntityService calibActivityEntityService = new CalibActivityEntityService();
            // Updates modify info for the activities collected above.
            calibActivityEntityService.updateCalibActModifyInfo(calibActIdList);
            calibActObjEntityService.update(actObjDys);
        }
    }

    /**
     * 判断校准参与人在校准明细中状态为校准中的map
     * @param groupObjDys 校准分组明细信息
     * @return Map<String, Boolean> key:calibactivityID##calibactobjid value:isGroupCalibing true--校准中
     */
    public Map<String, Boolean> getCalibActObjIsCalibMap(DynamicObject[] groupObjDys) {
        // Builds a map from "activity##participant" key to whether any of its group rows is being
        // calibrated.
        Map<String, Boolean> calibActObjIsCalibMap = new HashMap<>(16);
        if(groupObjDys != null) {
            for(DynamicObject groupObjDy: groupObjDys) {
                if(groupObjDy != null) {
                    long calibActivityId = groupObjDy.getLong("calibactivity.id");
                    long calibActObjId = groupObjDy.getLong("calibactobj.id");
                    String key = calibActivityId + SPLIT_FLAG + calibActObjId;
                    // Once a key is true it is never set back to false; rows with statuses
                    // "waiting" then "calibrating" for 100##7 give true.
                    Boolean isGroupCalibing = calibActObjIsCalibMap.get(key) == null ? false : calibActObjIsCalibMap.get(key);
                    // Rows that are not calibrating still store false, so every participant that
                    // has a row gets a key.
                    if(!isGroupCalibing) {
                        String groupStatus = groupObjDy.getString("calibgroup.datastatus");
                        if(CalibGroupDataStatusEnum.CALIBING.getValue().equals(groupStatus)) {
                            isGroupCalibing = true;
                        }
                        calibActObjIsCalibMap.put(key, isGroupCalibing);
                    }
                }
            }
        }
        return calibActObjIsCalibMap;
    }

    /**
     * 获取校准活动id->校准活动参与人ID列表的map
     * @param calibActObjIds 校准参与人ID
     * @return Map<Long, List<Long>> key:校准活动ID value:校准参与人ID列表
     */
    public Map<Long, List<Long>> getActivityActObjListMap(List<Long> calibActObjIds) {
        // Groups participant ids by their calibration activity id, in the order they were queried.
        Map<Long, List<Long>> activityActObjListMap = new HashMap<>(16);
        QFilter actObjFilter = new QFilter("id", "in", calibActObjIds);
        CalibActObjEntityService calibActObjEntityService = new CalibActObjEntityService();
        // Ids that match no stored participant are left out of the result.
        DynamicObject[] calibActObjs = calibActObjEntityService.query("id,calibactivity.id,incalibgroup",
                new QFilter[]{actObjFilter});
        if(calibActObjs != null) {
            for(DynamicObject calibActObj: calibActObjs) {
                if(calibActObj != null) {
                    long activityID = calibActObj.getLong("calibactivity.id");
                    // A list is created the first time an activity is seen and reused after that.
                    List<Long> actObjList = activityActObjListMap.get(activityID) == null ?
                            new ArrayList<>(10) : activityActObjListMap.get(activityID);
                    actObjList.add(calibActObj.getLong("id"));
                    activityActObjListMap.put(activityID, actObjList);
                }
            }
        }
        return activityActObjListMap;
    }

    /**
     * 根据校准参与人ID查询参与人名称
     * @param calibActObjIds 校准参与人ID
     * @return 校准参与人(id,person.name)
     */
    public DynamicObject[] queryPersonName(List<Long> calibActObjIds) {
        // Reads only the id and the person's name of the given participants, as an original array.
        QFilter filter = new QFilter("id", "in", calibActObjIds);
        CalibActObjEntityService calibActObjEntityService = new CalibActObjEntityService();
        return calibActObjEntityService.queryOriginalArray("id,person.name",
                new QFilter[]{filter});
    }

    /**
     * 根据校准活动ID列表统计各活动的参与人数量
     * @param calibActivityId 校准活动ID列表
     * @return key:校准活动 value:参与人数量
     */
    public Map<Object, Long> getCountByActivityId(List<Object> calibActivityId) {
        CalibActObjEntityService calibActObjEntityService = new CalibActObjEntityService();
        // Fetches the participant rows for the given activities through the entity service.
        DynamicObject[] objects = calibActObjEntityService.queryByActivityId(calibActivityId, true);
        // Counts rows for each value of calibactivity; an activity with no rows has no entry at
        // all.
        return Arrays.stream(objects).collect(Collectors.groupingBy(dy -> dy.get("calibactivity"), Collectors.counting()));
    }

    /**
     * 根据评估对象id删除校准参与人以及校准分组明细
     * @param actEvalIdList 评估对象ID列表
     */
    public void delActObjAndGroupObjByEvalObjId(List<Long> actEvalIdList) {
        // A null or empty list deletes nothing.
        if(actEvalIdList == null || actEvalIdList.isEmpty()) {
            return;
        }
        // Both deletes run in one transaction; on error it is logged and marked for rollback, and
        // the exception is not passed to the caller.
        TXHandle txHandle = TX.required();
        try {

            // 删除校准分组明细绩效评估参与人信息
            QFilter groupObjFilter = new QFilter("actevalobj.id", "in", actEvalIdList);
            // Group detail rows of these evaluation participants are removed before the
            // participant rows themselves.
            CalibGroupObjEntityService calibGroupObjEntityService = new CalibGroupObjEntityService();
            calibGroupObjEntityService.deleteByFilter(new QFilter[]{groupObjFilter});
            // 删除校准参与人员绩效评估参与人信息
            QFilter actObjFilter = new QFilter("actevalobj.id", "in", actEvalIdList);
            // Then every calibration participant linked to those evaluation participants is
            // deleted, in any activity.
            CalibActObjEntityService calibActObjEntityService = new CalibActObjEntityService();
            calibActObjEntityService.deleteByFilter(new QFilter[]{actObjFilter});
        } catch (Exception e) {
            // Logs the failure with its stack trace before the rollback.
            log.error("delActObjAndGroupObjByEvalObjId error:", e);
            txHandle.markRollback();
        } finally {
            txHandle.close();
        }
    }

    /**
     * 根据分组ID获取校准活动信息
     * @param calibObjId 分组ID
     * @return 校准活动信息
     */
    public DynamicObject[] getCalibActByGroupId(Long calibObjId) {
        // Passes the id straight to the group detail entity service and returns its result
        // unchanged.
        CalibGroupObjEntityService calibGroupObjEntityService = new CalibGroupObjEntityService();
        return  calibGroupObjEntityService.getCalibActByGroupId(calibObjId);
    }
}
