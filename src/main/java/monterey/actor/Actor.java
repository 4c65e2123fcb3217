package monterey.actor;

/**
 * An actor's life, driven by the venue that hosts it: {@link #init} when it starts in a venue,
 * messages one at a time, then either {@link #moveOut} when it migrates (a new instance is
 * initialised in the target venue with the state returned) or {@link #terminate}.
 */
public interface Actor {

    /**
     * @param state what the previous instance handed over from {@link #moveOut}; null for a new actor
     */
    void init(ActorContext context, Object state);

    void onMessage(Object payload, MessageContext messageContext) throws Exception;

    /**
     * Stops this instance and returns the state to hand over to the next.
     */
    Object moveOut();

    void terminate();
}
