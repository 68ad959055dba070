/* Stand-in for the platform's message queue consumer: handles one message and acks it through the acker. */
package kd.bos.mq;

public interface MessageConsumer {
    void onMessage(Object body, String messageId, boolean resend, MessageAcker acker);
}
