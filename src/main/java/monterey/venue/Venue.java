/*
 * Runs actors inside one venue and wires them to JMS. For each broker it knows, each hosted actor
 * gets its own connection and session, which consume its queue and its topic subscriptions; the
 * venue keeps one more connection per broker for sending. The control plane drives the venue
 * through the inbound control methods: it adds and removes brokers, picks the primary, and
 * creates, moves out, moves in and terminates actors. Messages arriving on any broker reach the
 * actor one at a time, and everything an actor sends goes through the primary broker's sending
 * connection, tagged with the sender's id.
 */
package monterey.venue;

import com.google.common.base.Throwables;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import javax.jms.Connection;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageConsumer;
import javax.jms.MessageListener;
import javax.jms.MessageProducer;
import javax.jms.ObjectMessage;
import javax.jms.Session;
import javax.jms.Topic;

import monterey.actor.Actor;
import monterey.actor.ActorContext;
import monterey.actor.ActorRef;
import monterey.actor.ActorSpec;
import monterey.actor.MessageContext;
import monterey.actor.factory.ActorFactoryRegistry;
import monterey.logging.Logger;
import monterey.logging.LoggerFactory;
import monterey.util.IdGenerator;
import monterey.venue.jms.spi.JmsAdmin;
import monterey.venue.management.ActorHandover;
import monterey.venue.management.ActorMigrationMode;
import monterey.venue.management.BasicActorRef;
import monterey.venue.management.BrokerId;
import monterey.venue.management.TransitionId;
import monterey.venue.management.VenueId;
import monterey.venue.management.VenueInboundControl;
import monterey.venue.management.VenueOutboundControl;
import monterey.venue.management.metrics.ActorMetrics;
import monterey.venue.management.metrics.VenueMetrics;

/**
 * Hosts actors. Each actor has a queue named from its id; the venue consumes its actors' queues
 * and topic subscriptions on every broker it knows, one session per actor per broker, and sends
 * and publishes through its primary broker.
 */
public class Venue implements VenueInboundControl {

    private static final Logger LOG = new LoggerFactory().getLogger(Venue.class);

    /**
     * The message property that carries the sender's id; it is read back as the MessageContext
     * source.
     */
    private static final String SOURCE_PROPERTY = "montereySource";

    /**
     * Queue names are this prefix plus the actor id, so an actor with id a1 consumes queue
     * actor.a1.
     */
    private static final String QUEUE_PREFIX = "actor.";

    private final VenueId id;

    private final ActorFactoryRegistry actorFactoryRegistry;

    private final JmsAdmin jmsAdmin;

    /**
     * The venue's own connection to each broker it knows, for sending.
     */
    private final Map<BrokerId, Link> senders = new ConcurrentHashMap<BrokerId, Link>();

    /**
     * The actors running here, by ref; only these get links to newly added brokers and appear in
     * getActorRefs.
     */
    private final Map<ActorRef, HostedActor> actors = new ConcurrentHashMap<ActorRef, HostedActor>();

    /**
     * Actors moved out whose connections stay open until the target venue has attached.
     */
    private final Map<ActorRef, HostedActor> leaving = new ConcurrentHashMap<ActorRef, HostedActor>();

    /**
     * Venue-wide counters; each HostedActor keeps its own pair as well, and both are incremented
     * together.
     */
    private final AtomicLong messagesReceived = new AtomicLong();

    private final AtomicLong messagesSent = new AtomicLong();

    /**
     * Must be set through setPrimaryBroker before any actor sends.
     */
    private volatile BrokerId primaryBroker;

    /**
     * Set after construction; actors use it to create other actors.
     */
    private volatile VenueOutboundControl outboundControl;

    private Venue(VenueId id, ActorFactoryRegistry actorFactoryRegistry, JmsAdmin jmsAdmin) {
        this.id = id;
        this.actorFactoryRegistry = actorFactoryRegistry;
        this.jmsAdmin = jmsAdmin;
    }

