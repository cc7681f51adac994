/*
 * Immutable error payload pairing a message with an ERROR_TYPE category.
 */
package models.request;

public class CaptureError {
    private final String message;
    private final ERROR_TYPE type;

    public CaptureError(String pMessage, ERROR_TYPE pType) {
        message = pMessage;
        type = pType;
    }

    public String getMessage() {
        return message;
    }

    public ERROR_TYPE getType() {
        return type;
    }
}
