/*
 * Broker id, equal to another BrokerId with the same id string.
 */
package monterey.venue.management;

public class BrokerId extends AbstractId {

    public BrokerId(String id) {
        super(id);
    }
}
