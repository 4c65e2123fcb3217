package monterey.control.transitions;

import monterey.control.TransitionUnsatisfiableException;
import monterey.venue.Venue;
import monterey.venue.management.BrokerId;
import monterey.venue.management.VenueInboundControl;

/**
 * Moves the live venues that send through a broker to another live broker, has every live venue
 * drop it, and makes it no longer live.
 */
public class BrokerShutdownTransition extends Transition {

    private final BrokerId brokerId;

    public BrokerShutdownTransition(BrokerId brokerId) {
        this.brokerId = brokerId;
    }

    @Override
    protected void checkPreconditions() throws TransitionUnsatisfiableException {
        require(facade.isLive(brokerId), "broker not live " + brokerId);
        require(facade.getLiveVenues().isEmpty() || facade.getLiveBrokers().size() > 1,
                "no other live broker for the venues");
    }

    @Override
    protected void run() {
        facade.setLive(brokerId, false);
        BrokerId other = facade.getLiveBrokers().keySet().stream().findFirst().orElse(null);
        for (Venue venue : facade.getLiveVenues().values()) {
            VenueInboundControl control = venue.getInboundControl();
            if (brokerId.equals(control.getPrimaryBroker())) {
                control.setPrimaryBroker(other);
            }
            control.removeBroker(brokerId);
        }
    }
}
