package monterey.actor;

/**
 * Names an actor wherever it lives; equal refs have equal ids.
 */
public interface ActorRef {

    String getId();
}
