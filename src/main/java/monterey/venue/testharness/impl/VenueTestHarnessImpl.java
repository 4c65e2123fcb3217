/*
 * Builds and drives an in-process test network. init gets a broker factory, rolls out one broker
 * and two venues, then an entry-point actor whose in-process instance sends, publishes and
 * receives messages for tests. Each node is first registered in the shared BrooklynFacade and then
 * brought in by running a control transition against that facade; lookups go through a
 * TestHarnessQuerier built on the same facade. init must run before any method that uses
 * brokerFactory, testActor or subscriptionTracker. Topic subscriptions are multiplexed: the
 * entry-point actor holds one subscription per topic, and SubscriptionTracker fans each topic
 * message out to every listener registered for it.
 */
package monterey.venue.testharness.impl;

import com.google.common.annotations.Beta;
import com.google.common.base.Preconditions;
import com.google.common.base.Throwables;
import com.google.common.collect.ImmutableMap;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import monterey.actor.Actor;
import monterey.actor.ActorRef;
import monterey.actor.ActorSpec;
import monterey.actor.MessageContext;
import monterey.actor.MessageListener;
import monterey.actor.factory.ActorFactoryRegistry;
import monterey.actor.factory.pojo.PojoFactory;
import monterey.control.TransitionFailureException;
import monterey.control.TransitionLockHealthChecker;
import monterey.control.TransitionUnsatisfiableException;
import monterey.control.mockbrooklyn.BrooklynFacade;
import monterey.control.transitions.ActorAdditionTransition;
import monterey.control.transitions.ActorMigrationTransition;
import monterey.control.transitions.ActorTerminationTransition;
import monterey.control.transitions.BrokerAdditionTransition;
import monterey.control.transitions.BrokerShutdownTransition;
import monterey.control.transitions.BrokerSwitchoverTransition;
import monterey.control.transitions.NetworkKillTransition;
import monterey.control.transitions.VenueAdditionTransition;
import monterey.control.transitions.VenueShutdownTransition;
import monterey.logging.Logger;
import monterey.logging.LoggerFactory;
import monterey.util.IdGenerator;
import monterey.venue.Venue;
import monterey.venue.jms.activemq.ActiveMqBroker;
import monterey.venue.jms.qpid.QpidBroker;
import monterey.venue.jms.spi.Broker;
import monterey.venue.jms.spi.JmsAdmin;
import monterey.venue.management.ActorMigrationMode;
import monterey.venue.management.BasicActorRef;
import monterey.venue.management.BrokerId;
import monterey.venue.management.TransitionId;
import monterey.venue.management.VenueId;
import monterey.venue.management.impl.LoopbackVenueOutboundControl;
import monterey.venue.management.metrics.ActorMetrics;
import monterey.venue.management.metrics.VenueMetrics;
import monterey.venue.testharness.VenueTestHarness;

public class VenueTestHarnessImpl implements VenueTestHarness {

    private static final Logger LOG = new LoggerFactory()
            .getLogger(VenueTestHarnessImpl.class);

    /**
     * Number of brokers init rolls out before any venue.
     */
    private static final int NUM_BROKERS = 1;

    /**
     * Number of venues init rolls out; newActor(spec) and migrateActor(ref) choose among these.
     */
    private static final int NUM_VENUES = 2;

    /**
     * Shared registry of nodes, handed to every transition and to the querier, so all of them see
     * the same network state.
     */
    protected final BrooklynFacade brooklynFacade;

    /**
     * Built from the facade; in this class it is only shut down, in shutdown().
     */
    private final TransitionLockHealthChecker transitionLockHealthChecker;

    private final ActorFactoryRegistry actorFactoryRegistry;

    private final TestHarnessQuerier querier;

    /**
     * Null until init stores it; newUnwiredBroker and newUnwiredVenue both read it.
     */
    protected Broker.BrokerFactory<?, ?> brokerFactory;