    public static Builder builder(String id) {
        return new Builder(id);
    }

    public VenueId getId() {
        return id;
    }

    public void setVenueOutboundControl(VenueOutboundControl outboundControl) {
        this.outboundControl = outboundControl;
    }

    public VenueInboundControl getInboundControl() {
        // The venue is its own inbound control.
        return this;
    }

    /**
     * The venue is ready for the control plane; it knows no broker until told of one.
     */
    public void protoStart() {
        LOG.info("Venue %s started (migration mode %s)", id, jmsAdmin.getMigrationMode());
    }

    public boolean hasActor(ActorRef actorRef) {
        return actors.containsKey(actorRef);
    }

    public Actor getActor(ActorRef actorRef) {
        // Throws NullPointerException for an actor not hosted here, because the map lookup returns
        // null.
        return actors.get(actorRef).actor;
    }

    public void shutdown(TransitionId transitionId) {
        LOG.info("Venue %s shutting down (transition %s)", id, transitionId);
        // Only logs and kills; moving the actors out first is left to the caller, as
        // VenueShutdownTransition does.
        kill();
    }

    /**
     * Closes every connection at once; no actor is handed over.
     */
    public void kill() {
        // Closing an actor's links stops its deliveries; actor.terminate is not called here.
        for (HostedActor hosted : actors.values()) {
            hosted.close();
        }
        for (HostedActor hosted : leaving.values()) {
            hosted.close();
        }
        for (Link link : senders.values()) {
            link.close();
        }
        // Cleared after closing, so getActorRefs reports no actors once the venue is killed.
        actors.clear();
        leaving.clear();
        senders.clear();
    }

    @Override
    public BrokerId getPrimaryBroker() {
        return primaryBroker;
    }

    @Override
    public void setPrimaryBroker(BrokerId brokerId) {
        // Only chooses which sending connection later sends use; consumption continues on every
        // broker.
        primaryBroker = brokerId;
    }

    @Override
    public void addBroker(BrokerId brokerId, String url) throws Exception {
        // Registered with the admin first, since the sending link and the actor links get their
        // connections from it.
        jmsAdmin.addBroker(brokerId, url);
        // Client id null, because the sending connection holds no subscriptions.
        senders.put(brokerId, new Link(brokerId, null));
        for (HostedActor hosted : actors.values()) {
            // Running actors start consuming on the new broker at once; actors started later open
            // it in start.
            hosted.open(brokerId);
        }
    }

    @Override
    public void removeBroker(BrokerId brokerId) {
        for (HostedActor hosted : actors.values()) {
            // Closing each running actor's connection to the broker ends its consumers there
            // without unsubscribing, so durable subscriptions stay on that broker.
            hosted.links.remove(brokerId).close();
        }
        senders.remove(brokerId).close();
        // The admin drops the broker only after the connections to it are closed.
        jmsAdmin.removeBroker(brokerId);
    }

    @Override
    public Collection<ActorRef> getActorRefs() {
        // A copy, so callers such as VenueShutdownTransition can iterate it while actors move out.
        return new ArrayList<ActorRef>(actors.keySet());
    }

    @Override
    public VenueMetrics getVenueMetrics() {
        return new VenueMetrics(actors.size(), messagesReceived.get(), messagesSent.get());
    }

    @Override
    public ActorMetrics getActorMetrics(ActorRef actorRef) {
        HostedActor hosted = actors.get(actorRef);
        return new ActorMetrics(hosted.messagesReceived.get(), hosted.messagesSent.get());
    }

    @Override
    public ActorRef newActor(String factoryName, ActorSpec spec) throws Exception {
        if (!spec.hasId()) {
            // Sets the id on the caller's spec, so the generated id is also visible through the
            // spec that was passed in.
            spec.id(IdGenerator.makeRandomId(8));
        }
        // A new actor starts with null state and no topics.
        return start(factoryName, spec, null, Collections.<String>emptySet());
    }

