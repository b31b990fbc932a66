// Plain stand-in of the host platform: the runner that does the host's part of starting a job.
// Usage: host.Run <class> [json]
//   a class extending AbstractTask: execute(RequestContext, params) with the JSON object as params;
//   a class implementing IEventServicePlugin: handleEvent(event) with the event's source as JSON
//   ({"eventId":1,"businesskeys":["1"],"variables":"{...}"}).
// The store is seeded from -Dhost.data; the result is printed and the store dumped to -Dhost.dump.
package host;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.bec.api.IEventServicePlugin;
import kd.bos.bec.model.EntityEvent;
import kd.bos.context.RequestContext;
import kd.bos.schedule.executor.AbstractTask;

public final class Run {

    private Run() {
    }

    public static void main(String[] args) throws Exception {
        if (args.length == 0) {
            System.err.println("usage: host.Run <class> [json]");
            System.exit(2);
        }
        String json = args.length > 1 ? args[1] : "{}";
        Object result = start(args[0], json);
        System.out.println("result " + JSON.toJSONString(result));
        Pools.awaitAll();
        String dump = System.getProperty("host.dump");
        if (dump != null && !dump.isEmpty()) {
            Store.dump(new File(dump));
        }
        System.exit(0);
    }

    /** Starts the job class as the host would and answers what it hands back. */
    @SuppressWarnings("unchecked")
    public static Object start(String className, String json) throws Exception {
        Object job = Class.forName(className).getDeclaredConstructor().newInstance();
        if (job instanceof AbstractTask) {
            AbstractTask task = (AbstractTask) job;
            Map<String, Object> params = JSON.parseObject(json, LinkedHashMap.class);
            task.execute(RequestContext.get(), params);
            Map<String, Object> outcome = new LinkedHashMap<>();
            outcome.put("progress", task.getProgress());
            outcome.put("data", task.getLastCustomData());
            return outcome;
        }
        if (job instanceof IEventServicePlugin) {
            EntityEvent event = JSON.parseObject(json, EntityEvent.class);
            return ((IEventServicePlugin) job).handleEvent(event);
        }
        throw new IllegalArgumentException(className + " is neither a task nor an event plugin");
    }
}
