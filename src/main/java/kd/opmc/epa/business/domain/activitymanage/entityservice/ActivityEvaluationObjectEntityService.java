/*
 * Reads the activity evaluation object entity "epa_actevalobj" for an assessment activity: single
 * and batch lookups by id, lists by activity, counts and existence checks. Every method builds
 * QFilter conditions and passes them to the query, load, count or isExists methods inherited from
 * OpmcEntityService. Those methods reach the entity through the shared static helper that
 * getServiceHelper returns. Several filters repeat the same conditions: objects whose assessstaus
 * is Exited are left out, and node-specific conditions match on node status, assessnode and
 * nodeindex together. The class keeps no state between calls, so methods may be called in any
 * order.
 */
package kd.opmc.epa.business.domain.activitymanage.entityservice;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRArrayUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.opmc.epa.business.ServiceFactory;
import kd.opmc.epa.business.domain.activitymanage.enums.AssessStausEnum;
import kd.opmc.epa.business.domain.activitymanage.enums.ProcessManageApEnum;
import kd.opmc.epa.common.constants.PassNodeConstants;
import kd.opmc.epa.common.enums.activitymanage.AssessNodeStatusEnum;
import kd.opmc.epa.common.enums.activitymanage.AssessStatusEnum;
import kd.opmc.pbs.business.domain.OpmcEntityService;
import kd.sdk.annotation.SdkDeprecated;

/**
 * <p>
 * 考核活动-考核对象表-基础数据访问接口
 * </p>
 */
public class ActivityEvaluationObjectEntityService extends OpmcEntityService {
	
	/**
	 * One helper bound to "epa_actevalobj" is shared by every instance and thread;
	 * getServiceHelper hands it to the inherited data-access methods.
	 */
	private static final HRBaseServiceHelper HELPER = new HRBaseServiceHelper("epa_actevalobj");

	@SdkDeprecated
	public static ActivityEvaluationObjectEntityService getInstance() {
		// Returns the instance registered with ServiceFactory for this class, not a new object on
		// each call.
		return ServiceFactory.getService(ActivityEvaluationObjectEntityService.class);
	}
	
	@Override
	protected HRBaseServiceHelper getServiceHelper() {
		return HELPER;
	}
	
	/**
	 * 根据考核对象ID查询考核对象信息
	 *
	 * @param actevalobjId 考核对象ID
	 */
	public DynamicObject queryActivityEvaluationObjectById(final Long actevalobjId) {
		return this.loadSingle(actevalobjId);
	}
	
	/**
	 * 统计考核活动考核对象表数量
	 *
	 * @param filters 考核对象筛选范围
	 */
	public int count(final QFilter[] filters) {
		// The one-argument count used further down delegates here, so every count goes against
		// "epa_actevalobj" with the given filters.
		return this.count("epa_actevalobj", filters);
	}
	
	/**
	 * 根据考核活动标识查询考核对象表
	 *
	 * @param selectFields 查询字段
	 * @param activityId 考核活动标识
	 */
	public DynamicObject[] queryActivityEvaluationObjectActivityId(String selectFields, Long activityId) {
		// A null or empty activity id returns an empty array without querying, so callers never
		// receive null.
		if (ObjectUtils.isEmpty(activityId)) {
			return new DynamicObject[0];
		}
		// A null or empty field list falls back to "id", so the query always selects at least the
		// primary key.
		if( HRStringUtils.isEmpty(selectFields)) {
			selectFields = "id";
		}
		return this.query(selectFields, new QFilter[] { new QFilter("activity.id", "=", activityId)});
	}
	
	/**
	 * 根据考核对象标识查询考核对象表
	 *
	 * @param selectFields 查询字段
	 * @param ids 考核对象标识列表
	 */
	public DynamicObject[] queryActivityEvaluationObjectById(String selectFields, List<Long> ids) {
		// An empty or null id list returns an empty array, avoiding an "in" filter with no values.
		if (ObjectUtils.isEmpty(ids)) {
			return new DynamicObject[0];
		}
		if( HRStringUtils.isEmpty(selectFields)) {
			selectFields = "id";
		}
		return this.query(selectFields, new QFilter[] { new QFilter("id", "in", ids)});
	}

