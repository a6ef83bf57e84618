// Stand-in for the remote service (route hosts, mirrors, downloads), which cannot be had: serves its protocol on loopback.
package app.stub;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * HTTPS on stub.address:443 for every host name of the hosts file: /probe (204), /config/routes.json (the config set by
 * setConfig, else defaultConfig()), /api/*, /r, /r/* (JSON echo of method, path, query, Host and body), /dl/name (files).
 * Its state sits in a JVM-wide map, so it starts once per JVM even when several class loaders load this class.
 */
public final class StubServer {

    public static final String APK = "app-2.0.2.apk";
    public static final String BUNDLE = "web-2.1.0.zip";

    static final Map<String, Object> STATE = state();

    @SuppressWarnings("unchecked")
    private static Map<String, Object> state() {
        Map<String, Object> state = (Map<String, Object>) System.getProperties().computeIfAbsent("app.stub.StubServer", k -> new ConcurrentHashMap<String, Object>());
        state.putIfAbsent("requests", Collections.synchronizedList(new ArrayList<String>()));
        return state;
    }

    private StubServer() {
    }

    /** Starts the server once per JVM; later calls do nothing. */
    public static void start() {
        synchronized (STATE) {
            if (STATE.containsKey("server")) {
                return;
            }
            try {
                char[] password = "changeit".toCharArray();
                KeyStore keyStore = KeyStore.getInstance("PKCS12");
                try (InputStream in = new FileInputStream(System.getProperty("stub.keystore"))) {
                    keyStore.load(in, password);
                }
                KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
                keys.init(keyStore, password);
                SSLContext tls = SSLContext.getInstance("TLS");
                tls.init(keys.getKeyManagers(), null, null);
                putFile(APK, zip("AndroidManifest.xml", "stand-in apk 2.0.2", "classes.dex", "dex\n035"));
                putFile(BUNDLE, zip("index.html", "<!doctype html><html><head><meta charset=\"utf-8\"><title>星梦</title></head>"
                        + "<body><div id=\"app\">星梦 2.1.0</div><script src=\"/assets/app.js\"></script></body></html>",
                        "assets/app.js", "document.getElementById('app').dataset.ready='2.1.0';"));
                // kept in the map: a logger without a strong reference may lose its level
                Logger log = Logger.getLogger(MockWebServer.class.getName());
                log.setLevel(Level.WARNING);
                STATE.put("log", log);
                MockWebServer server = new MockWebServer();
                server.useHttps(tls.getSocketFactory(), false);
                server.setProtocolNegotiationEnabled(false);
                server.setDispatcher(new Dispatcher() {
                    @Override
                    public MockResponse dispatch(RecordedRequest request) {
                        return answer(request);
                    }
                });
                server.start(InetAddress.getByName(System.getProperty("stub.address", "127.0.0.1")), 443);
                STATE.put("server", server);
            } catch (Exception e) {
                throw new IllegalStateException("stand-in server did not start", e);
            }
        }
    }

    /** Sets the config JSON served at /config/routes.json; null serves defaultConfig() again. */
    public static void setConfig(String json) {
        if (json == null) {
            STATE.remove("config");
        } else {
            STATE.put("config", json);
        }
    }

