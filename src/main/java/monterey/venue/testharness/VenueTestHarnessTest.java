/*
 * Tests a VenueTestHarness: creating actors, sending to them, topic publish, subscribe and
 * unsubscribe, migration and termination. Subclasses override newTestHarness so the same tests run
 * against other harness types. Each test gets a fresh harness: setUp waits for the JMS port to be
 * free and then builds one, and tearDown shuts it down. Most tests create a ControllableActor
 * through the harness and then assert on what the actor or a harness listener receives. A delivery
 * is checked with eventual assertions bounded by TIMEOUT_MS, while no delivery is checked after a
 * fixed short sleep.
 */
package monterey.venue.testharness;

import static monterey.test.TestUtils.assertEqualsEventually;
import static org.testng.Assert.assertEquals;
import static org.testng.Assert.assertTrue;

import com.google.common.base.Supplier;

import example.qa.controllable.ControllableActor;
import example.qa.controllable.ControllableActor.Status;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

import monterey.actor.Actor;
import monterey.actor.ActorRef;
import monterey.actor.ActorSpec;
import monterey.actor.MessageContext;
import monterey.actor.MessageListener;
import monterey.test.TestUtils;
import monterey.util.NetworkUtils;

import org.testng.annotations.AfterMethod;
import org.testng.annotations.BeforeMethod;
import org.testng.annotations.Test;

public class VenueTestHarnessTest {

    /**
     * The fixed pause that negative tests sleep before asserting that nothing arrived, so they
     * only cover messages that would land within 100 ms.
     */
    private static final long SHORT_WAIT_MS = 100;
    /**
     * The upper bound, 5 seconds, for every eventual assertion on asynchronous delivery or on
     * lookup after migration.
     */
    private static final long TIMEOUT_MS = 5*1000;
    /**
     * Two minutes (2*60*1000 ms) for the JMS port to become free before a new harness is created.
     */
    private static final long SOCKET_AVAILABLE_TIMEOUT_MS = 2*60*1000;
    
    /**
     * Reassigned in each setUp and shut down in each tearDown; anonymous callbacks in the tests
     * read it through this field.
     */
    private VenueTestHarness harness;

    /**
     * The port comes from the system property named by JMS_PORT_PROPERTY, falling back to
     * DEFAULT_JMS_PORT; Integer.parseInt throws if the value is not numeric.
     */
    @BeforeMethod(alwaysRun = true)
    public void setUp() throws Exception {
        // Wait until the configured broker port is free before starting a new harness
        waitForPort(Integer.parseInt(System.getProperty(VenueTestHarness.JMS_PORT_PROPERTY, VenueTestHarness.DEFAULT_JMS_PORT)));
        
        // Creation goes through the overridable factory method, so each subclass decides which
        // harness type the whole suite exercises.
        harness = newTestHarness();
    }

    @AfterMethod(alwaysRun = true)
    public void tearDown() throws Exception {
    	// Skips shutdown when no harness was ever assigned, as when setUp throws before the first
    	// assignment.
    	if (harness != null) harness.shutdown();
    }

    /**
     * The factory with no key gives the default harness; subclasses pass a key such as "qpid"
     * instead.
     */
    protected VenueTestHarness newTestHarness() throws Exception {
        return VenueTestHarness.Factory.newInstance();
    }
    
    /**
     * Repeatedly asks NetworkUtils whether the port is available, until it is or
     * SOCKET_AVAILABLE_TIMEOUT_MS runs out.
     */
    private void waitForPort(final int port) throws Exception {
        TestUtils.assertEventually(new Supplier<Boolean>() {
            @Override public Boolean get() {
                return NetworkUtils.isPortAvailable(port);
            }}, 
            SOCKET_AVAILABLE_TIMEOUT_MS);
    }

    @Test
    public void testHarnessCreatesNewActor() throws Exception {
        ActorRef actorRef = harness.newActor(new ActorSpec(ControllableActor.class.getName(), "myActor"));
        Actor actor = harness.getActorInstance(actorRef);
        // Only the type is checked: the instance behind the ref must be the class named in the
        // spec.
        assertTrue(actor instanceof ControllableActor);
    }

    @Test
    public void testHarnessSendsToActor() throws Exception {
        ActorRef actorRef = harness.newActor(new ActorSpec(ControllableActor.class.getName(), "myActor"));
        final ControllableActor actor = (ControllableActor) harness.getActorInstance(actorRef);
        harness.sendTo(actorRef, "abc");
        // Delivery is asynchronous, so this waits up to TIMEOUT_MS for the actor's received list
        // to become exactly ["abc"].
        actor.assertReceivedMessagesEventuallyEquals(Arrays.<Object>asList("abc"), TIMEOUT_MS);
    }
    
