// Plain stand-in of the host platform: a background task the scheduler runs; its progress is
// printed and kept for the runner.
package kd.bos.schedule.executor;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.exception.KDException;

public abstract class AbstractTask {

    private final List<String> progress = new ArrayList<>();
    private Map<String, Object> lastCustomData;

    public abstract void execute(RequestContext requestContext, Map<String, Object> map) throws KDException;

    public void feedbackProgress(int percent, String desc, Map<String, Object> customData) {
        progress.add(percent + "% " + (desc == null ? "" : desc));
        if (customData != null) {
            lastCustomData = customData;
        }
        System.out.println("progress " + percent + "% " + (desc == null ? "" : desc)
                + (customData == null ? "" : " " + customData));
    }

    public void feedbackCustomdata(Map<String, Object> customData) {
        feedbackProgress(100, null, customData);
    }

    public List<String> getProgress() {
        return progress;
    }

    public Map<String, Object> getLastCustomData() {
        return lastCustomData;
    }
}
