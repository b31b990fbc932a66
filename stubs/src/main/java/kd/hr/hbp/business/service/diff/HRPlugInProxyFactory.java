// Small working replacement of a sibling module: builds the extension-point proxies (see HRPluginProxy).
package kd.hr.hbp.business.service.diff;

import kd.bos.extplugin.PluginFilter;

public class HRPlugInProxyFactory {

    public static <T> HRPluginProxy<T> create(T defaultPlugin, Class<T> type, String extPointName, PluginFilter filter) {
        return new HRPluginProxy<>(defaultPlugin, type, extPointName, filter);
    }
}
