/*
 * Holds one broker type's factory properties and records every broker that newBroker makes.
 * Subclasses supply makeBroker, and newBroker wraps it so each broker is recorded before it is
 * returned, which lets shutdownAll reach it. The migration mode for new admins is read from the
 * same properties.
 */
package monterey.venue.jms.spi;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import monterey.venue.management.ActorMigrationMode;

/**
 * Keeps the brokers a factory made, so that {@link #shutdownAll()} can stop them, and reads the
 * factory's properties.
 */
public abstract class AbstractBrokerFactory<B extends Broker> implements Broker.BrokerFactory<B, JmsAdmin> {

    protected final Map<String, String> properties;

    /**
     * The list is copy-on-write, so shutdownAll can iterate over it while other threads call
     * newBroker.
     */
    private final List<B> brokers = new CopyOnWriteArrayList<B>();

    protected AbstractBrokerFactory(Map<String, String> properties) {
        this.properties = properties;
    }

    protected abstract B makeBroker(int port, int managementPort);

    @Override
    public B newBroker(int port, int managementPort) {
        B result = makeBroker(port, managementPort);
        brokers.add(result);
        return result;
    }

    protected ActorMigrationMode getMigrationMode() {
        // A missing key gives USE_DURABLE_SUBSCRIPTION; valueOf matches case-sensitively and
        // throws IllegalArgumentException for a value that names no constant.
        return ActorMigrationMode.valueOf(properties.getOrDefault("actor.migration.mode",
                ActorMigrationMode.USE_DURABLE_SUBSCRIPTION.name()));
    }

    @Override
    public void shutdownAll() throws Exception {
        // Brokers that were never started are included, and their shutdown does nothing; an
        // exception from one broker ends the loop before the list is cleared.
        for (B broker : brokers) {
            broker.shutdown();
        }
        brokers.clear();
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + properties;
    }
}
