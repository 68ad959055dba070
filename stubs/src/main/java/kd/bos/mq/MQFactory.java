/*
 * Stand-in for the platform's message queue, in-process. A publisher (createSimplePublisher)
 * puts messages into the pending list of its region and queue; deliverPending() hands each
 * pending message to the consumer registered for its queue (the task host calls it after a task
 * has run). A message whose consumer does not ack it (or throws) stays pending and comes again,
 * marked as resent, on the next delivery; messages published while delivering are delivered in
 * the same call.
 *
 * A module registers its consumers in its own class-path resource "mq/consumers.json" (every
 * such file on the class path is read), a JSON array of
 *
 *   [{"region": "opmc", "queue": "kd.opmc.epa.some_queue", "consumer": "a.b.SomeConsumer"}]
 *
 * where the consumer is a class implementing kd.bos.mq.MessageConsumer with a public no-argument
 * constructor; one instance per queue serves all its messages. The stand-ins of other modules
 * register theirs the same way in "mq/standin-consumers.json" (a second name, so that the two
 * resource folders of the build do not overwrite each other's file). Publishing to a queue that
 * no module registers fails.
 */
package kd.bos.mq;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class MQFactory {
    private static final Log LOG = LogFactory.getLog(MQFactory.class);
    private static final String REGISTRATION_RESOURCE = "mq/consumers.json";
    private static final String STANDIN_REGISTRATION_RESOURCE = "mq/standin-consumers.json";
    private static final MQFactory INSTANCE = new MQFactory();

    private final ConcurrentLinkedQueue<Message> pending = new ConcurrentLinkedQueue<>();
    private final Map<String, MessageConsumer> consumers = new ConcurrentHashMap<>();
    private volatile Map<String, String> registrations;

    private static final class Message {
        private final String region;
        private final String queue;
        private final Object body;
        private final String id = UUID.randomUUID().toString();
        private boolean resend;

        private Message(String region, String queue, Object body) {
            this.region = region;
            this.queue = queue;
            this.body = body;
        }
    }

    private MQFactory() {
    }

    public static MQFactory get() {
        return INSTANCE;
    }

    public MessagePublisher createSimplePublisher(String region, String queue) {
        return new MessagePublisher(this, region, queue);
    }

    void enqueue(String region, String queue, Object body) {
        if (!registrations().containsKey(queueKey(region, queue))) {
            throw new KDException("no consumer is registered for queue " + queueKey(region, queue)
                    + " (resource " + REGISTRATION_RESOURCE + ")");
        }
        pending.add(new Message(region, queue, body));
    }

    /** Delivers the pending messages to their consumers and returns how many were delivered. */
    public static int deliverPending() {
        return INSTANCE.deliver();
    }

    private int deliver() {
        int delivered = 0;
        List<Message> unacked = new ArrayList<>();
        Message message;
        while ((message = pending.poll()) != null) {
            MessageAcker acker = new MessageAcker();
            try {
                consumer(message.region, message.queue).onMessage(message.body, message.id, message.resend, acker);
            } catch (RuntimeException e) {
                LOG.error("consumer of queue {} failed on message {}", queueKey(message.region, message.queue), message.id, e);
            }
            delivered++;
            if (!acker.isAcked(message.id)) {
                message.resend = true;
                unacked.add(message);
            }
        }
        pending.addAll(unacked);
        return delivered;
    }

    private static String queueKey(String region, String queue) {
        return region + "/" + queue;
    }

    private MessageConsumer consumer(String region, String queue) {
        String key = queueKey(region, queue);
        return consumers.computeIfAbsent(key, k -> {
            String className = registrations().get(k);
            try {
                return (MessageConsumer) Class.forName(className).getDeclaredConstructor().newInstance();
            } catch (ReflectiveOperationException | ClassCastException e) {
                throw new KDException("cannot create consumer " + className + " of queue " + k + ": " + e);
            }
        });
    }

    /** Region/queue to consumer class, from every mq/consumers.json on the class path. */
    private Map<String, String> registrations() {
        Map<String, String> read = registrations;
        if (read != null) {
            return read;
        }
        synchronized (this) {
            if (registrations == null) {
                registrations = readRegistrations();
            }
            return registrations;
        }
    }

    private static Map<String, String> readRegistrations() {
        Map<String, String> result = new HashMap<>();
        for (String resource : new String[] {REGISTRATION_RESOURCE, STANDIN_REGISTRATION_RESOURCE}) {
            readRegistrations(resource, result);
        }
        return result;
    }

    private static void readRegistrations(String resource, Map<String, String> result) {
        try {
            Enumeration<URL> files = MQFactory.class.getClassLoader().getResources(resource);
            while (files.hasMoreElements()) {
                URL file = files.nextElement();
                JSONArray entries;
                try (InputStream in = file.openStream()) {
                    entries = JSON.parseArray(new String(readAll(in), StandardCharsets.UTF_8));
                }
                for (int i = 0; i < entries.size(); i++) {
                    JSONObject entry = entries.getJSONObject(i);
                    String key = queueKey(entry.getString("region"), entry.getString("queue"));
                    String consumer = entry.getString("consumer");
                    String before = result.put(key, consumer);
                    if (before != null && !before.equals(consumer)) {
                        throw new KDException("queue " + key + " has two consumers: " + before + " and " + consumer);
                    }
                }
            }
        } catch (IOException e) {
            throw new KDException("cannot read " + resource + ": " + e.getMessage());
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) != -1;) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }
}
