/*
 * Returns a Logger over the java.util.logging logger named after the class's fully qualified name.
 */
package monterey.logging;

public class LoggerFactory {

    public Logger getLogger(Class<?> clazz) {
        return new Logger(java.util.logging.Logger.getLogger(clazz.getName()));
    }
}
