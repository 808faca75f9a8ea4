/*
 * Checks what the shared API client adds to each request by pointing it at a loopback HTTP server
 * that records every request's raw query and headers. Setup and teardown both clear the helper's
 * cached client, so each test gets one built for its own server's port. Calls run one after
 * another, and the recorded lists are read by position.
 */
package ir.brabetix.madyar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.sun.net.httpserver.HttpServer;

import ir.brabetix.madyar.WebServices.Base.APIHelper;
import ir.brabetix.madyar.WebServices.MadyarAPI;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The shared client's interceptor, seen from a loopback server. */
@RunWith(RobolectricTestRunner.class)
public class ServiceGeneratorTest {

    private HttpServer server;
    /**
     * The handler fills these lists with one entry per request, so index n belongs to the n-th
     * call made.
     */
    private final List<String> queries = new ArrayList<>();
    private final List<Map<String, List<String>>> headers = new ArrayList<>();
    private MadyarAPI api;

    @Before
    public void startServer() throws Exception {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", ex -> {
            queries.add(ex.getRequestURI().getRawQuery());
            headers.add(ex.getRequestHeaders());
            // The forget-password path gets an empty JSON object and every other path gets the
            // JSON string "1", so each call receives a body it can read.
            byte[] body = (ex.getRequestURI().getPath().contains("forget") ? "{}" : "\"1\"").getBytes();
            ex.sendResponseHeaders(200, body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        server.start();
        // Cleared first so getMadyarApi does not hand back a client made for an earlier test's
        // server.
        APIHelper.madyarApi = null;
        api = APIHelper.getMadyarApi("http://127.0.0.1:" + server.getAddress().getPort() + "/");
    }

    @After
    public void stopServer() {
        server.stop(0);
        APIHelper.madyarApi = null;
    }

    @Test
    public void tokenIsAddedUnlessIgnoredOrMissing() throws Exception {
        // The first call runs before any token is saved and the second runs with an empty one, and
        // neither is expected to carry a Token parameter.
        api.exit("5").execute();
        APIHelper.saveToken("");
        api.exit("5").execute();
        APIHelper.saveToken("t1");
        api.exit("5").execute();
        api.forgetPassword("u").execute();
        assertEquals("CurrentUserID=5", queries.get(0));
        assertEquals("CurrentUserID=5", queries.get(1));
        assertEquals("CurrentUserID=5&Token=t1", queries.get(2));
        assertEquals("usename=u", queries.get(3));
        // The server returns header names with the first letter upper case and the rest lower
        // case. Only the forget-password call carries Ignoretoken, and it gets no Token even
        // though one is saved.
        assertEquals("1", headers.get(3).get("Ignoretoken").get(0));
        assertNull(headers.get(2).get("Ignoretoken"));
        for (Map<String, List<String>> h : headers) {
            assertEquals("build: 90 version: 2.2.2", h.get("Version").get(0));
            assertEquals("Android", h.get("Os").get(0));
        }
    }
}
