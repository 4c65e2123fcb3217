/*
 * Subclasses supply checkPreconditions and run. execute holds the lock through both, so no other
 * transition can change the facade between the check and the action.
 */
package monterey.control.transitions;

import monterey.control.TransitionFailureException;
import monterey.control.TransitionUnsatisfiableException;
import monterey.control.mockbrooklyn.BrooklynFacade;
import monterey.logging.Logger;
import monterey.logging.LoggerFactory;

/**
 * A change to the network. Under the facade's transition lock, {@link #execute()} checks the
 * preconditions, changing nothing when they fail, then acts on the venues and updates the facade.
 */
public abstract class Transition {

    private static final Logger LOG = new LoggerFactory().getLogger(Transition.class);

    /**
     * Must be set through setBrooklynAdapter before execute, or the lock call throws
     * NullPointerException.
     */
    protected BrooklynFacade facade;

    public void setBrooklynAdapter(BrooklynFacade facade) {
        this.facade = facade;
    }

    public void execute() throws TransitionUnsatisfiableException, TransitionFailureException {
        facade.lockTransition();
        try {
            // A failed precondition propagates unwrapped, as TransitionUnsatisfiableException, so
            // callers can tell a refused transition from one that failed.
            checkPreconditions();
            LOG.info("Executing %s", this);
            try {
                // Any exception from run, including a nested transition's unsatisfiable exception,
                // is wrapped as a failure, and changes made before it are not undone.
                run();
            } catch (Exception e) {
                throw new TransitionFailureException(this + " failed", e);
            }
        } finally {
            // Released in finally, so neither a failed nor a refused transition leaves the lock
            // held.
            facade.unlockTransition();
        }
    }

    protected abstract void checkPreconditions() throws TransitionUnsatisfiableException;

    protected abstract void run() throws Exception;

    protected void require(boolean condition, String message) throws TransitionUnsatisfiableException {
        // The message is prefixed with the simple class name, as in "VenueAdditionTransition: no
        // live broker".
        if (!condition) {
            throw new TransitionUnsatisfiableException(this + ": " + message);
        }
    }

    @Override
    public String toString() {
        return getClass().getSimpleName();
    }
}
