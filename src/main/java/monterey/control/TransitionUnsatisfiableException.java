/*
 * Thrown before a transition changes anything, when the network's current state fails one of its
 * preconditions.
 */
package monterey.control;

public class TransitionUnsatisfiableException extends Exception {

    public TransitionUnsatisfiableException(String message) {
        super(message);
    }

    public TransitionUnsatisfiableException(String message, Throwable cause) {
        super(message, cause);
    }
}
