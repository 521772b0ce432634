// Stand-in for the host program's exception; no registry serves the host.
package util.exc;

public class TvBrowserException extends Exception {

    /**
     * Source and key are ignored here, while the host translates the message by key.
     */
    public TvBrowserException(Class<?> source, String key, String defaultMessage, Throwable cause) {
        super(defaultMessage, cause);
    }
}
