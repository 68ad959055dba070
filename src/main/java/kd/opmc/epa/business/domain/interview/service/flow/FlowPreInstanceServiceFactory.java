/*
 * Creates the service that pre-instantiates interview flows. Interview flows are pre-instantiated
 * synchronously, one interview for several people at once.
 */
package kd.opmc.epa.business.domain.interview.service.flow;

/**
 * @description: 面谈流程实例预处理服务工厂
 */
public class FlowPreInstanceServiceFactory {

    private FlowPreInstanceServiceFactory() {
    }

    public static AbstractFlowPreInstanceService getFlowPreInstanceService() {
        return new SyncFlowPreInstanceService();
    }
}
