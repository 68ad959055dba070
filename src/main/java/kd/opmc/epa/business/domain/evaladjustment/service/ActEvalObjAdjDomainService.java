/*
 * Backs the score-adjustment step of an evaluation workflow. It checks that a workflow task is
 * still open for its current handler, and it describes which adjustment and person-info columns a
 * node may show, require or edit. It stores one adjustment record per task and copies adjusted
 * totals and levels onto the evaluation object. Most methods start from a task id and walk task →
 * activity → assess form, or task → process → node definition, creating entity services per call,
 * so the class keeps no state beyond its logger. Adjustment records must be saved before
 * updateActEvalObjInfo or adjActEvalObjScoreByImportInd run, because both read the stored records.
 * A further group walks role sort order and node order backwards to find the previous role's last
 * finished task and its sum-area record.
 */
package kd.opmc.epa.business.domain.evaladjustment.service;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.entity.commonfield.ComboItem;
import kd.bos.openapi.common.util.Pair;
import kd.bos.orm.query.QFilter;
import kd.bos.portal.util.SerializationUtils;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.opmc.epa.business.ServiceFactory;
import kd.opmc.epa.business.application.service.dynpermission.DynPermissionConfigService;
import kd.opmc.epa.business.domain.activity.entityservice.AssessActivityEntityService;
import kd.opmc.epa.business.domain.activitymanage.entityservice.ActivityEvaluationObjectEntityService;
import kd.opmc.epa.business.domain.activitymanage.entityservice.ObjAddSubAreaInsEntityService;
import kd.opmc.epa.business.domain.activitymanage.entityservice.ObjGenAreaInsEntityService;
import kd.opmc.epa.business.domain.activitymanage.enums.ScalaTypeEnum;
import kd.opmc.epa.business.domain.assessform.entityservice.AssessFormEntityService;
import kd.opmc.epa.business.domain.assessrule.entityservice.AreaFieldEntityService;
import kd.opmc.epa.business.domain.assessrule.entityservice.NormalConfigEntityService;
import kd.opmc.epa.business.domain.assessrule.entityservice.PlusMinusConfigEntityService;
import kd.opmc.epa.business.domain.assessrule.entityservice.SumConfigEntityService;
import kd.opmc.epa.business.domain.evaladjustment.entity.EvalAdjustmentEntityService;
import kd.opmc.epa.business.domain.evaloverall.entity.ProcessPermsettingEntityService;
import kd.opmc.epa.business.domain.evaluating.entityservice.ObjGenAreaRecordEntityService;
import kd.opmc.epa.business.domain.evaluating.entityservice.ObjNodeResEntityService;
import kd.opmc.epa.business.domain.evaluating.entityservice.ObjProcessPermSettingEntityService;
import kd.opmc.epa.business.domain.evaluating.entityservice.ObjSumAreaRecordEntityService;
import kd.opmc.epa.business.domain.scheme.entityservice.ExecuteSchemeEntityService;
import kd.opmc.epa.common.constants.AssessRuleConstants;
import kd.opmc.epa.common.enums.assessrule.EvaSumLimit;
import kd.opmc.epa.common.enums.assessrule.EvalWayEnum;
import kd.opmc.epa.common.enums.assessrule.ScoreCalcWayEnum;
import kd.opmc.epa.common.enums.evaloverall.ProcPermContentEnum;
import kd.opmc.epa.common.vo.dynpermission.ContentAreaEntry;
import kd.opmc.epa.common.vo.dynpermission.ContentFieldEntry;
import kd.opmc.epa.common.vo.dynpermission.DynamicPermissionConfigVO;
import kd.opmc.pbs.business.SysUserServiceHelper;
import kd.opmc.pbs.business.domain.perfcecycle.entityservice.PerfLevelEntityService;
import kd.opmc.pbs.business.domain.perfcecycle.entityservice.ScoreSystemEntityService;
import kd.opmc.pbs.business.domain.workflow.entity.FlowValidateResultBo;
import kd.opmc.pbs.business.domain.workflow.entityservice.BatchTaskmapEntityService;
import kd.opmc.pbs.business.domain.workflow.entityservice.FlowDefProcEntityService;
import kd.opmc.pbs.business.domain.workflow.entityservice.FlowDefRoleEntityService;
import kd.opmc.pbs.business.domain.workflow.entityservice.FlowRuNodeEntityService;
import kd.opmc.pbs.business.domain.workflow.entityservice.FlowRuProcEntityService;
import kd.opmc.pbs.business.domain.workflow.entityservice.FlowRuTaskEntityService;
import kd.opmc.pbs.business.domain.workflow.enums.FlowRuProcStatusEnum;
import kd.opmc.pbs.business.domain.workflow.enums.FlowRuTaskStatusEnum;
import kd.opmc.pbs.business.domain.workflow.model.WorkflowRuProcBo;
import kd.opmc.pbs.business.domain.workflow.service.FlowRuProcDomainService;
import kd.opmc.pbs.business.domain.workflow.service.FlowRuSecondDomainService;
import kd.opmc.pbs.business.domain.workflow.service.FlowRunSupDomainService;
import kd.opmc.pbs.business.external.hrpi.IHRPIPersonService;
import kd.opmc.pbs.business.external.hrpi.impl.HRPIPersonService;
import kd.opmc.pbs.business.model.NodeRoleConfigBo;
import kd.opmc.pbs.common.enums.FieldTypeEnum;
import kd.opmc.pmd.business.domain.perffile.entityservice.PerffileEntityService;

/**
 * @Description 进行评估流程中的任务节点调整的领域服务类
 */
public class ActEvalObjAdjDomainService {

	/**
	 * Shared logger; in this class only getUserIdsByPersonIds writes to it, when the person lookup
	 * throws.
	 */
	private final static Log LOG = LogFactory.getLog(ActEvalObjAdjDomainService.class);

	/**
	 * @Description 获取领域服务实例
	 *
	 * @return 领域服务实例
	 */
	public static ActEvalObjAdjDomainService getInstance()
	{
		// Obtained through ServiceFactory rather than constructed directly; the class holds no
		// per-instance state, so any instance returned behaves the same.
		return ServiceFactory.getService(ActEvalObjAdjDomainService.class);
	}

	/**
	 * @Description 根据传入的评估流程任务ID来检验其是否有效,任务为传入流程任务执行的节点任务
	 * @param taskId
	 * 
	 *                  流程任务ID
	 * @return <Boolean,String>
	 *         Boolean：表示检验结果，true为校验通过，false为校验没通过，String表示错误提示信息
	 */
	public Pair<Boolean, String> checkTaskInfo(Long taskId) {
		if (StringUtils.isEmpty(String.valueOf(taskId))) {
			return new Pair<>(false, ResManager.loadKDString("任务已失效。",
					"ActEvalObjAdjDomainService_0", "opmc-epa-business"));
		} else {

			// 根据任务ID找到对应具体流程任务记录对象
			DynamicObject taskDy=new FlowRunSupDomainService().queryTaskByPk(taskId);
			// The check fails when no task is found or when the task's handler is not the
			// logged-in user, and both cases give the same expired message. Process status is
			// checked before task status, so a paused or deprecated process is reported even if
			// the task itself is also rejected.
			long userId = RequestContext.get().getCurrUserId();
			//任务为空或者任务的办理人与用户不一致
			if (ObjectUtils.isEmpty(taskDy) || userId!=taskDy.getLong("handler.id"))
				return new Pair<>(false, ResManager.loadKDString("任务已失效。",
						"ActEvalObjAdjDomainService_0", "opmc-epa-business"));

			
			//校验对应流程的状态
			String flowStatus = taskDy.getString("flowruproc.procstatus");
			//若流程任务状态为"暂停"，则提供对应提示
			if(StringUtils.equals(flowStatus, FlowRuProcStatusEnum.STOP.getCode()))
				return new Pair<>(false, ResManager.loadKDString("评估流程的状态为“{0}”恢复正常后，评估任务将重新发送，之后您可再评估。",
						"ActEvalObjAdjDomainService_1", "opmc-epa-business", new Object[] {FlowRuProcStatusEnum.getFlowRuProcStatusByCode(flowStatus).getText()}));

			//若流程任务状态为"已失效"，则提供对应提示
			if(StringUtils.equals(flowStatus, FlowRuProcStatusEnum.DEPRECATED.getCode()))
				return new Pair<>(false, ResManager.loadKDString("操作失败，该任务已失效。",
						"ActEvalObjAdjDomainService_2", "opmc-epa-business", new Object[] {FlowRuProcStatusEnum.getFlowRuProcStatusByCode(flowStatus).getText()}));


			//校验任务记录对象中的任务状态
			FlowRuTaskStatusEnum taskStatus = FlowRuTaskStatusEnum.
					getFlowRuTaskStatusByCode(taskDy.getString("taskstatus"));

			//若任务为"已驳回"或"已失效"，则提供对应提示
			if(taskStatus==FlowRuTaskStatusEnum.REJECTED || taskStatus==FlowRuTaskStatusEnum.EXPIRED )
				return new Pair<>(false, ResManager.loadKDString("操作失败，该任务已失效。",
						"ActEvalObjAdjDomainService_2", "opmc-epa-business", new Object[] {taskStatus.getText()}));
			// Reached only when the task exists, belongs to the current user, its process is
			// neither paused nor deprecated, and its own status is neither rejected nor expired;
			// the message part is then empty. Any other task status, processed included, passes.
			return new Pair<>(true, "");
		}
	}
	
	
	/**
	 * 流程任务处理
	 *
	 * @param taskIdList
	 */
	public void processTask(List<Long> taskIdList) {
		// Tasks are handed over one at a time in list order, each with a fresh
		// FlowRuProcDomainService. An exception on one task stops the loop, leaving earlier tasks
		// processed and later ones untouched.
		for (Long taskId : taskIdList) {
			FlowRuProcDomainService flowRuProcDomainService = new FlowRuProcDomainService();
			flowRuProcDomainService.processTask(taskId);
		}
	}

	/**
	 * @Description 调整评分实体对应的字段控件的配置，按流程权限方案确定各字段的显示、必录和锁定状态
	 * @param taskId
	 *            任务ID
	 * @return sumFieldsList
	 */
	public List<Map<String,Object>> querySumAdjConf(Long taskId) {
		// Collects one descriptor map per grid column in the order added: current total, optional
		// adjustment value, adjusted total, optional description, then the hidden pre-adjustment
		// level and the visible level. Each descriptor carries id, name, key, proptype, mustinput,
		// visible and lock, plus type-specific keys such as precision, scale, datascope or
		// comboitem.
		List<Map<String,Object>> sumFieldsList = new ArrayList<>(10);
		// 根据任务ID得到对应流程任务实体记录
		QFilter taskFilter = new QFilter("id", "=", taskId);
		// The lookup chain runs task → activity and running node, activity → assess form and
		// dynamic permission scheme, form → accuracy, sum config and level scheme. Every queryOne
		// result is dereferenced directly, so the task, activity, form and sum config must all
		// exist.
		DynamicObject flowruTaskObj = new FlowRuTaskEntityService()
				.queryOne("activity, flowruproc, flowrunode", new QFilter[] { taskFilter });

		// 根据流程任务中的评估活动实体对象ID得到对应实体对象
		QFilter activityFilter = new QFilter("id", "=", flowruTaskObj.getLong("activity"));
		DynamicObject activityObj=new AssessActivityEntityService()
				.queryOne("assessform, dynamicpermission",new QFilter[] { activityFilter });

		// 根据评估活动中的评估表ID得到对应评估表对象
		Long assessFormId = activityObj.getLong("assessform.id");
		QFilter assessFormFilter = new QFilter("id", "=", assessFormId);
		DynamicObject assessFormObj=new AssessFormEntityService()
				.queryOne("evalway, numaccuracy, sumconf, sumperflevel ",new QFilter[] { assessFormFilter });

		// 得到数值精度
		int numaccuracy = assessFormObj.getInt("numaccuracy");

		//得到总分配置的Id属性，在工作流节点的控件的权限关联部分会用到
		Long sumConfIdId = assessFormObj.getLong("sumconf");
		// 按区域字段编码得到总分配置中对应字段信息
		DynamicObject sumConfObj=new SumConfigEntityService().queryOne(sumConfIdId);
		DynamicObjectCollection filedEntry=sumConfObj.getDynamicObjectCollection("entryentity");
		// Indexes sum-config entries by their area field number, e.g. "ose" and "eval".
		// Collectors.toMap throws IllegalStateException if two entries share a number. The later
		// get calls require an "ose" entry, and also an "eval" entry when the description column
		// is shown.
		Map<String, DynamicObject> fieldMap = filedEntry.stream()
				.collect(Collectors.toMap(filedInfo -> filedInfo.getDynamicObject("areafield").getString("number"),
						Function.identity()));

		//根据任务ID，得到对应流程节点
		QFilter flowruprocFilter = new QFilter("id", "=", flowruTaskObj.getLong("flowruproc.id"));
		DynamicObject flowruprocObj=new FlowRuProcEntityService().queryOne("defproc",new QFilter[] { flowruprocFilter });
		QFilter flowrunodeFilter = new QFilter("id", "=", flowruTaskObj.getLong("flowrunode.id"));
		DynamicObject flowrunodeObj=new FlowRuNodeEntityService().queryOne("flownodedef",new QFilter[] { flowrunodeFilter });
		QFilter defprocFilter = new QFilter("id", "=", flowruprocObj.getLong("defproc.id"));
		
		DynamicObject defprocObj=new FlowDefProcEntityService().queryOne("name, index, nodeentry, nodeentry.adjusetscorelowerlimit, nodeentry.adjustscoreuplimit",
				new QFilter[] { defprocFilter });
		DynamicObjectCollection defNodeConfig=defprocObj.getDynamicObjectCollection("nodeentry");
		// Matches the running node to its definition row inside the process definition's nodeentry
		// by node definition id. The row must exist, because its limits are read on the next
		// lines.
		DynamicObject defnodeObj=defNodeConfig.stream().filter(obj -> flowrunodeObj.getLong("flownodedef.id")==obj.getLong("id")).findFirst().orElse(null);
		// These limits feed only the datascope string of the adjustment column.
		BigDecimal adjusetscorelowerlimit=defnodeObj.getBigDecimal("adjusetscorelowerlimit");
		BigDecimal adjustscoreuplimit=defnodeObj.getBigDecimal("adjustscoreuplimit");

		//获取流程节点配置中的流程权限方案中节点的ID
		QFilter nodeFilter = new QFilter("id", "=", flowruTaskObj.getLong("flowrunode.id"));
		// Re-reads the running node with name and index; getProcPermMap needs only its
		// flownodedef.id. The returned permission map uses the normalized keys adjustscore,
		// adjustdesc and adjustrank, and an empty map means no visible sum area is configured for
		// this node, which drops all three optional column groups.
		DynamicObject nodeObj=new FlowRuNodeEntityService().queryOne(
				"name, flownodedef, index",new QFilter[] { nodeFilter });


		//得到流程权限方案对应的对象列表
		Map<String,Object> procPermMap = getProcPermMap(activityObj, sumConfIdId, nodeObj);

		//现总分字段描述
		Map<String,Object> batcsField = new HashMap<>(16);
		batcsField.put("id","batcs");
		batcsField.put("name",ResManager.loadKDString("现总分","ActEvalObjAdjDomainService_3",
				"opmc-epa-business"));
		batcsField.put("key","batcs");
		batcsField.put("proptype",FieldTypeEnum.Decimal);
		//其精度为数值精度+13
		batcsField.put("precision",numaccuracy+13);
		batcsField.put("mustinput",false);
		batcsField.put("visible",true);
		//此字段永久为锁定状态
		batcsField.put("lock",true);
		batcsField.put("scale",numaccuracy);
		// Max and min lengths of every numeric column come from the area field of the sum config's
		// "ose" entry, not from a field of their own.
		batcsField.put("maxlength",fieldMap.get("ose").getDynamicObject("areafield").getInt("max"));
		batcsField.put("minlength",fieldMap.get("ose").getDynamicObject("areafield").getInt("min"));
		sumFieldsList.add(batcsField);

		//调整分字段描述
		if(!procPermMap.isEmpty()){
			// Unchecked cast; getProcPermMap stores Map<String,Boolean> values whose three flags
			// are never null, because missing flags were turned into false, so unboxing below
			// cannot fail.
			Map<String,Boolean> oseRowObj = (Map<String,Boolean>)procPermMap.get("adjustscore");
			if(null!=oseRowObj){
				Boolean fielddisplayitem = oseRowObj.get("fielddisplayitem");
				Boolean fieldmustinputitem = oseRowObj.get("fieldmustinputitem");
				Boolean fieldmodifyitem = oseRowObj.get("fieldmodifyitem");
				// The column is added only when the node may display it. mustinput comes from the
				// scheme, and lock is the inverse of modify, so a displayed but non-modifiable
				// field arrives locked.
				if(fielddisplayitem){
					Map<String,Object> atvField = new HashMap<>(16);
					atvField.put("id","atv");
					atvField.put("name",ResManager.loadKDString("调整分","ActEvalObjAdjDomainService_4",
							"opmc-epa-business"));
					atvField.put("key","atv");
					atvField.put("proptype",FieldTypeEnum.Decimal);
					atvField.put("precision",numaccuracy + 13);
					atvField.put("mustinput",fieldmustinputitem);
					atvField.put("visible",fielddisplayitem);
					atvField.put("lock",!fieldmodifyitem);
					//节点调整范围的下限值和上限值
					atvField.put("datascope",String.format("[%s,%s]",adjusetscorelowerlimit,adjustscoreuplimit));
					atvField.put("scale",numaccuracy);
					atvField.put("maxlength",fieldMap.get("ose").getDynamicObject("areafield").getInt("max"));
					atvField.put("minlength",fieldMap.get("ose").getDynamicObject("areafield").getInt("min"));
					sumFieldsList.add(atvField);
				}
			}
		}

		//调整后分数字段描述
		Map<String,Object> atcsField = new HashMap<>(16);
		atcsField.put("id","atcs");
		atcsField.put("name",ResManager.loadKDString("调整后分数","ActEvalObjAdjDomainService_5",
				"opmc-epa-business"));
		atcsField.put("key","atcs");
		atcsField.put("proptype",FieldTypeEnum.Decimal);
		//精度为数值精度+13
		atcsField.put("precision",numaccuracy + 13);
		atcsField.put("mustinput",false);
		atcsField.put("visible",true);
		//永久为锁定状态
		atcsField.put("lock",true);
		atcsField.put("scale",numaccuracy);
		atcsField.put("maxlength",fieldMap.get("ose").getDynamicObject("areafield").getInt("max"));
		atcsField.put("minlength",fieldMap.get("ose").getDynamicObject("areafield").getInt("min"));
		// The adjusted-total column is always present, visible and locked, whatever the permission
		// scheme says.
		sumFieldsList.add(atcsField);

		//调整说明字段描述
		if(!procPermMap.isEmpty()){
			Map<String,Boolean> oseRowObj = (Map<String,Boolean>)procPermMap.get("adjustdesc");
			if(null!=oseRowObj){
				Boolean fielddisplayitem = oseRowObj.get("fielddisplayitem");
				Boolean fieldmustinputitem = oseRowObj.get("fieldmustinputitem");
				Boolean fieldmodifyitem = oseRowObj.get("fieldmodifyitem");
				if(fielddisplayitem){
					Map<String,Object> insField = new HashMap<>(16);
					insField.put("id","ins");
					insField.put("name",ResManager.loadKDString("调整说明","ActEvalObjAdjDomainService_6",
							"opmc-epa-business"));
					insField.put("key","ins");
					insField.put("proptype",FieldTypeEnum.LargeTextProp);
					insField.put("mustinput",fieldmustinputitem);
					insField.put("visible",fielddisplayitem);
					insField.put("lock",!fieldmodifyitem);
					// The description column takes its length bounds from the sum config's "eval"
					// entry, so that entry must exist whenever this column is displayed.
					insField.put("maxlength",fieldMap.get("eval").getDynamicObject("areafield").getInt("max"));
					insField.put("minlength",fieldMap.get("eval").getDynamicObject("areafield").getInt("min"));
					sumFieldsList.add(insField);
				}
			}
		}

		//总等级字段描述
		if(!procPermMap.isEmpty()){
			Map<String,Boolean> oleRowObj = (Map<String,Boolean>)procPermMap.get("adjustrank");
			if(null!=oleRowObj){
				Boolean fielddisplayitem = oleRowObj.get("fielddisplayitem");
				Boolean fieldmustinputitem = oleRowObj.get("fieldmustinputitem");
				Boolean fieldmodifyitem = oleRowObj.get("fieldmodifyitem");
				// Both level columns hang on the adjustrank display flag; when it is false,
				// neither the hidden pre-adjustment level nor the visible level is sent.
				if(fielddisplayitem){
					//调整前总等级的隐藏字段描述
					Map<String,Object> batclField = new HashMap<>(16);
					batclField.put("id","batcl");
					batclField.put("name",ResManager.loadKDString("调整前总等级","ActEvalObjAdjDomainService_7",
							"opmc-epa-business"));
					batclField.put("key","batcl");
					batclField.put("proptype",FieldTypeEnum.Combo);
					//评估表中绩效等级的ID，根据此ID，可找到对应绩效等级实体对象，进而获得此绩效等级配置的具体项目列表
					Long perfLevelId = assessFormObj.getLong("sumperflevel.id");
					// Options are the level rows of the form's sumperflevel, captioned by
					// levelname and valued by seq; a zero id gives no options. Both level columns
					// share the same list instance.
					List<ComboItem> levelComboItem = queryPerfLevelByAssessForm(perfLevelId);
					batclField.put("comboitem",levelComboItem);
					batclField.put("mustinput",false);
					// The pre-adjustment level is always hidden and locked, while the visible
					// level takes must-input and lock from the scheme.
					batclField.put("visible",false);
					batclField.put("lock",true);
					sumFieldsList.add(batclField);
					
					//调整后总等级描述
					Map<String,Object> actlField = new HashMap<>(16);
					actlField.put("id","atcl");
					actlField.put("name",ResManager.loadKDString("总等级","ActEvalObjAdjDomainService_8",
							"opmc-epa-business"));
					actlField.put("key","atcl");
					actlField.put("proptype",FieldTypeEnum.Combo);
					actlField.put("comboitem",levelComboItem);
					actlField.put("mustinput",fieldmustinputitem);
					actlField.put("visible",fielddisplayitem);
					actlField.put("lock",!fieldmodifyitem);
					sumFieldsList.add(actlField);
				}
			}
		}
	// The returned list always contains at least the batcs and atcs descriptors.
	return sumFieldsList;
	}