    /**
     * Added to the base JMS port on each newUnwiredBroker call and never reset, so no two brokers
     * from one harness share a port.
     */
    private int brokersCreated;

    /**
     * Set by init to the entry-point actor's ref and returned by getEmbeddedActorRef.
     */
    private ActorRef testActorRef;

    /**
     * Direct reference to the entry-point actor instance, so sendTo, publish and listener
     * registration call it in-process rather than through messaging.
     */
    private TestHarnessActor testActor;
    
    /**
     * Created last in init because its constructor registers itself as a listener on testActor.
     */
    private SubscriptionTracker subscriptionTracker;

    public VenueTestHarnessImpl() {
        this(new BrooklynFacade());
    }

    public VenueTestHarnessImpl(BrooklynFacade brooklynFacade) {
        this.brooklynFacade = brooklynFacade;
        this.transitionLockHealthChecker = new TransitionLockHealthChecker(brooklynFacade);
        this.querier = new TestHarnessQuerier(brooklynFacade);
        this.actorFactoryRegistry = new ActorFactoryRegistry();
        // Registered under "pojo", the factory name that rolloutActor passes to
        // ActorAdditionTransition; every venue from newUnwiredVenue is built with this registry.
        actorFactoryRegistry.addFactory("pojo", new PojoFactory());
    }

    /**
     * The actor migration mode is ignored; it is only logged.
     */
    public VenueTestHarnessImpl(ActorMigrationMode actorMigrationMode,
            BrooklynFacade brooklynFacade) {
        this(brooklynFacade);
        LOG.warn("ignoring actor migration mode: " + actorMigrationMode);
    }

    /**
     * "activemq" and "qpid" both select durable-subscription migration mode, while "qpid+plugin"
     * selects the atomic-subscriber-switch mode and adds a plugin jar path relative to the working
     * directory. Any other value, including null, throws IllegalArgumentException before any node
     * is created.
     */
    public void init(String brokerType) {
        Broker.BrokerFactory<?, ?> brokerFactory;

        if ("activemq".equals(brokerType)) {
            Map<String, String> properties = ImmutableMap.of(
                    "actor.migration.mode",
                    ActorMigrationMode.USE_DURABLE_SUBSCRIPTION.name());
            brokerFactory = new ActiveMqBroker.ActiveMqBrokerFactory(properties);
        } else if ("qpid".equals(brokerType)) {
            Map<String, String> properties = ImmutableMap.of(
                    "actor.migration.mode",
                    ActorMigrationMode.USE_DURABLE_SUBSCRIPTION.name());
            brokerFactory = new QpidBroker.QpidBrokerFactory(properties);
        } else if ("qpid+plugin".equals(brokerType)) {
            Map<String, String> properties = ImmutableMap
                    .<String, String> builder()
                    .put("qpid.plugin.jar",
                            "target/lib/qpid-plugin.jar")
                    .put("actor.migration.mode",
                            ActorMigrationMode.USE_BROKER_WITH_ATOMIC_SUBSCRIBER_SWITCH
                                    .name()).build();
            brokerFactory = new QpidBroker.QpidBrokerFactory(properties);
        } else {
            throw new IllegalArgumentException("Unknown broker type: "
                    + brokerType);
        }
        init(brokerFactory);
    }

    /**
     * Brokers are rolled out first, then venues, then the entry-point actor, whose venue the
     * reconfiguration policy picks from the venues just added. Checked exceptions are wrapped in a
     * RuntimeException by Throwables.propagate; unchecked ones are rethrown unchanged.
     */
    @Beta
    public <B extends Broker, J extends JmsAdmin> void init(
            Broker.BrokerFactory<B, J> brokerFactory) {
        try {
            LOG.info("Starting test harness (broker factory %s)", brokerFactory);
            // Stored before any rollout because the rollout helpers read this field; a null
            // factory throws NullPointerException here.
            this.brokerFactory = Preconditions.checkNotNull(brokerFactory);

            for (int i = 0; i < NUM_BROKERS; i++) {
                rolloutBroker();
            }

            for (int i = 0; i < NUM_VENUES; i++) {
                rolloutVenue();
            }
            
            testActorRef = newActor(new ActorSpec(TestHarnessActor.class.getName(), "test-harness-entry-point"));
            // The cast relies on the querier returning the instance built from the
            // TestHarnessActor class named in the spec.
            testActor = (TestHarnessActor) getActorInstance(testActorRef);

            subscriptionTracker = new SubscriptionTracker(testActor);
        } catch (Exception e) {
            throw Throwables.propagate(e);
        }
    }