    @Override
    public ActorHandover moveOut(ActorRef actorRef) throws Exception {
        // Removed first, so broker changes and getActorRefs no longer see the actor while the
        // handover is built.
        HostedActor hosted = actors.remove(actorRef);
        for (Link link : hosted.links.values()) {
            // Connection.stop waits for any listener in progress and pauses delivery, so no
            // message changes the state that is taken next.
            link.connection.stop();
        }
        Object state = hosted.actor.moveOut();
        // A durable subscription is tied to the client id, which is the actor's id, and only one
        // open connection may use a client id, so the source must close before the target
        // connects. Shared subscriptions let the target attach first, so those connections wait in
        // leaving until completeMoveOut.
        if (hosted.isDurable()) {
            hosted.close();
        } else {
            leaving.put(actorRef, hosted);
        }
        // Carries the factory name, spec, state and topics that moveIn needs to rebuild the actor
        // under the same ref.
        return new ActorHandover(hosted.factoryName, hosted.spec, state, hosted.topics);
    }

    @Override
    public void moveIn(ActorHandover handover) throws Exception {
        // The new instance is built with the same factory name and spec, so it reopens the same
        // queue and subscription names.
        start(handover.factoryName, handover.spec, handover.state, handover.topics);
    }

    @Override
    public void completeMoveOut(ActorRef actorRef) {
        // Null after a durable move, whose connections moveOut already closed, and for an unknown
        // ref; in both cases nothing happens.
        HostedActor hosted = leaving.remove(actorRef);
        if (hosted != null) {
            hosted.close();
        }
    }

    @Override
    public void terminateActor(ActorRef actorRef) {
        HostedActor hosted = actors.remove(actorRef);
        // Each topic is unsubscribed first so the broker drops the subscription; closing the
        // connection alone would leave a durable subscription behind.
        for (String topic : hosted.topics) {
            hosted.unsubscribe(topic);
        }
        hosted.close();
        // The actor is told last, after its connections are closed, so no message reaches it after
        // terminate.
        hosted.actor.terminate();
    }

    private ActorRef start(String factoryName, ActorSpec spec, Object state, Set<String> topics) throws Exception {
        // An unknown factory name fails here, before any connection is opened.
        HostedActor hosted = new HostedActor(factoryName, spec, actorFactoryRegistry.getFactory(factoryName).newActor(spec));
        // Topics are set before the links open, so every new link subscribes to them.
        hosted.topics.addAll(topics);
        // init runs before any link opens, so the actor has its context and state before its first
        // message.
        hosted.actor.init(hosted, state);
        for (BrokerId brokerId : senders.keySet()) {
            hosted.open(brokerId);
        }
        // Registered only once all its links are open.
        actors.put(hosted.ref, hosted);
        return hosted.ref;
    }

    /**
     * A connection to one broker with its one session.
     */
    private class Link {
        final Connection connection;
        final Session session;
        final Map<String, MessageConsumer> subscriptions = new ConcurrentHashMap<String, MessageConsumer>();
        /**
         * Created on the first send.
         */
        MessageProducer producer;

        /**
         * Actor links pass the actor id as clientId in durable mode; the sending link and
         * shared-mode links pass null.
         */
        Link(BrokerId brokerId, String clientId) throws JMSException {
            connection = jmsAdmin.createConnection(brokerId, clientId);
            session = connection.createSession(false, Session.AUTO_ACKNOWLEDGE);
        }

