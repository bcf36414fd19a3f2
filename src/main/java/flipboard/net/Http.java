/*
 * Holds the one HTTP client that all of the app's request threads share, built on a pooled
 * connection manager.
 */
package flipboard.net;

import org.apache.http.client.HttpClient;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.conn.socket.ConnectionSocketFactory;
import org.apache.http.conn.socket.PlainConnectionSocketFactory;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;

/**
 * The app's one HTTP client. It speaks plain HTTP: the SSL classes that Android carries clash
 * with the client's own.
 */
public final class Http {
    /**
     * Only the "http" scheme is registered with the pool, so every connection it opens uses plain
     * sockets.
     */
    public static final HttpClient client = HttpClients.custom()
            .setConnectionManager(new PoolingHttpClientConnectionManager(RegistryBuilder.<ConnectionSocketFactory>create()
                    .register("http", PlainConnectionSocketFactory.getSocketFactory()).build()))
            .build();

    private Http() {
    }
}
