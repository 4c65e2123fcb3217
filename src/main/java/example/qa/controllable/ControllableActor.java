/*
 * A test actor that keeps every payload it receives, in arrival order, and passes each one on to
 * the listeners a test has added. A test can then wait for an expected list of messages. Its toy
 * state comes in through init and goes out from moveOut, so after a migration the new instance
 * starts with what the old one held. The status field follows init, move out and terminate. The
 * send, subscribe and publish helpers only pass through to the context that init stored, so they
 * work only after init.
 */
package example.qa.controllable;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import monterey.actor.AbstractActor;
import monterey.actor.ActorContext;
import monterey.actor.ActorRef;
import monterey.actor.MessageContext;
import monterey.actor.MessageListener;
import monterey.test.TestUtils;

/**
 * An actor that a test drives: it records what it receives and passes it to its listeners, and
 * hands its toy state over when it migrates.
 */
public class ControllableActor extends AbstractActor {

    /**
     * The lifecycle point this instance has reached; it stays NEW until the venue calls init.
     */
    public enum Status { NEW, RUNNING, MOVED_OUT, TERMINATED }

    /**
     * Copy-on-write, so the venue's listener thread can append while a test compares the list from
     * another thread.
     */
    private final List<Object> receivedMessages = new CopyOnWriteArrayList<Object>();

    private final List<MessageListener> messageListeners = new CopyOnWriteArrayList<MessageListener>();

    /**
     * Volatile because the venue's threads write it and the test thread reads it.
     */
    private volatile Status status = Status.NEW;

    private volatile Object toyState;

    @Override
    public void init(ActorContext context, Object state) {
        // The super call must stay, because it stores the context that sendTo, subscribeTo and
        // publishTo use.
        super.init(context, state);
        toyState = state;
        status = Status.RUNNING;
    }

    @Override
    public void onMessage(Object payload, MessageContext messageContext) throws Exception {
        // Recorded before the listeners run, so the message counts as received even if a listener
        // throws.
        receivedMessages.add(payload);
        for (MessageListener listener : messageListeners) {
            listener.onMessage(payload, messageContext);
        }
    }

    @Override
    public Object moveOut() {
        // The toy state returned here is what the venue hands to the next instance's init as its
        // state.
        status = Status.MOVED_OUT;
        return toyState;
    }

    @Override
    public void terminate() {
        status = Status.TERMINATED;
    }

    public void addMessageListener(MessageListener listener) {
        messageListeners.add(listener);
    }

    public void sendTo(ActorRef destination, Object payload) {
        context.sendTo(destination, payload);
    }

    public void subscribeTo(String topic) {
        context.subscribe(topic);
    }

    public void publishTo(String topic, Object payload) {
        context.publish(topic, payload);
    }

    public Object getToyState() {
        return toyState;
    }

    public void setToyState(Object toyState) {
        this.toyState = toyState;
    }

    public Status getStatus() {
        return status;
    }

    public void assertReceivedMessagesEventuallyEquals(List<Object> expected, long timeoutMs) throws Exception {
        // Polls every 10 ms until the received list equals expected, and once timeoutMs has passed
        // fails with the last mismatch.
        TestUtils.assertEqualsEventually(receivedMessages, expected, timeoutMs);
    }
}
