/*
 * Transition id that equals only another TransitionId with the same string.
 */
package monterey.venue.management;

public class TransitionId extends AbstractId {

    public TransitionId(String id) {
        super(id);
    }
}
