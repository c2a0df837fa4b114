package app.platform;

/**
 * The phone keeps keys in software only, so a key made on it is not trusted.
 */
public final class HardwareKeyException extends Exception {
    public HardwareKeyException(String message) {
        super(message);
    }
}
