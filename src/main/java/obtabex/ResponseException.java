/*
 * Keeps the code only inside the message text; no field holds it separately.
 */
package obtabex;

/**
 * Thrown when the server answers with another code than 200. The message is "<code> <reason>",
 * e.g. "401 Unauthorized".
 */
public class ResponseException extends Exception {

    public ResponseException(int code, String reason) {
        super(code + " " + reason);
    }
}
