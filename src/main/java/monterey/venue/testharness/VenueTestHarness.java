/*
 * Declares the contract for a harness that stands up venues, brokers and actors for tests and
 * demos, plus a nested factory that builds the implementation. The factory constructs a
 * VenueTestHarnessImpl and initialises it from a broker type name or a broker factory. If
 * initialisation fails, it shuts the partly built instance down and then rethrows the original
 * exception. Callers use the interface to look up venues, brokers and actors, to exchange messages
 * through send, publish and subscribe, and to drive lifecycle transitions such as migration,
 * broker switchover, rollout and shutdown.
 */
package monterey.venue.testharness;

import com.google.common.annotations.Beta;
import com.google.common.base.Throwables;

import java.util.Collection;
import java.util.UUID;

import monterey.actor.Actor;
import monterey.actor.ActorRef;
import monterey.actor.ActorSpec;
import monterey.actor.MessageListener;
import monterey.control.TransitionUnsatisfiableException;
import monterey.logging.Logger;
import monterey.logging.LoggerFactory;
import monterey.venue.jms.spi.Broker;
import monterey.venue.management.BrokerId;
import monterey.venue.management.VenueId;
import monterey.venue.management.metrics.ActorMetrics;
import monterey.venue.management.metrics.VenueMetrics;
import monterey.venue.testharness.impl.VenueTestHarnessImpl;

/**
 * Used to stand-up a functioning monterey app, for testing/demos/etc.
 */
@Beta
public interface VenueTestHarness {

    /**
     * Key for a JMS port setting, paired with DEFAULT_JMS_PORT below.
     */
    static public final String JMS_PORT_PROPERTY = "monterey.venue.jms.port";

    /**
     * Held as a String rather than an int, matching the form in which property values are given.
     */
    static public final String DEFAULT_JMS_PORT = "61616";

    /**
     * Static builders that either return an initialised harness or throw; the two init-based
     * builders differ only in the argument handed to init.
     */
    public static class Factory {
        private static final Logger LOG = new LoggerFactory().getLogger(Factory.class);

        /**
         * Creates an instance of {@link VenueTestHarness}, using an ActiveMQ broker.
         */
        public static VenueTestHarness newInstance() {
            // Delegates with the broker type "activemq", so the no-argument form is the same as
            // passing that name explicitly.
            return newInstance("activemq");
        }

        public static VenueTestHarness newInstance(String brokerType) {
            VenueTestHarnessImpl result = new VenueTestHarnessImpl();
            try {
                result.init(brokerType);
                return result;
            } catch (Exception e) {
                // Shutdown here disposes of whatever init set up before it failed, so a failed
                // build does not leave that state behind.
                LOG.warn(e, "Error initialization venue-test-harness; disposing, aborting and rethrowing...");
                try {
                    result.shutdown();
                } catch (Exception e2) {
                    // A failure during cleanup is only logged, so the caller sees the
                    // initialisation error rather than the shutdown error.
                    LOG.warn(e2, "Error disposing venue-test-harness when recovering from initialization failure; rethrowing original exception...");
                } finally {
                    // Throwing from finally runs whether or not shutdown succeeded.
                    // Throwables.propagate rethrows unchecked exceptions as they are and wraps
                    // checked ones in a RuntimeException, so this builder declares no checked
                    // exceptions.
                    throw Throwables.propagate(e);
                }
            }
        }

        /**
         * Same recovery sequence as the brokerType builder, but init receives a caller-supplied
         * broker factory instead of a type name.
         */
        public static VenueTestHarness newInstance(Broker.BrokerFactory<?,?> brokerFactory) {
            VenueTestHarnessImpl result = new VenueTestHarnessImpl();
            try {
                result.init(brokerFactory);
                return result;
            } catch (Exception e) {
                LOG.warn(e, "Error initialization venue-test-harness; disposing, aborting and rethrowing...");
                try {
                    result.shutdown();
                } catch (Exception e2) {
                    LOG.warn(e2, "Error disposing venue-test-harness when recovering from initialization failure; rethrowing original exception...");
                } finally {
                    throw Throwables.propagate(e);
                }
            }
        }
    }
    
    void shutdown();

    BrokerId getEmbeddedBrokerId();
    
    ActorRef createActorRef(String id);

    @Deprecated
    ActorRef lookupActorRef(String id);
    
    Actor getActorInstance(ActorRef ref);

    VenueId getVenueOfActor(ActorRef actorRef);
    
    BrokerId getPrimaryBroker(VenueId venueId);
    
    Collection<VenueId> getVenueIds();
    
    Collection<BrokerId> getBrokerIds();
    
    ActorRef getEmbeddedActorRef();

    Collection<String> getBrokerUrls();
    
    Collection<ActorRef> getActorRefs();
    
    VenueMetrics getVenueMetrics(VenueId venueId);
    
    ActorMetrics getActorMetrics(ActorRef actorRef);
    
    void sendTo(ActorRef actorRef, Object message);
    
    void addMessageListener(MessageListener listener);

    void publish(String topic, Object payload);

    UUID subscribe(String topic, MessageListener listener);

    void unsubscribe(UUID subscriptionId);
    
    ActorRef newActor(ActorSpec spec);

    ActorRef newActor(ActorSpec spec, VenueId venueId);
    
    /**
     * force is passed through to the implementation; the checked exception signals that
     * termination could not be carried out.
     */
    void terminateActor(ActorRef actorRef, boolean force) throws TransitionUnsatisfiableException;
    
    void terminateAllActors() throws TransitionUnsatisfiableException;
    
    void migrateActor(ActorRef actorRef);

    /**
     * Unlike the single-argument migrateActor, this form names both venues and can fail with
     * TransitionUnsatisfiableException.
     */
    void migrateActor(ActorRef actorRef, VenueId sourceVenueId, VenueId targetVenueId) throws TransitionUnsatisfiableException;

    void switchoverPrimaryBroker(VenueId venueId, BrokerId fromBroker, BrokerId toBroker) throws TransitionUnsatisfiableException;

    BrokerId rolloutBroker();
    
    VenueId rolloutVenue();

    void shutdownBroker(BrokerId brokerId) throws TransitionUnsatisfiableException;

    void shutdownVenue(VenueId venueId) throws TransitionUnsatisfiableException;
}