	/**
	 * @Description 按ID查询流程权限方案中节点对应的内容列表
	 *
	 * @param activityObj 评估活动实体记录
	 * @param sumConfIdId 总分配置ID
	 * @param nodeObj  流程定义的节点
	 *
	 * @return  内容的列表
	 */
	private Map<String,Object> getProcPermMap(DynamicObject activityObj, Long sumConfIdId, DynamicObject nodeObj) {
		// 根据评估活动动态权限方案ID和工作流节点ID找到动态权限方案最终可见权限vo对象
		Long newProcPermId = activityObj.getLong("dynamicpermission.id");
		// Asks the dynamic permission service for the final permissions of exactly one node
		// definition. The result is keyed per node definition id, which is why the same id reads
		// contentAreaEntriesMap below.
		DynPermissionConfigService dynPermissionConfigService = new DynPermissionConfigService();
		long flowNodeDefId = nodeObj.getLong("flownodedef.id");
		List<Long> flowNodeIdList = new ArrayList<Long>(10);
		flowNodeIdList.add(flowNodeDefId);
		DynamicPermissionConfigVO dynamicPermissions = dynPermissionConfigService.getDynamicPermissions(newProcPermId,
				flowNodeIdList);

		/**
		 * 按照动态权限方案最终可见权限vo对象返回的内容控件分录得到动态权限方案实体中的流程权限方案中节点对应的内容项目，确定内容列表中的各个字段状态
		 */
		Map<Long, Map<String, Boolean>> areaFieldPermMap = new HashMap<>(16);
		if (dynamicPermissions != null) {
			Map<Long, List<ContentAreaEntry>> contentAreaEntriesMap = dynamicPermissions.getContentAreaEntriesMap();
			if (contentAreaEntriesMap != null) {
				List<ContentAreaEntry> contentAreaEntries = contentAreaEntriesMap.get(flowNodeDefId);
				if (contentAreaEntries != null) {
					for (ContentAreaEntry contentAreaEntry : contentAreaEntries) {
						if (contentAreaEntry == null) {
							continue;
						}
						Long areaPageInsId = contentAreaEntry.getAreapageInsId();
						// Only the content area whose page instance id equals the form's sum
						// config id counts; other areas of the node are ignored here. A null
						// sumConfIdId matches nothing.
						if (sumConfIdId != null && sumConfIdId.equals(areaPageInsId)) {
							List<ContentFieldEntry> fieldEntries = contentAreaEntry.getFieldEntries();
							Boolean areaDisplay = contentAreaEntry.getAreaDisplay() == null ? false
									: contentAreaEntry.getAreaDisplay();
							// A hidden area drops all of its fields, whatever their own display
							// flags, and the loop moves on to later area entries.
							if (areaDisplay == false) {
								continue;
							}
							if (fieldEntries != null) {
								for (ContentFieldEntry fieldEntry : fieldEntries) {
									if (fieldEntry == null) {
										continue;
									}
									Long areaFieldId = fieldEntry.getAreaFieldId();
									// Missing flags default to false, so a field with no settings
									// is hidden, locked and optional. If several matching areas
									// list the same field id, the last one wins.
									Boolean fieldDisplay = fieldEntry.getFieldDisplay() == null ? false
											: fieldEntry.getFieldDisplay();
									Boolean fieldModify = fieldEntry.getFieldModify() == null ? false
											: fieldEntry.getFieldModify();
									Boolean fieldMustInput = fieldEntry.getFieldMustInput() == null ? false
											: fieldEntry.getFieldMustInput();
									Map<String, Boolean> procPermItemMap = new HashMap<>(16);
									procPermItemMap.put("fielddisplayitem", fieldDisplay);
									procPermItemMap.put("fieldmustinputitem", fieldMustInput);
									procPermItemMap.put("fieldmodifyitem", fieldModify);
									areaFieldPermMap.put(areaFieldId, procPermItemMap);
								}
							}
						}
					}
				}
			}
		}

		//流程权限方案中对应内容的列表，键值为具体内容项目，是值为项目对应的状态信息
		Map<String,Object> procPermMap = new HashMap<>(16);
		/**
		 * 得到总分区域字段
		 */
		if(areaFieldPermMap!=null){
			Set<Long> areaFieldIdSet = areaFieldPermMap.keySet();
			// Resolves the collected area field ids to their numbers, so permissions can be keyed
			// by code instead of id.
			QFilter filter = new QFilter("id","in",areaFieldIdSet);
			DynamicObject[] fieldArr = new AreaFieldEntityService()
					.queryOriginalArray("id,number", new QFilter[] { filter });
			if(fieldArr!=null){
				for (DynamicObject fieldDy : fieldArr) {
					if(fieldDy!=null){
						String number = fieldDy.getString("number");
						long areaFieldId = fieldDy.getLong("id");
						Map<String, Boolean> permMap = areaFieldPermMap.get(areaFieldId);
						// Two codes feed each normalized key; for example a field numbered "ose"
						// or "adjustscore" lands under adjustscore. If both codes are present,
						// whichever row comes later overwrites the other. Unknown numbers are
						// dropped.
						switch (number) {
							case "ose":
							case "adjustscore":
								procPermMap.put("adjustscore",permMap);
								break;
							case "eval":
							case "adjustdesc":
								procPermMap.put("adjustdesc",permMap);
								break;
							case "ole":
							case "adjustrank":
								procPermMap.put("adjustrank",permMap);
								break;
							default:
								break;
						}
					}
				}
			}
		}
		return procPermMap;
	}

	/**
	 * @Description 根据传进来的参数来查询对应的绩效等级“总等级”下拉框的选项集
	 * @Param [perfLevelId]
	 * @return java.util.List<kd.bos.metadata.entity.commonfield.ComboItem>
	 */
	private List<ComboItem> queryPerfLevelByAssessForm(Long perfLevelId) {
		List<ComboItem> comboItems = new ArrayList<>(10);
		// A zero id means the form has no level scheme and yields an empty option list.
		// perfLevelId must be non-null, because longValue is called on it.
		if (perfLevelId.longValue() == 0L) {
			return comboItems;
		}
		DynamicObject perfLevelDy=new PerfLevelEntityService().queryOne(perfLevelId);
		// Levels are emitted in entryentity order, and each option value is the row's seq as a
		// string.
		DynamicObjectCollection levelConf=perfLevelDy.getDynamicObjectCollection("entryentity");
		for (DynamicObject level : levelConf) {
			ComboItem comboItem = new ComboItem();
			comboItem.setCaption(new LocaleString(level.getString("levelname")));
			comboItem.setValue(level.getString("seq"));
			comboItems.add(comboItem);
		}
		return comboItems;
	}

	/** 
	 * @Description 根据流程任务ID查询出对应流程任务所关联的评估活动信息对象
	 *
	 * @param taskId 流程任务ID
	 *                  
	 * @return 评估活动信息对象
	 */
	public DynamicObject queryActivityByTaskId(Long taskId) {
		QFilter taskFilter = new QFilter("id", "=", taskId);
		// The task must exist, since its activity id is read without a check. The activity comes
		// back with its name, period, scheme and execute scheme, including assessscope.
		DynamicObject taskObj=new FlowRuTaskEntityService().queryOne("activity", new QFilter[] { taskFilter });
		QFilter activityFilter = new QFilter("id", "=", taskObj.getLong("activity"));
		return new AssessActivityEntityService().queryOne(
				"name, period, scheme, executescheme, executescheme.assessscope", new QFilter[] { activityFilter });
	}

	/** 
	 * @Description 按照流程任务ID来查询对应流程任务所在角色和节点的配置
	 *
	 * @param taskId 流程任务ID 	 
	 * @return 节点角色配置对象
	 */
	public NodeRoleConfigBo queryNodeRoleConfigByTask(Long taskId) {
		// A null or zero task id returns null instead of querying.
		if(null!=taskId&&taskId!=0){
			// 根据任务ID找到对应具体流程任务记录对象
			DynamicObject taskDy = queryTaskInfoById(taskId);

			// 读取任务所属角色定义的配置JSON并反序列化
			long flowDefRoleId = taskDy.getLong("flowrurole.flowdefrole.id");
			DynamicObject flowDefRole = new FlowDefRoleEntityService().queryOne(flowDefRoleId);
			String confJson = flowDefRole.getString("confjson");
			// The role definition stores its node-role settings as JSON in confjson, which is
			// deserialized into NodeRoleConfigBo. The task must belong to a running role whose
			// definition exists.
			NodeRoleConfigBo nodeRoleConfigBo = SerializationUtils.fromJsonString(confJson, NodeRoleConfigBo.class);
			return nodeRoleConfigBo;
		}
		return null;
	}

	/** 
	 * @Description 按照流程任务ID查询对应流程任务记录
	 *
	 * @param taskId 流程任务ID 
	 *                  
	 * @return 流程任务记录
	 */
	public DynamicObject queryTaskInfoById(Long taskId) {
		QFilter taskFilter = new QFilter("id", "=", taskId);
		// Loads status, handler, node (with name and nodeweight) and role of a single task by id.
		return new FlowRuTaskEntityService().queryOne(
				"taskstatus, handler, flowrunode, flowrunode.name, flowrunode.nodeweight, flowrurole, flowrurole.name",
				new QFilter[] { taskFilter });
	}

	/**
	 * @Description 为调整后总分算出对应的总等级的标识，若总等级为空，则返回“空”
	 * @Param [assessFormId, atcs]
	 * @return java.lang.String
	 */
	public String calculateLevel(Long assessFormId,BigDecimal atcs) {

		// 根据评估表ID得到对应实体对象
		DynamicObject assessFormDy=new AssessFormEntityService().queryAssessForm(assessFormId);

		// 判断在评估表中的总分的配置中是否已配置了评分系统和总等级，若有一个为空，则表明无法计算出，返回为空给界面显示层
		if(null==atcs||null==assessFormDy.getDynamicObject("scoresystem")||null==assessFormDy.getDynamicObject("sumperflevel"))
			return "";

		// 得到对应的评分系统及绩效等级
		Long scoreSystemId = (Long) assessFormDy.getDynamicObject("scoresystem").getPkValue();
		Long sumPerfLevelId = (Long) assessFormDy.getDynamicObject("sumperflevel").getPkValue();
		DynamicObject sumPerfLevel=new PerfLevelEntityService().loadSingle(sumPerfLevelId);
		DynamicObjectCollection scoreMapEntry=sumPerfLevel.getDynamicObjectCollection("scoremapentryentity");

		// Picks the level scheme's mapping row for the form's score system by comparing ids as
		// numbers. With no row for that system the method returns null, unlike its other no-level
		// paths, which return an empty string.
		DynamicObject scoreMapDy=scoreMapEntry.stream().filter(scoreMap ->
				scoreMap.getLong("scoresystem.id")==scoreSystemId).findFirst().orElse(null);
		// 判断得到的评分系统和总等级的关系，如果为空，则总等级为空，否则进一步进行判断
		if (null == scoreMapDy) {
			return null;
		} else {
			// A levelscoremap value of "20" returns an empty string without looking at any band;
			// any other value walks the bands.
			String levelScoreMap = scoreMapDy.getString("levelscoremap");

			// 如果此“评分系统和总等级对应关系”对应的“同总分取等级规则”为“总分清空”，则总等级返回为空
			if (HRStringUtils.equals(levelScoreMap, "20")) {
				return "";
			} else {

				/**
				 * 否则按分数区间找到调整后总分对应的总等级
				 */
				DynamicObjectCollection scoreLevelMapEntry=scoreMapDy.getDynamicObjectCollection("scoresubentryentity");

				// Bands are tried in collection order and the first match wins. A null or zero
				// bound is ignored, so a band with min 0 accepts every score under its max.
				// Operation "10" makes a bound strict and "20" inclusive; any other operation
				// ignores the bound. Example: max 90 with "10" and min 80 with "20" accept 85 (90
				// > 85, 85 >= 80) and 80, but reject 90.
				for (DynamicObject scoreLevelMap : scoreLevelMapEntry) {
					BigDecimal maxScore = scoreLevelMap.getBigDecimal("maxscore");
					String scoreMaxOperation = scoreLevelMap.getString("scoremaxoperation");
					String scoreMinOperation = scoreLevelMap.getString("scoreminoperation");
					BigDecimal minScore = scoreLevelMap.getBigDecimal("minscore");
					boolean maxCompare = true;
					boolean minCompare = true;
					if (maxScore != null) {
						if (maxScore.compareTo(BigDecimal.ZERO) != 0) {
							if (HRStringUtils.equals(scoreMaxOperation, "10")) {
								maxCompare = maxScore.compareTo(atcs) > 0 ? true : false;
							} else if (HRStringUtils.equals(scoreMaxOperation, "20")) {
								maxCompare = maxScore.compareTo(atcs) >= 0 ? true : false;
							}
						}
					}
					if (minScore != null) {
						if (minScore.compareTo(BigDecimal.ZERO) != 0) {
							if (HRStringUtils.equals(scoreMinOperation, "10")) {
								minCompare = atcs.compareTo(minScore) > 0 ? true : false;
							} else if (HRStringUtils.equals(scoreMinOperation, "20")) {
								minCompare = atcs.compareTo(minScore) >= 0 ? true : false;
							}
						}
					}
					// When no band accepts the score, the loop ends and the method returns an
					// empty string.
					if (maxCompare && minCompare) {
						return scoreLevelMap.getString("seq");
					}
				}
			}
		}
		return "";
	}

	/** 
	 * @Description 根据流程任务ID查询出对应流程任务对应评估活动所对应的评估表
	 *
	 * @param taskId 流程任务ID	 
	 * @return 评估表实体对象
	 */
	public DynamicObject queryAssessFormByTaskId(Long taskId) {
		// 先根据任务ID找到对应评估活动对应流程任务对象
		QFilter taskFilter = new QFilter("id", "=", taskId);
		// Same task → activity → form chain as querySumAdjConf, loading the limit, accuracy,
		// rounding, calculation-way and area-config fields of the form. The task and activity must
		// exist.
		DynamicObject flowruTaskObj=new FlowRuTaskEntityService().queryOne("activity", new QFilter[] { taskFilter });

		// 再根据流程任务中的评估活动实体对象得到对应实体对象以及评估表ID
		QFilter activityFilter = new QFilter("id", "=", flowruTaskObj.getLong("activity"));
		DynamicObject activityObj=new AssessActivityEntityService()
				.queryOne("assessform", new QFilter[] { activityFilter });

		// 最后根据评估活动中的评估表ID得到对应评估表对象
		Long assessFormId = activityObj.getLong("assessform.id");
		QFilter assessFormFilter = new QFilter("id", "=", assessFormId);
		return new AssessFormEntityService().queryOne(
				"allowexceedupper, allowexceedlower, limitmaxscore, limitminscore, scoresystem, evalway, scorecalcway, numaccuracy, sumconf, "
						+ "sumperflevel, scaleType, areaconfentry, areaconfentry.areareg, areaconfentry.seq, areaconf ",
				new QFilter[] { assessFormFilter });
	}

	/**
	 * @Description 根据评分系统ID查询评分系统实体记录
	 *
	 * @param scoresystemId 评估表中的评分系统的ID
	 *                  
	 * @return 评分系统实体记录
	 */
	public DynamicObject queryScoreSystemById(long scoresystemId) {
		// Returns the score system entity with the given id.
		return new ScoreSystemEntityService().queryOne(scoresystemId);
	}

	/**
	 * @Description 通过考核对象ID列表，查询出对应考核对象
	 * @Param [actEvalObjIdList]
	 * @return 考核对象实体
	 */
	public DynamicObject[] queryEvalObjById(List<Long> actEvalObjIdList) {
		// 在此，调整评分实体只是对于前端考核对象实体部分数据的描述
		QFilter actEvalObjFilter = new QFilter("id", "in", actEvalObjIdList);
		// Loads the listed evaluation objects with their current adjusted score and level, plus
		// performance file, organization, person and position-relation fields.
		return new ActivityEvaluationObjectEntityService().query(
				"atcs, atcl, perffile, perffile.name, perffile.billno, perffile.adminorg, perffile.position, "
						+ "affiliateadminorg, person.id, person.number, "
						+ "empposrel, empposrel.position, empposrel.job",
				new QFilter[] { actEvalObjFilter });
	}

