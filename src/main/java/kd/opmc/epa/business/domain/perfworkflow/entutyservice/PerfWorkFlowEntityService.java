/*
 * Reads the epa_perfworkflow entity through one static HRBaseServiceHelper, which getServiceHelper
 * also hands to the inherited OpmcEntityService so that inherited loads such as loadSingle use the
 * same entity. The lookups cover versions by id, full objects by id, the current flows by number
 * and admin org, the record a version came from through its sourcevid, and a per-node map of the
 * isshow flag taken from the entryentity rows.
 */
package kd.opmc.epa.business.domain.perfworkflow.entutyservice;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.util.CollectionUtils;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.opmc.epa.business.ServiceFactory;
import kd.opmc.pbs.business.domain.OpmcEntityService;

public class PerfWorkFlowEntityService extends OpmcEntityService {


	/**
	 * The instance is obtained from ServiceFactory rather than built with new.
	 */
	public static PerfWorkFlowEntityService getInstance(){
		return ServiceFactory.getService(PerfWorkFlowEntityService.class);
	}
	
	private static final HRBaseServiceHelper HELPER = new HRBaseServiceHelper("epa_perfworkflow");

	@Override
	protected HRBaseServiceHelper getServiceHelper() {
		return HELPER;
	}

	public DynamicObject[] getPerfWorkflowsByVid(List<Long> vids){
		// 查询历史版本
		QFilter qFilter = new QFilter("id", QCP.in, vids);
		// Only the listed fields are fetched, including the entryentity and flowentry row fields,
		// so callers must not read other properties from the result.
		return HELPER.query("id,number,name,entryentity,entryentity.id,entryentity.node,entryentity.settingmode,flowentry.id,flowentry.flowid,flowentry.flowvid,flowentry.sourceentryid",
				qFilter.toArray());
	}
	
	public DynamicObject[] getPerfWorkflows(List<Long> ids){
		// 查询历史版本
		QFilter qFilter = new QFilter("id", QCP.in, ids);
		// Unlike the query above, this loads complete objects with all of their fields.
		return HELPER.loadDynamicObjectArray(qFilter.toArray());
	}
	
	/**
	 * 查询当前组织下有效的绩效流程
	 * @param number
	 * @param orgId
	 * @return
	 */
	public DynamicObject[] getCurrentPerfFlow(String number,long orgId){
		// Matches every record with datastatus "1" or "-3" and the given number and adminorg, so
		// more than one version can come back.
		QFilter qfilter = new QFilter("datastatus", "in", Arrays.asList("1","-3")).and("number",QCP.equals, number).and("adminorg",QCP.equals,orgId);
		return HELPER.loadDynamicObjectArray(qfilter.toArray());
	}

	public DynamicObject getSourceDynamicObject(Long boId) {
		// Reads only the sourcevid of the record with id boId, then loads the record that value
		// points to. If boId has no record, the result is null.
		DynamicObject currentDy = HELPER.queryOne("sourcevid", boId);
		if (currentDy != null) {
			return HELPER.loadSingle(currentDy.getLong("sourcevid"));
		}
		return null;
	}

	/**
	 * 判断人数据版本对应的数据版本中是否包含指定的审批节点
	 *
	 * @param workflowId
	 * @param nodeIdList
	 * @return
	 */
	public Map<Long, Boolean> judeWorkflowExistSpecifiedNode(Long workflowId, List<Long> nodeIdList) {
		// Every requested node starts as false, so the map has one key per requested id even when
		// the workflow lacks that node.
		Map<Long, Boolean> resultMap = new HashMap<>(16);
		if (CollectionUtils.isEmpty(nodeIdList)) {
			return resultMap;
		}
		for (Long nodeId : nodeIdList) {
			resultMap.put(nodeId, false);
		}
		DynamicObject perfWorkflow = this.loadSingle(workflowId);
		DynamicObjectCollection passNodeDynColl = perfWorkflow.getDynamicObjectCollection("entryentity");
		if (null == passNodeDynColl || passNodeDynColl.size() <= 0) {
			return resultMap;
		}
		for (DynamicObject passNode : passNodeDynColl) {
			// Rows for nodes that were not requested are ignored. If a node appears in two rows,
			// the last row's isshow wins. For example, nodeIdList [5,7] with one row for node 5
			// with isshow true gives {5=true, 7=false}.
			if (nodeIdList.contains(passNode.getLong("node.id"))) {
				resultMap.put(passNode.getLong("node.id"), passNode.getBoolean("isshow"));
			}
		}
		return resultMap;
	}
}
