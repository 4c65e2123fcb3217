package monterey.venue.management;

import java.io.Serializable;

/**
 * A value type for an id: two ids are equal when they are of the same class and have the same
 * string.
 */
public abstract class AbstractId implements Serializable {

    private final String id;

    protected AbstractId(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }

    @Override
    public boolean equals(Object other) {
        return other != null && other.getClass() == getClass() && id.equals(((AbstractId) other).id);
    }

    @Override
    public int hashCode() {
        return id.hashCode();
    }

    @Override
    public String toString() {
        return id;
    }
}