	/**
	 * @Description 将绩效档案实体对象列表找出来，便于进行字段描述填充
	 * @Param [perffilesIdList]
	 * @return 绩效档案实体
	 */
	public DynamicObject[] queryPerffileById(List<Long> perffilesIdList) {
		// 在此，调整评分实体只是对于前端绩效档案实体部分数据的描述
		QFilter perffileFilter = new QFilter("id", "in", perffilesIdList);
		// Loads the listed performance files with organization sort code, position index and the
		// department-employee person.
		return new PerffileEntityService().query(
				"adminorg, adminorg.sortcode, position, position.index, depemp, depemp.person",
				new QFilter[] { perffileFilter });
	}

	/**
	 * @Description 查询流程任务对应的调整评分记录
	 * @Param [taskIdList]
	 * @return 调整评分记录
	 */
	public DynamicObject[] queryEvalObjAdjRecordByTaskId(List<Long> taskIdList) {
		// Matches records by their flowrutask reference, so the result holds only records of the
		// listed tasks.
		QFilter evalAdjFilter = new QFilter("flowrutask", "in", taskIdList);
		// 在此，调整评分实体只是对于后端实体部分数据的描述
		return new EvalAdjustmentEntityService().query(
				"batcs, atv, atcs, ins, batcl, atcl, flowrutask, actevalobj", new QFilter[] { evalAdjFilter });
	}

	/**
	 * @Description 通过流程任务ID，查询出对应流程任务列表
	 * @Param [taskIdList]
	 * @return 流程任务列表
	 */
	public DynamicObject[] queryTaskById(List<Long> taskIdList) {
		QFilter taskFilter = new QFilter("id", "in", taskIdList);
		// Original-array query with dotted paths, so callers read values such as
		// flowrunode.flownodedef.id and handler.name directly from each row;
		// queryBatchProcessPermSettingScope relies on the activity and node definition ids.
		return new FlowRuTaskEntityService().queryOriginalArray(
				"id, flowruproc.id, flowrunode.id, flowrunode.index, flowrunode.iscrossnode, flowrunode.name, flowrunode.nodeweight, flowrunode.flownodedef.id, "
						+ "flowrurole.id, flowrurole.name, flowrurole.turnoversort, " + " taskstatus, handler.id, "
						+ "handler.picturefield, handler.name, activity, isrollbacked",
				new QFilter[] { taskFilter });
	}




	/**
	 * @Description 是否首次节点或首次角色
	 *              
	 * @param taskId
	 *                  
	 * @return 是否首节点首角色
	 */
	public Boolean isFirstNodeAndRole(Long taskId) {

		//根据任务ID找到对应流程任务对象
		DynamicObject taskObj=new FlowRunSupDomainService().queryTaskByPk(taskId);
		// A task that cannot be found counts as the first node and first role.
		if(taskObj==null) {
			// 如果无对应角色和任务的配置对象，默认为第一个节点及角色
			return true;
		}else {
			long flowRuRoleId=taskObj.getLong("flowrurole.id");
			// 对应角色序列在自己角色之前的角色有几个
			DynamicObject[] roles = queryLessThanRoleSortRoles(flowRuRoleId);
			// Any role sorted before this one means the task is not first; only when there is none
			// does the node position decide, through queryIsFirstNode.
			if (roles == null || roles.length == 0) {
				return new FlowRunSupDomainService().queryIsFirstNode(taskId);
			} else {
				return false;
			}
			
		}
	}

	/**
	 * @Description 根据当前流程任务的角色，找到角色序列在其之前的角色信息
	 *
	 * @param flowRuRoleId 流程任务角色ID
	 *                  
	 * @return 序列在前的流程任务角色信息
	 */
	public DynamicObject[] queryLessThanRoleSortRoles(Long flowRuRoleId) {
		// 对应角色序列在自己角色之前的角色
		return new FlowRunSupDomainService().queryLessThanRoleSortRoles(flowRuRoleId);
	}
	
	/**
	 * @Description 按照流程任务ID查询对应流程任务的上一个角色或节点的跨组织状态
	 *
	 * @param taskId 任务ID
	 *                  
	 * @return 是否跨组织
	 */
	public Boolean isCrossNodeOfPreRole(Long taskId) {
		// Unlike isFirstNodeAndRole, a missing task here yields false.
		DynamicObject taskObj=new FlowRunSupDomainService().queryTaskByPk(taskId);
		if(taskObj==null) {
			return false;
		}else {
			long flowRuRoleId=taskObj.getLong("flowrurole.id");
			DynamicObject[] roles = queryLessThanRoleSortRoles(flowRuRoleId);
			// With earlier roles, the iscrossrole flag of the first non-null one in array order is
			// returned; an array holding only nulls falls through to the final false.
			if (roles != null && roles.length > 0) {
				for (DynamicObject role : roles) {
					if (role == null) {
						continue;
					} else {
						return role.getBoolean("iscrossrole");
					}
				}
			} else {
				long procId=taskObj.getLong("flowruproc.id");
				int index=taskObj.getInt("flowrunode.index");
				// Without earlier roles the previous node decides. On the first node (index 1)
				// there is no predecessor, so the task's own node flag is used; otherwise the node
				// at index - 1 in the same process is read, e.g. a task on node 3 uses node 2. A
				// missing node gives false.
				if (index == 1) {
					long ruNodeId=taskObj.getLong("flowrunode.id");
					DynamicObject ruNodeDy=new FlowRuNodeEntityService().queryRuNodeByPk(ruNodeId);
					if(ruNodeDy!=null)
						return ruNodeDy.getBoolean("iscrossnode");
					else
						return false;
				} else {
					DynamicObject ruNodeDy=new FlowRuNodeEntityService().queryRuNodeByIndex(procId, index-1);
					if(ruNodeDy!=null)
						return ruNodeDy.getBoolean("iscrossnode");
					else
						return false;
				}
			}
		}
		return false;
	}


	/**
	 * @Description 对调整评分实体中对应数据进行保存，这里有可能是一个或多个任务
	 *
	 * @param dyObjs     调整评分实体中对应更新或者新增的对象列表
	 */
	public void saveEvalAdjRecord(DynamicObjectCollection dyObjs) {

		// Holds only rows to insert; existing records are updated and saved separately before the
		// inserts.
		List<DynamicObject> adjRecordList = new ArrayList<>(10);
		//准备要操作的流程任务列表
		List<Long> taskIdList = dyObjs.stream().map(obj->obj.getLong("flowrutask.id")).collect(Collectors.toList());

		//重置所有已驳回标志为"否"
		resetRollBackedMark(taskIdList);

		// 按流程任务ID建立待保存数据的映射
		Map<Long, DynamicObject> taskDyObjMap = dyObjs.stream().collect(Collectors.toMap(x -> x.getLong("flowrutask.id"), Function.identity()));
		QFilter adjRecordFilter = new QFilter("flowrutask", "in", taskIdList);
		// The same user id stamps creator and modifier on new rows and modifier on updated rows;
		// creator and createtime of existing rows stay as they were.
		Long userId = UserServiceHelper.getCurrentUserId();
		//查询出已有的调整评分记录
		DynamicObject[] adjRecordObjs=new EvalAdjustmentEntityService().query(
				"batcs, atcs, atv, ins, batcl, atcl, actevalobj, assessyear, assessperiod, activity, perforg, flowrutask, flowruproc, flowrunode, flowrurole, "
						+ "creator, createtime, modifier, modifytime",
				new QFilter[] {adjRecordFilter});
		//读取已有评分记录对应的流程任务ID列表
		List<Long> existObjTaskIdList = Arrays.asList(adjRecordObjs).stream().map(obj -> obj.getLong("flowrutask.id")).collect(Collectors.toList());
		//修改已有对应流程任务的对应评分记录信息
		for(DynamicObject adjRecordObj:adjRecordObjs){
			Long taskId = adjRecordObj.getLong("flowrutask.id");
			// Every stored record found belongs to one of the input tasks, so this lookup finds
			// its input row. All six score and text fields are overwritten, null input values
			// included.
			DynamicObject adjObj = taskDyObjMap.get(taskId);
			adjRecordObj.set("batcs",adjObj.getBigDecimal("batcs"));
			adjRecordObj.set("atv",adjObj.getBigDecimal("atv"));
			adjRecordObj.set("atcs",adjObj.getBigDecimal("atcs"));
			adjRecordObj.set("ins",adjObj.getString("ins"));
			adjRecordObj.set("batcl",adjObj.getString("batcl"));
			adjRecordObj.set("atcl",adjObj.getString("atcl"));
			adjRecordObj.set("modifier",userId);
			adjRecordObj.set("modifytime",new Date());
		}

		// Existing records are saved first. Their task ids sit in existObjTaskIdList, which the
		// insert loop uses to skip them, so no task gets a second record.
		if(adjRecordObjs.length>0)
			new EvalAdjustmentEntityService().save(adjRecordObjs);

		for(DynamicObject dyObj:dyObjs){
			Long taskId = dyObj.getLong("flowrutask.id");
			//跳过已有的流程任务对应记录的新增过程
			if(existObjTaskIdList.contains(taskId)) continue;
			// Each new record takes its id from the epa_objadjrecord id sequence, one id per call.
			Long rowareainsId = DBServiceHelper.genLongIds("epa_objadjrecord", 1)[0];
			// 新建调整评分记录
			DynamicObject adjRecordObj=new EvalAdjustmentEntityService().generateEmptyDynamicObject();
			adjRecordObj.set("id", rowareainsId);
			// Each input row must carry the full task and evaluation object as references: year,
			// period, activity and performance org are copied from actevalobj, and process, node
			// and role from flowrutask.
			DynamicObject taskObj=dyObj.getDynamicObject("flowrutask");
			DynamicObject actEvalObj = dyObj.getDynamicObject("actevalobj");
			adjRecordObj.set("batcs",dyObj.getBigDecimal("batcs"));
			adjRecordObj.set("atv",dyObj.getBigDecimal("atv"));
			adjRecordObj.set("atcs",dyObj.getBigDecimal("atcs"));
			adjRecordObj.set("ins",dyObj.getString("ins"));
			adjRecordObj.set("batcl",dyObj.getString("batcl"));
			adjRecordObj.set("atcl",dyObj.getString("atcl"));
			adjRecordObj.set("actevalobj",actEvalObj.getLong("id"));
			adjRecordObj.set("assessyear",actEvalObj.getInt("assessyear"));
			adjRecordObj.set("assessperiod",actEvalObj.getString("assessperiod"));
			adjRecordObj.set("activity",actEvalObj.getLong("activity.id"));
			adjRecordObj.set("perforg",actEvalObj.getLong("perforg.id"));
			adjRecordObj.set("flowrutask",taskObj.getLong("id"));
			adjRecordObj.set("flowruproc",taskObj.getLong("flowruproc.id"));
			adjRecordObj.set("flowrunode",taskObj.getLong("flowrunode.id"));
			adjRecordObj.set("flowrurole",taskObj.getLong("flowrurole.id"));
			adjRecordObj.set("creator",userId);
			adjRecordObj.set("createtime",new Date());
			adjRecordObj.set("modifier",userId);
			adjRecordObj.set("modifytime",new Date());
			adjRecordList.add(adjRecordObj);
		}
		// All new rows are saved in one call; the array is empty when every task already had a
		// record.
		new EvalAdjustmentEntityService().save(adjRecordList.toArray(new DynamicObject[adjRecordList.size()]));
	}

	/**
	 * 流程任务重置已驳回标志为否
	 *
	 * @param taskIdList 任务ID
	 * @return
	 */
	public boolean resetRollBackedMark(List<Long> taskIdList) {
		// Delegates to the process domain service; neither save method in this class looks at the
		// returned flag.
		return new FlowRuProcDomainService().resetRollBackedMark(taskIdList);
	}

	/**
	 * @Description 据流程任务ID查询对应流程实体记录
	 *              
	 * @param taskId
	 *                  
	 * @return 对应流程实体记录
	 */
	public DynamicObject queryFlowRuProcByTaskId(Long taskId) {
		QFilter taskFilter = new QFilter("id", "=", taskId);
		// The task must exist; its process is then loaded with no field selector.
		DynamicObject taskObj=new FlowRuTaskEntityService().queryOne("flowruproc", new QFilter[] { taskFilter });
		QFilter flowruprocFilter = new QFilter("id", "=", taskObj.getLong("flowruproc.id"));
		return new FlowRuProcEntityService().queryOne(new QFilter[] { flowruprocFilter });
	}


	/** 
	 * @Description 查询选择的流程任务列表中各个流程任务的任务状态
	 *
	 * @param selectedTaskIdList
	 *            选择的流程任务列表
	 * @return Map<Long,String>
	 *         Map的键值为具体的流程任务ID，Map的值为流程任务状态代码
	 */
	public Map<Long,String> queryTaskStatusMap(List<Long> selectedTaskIdList) {

		Map<Long,String> taskStatusMap = new HashMap<>(16);
		// A null or empty list returns an empty map without querying.
		if(selectedTaskIdList == null || selectedTaskIdList.isEmpty()){
			return taskStatusMap;
		}else{
			QFilter filter = new QFilter("id","in",selectedTaskIdList);
			DynamicObject[] taskObjs = new FlowRuTaskEntityService().query("taskstatus",new QFilter[]{filter});
			// Keys are task ids and values status codes; ids with no matching task are simply
			// absent.
			taskStatusMap = Arrays.asList(taskObjs).stream().collect(Collectors.toMap(x->x.getLong("id"),y->y.getString("taskstatus")));
		}
		return taskStatusMap;
	}


	/**
	 * @Description 提交流程任务
	 * @param taskIdList 任务ID列表
	 * @return 各任务的提交结果
	 */
	public Map<Long, Boolean> submitTask(List<Long> taskIdList) {
		// Delegates submission; the map tells, per task id, whether that task was submitted.
		return new FlowRuProcDomainService().submitTask(taskIdList);
	}

	/**
	 * @Description 驳回流程任务
	 * @param taskIdList 任务ID列表
	 * @param reason 驳回理由
	 * @return 驳回结果
	 */
	public FlowValidateResultBo rejectTask(List<Long> taskIdList, String reason) {
		// Rejection goes through the batch rollback of FlowRuSecondDomainService, with the same
		// reason for every task.
		return new FlowRuSecondDomainService().batchRollbackTasks(taskIdList,reason);
	}



	

	/** 
	 * @Description 根据传入的任务列表中的调整评分记录，更新每个考核对象的总分和总等级
	 *
	 * @param taskIdList 
	 *            流程任务ID列表
	 */
	public void updateActEvalObjInfo(List<Long> taskIdList) {
		//根据第一个任务找到对应评估活动，再找到评估表

		//根据任务ID得到对应流程任务实体记录
		Long taskId = taskIdList.get(0);
		// Only the first task is used to find the activity and form, so all listed tasks must
		// share one activity; an empty list throws on get(0).
		QFilter taskFilter = new QFilter("id", "=", taskId);
		//得到流程任务实体
		DynamicObject flowruTaskObj = new FlowRuTaskEntityService().queryOne("activity", new QFilter[] { taskFilter });
		//根据流程任务中的评估活动实体对象ID得到对应实体对象
		QFilter activityFilter = new QFilter("id", "=", flowruTaskObj.getLong("activity"));
		DynamicObject activityObj=new AssessActivityEntityService()
				.queryOne("assessform",new QFilter[] { activityFilter });
		//根据评估活动中的评估表ID得到对应评估表对象
		Long assessFormId = activityObj.getLong("assessform.id");
		QFilter assessFormFilter = new QFilter("id", "=", assessFormId);
		DynamicObject assessFormObj=new AssessFormEntityService().queryOne(
				"scoresystem, evalway, numaccuracy, scaletype, sumperflevel ",new QFilter[] { assessFormFilter });
		//获取评估表保存配置属性
		int numaccuracy = assessFormObj.getInt("numaccuracy");
		// numaccuracy and scaletype decide how the adjusted total is rounded for sop and fsop
		// below.
		String scaleType =assessFormObj.getString("scaletype");

		//得到任务列表中任务对应的考核对象ID信息、调整后总分和调整后总等级
		QFilter adjRecordFilter = new QFilter("flowrutask", "in", taskIdList);
		DynamicObject[] adjRecordObjs=new EvalAdjustmentEntityService().query(
				"batcs, atcs, atv, ins, batcl, atcl, actevalobj, assessyear, assessperiod, activity, perforg, flowrutask, flowruproc, flowrunode, flowrurole",
				new QFilter[] {adjRecordFilter});
		// Both the id list and the map are keyed by evaluation object, so two records for one
		// object among the listed tasks make toMap throw.
		List<Long> actevalobjIdList = Arrays.asList(adjRecordObjs).stream().map(obj -> obj.getLong("actevalobj")).collect(Collectors.toList());
		Map<Long, DynamicObject> adjRecordMap = Arrays.asList(adjRecordObjs).stream().collect(Collectors.toMap(x -> x.getLong("actevalobj"), Function.identity()));
		QFilter evalObjFilter = new QFilter("id", "in", actevalobjIdList);
		DynamicObject[] actEvalObjs = new ActivityEvaluationObjectEntityService().query(
				"atcs, atcl, soat, leveloat, soatsource,"
						+ " soac, loac, sop, lop,"
						+ " sopsource, fsop, flop, fsopsource, modifier, modifytime",new QFilter[] { evalObjFilter });
		// Each object found has a record in adjRecordMap, because the objects were queried by the
		// records' own references.
		for(DynamicObject actEvalObj:actEvalObjs){
			Long actEvalObjId = actEvalObj.getLong("id");
			//取考核对象对应的调整评分记录
			DynamicObject adjRecordObj = adjRecordMap.get(actEvalObjId);
			// atcs must be non-null, since setScale is called on it further down.
			BigDecimal atcs = adjRecordObj.getBigDecimal("atcs");
			String atcl = adjRecordObj.getString("atcl");
			//新的调整后总分赋值给各个属性
			actEvalObj.set("atcs", atcs);
			//现总分，同调整后总分
			actEvalObj.set("soat",atcs);
			actEvalObj.set("soatsource","atcs");
			//调整后总分
			actEvalObj.set("soac",atcs);
			actEvalObj.set("sopsource","soac");
			// Rounds to the form accuracy with the rounding mode that ScalaTypeEnum gives for
			// scaletype. With accuracy 2 and a half-up mode, 85.456 becomes 85.46 in sop and fsop,
			// while atcs, soat and soac keep 85.456.
			actEvalObj.set("sop",atcs.setScale(numaccuracy,ScalaTypeEnum.get(scaleType).getType()));
			actEvalObj.set("fsop",atcs.setScale(numaccuracy,ScalaTypeEnum.get(scaleType).getType()));
			// An empty level leaves the object's existing level fields as they are, so only the
			// score side changes.
			if(!HRStringUtils.isEmpty(atcl)) {
				//非空则进行对应赋值
				actEvalObj.set("atcl", atcl);
				actEvalObj.set("lop", atcl);
				//调整后等级
				actEvalObj.set("loac", atcl);
				//现等级
				actEvalObj.set("leveloat", atcl);
				//最终总等级
				actEvalObj.set("flop", atcl);
			}
			//最终总分来源
			actEvalObj.set("fsopsource", "sop");
			//修改人和修改日期
			actEvalObj.set("modifier", UserServiceHelper.getCurrentUserId());
			actEvalObj.set("modifytime", new Date());
		}
		// All objects are saved together after the loop.
		new ActivityEvaluationObjectEntityService().save(actEvalObjs);
		}


