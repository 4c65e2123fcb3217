/*
 * Marks every live venue and broker as not live in the facade, without touching the venues or
 * brokers themselves.
 */
package monterey.control.transitions;

import monterey.venue.management.BrokerId;
import monterey.venue.management.VenueId;

/**
 * Makes every broker and venue no longer live at once.
 */
public class NetworkKillTransition extends Transition {

    /**
     * Has no preconditions, so it also runs on an empty network.
     */
    @Override
    protected void checkPreconditions() {
    }

    @Override
    protected void run() {
        // The loop iterates a snapshot, so changing liveness inside it is allowed.
        for (VenueId venueId : facade.getLiveVenues().keySet()) {
            facade.setLive(venueId, false);
        }
        for (BrokerId brokerId : facade.getLiveBrokers().keySet()) {
            facade.setLive(brokerId, false);
        }
    }
}
