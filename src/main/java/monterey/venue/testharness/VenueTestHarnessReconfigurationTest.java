/*
 * Tests drive a VenueTestHarness through broker and venue reconfiguration, actor migration and
 * termination, metrics and error cases. Most tests register an actor under the id "echo", which
 * answers each direct message with "got:" plus the payload. The harness's own listener collects
 * those answers into a shared list that the tests poll. Before each test the list is cleared and
 * the JMS port and the one after it must be free; after each test the harness is shut down, so
 * every test starts from a fresh harness.
 */
package monterey.venue.testharness;

import static org.testng.Assert.assertEquals;
import static org.testng.Assert.assertFalse;
import static org.testng.Assert.assertTrue;
import static org.testng.Assert.expectThrows;

import com.google.common.collect.ImmutableMap;

import example.qa.controllable.ControllableActor;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import monterey.actor.ActorRef;
import monterey.actor.ActorSpec;
import monterey.actor.MessageContext;
import monterey.actor.MessageListener;
import monterey.control.TransitionUnsatisfiableException;
import monterey.test.TestUtils;
import monterey.util.NetworkUtils;
import monterey.venue.jms.activemq.ActiveMqBroker;
import monterey.venue.management.BasicActorRef;
import monterey.venue.management.BrokerId;
import monterey.venue.management.VenueId;
import monterey.venue.testharness.impl.TestHarnessActor;
import monterey.venue.testharness.impl.VenueTestHarnessImpl;

import org.testng.annotations.AfterMethod;
import org.testng.annotations.BeforeMethod;
import org.testng.annotations.DataProvider;
import org.testng.annotations.Test;

/**
 * The harness's reconfiguration, metrics and error paths, through the real transitions, venues
 * and brokers; each test starts its own harness.
 */
public class VenueTestHarnessReconfigurationTest {

    /**
     * Upper bound in milliseconds, five seconds here, for each eventual assertion on
     * asynchronously delivered messages.
     */
    private static final long TIMEOUT_MS = 5*1000;

    /**
     * The embedded broker listens here and the first rolled-out broker on PORT + 1, as the broker
     * URL assertions expect.
     */
    private static final int PORT = Integer.parseInt(System.getProperty(VenueTestHarness.JMS_PORT_PROPERTY, VenueTestHarness.DEFAULT_JMS_PORT));

    private VenueTestHarness harness;

    /**
     * Listener callbacks add to this list on delivery threads while the test thread polls it with
     * contains, so a copy-on-write list lets both run without locking.
     */
    private final List<Object> replies = new CopyOnWriteArrayList<Object>();

    @BeforeMethod(alwaysRun = true)
    public void waitForPorts() throws Exception {
        replies.clear();
        // The previous test's brokers may still hold their ports after shutdown, so this waits up
        // to two minutes; both ports are checked because rolloutBroker takes PORT + 1.
        TestUtils.assertEventually(() -> NetworkUtils.isPortAvailable(PORT) && NetworkUtils.isPortAvailable(PORT + 1), 2*60*1000);
    }

    @AfterMethod(alwaysRun = true)
    public void tearDown() {
        // The harness is still null if no test has run yet or a test failed before creating one.
        if (harness != null) harness.shutdown();
        // Clearing it keeps a later teardown from shutting down the same harness twice.
        harness = null;
    }

    @DataProvider
    public Object[][] migrationModes() {
        // Each row supplies the broker type for one run of the migration test.
        return new Object[][] { {"activemq"}, {"qpid+plugin"} };
    }

    /**
     * Starts a harness whose listener collects replies, and an actor that echoes what it gets.
     */
    private ControllableActor startWithEchoActor(String brokerType) throws Exception {
        startHarness(brokerType);
        // A null venue lets the harness choose where the actor is created.
        return newEchoActor(null);
    }

    private void startHarness(String brokerType) {
        harness = VenueTestHarness.Factory.newInstance(brokerType);
        harness.addMessageListener((payload, messageContext) -> replies.add(payload));
    }

    private ControllableActor newEchoActor(VenueId venueId) {
        ActorSpec spec = new ActorSpec(ControllableActor.class.getName(), "echo");
        ActorRef actorRef = venueId == null ? harness.newActor(spec) : harness.newActor(spec, venueId);
        ControllableActor actor = (ControllableActor) harness.getActorInstance(actorRef);
        echo(actor);
        return actor;
    }