	/**
	 * @Description 重算总分、总等级
	 * @param taskIdList 任务ID集合
	 */
	public void adjActEvalObjScoreByImportInd(List<Long> taskIdList) {
		// Recalculates the adjustment chain of one evaluation object: each task's adjustment value
		// is applied to the total left by the task before it.
		if(taskIdList == null || taskIdList.isEmpty()){
			return;
		}
		//得到任务列表中任务对应的调整评分记录
		EvalAdjustmentEntityService EVAL_ADJUSTMENT_ENTITY_SERVICE = new EvalAdjustmentEntityService();
		QFilter adjRecordFilter = new QFilter("flowrutask", "in", taskIdList);
		DynamicObject[] adjRecordObjs=EVAL_ADJUSTMENT_ENTITY_SERVICE.query(
				"batcs, atcs, atv, ins, batcl, atcl, actevalobj, assessyear, assessperiod, activity, perforg, flowrutask, flowruproc, flowrunode, flowrurole",
				new QFilter[] {adjRecordFilter});

		QFilter taskFilter = new QFilter("id", "in", taskIdList);
		//得到流程任务实体，按节点顺序排列
		FlowRuTaskEntityService FLOW_RU_TASK_ENTITY_SERVICE = new FlowRuTaskEntityService();
		// Sorting by flowrunode.index ascending, then replacing taskIdList with that order, makes
		// the loop below apply adjustments from the earliest node to the latest, whatever order
		// the caller passed.
		DynamicObject[] flowruTaskObjs = FLOW_RU_TASK_ENTITY_SERVICE.query("id, activity, flowrunode.index", new QFilter[]{taskFilter},"flowrunode.index asc");
		if(flowruTaskObjs!=null&&flowruTaskObjs.length>0){
			taskIdList = Arrays.stream(flowruTaskObjs).map(o->o.getLong("id")).collect(Collectors.toList());
			DynamicObject flowruTaskObj = flowruTaskObjs[0];
			//根据流程任务中的评估活动实体对象ID得到对应实体对象
			QFilter activityFilter = new QFilter("id", "=", flowruTaskObj.getLong("activity"));
			AssessActivityEntityService ASSESS_ACTIVITY_ENTITY_SERVICE = new AssessActivityEntityService();
			DynamicObject activityObj=ASSESS_ACTIVITY_ENTITY_SERVICE.queryOne("assessform",
					new QFilter[] {activityFilter});
			//根据评估活动中的评估表ID得到对应评估表对象
			Long assessFormId = activityObj.getLong("assessform.id");
			QFilter assessFormFilter = new QFilter("id", "=", assessFormId);
			AssessFormEntityService ASSESS_FORM_ENTITY_SERVICE = new AssessFormEntityService();
			DynamicObject assessFormObj=ASSESS_FORM_ENTITY_SERVICE.queryOne(
					"allowexceedupper, allowexceedlower,limitmaxscore, limitminscore, scoresystem, evalway, numaccuracy, scaletype, sumconf, sumperflevel ",
					new QFilter[] {assessFormFilter});
			//获取评估表保存配置属性
			Long scoreSystemId = assessFormObj.getLong("scoresystem.id");
			// Everything below assumes the records belong to one evaluation object: the score
			// range and the object itself come from the first record's actevalobj.
			if(adjRecordObjs!=null&&adjRecordObjs.length>0){
				Long actEvalObjId = adjRecordObjs[0].getLong("actevalobj");
				// 得到分数限制范围
				Map<String, BigDecimal> scoreRangeMap = getScoreRangeMap(actEvalObjId);
				// A null bound means that side is not clamped; see getScoreRangeMap for how each
				// bound is built.
				BigDecimal minScore = scoreRangeMap.get("minscore");
				BigDecimal maxScore = scoreRangeMap.get("maxscore");
				//获取总分等级
				DynamicObject sumperflevelObj = assessFormObj.getDynamicObject("sumperflevel");
				DynamicObject scoreMapDy = null;
				// Without a level scheme, or without a mapping row for the form's score system,
				// scoreMapDy stays null and every computed level is empty.
				if(!HRObjectUtils.isEmpty(sumperflevelObj)){
					Long sumPerfLevelId = assessFormObj.getLong("sumperflevel.id");
					PerfLevelEntityService PERF_LEVEL_ENTITY = new PerfLevelEntityService();
					DynamicObject sumPerfLevel=PERF_LEVEL_ENTITY.loadSingle(sumPerfLevelId);
					DynamicObjectCollection scoreMapEntry=sumPerfLevel.getDynamicObjectCollection("scoremapentryentity");
					scoreMapDy=scoreMapEntry.stream().filter(scoreMap ->
							scoreMap.getLong("scoresystem.id")==scoreSystemId).findFirst().orElse(null);
				}
				//先找到对应的考核对象ID
				Long actevalobjId = Arrays.asList(adjRecordObjs).stream().
						map(obj->obj.getLong("actevalobj")).
						collect(Collectors.toList()).stream().findFirst().orElse(null);
				// Keyed by task id, so each listed task must have exactly one adjustment record;
				// the loop reads the record of every task.
				Map<Long, DynamicObject> adjRecordMap = Arrays.asList(adjRecordObjs).stream().collect(Collectors.toMap(x -> x.getLong("flowrutask.id"), Function.identity()));
				QFilter evalObjFilter = new QFilter("id", "=", actevalobjId);
				ActivityEvaluationObjectEntityService EPA_ACTEVALOBJ_SERVICE = new ActivityEvaluationObjectEntityService();
				DynamicObject actEvalObj = EPA_ACTEVALOBJ_SERVICE.queryOne(
						"atcs, atcl, soat, leveloat, soatsource,"
								+ " soac, loac, sop, lop,"
								+ " sopsource, fsop, flop, fsopsource, modifier, modifytime",new QFilter[] { evalObjFilter });
				if(!HRObjectUtils.isEmpty(actEvalObj)){

					//以考核对象当前总分作为调整前总分
					BigDecimal batcs = actEvalObj.getBigDecimal("atcs");
					BigDecimal atcs = BigDecimal.ZERO;
					String atcl = "";
					List<DynamicObject> newAdjRecordList = new ArrayList<>(10);
					for(Long tId:taskIdList){
						DynamicObject adjRecordObj = adjRecordMap.get(tId);
						BigDecimal atv=adjRecordObj.getBigDecimal("atv");
						// Worked chain with range 0..100: start 80; task one atv 5 gives 85; task
						// two atv 20 gives 105, clamped to 100; task three atv -3 gives 97. Each
						// record stores the total before it as batcs and its own result as atcs.
						// atv must be non-null.
						atcs = batcs.add(atv);
						//将调整后总分限制在分数范围内
						if (minScore != null ) {
							if (atcs.compareTo(minScore) < 0) {
								atcs = minScore;
							}
						}

						if (maxScore != null ) {
							if (atcs.compareTo(maxScore) > 0) {
								atcs = maxScore;
							}
						}
						//根据调整前总分设置调整前总等级
						String batcl = calculatAdjImpScore(scoreMapDy,batcs);
						adjRecordObj.set("batcs", batcs);
						adjRecordObj.set("batcl", batcl);
						adjRecordObj.set("atcs", atcs);
						//根据调整后的总分设置调整后总等级
						atcl = calculatAdjImpScore(scoreMapDy,atcs);
						if(StringUtils.isNotEmpty(atcl)){
							adjRecordObj.set("atcl", atcl);
						}
						newAdjRecordList.add(adjRecordObj);
						//叠加目前总分，作为下次计分基数
						batcs = atcs;
					}
					// All records of the chain are saved together before the object is touched.
					EVAL_ADJUSTMENT_ENTITY_SERVICE.save(newAdjRecordList.toArray(new DynamicObject[newAdjRecordList.size()]));

					//刷新考核对象总分等级
					actEvalObj.set("atcs", atcs);
					//现总分
					actEvalObj.set("soat",atcs);
					actEvalObj.set("soatsource","atcs");
					//调整后总分
					actEvalObj.set("soac",atcs);
					//按评估表精度和舍入方式得到当前生效总分
					String numAccuracy = assessFormObj.getString("numaccuracy");
					String scaleType =assessFormObj.getString("scaletype");
					// numaccuracy is read as a string and parsed here, giving the same scale as
					// updateActEvalObjInfo; accuracy "2" turns 97.125 into 97.13 under a half-up
					// mode.
					BigDecimal sop = atcs.setScale(Integer.parseInt(numAccuracy),ScalaTypeEnum.get(scaleType).getType());
					actEvalObj.set("sop",sop);
					actEvalObj.set("sopsource","soac");
					//最终总分
					actEvalObj.set("fsop",sop);
					// The object's level fields follow the last link's level and stay unchanged
					// when that level is empty.
					if(StringUtils.isNotEmpty(atcl)) {
						actEvalObj.set("atcl", atcl);
						//现总等级
						actEvalObj.set("leveloat",atcl);
						//调整后等级
						actEvalObj.set("loac", atcl);
						//当前生效总等级
						actEvalObj.set("lop",atcl);
						//最终总等级
						actEvalObj.set("flop", atcl);
					}
					actEvalObj.set("fsopsource", "sop");
					//修改人和修改日期
					actEvalObj.set("modifier", UserServiceHelper.getCurrentUserId());
					actEvalObj.set("modifytime", new Date());
					// Only this one object is saved.
					EPA_ACTEVALOBJ_SERVICE.saveOne(actEvalObj);
				}


			}

		}

	}

	/**
	 * @Description 计算总等级
	 *
	 * @param scoreMapDy 评分系统和总等级对应关系
	 * @param atcs 调整后总分
	 *
	 * @return 总等级
	 */
	private String calculatAdjImpScore(DynamicObject scoreMapDy,BigDecimal atcs) {

		// Same band walk as calculateLevel, but on a mapping row the caller already chose; a
		// missing row gives an empty string instead of null.
		if(null==scoreMapDy){
			return "";
		}else {
			String levelScoreMap = scoreMapDy.getString("levelscoremap");
			if(HRStringUtils.equals(levelScoreMap,"20")){
				return "";
			}else {
				DynamicObjectCollection scoreLevelMapEntry = scoreMapDy.getDynamicObjectCollection("scoresubentryentity");
				// The first band in collection order whose non-zero bounds accept the score wins.
				// Example: a band max 100 ("20") and min 90 ("20"), listed before a band max 90
				// ("10") and min 80 ("20"), takes a score of 90; 89.9 fails the first band's min
				// and falls into the second.
				for (DynamicObject scoreLevelMap : scoreLevelMapEntry) {
					BigDecimal maxScore = scoreLevelMap.getBigDecimal("maxscore");
					String scoreMaxOperation = scoreLevelMap.getString("scoremaxoperation");
					String scoreMinOperation = scoreLevelMap.getString("scoreminoperation");
					BigDecimal minScore = scoreLevelMap.getBigDecimal("minscore");
					boolean maxCompare = true;
					boolean minCompare = true;
					if (maxScore != null) {
						if (maxScore.compareTo(BigDecimal.ZERO) != 0) {
							if (HRStringUtils.equals(scoreMaxOperation, "10")) {
								maxCompare = maxScore.compareTo(atcs) > 0 ? true : false;
							} else if (HRStringUtils.equals(scoreMaxOperation, "20")) {
								maxCompare = maxScore.compareTo(atcs) >= 0 ? true : false;
							}
						}
					}
					if (minScore != null) {
						if (minScore.compareTo(BigDecimal.ZERO) != 0) {
							if (HRStringUtils.equals(scoreMinOperation, "10")) {
								minCompare = atcs.compareTo(minScore) > 0 ? true : false;
							} else if (HRStringUtils.equals(scoreMinOperation, "20")) {
								minCompare = atcs.compareTo(minScore) >= 0 ? true : false;
							}
						}
					}
					if (maxCompare && minCompare) {
						return scoreLevelMap.getString("seq");
					}
				}
			}
		}

		return "";
	}
	
	
	/**
	 * @Description  按照流程任务ID查询其所在节点定义的调整分上下限配置
	 *              
	 * @param taskId
	 *           流程任务ID
	 *                  
	 * @return 节点定义分录对象
	 */
	public DynamicObject queryAdjustScoreByTaskId(Long taskId) {
		//根据任务ID找到对应流程任务对象
		QFilter taskFilter = new QFilter("id", "=", taskId);
		// Reads only ids through queryOriginalOne to reach the process definition and the node
		// definition of the task; the task, process and node must exist.
		DynamicObject flowruTaskObj=new FlowRuTaskEntityService()
				.queryOriginalOne("id, flowruproc.id, flowrunode.id", new QFilter[] { taskFilter });

		//根据流程任务中的流程ID找到对应流程
		QFilter flowruprocFilter = new QFilter("id", "=", flowruTaskObj.getLong("flowruproc.id"));
		DynamicObject flowruprocObj=new FlowRuProcEntityService()
				.queryOriginalOne("id, defproc.id", new QFilter[] { flowruprocFilter });

		//根据流程任务中的节点ID找到对应节点
		QFilter flowrunodeFilter = new QFilter("id", "=", flowruTaskObj.getLong("flowrunode.id"));
		DynamicObject flowrunodeObj=new FlowRuNodeEntityService()
				.queryOriginalOne("id, flownodedef.id", new QFilter[] { flowrunodeFilter });
		

		QFilter defprocFilter = new QFilter("id", "=", flowruprocObj.getLong("defproc.id"));
		
		DynamicObject defprocObj=new FlowDefProcEntityService()
				.queryOne("name, index, nodeentry.id, nodeentry.adjusetscorelowerlimit, nodeentry.adjustscoreuplimit",
						new QFilter[] { defprocFilter });
		
		DynamicObjectCollection defNodeConfig=defprocObj.getDynamicObjectCollection("nodeentry");
		// Returns the nodeentry row whose id equals the running node's flownodedef id, or null
		// when the process definition has no such row.
		DynamicObject defnodeObj=defNodeConfig.stream().filter(obj -> flowrunodeObj.getLong("flownodedef.id")==obj.getLong("id")).findFirst().orElse(null);
		
		return defnodeObj;
	}
	
