/*
 * Template of the pre-instantiation of interview flows: a subclass turns the interview objects
 * into flow data (genFlowRuProcBo) and names the handler that creates and binds the process
 * instances (getHandler); preProcessInstance runs the two in that order.
 */
package kd.opmc.epa.business.domain.interview.service.flow;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDException;
import kd.opmc.epa.business.domain.interview.service.handler.PreInstanceFlowHandler;
import kd.opmc.pbs.business.domain.workflow.entity.FlowRuProcBo;

/**
 * @description: 面谈流程实例预处理
 */
public abstract class AbstractFlowPreInstanceService {

    /**
     * 面谈对象转流程业务数据
     *
     * @param interObjectArr 面谈对象
     * @return 流程业务数据，每个面谈对象一条
     */
    protected abstract List<FlowRuProcBo> genFlowRuProcBo(DynamicObject[] interObjectArr) throws KDException;

    /**
     * 流程实例预处理器
     */
    protected abstract PreInstanceFlowHandler getHandler();

    /**
     * 预处理面谈流程实例
     *
     * @param interObjectArr 已保存的面谈对象
     */
    public void preProcessInstance(DynamicObject[] interObjectArr) {
        List<FlowRuProcBo> flowRuProcBoList = genFlowRuProcBo(interObjectArr);
        getHandler().handle(flowRuProcBoList);
    }
}
