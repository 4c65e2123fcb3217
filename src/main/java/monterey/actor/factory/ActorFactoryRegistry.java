/*
 * Maps names to actor factories, and tolerates concurrent registration and lookup.
 */
package monterey.actor.factory;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The actor factories a venue can create actors with, by name.
 */
public class ActorFactoryRegistry {

    private final Map<String, ActorFactory> factories = new ConcurrentHashMap<String, ActorFactory>();

    /**
     * A second factory under the same name replaces the first.
     */
    public void addFactory(String name, ActorFactory factory) {
        factories.put(name, factory);
    }

    public ActorFactory getFactory(String name) {
        ActorFactory result = factories.get(name);
        // An unknown name fails at once with IllegalArgumentException instead of returning null,
        // so callers never get a null factory.
        if (result == null) {
            throw new IllegalArgumentException("Unknown actor factory " + name);
        }
        return result;
    }
}
