package monterey.venue.management.impl;

import monterey.actor.ActorRef;
import monterey.actor.ActorSpec;
import monterey.venue.management.VenueInboundControl;
import monterey.venue.management.VenueOutboundControl;

/**
 * Answers a venue's requests with that same venue's inbound control, so new actors live there.
 */
public class LoopbackVenueOutboundControl implements VenueOutboundControl {

    private final VenueInboundControl inboundControl;

    public LoopbackVenueOutboundControl(VenueInboundControl inboundControl) {
        this.inboundControl = inboundControl;
    }

    @Override
    public ActorRef newActor(String factoryName, ActorSpec spec) throws Exception {
        return inboundControl.newActor(factoryName, spec);
    }
}
