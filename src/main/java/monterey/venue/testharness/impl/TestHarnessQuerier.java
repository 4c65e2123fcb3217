/*
 * Answers read-only questions about the live venues, brokers and actors reported by a
 * BrooklynFacade, and picks targets for harness operations. Each query fetches the live maps from
 * the facade again, so results reflect the facade at the time of the call. The "any" picks take
 * the first element in the set's iteration order. Lookups that find no match throw
 * IllegalStateException or IllegalArgumentException.
 */
package monterey.venue.testharness.impl;

import com.google.common.collect.Iterables;

import java.util.Collection;
import java.util.Map;
import java.util.Set;

import monterey.actor.Actor;
import monterey.actor.ActorRef;
import monterey.control.ActorManager;
import monterey.control.mockbrooklyn.BrooklynFacade;
import monterey.venue.Venue;
import monterey.venue.jms.spi.Broker;
import monterey.venue.management.BrokerId;
import monterey.venue.management.VenueId;
import monterey.venue.management.metrics.ActorMetrics;
import monterey.venue.management.metrics.VenueMetrics;

public class TestHarnessQuerier {

    private final BrooklynFacade brooklynFacade;
    
    public TestHarnessQuerier(BrooklynFacade brooklynFacade) {
        this.brooklynFacade = brooklynFacade;
    }
    
    public Map<VenueId, Venue> getVenues() {
        return brooklynFacade.getLiveVenues();
    }
    
    public Map<BrokerId, Broker> getBrokers() {
        return brooklynFacade.getLiveBrokers();
    }

    public Set<ActorRef> getActorRefs() {
        return brooklynFacade.getLiveActorRefs();
    }

    /**
     * Takes the first venue's primary broker. With no venues, pickAnyVenue throws
     * IndexOutOfBoundsException.
     */
    public BrokerId pickActiveBroker() {
        VenueId venueId = pickAnyVenue();
        return getVenues().get(venueId).getInboundControl().getPrimaryBroker();
    }

    /**
     * Returns the first venue, in iteration order, whose inbound control reports at least one
     * actor ref.
     */
    public VenueId pickActiveVenue() {
        for (Venue contender : getVenues().values()) {
            if (contender.getInboundControl().getActorRefs().size() > 0) {
                return contender.getId();
            }
        }
        throw new IllegalStateException("No venues have any actors: none active");
    }

    public VenueId pickAnyVenue() {
        // Iterables.get with index 0 throws IndexOutOfBoundsException on an empty set. The same
        // holds for the broker and actor picks below.
        return Iterables.get(getVenues().keySet(), 0);
    }

    public BrokerId pickAnyBroker() {
        return Iterables.get(getBrokers().keySet(), 0);
    }

    public ActorRef pickAnyActor() {
        return Iterables.get(getActorRefs(), 0);
    }
    
    /**
     * Membership is tested through each venue's inbound-control actor refs, whereas
     * getActorInstance and getActorMetrics use venue.hasActor.
     */
    public VenueId getVenueOfActor(ActorRef actorRef) {
        for (Venue venue: getVenues().values()) {
            if (venue.getInboundControl().getActorRefs().contains(actorRef)) {
                return venue.getId();
            }
        }
        throw new IllegalStateException("Actor "+actorRef+" not found in any venue");
    }

    /**
     * With venues {A} and exclude A, the loop finds nothing and throws. A null exclude never
     * equals a contender, so the first venue is returned.
     */
    public VenueId pickAnyVenueExcept(VenueId exclude) {
        Set<VenueId> venueIds = getVenues().keySet();
        for (VenueId contender : venueIds) {
            if (!contender.equals(exclude)) {
                return contender;
            }
        }
        throw new IllegalStateException("No suitable venue found: venues="+venueIds+"; exclude="+exclude);
    }

    public BrokerId pickAnyBrokerExcept(BrokerId exclude) {
        Set<BrokerId> brokerIds = getBrokers().keySet();
        for (BrokerId contender : brokerIds) {
            if (!contender.equals(exclude)) {
                return contender;
            }
        }
        throw new IllegalStateException("No suitable broker found: brokers="+brokerIds+"; exclude="+exclude);
    }

    public Actor getActorInstance(ActorRef actorRef) throws Exception {
        Collection<Venue> venues = getVenues().values();
        for (Venue venue : venues) {
            if (venue.hasActor(actorRef)) {
                return venue.getActor(actorRef);
            }
        }
        throw new IllegalArgumentException("Unknown actor "+actorRef+" in venues "+venues);
    }
    
    /**
     * A missing actor manager counts as absent. Otherwise the actor counts as present only while
     * its manager is not terminated.
     */
    public boolean hasActor(ActorRef actorRef) throws Exception {
        ActorManager actorManager = brooklynFacade.lookupActorManager(actorRef);
        return (actorManager != null) ? !actorManager.isTerminated() : false;
    }
    
    public BrokerId getPrimaryBroker(VenueId venueId) {
        // The id must belong to a live venue: an unknown id makes get return null, and the chained
        // call then throws a NullPointerException.
        return getVenues().get(venueId).getInboundControl().getPrimaryBroker();
    }

    public VenueMetrics getVenueMetrics(VenueId venueId) {
        VenueMetrics metrics = getVenues().get(venueId).getInboundControl().getVenueMetrics();
        return VenueMetrics.immutableCopy(metrics);
    }

    /**
     * Uses the first venue that reports hasActor; if no venue does, it throws
     * IllegalArgumentException listing the venues that were searched.
     */
    public ActorMetrics getActorMetrics(ActorRef actorRef) {
        Collection<Venue> venues = getVenues().values();
        for (Venue venue : venues) {
            if (venue.hasActor(actorRef)) {
                ActorMetrics metrics = venue.getInboundControl().getActorMetrics(actorRef);
                return ActorMetrics.immutableCopy(metrics);
            }
        }
        throw new IllegalArgumentException("Unknown actor "+actorRef+" in venues "+venues);
    }
}
