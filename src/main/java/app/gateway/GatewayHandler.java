/*
 * Answers each request according to its path. Paths under /__gw/ manage the session cookie and
 * report route status. API-style paths are forwarded through ProxyHandler over a route from
 * RouteSelector. Everything else is served as a static file from the bundle, and index.html is
 * rewritten to carry a bootstrap script. A random token created per instance ties these together:
 * /__gw/enter accepts it as query parameter k and sets it as the sdgw cookie, and the status and
 * proxy paths refuse requests whose cookie does not match. Each branch writes its response through
 * HttpResponseWriter and returns.
 */
package app.gateway;

import java.io.IOException;
import java.io.InputStream;
import java.security.SecureRandom;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

import app.bridge.TokenVault;
import app.bundle.BundleManager;
import app.bundle.BundleSource;
import kotlin.collections.ArraysKt;
import R.ServiceFactory;
import kotlin.jvm.internal.Intrinsics;
import app.routing.Route;
import app.routing.RouteSelector;
import app.support.CommonUtils;
import kotlin.io.CloseableKt;
import kotlin.text.Charsets;
import kotlin.text.StringsKt;
import kotlin.Pair;

public final class GatewayHandler {

    public final Environment props;

    public final ProxyHandler handler;

    public final RouteSelector routes;

    /**
     * Hex form of 24 random bytes, so 48 characters, fixed for the life of this handler; a new
     * handler instance issues a different token.
     */
    public final String token;
    /**
     * Requests starting with these prefixes are proxied. The bare path "/r" is proxied too, but
     * "/rx" is not, because the prefix is "/r/".
     */
    public final List pathPrefixes;

    public GatewayHandler(Environment props, ProxyHandler proxyHandler, RouteSelector routes) {

        this.props = props;
        this.handler = proxyHandler;
        this.routes = routes;

        byte[] randomBytes = new byte[24];

        new SecureRandom().nextBytes(randomBytes);

        // joinToString with limit -1 keeps every byte, and HeaderFilterFunction renders each one
        // as two hex digits, e.g. bytes 0x0a, 0xff become "0aff".
        this.token = ArraysKt.joinToString(randomBytes, "", "", "", -1, "...", new HeaderFilterFunction(1));

        this.pathPrefixes = ArraysKt.asList(new String[]{"/api/", "/r/", "/dl/"});
    }

