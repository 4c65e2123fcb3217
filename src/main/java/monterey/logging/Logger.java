/*
 * Wraps a java.util.logging logger, mapping warn to WARNING and error to SEVERE.
 */
package monterey.logging;

import java.util.logging.Level;

/**
 * Logs through java.util.logging; info messages are formatted with {@link String#format}.
 */
public class Logger {

    private final java.util.logging.Logger delegate;

    /**
     * Package-private, so loggers are obtained through LoggerFactory.
     */
    Logger(java.util.logging.Logger delegate) {
        this.delegate = delegate;
    }

    public void info(String format, Object... args) {
        // The message is a format string, so a literal percent sign in it must be doubled, or args
        // supplied.
        delegate.info(String.format(format, args));
    }

    public void warn(String message) {
        delegate.warning(message);
    }

    public void warn(Throwable t, String message) {
        delegate.log(Level.WARNING, message, t);
    }

    public void error(Throwable t, String message) {
        delegate.log(Level.SEVERE, message, t);
    }
}
