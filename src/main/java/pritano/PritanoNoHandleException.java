package pritano;

/**
 * Thrown when a transfer is asked for while no handle to the card is open (status -10).
 * The three messages are the ones the native call filled; any of them may be null.
 */
public class PritanoNoHandleException extends Exception {
    public PritanoNoHandleException(String message1, String message2, String message3) {
        super(message1 + ": " + message2 + " (" + message3 + ")");
    }
}
