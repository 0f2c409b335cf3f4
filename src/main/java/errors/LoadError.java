/*
 * Carries the message text of a failed load to the callbacks.
 */
package errors;

/**
 * Why a load task failed.
 */
public class LoadError {

    private final String message;

    public LoadError(String message) {
        this.message = message;
    }

    public LoadError(Throwable cause) {
        // When the exception has no message, its simple class name is used instead, for example
        // "IOException". This constructor therefore never stores null unless the cause itself is
        // null.
        this(cause.getMessage() != null ? cause.getMessage() : cause.getClass().getSimpleName());
    }

    public String getMessage() {
        return message;
    }
}