    /**
     * Creates a new embedded broker and adds it to the Brooklyn node tree
     * (running the {@link BrokerAdditionTransition})
     */
    public BrokerId rolloutBroker() {
        try {
            Broker broker = newUnwiredBroker();
            // The broker is started before its addition transition runs, and the id returned is
            // the broker's own id, not one taken from the transition.
            broker.start();
            BrokerAdditionTransition transition = new BrokerAdditionTransition(
                    broker.getId());
            transition.setBrooklynAdapter(brooklynFacade);
            transition.execute();
            return broker.getId();
        } catch (Exception e) {
            throw Throwables.propagate(e);
        }
    }

    /**
     * Creates a new in-vm venue and adds it to the Brooklyn node tree (running
     * the {@link VenueAdditionTransition})
     */
    @Override
    public VenueId rolloutVenue() {
        try {
            Venue venue = newUnwiredVenue();
            VenueAdditionTransition transition = new VenueAdditionTransition(
                    venue.getId());
            transition.setBrooklynAdapter(brooklynFacade);
            transition.execute();
            return venue.getId();
        } catch (Exception e) {
            throw Throwables.propagate(e);
        }
    }

    /**
     * Creates a new pojo actor and adds it to the Brooklyn node tree (running
     * the {@link ActorAdditionTransition}).
     */
    public ActorRef rolloutActor(VenueId venueId, ActorSpec spec) {
        try {

            // A spec without an id gets a random 8-character one; this changes the caller's spec
            // object.
            if (!spec.hasId()) {
                spec.id(IdGenerator.makeRandomId(8));
            }
            ActorRef actorRef = new BasicActorRef(spec.getId());

            // The ref and spec are registered in the facade before the addition transition runs;
            // the method returns the transition's ref rather than this local one.
            brooklynFacade.add(actorRef, spec);

            ActorAdditionTransition transition = new ActorAdditionTransition(
                    "pojo", spec, venueId);
            transition.setBrooklynAdapter(brooklynFacade);
            transition.execute();
            return transition.getActorRef();
        } catch (Exception e) {
            throw Throwables.propagate(e);
        }
    }

    /**
     * Returns a new {@link Venue}, but that has not yet been added to the
     * Brooklyn node tree. It will only be added after the successful execution
     * of a {@link VenueAdditionTransition} (see
     * {@link #rolloutVenue()}).
     */
    public Venue newUnwiredVenue() throws Exception {
        // Each venue gets the name "test-" plus 8 random characters and its own empty JmsAdmin
        // from the factory, so init must have set brokerFactory.
        Venue venue = Venue
                .builder("test-" + IdGenerator.makeRandomId(8))
                .actorFactoryRegistry(actorFactoryRegistry)
                .jmsAdmin(brokerFactory.newEmptyJmsAdmin())
                .build();
        // The loopback control hands the venue's outbound control calls straight back to its own
        // inbound control.
        venue.setVenueOutboundControl(new LoopbackVenueOutboundControl(venue
                .getInboundControl()));

        // The venue is proto-started before it is registered in the facade.
        venue.protoStart();

        brooklynFacade.add(venue);

        return venue;
    }