    public final void handle(HttpRequest httpRequest, HttpResponseWriter httpResponseWriter) throws IOException, JSONException {
        boolean matchesPrefix;

        boolean proxied;
        Pair pair;
        String contentType;

        String path = httpRequest.path;

        // Case-sensitive prefix test. Control paths are answered here and never reach the proxy or
        // static branches; unknown ones under this prefix get 404.
        if (StringsKt.startsWith(path, "/__gw/", false)) {

            String gatewayPath = (String) httpRequest.path;

            if (gatewayPath.equals("/__gw/enter")) {
                // A missing k yields null, which never equals the token, so the request is
                // refused.
                if (!Intrinsics.areEqual((String) httpRequest.getQueryParam("k"), this.token)) {

                    httpResponseWriter.sendText(403, "forbidden", "text/plain; charset=utf-8");
                    return;
                }
                String next = (String) httpRequest.getQueryParam("next");
                if (next == null) {
                    next = "/";
                }
                // Only local absolute paths are accepted as redirect targets
                if (!StringsKt.startsWith(next, "/", false) || StringsKt.startsWith(next, "//", false)) {

                    next = "/";
                }

                httpResponseWriter.setStatus(302, null);
                httpResponseWriter.addHeader("Location", next);
                httpResponseWriter.addHeader("Cache-Control", "no-store");
                // HttpOnly keeps page scripts from reading the token, and SameSite=Strict keeps it
                // off cross-site requests; Path=/ lets every proxied path carry it.
                httpResponseWriter.addHeader("Set-Cookie", "sdgw=" + this.token + "; Path=/; HttpOnly; SameSite=Strict");
                // Zero length: the redirect carries no body, so finish only flushes.
                httpResponseWriter.writeHeaders(0L);
                httpResponseWriter.finish();
                return;
            }
            if (gatewayPath.equals("/__gw/status")) {
                if (!Intrinsics.areEqual((String) httpRequest.getCookie(), this.token)) {

                    httpResponseWriter.sendText(403, "forbidden", "text/plain; charset=utf-8");
                    return;
                }
                // Reports only whether a route is currently selected, without asking for one.
                String statusJson = new JSONObject().put("connected", this.routes.activeRoute != null).toString();

                httpResponseWriter.sendText(200, statusJson, "application/json; charset=utf-8");
                return;
            }

            httpResponseWriter.sendText(404, "not found", "text/plain; charset=utf-8");
            return;
        }
        if (path.equals("/r")) {
            proxied = true;
        } else {

            List list = this.pathPrefixes;

            if (list != null && list.isEmpty()) {
                matchesPrefix = false;

            } else {

                matchesPrefix = false;
                Iterator it = list.iterator();

                while (it.hasNext()) {

                    if (StringsKt.startsWith(path, (String) it.next(), false)) {
                        matchesPrefix = true;
                        break;
                    }
                }

            }

            proxied = matchesPrefix;

        }
        if (proxied) {
            // Proxied calls need the cookie set by /__gw/enter; the refusal is a JSON body like
            // the other API errors.
            if (!Intrinsics.areEqual((String) httpRequest.getCookie(), this.token)) {

                httpResponseWriter.sendText(403, "{\"error\":\"gateway: forbidden\"}", "application/json; charset=utf-8");
                return;
            }
            ProxyHandler proxyHandler = this.handler;

            RouteSelector routeSelector = proxyHandler.routes;
            // Asks for a route with an 8000 ms limit. A null result is answered with 503 and code
            // NO_ROUTE instead of forwarding.
            Route route = routeSelector.awaitRoute(8000L);
            if (route == null) {

                String errorJson = new JSONObject().put("error", "网络线路暂不可用，请稍后重试").put("code", "NO_ROUTE").toString();

                httpResponseWriter.sendText(503, errorJson, "application/json; charset=utf-8");
                return;
            }

            String method = httpRequest.method;
            // The flag is true only for GET and HEAD, and the method names are compared
            // case-sensitively, so "get" gives false.
            proxyHandler.forward(httpRequest, httpResponseWriter, route, Intrinsics.areEqual(method, "GET") || Intrinsics.areEqual(method, "HEAD"));
            return;
        }

        Environment props = this.props;

        boolean isGetOrHead = Intrinsics.areEqual((String) httpRequest.method, "GET") || Intrinsics.areEqual(httpRequest.method, "HEAD");
        // Static files accept only GET and HEAD; any other method gets 405 before the bundle is
        // touched.
        if (!isGetOrHead) {

            httpResponseWriter.sendText(405, "method not allowed", "text/plain; charset=utf-8");
            return;
        }

        final BundleManager bundleManager = (BundleManager) props.bundles;

        String requestPath = CommonUtils.urlDecode(httpRequest.path);
        // The checks run on the decoded path, so they see the name as it will be looked up. Parent
        // references, NUL characters and empty segments are all answered with 404.
        if (StringsKt.contains(requestPath, "..", false) || StringsKt.contains(requestPath, (char) 0, false) || StringsKt.contains(requestPath, "//", false)) {

            httpResponseWriter.sendText(404, "not found", "text/plain; charset=utf-8");
            return;
        }
        // /sw.js always gets 404, even when the bundle contains one.
        if (requestPath.equals("/sw.js")) {

            httpResponseWriter.sendText(404, "not found", "text/plain; charset=utf-8");
            return;
        }
        // Root and empty paths map to index.html. The leading slash is then dropped so lookups use
        // bundle-relative names, e.g. "/css/a.css" becomes "css/a.css".
        String normalizedPath = (requestPath.equals("/") || requestPath.length() == 0) ? "/index.html" : requestPath;

        String relativePath = StringsKt.removePrefix(normalizedPath, "/");

        BundleSource bundleSource = bundleManager.source;

        // Double-checked creation: the read without the lock is the fast path, and the second read
        // under the lock keeps two threads from each creating a source.
        if (bundleSource == null) {
            synchronized (bundleManager) {
                bundleSource = bundleManager.source;

                if (bundleSource == null) {

                    bundleSource = bundleManager.createSource();
                    bundleManager.source = bundleSource;
                }
            }
        }

        BundleSource source = bundleSource;
        // Only the last segment is examined, e.g. "a.b/page" has no extension while "img/x.png"
        // does.
        final boolean hasExtension = StringsKt.contains(StringsKt.substringAfterLast(relativePath, '/', relativePath), '.', false);
        // Unknown paths without an extension fall back to the single-page app entry
        if (relativePath.equals("index.html")) {

            // The Boolean marks that the entry page must be built with the injected script rather
            // than streamed. For example, "/missing" returns index.html, but "/missing.png" gets
            // 404.
            pair = new Pair("index.html", Boolean.TRUE);
        } else if (source.exists(relativePath)) {
            pair = new Pair(relativePath, Boolean.FALSE);
        } else {
            if (hasExtension) {

                httpResponseWriter.sendText(404, "not found", "text/plain; charset=utf-8");
                return;
            }
            pair = new Pair("index.html", Boolean.TRUE);
        }

        String assetName = (String) pair.getFirst();

        boolean isIndex = ((Boolean) pair.getSecond()).booleanValue();
        byte[] bytes;
        if (isIndex) {

            // index.html is read as text rather than streamed, because the script has to be
            // spliced into it.
            String indexHtml = source.readText("index.html");
            if (indexHtml == null) {

                httpResponseWriter.sendText(500, "index.html missing", "text/plain; charset=utf-8");
                return;
            }

            TokenVault tokenVault = (TokenVault) props.vault;

            // Each saved value below is injected only when it is non-empty. The page copies it
            // into localStorage only when that key is still unset, so values the page already
            // stores are kept.
            String savedToken = tokenVault.prefs.getString("token", null);

            String refKey = "kv:".concat("stardream_ref");

            String savedRef = tokenVault.prefs.getString(refKey, null);

            String sourceKey = "kv:".concat("stardream_source");

            String savedSource = tokenVault.prefs.getString(sourceKey, null);
            // Bootstrap script that seeds local storage and exposes app settings to the page
            StringBuilder sb = new StringBuilder("<script>(function(){try{");
            if (savedToken != null && savedToken.length() != 0) {

                sb.append("if(!localStorage.getItem('stardream_token'))localStorage.setItem('stardream_token',");

                // JSONObject.quote produces a quoted, escaped string literal, so quotes and
                // backslashes inside the saved value are escaped.
                sb.append(JSONObject.quote(savedToken));

                sb.append(");");
            }
            if (savedRef != null && savedRef.length() != 0) {

                sb.append("if(!localStorage.getItem('stardream_ref'))localStorage.setItem('stardream_ref',");

                sb.append(JSONObject.quote(savedRef));

                sb.append(");");
            }
            if (savedSource != null && savedSource.length() != 0) {

                sb.append("if(!localStorage.getItem('stardream_source'))localStorage.setItem('stardream_source',");

                sb.append(JSONObject.quote(savedSource));

                sb.append(");");
            }

            // The try/catch covers only the storage writes, so a storage error still lets the two
            // window globals be set.
            sb.append("}catch(e){}window.__SD_PUBLIC_ORIGIN=");

            sb.append(JSONObject.quote((String) ((ServiceFactory) props.publicOrigin).invoke()));

            sb.append(";window.__SD_APP=");

            // The app data object is embedded as JSON text, which is also valid JavaScript object
            // syntax.
            sb.append(((JSONObject) ((ServiceFactory) props.appData).invoke()).toString());

            sb.append(";})()</script>");

            // The script goes right after the opening <head> tag, or in front of the page if there is none
            String page;
            // The search ignores case, so "<HEAD lang=en>" matches, and the script is placed after
            // its closing ">".
            int headIndex = StringsKt.indexOf(indexHtml, "<head", 0, true);
            if (headIndex < 0) {

                page = sb.append(indexHtml).toString();
            } else {
                // With no '>' after "<head" the tag is incomplete, so the script goes in front of
                // the whole page instead.
                int headEnd = StringsKt.indexOf(indexHtml, '>', headIndex, false);
                if (headEnd < 0) {

                    page = sb.append(indexHtml).toString();
                } else {

                    String head = indexHtml.substring(0, headEnd + 1);

                    String tail = indexHtml.substring(headEnd + 1);

                    String script = sb.toString();

                    page = head + script + tail;
                }
            }

            // Content-Length counts UTF-8 bytes, not characters.
            bytes = page.getBytes(Charsets.UTF_8);

            httpResponseWriter.setStatus(200, null);
            httpResponseWriter.addHeader("Content-Type", "text/html; charset=utf-8");
            // Caching is turned off because the injected script reflects values read on each
            // request.
            httpResponseWriter.addHeader("Cache-Control", "no-cache, no-store, must-revalidate");
            httpResponseWriter.writeHeaders(bytes.length);
            httpResponseWriter.writeBody(bytes, bytes.length);
            httpResponseWriter.finish();
            return;
        }
        // A null stream is answered with 404 before any status is set.
        final InputStream stream = source.open(assetName);
        if (stream == null) {

            httpResponseWriter.sendText(404, "not found", "text/plain; charset=utf-8");
            return;
        }

        // Passed to writeHeaders; a negative value there would switch the response to chunked
        // framing.
        final long length = source.length(assetName);

        httpResponseWriter.setStatus(200, null);

        // The extension is lower-cased, so "LOGO.PNG" gets image/png. Names without a dot yield ""
        // and fall to application/octet-stream.
        String extension = StringsKt.substringAfterLast(assetName, '.', "").toLowerCase(Locale.ROOT);

        switch (extension) {
            case "avif":
                contentType = "image/avif";
                break;
            case "css":
                contentType = "text/css; charset=utf-8";
                break;
            case "gif":
                contentType = "image/gif";
                break;
            case "htm":
            case "html":
                contentType = "text/html; charset=utf-8";
                break;
            case "ico":
                contentType = "image/x-icon";
                break;
            case "jpeg":
            case "jpg":
                contentType = "image/jpeg";
                break;
            case "js":
            case "mjs":
                contentType = "text/javascript; charset=utf-8";
                break;
            case "json":
            case "webmanifest":
                contentType = "application/json; charset=utf-8";
                break;
            case "map":
                contentType = "application/json";
                break;
            case "mp3":
                contentType = "audio/mpeg";
                break;
            case "mp4":
                contentType = "video/mp4";
                break;
            case "otf":
                contentType = "font/otf";
                break;
            case "png":
                contentType = "image/png";
                break;
            case "svg":
                contentType = "image/svg+xml";
                break;
            case "ttf":
                contentType = "font/ttf";
                break;
            case "txt":
                contentType = "text/plain; charset=utf-8";
                break;
            case "wasm":
                contentType = "application/wasm";
                break;
            case "wav":
                contentType = "audio/wav";
                break;
            case "webm":
                contentType = "video/webm";
                break;
            case "webp":
                contentType = "image/webp";
                break;
            case "woff":
                contentType = "font/woff";
                break;
            case "woff2":
                contentType = "font/woff2";
                break;
            case "xml":
                contentType = "application/xml";
                break;
            default:
                contentType = "application/octet-stream";
                break;
        }

        httpResponseWriter.addHeader("Content-Type", contentType);

        // Files under assets/ get a one-year immutable cache; everything else is cached for one
        // hour.
        httpResponseWriter.addHeader("Cache-Control", StringsKt.startsWith(assetName, "assets/", false) ? "public, max-age=31536000, immutable" : "public, max-age=3600");
        try {
            httpResponseWriter.writeHeaders(length);
            // Copies in 64 KiB reads. Each read becomes one writeBody call, so chunked output has
            // one chunk per read.
            byte[] buffer = new byte[65536];
            while (true) {
                int read = stream.read(buffer);

                if (read < 0) {
                    break;
                }

                httpResponseWriter.writeBody(buffer, read);
            }
        } catch (Throwable failure) {
            // On any failure the stream is closed, any error from close is added as suppressed to
            // the original, and the original is rethrown.
            try {
                throw failure;
            } catch (Throwable rethrown) {
                CloseableKt.closeFinally(stream, failure);
                throw rethrown;
            }
        }
        // On success the stream is closed before finish flushes the response.
        stream.close();
        httpResponseWriter.finish();
    }
}
