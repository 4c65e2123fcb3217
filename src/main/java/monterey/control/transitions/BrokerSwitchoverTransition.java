/*
 * Changes which live broker one live venue sends through, provided the venue's primary is still
 * the broker the caller expects.
 */
package monterey.control.transitions;

import monterey.control.TransitionUnsatisfiableException;
import monterey.venue.management.BrokerId;
import monterey.venue.management.VenueId;

/**
 * Makes another live broker the one a venue sends through.
 */
public class BrokerSwitchoverTransition extends Transition {

    private final VenueId venueId;

    private final BrokerId fromBrokerId;

    private final BrokerId toBrokerId;

    public BrokerSwitchoverTransition(VenueId venueId, BrokerId fromBrokerId, BrokerId toBrokerId) {
        this.venueId = venueId;
        this.fromBrokerId = fromBrokerId;
        this.toBrokerId = toBrokerId;
    }

    @Override
    protected void checkPreconditions() throws TransitionUnsatisfiableException {
        require(facade.isLive(venueId), "venue not live " + venueId);
        require(facade.isLive(toBrokerId), "broker not live " + toBrokerId);
        // Refuses the switch if the primary has changed since the caller looked, for example after
        // a broker shutdown; equals is called on fromBrokerId, so that id must not be null.
        require(fromBrokerId.equals(facade.lookupVenue(venueId).getInboundControl().getPrimaryBroker()),
                "primary broker of " + venueId + " is not " + fromBrokerId);
    }

    @Override
    protected void run() {
        // Only the primary changes: the venue still consumes on every broker it knows, so messages
        // already queued on the old broker are still delivered.
        facade.lookupVenue(venueId).getInboundControl().setPrimaryBroker(toBrokerId);
    }
}
