/*
 * Stand-in for the HR platform's extension-point proxy. It wraps the default implementation of an
 * extension point; the stand-in registers no extension plug-ins, so every call goes to that
 * default implementation. callReplaceIfPresent returns the results of the implementations that
 * answered: a list with the default implementation's one result (empty when there is no default
 * implementation). callAfter runs the call on the default implementation after the caller's own
 * work, and its result is not used.
 */
package kd.hr.hbp.business.service.diff;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

import kd.bos.extplugin.PluginFilter;

public class HRPluginProxy<T> {
    private final T defaultImpl;
    private final Class<T> extPointType;
    private final String extPointName;
    private final PluginFilter filter;

    public HRPluginProxy(T defaultImpl, Class<T> extPointType, String extPointName, PluginFilter filter) {
        this.defaultImpl = defaultImpl;
        this.extPointType = extPointType;
        this.extPointName = extPointName;
        this.filter = filter;
    }

    public <R> List<R> callReplaceIfPresent(Function<T, R> call) {
        List<R> results = new ArrayList<>(1);
        if (defaultImpl != null) {
            results.add(call.apply(defaultImpl));
        }
        return results;
    }

    public <R> void callAfter(Function<T, R> call) {
        if (defaultImpl != null) {
            call.apply(defaultImpl);
        }
    }

    @Override
    public String toString() {
        return "HRPluginProxy(" + extPointName + ", " + extPointType.getName() + (filter == null ? "" : ", filtered") + ")";
    }
}
