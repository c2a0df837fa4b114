/*
 * Install failure that carries a short code beside its message.
 */
package app.platform;

public final class InstallException extends Exception {
    public final String code;

    public InstallException(String code, String message) {
        super(message);
        this.code = code;
    }
}