	public DynamicObject [] listActObjStatusByActivityIds(List<Long> activityIds){
		// There is no guard for a null or empty list here. Only activity id and status are
		// selected, and Exited objects are excluded, so callers see the live objects of each
		// activity.
		QFilter qFilter =  new QFilter("activity.id", "in", activityIds).and("assessstaus", "!=", AssessStausEnum.Exited.getStatus());
		return queryOriginalArray("activity.id, assessstaus",new QFilter[]{qFilter});
	}

	/**
	 * 根据活动标识，获取考核对象，排除已退出的对象
	 * @param activityId
	 * @return
	 */
	public DynamicObject [] queryListByActIdExceptExit(Long activityId){
		String selectFields = "id, assessstaus, nodeindex, assessnode, nodestatus";
		QFilter filter = new QFilter("activity", "=", activityId);
		QFilter statusFilter = new QFilter("assessstaus", "!=", AssessStausEnum.Exited.getStatus());
		// The two array elements both apply: objects of the activity whose status is not Exited.
		return queryOriginalArray(selectFields, new QFilter []{filter, statusFilter});
	}

	/**
	 * 根据活动标识，获取考核对象
	 * @param activityId
	 * @return
	 */
	public DynamicObject [] queryListByActId(Long activityId){
		// Unlike queryListByActIdExceptExit, no status filter is applied, so Exited objects are
		// included. ressyncstatus and iscurperiod are selected as well.
		String selectFields = "id, assessstaus, nodeindex, assessnode, nodestatus, ressyncstatus, iscurperiod";
		QFilter filter = new QFilter("activity", "=", activityId);
		return queryOriginalArray(selectFields, new QFilter []{filter});
	}
	
	/**
	 * 根据活动标识，获取考核对象
	 * @param activityId
	 * @return
	 */
	public DynamicObject [] queryNodeStatusByActId(Long activityId, Integer nodeIndex){
		String selectFields = "id, assessstaus, nodeindex, assessnode, nodestatus";
		List<Integer> nodeIndexList=new ArrayList<>(2);
		nodeIndexList.add(nodeIndex);
		// Matches objects at the given node and at the one before it. For example, nodeIndex 3
		// gives [3, 2] and nodeIndex 1 gives [1], since no index 0 is added. nodeIndex is unboxed
		// here, so it must not be null.
		if(nodeIndex>1) {
			nodeIndex=nodeIndex-1;
			nodeIndexList.add(nodeIndex);
		}
		// Only objects still in progress (HAVE_IN_HAND) count. Exited or completed objects on
		// these nodes are not returned.
		QFilter filter = new QFilter("activity", "=", activityId)
				.and("assessstaus", "=", AssessStausEnum.HAVE_IN_HAND.getStatus())
				.and("nodeindex", "in", nodeIndexList);

		return queryOriginalArray(selectFields, new QFilter []{filter});
	}
	
	/**
	 * 查询是否存在评估流程
	 * @param activityId 活动ID
	 * @param groupId 指标组ID
	 * @param flowId 评估流程ID
	 * @return 是否存在
	 */
	public boolean queryAssFlowExistsByActivityId(Long activityId,Long groupId, Long flowId) {
		QFilter qFilter = new QFilter("activity.id", "=", activityId)
				.and("assgroup.id", "=", groupId)
				.and("evalflow", "=", flowId);
		// True if any object of the activity in this indicator group uses the given evaluation
		// flow.
		return this.isExists(new QFilter[] { qFilter });
	}