        /**
         * Sends to the queue of an actor or, where topic is not null, publishes on the topic.
         */
        synchronized void send(ActorRef source, ActorRef destination, String topic, Object payload) throws JMSException {
            if (producer == null) {
                // A producer with no fixed destination, so one producer can send to any queue or
                // topic given with each send.
                producer = session.createProducer(null);
            }
            // The payload must be Serializable, or the cast throws ClassCastException.
            ObjectMessage message = session.createObjectMessage((Serializable) payload);
            message.setStringProperty(SOURCE_PROPERTY, source.getId());
            // The delivery mode comes from the admin; priority and time to live are the JMS
            // defaults, so messages do not expire.
            producer.send(topic == null ? session.createQueue(QUEUE_PREFIX + destination.getId()) : session.createTopic(topic),
                    message, jmsAdmin.getDeliveryMode(), Message.DEFAULT_PRIORITY, Message.DEFAULT_TIME_TO_LIVE);
        }

        void close() {
            try {
                connection.close();
            } catch (JMSException e) {
                // Logged instead of thrown, so a failed close does not stop the loops in kill,
                // removeBroker or HostedActor.close.
                LOG.warn(e, "Error closing connection of venue " + id);
            }
        }
    }

    /**
     * An actor in this venue, and its context.
     */
    private class HostedActor implements ActorContext {
        /**
         * Built from the spec id, which also names the actor's queue and its shared subscriptions.
         */
        final ActorRef ref;
        final String factoryName;
        final ActorSpec spec;
        final Actor actor;
        /**
         * A concurrent set, since the actor can subscribe from its listener thread while the
         * control plane reads the set for a move.
         */
        final Set<String> topics = ConcurrentHashMap.newKeySet();
        final Map<BrokerId, Link> links = new ConcurrentHashMap<BrokerId, Link>();
        final AtomicLong messagesReceived = new AtomicLong();
        final AtomicLong messagesSent = new AtomicLong();

        HostedActor(String factoryName, ActorSpec spec, Actor actor) {
            this.ref = new BasicActorRef(spec.getId());
            this.factoryName = factoryName;
            this.spec = spec;
            this.actor = actor;
        }

        boolean isDurable() {
            // The admin's migration mode decides client ids, the kind of subscription, and when a
            // moved-out actor's connections close.
            return jmsAdmin.getMigrationMode() == ActorMigrationMode.USE_DURABLE_SUBSCRIPTION;
        }

        /**
         * With durable subscriptions the connection's client id is the actor's id, and scopes
         * the subscription names; shared subscriptions are named from the actor's id.
         */
        String subscriptionName(String topic) {
            // For actor a1 and topic prices, durable mode names the subscription prices under
            // client id a1, and shared mode names it a1.prices.
            return isDurable() ? topic : ref.getId() + "." + topic;
        }

        void open(BrokerId brokerId) throws JMSException {
            // One link per actor per broker; in durable mode the connection uses the actor's id as
            // client id.
            Link link = new Link(brokerId, isDurable() ? ref.getId() : null);
            // The queue listener gets a null topic, which MessageContext reports for a direct
            // message.
            link.session.createConsumer(link.session.createQueue(QUEUE_PREFIX + ref.getId())).setMessageListener(listener(null));
            for (String topic : topics) {
                subscribe(link, topic);
            }
            links.put(brokerId, link);
            // Started last, after the consumers and subscriptions exist, so delivery begins with
            // all listeners in place.
            link.connection.start();
        }

        void subscribe(Link link, String topic) throws JMSException {
            Topic destination = link.session.createTopic(topic);
            // Durable mode uses a classic durable subscriber scoped by the client id; otherwise a
            // shared durable consumer, which source and target venues can both attach to during a
            // move.
            MessageConsumer consumer = isDurable()
                    ? link.session.createDurableSubscriber(destination, subscriptionName(topic))
                    : link.session.createSharedDurableConsumer(destination, subscriptionName(topic));
            consumer.setMessageListener(listener(topic));
            // Kept per topic, so unsubscribe can close this consumer.
            link.subscriptions.put(topic, consumer);
        }

