package gif.org.gifmaker.exception;

/**
 * Thrown when a GIF can't be split or its frames can't be written.
 */
public class ProcessException extends Exception {
    /**
     * Checked, so every caller that splits or writes frames has to handle the failure.
     */
    public ProcessException(String message) {
        super(message);
    }
}
