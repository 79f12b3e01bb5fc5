package util;

/**
 * Thrown by Base64Util.decode for text that is not Base64.
 */
public class Base64DecodeException extends Exception {
    public Base64DecodeException(String message) {
        super(message);
    }
}
