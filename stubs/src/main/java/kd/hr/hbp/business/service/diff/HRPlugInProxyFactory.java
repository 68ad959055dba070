/* Stand-in for the HR platform's factory of extension-point proxies (see HRPluginProxy). */
package kd.hr.hbp.business.service.diff;

import kd.bos.extplugin.PluginFilter;

public class HRPlugInProxyFactory {
    private HRPlugInProxyFactory() {
    }

    public static <T> HRPluginProxy<T> create(T defaultImpl, Class<T> extPointType, String extPointName, PluginFilter filter) {
        return new HRPluginProxy<>(defaultImpl, extPointType, extPointName, filter);
    }
}