    /**
     * Returns a new {@link Broker}, but that has not yet been added to
     * the Brooklyn node tree. It will only be added after the successful
     * execution of an {@link BrokerAdditionTransition} (see
     * {@link #rolloutBroker()}).
     */
    public Broker newUnwiredBroker() throws Exception {
        // The first port comes from the system property, or 61616 if it is unset. A non-numeric
        // value throws NumberFormatException. Each later broker gets the next port.
        Integer jmsPort = Integer.parseInt(System.getProperty(JMS_PORT_PROPERTY,
                DEFAULT_JMS_PORT)) + brokersCreated++;
        // Example: with the port property set to 62000, the third call on one harness gets port
        // 62002.
        Broker broker = brokerFactory.newBroker(jmsPort, -1);
        brooklynFacade.add(broker);
        return broker;
    }

    /**
     * Kills all nodes in the network, then shuts down the broker factory,
     * the brooklyn facade and the transition lock health checker.
     */
    @Override
    public void shutdown() {
        LOG.info("Shutting down test harness");
        try {
            // A failure here is logged and rethrown, but the finally block still shuts down the
            // factory, facade and health checker. Under Java's finally rules, an exception thrown
            // during that cleanup replaces the one from killAllNodes.
            killAllNodes();
        } catch (Exception e) {
            LOG.warn(e, "Error shutting down all nodes in network; continuing...");
            throw Throwables.propagate(e);
        } finally {
            try {
                // The null checks let shutdown run on a harness where init never set
                // brokerFactory.
                if (brokerFactory != null)
                    brokerFactory.shutdownAll();
                if (brooklynFacade != null)
                    brooklynFacade.tearDown();
                if (transitionLockHealthChecker != null)
                    transitionLockHealthChecker.shutdown();
            } catch (Exception e) {
                throw Throwables.propagate(e);
            }
        }
    }

    /**
     * Instantaneously shuts down the network (using
     * {@link NetworkKillTransition}).
     * 
     * Also, if any checked exception occurs, this will call
     * Throwables.propagate(e).
     */
    public void killAllNodes() {
        // These snapshots are taken before the kill transition runs. The inner finally shuts down
        // every venue and broker in them whether or not the transition throws.
        Map<VenueId, Venue> venues = brooklynFacade.getLiveVenues();
        Map<BrokerId, Broker> brokers = brooklynFacade.getLiveBrokers();

        try {
            try {
                NetworkKillTransition transition = new NetworkKillTransition();
                transition.setBrooklynAdapter(brooklynFacade);
                transition.execute();
            } finally {
                // All venues in the snapshot are shut down under one shared transition id.
                TransitionId transitionId = new TransitionId(
                        IdGenerator.makeRandomId(8));

                for (Venue venue : venues.values()) {
                    venue.shutdown(transitionId);
                }
                for (Broker broker : brokers.values()) {
                    broker.shutdown();
                }
            }
        } catch (Exception e) {
            throw Throwables.propagate(e);
        }
    }

    public BrokerId getEmbeddedBrokerId() {
        // Returns whichever broker the querier picks; after init alone that is the single broker.
        return querier.pickAnyBroker();
    }

    public ActorRef createActorRef(String actorId) {
        // Only wraps the id; no lookup is done, so the actor does not have to exist.
        return new BasicActorRef(actorId);
    }

    @Deprecated
    public ActorRef lookupActorRef(String actorId) {
        return new BasicActorRef(actorId);
    }

    public VenueId getVenueOfActor(ActorRef actorRef) {
        return querier.getVenueOfActor(actorRef);
    }

    public BrokerId getPrimaryBroker(VenueId venueId) {
        return querier.getPrimaryBroker(venueId);
    }

    public Collection<VenueId> getVenueIds() {
        return querier.getVenues().keySet();
    }

    public Collection<BrokerId> getBrokerIds() {
        return querier.getBrokers().keySet();
    }