        /**
         * Delivers to the actor one message at a time, whichever broker it came through.
         */
        MessageListener listener(final String topic) {
            return message -> {
                try {
                    // Casts to ObjectMessage, which is what Link.send creates.
                    Object payload = ((ObjectMessage) message).getObject();
                    ActorRef source = new BasicActorRef(message.getStringProperty(SOURCE_PROPERTY));
                    // Counted before delivery, so a message that makes the actor throw is still
                    // counted.
                    messagesReceived.incrementAndGet();
                    Venue.this.messagesReceived.incrementAndGet();
                    // Inside the lambda, this is the HostedActor, so the lock makes messages from
                    // different brokers' sessions reach the actor one at a time.
                    synchronized (this) {
                        actor.onMessage(payload, new MessageContext(source, topic));
                    }
                } catch (Exception e) {
                    // Failures are logged and swallowed; the listener returns normally, so under
                    // AUTO_ACKNOWLEDGE the message is acknowledged and not redelivered.
                    LOG.error(e, "Actor " + ref + " in venue " + id + " failed on a message");
                }
            };
        }

        void close() {
            for (Link link : links.values()) {
                link.close();
            }
            // Cleared after closing, so the actor holds no links.
            links.clear();
        }

        @Override
        public ActorRef newActor(ActorSpec spec) {
            try {
                // Passes this actor's factory name with the spec to the outbound control; checked
                // exceptions come back unchecked, since ActorContext declares none.
                return outboundControl.newActor(factoryName, spec);
            } catch (Exception e) {
                throw Throwables.propagate(e);
            }
        }

        @Override
        public void sendTo(ActorRef destination, Object payload) {
            send(destination, null, payload);
        }

        @Override
        public void publish(String topic, Object payload) {
            send(null, topic, payload);
        }

        private void send(ActorRef destination, String topic, Object payload) {
            try {
                // Always uses the primary broker's sending link and tags this actor as the source;
                // ConcurrentHashMap rejects a null key, so sending before a primary is set throws.
                senders.get(primaryBroker).send(ref, destination, topic, payload);
                // Counted only after the send has returned.
                messagesSent.incrementAndGet();
                Venue.this.messagesSent.incrementAndGet();
            } catch (JMSException e) {
                throw Throwables.propagate(e);
            }
        }

        @Override
        public void subscribe(String topic) {
            try {
                // add returns false for a topic already held, so a repeated subscribe does
                // nothing; links opened later subscribe to it in open.
                if (topics.add(topic)) {
                    for (Link link : links.values()) {
                        subscribe(link, topic);
                    }
                }
            } catch (JMSException e) {
                throw Throwables.propagate(e);
            }
        }

        @Override
        public void unsubscribe(String topic) {
            try {
                if (topics.remove(topic)) {
                    for (Link link : links.values()) {
                        // The consumer is closed before unsubscribing, because JMS does not allow
                        // removing a subscription that has an active consumer.
                        link.subscriptions.remove(topic).close();
                        // Unsubscribing by name removes the subscription from the broker, together
                        // with any messages still waiting in it.
                        link.session.unsubscribe(subscriptionName(topic));
                    }
                }
            } catch (JMSException e) {
                throw Throwables.propagate(e);
            }
        }
    }

    /**
     * Both the factory registry and the admin are needed: start looks up factories, and every link
     * gets its connection from the admin.
     */
    public static class Builder {
        private final String id;
        private ActorFactoryRegistry actorFactoryRegistry;
        private JmsAdmin jmsAdmin;

        Builder(String id) {
            this.id = id;
        }

        public Builder actorFactoryRegistry(ActorFactoryRegistry actorFactoryRegistry) {
            this.actorFactoryRegistry = actorFactoryRegistry;
            return this;
        }

        public Builder jmsAdmin(JmsAdmin jmsAdmin) {
            this.jmsAdmin = jmsAdmin;
            return this;
        }

        public Venue build() {
            // Wraps the string id in a VenueId.
            return new Venue(new VenueId(id), actorFactoryRegistry, jmsAdmin);
        }
    }
}
