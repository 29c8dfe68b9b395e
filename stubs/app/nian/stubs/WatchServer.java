/*
 * Runs an HTTPS mock server that upgrades only authorized /v1/ws requests and keeps the open
 * sockets in a thread-safe list that tests poll. The constructor points the whole JVM's default
 * trust store at a temporary file holding the server's certificate.
 */
package app.nian.stubs;

import java.io.File;
import java.io.FileOutputStream;
import java.security.KeyStore;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.tls.HandshakeCertificates;
import okhttp3.tls.HeldCertificate;

/**
 * Stand-in for the message server, which can't be had here: TLS on localhost, upgrades /v1/ws to
 * a WebSocket for "Bearer TOKEN" (401 otherwise) and pushes {"t":"msg","m":{"id":N}} envelopes to
 * every open socket. Its certificate goes into the JVM's default trust store.
 */
public final class WatchServer {
    public final MockWebServer server = new MockWebServer();
    public final String token;
    private final List<WebSocket> sockets = new CopyOnWriteArrayList<>();
    /**
     * Only push raises this counter, so ids passed to send directly are not taken into account by
     * later pushes.
     */
    private long lastId;

    public WatchServer(String token) throws Exception {
        this.token = token;
        HeldCertificate cert = new HeldCertificate.Builder().addSubjectAlternativeName("localhost").build();
        KeyStore trust = KeyStore.getInstance("PKCS12");
        trust.load(null, null);
        trust.setCertificateEntry("watch-server", cert.certificate());
        File file = File.createTempFile("watch-trust", ".p12");
        file.deleteOnExit();
        try (FileOutputStream out = new FileOutputStream(file)) {
            trust.store(out, "changeit".toCharArray());
        }
        System.setProperty("javax.net.ssl.trustStore", file.getPath());
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
        System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
        server.useHttps(new HandshakeCertificates.Builder().heldCertificate(cert).build().sslSocketFactory(), false);
        server.setDispatcher(new Dispatcher() {
            @Override public MockResponse dispatch(RecordedRequest request) {
                if (!request.getPath().startsWith("/v1/ws")
                        || !("Bearer " + token).equals(request.getHeader("Authorization"))) {
                    return new MockResponse().setResponseCode(401);
                }
                return new MockResponse().setHeader("Sec-WebSocket-Protocol", "nian.v1")
                        .withWebSocketUpgrade(new WebSocketListener() {
                            @Override public void onOpen(WebSocket socket, Response response) { sockets.add(socket); }
                            @Override public void onClosing(WebSocket socket, int code, String reason) {
                                sockets.remove(socket);
                                socket.close(code, null);
                            }
                            @Override public void onFailure(WebSocket socket, Throwable t, Response r) { sockets.remove(socket); }
                        });
            }
        });
        server.start();
    }

    /** The server address as the page passes it to startWatch. */
    public String url() {
        return "https://localhost:" + server.getPort();
    }

    public int openSockets() {
        return sockets.size();
    }

    /** Pushes the partner's next message, with an id above every earlier one. */
    public void push() {
        send("{\"t\":\"msg\",\"m\":{\"id\":" + (++lastId) + "}}");
    }

    /** Sends one text frame to every open socket. */
    public void send(String text) {
        for (WebSocket socket : sockets) socket.send(text);
    }
}
