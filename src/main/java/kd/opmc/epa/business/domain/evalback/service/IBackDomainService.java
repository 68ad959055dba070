package kd.opmc.epa.business.domain.evalback.service;

import java.util.List;

import kd.opmc.epa.business.domain.evalback.entity.EvalBatchBackDto;
import kd.opmc.epa.business.domain.evalback.entity.EvalBatchBackResult;

/**
 * 考核对象批量退回领域服务：先校验再退回，两步都按考核对象返回处理结果
 */
public interface IBackDomainService {

    /**
     * 校验考核对象是否可以退回
     *
     * @param evalBatchBackDtoList 退回数据
     * @return 校验结果
     */
    EvalBatchBackResult validate(List<EvalBatchBackDto> evalBatchBackDtoList);

    /**
     * 批量退回
     *
     * @param evalBatchBackDtoList 退回数据
     * @return 退回结果
     */
    EvalBatchBackResult evalBatchBack(List<EvalBatchBackDto> evalBatchBackDtoList);
}