	/**
	 * 查询是否存在评估指标组对象
	 * @param activityId 活动ID
	 * @param groupId 指标组ID
	 * @return 是否存在
	 */
	public boolean queryAssGroupEvaObjExistsByActivityId(Long activityId,Long groupId) {
		QFilter qFilter = new QFilter("activity.id", "=", activityId)
				.and("assgroup.id", "=", groupId);
		// Same as the flow check without the flow condition: true if any object of the activity is
		// in the group.
		return this.isExists(new QFilter[] { qFilter });
	}

	/**
	 * 查找进度最大的节点状态
	 * @param activityId 活动标识
	 * @param nodeIndexs 节点状态
	 * @return
	 */
	public Integer queryMaxProgressNodeStatusByActId(Long activityId, List<Integer> nodeIndexs) {
		// 存在存在「评估已完成」，直接返回最大的即可
		boolean exists = isExists(new QFilter("activity", "=", activityId)
				.and("assessstaus", "=", AssessStausEnum.COMPLETED.getStatus()));
		if (exists) {
			// Shortcut: if any object of the activity is COMPLETED, the largest index in the
			// caller's list is returned without reading node indexes. For example, [1, 2, 3] gives
			// 3. Collections.max throws on an empty list, so nodeIndexs must not be empty.
			return Collections.<Integer>max(nodeIndexs);
		}
		QFilter filter = new QFilter("activity", "=", activityId)
				.and("assessstaus", "=", AssessStausEnum.HAVE_IN_HAND.getStatus())
				.and("nodeindex", "in", nodeIndexs);

		// Otherwise only in-progress objects on the listed nodes are read, sorted by nodeindex
		// descending. With objects on nodes 1 and 2, the first row holds 2.
		DynamicObject[] queryOriginalArray = queryOriginalArray("nodeindex", new QFilter [] {filter}, " nodeindex desc ");
		// 已做降序排序，取第一个即可
		if (HRArrayUtils.isNotEmpty(queryOriginalArray)) {
			return queryOriginalArray[0].getInt("nodeindex");
		}

		// Null means no object is completed and no in-progress object sits on any listed node.
		// Callers must handle it before unboxing.
		return null;
	}

	/**
	 * 判断是否存在还有未完成的考核对象
	 * @param activityId
	 * @return
	 */
	public boolean isExistsInProgress(Long activityId) {
		// JOINED and HAVE_IN_HAND are treated as unfinished. Objects in any other status, such as
		// completed or exited, do not make this true.
		List<String> inProgressStatus = new ArrayList<>(2);
		inProgressStatus.add(AssessStausEnum.JOINED.getStatus());
		inProgressStatus.add(AssessStausEnum.HAVE_IN_HAND.getStatus());
		QFilter filter = new QFilter("activity", "=", activityId)
				.and("assessstaus", "in", inProgressStatus);
		return isExists(new QFilter [] {filter});
	}

	/**
	 * 是否存在考核对象
	 * @param activityId
	 * @return
	 */
	public boolean isExistsEvalObj(Long activityId) {
		QFilter filter = new QFilter("activity", "=", activityId);
		QFilter exitedFilter = new QFilter("assessstaus", "!=", AssessStausEnum.Exited.getStatus());
		// Exited objects are ignored, so an activity whose objects have all exited reports false.
		return isExists(new QFilter [] {filter, exitedFilter});
	}
	
	/**
	 * 根据活动和责任中心查询是否存在评估对象
	 * @param actIds 评估活动标识
	 * @param orgIds 责任中心标识
	 * @return 评估对象是否存在
	 */
	public boolean queryExistsByActAndOrg(Set<Long> actIds, Set<Long> orgIds) {
		QFilter filter = new QFilter("activity", "in", actIds)
				.and("affiliateadminorg", "in", orgIds);
		// True if any object of any listed activity belongs to any listed responsible
		// organization. The sets are used as "in" values.
		return isExists(filter);
	}
	
