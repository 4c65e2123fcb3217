/*
 * Terminates a registered actor that is not yet terminated, in the venue the facade records for
 * it, and then marks it terminated in the facade.
 */
package monterey.control.transitions;

import monterey.actor.ActorRef;
import monterey.control.ActorManager;
import monterey.control.TransitionUnsatisfiableException;
import monterey.venue.Venue;

/**
 * Terminates an actor in its venue; with force, even when that venue is no longer live.
 */
public class ActorTerminationTransition extends Transition {

    private final ActorRef actorRef;

    private final boolean force;

    public ActorTerminationTransition(ActorRef actorRef, boolean force) {
        this.actorRef = actorRef;
        this.force = force;
    }

    @Override
    protected void checkPreconditions() throws TransitionUnsatisfiableException {
        ActorManager actor = facade.lookupActorManager(actorRef);
        require(actor != null && !actor.isTerminated(), "no such actor " + actorRef);
        // With force the venue need not be live, which lets an actor stranded in a dead venue
        // still be marked terminated.
        require(force || facade.isLive(actor.getVenueId()), "venue not live " + actor.getVenueId());
    }

    @Override
    protected void run() throws Exception {
        ActorManager actor = facade.lookupActorManager(actorRef);
        Venue venue = facade.lookupVenue(actor.getVenueId());
        // The venue may be unregistered or may no longer hold the actor, for example after a kill
        // cleared it; then only the facade's record changes.
        if (venue != null && venue.hasActor(actorRef)) {
            venue.getInboundControl().terminateActor(actorRef);
        }
        // Marked after the venue call, so a venue failure leaves the actor not terminated.
        actor.setTerminated();
    }
}
