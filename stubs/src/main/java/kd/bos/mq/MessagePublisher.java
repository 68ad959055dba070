/* Stand-in for the platform's message publisher: puts messages into one queue of MQFactory until closed. */
package kd.bos.mq;

import kd.bos.exception.KDException;

public class MessagePublisher {
    private final MQFactory factory;
    private final String region;
    private final String queue;
    private boolean closed;

    MessagePublisher(MQFactory factory, String region, String queue) {
        this.factory = factory;
        this.region = region;
        this.queue = queue;
    }

    public synchronized void publish(Object message) {
        if (closed) {
            throw new KDException("publisher of queue " + region + "/" + queue + " is closed");
        }
        factory.enqueue(region, queue, message);
    }

    public synchronized void close() {
        closed = true;
    }
}
