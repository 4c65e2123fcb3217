package monterey.actor;

/**
 * What an actor may ask of the venue that hosts it.
 */
public interface ActorContext {

    ActorRef newActor(ActorSpec spec);

    void sendTo(ActorRef destination, Object payload);

    void publish(String topic, Object payload);

    void subscribe(String topic);

    void unsubscribe(String topic);
}
