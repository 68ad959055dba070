/*
 * Default preparation of a validation step's handler list: empty slots are dropped, and a handler
 * class listed more than once runs only once (its first entry is kept), so a custom handler that is
 * also registered as the built-in one does not log every error twice. Returns how many handlers
 * are left.
 */
package kd.opmc.epa.business.domain.indicator.imp.validators.extpoint.impl;

import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import kd.opmc.epa.business.domain.indicator.imp.validators.AbstractValidateHandler;
import kd.opmc.epa.business.domain.indicator.imp.validators.extpoint.IInnerValidatorBeforeService;

/**
 * 内置校验前默认实现
 */
public class InnerValidatorBeforeServiceImpl implements IInnerValidatorBeforeService {

    @Override
    public Integer beforeInnerValidate(List<AbstractValidateHandler> handlers) {
        Set<Class<?>> seen = new HashSet<>(8);
        Iterator<AbstractValidateHandler> iterator = handlers.iterator();
        while (iterator.hasNext()) {
            AbstractValidateHandler handler = iterator.next();
            if (handler == null || !seen.add(handler.getClass())) {
                iterator.remove();
            }
        }
        return handlers.size();
    }
}
