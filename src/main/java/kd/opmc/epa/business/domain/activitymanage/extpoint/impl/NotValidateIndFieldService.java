/*
 * Default of the extension point that names indicator fields exempt from the number checks: by
 * default every field is checked, so the exempt set is empty.
 */
package kd.opmc.epa.business.domain.activitymanage.extpoint.impl;

import java.util.HashSet;
import java.util.Set;

import kd.opmc.epa.business.domain.activitymanage.extpoint.INotValidateIndFieldService;

/**
 * 指标数值校验豁免字段默认实现
 */
public class NotValidateIndFieldService implements INotValidateIndFieldService {

    @Override
    public Set<String> getNotValidateField() {
        return new HashSet<>(16);
    }
}
