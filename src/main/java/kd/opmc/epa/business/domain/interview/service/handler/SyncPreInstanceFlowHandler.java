/*
 * Pre-instantiates the interview flow processes at once, in the caller's thread, and writes each
 * created process instance into the interview flow instance field of its business object. The
 * creation and the binding share one transaction.
 */
package kd.opmc.epa.business.domain.interview.service.handler;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.opmc.pbs.business.domain.workflow.entity.FlowRuProcBo;
import kd.opmc.pbs.business.domain.workflow.service.FlowRuProcBatchDomainService;
import kd.opmc.pbs.common.utils.CommonResultBo;

/**
 * @description: 同步预生成流程实例
 */
public class SyncPreInstanceFlowHandler extends PreInstanceFlowHandler {

    private static final Log LOG = LogFactory.getLog(SyncPreInstanceFlowHandler.class);

    /**
     * 面谈流程实例字段
     */
    private static final String FLOW_INS_FIELD = "interflowins";

    public SyncPreInstanceFlowHandler(String entityNumber) {
        super(entityNumber);
    }

    @Override
    public void handle(List<FlowRuProcBo> flowRuProcBoList) {
        if (flowRuProcBoList == null || flowRuProcBoList.isEmpty()) {
            return;
        }
        TXHandle txHandle = TX.required();
        try {
            CommonResultBo resultBo = new FlowRuProcBatchDomainService().preCreateProcessInstanceNoTx(flowRuProcBoList, null);
            // key: business object id, value: the process instance created for it
            Map<Long, Long> instanceMap = resultBo == null ? null : resultBo.getResultMap();
            if (instanceMap == null || instanceMap.isEmpty()) {
                LOG.info("SyncPreInstanceFlowHandler: no process instance created for {}", entityNumber);
                return;
            }
            HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(entityNumber);
            QFilter idFilter = new QFilter("id", "in", instanceMap.keySet());
            DynamicObject[] businessObjs = serviceHelper.query("id," + FLOW_INS_FIELD, new QFilter[]{idFilter});
            for (DynamicObject businessObj : businessObjs) {
                businessObj.set(FLOW_INS_FIELD, instanceMap.get(businessObj.getLong("id")));
            }
            serviceHelper.save(businessObjs);
        } catch (RuntimeException e) {
            txHandle.markRollback();
            throw e;
        } finally {
            txHandle.close();
        }
    }
}
