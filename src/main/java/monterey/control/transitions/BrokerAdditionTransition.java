/*
 * Adds a registered broker that is not yet live to every live venue, then marks it live.
 */
package monterey.control.transitions;

import monterey.control.TransitionUnsatisfiableException;
import monterey.venue.Venue;
import monterey.venue.management.BrokerId;

/**
 * Tells every live venue of a registered broker, and makes it live.
 */
public class BrokerAdditionTransition extends Transition {

    private final BrokerId brokerId;

    public BrokerAdditionTransition(BrokerId brokerId) {
        this.brokerId = brokerId;
    }

    @Override
    protected void checkPreconditions() throws TransitionUnsatisfiableException {
        require(facade.lookupBroker(brokerId) != null, "unknown broker " + brokerId);
        require(!facade.isLive(brokerId), "broker already live " + brokerId);
    }

    @Override
    protected void run() throws Exception {
        String url = facade.lookupBroker(brokerId).getUrl();
        for (Venue venue : facade.getLiveVenues().values()) {
            // Only live venues are told here; a venue made live later gets the broker from
            // VenueAdditionTransition.
            venue.getInboundControl().addBroker(brokerId, url);
        }
        // Made live only after every live venue accepted the broker, so a failure partway through
        // leaves it not live.
        facade.setLive(brokerId, true);
    }
}
