/*
 * Holds an actor's received and sent message counts as an immutable value, and VenueMetrics
 * extends it with an actor count.
 */
package monterey.venue.management.metrics;

/**
 * The messages an actor has received and sent in its venue.
 */
public class ActorMetrics {

    private final long messagesReceived;

    private final long messagesSent;

    public ActorMetrics(long messagesReceived, long messagesSent) {
        this.messagesReceived = messagesReceived;
        this.messagesSent = messagesSent;
    }

    /**
     * Copies both counts into a new object, so the result is a plain ActorMetrics even when the
     * argument is a VenueMetrics.
     */
    public static ActorMetrics immutableCopy(ActorMetrics metrics) {
        return new ActorMetrics(metrics.messagesReceived, metrics.messagesSent);
    }

    public long getMessagesReceived() {
        return messagesReceived;
    }

    public long getMessagesSent() {
        return messagesSent;
    }

    @Override
    public String toString() {
        return "received=" + messagesReceived + "; sent=" + messagesSent;
    }
}
