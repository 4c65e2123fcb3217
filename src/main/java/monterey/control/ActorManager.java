package monterey.control;

import monterey.actor.ActorSpec;
import monterey.venue.management.VenueId;

/**
 * The control plane's record of one actor: its spec, the venue it lives in, and whether it is
 * terminated.
 */
public class ActorManager {

    private final ActorSpec spec;

    private volatile VenueId venueId;

    private volatile boolean terminated;

    public ActorManager(ActorSpec spec) {
        this.spec = spec;
    }

    public ActorSpec getSpec() {
        return spec;
    }

    public VenueId getVenueId() {
        return venueId;
    }

    public void setVenueId(VenueId venueId) {
        this.venueId = venueId;
    }

    public boolean isTerminated() {
        return terminated;
    }

    public void setTerminated() {
        terminated = true;
    }
}
