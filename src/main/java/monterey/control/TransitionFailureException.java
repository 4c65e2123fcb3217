/*
 * Thrown when a transition's preconditions held but its actions on the venues then failed; it
 * wraps the cause.
 */
package monterey.control;

public class TransitionFailureException extends Exception {

    public TransitionFailureException(String message) {
        super(message);
    }

    public TransitionFailureException(String message, Throwable cause) {
        super(message, cause);
    }
}