    private void echo(final ControllableActor actor) {
        actor.addMessageListener(new MessageListener() {
            @Override public void onMessage(Object payload, MessageContext messageContext) {
                // Published messages carry a topic and are not echoed, so replies hold only
                // answers to direct sends.
                if (messageContext.getTopic() == null) actor.sendTo(messageContext.getSource(), "got:" + payload);
            }});
    }

    private ActorRef echoRef() {
        // The ref is rebuilt from the id "echo" on each call, so it still finds the actor after
        // migration or venue shutdown.
        return harness.createActorRef("echo");
    }

    private void assertEchoes(String payload) throws Exception {
        harness.sendTo(echoRef(), payload);
        // For example, "abc" passes once "got:abc" reaches the harness listener.
        TestUtils.assertEventually(() -> replies.contains("got:" + payload), TIMEOUT_MS);
    }

    @Test
    public void testSwitchoverPrimaryBroker() throws Exception {
        startWithEchoActor("activemq");
        BrokerId first = harness.getEmbeddedBrokerId();
        BrokerId second = harness.rolloutBroker();
        // The rolled-out broker is listed after the embedded one, on the next port.
        assertEquals(harness.getBrokerUrls(), Arrays.asList("tcp://localhost:" + PORT, "tcp://localhost:" + (PORT + 1)));

        VenueId venueId = harness.getVenueOfActor(echoRef());
        // Venue, old primary and new primary are passed in that order.
        harness.switchoverPrimaryBroker(venueId, first, second);

        assertEquals(harness.getPrimaryBroker(venueId), second);
        assertEchoes("abc");
    }

    @Test
    public void testShutdownBroker() throws Exception {
        startWithEchoActor("activemq");
        BrokerId first = harness.getEmbeddedBrokerId();
        BrokerId second = harness.rolloutBroker();

        // Venues whose primary was the first broker must move to the second one, as the loop below
        // checks.
        harness.shutdownBroker(first);

        assertEquals(harness.getBrokerIds(), Collections.singletonList(second));
        assertEquals(harness.getBrokerUrls(), Collections.singletonList("tcp://localhost:" + (PORT + 1)));
        for (VenueId venueId : harness.getVenueIds()) {
            assertEquals(harness.getPrimaryBroker(venueId), second);
        }
        assertEchoes("abc");
        // With a single broker left, shutting it down cannot be satisfied.
        expectThrows(TransitionUnsatisfiableException.class, () -> harness.shutdownBroker(second));
    }

    @Test
    public void testNewActorInRolledOutVenue() throws Exception {
        startHarness("activemq");
        VenueId venueId = harness.rolloutVenue();

        // The actor is placed in the new venue instead of one the harness picks.
        newEchoActor(venueId);

        assertEquals(harness.getVenueOfActor(echoRef()), venueId);
        assertEchoes("abc");
    }

    @Test(dataProvider = "migrationModes")
    public void testMigrateActorKeepsSubscriptions(String brokerType) throws Exception {
        ControllableActor actor = startWithEchoActor(brokerType);
        actor.subscribeTo("topic1");
        VenueId from = harness.getVenueOfActor(echoRef());
        VenueId to = harness.rolloutVenue();

        // Migration must keep the actor's topic subscription, which is checked by the publish
        // below.
        harness.migrateActor(echoRef(), from, to);

        ControllableActor moved = (ControllableActor) harness.getActorInstance(echoRef());
        // The instance after migration has no listener attached, so echoing is attached again
        // before replies are expected.
        echo(moved);
        assertEquals(harness.getVenueOfActor(echoRef()), to);
        harness.publish("topic1", "published");
        moved.assertReceivedMessagesEventuallyEquals(Arrays.<Object>asList("published"), TIMEOUT_MS);
        assertEchoes("sent");
        // Migrating to the venue the actor is already in fails, as does migrating an actor that
        // does not exist.
        expectThrows(TransitionUnsatisfiableException.class, () -> harness.migrateActor(echoRef(), to, to));
        expectThrows(TransitionUnsatisfiableException.class, () -> harness.migrateActor(new BasicActorRef("nosuch"), to, from));
    }

