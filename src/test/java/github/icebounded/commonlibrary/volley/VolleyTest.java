/*
 * Tests the JSON array request and the VolleyUtils helpers against a local HTTP server that
 * answers every path with the current body string. The server also records the method and first
 * body line of each call. Each test queues requests on a real Volley queue, then send pumps the
 * Robolectric main looper until a callback stores a result or an error. The hit counter shows
 * which requests the disk cache served.
 */
package github.icebounded.commonlibrary.volley;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.android.volley.Cache;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.DiskBasedCache;
import com.android.volley.toolbox.HurlStack;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class VolleyTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private HttpServer server;
    private RequestQueue queue;
    private String url;
    /**
     * Written on the server's handler thread and read by the test thread, hence volatile.
     */
    private volatile int hits;
    private String body = "[1,2,3]";
    private volatile String form;
    private JSONArray result;
    private VolleyError error;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system pick a free port, read back when building the URL.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            hits++;
            form = exchange.getRequestMethod() + " "
                    + new BufferedReader(new InputStreamReader(exchange.getRequestBody())).readLine();
            byte[] bytes = body.getBytes("UTF-8");
            exchange.sendResponseHeaders(200, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        server.start();
        url = "http://127.0.0.1:" + server.getAddress().getPort() + "/items";
        // A fresh temporary folder for the disk cache means each test starts with an empty cache.
        queue = new RequestQueue(new DiskBasedCache(folder.getRoot()), new BasicNetwork(new HurlStack()));
        queue.start();
    }

    @After
    public void tearDown() {
        queue.stop();
        server.stop(0);
    }

    private JsonArrayCustomRequest request(Map<String, String> params) {
        return new JsonArrayCustomRequest(Request.Method.POST, url, params, r -> result = r, e -> error = e);
    }

    private void send(JsonArrayCustomRequest request) throws Exception {
        // Clearing both fields keeps an earlier call's callback from ending the wait below at
        // once.
        result = null;
        error = null;
        queue.add(request);
        // Delivery runs on the main looper, so it is idled each round; after 500 rounds of 10 ms,
        // about 5 s, both fields may stay null.
        for (int i = 0; i < 500 && result == null && error == null; i++) {
            shadowOf(getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    @Test
    public void getParsesJsonArrayOrGivesParseError() throws Exception {
        body = "not json";
        send(new JsonArrayCustomRequest(url, r -> result = r, e -> error = e));
        assertTrue(error instanceof ParseError);
        // Non-ASCII text must come through the UTF-8 body unchanged.
        body = "[1,\"中文\"]";
        send(new JsonArrayCustomRequest(url, r -> result = r, e -> error = e));
        assertEquals("[1,\"中文\"]", result.toString());
    }

    @Test
    public void postSendsParamsAsForm() throws Exception {
        Map<String, String> params = new LinkedHashMap<>();
        params.put("a", "1");
        params.put("b", "2");
        send(request(params));
        // The params arrive form-encoded in map order with each pair followed by &, so a=1 and b=2
        // give a=1&b=2& with a trailing ampersand.
        assertEquals("POST a=1&b=2&", form);
        assertEquals(3, result.length());
    }

    @Test
    public void cachesForCacheTimeWithParamsInKey() throws Exception {
        // The repeated "1" is answered from the cache while "2" has a different cache key, so the
        // server sees two hits; a cache time of 600 s gives a ttl near now + 600000 ms, above the
        // 500000 checked.
        for (String value : new String[] {"1", "1", "2"}) {
            JsonArrayCustomRequest request = request(Collections.singletonMap("a", value));
            request.setCacheTime(600);
            send(request);
            assertEquals(3, result.length());
            assertTrue(queue.getCache().get(request.getCacheKey()).ttl > System.currentTimeMillis() + 500000);
        }
        assertEquals(2, hits);
    }

    @Test
    public void ignoreCacheForcesFreshFetch() throws Exception {
        JsonArrayCustomRequest request = request(null);
        send(request);
        // After ignoreCache on this key, an identical request reaches the server again, making two
        // hits.
        VolleyUtils.ignoreCache(queue, request.getCacheKey());
        send(request(null));
        assertEquals(2, hits);
    }

    @Test
    public void checkErrorGivesMessageForEachCase() {
        // A ParseError, an error with no network response, status 408, status 500 and another
        // status such as 404 each get their own message; the last one embeds the status code.
        assertEquals("数据解析错误", VolleyUtils.checkError(new ParseError()));
        assertEquals("网络连接失败，请检查网络", VolleyUtils.checkError(new VolleyError()));
        assertEquals("请求超时", VolleyUtils.checkError(new VolleyError(new NetworkResponse(408, null, null, false))));
        assertEquals("对不起，服务器正在维护，请稍后再试",
                VolleyUtils.checkError(new VolleyError(new NetworkResponse(500, null, null, false))));
        assertEquals("网络错误，错误代码：404", VolleyUtils.checkError(new VolleyError(new NetworkResponse(404, null, null, false))));
    }

    @Test
    public void parseCacheHeadersDefaultsTo60sAndReadsDate() {
        long now = System.currentTimeMillis();
        // A cache time of 0 falls back to 60 s, so both ttls land between now + 60000 and now +
        // 61000 ms; the Date header, 100 s after the epoch, gives a serverDate of 100000 ms.
        Cache.Entry entry = VolleyUtils.parseCacheHeaders(new NetworkResponse(200, new byte[0],
                Collections.singletonMap("Date", "Thu, 01 Jan 1970 00:01:40 GMT"), false), 0);
        assertTrue(entry.softTtl >= now + 60000 && entry.softTtl < now + 61000);
        assertEquals(entry.softTtl, entry.ttl);
        assertEquals(100000, entry.serverDate);
    }
}
