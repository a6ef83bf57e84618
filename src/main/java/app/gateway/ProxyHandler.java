package app.gateway;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import com.talsanor.app.App;

import app.routing.Route;
import app.routing.RouteClients;
import app.routing.RouteFlavor;
import app.routing.RouteSelector;
import kotlin.Pair;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;
import okio.BufferedSink;
import okio.Okio;

/**
 * Forwards a request to the route (https://<decoy or host><path>?query with the route's host as Host) and streams
 * the answer back: status, end-to-end headers and body. The connection and framing headers stay per hop.
 */
public final class ProxyHandler {

    // Hop-by-hop headers and those the client or the writer sets itself; lower case
    private static final Set<String> SKIPPED = new HashSet<>(Arrays.asList("connection", "keep-alive", "proxy-connection",
            "proxy-authenticate", "proxy-authorization", "te", "trailer", "transfer-encoding", "upgrade", "host", "content-length"));

    public final App app;

    public final RouteSelector routes;

    public ProxyHandler(App app, RouteSelector routes) {
        this.app = app;
        this.routes = routes;
    }

    /**
     * getOrHead: the method is GET or HEAD, so no body goes upstream (any body sent is drained by the gateway).
     * An upstream failure before the answer gives 502; one while streaming the body leaves the response unterminated.
     */
    public final void forward(HttpRequest request, HttpResponseWriter writer, Route route, boolean getOrHead) throws IOException {
        String target = route.decoy == null ? route.host : route.decoy;
        String url = "https://" + target + request.path + (request.query == null ? "" : "?" + request.query);
        Request.Builder builder = new Request.Builder();
        for (Object entry : request.headers.entries) {
            Pair pair = (Pair) entry;
            String name = (String) pair.getFirst();
            String value = (String) pair.getSecond();
            if (!SKIPPED.contains(name.toLowerCase(Locale.ROOT))) {
                builder.addHeader(name, value);
            }
        }
        builder.header("Host", route.host);
        RouteClients clients = this.app.getSettings();
        // Same choice as UpdateManager.resolveUrl: the route-aware client unless the route uses plain system DNS
        OkHttpClient client = route.flavor == RouteFlavor.SYSTEM_DNS ? clients.fallbackClient : clients.secureClient;
        Response response;
        try {
            builder.url(url);
            builder.method(request.method, getOrHead ? null : streamedBody(request));
            response = client.newCall(builder.build()).execute();
        } catch (IOException | IllegalArgumentException e) {
            writer.sendText(502, "{\"error\":\"gateway: upstream failed\",\"code\":\"UPSTREAM\"}", "application/json; charset=utf-8");
            return;
        }
        try (Response upstream = response) {
            writer.setStatus(upstream.code(), upstream.message());
            okhttp3.Headers headers = upstream.headers();
            for (int i = 0; i < headers.size(); i++) {
                if (!SKIPPED.contains(headers.name(i).toLowerCase(Locale.ROOT))) {
                    // Added directly, so repeated headers such as Set-Cookie all pass
                    writer.headers.add(new Pair(headers.name(i), headers.value(i)));
                }
            }
            ResponseBody body = upstream.body();
            int code = upstream.code();
            // 204 and 304 carry no body, so they must not switch to chunked framing
            writer.writeHeaders(code == 204 || code == 304 ? 0L : body.contentLength());
            InputStream stream = body.byteStream();
            byte[] buffer = new byte[65536];
            while (true) {
                int read = stream.read(buffer);
                if (read < 0) {
                    break;
                }
                writer.writeBody(buffer, read);
            }
            writer.finish();
        }
    }

    // The request body streamed as it arrives, announced with the client's length (-1 sends it chunked)
    private static RequestBody streamedBody(HttpRequest request) {
        String contentType = request.headers.getValue("Content-Type");
        MediaType mediaType = contentType == null ? null : MediaType.parse(contentType);
        return new RequestBody() {
            @Override
            public MediaType contentType() {
                return mediaType;
            }

            @Override
            public long contentLength() {
                return request.body == null ? 0L : request.contentLength;
            }

            @Override
            public boolean isOneShot() {
                return true;
            }

            @Override
            public void writeTo(BufferedSink sink) throws IOException {
                if (request.body != null) {
                    sink.writeAll(Okio.source(request.body));
                }
            }
        };
    }
}
