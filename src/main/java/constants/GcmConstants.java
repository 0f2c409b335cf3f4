package constants;

/**
 * Push sender id stored on the Parse installation (GCMSenderId).
 */
public abstract class GcmConstants {
    public static final String senderId = "574120871533";
}
