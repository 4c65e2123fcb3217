/*
 * An actor that records each payload it receives and passes it on to registered listeners. It also
 * exposes its context's messaging, pub/sub and actor-creation calls, so a harness can act through
 * it as a participant.
 */
package monterey.venue.testharness.impl;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import monterey.actor.AbstractActor;
import monterey.actor.ActorRef;
import monterey.actor.ActorSpec;
import monterey.actor.MessageContext;
import monterey.actor.MessageListener;

public class TestHarnessActor extends AbstractActor {

    /**
     * A copy-on-write list lets listeners be added while onMessage is iterating, without a
     * ConcurrentModificationException.
     */
    private final List<MessageListener> messageListeners = new CopyOnWriteArrayList<MessageListener>();

    private final List<Object> messages = Collections.synchronizedList(new ArrayList<Object>());
    
    @Override
    public void onMessage(Object payload, MessageContext messageContext) throws Exception {
        // The payload is stored before any listener runs. A listener that throws still leaves the
        // payload recorded, but skips the remaining listeners and propagates out of onMessage.
        messages.add(payload);
        for (MessageListener messageListener : messageListeners) {
            messageListener.onMessage(payload, messageContext);
        }
    }

    /**
     * Passes any InterruptedException from the context straight through to the caller.
     */
    public ActorRef newActor(ActorSpec spec) throws InterruptedException {
        return context.newActor(spec);
    }
    
    public void sendTo(ActorRef destination, Object payload) {
        context.sendTo(destination, payload);
    }
    
    public void publish(String topic, Object payload) {
        context.publish(topic, payload);
    }
    
    public void subscribeTo(String topic) {
        context.subscribe(topic);
    }
    
    public void unsubscribeTo(String topic) {
        context.unsubscribe(topic);
    }

    public void addMessageListener(MessageListener messageListener) {
        messageListeners.add(messageListener);
    }
}
