/*
 * Checks CommonUtils.parseConfig and classifyIOException without any network: which route configs
 * are refused, which defaults and filters apply, and how IO errors map to a ProbeResult.
 */
package app.routing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import app.support.CommonUtils;

import java.io.EOFException;
import java.io.IOException;
import java.net.ConnectException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.Arrays;

import javax.net.ssl.SSLHandshakeException;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RoutingRulesTest {

    @Test
    public void parseConfigRefusesBadConfigs() throws Exception {
        String host = "{\"host\":\"line1.talsanor.example\"}";
        // Each must throw. The cases are a missing version, version 0, no domains, an empty domain
        // list, a host with a space and "!", a host with an underscore, and a domain given as a
        // string instead of an object.
        for (String json : new String[] {"{\"domains\":[" + host + "]}", "{\"version\":0,\"domains\":[" + host + "]}",
                "{\"version\":2}", "{\"version\":2,\"domains\":[]}", "{\"version\":2,\"domains\":[{\"host\":\"bad host!\"}]}",
                "{\"version\":2,\"domains\":[" + host + ",{\"host\":\"x_y.example\"}]}", "{\"version\":2,\"domains\":[\"line1\"]}"}) {
            try {
                CommonUtils.parseConfig(new JSONObject(json), "remote");
                fail(json);
            } catch (IllegalArgumentException | org.json.JSONException expected) {
            }
        }
    }

    @Test
    public void parseConfigDefaultsAndFilters() throws Exception {
        RouteSettings s = CommonUtils.parseConfig(new JSONObject("{\"version\":2,\"domains\":[{\"host\":\" Line1.Talsanor.Example \","
                + "\"flavors\":[\"NOPE\"]}],\"edgeIps\":[\"10.0.0.1\",\"edge.example\"],\"tg\":\"@bot\"}"), "remote");
        DomainEntry entry = s.hosts.get(0);
        // The host is trimmed and lower-cased, weight defaults to 10 and the unknown flavor gives
        // way to the defaults. The edge entry that is not an IP is dropped, the leading "@" is
        // removed and a missing expiry becomes Long.MAX_VALUE.
        assertEquals("line1.talsanor.example", entry.host);
        assertEquals(10, entry.weight);
        assertEquals(Arrays.asList(RouteFlavor.SYSTEM_DNS, RouteFlavor.DIRECT_IP), entry.flavors);
        assertEquals(Arrays.asList("10.0.0.1"), s.edgeIps);
        assertEquals("bot", s.telegramName);
        assertEquals(Long.MAX_VALUE, s.expiresAt);
        assertFalse(s.dirty);
        // Neither config sets enabled, yet this remote one comes out false and the builtin one
        // below true.
        assertFalse(s.enabled);
        assertTrue(CommonUtils.parseConfig(new JSONObject("{\"version\":1,\"domains\":[{\"host\":\"abc\"}]}"), "builtin").enabled);
    }

    @Test
    public void classifyIOExceptionWalksTheCauses() {
        // The second argument true turns an unknown host into AMBIGUOUS instead of DNS.
        assertEquals(ProbeResult.AMBIGUOUS, CommonUtils.classifyIOException(new UnknownHostException(), true));
        assertEquals(ProbeResult.DNS, CommonUtils.classifyIOException(new IOException(new UnknownHostException()), false));
        assertEquals(ProbeResult.TLS, CommonUtils.classifyIOException(new SSLHandshakeException("x"), false));
        assertEquals(ProbeResult.CONNECT, CommonUtils.classifyIOException(new ConnectException(), false));
        assertEquals(ProbeResult.CONNECT, CommonUtils.classifyIOException(new SocketTimeoutException(), false));
        assertEquals(ProbeResult.RESET_PRE_HEADERS, CommonUtils.classifyIOException(new SocketException("reset"), false));
        // a socket error stops the walk before a deeper cause
        IOException reset = new IOException(new EOFException());
        // Builds the chain IOException, then EOFException, then UnknownHostException.
        reset.getCause().initCause(new UnknownHostException());
        assertEquals(ProbeResult.RESET_PRE_HEADERS, CommonUtils.classifyIOException(reset, false));
        // A plain IOException with no cause falls back to RESET_PRE_HEADERS.
        assertEquals(ProbeResult.RESET_PRE_HEADERS, CommonUtils.classifyIOException(new IOException("odd"), false));
    }
}
