package monterey.control.transitions;

import monterey.actor.ActorRef;
import monterey.control.ActorManager;
import monterey.control.TransitionUnsatisfiableException;
import monterey.venue.Venue;
import monterey.venue.management.TransitionId;
import monterey.venue.management.VenueId;
import monterey.util.IdGenerator;

/**
 * Moves a venue's actors to the other live venues, then shuts it down; it is no longer live.
 */
public class VenueShutdownTransition extends Transition {

    private final VenueId venueId;

    public VenueShutdownTransition(VenueId venueId) {
        this.venueId = venueId;
    }

    @Override
    protected void checkPreconditions() throws TransitionUnsatisfiableException {
        require(facade.isLive(venueId), "venue not live " + venueId);
        require(facade.lookupVenue(venueId).getInboundControl().getActorRefs().isEmpty()
                || facade.getLiveVenues().size() > 1, "no other live venue for its actors");
    }

    @Override
    protected void run() throws Exception {
        Venue venue = facade.lookupVenue(venueId);
        facade.setLive(venueId, false);
        for (ActorRef actorRef : venue.getInboundControl().getActorRefs()) {
            // Actors that other actors made through the loopback control are not known here, and
            // stop with the venue.
            ActorManager actor = facade.lookupActorManager(actorRef);
            if (actor != null) {
                VenueId target = facade.getReconfigurationPolicy().chooseVenueForNewActor(actor.getSpec());
                ActorMigrationTransition migration = new ActorMigrationTransition(actorRef, venueId, target);
                migration.setBrooklynAdapter(facade);
                migration.execute();
            }
        }
        venue.shutdown(new TransitionId(IdGenerator.makeRandomId(8)));
    }
}
