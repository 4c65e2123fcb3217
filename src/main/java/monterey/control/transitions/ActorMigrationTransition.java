/*
 * Moves a live actor from its recorded venue to a different live venue. The source gives up the
 * actor's state and topics, the target starts a new instance with them, the source then closes
 * anything it kept open, and last the facade records the new venue.
 */
package monterey.control.transitions;

import monterey.actor.ActorRef;
import monterey.control.ActorManager;
import monterey.control.TransitionUnsatisfiableException;
import monterey.venue.management.VenueId;
import monterey.venue.management.VenueInboundControl;

/**
 * Moves an actor out of one venue and into another live one, with its state and subscriptions.
 */
public class ActorMigrationTransition extends Transition {

    private final ActorRef actorRef;

    private final VenueId sourceVenueId;

    private final VenueId targetVenueId;

    public ActorMigrationTransition(ActorRef actorRef, VenueId sourceVenueId, VenueId targetVenueId) {
        this.actorRef = actorRef;
        this.sourceVenueId = sourceVenueId;
        this.targetVenueId = targetVenueId;
    }

    @Override
    protected void checkPreconditions() throws TransitionUnsatisfiableException {
        ActorManager actor = facade.lookupActorManager(actorRef);
        require(actor != null && !actor.isTerminated(), "no such actor " + actorRef);
        // equals is called on the source id, so a manager with no venue fails this check instead
        // of throwing.
        require(sourceVenueId.equals(actor.getVenueId()), "actor " + actorRef + " not in " + sourceVenueId);
        require(!sourceVenueId.equals(targetVenueId), "actor " + actorRef + " already in " + targetVenueId);
        require(facade.isLive(targetVenueId), "venue not live " + targetVenueId);
    }

    @Override
    protected void run() throws Exception {
        VenueInboundControl source = facade.lookupVenue(sourceVenueId).getInboundControl();
        // moveOut runs first and stops the actor's connections; the target then starts the new
        // instance with the handed-over state and topics.
        facade.lookupVenue(targetVenueId).getInboundControl().moveIn(source.moveOut(actorRef));
        // Called only after moveIn, because the source keeps a non-durable actor's connections
        // open until the target has attached; after a durable move there is nothing left to close.
        source.completeMoveOut(actorRef);
        // The manager is updated last, so a failure above leaves it pointing at the source venue.
        facade.lookupActorManager(actorRef).setVenueId(targetVenueId);
    }
}
