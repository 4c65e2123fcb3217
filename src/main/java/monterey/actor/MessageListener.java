/*
 * A callback for each message an actor receives, together with where it came from; NOOP ignores
 * every message.
 */
package monterey.actor;

public interface MessageListener {

    MessageListener NOOP = new MessageListener() {
        @Override public void onMessage(Object payload, MessageContext messageContext) {
        }};

    void onMessage(Object payload, MessageContext messageContext) throws Exception;
}
