// Small working replacement of a sibling module: calls a service of another app in this JVM by
// name. The services known here are the stand-ins registered below.
package kd.opmc.pbs.business.localinvoke;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

public class LocalServiceInvokeHelper {

    private static final Map<String, Object> SERVICES = new HashMap<>();

    static {
        SERVICES.put("opmc/pss/IPSSTodoMsgService", new PssTodoMsgService());
    }

    public static Object getServiceInstanceMethod(String cloud, String app, String service, String method, Object[] args) {
        Object target = SERVICES.get(cloud + "/" + app + "/" + service);
        if (target == null) {
            throw new IllegalStateException("no service " + cloud + "/" + app + "/" + service);
        }
        for (Method m : target.getClass().getMethods()) {
            if (m.getName().equals(method) && m.getParameterCount() == (args == null ? 0 : args.length)) {
                try {
                    return m.invoke(target, args);
                } catch (ReflectiveOperationException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        throw new IllegalStateException("no method " + method + " on " + service);
    }
}
