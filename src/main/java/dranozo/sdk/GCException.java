/*
 * Checked exception; the wrapped exception survives only in the message.
 */
package dranozo.sdk;

public class GCException extends Exception {
    public GCException(String message, Exception e) {
        super(message + (e != null ? " (" + e + ")" : ""));
    }
}