    public Collection<String> getBrokerUrls() {
        // A new list with one URL for each broker the querier reports.
        Collection<String> result = new ArrayList<String>();
        for (Broker broker : querier.getBrokers().values()) {
            result.add(broker.getUrl());
        }
        return result;
    }

    public Collection<ActorRef> getActorRefs() {
        return querier.getActorRefs();
    }
    
    public ActorRef getEmbeddedActorRef() {
        return testActorRef;
    }

    /**
     * Exposed for test-cases that want to poke around in an actor's
     * internal data. Be aware that this provides no concurrent safety if you
     * want to query/update while it is doing concurrent operations.
     * 
     * Nor does it provide safety if the actor moves... you will be left with a
     * reference to an out-of-date actor instance!
     */
    @Override
    public Actor getActorInstance(ActorRef actorRef) {
        try {
            return querier.getActorInstance(actorRef);
        } catch (Exception e) {
            throw Throwables.propagate(e);
        }
    }

    public VenueMetrics getVenueMetrics(VenueId venueId) {
        return querier.getVenueMetrics(venueId);
    }

    @Override
    public ActorMetrics getActorMetrics(ActorRef actorRef) {
        return querier.getActorMetrics(actorRef);
    }

    public void sendTo(ActorRef destination, Object payload) {
        testActor.sendTo(destination, payload);
    }

    public void addMessageListener(final MessageListener listener) {
        // The wrapper passes on only messages with no topic, that is, direct sends. Topic messages
        // are left to SubscriptionTracker, so a listener added here never sees published messages.
        testActor.addMessageListener(new MessageListener() {
            @Override public void onMessage(Object payload, MessageContext messageContext) {
                if (messageContext.getTopic() == null) {
                    try {
                        listener.onMessage(payload, messageContext);
                    } catch (Exception e) {
                        // Checked exceptions from the listener are wrapped as unchecked ones.
                        throw Throwables.propagate(e);
                    }
                }
            }});
    }

    public void publish(String topic, Object payload) {
        testActor.publish(topic, payload);
    }

    public UUID subscribe(String topic, MessageListener listener) {
        // Needs init to have run, since subscriptionTracker is created there.
        return subscriptionTracker.subscribe(topic, listener);
    }

    public void unsubscribe(UUID subscriptionToken) {
        subscriptionTracker.unsubscribe(subscriptionToken);
    }
    
    /**
     * The venue will be chosen by the reconfiguration policy.
     */
    public ActorRef newActor(ActorSpec spec) {
        // The reconfiguration policy held by the facade decides placement, and the result goes to
        // rolloutActor.
        VenueId venueId = brooklynFacade.getReconfigurationPolicy().chooseVenueForNewActor(spec);
        return newActor(spec, venueId);
    }

    public ActorRef newActor(ActorSpec spec, VenueId venueId) {
        return rolloutActor(venueId, spec);
    }

    /**
     * Migrates an actor to any other venue, running a
     * {@link ActorMigrationTransition}. The destination venue is any
     * available venue other than the current one.
     */
    public void migrateActor(ActorRef actorRef) {
        // The current venue comes from the facade's actor manager, and the querier picks any other
        // venue as the destination. Here TransitionUnsatisfiableException is wrapped unchecked,
        // unlike in the three-argument overload.
        VenueId oldVenueId = brooklynFacade.lookupActorManager(actorRef)
                .getVenueId();
        VenueId newVenueId = querier.pickAnyVenueExcept(oldVenueId);
        try {
            migrateActor(actorRef, oldVenueId, newVenueId);
        } catch (TransitionUnsatisfiableException e) {
            throw Throwables.propagate(e);
        }
    }