	/** 
	 * @Description 根据评估表中人员信息配置，按照动态权限方案提供人员信息字段描述
	 *
	 * @param taskId
	 *            流程评估任务ID 
	 * @return personInfoFieldsList
	 */
	public List<Map<String,Object>> queryAdjPersonInfoFields(Long taskId) {
		// Builds descriptors for the person-info columns the node may display, followed by two
		// hidden sort-code columns.
		List<Map<String,Object>> personInfoFieldsList = new ArrayList<>(10);
		// 根据任务ID找到对应具体流程任务记录对象，在此可获取评估活动对象
		QFilter taskFilter = new QFilter("id", "=", taskId);
		DynamicObject flowruTaskObj = new FlowRuTaskEntityService().queryOne("activity, flowruproc, flowrunode",
				new QFilter[] { taskFilter });
		// 根据流程任务对象，得到活动对象
		QFilter activityFilter = new QFilter("id", "=", flowruTaskObj.getLong("activity"));
		DynamicObject activityObj=new AssessActivityEntityService()
				.queryOne("assessform, dynamicpermission",new QFilter[] { activityFilter });
		// 根据评估活动对象，得到评估表对象
		Long assessFormId = activityObj.getLong("assessform.id");
		QFilter assessFormFilter = new QFilter("id", "=", assessFormId);
		DynamicObject assessFormObj=new AssessFormEntityService()
				.queryOne("empinfoconf",new QFilter[] { assessFormFilter });
		// 从评估表对象中获取人员信息配置
		long empInfoIdId = assessFormObj.getLong("empinfoconf");
		// 从流程任务对象中获取流程节点
		QFilter nodeFilter = new QFilter("id", "=", flowruTaskObj.getLong("flowrunode.id"));
		DynamicObject nodeObj=new FlowRuNodeEntityService()
				.queryOne("name, flownodedef, index",new QFilter[] { nodeFilter });
		// 得到对应节点的所有控件权限信息
		Map<Long, Map<String, Boolean>> areaFieldPermMap = new HashMap<>(16);
		Long newProcPermId = activityObj.getLong("dynamicpermission.id");
		DynPermissionConfigService dynPermissionConfigService = new DynPermissionConfigService();
		long flowNodeDefId = nodeObj.getLong("flownodedef.id");
		List<Long> flowNodeIdList = new ArrayList<Long>(10);
		flowNodeIdList.add(flowNodeDefId);
		DynamicPermissionConfigVO dynamicPermissions = dynPermissionConfigService.getDynamicPermissions(newProcPermId,
				flowNodeIdList);
		if (dynamicPermissions != null) {
			Map<Long, List<ContentAreaEntry>> contentAreaEntriesMap = dynamicPermissions.getContentAreaEntriesMap();
			if (contentAreaEntriesMap != null) {
				List<ContentAreaEntry> contentAreaEntries = contentAreaEntriesMap.get(flowNodeDefId);
				if (contentAreaEntries != null) {
					for (ContentAreaEntry contentAreaEntry : contentAreaEntries) {
						if (contentAreaEntry == null) {
							continue;
						}
						// A missing page instance id is treated as 0 and then compared numerically
						// with the form's empinfoconf id.
						Long areaPageInsId = contentAreaEntry.getAreapageInsId() == null ? Long.valueOf("0")
								: contentAreaEntry.getAreapageInsId();
						if (empInfoIdId == areaPageInsId) {
							List<ContentFieldEntry> fieldEntries = contentAreaEntry.getFieldEntries();
							Boolean areaDisplay = contentAreaEntry.getAreaDisplay() == null ? false
									: contentAreaEntry.getAreaDisplay();
							// Unlike the sum-area scan, a hidden person-info area ends the scan of
							// all remaining area entries, not just this one.
							if (areaDisplay == false) {
								break;
							}
							if (fieldEntries != null) {
								for (ContentFieldEntry fieldEntry : fieldEntries) {
									if (fieldEntry == null) {
										continue;
									}
									Long areaFieldId = fieldEntry.getAreaFieldId();
									Boolean fieldDisplay = fieldEntry.getFieldDisplay() == null ? false
											: fieldEntry.getFieldDisplay();
									Boolean fieldModify = fieldEntry.getFieldModify() == null ? false
											: fieldEntry.getFieldModify();
									Boolean fieldMustInput = fieldEntry.getFieldMustInput() == null ? false
											: fieldEntry.getFieldMustInput();
									Map<String, Boolean> procPermItemMap = new HashMap<>(16);
									procPermItemMap.put("fielddisplayitem", fieldDisplay);
									procPermItemMap.put("fieldmustinputitem", fieldMustInput);
									procPermItemMap.put("fieldmodifyitem", fieldModify);
									areaFieldPermMap.put(areaFieldId, procPermItemMap);
								}
							}
						}
					}
				}
			}
		}
		/**
		 * 得到基础信息区域字段
		 */
		Map<String,Object> procPermMap = new LinkedHashMap<>(16);
		if(areaFieldPermMap!=null){
			Set<Long> areaFieldIdSet = areaFieldPermMap.keySet();
			QFilter filter = new QFilter("id","in",areaFieldIdSet);
			// Fields are read sorted by index and stored in a LinkedHashMap, so column order
			// follows the area field index rather than the scheme's entry order.
			DynamicObject[] fieldArr = new AreaFieldEntityService()
					.queryOriginalArray("id,number", new QFilter[] { filter }, "index");
			if(fieldArr!=null){
				for (DynamicObject fieldDy : fieldArr) {
					if(fieldDy!=null){
						String number = fieldDy.getString("number");
						long areaFieldId = fieldDy.getLong("id");
						Map<String, Boolean> permMap = areaFieldPermMap.get(areaFieldId);
						// Keys here are raw area field numbers; only name, number, adminorg,
						// position, job, joblevel and jobseq produce a column, and any other
						// number is passed over by the switch.
						procPermMap.put(number,permMap);
					}
				}
			}
		}

		Iterator<Map.Entry<String, Object>> iterator = procPermMap.entrySet().iterator();
		while (iterator.hasNext()) {
			Map.Entry<String, Object> next = iterator.next();
			if (next == null) {
				continue;
			}
			String key = next.getKey();
			Map<String, Boolean> permObj = (Map<String, Boolean>) next.getValue();
			Boolean fielddisplayitem = permObj.get("fielddisplayitem");
			Boolean fieldmustinputitem = permObj.get("fieldmustinputitem");
			Boolean fieldmodifyitem = permObj.get("fieldmodifyitem");
			// Hidden fields produce no column; for shown fields, lock is the inverse of the modify
			// flag.
			if(fielddisplayitem){
				switch (key) {
					case "name":
						Map<String, Object> nameField = new HashMap<>(16);
						nameField.put("id", "name");
						nameField.put("name", ResManager.loadKDString("姓名",
								"ActEvalObjAdjDomainService_9", "opmc-epa-business"));
						nameField.put("key", "name");
						nameField.put("proptype", FieldTypeEnum.MuliLangText);
						nameField.put("mustinput", fieldmustinputitem);
						nameField.put("visible", fielddisplayitem);
						nameField.put("lock", !fieldmodifyitem);
						personInfoFieldsList.add(nameField);
						break;
					case "number":
						Map<String, Object> numberField = new HashMap<>(16);
						numberField.put("id", "number");
						numberField.put("name", ResManager.loadKDString("工号",
								"ActEvalObjAdjDomainService_10", "opmc-epa-business"));
						numberField.put("key", "number");
						numberField.put("proptype", FieldTypeEnum.Text);
						numberField.put("mustinput", fieldmustinputitem);
						numberField.put("visible", fielddisplayitem);
						numberField.put("lock", !fieldmodifyitem);
						personInfoFieldsList.add(numberField);
						break;
					case "adminorg":
						Map<String, Object> adminOrgField = new HashMap<>(16);
						adminOrgField.put("id", "adminorg");
						adminOrgField.put("name", ResManager.loadKDString("行政组织",
								"ActEvalObjAdjDomainService_11", "opmc-epa-business"));
						adminOrgField.put("key", "adminorg");
						adminOrgField.put("proptype", FieldTypeEnum.MuliLangText);
						adminOrgField.put("mustinput", fieldmustinputitem);
						adminOrgField.put("visible", fielddisplayitem);
						adminOrgField.put("lock", !fieldmodifyitem);
						personInfoFieldsList.add(adminOrgField);
						break;
					case "position":
						Map<String, Object> positionField = new HashMap<>(16);
						positionField.put("id", "position");
						positionField.put("name", ResManager.loadKDString("岗位",
								"ActEvalObjAdjDomainService_12", "opmc-epa-business"));
						positionField.put("key", "position");
						positionField.put("proptype", FieldTypeEnum.MuliLangText);
						positionField.put("mustinput", fieldmustinputitem);
						positionField.put("visible", fielddisplayitem);
						positionField.put("lock", !fieldmodifyitem);
						personInfoFieldsList.add(positionField);
						break;
					case "job":
						Map<String, Object> jobField = new HashMap<>(16);
						jobField.put("id", "job");
						jobField.put("name", ResManager.loadKDString("职位",
								"ActEvalObjAdjDomainService_13", "opmc-epa-business"));
						jobField.put("key", "job");
						jobField.put("proptype", FieldTypeEnum.MuliLangText);
						jobField.put("mustinput", fieldmustinputitem);
						jobField.put("visible", fielddisplayitem);
						jobField.put("lock", !fieldmodifyitem);
						personInfoFieldsList.add(jobField);
						break;
					case "joblevel":
						Map<String, Object> jobLevelField = new HashMap<>(16);
						jobLevelField.put("id", "joblevel");
						jobLevelField.put("name", ResManager.loadKDString("职级",
								"ActEvalObjOverallDomainService_16", "opmc-epa-business"));
						jobLevelField.put("key", "joblevel");
						jobLevelField.put("proptype", FieldTypeEnum.MuliLangText);
						jobLevelField.put("mustinput", fieldmustinputitem);
						jobLevelField.put("visible", fielddisplayitem);
						jobLevelField.put("lock", !fieldmodifyitem);
						personInfoFieldsList.add(jobLevelField);
						break;
					case "jobseq":
						Map<String, Object> jobSeqField = new HashMap<>(16);
						jobSeqField.put("id", "jobseq");
						jobSeqField.put("name", ResManager.loadKDString("职位序列",
								"ActEvalObjOverallDomainService_17", "opmc-epa-business"));
						jobSeqField.put("key", "jobseq");
						jobSeqField.put("proptype", FieldTypeEnum.MuliLangText);
						jobSeqField.put("mustinput", fieldmustinputitem);
						jobSeqField.put("visible", fielddisplayitem);
						jobSeqField.put("lock", !fieldmodifyitem);
						personInfoFieldsList.add(jobSeqField);
						break;
				}
			}
		}

		// The organization sort-code and position-index columns are always appended, hidden and
		// locked, whatever the scheme says.
		Map<String, Object> adminOrgIndexField = new HashMap<>(16);
		adminOrgIndexField.put("id", "adminorgst");
		adminOrgIndexField.put("name", ResManager.loadKDString("行政组织排序码",
				"ActEvalObjAdjDomainService_14", "opmc-epa-business"));
		adminOrgIndexField.put("key", "adminorgst");
		adminOrgIndexField.put("proptype", FieldTypeEnum.Text);
		adminOrgIndexField.put("mustinput", false);
		adminOrgIndexField.put("visible", false);
		adminOrgIndexField.put("lock", true);
		personInfoFieldsList.add(adminOrgIndexField);

		Map<String, Object> positionIndexField = new HashMap<>(16);
		positionIndexField.put("id", "positionindex");
		positionIndexField.put("name", ResManager.loadKDString("岗位排序码",
				"ActEvalObjAdjDomainService_15", "opmc-epa-business"));
		positionIndexField.put("key", "positionindex");
		positionIndexField.put("proptype", FieldTypeEnum.Integer);
		positionIndexField.put("mustinput", false);
		positionIndexField.put("visible", false);
		positionIndexField.put("lock", true);
		personInfoFieldsList.add(positionIndexField);


		return personInfoFieldsList;
	}

	/**
	 * 得到分数的限制范围
	 *
	 * @param actEvalObjId
	 * @return
	 */
	public Map<String, BigDecimal> getScoreRangeMap(Long actEvalObjId) {
		// Returns the total-score bounds under maxscore and minscore; callers such as
		// adjActEvalObjScoreByImportInd treat a null value as an open side.
		Map<String, BigDecimal> scoreRangeMap = new HashMap<>(16);
		BigDecimal maxScore = BigDecimal.ZERO;
		BigDecimal minScore = BigDecimal.ZERO;
		//根据考核对象得到对应的总分分数限制条件
		QFilter actEvalObjFilter = new QFilter("id", "=", actEvalObjId);
		// The evaluation object, its activity and the activity's form must exist; the object's
		// areaentry rows matter only for the custom-limit case.
		DynamicObject actEvalObj = new ActivityEvaluationObjectEntityService().queryOne(
				"activity,  areaentry.areareg, areaentry.areains, areaentry.areaconf",
				new QFilter[] { actEvalObjFilter });
		Long activityId = actEvalObj.getLong("activity.id");
		QFilter activityFilter = new QFilter("id", "=", activityId);
		DynamicObject activityObj=new AssessActivityEntityService()
				.queryOne("assessform",new QFilter[] { activityFilter });
		Long assessFormId = activityObj.getLong("assessform.id");
		QFilter assessFormFilter = new QFilter("id", "=", assessFormId);
		DynamicObject assessForm=new AssessFormEntityService().queryOne(
				"scaletype, evasumlimit, limitmaxscore, limitminscore, scoresystem, evalway, scorecalcway, numaccuracy, sumconf, sumperflevel ",
				new QFilter[] { assessFormFilter });
		String evalWayStr = assessForm.getString("evalway");
		EvalWayEnum.getEvalWay(evalWayStr);
		String scoreCalcWayStr = assessForm.getString("scorecalcway");
		ScoreCalcWayEnum scoreCalcWay = ScoreCalcWayEnum.getScoreCalcWay(scoreCalcWayStr);
		Long scoreSystemId = assessForm.getLong("scoresystem.id");
		DynamicObject scoreSystemDy = new ScoreSystemEntityService().queryOne(scoreSystemId);
		//先得到分数限制范围
		BigDecimal maxSysScore = BigDecimal.ZERO;
		if(scoreSystemDy!=null){
			maxSysScore=scoreSystemDy.getBigDecimal("maxscore")==null ? BigDecimal.ZERO :
					scoreSystemDy.getBigDecimal("maxscore");
			// minScore starts from the score system's minimum, or zero when it is unset or the
			// system is missing. Every case keeps it except NOT_LIMIT, where both sides become
			// null.
			minScore=scoreSystemDy.getBigDecimal("minscore")==null ? BigDecimal.ZERO :
					scoreSystemDy.getBigDecimal("minscore");
		}
		String evasumlimitStr = assessForm.getString("evasumlimit");
		// An empty evasumlimit skips the switch, leaving max at its starting zero and min at the
		// system minimum.
		if (!HRStringUtils.isEmpty(evasumlimitStr)) {
			EvaSumLimit evaSumLimit = EvaSumLimit.getEvaSumLimit(evasumlimitStr);
			switch (evaSumLimit) {
				//无限制
				case NOT_LIMIT:
					maxScore = null;
					minScore = null;
					break;
				//评分系统为限制，则直接拿评分系统的分值即可
				case SUM_LIMIT:
					// Score-system limit: the range is exactly the system's min and max, for
					// example 0 and 100.
					maxScore = maxSysScore;
					//最小分值沿用评分系统的最低分
					break;
				//自定义总分限制
				case APPOINT_SUM_LIMIT:
					/**
					 * 按参与计分的绩效项区域和加减分区域累计出总分的上下限
					 */
					DynamicObjectCollection areaEntry = actEvalObj.getDynamicObjectCollection("areaentry");
					//根据所有评估对象，获取到对应的区域配置ID
					List<Long> genAreaConfIdList = new ArrayList<>(10);
					List<Long> genAreaInsIdList = new ArrayList<>(10);
					List<Long> addSubAreaConfIdList = new ArrayList<>(10);
					List<Long> addSubAreaInsIdList = new ArrayList<>(10);
					// Sorts the object's area rows into normal-indicator and plus/minus areas by
					// area registration id; rows of any other kind are ignored.
					for(DynamicObject area : areaEntry){
						//得到区域标识，判断是哪种类型
						Long areaRegId = area.getLong("areareg.id");
						//得到区域配置id
						Long areaConfId = area.getLong("areaconf");
						if(AssessRuleConstants.NORM_INDCTR_AREA_PK.equals(areaRegId)){
							//绩效项区域配置id
							genAreaConfIdList.add(areaConfId);
						}else if(AssessRuleConstants.PLUS_MINUS_AREA_PK.equals(areaRegId)){
							//加减分区域配置id
							addSubAreaConfIdList.add(areaConfId);
						}
					}
					//得到对应的绩效项配置实体
					QFilter genAreaConfFilter = new QFilter("id", "in", genAreaConfIdList);
					// Loads the indicator area configs with their evaluation and participation
					// flags.
					DynamicObject[] genAreaConfObjs =  new NormalConfigEntityService().queryOriginalArray("id, isalloweval, ispartin, areascore, weight",
							new QFilter[]{genAreaConfFilter});
					//筛选出允许评估且参与计分的绩效项配置
					List<Long> partinGenAreaConfIdList = Arrays.asList(genAreaConfObjs).stream().filter(obj -> obj.getBoolean("isalloweval") && obj.getBoolean("ispartin")).
							map(obj -> obj.getLong("id")).collect(Collectors.toList());
					// Only indicator areas that allow evaluation and take part in scoring raise
					// the upper bound, through their area instances on this object.
					if(partinGenAreaConfIdList!=null&&!partinGenAreaConfIdList.isEmpty()){
						//得到对应绩效项区域实例ID
						genAreaInsIdList = areaEntry.stream().
								filter(obj -> partinGenAreaConfIdList.contains(obj.getLong("areaconf"))).map(obj -> obj.getLong("areains")).collect(Collectors.toList());
						QFilter genAreaFilter = new QFilter("id", "in", genAreaInsIdList);
						DynamicObject[] genAreaInsObjs = new ObjGenAreaInsEntityService().query("areaweight, areascore, entryentity, entryentity.weight", new QFilter[]{genAreaFilter});
						// With the sum calculation method each participating area adds its own
						// areascore, which must be non-null. Methods other than sum, weight and
						// average-weight add nothing.
						for(DynamicObject genAreaInsObj : genAreaInsObjs){
							//若绩效项评分方式为累加，则取区域分数进行叠加
							if(scoreCalcWay==ScoreCalcWayEnum.SUM){
								//得到区域分数
								BigDecimal areaScore = genAreaInsObj.getBigDecimal("areascore");
								//进行对应叠加
								maxScore = maxScore.add(areaScore);
								//若为加权汇总，为评分系统最高分乘以区域权重
							}else if(scoreCalcWay==ScoreCalcWayEnum.WEIGHT||scoreCalcWay==ScoreCalcWayEnum.AVG_WEIGHT){
								//得到权重
								BigDecimal weight = genAreaInsObj.getBigDecimal("areaweight");
								//转换成百分数
								BigDecimal weightPercent = weight.divide(new BigDecimal("100"),10,RoundingMode.HALF_UP);
								// Weighted example: system max 100 and area weight 30 give 30 /
								// 100 = 0.3000000000 and a contribution of 30; weights 60 and 40
								// together add 100. The division keeps 10 decimals, rounded half
								// up.
								BigDecimal areaScore = maxSysScore.multiply(weightPercent);
								//进行对应叠加
								maxScore = maxScore.add(areaScore);
							}
						}
					}
					QFilter addSubAreaConfFilter = new QFilter("id", "in", addSubAreaConfIdList);
					DynamicObject[] addSubAreaConfObjs =  new PlusMinusConfigEntityService().queryOriginalArray("id, ispartin",
							new QFilter[]{addSubAreaConfFilter});
					// Participating plus/minus areas widen both sides: each adds its maxareascore
					// to the upper bound and its minareascore to the lower one. Indicator total
					// 100 plus one area from -10 to 5 gives a range from system minimum - 10 up to
					// 105.
					if(addSubAreaConfObjs!=null&&addSubAreaConfObjs.length>0){
						//同绩效项相似，得到已勾选了参与计分的配置行
						List<Long> partinASAreaConfIdList = Arrays.asList(addSubAreaConfObjs).stream().filter(obj -> obj.getBoolean("ispartin")).
								map(obj -> obj.getLong("id")).collect(Collectors.toList());
						if(partinASAreaConfIdList!=null&&!partinASAreaConfIdList.isEmpty()){
							//得到对应加减分区域实例ID
							addSubAreaInsIdList = areaEntry.stream().
									filter(obj -> partinASAreaConfIdList.contains(obj.getLong("areaconf"))).map(obj -> obj.getLong("areains")).collect(Collectors.toList());
							QFilter addSubAreaFilter = new QFilter("id", "in", addSubAreaInsIdList);
							DynamicObject[] addSubAreaInsObjs = new ObjAddSubAreaInsEntityService().queryOriginalArray("minareascore, maxareascore, ispartin",
									new QFilter[]{addSubAreaFilter});
							for(DynamicObject addSubAreaIns : addSubAreaInsObjs){
								//得到其最大得分
								BigDecimal maxAreaScore = addSubAreaIns.getBigDecimal("maxareascore");
								//进行对应叠加
								maxScore = maxScore.add(maxAreaScore);
								//同时得到其最小得分
								BigDecimal minAreaScore = addSubAreaIns.getBigDecimal("minareascore");
								//进行对应叠加
								minScore = minScore.add(minAreaScore);
							}
						}
					}

					//与评估表配置的总分上下限比较
					BigDecimal limitmaxscore = assessForm.getBigDecimal("limitmaxscore");
					BigDecimal limitminscore = assessForm.getBigDecimal("limitminscore");
					// The accumulated range is then narrowed by the form's own limits: the upper
					// bound takes the smaller value and the lower bound the larger, e.g. 105
					// against a form limit of 100 gives 100.
					maxScore = limitmaxscore==null ? maxScore : maxScore.min(limitmaxscore);
					minScore = limitminscore==null ? minScore : minScore.max(limitminscore);
					break;
				default:
					break;
			}
		}
		// Both keys are always present in the result.
		scoreRangeMap.put("maxscore",maxScore);
		scoreRangeMap.put("minscore",minScore);
		return scoreRangeMap;
	}

