// Small working replacement of a sibling module: an extension-point proxy with no extension plugins registered, so every call runs on the default implementation it was built with.
package kd.hr.hbp.business.service.diff;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

import kd.bos.extplugin.PluginFilter;

public class HRPluginProxy<T> {

    private final T defaultPlugin;

    public HRPluginProxy(T defaultPlugin, Class<T> type, String extPointName, PluginFilter filter) {
        this.defaultPlugin = defaultPlugin;
    }

    /** Runs the call on the default implementation and returns its result as a one-element list. */
    public <R> List<R> callReplaceIfPresent(Function<T, R> call) {
        List<R> results = new ArrayList<>(1);
        results.add(call.apply(defaultPlugin));
        return results;
    }
}