    /**
     * Migrates an actor from one venue to another, running a
     * {@link ActorMigrationTransition}.
     */
    public void migrateActor(ActorRef actorRef, VenueId oldVenueId,
            VenueId newVenueId) throws TransitionUnsatisfiableException {
        // Unsatisfiable transitions are rethrown as the declared checked exception; other
        // transition failures are wrapped as unchecked ones. terminateActor,
        // switchoverPrimaryBroker and shutdownVenue follow the same pattern.
        try {
            ActorMigrationTransition transition = new ActorMigrationTransition(
                    actorRef, oldVenueId, newVenueId);
            transition.setBrooklynAdapter(brooklynFacade);
            transition.execute();
        } catch (TransitionUnsatisfiableException e) {
            throw e;
        } catch (TransitionFailureException e) {
            throw Throwables.propagate(e);
        }
    }

    /**
     * Terminates an actor, running a
     * {@link ActorTerminationTransition}.
     */
    public void terminateActor(ActorRef actorRef, boolean force)
            throws TransitionUnsatisfiableException {
        try {
            ActorTerminationTransition transition = new ActorTerminationTransition(
                    actorRef, force);
            transition.setBrooklynAdapter(brooklynFacade);
            transition.execute();
        } catch (TransitionUnsatisfiableException e) {
            throw e;
        } catch (TransitionFailureException e) {
            throw Throwables.propagate(e);
        }
    }

    @Override
    public void terminateAllActors() throws TransitionUnsatisfiableException {
        // Every live actor is terminated with force set to true; the first unsatisfiable
        // termination stops the loop and leaves later actors running.
        for (ActorRef actorRef : brooklynFacade.getLiveActorRefs()) {
            terminateActor(actorRef, true);
        }
    }

    /**
     * Switches a venue's primary broker, running a
     * {@link BrokerSwitchoverTransition}.
     */
    public void switchoverPrimaryBroker(VenueId venueId, BrokerId oldBrokerId,
            BrokerId newBrokerId) throws TransitionUnsatisfiableException {
        try {
            BrokerSwitchoverTransition transition = new BrokerSwitchoverTransition(
                    venueId, oldBrokerId, newBrokerId);
            transition.setBrooklynAdapter(brooklynFacade);
            transition.execute();
        } catch (TransitionUnsatisfiableException e) {
            throw e;
        } catch (TransitionFailureException e) {
            throw Throwables.propagate(e);
        }
    }

    /**
     * Shuts down a broker, running a {@link BrokerShutdownTransition}.
     */
    public void shutdownBroker(BrokerId brokerId)
            throws TransitionUnsatisfiableException {
        // The broker instance is looked up before the transition so it can still be shut down
        // afterwards. It is removed from the facade only after the transition and the broker
        // shutdown both succeed.
        Broker broker = brooklynFacade.lookupBroker(brokerId);
        try {
            BrokerShutdownTransition transition = new BrokerShutdownTransition(brokerId);
            transition.setBrooklynAdapter(brooklynFacade);
            transition.execute();
            broker.shutdown();
            brooklynFacade.remove(brokerId);
        } catch (TransitionUnsatisfiableException e) {
            throw e;
        } catch (Exception e) {
            throw Throwables.propagate(e);
        }
    }

    /**
     * Shuts down a venue, running a {@link VenueShutdownTransition}.
     */
    public void shutdownVenue(VenueId venueId)
            throws TransitionUnsatisfiableException {
        try {
            VenueShutdownTransition transition = new VenueShutdownTransition(
                    venueId);
            transition.setBrooklynAdapter(brooklynFacade);
            transition.execute();
            // The venue is removed from the facade only after the transition succeeds; unlike
            // shutdownBroker, no shutdown is called on the venue object here.
            brooklynFacade.remove(venueId);
        } catch (TransitionUnsatisfiableException e) {
            throw e;
        } catch (TransitionFailureException e) {
            throw Throwables.propagate(e);
        }
    }

