/*
 * Actor reference that is equal to another only with the same class and id string.
 */
package monterey.venue.management;

import monterey.actor.ActorRef;

public class BasicActorRef extends AbstractId implements ActorRef {

    public BasicActorRef(String id) {
        super(id);
    }
}