	/**
	 * @Description 根据考核对象ID得到对应考核对象对象
	 *
	 * @param actEvalObjId
	 *                  
	 * @return 考核对象
	 */
	public DynamicObject queryActEvalObjById(Long actEvalObjId) {
		QFilter actEvalObjFilter = new QFilter("id", "=", actEvalObjId);
		// Loads the object with person, organization, job and position names, its activity and
		// execute scheme, area rows and current adjusted score and level. saveEvalAdjObj takes
		// year, period, activity and performance org from it.
		return new ActivityEvaluationObjectEntityService().queryOne(
				"id, perffile.name, person.name, person.number, person.headsculpture, personnumber, affiliateadminorg.id, affiliateadminorg.name, "
						+ "empposrel.job.name, "
						+ " empposrel.position.name, perforg.id, assessyear, assessperiod, activity.id, activity.name, activity.period, "
						+ "activity.executescheme.name, activity.executescheme.id, activityareaentry, areaentry.areareg, areaentry.areains, "
						+ "areaentry.areaconf, atcs, atcl",
				new QFilter[] { actEvalObjFilter });
	}

	
	/** 
	 * @Description  根据调整评分实体中的流程任务，按照流程权限方案对应提供隐藏字段信息
	 *
	 * @param taskId 流程任务ID 
	 *                  
	 * @return sumPermMap 权限项
	 */
	public Map<String, Object> queryAdjPermMap(Long taskId) {
		// Returns either an empty map, when the node has no visible sum-area permissions, or
		// exactly the keys adjustscore, adjustrank and adjustdesc.
		Map<String, Object> sumPermMap = new HashMap<>(16);
		// 根据任务ID找到对应具体流程任务记录对象，在此可获取评估活动对象
		QFilter taskFilter = new QFilter("id", "=", taskId);
		DynamicObject flowruTaskObj = new FlowRuTaskEntityService().queryOne("activity, flowrunode",
				new QFilter[] { taskFilter });
		// 根据流程任务对象，得到活动对象
		QFilter activityFilter = new QFilter("id", "=", flowruTaskObj.getLong("activity"));
		DynamicObject activityObj= new AssessActivityEntityService()
				.queryOne("assessform, dynamicpermission",new QFilter[] { activityFilter });
		// 根据评估活动对象，得到评估表对象
		Long assessFormId = activityObj.getLong("assessform.id");
		QFilter assessFormFilter = new QFilter("id", "=", assessFormId);
		DynamicObject assessFormObj=new AssessFormEntityService()
				.queryOne("evalway, numaccuracy, sumconf, sumperflevel ",new QFilter[] { assessFormFilter });
		// 从评估表对象中获取总分配置ID，用于按流程权限设定查找对应内容
		Long sumConfIdId = assessFormObj.getLong("sumconf");
		DynamicObject sumConfObj=new SumConfigEntityService().queryOne(sumConfIdId);
		DynamicObjectCollection filedEntry=sumConfObj.getDynamicObjectCollection("entryentity");
		Map<String, DynamicObject> fieldMap = filedEntry.stream()
				.collect(Collectors.toMap(filedInfo -> filedInfo.getDynamicObject("areafield").getString("number"),
						Function.identity()));
		EvalWayEnum.getEvalWay(assessFormObj.getString("evalway"));

		QFilter flowrunodeFilter = new QFilter("id", "=", flowruTaskObj.getLong("flowrunode.id"));
		DynamicObject flowrunodeObj=new FlowRuNodeEntityService()
				.queryOne("name, flownodedef, index",new QFilter[] { flowrunodeFilter });


		//得到流程权限方案中对应内容的分录列表
		Map<String,Object> procPermMap = getProcPermMap(activityObj, sumConfIdId, flowrunodeObj);

		// Once any permission exists, each of the three keys is filled, with all flags false where
		// the scheme says nothing, so callers can read every key without a null check.
		if(!procPermMap.isEmpty()){
			Map<String,Boolean> atvMap = (Map<String,Boolean>)procPermMap.get("adjustscore");
			if(atvMap==null||atvMap.isEmpty()){
				atvMap = new HashMap<>(16);
				atvMap.put("fielddisplayitem",false);
				atvMap.put("fieldmustinputitem",false);
				atvMap.put("fieldmodifyitem",false);
			}
			sumPermMap.put("adjustscore",atvMap);

			Map<String,Boolean> atclMap = (Map<String,Boolean>)procPermMap.get("adjustrank");
			if(atclMap==null||atclMap.isEmpty()){
				atclMap = new HashMap<>(16);
				atclMap.put("fielddisplayitem",false);
				atclMap.put("fieldmustinputitem",false);
				atclMap.put("fieldmodifyitem",false);
			}
			sumPermMap.put("adjustrank",atclMap);

			Map<String,Boolean> insMap = (Map<String,Boolean>)procPermMap.get("adjustdesc");
			if(insMap==null||insMap.isEmpty()){
				insMap = new HashMap<>(16);
				insMap.put("fielddisplayitem",false);
				insMap.put("fieldmustinputitem",false);
				insMap.put("fieldmodifyitem",false);
			}
			sumPermMap.put("adjustdesc",insMap);

		}

		return sumPermMap;
	}

	
	/** 
	 * @Description 根据评估表里设置的总等级，去查询出对应的绩效等级里对应的等级序号、等级标签
	 *
	 * @param perfLevelId
	 *            得到评估表里总分配置里设置的总等级id
	 *                  
	 * @return List<ComboItem> 下拉框的选项
	 */
	public List<kd.bos.form.field.ComboItem> queryPerfLevelItemByRule(Long perfLevelId) {
		List<kd.bos.form.field.ComboItem> comboItems = new ArrayList<>(10);
		// Same as the private option builder but returns the form-layer ComboItem type; a zero id
		// returns no options, and the id must be non-null.
		if (perfLevelId.longValue() == 0L) {
			return comboItems;
		}
		DynamicObject perfLevelDy=new PerfLevelEntityService().queryOne(perfLevelId);
		DynamicObjectCollection levelConf=perfLevelDy.getDynamicObjectCollection("entryentity");
		for (DynamicObject level : levelConf) {
			kd.bos.form.field.ComboItem comboItem = new kd.bos.form.field.ComboItem();
			comboItem.setCaption(new LocaleString(level.getString("levelname")));
			comboItem.setValue(level.getString("seq"));
			comboItems.add(comboItem);
		}
		return comboItems;

	}

	
	/** 
	 * @Description 查询流程任务实体记录
	 *
	 * @param taskId
	 *            业务主键ID
	 *                  
	 * @return 流程任务实体记录
	 */
	public DynamicObject queryTaskInfo(Long taskId) {
		// Delegates the primary-key lookup to the workflow support service.
		return new FlowRunSupDomainService().queryTaskByPk(taskId);
	}

	
	/**
	 * @Description 查询调整评分记录
	 *              
	 * @param taskId
	 *                  
	 * @return 调整评分记录
	 */
	public DynamicObject queryAdjEvalRecord(Long taskId) {
		// Matches by flowrutask, returning the task's adjustment record as stored by
		// saveEvalAdjRecord or saveEvalAdjObj.
		QFilter sumareaFilter = new QFilter("flowrutask", "=", taskId);
		return new EvalAdjustmentEntityService().queryOne("actevalobj, batcs, batcl, atv, atcs, atcl, ins",
				sumareaFilter);
	}

	/**
	 * @Description 查询考核对象已处理的总分区域评估记录，当前角色只取当前任务的记录
	 * 
	 * @param actEvalObjId 考核对象ID
	 * @param taskId 任务ID
	 *                  
	 * @return 总分区域评估记录
	 */
	public DynamicObject[] querySumRecordByActEvalObjId(Long actEvalObjId,Long taskId) {
		//流程任务列表中的任务获取
		FlowRuTaskEntityService FLOW_RU_TASK_ENTITY_SERVICE = new FlowRuTaskEntityService();
		// The task must exist; its role and process ids shape the filter below.
		DynamicObject taskObj = FLOW_RU_TASK_ENTITY_SERVICE.queryTaskByPk(taskId);
		long flowRuRoleId=taskObj.getLong("flowrurole.id");
		long flowRuProcId=taskObj.getLong("flowruproc.id");

		// The filters are built to keep processed tasks that either belong to another role of the
		// same process and are not co-tasks, or are this very task. Results come newest first by
		// modifytime.
		QFilter sumRecordFilter = new QFilter("actevalobj", "=", actEvalObjId);
		QFilter taskStatus = new QFilter("flowrutask.taskstatus", "=", FlowRuTaskStatusEnum.PROCESSED.getCode());
		QFilter coTaskFilter = new QFilter("flowrutask.flowrurole.id", "!=", flowRuRoleId).and(new QFilter("flowrutask.iscotask", "=", false)).and(new QFilter("flowruproc", "=", flowRuProcId));
		coTaskFilter.or(new QFilter("flowrutask.flowrurole.id", "=", flowRuRoleId).and(new QFilter("flowrutask.id", "=", taskId)));
		taskStatus.and(coTaskFilter);
		return new ObjSumAreaRecordEntityService().query(
				"actevalobj, ose, ole, eval, " + "flowrutask, flowrutask.taskstatus, flowrutask.handler, flowrunode.iscrossnode",
					new QFilter[] {sumRecordFilter,taskStatus}, "modifytime desc");
	}


	/**
	 * @Description 查询考核对象已处理的调整评分记录，当前角色只取当前任务的记录
	 *
	 * @param actEvalObjId 考核对象ID
	 * @param taskId 任务ID
	 * @return 调整评分记录
	 */
	public DynamicObject[] queryAdjRecordByActEvalObjId(Long actEvalObjId,Long taskId) {
		//流程任务列表中的任务获取
		FlowRuTaskEntityService FLOW_RU_TASK_ENTITY_SERVICE = new FlowRuTaskEntityService();
		DynamicObject taskObj = FLOW_RU_TASK_ENTITY_SERVICE.queryTaskByPk(taskId);
		long flowRuRoleId=taskObj.getLong("flowrurole.id");
		long flowRuProcId=taskObj.getLong("flowruproc.id");

		// Same task selection as querySumRecordByActEvalObjId, applied to adjustment records and
		// returned as an original array, newest first.
		QFilter adjFilter = new QFilter("actevalobj", "=", actEvalObjId);
		adjFilter.and(new QFilter("flowrutask.taskstatus", "=", FlowRuTaskStatusEnum.PROCESSED.getCode()));
		QFilter coTaskFilter = new QFilter("flowrutask.flowrurole.id", "!=", flowRuRoleId).and(new QFilter("flowrutask.iscotask", "=", false)).and(new QFilter("flowruproc", "=", flowRuProcId));
		coTaskFilter.or(new QFilter("flowrutask.flowrurole.id", "=", flowRuRoleId).and(new QFilter("flowrutask.id", "=", taskId)));
		adjFilter.and(coTaskFilter);
		return new EvalAdjustmentEntityService().queryOriginalArray(
				"atcs, ins, atcl, " + "actevalobj, flowrutask.id, flowrutask.taskstatus", new QFilter[] { adjFilter },
				"modifytime desc");
	}

	
	
	/** 
	 * @Description 查询NDR记录
	 *
	 * @param actEvalObjId 考核对象ID
	 *                  
	 * @return NDR记录
	 */
	public DynamicObject[] queryNdrRecordByActEvalObjId(Long actEvalObjId) {
		// Returns every node-result record of the object, across processes and nodes.
		QFilter activityFilter = new QFilter("actevalobj", "=", actEvalObjId);
		return new ObjNodeResEntityService().queryOriginalArray(
				"flowruproc, flowrunode, sont, activity, actevalobj", new QFilter[] { activityFilter });
	}

	/**
	 * @Description  根据流程任务ID查询对应流程权限方案中的控件分录设置
	 *              
	 * @param taskId
	 *           流程任务ID
	 *                  
	 * @return 权限控件配置
	 */
	public Map<String, Object> queryPermissionConfig(Long taskId) {
		QFilter taskFilter = new QFilter("id", "=", taskId);
		// Builds a map holding flowrunodeId and flowrunodeIndex plus one entry per scope row,
		// keyed by score content number with the show-area number as value; a content listed twice
		// keeps its last row.
		DynamicObject flowruTaskObj = new FlowRuTaskEntityService().queryOne("activity, flowruproc, flowrunode, flowrunode.index",
					new QFilter[] { taskFilter });
		QFilter activityFilter = new QFilter("id", "=", flowruTaskObj.getLong("activity"));
		DynamicObject activityObj=new AssessActivityEntityService().queryOne(
				"executescheme, processpermsetting", new QFilter[] { activityFilter });
		// 键为评分内容编码，值为显示范围编码
		Map<String, Object> permissionConfig = new HashMap<>(16);
		QFilter flowrunodeFilter = new QFilter("id", "=", flowruTaskObj.getLong("flowrunode.id"));
		DynamicObject flowrunodeObj=new FlowRuNodeEntityService()
				.queryOne("name, flownodedef, index",new QFilter[] { flowrunodeFilter });
		QFilter procPermFilter = new QFilter("scopeareaentry.aflowdefnode", "=",
				flowrunodeObj.getLong("flownodedef.id"));
		
		Long procPermId = activityObj.getLong("processpermsetting.id");
		procPermFilter.and(new QFilter("id", "=", procPermId));
		// The query is filtered by the activity's process permission scheme id and by this node's
		// definition id on the scope rows.
		DataSet procPermObjs=new ProcessPermsettingEntityService()
				.queryDataSet("epa_processpermsetting","scopeareaentry.aflowdefnode, scopeareaentry.scorecontent.number, scopeareaentry.scoreshowarea.number",
				new QFilter[] {procPermFilter});
		permissionConfig.put("flowrunodeId", flowruTaskObj.getLong("flowrunode.id"));
		permissionConfig.put("flowrunodeIndex", flowrunodeObj.getInt("index"));
		for(Row procPermObj : procPermObjs){
			String scoreContent = procPermObj.getString("scopeareaentry.scorecontent.number");
			String scoreshowarea = procPermObj.getString("scopeareaentry.scoreshowarea.number");
			permissionConfig.put(scoreContent,scoreshowarea);
		}
		// The DataSet is closed only after the loop has read every row.
		procPermObjs.close();
		return permissionConfig;
	}

	/** 
	 * @Description 根据评估活动ID，查询出对应评估活动记录
	 *
	 * @param activityId 评估活动ID
	 *                  
	 * @return 对应评估活动记录
	 */
	public DynamicObject queryActivityById(long activityId) {
		QFilter activityFilter = new QFilter("id", "=", activityId);
		return new AssessActivityEntityService().queryOne("name, dynamicpermission.id", new QFilter[] { activityFilter });
	}

	/**
	 * @Description 得到流程权限方案中的匿评列表
	 *
	 * @param procPermId
	 *            流程权限方案ID
	 * @return 节点与显示范围的映射
	 */
	public Map<Long, String> queryAnonymity(Long procPermId) {

		Map<Long, String> anonymityMap = new HashMap<>(16);

		// Selects only scope rows whose content is the anonymous entry of ProcPermContentEnum.
		// Each node definition id maps to its show-area number, with a later row for the same node
		// replacing an earlier one.
		QFilter procPermFilter = new QFilter("id", "=", procPermId);
		procPermFilter.and(new QFilter("scopeareaentry.scorecontent.number", "=", ProcPermContentEnum.ANONYMOUS.getCode()));
		DataSet procPermDataSet = new ProcessPermsettingEntityService()
				.queryDataSet("epa_processpermsetting","scopeareaentry.aflowdefnode, scopeareaentry.scorecontent.number, scopeareaentry.scoreshowarea.number",
				new QFilter[] {procPermFilter});
		for(Row row:procPermDataSet){
			Long aflowdefnode = row.getLong("scopeareaentry.aflowdefnode");
			String scoreContent = row.getString("scopeareaentry.scoreshowarea.number");
			anonymityMap.put(aflowdefnode,scoreContent);
		}
		// Closed after the loop has read every row.
		procPermDataSet.close();
		return anonymityMap;
	}

	
	
	/** 
	 * @Description 根据评估活动ID查询评估活动记录
	 *
	 * @param activityId
	 *            评估活动ID
	 *                  
	 * @return 评估活动记录
	 */
	public DynamicObject queryExecuteSchemeByActivityID(Long activityId) {
		// Returns the activity record loaded by primary key.
		return new AssessActivityEntityService()
				.queryOne(activityId);
	}

	
	
	/** 
	 * @Description 根据ID查询执行方案
	 *
	 * @param execSchemeId 执行方案ID
	 *                  
	 * @return 对应执行方案
	 */
	public DynamicObject queryExecuteScheme(Long execSchemeId) {
		// Returns the execute scheme with the given id.
		return new ExecuteSchemeEntityService().queryOne(execSchemeId);
	}

	
	
	/** 
	 * @Description 根据评估表ID获取对应评估表实体记录
	 *
	 * @param assessFormId 评估表ID
	 *                  
	 * @return 评估表实体记录
	 */
	public DynamicObject queryAssessForm(Long assessFormId) {
		// Returns the assess form with the given id.
		return new AssessFormEntityService().queryOne(assessFormId);
	}

	
	/**
	 * @Description 获取批量任务明细信息
	 *
	 * @param batchTaskId
	 * @return
	 *
	 */
	public List<Map<String, Object>> getBatchTaskDetails(Long batchTaskId) {
		// Restricts batch details to tasks that are waiting, processing, processed or returned and
		// handled by the current user.
		QFilter taskStatusFilter = new QFilter("taskstatus", "in", Arrays.asList(FlowRuTaskStatusEnum.WAITING.getCode(),
				FlowRuTaskStatusEnum.PROCESSING.getCode(),
				FlowRuTaskStatusEnum.PROCESSED.getCode(),
				FlowRuTaskStatusEnum.RETURNED.getCode() ));
		taskStatusFilter.and("handler", "=", RequestContext.get().getCurrUserId());
		return new FlowRuSecondDomainService().getBatchTaskDetails(batchTaskId, taskStatusFilter);
	}

	
	/**
	 * @Description 保存调整评分对象
	 *              
	 * @param dyObj
	 */
	public void saveEvalAdjObj(DynamicObject dyObj) {
		// Single-row counterpart of saveEvalAdjRecord: the task's rollback mark is reset first,
		// then its existing record is updated or a new one inserted.
		Long flowrutaskId = dyObj.getLong("flowrutask.id");
		resetRollBackedMark(Collections.singletonList(flowrutaskId));
		QFilter adjRecordFilter = new QFilter("flowrutask","=",flowrutaskId);
		DynamicObject adjRecordObj = new EvalAdjustmentEntityService().queryOne("batcs, atcs, atv, ins, batcl, atcl, actevalobj, "
				+ "assessyear, assessperiod, activity, perforg, flowrutask, flowruproc, flowrunode, flowrurole, "
				+ "creator, createtime, modifier, modifytime",new QFilter[]{adjRecordFilter});
		Long userId = UserServiceHelper.getCurrentUserId();
		// A new record needs the task and evaluation object loaded again, since dyObj supplies
		// only their ids here; both must exist.
		if(HRObjectUtils.isEmpty(adjRecordObj)){
			Long rowareainsId = DBServiceHelper.genLongIds("epa_objadjrecord", 1)[0];
			// 新建调整评分记录
			DynamicObject adjObj = new EvalAdjustmentEntityService().generateEmptyDynamicObject();
			Long taskId = dyObj.getLong("flowrutask.id");
			DynamicObject taskObj = queryTaskInfo(taskId);
			Long actEvalObjId = dyObj.getLong("actevalobj");
			DynamicObject actEvalObj = queryActEvalObjById(actEvalObjId);
			adjObj.set("id", rowareainsId);
			adjObj.set("batcs",dyObj.getBigDecimal("batcs"));
			adjObj.set("atv",dyObj.getBigDecimal("atv"));
			adjObj.set("atcs",dyObj.getBigDecimal("atcs"));
			adjObj.set("ins",dyObj.getString("ins"));
			adjObj.set("batcl",dyObj.getString("batcl"));
			adjObj.set("atcl",dyObj.getString("atcl"));
			adjObj.set("actevalobj",dyObj.getLong("actevalobj"));
			adjObj.set("assessyear",actEvalObj.getInt("assessyear"));
			adjObj.set("assessperiod",actEvalObj.getString("assessperiod"));
			adjObj.set("activity",actEvalObj.getLong("activity.id"));
			adjObj.set("perforg",actEvalObj.getLong("perforg.id"));
			adjObj.set("flowrutask",taskObj.getLong("id"));
			adjObj.set("flowruproc",taskObj.getLong("flowruproc.id"));
			adjObj.set("flowrunode",taskObj.getLong("flowrunode.id"));
			adjObj.set("flowrurole",taskObj.getLong("flowrurole.id"));
			adjObj.set("creator",userId);
			adjObj.set("createtime",new Date());
			adjObj.set("modifier",userId);
			adjObj.set("modifytime",new Date());
			new EvalAdjustmentEntityService().saveOne(adjObj);
		}else{
			// An update keeps creator and the context fields and replaces only the scores, texts,
			// modifier and modify time.
			adjRecordObj.set("batcs",dyObj.getBigDecimal("batcs"));
			adjRecordObj.set("atv",dyObj.getBigDecimal("atv"));
			adjRecordObj.set("atcs",dyObj.getBigDecimal("atcs"));
			adjRecordObj.set("ins",dyObj.getString("ins"));
			adjRecordObj.set("batcl",dyObj.getString("batcl"));
			adjRecordObj.set("atcl",dyObj.getString("atcl"));
			adjRecordObj.set("modifier",userId);
			adjRecordObj.set("modifytime",new Date());
			new EvalAdjustmentEntityService().saveOne(adjRecordObj);
		}
	}

