/*
 * Builds one workflow start record per interview object so that a single interview can cover
 * several people at once. genFlowRuProcBo checks the input and looks up the performance workflow's
 * setting mode a single time. It then converts every object through interObj2ProcBo, giving all of
 * them that same mode. getHandler supplies the synchronous handler that the inherited start logic
 * uses.
 */
package kd.opmc.epa.business.domain.interview.service.flow;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDException;
import kd.opmc.epa.business.application.service.interview.InterviewActivityConfApplication;
import kd.opmc.epa.business.domain.interview.service.handler.PreInstanceFlowHandler;
import kd.opmc.epa.business.domain.interview.service.handler.SyncPreInstanceFlowHandler;
import kd.opmc.pbs.business.domain.workflow.entity.FlowRuProcBo;
import kd.opmc.pbs.business.domain.workflow.service.FlowDefProcDomainService;

/**
 * @description: 绩效发起逻辑（一次面谈多个人）
 */
public class SyncFlowPreInstanceService extends AbstractFlowPreInstanceService {

    /**
     * Returns the records in the same order as the input array, one for each object.
     */
    @Override
    protected List<FlowRuProcBo> genFlowRuProcBo(DynamicObject[] interObjectArr) throws KDException {
        List<FlowRuProcBo> formulatFlowRuProcBoList = new ArrayList<>(10);
        // An empty array throws a localized KDException. So does a null first element, but only
        // index 0 is checked, so a null later in the array reaches the loop.
        if (interObjectArr.length == 0 || interObjectArr[0] == null){
            throw new KDException(ResManager.loadKDString("请添加面谈对象。", "SyncFlowPreInstanceService_0", "opmc-epa-business", new Object[0]));
        }

        //获取绩效工作流的流程图分区处理方式
        InterviewActivityConfApplication iaa = new InterviewActivityConfApplication();
        // Only the first object's interact value is read here. The setting mode found from it is
        // reused for every object below, so the whole batch is handled as one activity.
        DynamicObject perfWorkFlow = iaa.queryPerfWorkFlow(interObjectArr[0].getLong("interact"));
        // The workflow's id is boxed to Long, and the fixed key "7" is passed through unchanged.
        String settingmode = new FlowDefProcDomainService().getHandlerSettingMode(Long.valueOf(perfWorkFlow.getLong("id")), "7");
        for (DynamicObject dynamicObject : interObjectArr) {
            formulatFlowRuProcBoList.add(interObj2ProcBo(dynamicObject, settingmode));
        }
        return formulatFlowRuProcBoList;
    }

    @Override
    protected PreInstanceFlowHandler getHandler() {
        // A new handler is built on each call, bound to the epa_interobj entity.
        SyncPreInstanceFlowHandler syncPreInstanceFlowHandler = new SyncPreInstanceFlowHandler("epa_interobj");
        return syncPreInstanceFlowHandler;
    }

    /**
     * 面谈对象转流程业务bo
     */
    private FlowRuProcBo interObj2ProcBo(DynamicObject interObj, String settingmode){
        // Copies the person, ids and flow version from the object and fixes workflowType to "3".
        DynamicObject person = interObj.getDynamicObject("person");
        long actEvalObjId = interObj.getLong("id");
        long perfOrgId = interObj.getLong("perforg.id");
        long activityId = interObj.getLong("interact");
        long empPosRelId = interObj.getLong("empposrel.id");
        FlowRuProcBo build = FlowRuProcBo.builder()
                .flowVid(interObj.getLong("interflow.id"))
                .person(person)
                .perfOrgId(perfOrgId)
                .actEvalObjId(actEvalObjId)
                .activityId(activityId)
                .empPosRelId(empPosRelId)
                .settingMode(settingmode)
                .workflowType("3")
                .build();
        return build;
    }
}
