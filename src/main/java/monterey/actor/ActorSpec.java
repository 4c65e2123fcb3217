package monterey.actor;

/**
 * The type (a class name, for the pojo factory) and id of an actor to create.
 */
public class ActorSpec {

    private final String type;

    private String id;

    public ActorSpec(String type, String id) {
        this.type = type;
        this.id = id;
    }

    public String getType() {
        return type;
    }

    public String getId() {
        return id;
    }

    public boolean hasId() {
        return id != null;
    }

    public ActorSpec id(String id) {
        this.id = id;
        return this;
    }

    @Override
    public String toString() {
        return type + "(" + id + ")";
    }
}