	/**
	 * @Description 根据批量任务ID获取批量任务明细列表
	 *
	 * @param taskId cusFilter
	 * @return
	 */
	public List<Map<String, Object>> getBatchTaskList(Long taskId, QFilter cusFilter) {
		List<Map<String, Object>> taskListMap = new ArrayList<>(10);
		// 根据任务ID找到批量任务ID
		DynamicObject[] batchTaskDyns = new BatchTaskmapEntityService()
				.queryTaskByBatchTaskIds(Collections.singletonList(taskId));
		// 如果存在批量任务ID，则找到第一个单个处理任务的ID，反之，直接将单个任务ID作为记录任务ID
		if (batchTaskDyns.length > 0) {
			// When the id is a batch task id, the first mapped single task stands in for it;
			// otherwise the id itself is used as a single task.
			taskId = batchTaskDyns[0].getLong("rutask.id");
		}
		DynamicObject taskDyo = new FlowRuTaskEntityService().queryTaskByPk(taskId);
		if(null==taskDyo){
			return taskListMap;
		}
		// Sibling tasks share handler, activity and role definition with the reference task,
		// narrowed further by cusFilter when one is given.
		QFilter taskFilter = new QFilter("handler", "=", taskDyo.getDynamicObject("handler").getLong("id"));
		taskFilter.and("activity", "=", taskDyo.getLong("activity"));
		taskFilter.and("flowrurole.flowdefrole.id", "=", taskDyo.getLong("flowrurole.flowdefrole.id"));
		if(null!=cusFilter){
			taskFilter.and(cusFilter);
		}
		DynamicObject[] taskDyns = new FlowRuTaskEntityService().loadTasksByCusFilter(taskFilter);
		for (DynamicObject task : taskDyns) {
			Map<String, Object> taskMap = new HashMap<>(16);
			// Each map exposes per-task values, including the evaluation object of the task's
			// process and the task's entryentity collection under indicatorColl.
			taskMap.put("taskId", task.getLong("id"));
			taskMap.put("actEvaObjId", task.getLong("flowruproc.actevalobj"));
			taskMap.put("taskStatus", task.getString("taskstatus"));
			taskMap.put("indicatorColl", task.getDynamicObjectCollection("entryentity"));
			taskMap.put("iscrossevaluate", task.getBoolean("iscrossevaluate"));
			taskMap.put("activity", task.getLong("activity"));
			taskMap.put("flowrunode", task.getLong("flowrunode.id"));
			taskMap.put("flowrurole", task.getLong("flowrurole.id"));
			taskMap.put("handler", task.getLong("handler.id"));
			taskListMap.add(taskMap);
		}
		return taskListMap;
	}

	/**
	 * 按流程权限方案针对  评分、评等级、调整说明得到对应是否必输的状态
	 *
	 * @param taskId
	 * @return
	 */
	public Map<String,Boolean> querySumMustInputMap(Long taskId) {


		//同querySumAdjConf方法
		Map<String,Boolean> sumMustInput = new HashMap<>(16);
		// 根据任务ID找到对应具体流程任务记录对象，在此可获取评估活动对象
		QFilter taskFilter = new QFilter("id", "=", taskId);
		//得到流程任务实体
		DynamicObject flowruTaskObj = new FlowRuTaskEntityService()
				.queryOne("activity, flowruproc, flowrunode", new QFilter[]{taskFilter});

		// 根据流程任务中的评估活动实体对象ID得到对应实体对象
		QFilter activityFilter = new QFilter("id", "=", flowruTaskObj.getLong("activity"));
		DynamicObject activityObj=new AssessActivityEntityService()
				.queryOne("assessform, dynamicpermission",new QFilter[]{activityFilter});


		// 根据评估活动中的评估表ID得到对应评估表对象
		Long assessFormId = activityObj.getLong("assessform.id");
		QFilter assessFormFilter = new QFilter("id", "=", assessFormId);
		DynamicObject assessFormObj=new AssessFormEntityService()
				.queryOne("evalway, numaccuracy, sumconf, sumperflevel ",new QFilter[]{assessFormFilter});
		assessFormObj.getInt("numaccuracy");
		//得到总分配置的Id属性，在工作流节点的控件的权限关联部分会用到
		Long sumConfIdId = assessFormObj.getLong("sumconf");
		// 按区域字段编码得到总分配置中对应字段信息
		DynamicObject sumConfObj=new SumConfigEntityService().queryOne(sumConfIdId);
		DynamicObjectCollection filedEntry=sumConfObj.getDynamicObjectCollection("entryentity");
		// fieldMap is consulted only for the "ole" entry: a displayed level counts as required
		// only when the sum config itself has an ole entry.
		Map<String, DynamicObject> fieldMap = filedEntry.stream().collect(
				Collectors.toMap(filedInfo ->filedInfo.getDynamicObject("areafield").getString("number"), Function.identity()));

		//根据任务ID，得到对应流程节点
		QFilter flowruprocFilter = new QFilter("id", "=", flowruTaskObj.getLong("flowruproc.id"));
		DynamicObject flowruprocObj=new FlowRuProcEntityService().queryOne("defproc",new QFilter[]{flowruprocFilter});
		// 从流程任务对象中获取流程节点ID，并根据流程节点ID找到对应流程节点对象
		QFilter flowrunodeFilter = new QFilter("id", "=", flowruTaskObj.getLong("flowrunode.id"));
		DynamicObject flowrunodeObj=new FlowRuNodeEntityService()
				.queryOne("name, flownodedef, index",new QFilter[]{flowrunodeFilter});
		QFilter defprocFilter = new QFilter("id", "=", flowruprocObj.getLong("defproc.id"));
		
		DynamicObject defprocObj=new FlowDefProcEntityService().queryOne("name, index, nodeentry, nodeentry.adjusetscorelowerlimit, nodeentry.adjustscoreuplimit",
				new QFilter[]{defprocFilter});
		DynamicObjectCollection defNodeConfig=defprocObj.getDynamicObjectCollection("nodeentry");
		// The node definition row must exist in the process definition, since it is dereferenced.
		DynamicObject defnodeObj=defNodeConfig.stream().filter(obj -> flowrunodeObj.getLong("flownodedef.id")==obj.getLong("id")).findFirst().orElse(null);
		defnodeObj.getBigDecimal("adjusetscorelowerlimit");
		defnodeObj.getBigDecimal("adjustscoreuplimit");
		// 得到对应节点的角色
		new FlowRunSupDomainService().queryNodeRoleConfigByTask(taskId);
		// 从流程节点配置信息里找到对应流程权限方案
		long newProcPermId = activityObj.getLong("dynamicpermission.id");
		long flowNodeDefId = flowrunodeObj.getLong("flownodedef.id");
		// Permission flags per area field id for this node's sum area, built by
		// getAreaFieldPermMap.
		Map<Long, Map<String, Boolean>> areaFieldPermMap = getAreaFieldPermMap(sumConfIdId, newProcPermId, flowNodeDefId);
		if(areaFieldPermMap!=null){
			Set<Long> areaFieldIdSet = areaFieldPermMap.keySet();
			QFilter filter = new QFilter("id","in",areaFieldIdSet);
			DynamicObject[] fieldArr = new AreaFieldEntityService()
					.queryOriginalArray("id,number",new QFilter[]{filter});
			if(fieldArr!=null){
				for (DynamicObject fieldDy : fieldArr) {
					if(fieldDy!=null){
						String number = fieldDy.getString("number");
						long areaFieldId = fieldDy.getLong("id");
						Map<String, Boolean> procPermObj = areaFieldPermMap.get(areaFieldId);
						Boolean fielddisplayitem = procPermObj.get("fielddisplayitem");
						Boolean fieldmustinputitem = procPermObj.get("fieldmustinputitem");
						Boolean fieldmodifyitem = procPermObj.get("fieldmodifyitem");
						// Only the plain codes ose, ole and eval are recognised here, mapped to
						// atv, atcl and ins. A hidden field is never required, so display false
						// with must-input true still yields false.
						switch (number) {
							case "ose":
								if (fielddisplayitem) {
									//调整分字段
									sumMustInput.put("atv", fieldmustinputitem);
								} else {
									//调整分字段
									sumMustInput.put("atv", false);
								}
								break;
							case "ole":
								if (fielddisplayitem) {
									DynamicObject oleObj = fieldMap.get("ole");
									if (oleObj != null) {
										if (fielddisplayitem) {
											sumMustInput.put("atcl", fieldmustinputitem);
										}else {
											sumMustInput.put("atcl", false);
										}
									}else {
										sumMustInput.put("atcl", false);
									}
								}else {
									sumMustInput.put("atcl", false);
								}
								break;
							case "eval":
								if (fielddisplayitem) {
									sumMustInput.put("ins", fieldmustinputitem);
								}else{
									sumMustInput.put("ins", false);
								}
								break;
							default:
								break;
						}
					}
				}
			}
		}

		// Every key ends up present, defaulting to false when the scheme had no entry for it.
		if(!sumMustInput.containsKey("atv")){
			sumMustInput.put("atv", false);
		}
		if(!sumMustInput.containsKey("atcl")){
			sumMustInput.put("atcl", false);
		}
		if(!sumMustInput.containsKey("ins")){
			sumMustInput.put("ins", false);
		}
	return sumMustInput;
}

	/**
	 * Same scan as the first half of getProcPermMap: only the area whose page instance id equals
	 * the sum config id counts, hidden areas are skipped, and later entries for the same field id
	 * overwrite earlier ones.
	 */
	private Map<Long, Map<String, Boolean>> getAreaFieldPermMap(Long sumConfIdId, Long newProcPermId, Long flowNodeDefId) {
		// 读取节点的动态权限配置，得到总分区域各字段的权限
		DynPermissionConfigService dynPermissionConfigService = new DynPermissionConfigService();
		DynamicPermissionConfigVO dynamicPermissions = dynPermissionConfigService.getDynamicPermissions(newProcPermId, Collections.singletonList(flowNodeDefId));
		Map<Long, Map<String, Boolean>> areaFieldPermMap = new HashMap<>(16);
		if (dynamicPermissions != null) {
			Map<Long, List<ContentAreaEntry>> contentAreaEntriesMap = dynamicPermissions.getContentAreaEntriesMap();
			if (contentAreaEntriesMap != null) {
				List<ContentAreaEntry> contentAreaEntries = contentAreaEntriesMap.get(flowNodeDefId);
				if (contentAreaEntries != null) {
					for (ContentAreaEntry contentAreaEntry : contentAreaEntries) {
						if (contentAreaEntry != null) {
							Long areaPageInsId = contentAreaEntry.getAreapageInsId();
							if (sumConfIdId != null && sumConfIdId.equals(areaPageInsId)) {
								List<ContentFieldEntry> fieldEntries = contentAreaEntry.getFieldEntries();
								Boolean areaDisplay = contentAreaEntry.getAreaDisplay() == null ? false : contentAreaEntry.getAreaDisplay();
								if (areaDisplay != null && !areaDisplay) {
									continue;
								}
								if (fieldEntries != null) {
									for (ContentFieldEntry fieldEntry : fieldEntries) {
										if (fieldEntry != null) {
											Long areaFieldId = fieldEntry.getAreaFieldId();
											Map<String, Boolean> procPermItemMap = getProcPermItemMap(fieldEntry);
											areaFieldPermMap.put(areaFieldId, procPermItemMap);
										}
									}
								}
							}
						}
					}
				}
			}
		}
		return areaFieldPermMap;
	}

	/**
	 * Null flags become false, so a field without settings is hidden, locked and optional.
	 */
	private Map<String, Boolean> getProcPermItemMap(ContentFieldEntry fieldEntry) {
		Boolean fieldDisplay = fieldEntry.getFieldDisplay() == null ? false : fieldEntry.getFieldDisplay();
		Boolean fieldModify = fieldEntry.getFieldModify() == null ? false : fieldEntry.getFieldModify();
		Boolean fieldMustInput = fieldEntry.getFieldMustInput() == null ? false : fieldEntry.getFieldMustInput();
		Map<String, Boolean> procPermItemMap = new HashMap<>(16);
		procPermItemMap.put("fielddisplayitem", fieldDisplay);
		procPermItemMap.put("fieldmustinputitem", fieldMustInput);
		procPermItemMap.put("fieldmodifyitem", fieldModify);
		return procPermItemMap;
	}

	/**
	 * 根据绩效项区域配置ID获取对应配置实体记录
	 *
	 * @param areaConfId 绩效项区域配置ID
	 * @return 配置实体记录
	 */
	public DynamicObject queryGenAreaConf(Long areaConfId) {
		return new NormalConfigEntityService().queryOne(areaConfId);
	}

	/**
	 * 根据加减分项区域配置ID获取对应配置实体记录
	 *
	 * @param areaConfId 加减分项区域配置ID
	 * @return 配置实体记录
	 */
	public DynamicObject queryAddSubAreaConf(Long areaConfId) {
		return new PlusMinusConfigEntityService().queryOne(areaConfId);
	}

	/**
	 * 根据绩效等级ID查询对应绩效等级记录
	 *
	 * @param sumperfLevelId
	 * @return 评估表里配置的绩效等级
	 */
	public DynamicObject queryPerfLevelById(Long sumperfLevelId) {
		return new PerfLevelEntityService().queryOne(sumperfLevelId);
	}


	/**
	 * @Description 按传入任务获取相关流程权限方案配置
	 * @param taskIdList 任务ID列表
	 * @return 权限方案配置
	 */
	public Map<Long,Object> queryBatchProcessPermSettingScope(List<Long> taskIdList) {
		// Returns an empty map for a null or empty list, or when none of the tasks exists.
		Map<Long,Object> permCfgMap = new HashMap<>(16);
		if(taskIdList==null||taskIdList.isEmpty()){
			return permCfgMap;
		}
		DynamicObject[] taskObjs = queryTaskById(taskIdList);
		if(taskObjs==null||taskObjs.length<=0){
			return permCfgMap;
		}
		// The first task's activity supplies the permission scheme, so all tasks must belong to
		// one activity; node definition ids are de-duplicated through a set before the scheme is
		// queried.
		Long activityId = (Long) taskObjs[0].getLong("activity");
		DynamicObject activityObj = queryActivityById(activityId);
		Long procPermId = activityObj.getLong("dynamicpermission.id");
		Set<Long> nodeDefIdSet = Arrays.stream(taskObjs).map(obj -> obj.getLong("flowrunode.flownodedef.id")).collect(Collectors.toSet());
		List<Long> nodeDefIdList = new ArrayList<>(nodeDefIdSet);
		permCfgMap = new ObjProcessPermSettingEntityService().queryBatchProcessPermSettingScope(procPermId, nodeDefIdList);
		return permCfgMap;
	}

	/**
	 * @Description 获取上一角色最后一个完成的任务ID
	 *
	 * @param taskId 任务ID
	 *                  
	 * @return 上一角色最后一个完成的任务ID
	 */
	public Long queryPreRoleLastTaskOfEval(Long taskId) {
		// A null task id, or a task on the first node's first role, returns null because no
		// earlier role exists.
		if(taskId==null){
			return null;
		}
		//检验是否为首节点首角色
		boolean isFirstNodeAndRole = queryIsFirstNodeAndRole(taskId);
		if(isFirstNodeAndRole){
			return null;
		}
		//根据任务ID找到对应流程任务对象
		DynamicObject taskObj = new FlowRunSupDomainService().queryTaskByPk(taskId);
		long flowRuRoleId=taskObj.getLong("flowrurole.id");
		//对应角色序列比自己小的角色
		DynamicObject[] roles = queryLessThanRoleSortRoles(flowRuRoleId);
		// Without an earlier role on this node, the last roles of the previous node are taken;
		// otherwise, the earlier roles sharing the first one's sort number. Both maps go from role
		// definition id to running role id.
		if (roles == null || roles.length == 0) {
			//若此角色没有比自己小的角色，则取上一节点的最后角色
			Map<Long, Long> roleMap = queryPreNodeLastRoleMap(taskId);
			return getNextEvalLastTaskId(roleMap);
		}else{
			//否则，找到序列比自己小的角色中排序号与首个角色相同的角色
			Map<Long,Long> sortRoleDefMap = getMaxOverSortRoleMap(roles);
			return getNextEvalLastTaskId(sortRoleDefMap);
		}

	}

	//在配置了评分/签核至下一级的角色中，找到最后一个任务ID
	private Long getNextEvalLastTaskId(Map<Long,Long> sortRoleDefMap) {
		//	先得到此角色所有的角色配置
		Set<Long> defRoleIdSet = sortRoleDefMap.keySet();
		//准备好下一个角色实例Id列表
		List<Long> nextRuRoleIdList = new ArrayList<>(10);
		//得到对应角色的设定规则配置
		Map<Long, NodeRoleConfigBo> roleConfigBoMap = new FlowRunSupDomainService().queryNodeRoleConfigByTask(defRoleIdSet);
		// Keeps only running roles whose configuration has isevaluatenext set to true; null
		// entries and null settings are skipped.
		if(roleConfigBoMap!=null){
			Iterator<Map.Entry<Long, NodeRoleConfigBo>> iterator = roleConfigBoMap.entrySet().iterator();
			while(iterator.hasNext()){
				Map.Entry<Long, NodeRoleConfigBo> next = iterator.next();
				if(next==null){
					continue;
				}
				NodeRoleConfigBo roleConfigBo = next.getValue();
				if(roleConfigBo==null){
					continue;
				}
				//取评分/签核至下一级=是
				Boolean isEvalNext = roleConfigBo.getIsevaluatenext();
				if(isEvalNext!=null&&isEvalNext){
					//得到实例角色ID
					Long ruRoleId = sortRoleDefMap.get(next.getKey());
					if(ruRoleId!=null){
						nextRuRoleIdList.add(ruRoleId);
					}
				}
			}
		}

		//读取这些角色实例下最后一个任务ID
		Long lastTaskIdOfFinish = queryLastTaskIdByRoleIds(nextRuRoleIdList);
		// The latest task among the kept roles is returned, or null when no role qualified.
		return lastTaskIdOfFinish;
	}

