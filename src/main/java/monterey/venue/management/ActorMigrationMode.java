package monterey.venue.management;

/**
 * How an actor's topic subscriptions follow it from one venue to another.
 */
public enum ActorMigrationMode {
    /**
     * Durable subscriptions on connections whose client id is the actor's id: the source closes
     * them, then the target reopens them, and messages published meanwhile wait in the broker.
     */
    USE_DURABLE_SUBSCRIPTION,
    /**
     * Shared durable subscriptions: the target attaches before the source detaches, so the broker
     * switches the subscriber with no gap.
     */
    USE_BROKER_WITH_ATOMIC_SUBSCRIBER_SWITCH
}
