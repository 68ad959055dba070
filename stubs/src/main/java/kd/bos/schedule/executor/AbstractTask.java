/*
 * Stand-in for the platform scheduler's task base class. A task reports progress and custom data
 * through the feedback methods; here they are kept on the task (the latest custom data merged
 * into one map) and handed to the listener the host sets, which prints them.
 */
package kd.bos.schedule.executor;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import kd.bos.context.RequestContext;
import kd.bos.exception.KDException;

public abstract class AbstractTask {
    private final List<Integer> progress = Collections.synchronizedList(new ArrayList<>());
    private final Map<String, Object> customData = Collections.synchronizedMap(new LinkedHashMap<>());
    private Consumer<String> feedbackListener = line -> { };

    public abstract void execute(RequestContext requestContext, Map<String, Object> params) throws KDException;

    public void feedbackProgress(int percent, String desc, Map<String, Object> data) {
        progress.add(percent);
        feedbackListener.accept("progress " + percent + "%" + (desc == null ? "" : " " + desc));
        if (data != null) {
            feedbackCustomdata(data);
        }
    }

    public void feedbackCustomdata(Map<String, Object> data) {
        customData.putAll(data);
        feedbackListener.accept("customdata " + data);
    }

    /** The percentages reported so far, in order. */
    public List<Integer> getProgress() {
        return new ArrayList<>(progress);
    }

    /** All custom data reported so far, later keys replacing earlier ones. */
    public Map<String, Object> getCustomData() {
        return new LinkedHashMap<>(customData);
    }

    public void setFeedbackListener(Consumer<String> feedbackListener) {
        this.feedbackListener = feedbackListener;
    }
}
