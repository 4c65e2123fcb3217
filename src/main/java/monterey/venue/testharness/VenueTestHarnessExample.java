package monterey.venue.testharness;

import example.qa.controllable.ControllableActor;

import monterey.actor.ActorRef;
import monterey.actor.ActorSpec;

/**
 * Stands a harness up on the broker type given as the argument (activemq, qpid or qpid+plugin),
 * sends to an actor, publishes on a topic, migrates the actor and shuts the harness down.
 */
public class VenueTestHarnessExample {

    public static void main(String[] args) throws Exception {
        VenueTestHarness harness = VenueTestHarness.Factory.newInstance(args.length > 0 ? args[0] : "activemq");
        try {
            harness.addMessageListener((payload, context) -> System.out.println("Harness got: " + payload));
            ActorRef actorRef = harness.newActor(new ActorSpec(ControllableActor.class.getName(), "example"));
            ControllableActor actor = (ControllableActor) harness.getActorInstance(actorRef);
            actor.addMessageListener((payload, context) -> actor.sendTo(context.getSource(), "got:" + payload));
            harness.sendTo(actorRef, "hello");

            harness.subscribe("news", (payload, context) -> System.out.println("Subscriber got: " + payload));
            actor.publishTo("news", "headline");
            Thread.sleep(1000);

            System.out.println("Actor in venue " + harness.getVenueOfActor(actorRef));
            harness.migrateActor(actorRef);
            System.out.println("Actor migrated to venue " + harness.getVenueOfActor(actorRef));
        } finally {
            harness.shutdown();
        }
    }
}