	/**
	 * 查询待完成评估的对象
	 * @param pkId
	 * @return
	 */
	public DynamicObject queryObjForCompleteEval(Long pkId) {
		final String selectPro = "assessnode"
				+ ", nodestatus"
				+ ", assessstaus"
				+ ", nodeindex"
				+ ", activity.timeplanentry"
				+ ", modifier"
				+ ", modifytime"
				+ ", completetime"
				+ ", perffile.sourcevid"
				+ ", perffilev"
				+ ", evalfinishtype";
		// Loads one object by primary key with only the node, status, time-plan, file-version and
		// finish-type fields that completing an evaluation reads.
		return this.queryOne(selectPro, pkId);
	}
	
	/**
	 * 为过程结果计算获取活动考核对象信息
	 * @param pkId ID
	 * @return 活动考核对象信息
	 */
	public DynamicObject queryForCalcProcResult(Long pkId) {
		final String selectPro = "atcs"
		+ ", atcl"
		+ ", soat"
		+ ", leveloat"
		+ ", soatsource"
		+ ", soac"
		+ ", loac"
		+ ", sop"
		+ ", lop"
		+ ", sopsource"
		+ ", fsop"
		+ ", flop"
		+ ", fsopsource"
		+ ", modifier"
		+ ", modifytime"
		+ ", areaentry.areareg"
		+ ", areaentry.areains"
		+ ", activity.assessform"
		+ ", evalflowins"
		+ ", assessyear"
		+ ", assessperiod"
		+ ", activity"
		+ ", perforg"
		+ ", evalfinishtype"
		+ ",fsopscoresystem"
		+ ",floplevel";
		// Loads one object with the score and level fields and their sources, plus area entries,
		// assessment form, flow instance and period, as used to calculate the process result.
		return this.queryOne(selectPro, pkId);
	}
	
	/**
	 * 为节点结果计算获取活动考核对象信息
	 * @param pkId ID
	 * @return 活动考核对象信息
	 */
	public DynamicObject queryForCalcNodeResult(Long pkId) {
		final String selectPro = "activity.assessform"//评估形式
		+ ", areaentry.areareg"
		+ ", areaentry.areains"
		+ ", evalflowins"
		+ ", assessyear"
		+ ", assessperiod"
		+ ", activity"
		+ ", perforg";
		// Loads a reduced set: the area entries, flow instance, period, activity and organization
		// needed to calculate a node result, without the score fields.
		return this.queryOne(selectPro, pkId);
	}
	
	/**
	 * 根据活动ID查询活动考核对象信息
	 * @param activityId 活动ID
	 * @return 活动考核对象信息
	 */
	public DynamicObject[] queryEvaObjByActivityId(Long activityId) {
		final String selectFields = "id"
				+", perffile"
				+",assessstaus";
		QFilter filter = new QFilter("activity", "=", activityId);
		// Includes Exited objects, because only the activity condition is applied.
		return this.query(selectFields, new QFilter[]{filter});
	}
	/**
	 * 根据标识数组查询活动考核对象
	 * @param primaryKeyValues 标识数组
	 * @return 活动考核对象
	 */
	public DynamicObject[] queryByPkValues(Object[] primaryKeyValues) {
		final String selectFields = "id"
				+", assessstaus"
				+", assgroup"
				+", modifytime "      //修改时间
				+", modifier"      //修改人
				+", evalflow"
				+", nodeindex"
				+", assessnode"
				+ ", nodestatus"
				+ ", person.number"
				+ ", person.name"
				+ ", evalflowins"
				+ ", activity"
				+ ", ressyncstatus"
				+ ", evalfinishtype";
		QFilter filter = new QFilter("id", "in", primaryKeyValues);
		// Projects the status, flow, node and person fields of each object; ids with no matching
		// row are simply absent from the result.
		return this.query(selectFields, new QFilter[]{filter});
	}

	/**
	 * 根据标识数组查询活动考核对象
	 * @param primaryKeyValues 标识数组
	 * @return 活动考核对象
	 */
	public DynamicObject[] queryAllFieldsByPkValues(Object[] primaryKeyValues) {
		QFilter filter = new QFilter("id", "in", primaryKeyValues);
		// Loads the complete objects rather than a projected field list, for callers that need
		// every field.
		return this.loadDynamicObjectArray(new QFilter[]{filter});
	}

