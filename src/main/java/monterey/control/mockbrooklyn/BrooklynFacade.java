/*
 * An in-memory registry of brokers, venues and actors, plus the set of ids that transitions have
 * made live. Registration and liveness are separate: add only records a node, and setLive, called
 * by transitions, decides whether the live queries return it. The registry methods are
 * synchronized on the facade, and the live snapshots are fresh copies, so callers may iterate them
 * while setLive changes the set. Separately, a reentrant lock lets one transition run at a time,
 * and the time it was taken is kept for the health checker.
 */
package monterey.control.mockbrooklyn;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.locks.ReentrantLock;

import monterey.actor.ActorRef;
import monterey.actor.ActorSpec;
import monterey.control.ActorManager;
import monterey.venue.Venue;
import monterey.venue.jms.spi.Broker;
import monterey.venue.management.BrokerId;
import monterey.venue.management.VenueId;

/**
 * The in-memory model of the network: the brokers, venues and actors registered, and which of
 * them transitions have made live. Snapshots keep the order of registration.
 */
public class BrooklynFacade {

    private final Map<BrokerId, Broker> brokers = new LinkedHashMap<BrokerId, Broker>();

    private final Map<VenueId, Venue> venues = new LinkedHashMap<VenueId, Venue>();

    private final Map<ActorRef, ActorManager> actors = new LinkedHashMap<ActorRef, ActorManager>();

    /**
     * Broker ids and venue ids share this one set, so isLive and setLive take either kind.
     */
    private final Set<Object> live = new LinkedHashSet<Object>();

    private final ReentrantLock transitionLock = new ReentrantLock();

    /**
     * The time the outermost hold was taken, or 0 when no transition holds the lock; volatile so
     * the checker's thread can read it without locking.
     */
    private volatile long transitionLockedSince;

    private final ReconfigurationPolicy reconfigurationPolicy = new ReconfigurationPolicy();

    public synchronized void add(Broker broker) {
        brokers.put(broker.getId(), broker);
    }

    public synchronized void add(Venue venue) {
        venues.put(venue.getId(), venue);
    }

    public synchronized void add(ActorRef actorRef, ActorSpec spec) {
        // Re-adding a ref replaces its manager, which loses its venue and its terminated flag.
        actors.put(actorRef, new ActorManager(spec));
    }

    public synchronized void remove(BrokerId brokerId) {
        brokers.remove(brokerId);
        // Removal also drops liveness, so a node registered again later starts out not live.
        live.remove(brokerId);
    }

    public synchronized void remove(VenueId venueId) {
        venues.remove(venueId);
        live.remove(venueId);
    }

    public synchronized Broker lookupBroker(BrokerId brokerId) {
        return brokers.get(brokerId);
    }

    public synchronized Venue lookupVenue(VenueId venueId) {
        return venues.get(venueId);
    }

    public synchronized ActorManager lookupActorManager(ActorRef actorRef) {
        return actors.get(actorRef);
    }

    /**
     * Marks a broker or venue, by its id, as live or not.
     */
    public synchronized void setLive(Object id, boolean isLive) {
        if (isLive) {
            live.add(id);
        } else {
            live.remove(id);
        }
    }

    public synchronized boolean isLive(Object id) {
        return live.contains(id);
    }

    public synchronized Map<BrokerId, Broker> getLiveBrokers() {
        return liveOnly(brokers);
    }

    public synchronized Map<VenueId, Venue> getLiveVenues() {
        return liveOnly(venues);
    }

    /**
     * The actors not terminated whose venue is live.
     */
    public synchronized Set<ActorRef> getLiveActorRefs() {
        Set<ActorRef> result = new LinkedHashSet<ActorRef>();
        for (Map.Entry<ActorRef, ActorManager> entry : actors.entrySet()) {
            // Checks the terminated flag, then whether the actor's current venue is live, so
            // actors in a venue made not live drop out without being terminated.
            if (!entry.getValue().isTerminated() && live.contains(entry.getValue().getVenueId())) {
                result.add(entry.getKey());
            }
        }
        return result;
    }

    private <K, V> Map<K, V> liveOnly(Map<K, V> nodes) {
        // Copies the map in registration order and keeps only keys found in the live set; the
        // registry itself is left unchanged.
        Map<K, V> result = new LinkedHashMap<K, V>(nodes);
        result.keySet().retainAll(live);
        return result;
    }

    public ReconfigurationPolicy getReconfigurationPolicy() {
        return reconfigurationPolicy;
    }

    /**
     * Lets one transition run at a time; a transition may run others inside it.
     */
    public void lockTransition() {
        transitionLock.lock();
        // Only the outermost acquisition stamps the time, so nested transitions, such as the
        // migrations a venue shutdown runs, keep the original start time.
        if (transitionLock.getHoldCount() == 1) {
            transitionLockedSince = System.currentTimeMillis();
        }
    }

    public void unlockTransition() {
        // Cleared before unlocking, and only when the outermost hold is released, so the checker
        // does not report a transition that has finished.
        if (transitionLock.getHoldCount() == 1) {
            transitionLockedSince = 0;
        }
        transitionLock.unlock();
    }

    /**
     * How long the current transition has held the lock; 0 when none does.
     */
    public long getTransitionLockHeldMillis() {
        // Reads the volatile once, so a concurrent clear cannot turn the subtraction below into
        // the current time minus 0.
        long since = transitionLockedSince;
        return since == 0 ? 0 : System.currentTimeMillis() - since;
    }

    /**
     * Clears registrations and liveness only; the venues and brokers themselves are not shut down
     * here.
     */
    public synchronized void tearDown() {
        brokers.clear();
        venues.clear();
        actors.clear();
        live.clear();
    }

    /**
     * An inner class, so it reads the enclosing facade's live venues.
     */
    public class ReconfigurationPolicy {

        /**
         * The live venue with the fewest actors; null when no venue is live.
         */
        public VenueId chooseVenueForNewActor(ActorSpec spec) {
            VenueId result = null;
            // Starting at MAX_VALUE lets the first live venue win the first comparison.
            int fewest = Integer.MAX_VALUE;
            for (Venue venue : getLiveVenues().values()) {
                int count = venue.getInboundControl().getActorRefs().size();
                // Strict less-than keeps the earliest registered venue on a tie; with actor counts
                // 2, 1, 1 the second venue is chosen.
                if (count < fewest) {
                    result = venue.getId();
                    fewest = count;
                }
            }
            return result;
        }
    }
}
