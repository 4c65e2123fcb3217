/*
 * Venue id, never equal to another id type that has the same string.
 */
package monterey.venue.management;

public class VenueId extends AbstractId {

    public VenueId(String id) {
        super(id);
    }
}
