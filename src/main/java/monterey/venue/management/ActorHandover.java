package monterey.venue.management;

import java.util.Set;

import monterey.actor.ActorSpec;

/**
 * What a venue hands over when an actor moves out, for the target venue to move it in.
 */
public class ActorHandover {

    public final String factoryName;

    public final ActorSpec spec;

    public final Object state;

    public final Set<String> topics;

    public ActorHandover(String factoryName, ActorSpec spec, Object state, Set<String> topics) {
        this.factoryName = factoryName;
        this.spec = spec;
        this.state = state;
        this.topics = topics;
    }
}
