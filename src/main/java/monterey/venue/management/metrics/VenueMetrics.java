package monterey.venue.management.metrics;

/**
 * How many actors a venue hosts, and the messages they have received and sent there.
 */
public class VenueMetrics extends ActorMetrics {

    private final int actorCount;

    public VenueMetrics(int actorCount, long messagesReceived, long messagesSent) {
        super(messagesReceived, messagesSent);
        this.actorCount = actorCount;
    }

    public static VenueMetrics immutableCopy(VenueMetrics metrics) {
        return new VenueMetrics(metrics.actorCount, metrics.getMessagesReceived(), metrics.getMessagesSent());
    }

    public int getActorCount() {
        return actorCount;
    }

    @Override
    public String toString() {
        return "actors=" + actorCount + "; " + super.toString();
    }
}
