package monterey.venue.management;

import java.util.Collection;

import monterey.actor.ActorRef;
import monterey.actor.ActorSpec;
import monterey.venue.management.metrics.ActorMetrics;
import monterey.venue.management.metrics.VenueMetrics;

/**
 * What the control plane asks of a venue.
 */
public interface VenueInboundControl {

    BrokerId getPrimaryBroker();

    /**
     * The broker that the venue sends and publishes through.
     */
    void setPrimaryBroker(BrokerId brokerId);

    /**
     * The venue consumes its actors' queues and subscriptions on every broker it knows.
     */
    void addBroker(BrokerId brokerId, String url) throws Exception;

    void removeBroker(BrokerId brokerId);

    Collection<ActorRef> getActorRefs();

    VenueMetrics getVenueMetrics();

    ActorMetrics getActorMetrics(ActorRef actorRef);

    ActorRef newActor(String factoryName, ActorSpec spec) throws Exception;

    /**
     * Stops the actor and returns what the target venue needs. With durable subscriptions its
     * connections close at once; otherwise they stay until {@link #completeMoveOut}, so that the
     * target attaches first.
     */
    ActorHandover moveOut(ActorRef actorRef) throws Exception;

    void moveIn(ActorHandover handover) throws Exception;

    void completeMoveOut(ActorRef actorRef);

    void terminateActor(ActorRef actorRef);
}
