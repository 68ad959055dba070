/*
 * Default of the indicator-set extension points. By default every area configuration of an
 * indicator set is copied to the evaluation objects, so no configuration id is excluded. After the
 * set has been applied, the default reports which of the given evaluation objects now carry the
 * indicator set; extensions registered after it can do their own follow-up work.
 */
package kd.opmc.epa.business.domain.activitymanage.extpoint.impl;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.opmc.epa.business.domain.activitymanage.extpoint.IIndicatorSetGroupService;

/**
 * 设置指标集扩展服务默认实现
 */
public class IndicatorSetGroupServiceImpl implements IIndicatorSetGroupService {

    private static final Log LOG = LogFactory.getLog(IndicatorSetGroupServiceImpl.class);

    /**
     * No area configuration is excluded by default: a new, empty set the caller may merge into.
     */
    @Override
    public Set<Long> getNotCopyAreaConfIds() {
        return new HashSet<>(16);
    }

    /**
     * Returns the ids of the evaluation objects whose indicator set (indigroup) is the given set.
     */
    @Override
    public Object afterSetIndicatorGroup(DynamicObject indiGroup, DynamicObject[] evalObjDys, Set<Long> notCopyAreaConfIds) {
        if (indiGroup == null || evalObjDys == null) {
            return Collections.emptyList();
        }
        Object groupId = indiGroup.getPkValue();
        List<Long> setObjIds = Arrays.stream(evalObjDys)
                .filter(Objects::nonNull)
                .filter(evalObjDy -> evalObjDy.getDynamicObject("indigroup") != null
                        && Objects.equals(groupId, evalObjDy.getDynamicObject("indigroup").getPkValue()))
                .map(evalObjDy -> evalObjDy.getLong("id"))
                .collect(Collectors.toList());
        LOG.info("indicator group {} set on evaluation objects {}, area configurations not copied {}",
                groupId, setObjIds, notCopyAreaConfIds);
        return setObjIds;
    }
}
