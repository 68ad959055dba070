/*
 * Part of the platform stand-in: the scheduler's part as a small host. It loads a JSON data file
 * into the store, sets the request context, runs the task class named on the command line with
 * the given JSON params, prints every progress and custom-data feedback, waits for the work it
 * handed to thread pools, delivers the MQ messages published meanwhile to their registered
 * consumers (kd.bos.mq.MQFactory), and writes the store to an output file:
 *
 *   TaskHost <data.json> <task class> <params JSON or file> <out.json>
 *
 * The data file holds records by entity number ({"epa_activity": [{"id": 1, ...}]}) and may
 * name the context: {"_context": {"userId": 1, "tenantId": "t"}}. In the params, JSON integers are
 * Longs and objects are string-keyed maps; a value written as {"@int": 2} is an Integer,
 * {"@array": [...]} an Object[], {"@longArray": [...]} a Long[], {"@longKeys": {...}} a map with
 * Long keys, and {"@base64": value} the value serialized to Base64 as form plug-ins hand it on.
 * The same methods serve tests and scripts.
 */
package standin;

import java.io.IOException;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.mq.MQFactory;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.threads.ThreadPool;

public final class TaskHost {
    private TaskHost() {
    }

    public static void main(String[] args) throws Exception {
        if (args.length != 4) {
            System.err.println("usage: TaskHost <data.json> <task class> <params JSON or file> <out.json>");
            System.exit(2);
        }
        loadData(Paths.get(args[0]));
        String paramsText = Files.exists(Paths.get(args[2])) ? read(Paths.get(args[2])) : args[2];
        run(args[1], params(paramsText));
        Files.write(Paths.get(args[3]), DataStore.get().toJson().getBytes(StandardCharsets.UTF_8));
        System.out.println("store written to " + args[3]);
    }

    private static String read(Path path) throws IOException {
        return new String(Files.readAllBytes(path), StandardCharsets.UTF_8);
    }

    /** Empties the store, loads the data file and sets the request context it names. */
    public static void loadData(Path dataFile) throws IOException {
        loadDataText(read(dataFile));
    }

    /** Empties the store, loads the data text and sets the request context it names. */
    public static void loadDataText(String text) {
        DataStore.get().clear();
        JSONObject data = JSON.parseObject(text, Feature.OrderedField);
        JSONObject context = data.getJSONObject("_context");
        RequestContext requestContext = new RequestContext();
        if (context != null) {
            requestContext.setUserId(String.valueOf(context.getLongValue("userId")));
            requestContext.setTenantId(context.getString("tenantId") == null ? "" : context.getString("tenantId"));
        }
        RequestContext.set(requestContext);
        DataStore.get().loadJson(text);
    }

    /**
     * Creates the task, runs it on the current context, waits for the work it handed to thread
     * pools, delivers the MQ messages it published and returns it with its feedback.
     */
    public static AbstractTask run(String taskClass, Map<String, Object> params) throws ReflectiveOperationException, InterruptedException {
        AbstractTask task = (AbstractTask) Class.forName(taskClass).getDeclaredConstructor().newInstance();
        task.setFeedbackListener(System.out::println);
        task.execute(RequestContext.get(), params);
        ThreadPool.awaitIdle();
        int delivered = MQFactory.deliverPending();
        ThreadPool.awaitIdle();
        if (delivered > 0) {
            System.out.println(delivered + " MQ message(s) delivered");
        }
        return task;
    }

    /** The task params from their JSON form (see the class comment). */
    @SuppressWarnings("unchecked")
    public static Map<String, Object> params(String json) {
        return (Map<String, Object>) convert(JSON.parse(json, Feature.OrderedField));
    }

    private static Object convert(Object value) {
        if (value instanceof Integer || value instanceof Long || value instanceof java.math.BigInteger) {
            return ((Number) value).longValue();
        }
        if (value instanceof BigDecimal) {
            return value;
        }
        if (value instanceof JSONArray) {
            List<Object> list = new ArrayList<>();
            for (Object item : (JSONArray) value) {
                list.add(convert(item));
            }
            return list;
        }
        if (value instanceof JSONObject) {
            JSONObject object = (JSONObject) value;
            if (object.size() == 1) {
                String marker = object.keySet().iterator().next();
                Object inner = object.get(marker);
                switch (marker) {
                    case "@int":
                        return ((Number) inner).intValue();
                    case "@array":
                        return ((List<?>) convert(inner)).toArray();
                    case "@longArray":
                        return ((List<?>) convert(inner)).toArray(new Long[0]);
                    case "@longKeys":
                        Map<Long, Object> byLong = new HashMap<>();
                        for (Map.Entry<String, Object> e : ((JSONObject) inner).entrySet()) {
                            byLong.put(Long.valueOf(e.getKey()), convert(e.getValue()));
                        }
                        return byLong;
                    case "@base64":
                        return SerializationUtils.serializeToBase64(convert(inner));
                    default:
                        break;
                }
            }
            Map<String, Object> map = new HashMap<>();
            for (Map.Entry<String, Object> e : object.entrySet()) {
                map.put(e.getKey(), convert(e.getValue()));
            }
            return map;
        }
        return value;
    }
}