	/**
	 * 根据标识数组查询计算所需参数
	 * @param primaryKeyValues 标识数组
	 * @return 评估对象区域信息
	 */
	public DynamicObject[] queryAreaByPkValues(Object[] primaryKeyValues) {
		final String selectFields = "id"
				+", activity"
				+", employee "
				+", person"
				+",perffile"
				+", empposrel "
				+", areaentry.seq"
				+", areaentry.areareg"
				+", areaentry.areains"
				+", areaentry.areaconf";
		QFilter filter = new QFilter("id", "in", primaryKeyValues);
		// Selects the area entry rows with their seq, so each object comes back with its area
		// configuration alongside its employee, person and file.
		return this.query(selectFields, new QFilter[]{filter});
	}

	/**
	 * 根据标识数组查询考核对象所属考核活动
	 * @return
	 */
	public DynamicObject[] queryActiviByPk(Object[] primaryKeyValues) {
		final String selectFields = "id"
				+",activity";

		QFilter filter = new QFilter("id", "in", primaryKeyValues);
		// Returns only the id and owning activity of each object, so callers can map objects to
		// activities.
		return this.query(selectFields, new QFilter[]{filter});
	}
	
	/**
	 * 查询考核完成考核对象个数
	 * @param activityId
	 * @return
	 */
	public int queryAssessCompleteCountByActId(Long activityId) {
		QFilter qFilter = new QFilter("activity", "=", activityId)
				.and("assessstaus", "=", AssessStausEnum.COMPLETED.getStatus());
		// Counts only objects of the activity whose overall status is COMPLETED.
		return this.count("epa_actevalobj", new QFilter[] {qFilter});
	}
	
	/**
	 * 根据指定活动节点查询评估中或评估结束的对象数量
	 * @param activityId
	 * @param nodeId
	 * @param nodeStatus
	 * @return
	 */
	public int queryAssHaveInHandOrCompleteCountByActId(Long activityId, Long nodeId, Set<String> nodeStatus) {
		QFilter qFilter = new QFilter("activity", "=", activityId)
				.and("nodestatus", "in", nodeStatus)
				.and("assessnode", "=", nodeId);
		// Counts objects of the activity on node nodeId whose node status is one of the given
		// statuses. The caller chooses which statuses, such as in-progress and completed, are
		// counted.
		return this.count("epa_actevalobj", new QFilter[]{qFilter});
	}
	
	/**
	 * 查询待进入指定节点的评估对象信息
	 * @param activityId 考核活动ID
	 * @param nodeIndex 节点索引
	 * @param nodeId  节点ID
	 * @param nodeStatus 节点状态 
	 * @return
	 */
	public DynamicObject[] queryToBeEvalObjs(Long activityId, int nodeIndex, Long nodeId, String nodeStatus ){
		QFilter qFilter = new QFilter("activity","=", activityId);
		// A null nodeStatus drops the status condition, so all objects on the node and index are
		// returned whatever their node status.
		if(null != nodeStatus){
			qFilter.and("nodestatus","=", nodeStatus);
		}
		// Both node id and node index must match, so an object on the same node at another
		// position in the flow is not returned.
		qFilter.and("assessnode","=", nodeId)
				.and("nodeindex","=", nodeIndex);
		return this.query("id, "
				+ "evalflow, "
				+ "perffile, "
				+ "person, "
				+ "empposrel.position, "
				+ "affiliateadminorg, " //责任中心
				+ "empposrel.company,"
				+ "evalflowins",
				new QFilter[] {qFilter});
	}

	/**
	 * 通过ID集合，查出对应责任中心
	 * @param actevalobjIdList
	 * @return
	 */
	public DynamicObject[] queryPerffilevOrgIdById(List<Long> actevalobjIdList){
		// Returns each object's id with the id of the admin org on its performance file.
		return query("id,perffile.adminorg.id", new QFilter("id", "in", actevalobjIdList).toArray());
	}

