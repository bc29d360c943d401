/*
 * Fetches a URL with one plain GET and returns the body decoded as UTF-8. Any answer other than
 * 200 fails with an IOException that names the status and the URI.
 */
package aims.textbased;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

public class HttpUtils {

    /**
     * The body of a GET as a String. Any status other than 200 is an IOException.
     */
    public static String httpRequest(String uri) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(uri).openConnection();
        try {
            int status = connection.getResponseCode();
            if (status != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + status + " for " + uri);
            }
            try (InputStream in = connection.getInputStream()) {
                return new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
        } finally {
            // Runs on both the error path and the success path, after the try-with-resources has
            // closed the body stream.
            connection.disconnect();
        }
    }
}