    /** Version 2: line1 (all flavors) and line2, this server as edge IP, a decoy, the mirror, and the served apk and bundle. */
    public static String defaultConfig() {
        try {
            JSONObject line1 = new JSONObject().put("host", "line1.talsanor.example").put("weight", 10)
                    .put("flavors", new JSONArray().put("SYSTEM_DNS").put("DIRECT_IP").put("DECOY_SNI"));
            JSONObject line2 = new JSONObject().put("host", "line2.talsanor.example").put("weight", 5)
                    .put("flavors", new JSONArray().put("SYSTEM_DNS"));
            JSONObject apk = new JSONObject().put("version", "2.0.2").put("versionCode", 11).put("sha256", sha256(file(APK)))
                    .put("urls", new JSONArray().put("/dl/" + APK).put("https://mirror.talsanor.example/dl/" + APK))
                    .put("notes", "修复问题");
            JSONObject bundle = new JSONObject().put("ver", "2.1.0").put("sha256", sha256(file(BUNDLE)))
                    .put("urls", new JSONArray().put("/dl/" + BUNDLE).put("https://mirror.talsanor.example/dl/" + BUNDLE));
            return new JSONObject().put("version", 2).put("domains", new JSONArray().put(line1).put(line2))
                    .put("edgeIps", new JSONArray().put(System.getProperty("stub.address", "127.0.0.1")))
                    .put("decoys", new JSONArray().put("cdn.example.com"))
                    .put("mirrors", new JSONArray().put("https://mirror.talsanor.example/config/routes.json"))
                    .put("publicOrigin", "https://www.talsanor.example").put("tg", "example_bot")
                    .put("apk", apk).put("bundle", bundle).toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Serves bytes at /dl/name (null removes the file). */
    public static void putFile(String name, byte[] bytes) {
        if (bytes == null) {
            STATE.remove("/dl/" + name);
        } else {
            STATE.put("/dl/" + name, bytes);
        }
    }

    public static byte[] file(String name) {
        return (byte[]) STATE.get("/dl/" + name);
    }

    /** The requests received so far, oldest first, as "METHOD host path?query". */
    @SuppressWarnings("unchecked")
    public static List<String> requests() {
        List<String> requests = (List<String>) STATE.get("requests");
        synchronized (requests) {
            return new ArrayList<>(requests);
        }
    }

    @SuppressWarnings("unchecked")
    public static void clearRequests() {
        ((List<String>) STATE.get("requests")).clear();
    }

    public static String sha256(byte[] bytes) throws Exception {
        StringBuilder sb = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-256").digest(bytes)) {
            sb.append(String.format("%02x", b));
        }
        return sb.toString();
    }

    @SuppressWarnings("unchecked")
    static MockResponse answer(RecordedRequest request) {
        String target = request.getPath();
        String method = request.getMethod();
        String host = request.getHeader("Host");
        ((List<String>) STATE.get("requests")).add(method + " " + host + " " + target);
        int q = target.indexOf('?');
        String path = q < 0 ? target : target.substring(0, q);
        try {
            if (path.equals("/probe")) {
                return new MockResponse().setResponseCode(204);
            }
            if (path.equals("/config/routes.json")) {
                String config = (String) STATE.get("config");
                return json(200, config == null ? defaultConfig() : config);
            }
            if (path.startsWith("/api/") || path.equals("/r") || path.startsWith("/r/")) {
                return json(200, new JSONObject().put("method", method).put("path", path)
                        .put("query", q < 0 ? JSONObject.NULL : target.substring(q + 1)).put("host", host)
                        .put("body", request.getBody().readUtf8()).toString());
            }
            byte[] bytes = path.startsWith("/dl/") ? file(path.substring(4)) : null;
            if (bytes != null) {
                return new MockResponse().setHeader("Content-Type", "application/octet-stream").setBody(new Buffer().write(bytes));
            }
            return json(404, "{\"error\":\"not found\"}");
        } catch (Exception e) {
            return json(500, "{\"error\":\"stand-in\"}");
        }
    }

    private static MockResponse json(int code, String body) {
        return new MockResponse().setResponseCode(code).setHeader("Content-Type", "application/json; charset=utf-8").setBody(body);
    }

    /** A zip of (name, text) pairs. */
    private static byte[] zip(String... entries) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream out = new ZipOutputStream(bytes)) {
            for (int i = 0; i < entries.length; i += 2) {
                out.putNextEntry(new ZipEntry(entries[i]));
                out.write(entries[i + 1].getBytes(StandardCharsets.UTF_8));
                out.closeEntry();
            }
        }
        return bytes.toByteArray();
    }
}
