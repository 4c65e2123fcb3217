/*
 * Polls the facade once a second on a daemon thread and logs a warning while a transition has held
 * the lock for more than 30 seconds. It warns again on every poll until the lock is released.
 */
package monterey.control;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import monterey.control.mockbrooklyn.BrooklynFacade;
import monterey.logging.Logger;
import monterey.logging.LoggerFactory;

/**
 * Warns, in the background, while a transition has held the facade's lock for too long.
 */
public class TransitionLockHealthChecker {

    private static final Logger LOG = new LoggerFactory().getLogger(TransitionLockHealthChecker.class);

    private static final long MAX_LOCK_HELD_MS = 30*1000;

    /**
     * A daemon thread, so the checker does not keep the JVM alive if shutdown is never called.
     */
    private final ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor(runnable -> {
        Thread result = new Thread(runnable, "transition-lock-health-checker");
        result.setDaemon(true);
        return result;
    });

    public TransitionLockHealthChecker(final BrooklynFacade brooklynFacade) {
        // Fixed delay with the first check one second after construction, so checks never overlap.
        executor.scheduleWithFixedDelay(() -> {
            long heldMs = brooklynFacade.getTransitionLockHeldMillis();
            if (heldMs > MAX_LOCK_HELD_MS) {
                LOG.warn("Transition lock held for " + heldMs + "ms");
            }
        }, 1, 1, TimeUnit.SECONDS);
    }

    public void shutdown() {
        // Interrupts a check in progress and stops further ones; the facade itself is left as it
        // is.
        executor.shutdownNow();
    }
}
