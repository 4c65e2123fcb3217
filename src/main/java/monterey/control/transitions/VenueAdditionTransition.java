/*
 * Gives a registered venue that is not yet live every live broker, makes the first of them its
 * primary, then marks the venue live.
 */
package monterey.control.transitions;

import com.google.common.collect.Iterables;

import java.util.Map;

import monterey.control.TransitionUnsatisfiableException;
import monterey.venue.jms.spi.Broker;
import monterey.venue.management.BrokerId;
import monterey.venue.management.VenueId;
import monterey.venue.management.VenueInboundControl;

/**
 * Tells a registered venue of every live broker, gives it the first as its primary broker, and
 * makes it live.
 */
public class VenueAdditionTransition extends Transition {

    private final VenueId venueId;

    public VenueAdditionTransition(VenueId venueId) {
        this.venueId = venueId;
    }

    @Override
    protected void checkPreconditions() throws TransitionUnsatisfiableException {
        require(facade.lookupVenue(venueId) != null, "unknown venue " + venueId);
        require(!facade.isLive(venueId), "venue already live " + venueId);
        // A live broker is required because run makes the first one the venue's primary.
        require(!facade.getLiveBrokers().isEmpty(), "no live broker");
    }

    @Override
    protected void run() throws Exception {
        VenueInboundControl venue = facade.lookupVenue(venueId).getInboundControl();
        // A snapshot in registration order, used both for the loop and for choosing the primary.
        Map<BrokerId, Broker> brokers = facade.getLiveBrokers();
        for (Broker broker : brokers.values()) {
            venue.addBroker(broker.getId(), broker.getUrl());
        }
        // The first live broker in registration order becomes primary; with brokers b1 and b2
        // registered and only b2 live, b2 is chosen.
        venue.setPrimaryBroker(Iterables.get(brokers.keySet(), 0));
        // Made live last, so a failure while adding brokers leaves the venue not live.
        facade.setLive(venueId, true);
    }
}
