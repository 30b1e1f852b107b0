package pritano;

/**
 * Thrown when the native library reports an unknown error (status -100).
 * The three messages are the ones the native call filled; any of them may be null.
 */
public class UnknownPritanoErrorException extends RuntimeException {
    public UnknownPritanoErrorException(String message1, String message2, String message3) {
        super(message1 + ": " + message2 + " (" + message3 + ")");
    }
}
