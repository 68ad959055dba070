/*
 * Implements the SOE scoring-limit extension point with a default that returns null for every
 * evaluated object, so no limit map is supplied.
 */
package kd.opmc.epa.business.domain.evaluating.extpoint.impl;

import java.math.BigDecimal;
import java.util.Map;

import kd.opmc.epa.business.domain.evaluating.extpoint.IEvaluateSoeLimtService;

/**
 * @classname  被评价对象固定区域SOE打分 Service接口实现类
 * @description 被评价对象固定区域SOE打分
 **/
public class EvaluateSoeLimtServiceImpl implements IEvaluateSoeLimtService {

    @Override
    public Map<String, BigDecimal> getSoeLimt(Long actEvalObjId) {
        return null;
    }
}
