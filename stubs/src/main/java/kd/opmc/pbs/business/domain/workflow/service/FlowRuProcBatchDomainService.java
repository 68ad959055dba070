/*
 * Stand-in for the performance-base module's batch process service: pre-creating the processes
 * of many objects at once (not started, see FlowRuntime.createProcess) and guarding against
 * starting the same objects twice at the same time (platform cache, region "opmc_pbs_startflow").
 */
package kd.opmc.pbs.business.domain.workflow.service;

import java.util.ArrayList;
import java.util.List;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.opmc.pbs.business.domain.workflow.entity.FlowRuProcBo;
import kd.opmc.pbs.common.utils.CommonResultBo;

public class FlowRuProcBatchDomainService {
    private static final Log LOG = LogFactory.getLog(FlowRuProcBatchDomainService.class);
    /** How long an object stays marked as being started (seconds). */
    private static final int START_GUARD_SECONDS = 60;

    /**
     * Pre-creates the process of each request; the result maps each object to its new process.
     * A request whose process cannot be made is logged and left out. The second argument is not
     * used by the stand-in.
     */
    public CommonResultBo preCreateProcessInstanceNoTx(List<FlowRuProcBo> flowRuProcBos, Object extend) {
        CommonResultBo result = new CommonResultBo();
        for (FlowRuProcBo bo : flowRuProcBos) {
            try {
                DynamicObject proc = FlowRuntime.createProcess(bo);
                result.getResultMap().put(bo.getActEvalObjId(), proc.getLong("id"));
            } catch (KDBizException e) {
                LOG.error("preCreateProcessInstanceNoTx failed: " + bo, e);
            }
        }
        return result;
    }

    /**
     * The objects not marked under the key (a start of the same kind running for them), which
     * are marked now for a while.
     */
    public List<Long> getUncachedActEvaObjIdList(List<Long> objIds, String cacheKey) {
        DistributeSessionlessCache cache = CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache("opmc_pbs_startflow");
        List<Long> uncached = new ArrayList<>(objIds.size());
        synchronized (FlowRuProcBatchDomainService.class) {
            for (Long objId : objIds) {
                String key = cacheKey + "_" + objId;
                if (cache.get(key) == null) {
                    cache.put(key, "1", START_GUARD_SECONDS);
                    uncached.add(objId);
                }
            }
        }
        return uncached;
    }
}