    @Test
    public void testHarnessMessageListenerGetsReplyFromActor() throws Exception {
        ActorRef actorRef = harness.newActor(new ActorSpec(ControllableActor.class.getName(), "myActor"));
        final ControllableActor actor = (ControllableActor) harness.getActorInstance(actorRef);

        // The actor replies to whoever sent the message; the harness sent "abc", so the reply
        // "got:abc" goes back to the harness listener.
        actor.addMessageListener(new MessageListener() {
            @Override public void onMessage(Object payload, MessageContext messageContext) {
                actor.sendTo(messageContext.getSource(), "got:" + payload);
            }});

        // A thread-safe list, because the listener callback adds to it while the test thread reads
        // it in the assertion.
        final List<Object> responses = new CopyOnWriteArrayList<Object>();
        harness.addMessageListener(new MessageListener() {
            @Override public void onMessage(Object payload, MessageContext messageContext) {
                responses.add(payload);
            }});

        harness.sendTo(actorRef, "abc");
        
        assertEqualsEventually(responses, Collections.singletonList("got:abc"), TIMEOUT_MS);
    }

    @Test
    public void testHarnessDoesNotGetSubscriptions() throws Exception {
        final List<Object> responses = new CopyOnWriteArrayList<Object>();
        harness.addMessageListener(new MessageListener() {
            @Override public void onMessage(Object payload, MessageContext messageContext) {
                responses.add(payload);
            }});

        // The NOOP subscription gives the topic a subscriber, so the test checks that publications
        // reach only subscription listeners and never the harness's general listener.
        harness.subscribe("topic1", MessageListener.NOOP);
        harness.publish("topic1", "abc");
        // Waits the short window, then requires the general listener to have seen nothing.
        Thread.sleep(SHORT_WAIT_MS);
        
        assertEquals(responses, Collections.emptyList());
    }

    @Test
    public void testHarnessPublishesToTopic() throws Exception {
        ActorRef actorRef = harness.newActor(new ActorSpec(ControllableActor.class.getName(), "myActor"));
        final ControllableActor actor = (ControllableActor) harness.getActorInstance(actorRef);

        actor.subscribeTo("topic1");
        harness.publish("topic1", "abc");

        actor.assertReceivedMessagesEventuallyEquals(Arrays.<Object>asList("abc"), TIMEOUT_MS);
    }

    @Test
    public void testHarnessSubscribesToTopic() throws Exception {
        ActorRef actorRef = harness.newActor(new ActorSpec(ControllableActor.class.getName(), "myActor"));
        final ControllableActor actor = (ControllableActor) harness.getActorInstance(actorRef);

        final List<Object> messages = new CopyOnWriteArrayList<Object>();
        harness.subscribe("topic1", new MessageListener() {
            @Override public void onMessage(Object payload, MessageContext messageContext) {
                messages.add(payload);
            }});

        actor.publishTo("topic1", "abc");
        assertEqualsEventually(messages, Arrays.<Object>asList("abc"), TIMEOUT_MS);

        // Publishing to a topic with no harness subscription must leave the list at exactly
        // ["abc"], showing that delivery is filtered by topic name.
        actor.publishTo("topic2", "abc");
        Thread.sleep(SHORT_WAIT_MS);
        assertEquals(messages, Arrays.asList("abc"));
    }

    @Test
    public void testHarnessUnsubscribesToTopic() throws Exception {
        ActorRef actorRef = harness.newActor(new ActorSpec(ControllableActor.class.getName(), "myActor"));
        final ControllableActor actor = (ControllableActor) harness.getActorInstance(actorRef);

        final List<Object> messages = new CopyOnWriteArrayList<Object>();
        // subscribe returns a UUID token that identifies this subscription; unsubscribe takes that
        // token to remove it.
        UUID subscriptionToken = harness.subscribe("topic1", new MessageListener() {
            @Override public void onMessage(Object payload, MessageContext messageContext) {
                messages.add(payload);
            }});
        harness.unsubscribe(subscriptionToken);

        // After unsubscribe, a publish to topic1 must add nothing within SHORT_WAIT_MS.
        actor.publishTo("topic1", "abc");
        Thread.sleep(SHORT_WAIT_MS);
        assertEquals(messages, Collections.emptyList());
    }

    @Test
    public void testHarnessMigrateActor() throws Exception {
        ActorRef actorRef = harness.newActor(new ActorSpec(ControllableActor.class.getName(), "myActor"));
        final ControllableActor actor = (ControllableActor) harness.getActorInstance(actorRef);
        // State is set before the move so the test can check afterwards that migration carries it
        // over.
        actor.setToyState("mytoystate");
        
        harness.migrateActor(actorRef);
        
        // Retry until the migrated actor can be looked up again
        ControllableActor actorPostMove = TestUtils.assertSucceedsEventually(new Callable<ControllableActor>() {
            @Override public ControllableActor call() {
                return (ControllableActor) harness.getActorInstance(actorRef);
            }}, TIMEOUT_MS);
        
        // The instance looked up after the move must hold "mytoystate" and be RUNNING again.
        assertEquals(actorPostMove.getToyState(), "mytoystate");
        assertEquals(actorPostMove.getStatus(), Status.RUNNING);
    }
    
    @Test
    public void testHarnessTerminatesActor() throws Exception {
        ActorRef actorRef = harness.newActor(new ActorSpec(ControllableActor.class.getName(), "myActor"));
        final ControllableActor actor = (ControllableActor) harness.getActorInstance(actorRef);
        
        harness.terminateActor(actorRef, true);
        
        // The status is read at once with no eventual wait, so this test expects terminateActor to
        // have marked the original instance TERMINATED by the time it returns.
        assertEquals(actor.getStatus(), Status.TERMINATED);
    }

}
