package monterey.actor;

/**
 * Keeps the context; the other lifecycle methods do nothing, and no state is handed over.
 */
public abstract class AbstractActor implements Actor {

    protected ActorContext context;

    @Override
    public void init(ActorContext context, Object state) {
        this.context = context;
    }

    @Override
    public Object moveOut() {
        return null;
    }

    @Override
    public void terminate() {
    }
}