    @Test
    public void testShutdownAndKillVenue() throws Exception {
        ControllableActor actor = startWithEchoActor("activemq");
        actor.setToyState("state");
        VenueId venueId = harness.getVenueOfActor(echoRef());

        // Shutting a venue down relocates its actors and carries their state, shown by the toy
        // state surviving below.
        harness.shutdownVenue(venueId);

        assertFalse(harness.getVenueIds().contains(venueId));
        ControllableActor moved = (ControllableActor) harness.getActorInstance(echoRef());
        assertEquals(moved.getToyState(), "state");
        echo(moved);
        assertEchoes("abc");

        VenueId killed = harness.rolloutVenue();
        ((VenueTestHarnessImpl) harness).killVenue(killed);
        assertFalse(harness.getVenueIds().contains(killed));
    }

    @Test
    public void testTerminateActors() throws Exception {
        startWithEchoActor("activemq");
        harness.terminateActor(echoRef(), true);
        // The actor is already gone, so terminating it a second time is unsatisfiable.
        expectThrows(TransitionUnsatisfiableException.class, () -> harness.terminateActor(echoRef(), true));

        harness.terminateAllActors();
        // The empty set shows the embedded actor is terminated too.
        assertEquals(harness.getActorRefs(), Collections.emptySet());
    }

    @Test
    public void testMetricsCountMessages() throws Exception {
        ControllableActor actor = startWithEchoActor("activemq");
        for (int i = 0; i < 3; i++) {
            harness.sendTo(echoRef(), i);
        }
        actor.assertReceivedMessagesEventuallyEquals(Arrays.<Object>asList(0, 1, 2), TIMEOUT_MS);

        // All three messages have arrived at this point, so the received count is exact.
        assertEquals(harness.getActorMetrics(echoRef()).getMessagesReceived(), 3);
        // The actor has the last message before its reply is sent and counted.
        TestUtils.assertEventually(() -> harness.getActorMetrics(echoRef()).getMessagesSent() == 3, TIMEOUT_MS);
        // The venue's count also equals 3, so it counted only these three messages.
        assertEquals(harness.getVenueMetrics(harness.getVenueOfActor(echoRef())).getMessagesReceived(), 3);
    }

    @Test
    public void testActorCreatesActorInItsOwnVenue() throws Exception {
        harness = VenueTestHarness.Factory.newInstance();
        // The embedded actor lets the actor-side newActor call be tested.
        TestHarnessActor entryPoint = (TestHarnessActor) harness.getActorInstance(harness.getEmbeddedActorRef());

        // The spec is given a null id here, unlike the "echo" spec used elsewhere.
        ActorRef created = entryPoint.newActor(new ActorSpec(ControllableActor.class.getName(), null));

        assertEquals(harness.getVenueOfActor(created), harness.getVenueOfActor(harness.getEmbeddedActorRef()));
        // The ref returned by newActor is used directly, since this actor has no known id.
        harness.sendTo(created, "abc");
        ((ControllableActor) harness.getActorInstance(created)).assertReceivedMessagesEventuallyEquals(Arrays.<Object>asList("abc"), TIMEOUT_MS);
    }

    @Test
    public void testFactoryAndLookups() throws Exception {
        // An unknown broker type is rejected, and the port check after it shows that the failed
        // call left no broker listening.
        expectThrows(IllegalArgumentException.class, () -> VenueTestHarness.Factory.newInstance("nosuch"));
        assertTrue(NetworkUtils.isPortAvailable(PORT));

        // Passing a broker factory directly gives the same setup as the type string "activemq"
        // elsewhere.
        harness = VenueTestHarness.Factory.newInstance(new ActiveMqBroker.ActiveMqBrokerFactory(ImmutableMap.<String, String>of()));

        assertEquals(harness.getBrokerUrls(), Collections.singletonList("tcp://localhost:" + PORT));
        assertEquals(harness.getBrokerIds(), Collections.singletonList(harness.getEmbeddedBrokerId()));
        assertEquals(harness.getActorRefs(), Collections.singleton(harness.getEmbeddedActorRef()));
        // A fresh harness starts with two venues, both using the embedded broker as primary.
        assertEquals(harness.getVenueIds().size(), 2);
        for (VenueId venueId : harness.getVenueIds()) {
            assertEquals(harness.getPrimaryBroker(venueId), harness.getEmbeddedBrokerId());
        }
    }
}