    /**
     * Kills the venue, using {@link Venue#kill()} and removes it from the
     * brooklyn facade.
     * 
     * Unlike the shutdown transition, this makes no attempt to get the venue to
     * hand over its actors to another venue.
     */
    public void killVenue(VenueId venueId) {
        // No transition runs, so the control plane moves no actors; the venue is killed directly
        // and then dropped from the facade.
        Venue venue = brooklynFacade.lookupVenue(venueId);
        venue.kill();
        brooklynFacade.remove(venueId);
    }

    
    /**
     * Maps each subscription token to its topic and listener, and each topic to its tokens. The
     * first subscriber to a topic makes the actor subscribe to it, and the last one to leave makes
     * the actor unsubscribe.
     */
    private static class SubscriptionTracker implements MessageListener {
        private final TestHarnessActor testActor;
        
        /**
         * Concurrent maps let onMessage read without locking while the synchronized subscribe and
         * unsubscribe methods change the maps.
         */
        private final Map<UUID, SubscriptionInfo> subscribers = new ConcurrentHashMap<UUID, SubscriptionInfo>();

        /**
         * Token lists are CopyOnWriteArrayLists, so onMessage can iterate over one while subscribe
         * or unsubscribe changes it.
         */
        private final Map<String, Collection<UUID>> subscribersByTopic = new ConcurrentHashMap<String, Collection<UUID>>();

        public SubscriptionTracker(TestHarnessActor testActor) {
            this.testActor = testActor;
            testActor.addMessageListener(this);
        }

        public void onMessage(Object payload, MessageContext messageContext) {
            String topic = messageContext.getTopic();
            // Messages with no topic are ignored here; the addMessageListener wrapper delivers
            // those.
            if (topic != null) {
                Collection<UUID> listenerIds = subscribersByTopic.get(topic);
                if (listenerIds != null) {
                    for (UUID listenerId : listenerIds) {
                        SubscriptionInfo subscriber = subscribers.get(listenerId);
                        // unsubscribe removes a token from subscribers before it removes it from
                        // the topic list, so a token can still be listed here with no info; such
                        // tokens are skipped.
                        if (subscriber != null) {
                            try {
                                subscriber.listener.onMessage(payload, messageContext);
                            } catch (Exception e) {
                                // A failing listener is only logged, so the remaining listeners on
                                // the topic are still notified.
                                LOG.error(e, "Error notifying listener "+subscriber.listener+" of message on topic "+topic);
                            }
                        }
                    }
                }
            }
        }

        synchronized UUID subscribe(String topic, MessageListener listener) {
            UUID id = UUID.randomUUID();
            subscribers.put(id, new SubscriptionInfo(topic, listener));
            
            // Example: subscribing twice to "a" gives tokens U1 and U2. The first call creates the
            // list and subscribes the actor to "a"; the second call only appends. Unsubscribing U1
            // leaves [U2] and changes nothing on the actor; unsubscribing U2 empties the list,
            // removes the topic entry and unsubscribes the actor.
            Collection<UUID> subscribersToTopic = subscribersByTopic.get(topic);
            if (subscribersToTopic == null) {
                subscribersToTopic = new CopyOnWriteArrayList<UUID>();
                subscribersByTopic.put(topic, subscribersToTopic);
                testActor.subscribeTo(topic);
            }
            subscribersToTopic.add(id);
            
            return id;
        }

        synchronized void unsubscribe(UUID subscriptionToken) {
            SubscriptionInfo info = subscribers.remove(subscriptionToken);
            // An unknown or already used token is a no-op.
            if (info != null) {
                Collection<UUID> subscribersToTopic = subscribersByTopic.get(info.topic);
                subscribersToTopic.remove(subscriptionToken);
                if (subscribersToTopic.isEmpty()) {
                    subscribersByTopic.remove(info.topic);
                    testActor.unsubscribeTo(info.topic);
                }
            }
        }
    }
    
    /**
     * Keeps the topic together with the listener so that unsubscribe, given only a token, can find
     * the topic's token list.
     */
    private static class SubscriptionInfo {
        String topic;
        MessageListener listener;
        
        public SubscriptionInfo(String topic, MessageListener listener) {
            this.topic = topic;
            this.listener = listener;
        }
    }
}
