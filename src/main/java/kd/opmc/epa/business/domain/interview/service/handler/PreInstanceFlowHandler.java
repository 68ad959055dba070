/*
 * Handles the flow data built for interview objects before their interviews start: it
 * pre-instantiates the flow processes and binds each created process instance to its business
 * object. The business objects are records of the entity the handler is created for; subclasses
 * decide how the instances are created.
 */
package kd.opmc.epa.business.domain.interview.service.handler;

import java.util.List;

import kd.opmc.pbs.business.domain.workflow.entity.FlowRuProcBo;

/**
 * @description: 流程实例预处理
 */
public abstract class PreInstanceFlowHandler {

    /**
     * 绑定流程实例的业务对象实体编码
     */
    protected final String entityNumber;

    protected PreInstanceFlowHandler(String entityNumber) {
        this.entityNumber = entityNumber;
    }

    /**
     * 预生成流程实例并绑定到业务对象
     *
     * @param flowRuProcBoList 每个业务对象的流程数据(业务对象id为actEvalObjId)
     */
    public abstract void handle(List<FlowRuProcBo> flowRuProcBoList);
}
