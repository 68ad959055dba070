package kd.opmc.epa.business.domain.evaluating.extpoint;

import java.math.BigDecimal;
import java.util.Map;

/**
 * @classname  被评价对象固定区域SOE打分限制Map Service接口定义
 * @description 被评价对象固定区域SOE打分限制
 **/
public interface IEvaluateSoeLimtService {

    /***
     * 获取被评价对象的SOE打分限制
     * @param actEvalObjId
     */
    Map<String, BigDecimal> getSoeLimt(Long actEvalObjId);
}
