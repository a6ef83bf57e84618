package app.gateway;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import app.bridge.TokenVault;
import app.routing.Route;
import app.routing.RouteFlavor;
import app.stub.StubServer;
import app.support.CommonUtils;

import com.talsanor.app.App;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The gateway as App.onCreate binds it, over real sockets on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public class LocalGatewayTest {
    private App app;
    private LocalGateway gateway;
    private String token;
    /**
     * Redirects are not followed so the 302 and its Location can be checked. The 30 s read timeout
     * covers the wait of at least 8 s in the no-route test.
     */
    private final OkHttpClient http = new OkHttpClient.Builder().followRedirects(false).readTimeout(30, TimeUnit.SECONDS).build();

    @Before
    public void setUp() {
        StubServer.start();
        app = (App) RuntimeEnvironment.getApplication();
        gateway = (LocalGateway) app.startupTask.getValue();
        token = gateway.handler.token;
    }

    private Response call(String method, String path, String cookie, String body) throws Exception {
        Request.Builder builder = new Request.Builder().url("http://127.0.0.1:" + gateway.port + path)
                .method(method, body == null ? null : RequestBody.create(body, MediaType.get("application/json")));
        if (cookie != null) {
            // Another cookie comes first, so the gateway has to pick sdgw out of several.
            builder.header("Cookie", "a=1; sdgw=" + cookie);
        }
        return http.newCall(builder.build()).execute();
    }

    private String text(Response response) throws Exception {
        // Closes the response once its body is read.
        try (Response r = response) {
            return r.body().string();
        }
    }

    // Writes the bytes, then reads until the gateway closes the connection.
    private String raw(String request) throws Exception {
        try (Socket socket = new Socket("127.0.0.1", gateway.port)) {
            socket.getOutputStream().write(request.getBytes(StandardCharsets.UTF_8));
            // readAllBytes returns only at end of stream, so every raw request has to end with the
            // gateway closing, either after Connection: close or after a request it rejects.
            return new String(socket.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    @Test
    public void enterSetsCookieAndRedirectsOnlyToLocalPaths() throws Exception {
        // next is the URL-encoded form of "/a?b=1", and the Location header must hold it decoded.
        Response ok = call("GET", "/__gw/enter?k=" + token + "&next=%2Fa%3Fb%3D1", null, null);
        assertEquals(302, ok.code());
        assertEquals("/a?b=1", ok.header("Location"));
        assertTrue(ok.header("Set-Cookie").startsWith("sdgw=" + token + "; Path=/; HttpOnly"));
        // Changes only the first character of the token: '0' becomes "1" and any other becomes
        // "0". A key off by one character must get 403.
        assertEquals(403, call("GET", "/__gw/enter?k=" + (token.charAt(0) == '0' ? "1" : "0") + token.substring(1) + "&next=/", null, null).code());
        assertEquals(403, call("GET", "/__gw/enter?next=/", null, null).code());
        // A next beginning with "//" would name another host, so the gateway must send "/"
        // instead.
        assertEquals("/", call("GET", "/__gw/enter?k=" + token + "&next=//x.example", null, null).header("Location"));
    }

    @Test
    public void statusNeedsTheCookie() throws Exception {
        // The cookie alone opens status. A missing cookie, or one with an extra leading character,
        // gets 403.
        assertEquals("{\"connected\":false}", text(call("GET", "/__gw/status", token, null)));
        assertEquals(403, call("GET", "/__gw/status", null, null).code());
        assertEquals(403, call("GET", "/__gw/status", "x" + token, null).code());
    }

    @Test
    public void indexGetsBootstrapAfterHead() throws Exception {
        ((TokenVault) app.sessionStore.getValue()).prefs.edit().putString("token", "t-1")
                .putString("kv:stardream_ref", "推荐人").putString("kv:stardream_source", "ad").commit();
        String page = text(call("GET", "/", null, null));
        // A path that is not a file gets the same index page.
        assertEquals(page, text(call("GET", "/some/route", null, null)));
        // The script must follow <head> directly.
        int script = page.indexOf("<head><script>");
        assertTrue(page, script > 0);
        // 9 is the length of "</script>", so the substring ends just after the closing tag.
        String bootstrap = page.substring(script, page.indexOf("</script>") + 9);
        // The public origin appears JSON-escaped, with "/" written as "\/".
        assertTrue(bootstrap, bootstrap.contains("setItem('stardream_token',\"t-1\")")
                && bootstrap.contains("setItem('stardream_ref',\"推荐人\")") && bootstrap.contains("setItem('stardream_source',\"ad\")")
                && bootstrap.contains("window.__SD_PUBLIC_ORIGIN=\"https:\\/\\/www.talsanor.example\";")
                && bootstrap.contains("window.__SD_APP={\"versionCode\":10,"));
        assertTrue(page.contains("<title>星梦</title>"));
    }

    @Test
    public void staticFiles() throws Exception {
        Response css = call("GET", "/assets/app.css", null, null);
        assertEquals("text/css; charset=utf-8", css.header("Content-Type"));
        // Static assets carry a one-year immutable cache header.
        assertEquals("public, max-age=31536000, immutable", css.header("Cache-Control"));
        assertTrue(text(css).startsWith("body {"));
        assertEquals(404, call("GET", "/nothing.js", null, null).code());
        assertEquals(404, call("GET", "/sw.js", null, null).code());
        // OkHttp would normalise "/x/../y", so a raw socket sends the dot segments as written, and
        // the answer must be 404.
        assertTrue(raw("GET /x/../y HTTP/1.1\r\nConnection: close\r\n\r\n").startsWith("HTTP/1.1 404 "));
        // Static files accept no POST, so the answer is 405.
        assertEquals(405, call("POST", "/index.html", null, "{}").code());
    }

    @Test
    public void headSendsHeadersOnly() throws Exception {
        String answer = raw("HEAD / HTTP/1.1\r\nConnection: close\r\n\r\n");
        assertTrue(answer, answer.startsWith("HTTP/1.1 200 OK\r\n") && answer.contains("Content-Type: text/html; charset=utf-8\r\n"));
        // The HEAD answer ends at the blank line after the headers and carries no HTML.
        assertTrue(answer, answer.endsWith("\r\n\r\n") && !answer.contains("<html"));
    }

    @Test
    public void keepAliveChunkedBodyAndBadRequest() throws Exception {
        // Sends three requests on one connection. The first is a chunked POST with a chunk
        // extension and a trailer, then comes a status GET, and last a request line with two
        // spaces.
        String answer = raw("POST /api/echo HTTP/1.1\r\nCookie: sdgw=" + token + "\r\nTransfer-Encoding: chunked\r\n\r\n"
                + "5;x=1\r\nhello\r\n6\r\n world\r\n0\r\nTrailer: 1\r\n\r\n"
                + "GET /__gw/status HTTP/1.1\r\nCookie: sdgw=" + token + "\r\n\r\n"
                + "GET  / HTTP/1.1\r\n\r\n");
        // Splitting on the status-line prefix leaves an empty first piece plus one piece per
        // response, which gives 4.
        String[] responses = answer.split("HTTP/1.1 ");
        assertEquals(answer, 4, responses.length);
        // The two chunks "hello" and " world" must reach the echo joined, without the extension or
        // the trailer.
        assertTrue(answer, responses[1].startsWith("200 ") && responses[1].contains("\"body\":\"hello world\""));
        assertTrue(answer, responses[2].startsWith("200 ") && responses[2].endsWith("{\"connected\":true}"));
        // The malformed third request gets 400 and closes the connection, which also lets
        // readAllBytes return.
        assertTrue(answer, responses[3].startsWith("400 ") && responses[3].contains("Connection: close"));
    }

    @Test
    public void apiIsProxiedToTheRoute() throws Exception {
        JSONObject echo = new JSONObject(text(call("POST", "/api/x?a=%20b", token, "{\"n\":\"星\"}")));
        assertEquals("POST /api/x a=%20b {\"n\":\"星\"}", echo.getString("method") + " " + echo.getString("path")
                + " " + echo.getString("query") + " " + echo.getString("body"));
        // Host is the route's host (the first route up may be either line)
        String host = echo.getString("host");
        assertTrue(host, host.matches("line[12]\\.talsanor\\.example"));
        assertTrue(StubServer.requests().contains("POST " + host + " /api/x?a=%20b"));
        Response denied = call("GET", "/api/x", null, null);
        assertEquals("application/json; charset=utf-8", denied.header("Content-Type"));
        // Without the cookie the API gets a JSON error body rather than HTML.
        assertEquals("{\"error\":\"gateway: forbidden\"}", text(denied));
    }

    @Test
    public void upstreamFailureGives502() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Parses a bare GET the way the gateway would, so the forward method can be called
        // directly.
        HttpRequest request = CommonUtils.parseHttpRequest(new java.io.BufferedInputStream(
                new java.io.ByteArrayInputStream("GET /api/x HTTP/1.1\r\n\r\n".getBytes(StandardCharsets.UTF_8))));
        HttpResponseWriter writer = new HttpResponseWriter(new BufferedOutputStream(out), false, true);
        gateway.handler.handler.forward(request, writer, new Route("line3.talsanor.example", RouteFlavor.SYSTEM_DNS, null), true);
        assertTrue(out.toString("UTF-8"), out.toString("UTF-8").startsWith("HTTP/1.1 502 Bad Gateway\r\n"));
    }

    @Test
    public void noRouteGives503AfterTheWait() throws Exception {
        // Replaces the routes with line3 only. It cannot come up, so no route is ever available.
        gateway.handler.routes.applyConfig(CommonUtils.parseConfig(new JSONObject(
                "{\"version\":1,\"domains\":[{\"host\":\"line3.talsanor.example\",\"flavors\":[\"SYSTEM_DNS\"]}]}"), "test"));
        long start = System.currentTimeMillis();
        Response response = call("GET", "/api/x", token, null);
        // The call must have waited at least 8 s for a route before it gave up.
        assertTrue(System.currentTimeMillis() - start >= 8000L);
        assertEquals(503, response.code());
        JSONObject error = new JSONObject(text(response));
        assertEquals("NO_ROUTE", error.getString("code"));
        assertEquals("网络线路暂不可用，请稍后重试", error.getString("error"));
    }
}
