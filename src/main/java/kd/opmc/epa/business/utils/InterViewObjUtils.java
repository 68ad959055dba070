/*
 * Helpers for interview activities: building a workflow processing object from an interview object
 * record, checking permissions on the interview activity and activity entities, and pre-creating
 * process instances in batch. preCreateProcessInstance ties these together. Inside one transaction
 * it deletes each object's existing interview flow instance, builds a processing object per record
 * with buildIntProcBo, creates the instances in one batch call, and maps each evaluation object id
 * to its new run process id. Every permission check shows a localized error on the form when the
 * check fails, so callers only need to stop on false.
 */
package kd.opmc.epa.business.utils;

import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.form.IFormView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.opmc.pbs.business.domain.workflow.entity.FlowRuProcBo;
import kd.opmc.pbs.business.domain.workflow.service.FlowDefProcDomainService;
import kd.opmc.pbs.business.domain.workflow.service.FlowRuProcBatchDomainService;
import kd.opmc.pbs.business.domain.workflow.service.FlowRuSecondDomainService;
import kd.opmc.pbs.common.utils.CommonResultBo;
import kd.opmc.pbs.common.utils.OpmcPermissionUtils;

/**
 * @description: 〈面谈活动相关的util类〉
 */
public class InterViewObjUtils {
	/**
	 * Used only to log failures of preCreateProcessInstance.
	 */
	private static final Log log = LogFactory.getLog(InterViewObjUtils.class);

	/**
	 * Only static helpers; instances are never needed.
	 */
	private InterViewObjUtils() {

	}

	/**
	 * 面谈对象构造流程处理Bo
	 *
	 * @param interviewObj
	 * @param flowVid
	 * @return
	 */
	public static FlowRuProcBo buildIntProcBo(DynamicObject interviewObj, Long flowVid) {
		// The record must carry person, perforg, empposrel and interact; admin org, activity id
		// and workflow id are read from the interact conf, not from the object.
		DynamicObject person = interviewObj.getDynamicObject("person");
		long actEvalObjId = interviewObj.getLong("id");
		DynamicObject interActConf = interviewObj.getDynamicObject("interact");
		long perfOrgId = interviewObj.getLong("perforg.id");
		long adminOrgId = interActConf.getLong("adminorg.id");
		long activityId = interActConf.getLong("id");
		long empPosRelId = interviewObj.getLong("empposrel.id");
		long perfWorkFlowId = interActConf.getLong("perfworkflow.id");
		// The handler setting mode comes from the workflow set on the interact conf and is passed
		// on unchanged.
		String settingmode = new FlowDefProcDomainService().getHandlerSettingMode(perfWorkFlowId, "7");

		return FlowRuProcBo.builder().flowVid(flowVid).person(person).perfOrgId(perfOrgId).adminOrgId(adminOrgId)
				.actEvalObjId(actEvalObjId).activityId(activityId).empPosRelId(empPosRelId).settingMode(settingmode)
				.workflowType("3").build();
	}

	/**
	 * 是否有查看"面谈活动"的权限
	 *
	 * @param formView
	 * @return
	 */
	public static boolean checkInterViewQueryPermission(IFormView formView) {

		// Each check follows the same pattern: ask OpmcPermissionUtils with an app id, an entity
		// and a permission item, show a localized error notification on refusal, and return the
		// result.
		boolean isPass = OpmcPermissionUtils.checkPermission("24E05ECYZ6K0", "epa_interactconf",
				"47150e89000000ac");
		if (!isPass) {
			formView.showErrorNotification(ResManager.loadKDString("无“面谈活动”的“查询”权限，请联系管理员。",
					"InterViewObjUtils_0", "opmc-epa-business", new Object[0]));
		}
		return isPass;
	}

	/**
	 * 是否有"面谈活动"的"新增"权限
	 *
	 * @param formView
	 * @return
	 */
	public static boolean checkInterViewAddPermission(IFormView formView) {

		boolean isPass = OpmcPermissionUtils.checkPermission("24E05ECYZ6K0", "epa_interactconf",
				"47156aff000000ac");
		if (!isPass) {
			formView.showErrorNotification(ResManager.loadKDString("无“面谈活动”的“新增”权限，请联系管理员。",
					"InterViewObjUtils_1", "opmc-epa-business", new Object[0]));
		}
		return isPass;
	}

	/**
	 * 是否有"面谈活动"的"删除"权限
	 *
	 * @param formView
	 * @return
	 */
	public static boolean checkInterViewDelPermission(IFormView formView) {

		boolean isPass = OpmcPermissionUtils.checkPermission("24E05ECYZ6K0", "epa_interactconf",
				"4715e1f1000000ac");
		if (!isPass) {
			formView.showErrorNotification(ResManager.loadKDString("无“面谈活动”的“删除”权限，请联系管理员。",
					"InterViewObjUtils_2", "opmc-epa-business", new Object[0]));
		}
		return isPass;
	}

