/*
 * Base of the handlers that validate batches of imported bills. A handler logs the errors it finds
 * into the import log (and may remove failing bills from the list). Its role (ValidatorOrderEnum)
 * says how it relates to the built-in handler of its validation step: run alongside it, replace it
 * or not run; the role is asked once, from setValidatorRole, and then kept.
 */
package kd.opmc.epa.business.domain.indicator.imp.validators;

import java.util.List;

import kd.opmc.epa.business.domain.indicator.imp.constant.ValidatorOrderEnum;
import kd.opmc.epa.business.domain.indicator.imp.entity.ImportBillData;
import kd.opmc.epa.business.domain.indicator.imp.log.ImportLog;

/**
 * 校验处理器
 */
public abstract class AbstractValidateHandler {

    private volatile ValidatorOrderEnum validatorOrderEnum;

    /**
     * 设置校验器执行角色
     */
    public abstract ValidatorOrderEnum setValidatorRole();

    /**
     * 校验单据数据
     *
     * @param billDataList 单据数据
     * @param importLog    导入日志
     */
    public abstract void validate(List<ImportBillData> billDataList, ImportLog importLog);

    public ValidatorOrderEnum getValidatorOrderEnum() {
        if (validatorOrderEnum == null) {
            ValidatorOrderEnum role = setValidatorRole();
            validatorOrderEnum = role == null ? ValidatorOrderEnum.DEFAULT : role;
        }
        return validatorOrderEnum;
    }
}
