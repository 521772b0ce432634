/*
 * Sends GET or HEAD requests through one connect step, which opens the connection, sets the method
 * and the optional token header, and rejects any status but 200 before either public method reads
 * the body stream or the Last-Modified header.
 */
package obtabex;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Requests to the EPG-plus server. A token, where one is given, goes out as a bearer token.
 */
public class EPGplusIOUtilities {

    public static InputStream getInputStreamFromUri(String uri, String token) throws IOException, ResponseException {
        // The stream belongs to the caller, who must close it.
        return connect(uri, token, "GET").getInputStream();
    }

    /**
     * Asks with HEAD and gives the Last-Modified time in milliseconds, 0 when the server sends none.
     */
    public static long getLastModified(String uri, String token) throws IOException, ResponseException {
        return connect(uri, token, "HEAD").getLastModified();
    }

    private static HttpURLConnection connect(String uri, String token, String method) throws IOException, ResponseException {
        HttpURLConnection connection = (HttpURLConnection) new URL(uri).openConnection();
        connection.setRequestMethod(method);
        if (token != null) {
            connection.setRequestProperty("Authorization", "Bearer " + token);
        }
        // Reading the code sends the request; a 304, a 404 or even another 2xx code all end in a
        // ResponseException.
        int code = connection.getResponseCode();
        if (code != HttpURLConnection.HTTP_OK) {
            throw new ResponseException(code, connection.getResponseMessage());
        }
        return connection;
    }
}