	/**
	 * 是否有"面谈活动"的"启动"权限
	 *
	 * @param formView
	 * @return
	 */
	public static boolean checkInterViewStartPermission(IFormView formView) {

		boolean isPass = OpmcPermissionUtils.checkPermission("24E05ECYZ6K0", "epa_interactconf", "1//K7E3YE3D6");
		if (!isPass) {
			formView.showErrorNotification(ResManager.loadKDString("无“面谈活动”的“启动”权限，请联系管理员。",
					"InterViewObjUtils_3", "opmc-epa-business", new Object[0]));
		}
		return isPass;
	}

	/**
	 * 是否有"面谈活动"的"结束"权限
	 *
	 * @param formView
	 * @return
	 */
	public static boolean checkInterViewEndPermission(IFormView formView) {

		boolean isPass = OpmcPermissionUtils.checkPermission("24E05ECYZ6K0", "epa_interactconf", "0=KX5+R7YT2N");
		if (!isPass) {
			formView.showErrorNotification(ResManager.loadKDString("无“面谈活动”的“结束”权限，请联系管理员。",
					"InterViewObjUtils_4", "opmc-epa-business", new Object[0]));
		}
		return isPass;
	}

	/**
	 * 是否有查看"考核活动"的权限
	 *
	 * @param formView
	 * @return
	 */
	public static boolean checkActivityQueryPermission(IFormView formView) {

		// Uses the same permission item as the interview query check on the 'epa_interactconf'
		// entity, but against the epa_activity entity.
		boolean isPass = OpmcPermissionUtils.checkPermission("24E05ECYZ6K0", "epa_activity",
				"47150e89000000ac");
		if (!isPass) {
			formView.showErrorNotification(ResManager.loadKDString("无“考核活动”的“查询”权限，请联系管理员。",
					"InterViewObjUtils_5", "opmc-epa-business", new Object[0]));
		}
		return isPass;
	}

	/**
	 * 是否有"面谈活动"的"执行过程管理"权限
	 *
	 * @param formView
	 * @return
	 */
	public static boolean checkInterViewProcessPermission(IFormView formView) {

		boolean isPass = OpmcPermissionUtils.checkPermission("24E05ECYZ6K0", "epa_interactconf", "37LTQSOQE94P");
		if (!isPass) {
			formView.showErrorNotification(ResManager.loadKDString("无“面谈活动”的“执行过程管理”权限，请联系管理员。",
					"InterViewObjUtils_6", "opmc-epa-business", new Object[0]));
		}
		return isPass;
	}

	/**
	 * 预创建流程实例
	 *
	 * @param evalObjs
	 * @param flowVid
	 * @return
	 */
	public static Map<Long,Long> preCreateProcessInstance(DynamicObject[] evalObjs, Long flowVid){
		// Maps evaluation object id to the new run process id; it stays empty for null or empty
		// input, failed deletion, or an exception before the mapping loop.
		Map<Long,Long> objRefProInstMap = new HashMap<>(16);
		if (Objects.isNull(evalObjs) || evalObjs.length <= 0) {
			return objRefProInstMap;
		}
		// The deletion and batch creation run under this transaction handle; finally always closes
		// it, including after the early return below.
		final TXHandle txhandle = TX.required();
		try {// 开启事务
			// Each object's current interview flow instance id is collected so the old instances
			// are removed before new ones are created.
			List<Long> processIdList = Arrays.stream(evalObjs).map(object ->  object.getLong("interflowins.id"))
					.collect(Collectors.toList());
			// 删除流程实例
			boolean deleteFlag = new FlowRuSecondDomainService().deleteRunProc(processIdList);
			// A failed deletion returns the empty map without creating anything; the handle is
			// closed without being marked for rollback.
			if (!deleteFlag) {
				return objRefProInstMap;
			}
			List<FlowRuProcBo> ret = new LinkedList<>();
			for (DynamicObject evalObj : evalObjs) {
				FlowRuProcBo flowRuProcBo = InterViewObjUtils.buildIntProcBo(evalObj, flowVid);
				ret.add(flowRuProcBo);
			}
			// 批量创建流程实例
			CommonResultBo resultBo = new FlowRuProcBatchDomainService().preCreateProcessInstanceNoTx(ret, null);
			Map<Long,Long> actevaobjProcMap = (Map<Long,Long>) resultBo.getResultMap();
			// 记录考核对象对应生成的流程实例
			for (DynamicObject evalObj : evalObjs) {
				Long actEvaObjId = evalObj.getLong("id");
				// Objects missing from the result map are left out, so the returned map can hold
				// fewer entries than evalObjs.
				if (null != actevaobjProcMap && null != actevaobjProcMap.get(actEvaObjId)) {
					Long ruProcId = actevaobjProcMap.get(actEvaObjId);
					objRefProInstMap.put(actEvaObjId,ruProcId);
				}
			}

		} catch (Exception exc) {
			// The exception is not rethrown: it is logged, the transaction is marked for rollback,
			// and the caller sees only the returned map.
			log.error("preCreateProcessInstance fail:" + evalObjs.toString(), exc);
			txhandle.markRollback();
		}finally {
			// 关闭事务
			txhandle.close();
		}
		return objRefProInstMap;
	}
}
