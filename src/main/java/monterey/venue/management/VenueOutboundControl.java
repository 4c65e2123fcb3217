package monterey.venue.management;

import monterey.actor.ActorRef;
import monterey.actor.ActorSpec;

/**
 * What a venue asks of the control plane.
 */
public interface VenueOutboundControl {

    /**
     * Asked for by an actor's context: a new actor, made with the named factory.
     */
    ActorRef newActor(String factoryName, ActorSpec spec) throws Exception;
}