	public DynamicObject[] queryFormulatingObjs(Long activityId){
		// Returns objects currently on the target-formulating node (see
		// buildFormulatingEvaObjFilter) with their formulation flow.
		return this.query("id, formulateflow", new QFilter[] {buildFormulatingEvaObjFilter(activityId)});
	}

	/**
	 * 查询待制定的评估对象信息
	 * @param activityId
	 * @return
	 */
	public DynamicObject[] queryTobeFormulateObjs(Long activityId){
		// Selects by overall status JOINED only, not by node, so these are objects that have
		// joined and have not yet started formulating.
		QFilter filter = new QFilter("activity", "=", activityId)
				.and("assessstaus", "=", AssessStausEnum.JOINED.getStatus());
		String selectPro = "id, formulateflow, perffile, person, empposrel.position, affiliateadminorg, empposrel.company, formulateflowins";
		return this.query(selectPro, new QFilter[] {filter});
	}

	/**
	 * 判断是否存在目标制定(目标制定、目标制定结束)的考核对象
	 * @param activityId
	 * @return
	 */
	public boolean isExistsFormulateMonitorEvaObjByActivityId(Long activityId){
		Tuple<QFilter, QFilter> filter = buildFormulateMonitorEvaObjFilter(activityId);
		// The two tuple items are passed as two filters: the activity and flow condition and the
		// node-state condition.
		return this.isExists(new QFilter[] {filter.item1, filter.item2});
	}

	/**
	 * 目标监控考核对象
	 * @param activityId 活动标识
	 */
	private Tuple<QFilter, QFilter> buildFormulateMonitorEvaObjFilter(Long activityId) {
		// A formulateflow of 0 is excluded, so objects without a formulation flow are never
		// reported as formulating.
		QFilter actNFormulate = new QFilter("activity", "=", activityId).and("formulateflow", "!=", 0);

		// Matches either the formulating state or the formulated state. In each branch the node
		// status, assessnode and nodeindex must all agree.
		QFilter status = new QFilter("nodestatus", "=", AssessNodeStatusEnum.TARGET_FORMULATING.getStatus())
				.and("assessnode", "=", Long.valueOf(ProcessManageApEnum.TARGET_FORMULATING.getLabId()))
				.and("nodeindex", "=", AssessNodeStatusEnum.TARGET_FORMULATING.getNodeId())
				.or(new QFilter("nodestatus", "=", AssessNodeStatusEnum.TARGET_FORMULATED.getStatus())
						.and("assessnode", "=", Long.valueOf(ProcessManageApEnum.TARGET_FORMULATED.getLabId()))
						.and("nodeindex", "=", AssessNodeStatusEnum.TARGET_FORMULATED.getNodeId()));
		return Tuple.create(actNFormulate, status);
	}

	/**
	 * 构建 当前节点为目标制定中的 对象
	 * @param activityId 活动标识
	 */
	private QFilter buildFormulatingEvaObjFilter(Long activityId ) {
		// Must stay consistent with the formulating branch in buildFormulateMonitorEvaObjFilter;
		// otherwise the two queries would disagree about which objects are formulating.
		QFilter filter = new QFilter("activity", "=", activityId)
				.and("nodestatus", "=", AssessNodeStatusEnum.TARGET_FORMULATING.getStatus())
				.and("assessnode", "=", Long.valueOf(ProcessManageApEnum.TARGET_FORMULATING.getLabId()))
				.and("nodeindex", "=", AssessNodeStatusEnum.TARGET_FORMULATING.getNodeId());
		return filter;
	}