	/**
	 * @Description 根据角色实例ID，获取对应角色下办理最晚的一个任务的ID
	 * @param ruRoleIds
	 * @return
	 */
	public Long queryLastTaskIdByRoleIds(List<Long> ruRoleIds) {
		// A null or empty role list returns null without querying.
		if(ruRoleIds == null || ruRoleIds.isEmpty()){
			return null;
		}
		DynamicObject taskObj = new FlowRunSupDomainService().queryLastTaskByRoleIds(ruRoleIds);
		if(taskObj==null){
			return null;
		}else{
			return taskObj.getLong("id");
		}
	}


	/**
	 * @Description 取出与第一个有效角色排序号相同的角色，键为角色定义ID，值为角色实例ID
	 *              
	 * @param roles
	 *            对应角色序列比自己小的角色
	 * @return 角色定义ID与角色实例ID的映射
	 */
	private Map<Long,Long> getMaxOverSortRoleMap(DynamicObject[] roles) {
		Map<Long,Long> ruRoleMap = new HashMap<>(16);
		DynamicObject maxSortRole = null;
		// The first non-null role in array order sets the reference sort number, and every role
		// with the same turnoversort is collected. Example: sort numbers 3, 3, 2 keep the first
		// two roles.
		for (DynamicObject role : roles) {
			if (role == null) {
				continue;
			} else {
				if(maxSortRole==null){
					maxSortRole = role;
				}
				int turnOverSort=role.getInt("turnoversort");
				int maxTurnOverSort=maxSortRole.getInt("turnoversort");
				if(maxTurnOverSort==turnOverSort){
					ruRoleMap.put(role.getLong("flowdefrole.id"), role.getLong("id"));
					continue;
				}
			}
		}
		return ruRoleMap;
	}

	/**
	 * @Description 获取自己角色上一节点最后一个角色的ID
	 *              
	 * @param taskId
	 *                  
	 * @return 上一节点最后一个角色ID
	 */
	public Map<Long, Long> queryPreNodeLastRoleMap(Long taskId) {
		// Delegates to the workflow support service; the map goes from role definition id to
		// running role id.
		Map<Long, Long> roleDefMap = new FlowRunSupDomainService().queryPreNodeLastRoleMap(taskId);
		return roleDefMap;
	}

	/**
	 * @Description 检验是否为首节点首角色
	 *
	 * @param taskId 任务ID
	 *                  
	 * @return 是否首节点首角色
	 */
	public boolean queryIsFirstNodeAndRole(Long taskId) {

		//根据任务ID找到对应流程任务对象
		DynamicObject taskObj=new FlowRunSupDomainService().queryTaskByPk(taskId);
		// Mirrors isFirstNodeAndRole with a primitive result: a missing task counts as first, any
		// earlier role means not first, and otherwise the node position decides.
		if(taskObj==null) {
			// 如果无对应角色和任务的配置对象，默认为第一个节点及角色
			return true;
		}else {
			long flowRuRoleId=taskObj.getLong("flowrurole.id");
			// 对应角色序列在自己角色之前的角色有几个
			DynamicObject[] roles = queryLessThanRoleSortRoles(flowRuRoleId);
			if (roles == null || roles.length == 0) {
				return new FlowRunSupDomainService().queryIsFirstNode(taskId);
			} else {
				return false;
			}

		}
	}

	/**
	 * @Description 得到总分评估记录值
	 *
	 * @param actEvalObjIds 考核对象ID列表
	 * @return 总分评估记录值
	 */
	public DynamicObject[] querySumRecordByActEvalObjIds(List<Long> actEvalObjIds) {
		// Unlike querySumRecordByActEvalObjId, no role or process restriction applies: all
		// processed sum records of the listed objects, newest first.
		QFilter sumRecordFilter = new QFilter("actevalobj", "in", actEvalObjIds);
		QFilter taskStatus = new QFilter("flowrutask.taskstatus", "=", FlowRuTaskStatusEnum.PROCESSED.getCode());
		return new ObjSumAreaRecordEntityService().query(
				"actevalobj, ose, ole, eval, " + "flowrutask, flowrutask.taskstatus, flowrutask.handler, flowrunode.iscrossnode",
				new QFilter[] {sumRecordFilter,taskStatus}, "modifytime desc");
	}

	/**
	 * 根据流程实例ID来获取流程实体对象
	 * @param evalflowinsId 流程实例ID
	 *
	 * @return 流程实体对象
	 */
	public WorkflowRuProcBo getRuProcInstance(Long evalflowinsId) {
		// Delegates the process-instance lookup to the workflow support service.
		return new FlowRunSupDomainService().getRuProcInstance(evalflowinsId);
	}

	/**
	 * 传入流程实例ID，获取其对应的考核对象信息
	 * @param evalflowinsId 评估流程实例ID
	 * @return 返回考核对象信息
	 */
	public DynamicObject queryActEvalObjByFlowInsId(Long evalflowinsId) {
		QFilter filter = new QFilter("evalflowins","=",evalflowinsId);

		// Loads the evaluation object whose evalflowins references the given flow instance, with
		// its person id.
		return new ActivityEvaluationObjectEntityService().queryOne("id, person.id",new QFilter[]{filter});
	}

	/**
	 * 根据人员ID获取用户ID
	 * @param personIds 人员ID列表
	 * @return Map(人员，用户)
	 */
	public Map<Long, Long> getUserIdsByPersonIds(List<Long> personIds) {
		Map<Long, Long> retMap = new HashMap<>(16);
		Map<String, List<Long>> personIdMap = new HashMap<>(16);
		personIdMap.put("person", personIds);
		Map<String,Object> userIdByPersonInfo = new HashMap<>(16);
		// Any exception from the person service is logged and leaves the result empty, so the
		// method returns an empty map instead of failing.
		try{
			IHRPIPersonService personService = new HRPIPersonService();
			userIdByPersonInfo = personService.getUserIdByPersonInfo(personIdMap);
		} catch(Exception e){
			LOG.error("【OPMC】-getUserIdsByPersonIds error,personIds:{}", personIds);
			LOG.error(e);
		}

		if(userIdByPersonInfo.isEmpty())
			return retMap;

		// The response is read as a success flag plus a data map keyed by person id, each value
		// holding the user id under "user".
		Boolean success = (Boolean)userIdByPersonInfo.get("success");
		if(success){
			Map<Long,Object> userInfo = (Map<Long, Object>)userIdByPersonInfo.get("data");
			List<Long> userIds = new ArrayList<>(personIds.size());
			// The first pass gathers user ids so enablement can be checked in one batch call. The
			// second pass keeps only persons whose user is enabled; a user missing from that check
			// counts as disabled.
			for(Long personId : personIds){
				Map<String,Long> user = (Map<String,Long>)userInfo.get(personId);
				if( user != null ){
					Long userId = user.get("user");
					userIds.add(userId);
				}
			}
			//根据获取到的userId查询用户是否可用
			Map<Long, Boolean> userIsEnableMap = batchQueryUserIsEnable(userIds);

			for(Long personId : personIds){
				Map<String,Long> user = (Map<String,Long>)userInfo.get(personId);
				if( user != null ){
					Long userId = user.get("user");
					//过滤不可用用户
					if(userIsEnableMap.getOrDefault(userId,false)){
						retMap.put(personId,userId);
					}

				}
			}
		}

		return retMap;
	}

	/**
	 * 根据用户ID获取其是否可用（未禁用且已启用）
	 * @param userIds
	 * @return
	 */
	private Map<Long, Boolean> batchQueryUserIsEnable(List<Long> userIds) {
		List<Map<String, Object>> userInfo = SysUserServiceHelper.getSysUserInfo(userIds,
				new String[]{"id","isforbidden","enable"});
		Map<Long, Boolean> ret = new HashMap<>(16);
		if(CollectionUtils.isEmpty(userInfo)){
			return ret;
		}
		for(Map<String, Object> user : userInfo){
			// A user counts as enabled when isforbidden is false and enable equals "1"; both
			// values must be present in every row.
			ret.put((Long) user.get("id"),!(Boolean) user.get("isforbidden") && "1".equals(user.get("enable")));
		}
		return ret;
	}

	/**
	 * 获取上一级角色的最后完成任务的总分记录
	 *
	 * @param taskId 任务ID
	 * @return 上一级角色的最后完成任务的总分记录
	 */
	public DynamicObject querySumAreaEvalRecordOfPreRoleLastTask(Long taskId) {
		//根据任务ID找到对应流程任务对象
		DynamicObject taskObj = new FlowRunSupDomainService().queryTaskByPk(taskId);
		// A missing task gives null.
		if(taskObj==null){
			return null;
		}
		long flowRuRoleId=taskObj.getLong("flowrurole.id");
		//对应角色序列比自己小的角色
		DynamicObject[] roles = queryLessThanRoleSortRoles(flowRuRoleId);
		// Same role selection as queryPreRoleLastTaskOfEval, but without the first-node check and
		// with the same-sort grouping written inline; sort numbers 5, 5, 4 keep the first two
		// roles.
		if (roles == null || roles.length == 0) {
			//若此角色没有比自己小的角色，则取上一节点的最后角色
			Map<Long, Long> roleMap = queryPreNodeLastRoleMap(taskId);
			return queryLastTaskSumAreaEvalRecord(roleMap);
		}else{
			//否则，找到序列比自己小的角色中排序号与首个角色相同的角色
			Map<Long,Long> sortRoleMap = new HashMap<>(16);
			DynamicObject maxSortRole = null;
			for (DynamicObject role : roles) {
				if(null!=role){
					if(maxSortRole==null){
						maxSortRole = role;
					}
					int turnOverSort=role.getInt("turnoversort");
					int maxTurnOverSort=maxSortRole.getInt("turnoversort");
					if(maxTurnOverSort==turnOverSort){
						sortRoleMap.put(role.getLong("flowdefrole.id"), role.getLong("id"));
						continue;
					}
				}
			}
			return queryLastTaskSumAreaEvalRecord(sortRoleMap);
		}
	}

	/**
	 * The incoming map goes from role definition id to running role id, while the carry maps below
	 * are keyed by running role id.
	 */
	private DynamicObject queryLastTaskSumAreaEvalRecord(Map<Long,Long> sortRoleMap) {
		//	先得到此角色所有的角色配置
		Set<Long> defRoleIdSet = sortRoleMap.keySet();
		//准备好下一个角色实例Id列表
		List<Long> scoreNextRoleIdList = new ArrayList<>(10);
		//得到对应角色的设定规则配置
		Map<Long, NodeRoleConfigBo> roleConfigBoMap = new FlowRunSupDomainService().queryNodeRoleConfigByTask(defRoleIdSet);
		//记录各角色实例是否带入等级、评语
		Map<Long,Boolean> isCarryLevelMap = new HashMap<>(16);
		Map<Long,Boolean> isCarryEvaluMap = new HashMap<>(16);
		if(roleConfigBoMap!=null){
			Iterator<Map.Entry<Long, NodeRoleConfigBo>> iterator = roleConfigBoMap.entrySet().iterator();
			while(iterator.hasNext()){
				Map.Entry<Long, NodeRoleConfigBo> next = iterator.next();
				if(next==null){
					continue;
				}
				NodeRoleConfigBo roleConfigBo = next.getValue();
				if(roleConfigBo==null){
					continue;
				}
				Long runRoleId = sortRoleMap.get(next.getKey());
				//评等级带入下一级
				Boolean isgradenext = roleConfigBo.getIsgradenext();
				// A role qualifies if it carries levels or scores and comments to the next level;
				// a role carrying both is listed only once.
				if(isgradenext!=null&&isgradenext){
					isCarryLevelMap.put(runRoleId,true);
					scoreNextRoleIdList.add(runRoleId);
				}
				//评分/评语带入下一级
				Boolean isevaluatenext = roleConfigBo.getIsevaluatenext();
				if(isevaluatenext!=null&&isevaluatenext){
					isCarryEvaluMap.put(runRoleId,true);
					if(!scoreNextRoleIdList.contains(runRoleId)){
						scoreNextRoleIdList.add(runRoleId);
					}
				}
			}
		}

		//读取这些角色实例下最后一个任务ID
		Long lastTaskIdOfFinish = queryLastTaskIdByRoleIds(scoreNextRoleIdList);
		// The latest finished task among the qualifying roles supplies the sum record.
		if(lastTaskIdOfFinish!=null){
			DynamicObject dynamicObject = querySumAreaEvalRecord(lastTaskIdOfFinish);
			if(dynamicObject!=null){
				//根据任务得到对应角色ID，以确定哪些字段需要清空
				DynamicObject taskObj = new FlowRunSupDomainService().queryTaskByPk(lastTaskIdOfFinish);
				long flowRuRoleId=taskObj.getLong("flowrurole.id");
				// The record is trimmed in memory to what its role carries forward. A role
				// carrying evaluation but not levels loses ole, and a role not carrying evaluation
				// loses eval. Example: isevaluatenext true with isgradenext false keeps ose and
				// eval and clears ole; isgradenext alone keeps ose and ole and clears eval. The
				// trimmed object is not saved here.
				if(isCarryEvaluMap.get(flowRuRoleId)!=null&&isCarryEvaluMap.get(flowRuRoleId)){
					if(isCarryLevelMap.get(flowRuRoleId)==null||!isCarryLevelMap.get(flowRuRoleId)){
						dynamicObject.set("ole", null);
					}
				}else{
					dynamicObject.set("eval", null);
				}
				return dynamicObject;
			}
		}
		return null;
	}


	public DynamicObject querySumAreaEvalRecord(Long taskId) {
		QFilter sumareaFilter = new QFilter("flowrutask", "=", taskId);
		// Returns the task's sum-area record with score, level and comment.
		return new ObjSumAreaRecordEntityService().queryOne("actevalobj, ose, ole, eval",
				sumareaFilter);
	}


	
	
	/** 
	 * @Description 获取上一角色中配置了评分/签核至下一级的角色的最后一个任务ID
	 *
	 * @param taskId 任务ID
	 *                  
	 * @return 任务ID
	 */
	public Long queryPreRoleLastTaskOfNextEval(Long taskId) {
		// Same steps as queryPreRoleLastTaskOfEval: null for a null id or the first role of the
		// first node, else the latest task of earlier roles set to evaluate next.
		if(taskId==null){
			return null;
		}
		//检验是否为首节点首角色
		boolean isFirstNodeAndRole = queryIsFirstNodeAndRole(taskId);
		if(isFirstNodeAndRole){
			return null;
		}
		//根据任务ID找到对应流程任务对象
		DynamicObject taskObj = new FlowRunSupDomainService().queryTaskByPk(taskId);
		long flowRuRoleId=taskObj.getLong("flowrurole.id");
		//对应角色序列比自己小的角色
		DynamicObject[] roles = queryLessThanRoleSortRoles(flowRuRoleId);
		if (roles == null || roles.length == 0) {
			//若此角色没有比自己小的角色，则取上一节点的最后角色
			Map<Long, Long> roleMap = queryPreNodeLastRoleMap(taskId);
			return getNextEvalLastTaskId(roleMap);
		}else{
			//否则，找到序列比自己小的角色中排序号与首个角色相同的角色
			Map<Long,Long> sortRoleDefMap = getMaxOverSortRoleMap(roles);
			return getNextEvalLastTaskId(sortRoleDefMap);
		}
	}

	
	
	/** 
	 * @Description 查询考核对象已处理的绩效项区域评估记录
	 *
	 * @param actEvalObjId
	 *            考核对象ID
	 * @param taskId
	 *            任务ID
	 *                 
	 * @return 绩效项区域评估记录
	 */
	public DynamicObject[] queryGenRecordByActEvalObjId(Long actEvalObjId,Long taskId) {
		//流程任务列表中的任务获取
		FlowRuTaskEntityService FLOW_RU_TASK_ENTITY_SERVICE = new FlowRuTaskEntityService();
		DynamicObject taskObj = FLOW_RU_TASK_ENTITY_SERVICE.queryTaskByPk(taskId);
		long flowRuRoleId=taskObj.getLong("flowrurole.id");
		long flowRuProcId=taskObj.getLong("flowruproc.id");

		// Loads every indicator-area record of the object, newest first. It then keeps records
		// whose task is processed, and then only those of the current task or of other roles'
		// non-co tasks in this process. The stream filters keep the newest-first order throughout.
		QFilter taskFilter = new QFilter("actevalobj", "in", actEvalObjId);
		QFilter taskStatusFilter = new QFilter("taskstatus", "=", FlowRuTaskStatusEnum.PROCESSED.getCode());
		ObjGenAreaRecordEntityService GEN_AREA_RECORD_ENTITY = new ObjGenAreaRecordEntityService();
		DynamicObject[] orginGenAreaRecord = GEN_AREA_RECORD_ENTITY.query(
				"id, flowrutask, flowrurole",
				new QFilter[] {taskFilter},
				"modifytime desc");
		List<Long> flowrutaskList = Arrays.stream(orginGenAreaRecord).map(o->o.getLong("flowrutask")).collect(Collectors.toList());
		QFilter taskIdFilter = new QFilter("id","in",flowrutaskList);
		// Re-reads the referenced tasks limited to the processed status to learn which records
		// survive.
		DynamicObject[] flowrutaskObjs = FLOW_RU_TASK_ENTITY_SERVICE.queryOriginalArray("id", new QFilter[]{taskIdFilter,taskStatusFilter});
		List<Long> processedTaskList = Arrays.stream(flowrutaskObjs).map(o->o.getLong("id")).collect(Collectors.toList());

		DynamicObject[] genAreaRecord = Arrays.stream(orginGenAreaRecord).filter(o->processedTaskList.contains(o.getLong("flowrutask"))).toArray(DynamicObject[]::new);

		//当前角色只取当前任务的记录，其他角色取非协作任务的记录
		if(genAreaRecord!=null&&genAreaRecord.length>0){
			// The current role contributes only this task's records; other roles contribute their
			// non-co tasks within this process.
			QFilter currentRoleFilter = new QFilter("flowrurole.id","=",flowRuRoleId).and(new QFilter("id","=",taskId));
			QFilter notCurrRoleFilter = new QFilter("flowrurole.id","!=",flowRuRoleId).and(new QFilter("iscotask","=",false)).and(new QFilter("flowruproc","=",flowRuProcId));
			QFilter tasksFilter = currentRoleFilter.or(notCurrRoleFilter);
			DynamicObject[] taskObjs = FLOW_RU_TASK_ENTITY_SERVICE.queryOriginalArray("id", new QFilter[]{tasksFilter});
			List<Long> taskIds = Arrays.stream(taskObjs).map(o->o.getLong("id")).collect(Collectors.toList());
			List<DynamicObject> coTaskGenRecord = Arrays.stream(genAreaRecord).filter(o->taskIds.contains(o.getLong("flowrutask"))).collect(Collectors.toList());
			return coTaskGenRecord.toArray(new DynamicObject[coTaskGenRecord.size()]);
		}
		// When no processed record exists, the empty array is returned without the further task
		// query.
		return genAreaRecord;
	}

	/**
	 * ID查询任务对象
	 *
	 * @param taskIds
	 */
	public DynamicObject[] queryTaskByIds(List<Long> taskIds) {
		QFilter idFilter = new QFilter("id","in",taskIds);
		// Loads the listed tasks with modifier, process, node, role and handler.
		return new FlowRuTaskEntityService().query("id,modifier,flowruproc,flowrunode,flowrurole,handler",new QFilter[]{idFilter});
	}
}
