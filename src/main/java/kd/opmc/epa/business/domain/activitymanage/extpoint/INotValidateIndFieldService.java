package kd.opmc.epa.business.domain.activitymanage.extpoint;

import java.util.Set;

/**
 * 指标数值校验豁免字段扩展服务
 * <p>
 * Names the indicator fields whose values are not checked as numbers when indicators are entered
 * or imported; every field not in the returned set is checked.
 */
public interface INotValidateIndFieldService {

    /**
     * 不需要校验的指标字段标识
     *
     * @return 字段标识集合
     */
    Set<String> getNotValidateField();
}