	/**
	 * 根据指标组id查询评估对象信息
	 * @param indicGroupId
	 * @return
	 */
	public DynamicObject[] queryEvalObjsByIndicGroupId(long indicGroupId) {
		// Filters by the indigroup field, not assgroup, and returns weight, score, area entries
		// and activity for each object in that indicator group.
		QFilter filter = new QFilter("indigroup","=", indicGroupId);
		return this.query("id,"
						+ "assweight,"//评分权重
						+ "assscore,"
						+ "areaentry.areareg,"
						+ "areaentry.areains,"
						+ "areaentry.areaconf,"
						+ "activity",
				new QFilter[]{filter});
	}

	/**
	 * 根据评估对象ID，批量获取评估对象
	 * @return
	 */
	public DynamicObject[] queryActivityEvaluationObjectsByIds(Long[] actevalobjIds) {
		// Loads the complete objects for the given primary keys.
		return this.loadDynamicObjectArray(actevalobjIds);
	}

	public DynamicObject[] queryActEvalObjByIds(List<Long> evalObjIds) {
		QFilter idFilter = new QFilter("id", "in", evalObjIds);
		// Same as the array-based load, but takes a list and goes through an "in" filter.
		return loadDynamicObjectArray(new QFilter[] { idFilter });
	}

	public DynamicObject getNodeIdByActIdAndIndex(Long activityId, Object nodeIndex) {
		QFilter filter1 = new QFilter("activity", "=", activityId);
		QFilter filter2 = new QFilter("nodeindex", "=", nodeIndex);

		// Returns one object of the activity at the given node index, with its assessnode, which
		// tells the caller the node id at that position.
		return queryOne("id, assessnode",new QFilter[] { filter1, filter2 });
	}

	/**
	 * 通过ID查询人员信息
	 * @param ids
	 * @return
	 */
	public DynamicObject[] queryPersonByObjIds(List<Long> ids) {
		final String selectFields = "id"
				+",person.number"
				+", person.name";
		QFilter filter = new QFilter("id", "in", ids);
		// Returns only the person number and name for each object id.
		return this.query(selectFields, new QFilter[]{filter});
	}

	/**
	 * 根据ID查询是否参与计算
	 * @param actEvalObjIdList
	 * @return
	 */
	public DynamicObject[] queryByObjIds(List<Long> actEvalObjIdList){
		QFilter filter = new QFilter("id", "in", actEvalObjIdList);
		// Only the isincalc flag is selected for each matching object.
		return this.query("isincalc", new QFilter[] {filter});
	}

	public boolean isExitActivityObjByActivity(Long activityId){
		QFilter qFilter = new QFilter("activity", "=", activityId);
		// Unlike isExistsEvalObj, Exited objects also count, so this is true if the activity ever
		// had any object.
		return this.isExists(qFilter);
	}

	public DynamicObject[] queryFormulateMonitorObjs(Long activityId){
		Tuple<QFilter, QFilter> filter = buildFormulateMonitorEvaObjFilter(activityId);
		// Uses the same formulating-or-formulated filter as
		// isExistsFormulateMonitorEvaObjByActivityId, but returns the rows with their formulation
		// flow.
		return this.query("id, formulateflow", new QFilter[] {filter.item1, filter.item2});
	}

	/**
	 * 根据活动标识，获取考核对象
	 * @param activityIds
	 * @return
	 */
	public DynamicObject [] queryByActivityIds(String selectFields, List<Long> activityIds){
		QFilter filter = new QFilter("activity.id", "in", activityIds)
				.and("assessstaus", "!=", AssessStausEnum.Exited.getStatus());
		// Exited objects are excluded. selectFields is used as given, with no fallback to "id".
		return query(selectFields, new QFilter []{filter});
	}

