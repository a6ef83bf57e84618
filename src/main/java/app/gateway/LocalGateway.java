package app.gateway;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import com.talsanor.app.App;

import R.ServiceFactory;
import app.routing.RouteSelector;
import app.support.CommonUtils;

/**
 * The HTTP/1.1 server on 127.0.0.1 that the WebView loads: one accept thread, one thread per connection, each
 * request answered by the handler, repeated while the connection is kept alive.
 */
public final class LocalGateway {

    public volatile int port;

    public final GatewayHandler handler;

    private final ExecutorService executor = Executors.newCachedThreadPool(new NamedThreadFactory(0));

    public LocalGateway(App app) {
        RouteSelector routes = app.getRouteState();
        this.handler = new GatewayHandler(new Environment(app.getWebInfo(), app.sessionStore.getValue(), new ServiceFactory(app, 7), new ServiceFactory(app, 8)), new ProxyHandler(app, routes), routes);
    }

    /**
     * Binds a free port on the loopback address only, so other devices cannot connect, and starts accepting.
     */
    public final void bindAndStart() throws IOException {
        ServerSocket serverSocket = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
        this.port = serverSocket.getLocalPort();
        this.executor.execute(() -> {
            while (true) {
                try {
                    Socket socket = serverSocket.accept();
                    this.executor.execute(() -> serve(socket));
                } catch (IOException e) {
                    // An accept failure other than a closed socket is retried
                    if (serverSocket.isClosed()) {
                        return;
                    }
                }
            }
        });
    }

    private void serve(Socket socket) {
        try (Socket connection = socket) {
            // An idle keep-alive connection is closed after a minute
            connection.setSoTimeout(60000);
            BufferedInputStream in = new BufferedInputStream(connection.getInputStream());
            BufferedOutputStream out = new BufferedOutputStream(connection.getOutputStream());
            while (true) {
                HttpRequest request;
                try {
                    request = CommonUtils.parseHttpRequest(in);
                } catch (SocketTimeoutException e) {
                    return;
                } catch (IOException e) {
                    new HttpResponseWriter(out, false, false).sendText(400, "bad request", "text/plain; charset=utf-8");
                    return;
                }
                // The client closed the connection
                if (request == null) {
                    return;
                }
                HttpResponseWriter writer = new HttpResponseWriter(out, request.method.equals("HEAD"), request.keepAlive);
                try {
                    this.handler.handle(request, writer);
                } catch (Exception e) {
                    // A response already started is left unterminated; either way the connection is closed
                    if (!writer.headersSent) {
                        new HttpResponseWriter(out, writer.noBody, false).sendText(500, "internal error", "text/plain; charset=utf-8");
                    }
                    return;
                }
                if (!writer.finished || !request.keepAlive) {
                    return;
                }
                // The unread rest of the body is skipped, so the next request starts at its request line
                InputStream body = request.body;
                if (body != null) {
                    byte[] buffer = new byte[8192];
                    while (body.read(buffer) >= 0) {
                    }
                }
            }
        } catch (IOException e) {
            // The connection is gone; nothing is left to answer
        }
    }
}
