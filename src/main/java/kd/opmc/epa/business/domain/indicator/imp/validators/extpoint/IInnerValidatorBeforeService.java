/*
 * Extension point called before the handlers of a validation step run on a batch: it gets the list
 * of handlers the step will run, built-in and custom, and may change it; the handlers left in the
 * list are the ones that run.
 */
package kd.opmc.epa.business.domain.indicator.imp.validators.extpoint;

import java.util.List;

import kd.opmc.epa.business.domain.indicator.imp.validators.AbstractValidateHandler;

/**
 * 内置校验前扩展
 */
public interface IInnerValidatorBeforeService {

    /**
     * @param handlers 将要执行的校验处理器
     * @return 将要执行的校验处理器数量
     */
    Integer beforeInnerValidate(List<AbstractValidateHandler> handlers);
}
