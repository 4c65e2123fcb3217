/*
 * Creates an actor that is already registered in the facade inside a chosen live venue, then
 * records that venue in the actor's manager.
 */
package monterey.control.transitions;

import monterey.actor.ActorRef;
import monterey.actor.ActorSpec;
import monterey.control.TransitionUnsatisfiableException;
import monterey.venue.management.BasicActorRef;
import monterey.venue.management.VenueId;

/**
 * Makes a registered actor in a live venue, with the named factory.
 */
public class ActorAdditionTransition extends Transition {

    private final String factoryName;

    private final ActorSpec spec;

    private final VenueId venueId;

    private ActorRef actorRef;

    public ActorAdditionTransition(String factoryName, ActorSpec spec, VenueId venueId) {
        this.factoryName = factoryName;
        this.spec = spec;
        this.venueId = venueId;
    }

    @Override
    protected void checkPreconditions() throws TransitionUnsatisfiableException {
        require(facade.isLive(venueId), "venue not live " + venueId);
        // The lookup uses a ref built from the spec's id, so the spec must carry the id the actor
        // was registered under.
        require(facade.lookupActorManager(new BasicActorRef(spec.getId())) != null, "unknown actor " + spec);
    }

    @Override
    protected void run() throws Exception {
        // The venue returns the ref built from the spec id, and that ref is the key used to update
        // the manager below.
        actorRef = facade.lookupVenue(venueId).getInboundControl().newActor(factoryName, spec);
        facade.lookupActorManager(actorRef).setVenueId(venueId);
    }

    /**
     * Null until execute has run successfully.
     */
    public ActorRef getActorRef() {
        return actorRef;
    }
}
