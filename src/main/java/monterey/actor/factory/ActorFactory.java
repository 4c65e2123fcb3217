/*
 * Creates the actor instance for a spec; venues look up factories by name.
 */
package monterey.actor.factory;

import monterey.actor.Actor;
import monterey.actor.ActorSpec;

public interface ActorFactory {

    Actor newActor(ActorSpec spec) throws Exception;
}
