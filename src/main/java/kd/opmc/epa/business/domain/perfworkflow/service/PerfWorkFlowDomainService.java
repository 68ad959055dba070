/*
 * Resolves the workflows attached to a performance workflow. It loads the performance workflow,
 * takes the flowvid values from its flowentry rows, and asks WorkFlowEntityService which of those
 * ids have publishstatus "20" and the requested workflowtype. queryAssFlowById returns the
 * flowentry rows that pass; queryFlowById returns the boid of each workflow that passes. Each call
 * creates a new PerfWorkFlowEntityService instead of using its getInstance.
 */
package kd.opmc.epa.business.domain.perfworkflow.service;

import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.opmc.epa.business.ServiceFactory;
import kd.opmc.epa.business.domain.perfworkflow.entutyservice.PerfWorkFlowEntityService;
import kd.opmc.pbs.business.domain.workflow.entityservice.WorkFlowEntityService;

public class PerfWorkFlowDomainService {

    public static PerfWorkFlowDomainService getInstance() {
        return ServiceFactory.getService(PerfWorkFlowDomainService.class);
    }

    /**
     * A missing performance workflow gives an empty collection rather than null.
     */
    public DynamicObjectCollection queryAssFlowById(long perfWorkFlowId,String workFlowType) {
        // 查询绩效流程
        DynamicObject perfWorkFlow = new PerfWorkFlowEntityService().queryOne(perfWorkFlowId);
        if(perfWorkFlow==null){
            return new DynamicObjectCollection();
        }
        // 获取执行的流程
        DynamicObjectCollection flowEntry = perfWorkFlow.getDynamicObjectCollection("flowentry");
        // Only rows with isenable set take part in the lookup.
        List<Long> flowVid = flowEntry.stream().filter(entry -> entry.getBoolean("isenable")).map(flow -> flow.getLong("flowvid")).collect(Collectors.toList());
        QFilter flowFilter = new QFilter("id", QCP.in, flowVid)
                .and("publishstatus", QCP.equals, "20")
                .and("workflowtype", QCP.equals, workFlowType);
        // Only id is fetched, because the ids are only needed to test which flowvid values
        // survived the filter.
        DynamicObject[] workFlow = new WorkFlowEntityService().query("id", flowFilter.toArray());
        Set<Long> flowIds = Arrays.stream(workFlow).map(flow -> flow.getLong("id")).collect(Collectors.toSet());
        // Returns the original rows in their original order. Two rows with the same surviving
        // flowvid are both kept.
        return flowEntry.stream().filter(flow -> flowIds.contains(flow.getLong("flowvid"))).collect(Collectors.toCollection(DynamicObjectCollection::new));
    }

    /**
     * A missing performance workflow gives null here, unlike the empty collection above, so
     * callers must check for it.
     */
    public List<Long> queryFlowById(long perfWorkFlowId,String workFlowType) {
        // 查询绩效流程
        DynamicObject perfWorkFlow = new PerfWorkFlowEntityService().queryOne(perfWorkFlowId);
        if(perfWorkFlow==null){
            return null;
        }
        // 获取执行的流程
        DynamicObjectCollection flowEntry = perfWorkFlow.getDynamicObjectCollection("flowentry");
        // No isenable filter is applied here, so disabled rows take part in the lookup as well.
        List<Long> flowVid =flowEntry.stream().map(flow -> flow.getLong("flowvid")).collect(Collectors.toList());
        QFilter flowFilter = new QFilter("id", QCP.in, flowVid)
                .and("publishstatus", QCP.equals, "20")
                .and("workflowtype", QCP.equals, workFlowType);
        DynamicObject[] workFlow = new WorkFlowEntityService().query("id,boid", flowFilter.toArray());
        // Returns each matched workflow's boid, not its id. Two matched versions that share a boid
        // give that boid twice.
        List<Long> flowIds = Arrays.stream(workFlow).map(flow -> flow.getLong("boid")).collect(Collectors.toList());
        return flowIds;
    }

    public DynamicObject loadSingleWorkFlow(long workFlowId) {
        return new PerfWorkFlowEntityService().loadSingle(workFlowId);
    }

    /**
     * Delegates to the entity service, which follows the record's sourcevid.
     */
    public DynamicObject getSourceDynamicObject(Long boId) {
        return new PerfWorkFlowEntityService().getSourceDynamicObject(boId);
    }

}