	public int queryCurrNodeAndPreNodeCompletedCount(Long activityId,Long preNodeId,Long currNodeId) {
		//获取前节点已完成的对象
		QFilter preFilter = null;
		//非第一个节点
		if(0 != preNodeId) {
			// Previous-node objects are matched by node id and a completed node status.
			preFilter = new QFilter("activity", "=", activityId).and("assessnode", "=", preNodeId)
					.and("nodestatus", "=", AssessStausEnum.COMPLETED.getStatus());
		}else {
			// The first node has no previous node, so the first branch is matched by overall
			// status instead.
			preFilter = new QFilter("activity", "=", activityId).and("assessstaus", "=", "10");
		}
		//当前节点进行中的对象
		QFilter currFilter = new QFilter("activity", "=", activityId).and("assessnode", "=", currNodeId)
				.and("nodestatus", "=", AssessStausEnum.HAVE_IN_HAND.getStatus());
		// The count covers objects in either branch: done with the previous node (or matching the
		// status above), or in progress on the current node.
		QFilter unionFilter = preFilter.or(currFilter);

		return count("epa_actevalobj",new QFilter[] {unionFilter});
	}

	/**
	 * 获取调整记录
	 * @param objIds
	 * @return
	 */
	public DynamicObject[] queryMpByObjIds(List<Long> objIds){
		String selectFields = "ismprmodify" + ", mprule"
				+ ", mprealrule" + ", mprsource";
		QFilter filter = new QFilter("id", "in", objIds);
		// Returns the modify flag and the rule fields with their source for each listed object.
		return query(selectFields, new QFilter[]{filter});
	}

	/**
	 * 获取升级数据
	 * @return
	 */
	public DynamicObject[] queryUpgradeDatas() {
		String selectFields = "cfsopscoresystem" + ", cfloplevel"
				+ ", fsopscoresystem" + ", floplevel"
				+ ", activity.assessform";
		// A value of 0 or null counts as not set. Both filters apply, so only rows missing both
		// fsopscoresystem and floplevel are returned, together with their cfsopscoresystem and
		// cfloplevel counterparts and the activity's assessment form.
		QFilter sopFilter = new QFilter("fsopscoresystem", "=", 0L).or("fsopscoresystem","is null", "");
		QFilter lopfilter = new QFilter("floplevel", "=", 0L).or("floplevel","is null", "");
		return this.query(selectFields, new QFilter[]{sopFilter, lopfilter});
	}

	/**
	 * 查询当前活动，待评估状态的考核对象个数
	 *
	 * @param activityId 活动标识
	 * @return 待评估状态的评估个数
	 */
	public int queryToBeEvaluateActevaObjCount(Long activityId) {
		// First branch: objects still on node 0 at index 0 whose status is neither ASSESSED nor
		// ASSESSING.
		QFilter filter = new QFilter("activity", "=", activityId)
				.and("assessnode", "=", 0L)
				.and("nodeindex", "=", 0L)
				.and("assessstaus", "!=", AssessStatusEnum.ASSESSED.getCode())
				.and("assessstaus", "!=", AssessStatusEnum.ASSESSING.getCode());
		QFilter assessstausFilter = new QFilter("assessstaus", "=", AssessStausEnum.JOINED.getStatus());
		// The activity condition is repeated inside the second branch, so JOINED objects of other
		// activities are not counted through the or.
		assessstausFilter.and("activity", "=",activityId );
		filter.or(assessstausFilter);
		// Uses this class's count, so the combined filter runs against "epa_actevalobj".
		return count(new QFilter[] { filter });
	}

	/**
	 * 查询当前活动，绩效评估节点已评估且待确认的考核对象个数
	 *
	 * @param activityId 活动标识
	 * @return 待确认的考核对象个数
	 */
	public int queryTobeconfirmedActevaObjCount(Long activityId) {
			// Objects on the performance evaluation node at index 1 or 2 whose node status is
			// EVALUATED and whose assessstaus is still ASSESS_WAITING.
			QFilter filter = new QFilter("activity", "=", activityId)
					.and("assessnode", "=", PassNodeConstants.EVALUATE_PERF)
					.and("nodeindex", "in", Arrays.asList(1L,2L))
					.and("nodestatus", "=", AssessNodeStatusEnum.EVALUATED.getStatus())
					.and("assessstaus", "=", AssessStatusEnum.ASSESS_WAITING.getCode());
		return count(new QFilter[] { filter });
	}
}
