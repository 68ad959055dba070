/* Stand-in for the platform's message acknowledger: records which messages their consumer acked. */
package kd.bos.mq;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class MessageAcker {
    private final Set<String> acked = ConcurrentHashMap.newKeySet();

    MessageAcker() {
    }

    /** The message is done with and leaves its queue. */
    public void ack(String messageId) {
        acked.add(messageId);
    }

    boolean isAcked(String messageId) {
        return acked.contains(messageId);
    }
}
