package pritano;

/**
 * Thrown when the native library refuses a parameter of a transfer (status -1 to -4 and
 * -12 to -16).
 * The three messages are the ones the native call filled; any of them may be null.
 */
public class PritanoBadParameterException extends RuntimeException {
    public PritanoBadParameterException(String message1, String message2, String message3) {
        super(message1 + ": " + message2 + " (" + message3 + ")");
    }
}
