package monterey.actor.factory.pojo;

import monterey.actor.Actor;
import monterey.actor.ActorSpec;
import monterey.actor.factory.ActorFactory;

/**
 * Instantiates the class that the spec's type names, through its no-argument constructor.
 */
public class PojoFactory implements ActorFactory {

    @Override
    public Actor newActor(ActorSpec spec) throws Exception {
        return (Actor) Class.forName(spec.getType()).getDeclaredConstructor().newInstance();
    }
}
