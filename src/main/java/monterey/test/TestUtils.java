package monterey.test;

import static org.testng.Assert.assertEquals;
import static org.testng.Assert.assertTrue;

import com.google.common.base.Supplier;

import java.util.concurrent.Callable;

/**
 * Assertions that retry until they pass or the timeout runs out.
 */
public class TestUtils {

    private static final long POLL_INTERVAL_MS = 10;

    public static void assertEventually(final Supplier<Boolean> condition, long timeoutMs) throws Exception {
        assertSucceedsEventually(new Callable<Void>() {
            @Override public Void call() {
                assertTrue(condition.get());
                return null;
            }}, timeoutMs);
    }

    public static void assertEqualsEventually(final Object actual, final Object expected, long timeoutMs) throws Exception {
        assertSucceedsEventually(new Callable<Void>() {
            @Override public Void call() {
                assertEquals(actual, expected);
                return null;
            }}, timeoutMs);
    }

    /**
     * Calls until a call returns without throwing, and returns its result; once the timeout has
     * run out, the last failure is thrown.
     */
    public static <T> T assertSucceedsEventually(Callable<T> callable, long timeoutMs) throws Exception {
        long deadline = System.currentTimeMillis() + timeoutMs;
        while (true) {
            try {
                return callable.call();
            } catch (Exception | AssertionError e) {
                if (System.currentTimeMillis() > deadline) {
                    throw e;
                }
                Thread.sleep(POLL_INTERVAL_MS);
            }
        }
    }
}
