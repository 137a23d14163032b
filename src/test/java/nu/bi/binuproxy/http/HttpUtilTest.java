/*
 * Tests HttpUtil's cached sGet and its rate-limited client context sends under Robolectric. The
 * first test checks that a reply marked max-age=0 is still served from the stale copy for the same
 * URL, with binuTag added, and while offline, until Http.clearCache empties the cache. The second
 * test checks that sendBinuContext sends PUT /client at most once within eight minutes, steering
 * the window through the private static lastSendTime field.
 */
package nu.bi.binuproxy.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.lordera.radioapp.activities.AppHost;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import proxyserver.ProxyServer;

@RunWith(RobolectricTestRunner.class)
public class HttpUtilTest {

    private static String get(String url) throws Exception {
        return HttpUtil.sGet(url, null).body().string();
    }

    @Test
    public void staleCopyServesBinuTagAndOfflineRequestsUntilTheCacheIsCleared() throws Exception {
        AppHost.start(null);
        MockWebServer origin = new MockWebServer();
        origin.enqueue(new MockResponse().setHeader("Cache-Control", "max-age=0").setBody("news 1"));
        origin.enqueue(new MockResponse().setHeader("Cache-Control", "max-age=0").setBody("news 2"));
        String url = origin.url("/news").toString();

        assertEquals("news 1", get(url));
        // Adding binuTag does not reach the origin; the request count below stays 1.
        assertEquals("news 1", get(url + "?binuTag=2"));
        AppHost.network(null);
        assertEquals("news 1", get(url));
        assertEquals(1, origin.getRequestCount());

        assertTrue(Http.clearCache());
        assertEquals("news 2", get(url));
        // Both the first fetch and the one after clearCache arrive as plain /news, so binuTag
        // never reached the origin.
        assertEquals("/news", origin.takeRequest().getPath());
        assertEquals("/news", origin.takeRequest().getPath());

        origin.enqueue(new MockResponse().setBody("news x"));
        assertEquals("news x", get(url + "?binuTag=2&x=1")); // binuTag goes first in the query
        // binuTag is taken out of the query before forwarding, while x=1 is kept.
        assertEquals("/news?x=1", origin.takeRequest().getPath());
        origin.shutdown();
    }

    /**
     * Counts PUT /client records in the proxy's snapshot; the test compares against a baseline
     * taken first, so sends made earlier do not count.
     */
    private static long clientPuts(ProxyServer proxy) {
        return proxy.received().stream().filter(r -> r.method.equals("PUT") && r.path.equals("/client")).count();
    }

    @Test
    public void clientContextIsSentAtMostEveryEightMinutes() throws Exception {
        AppHost.start(null);
        ProxyServer proxy = AppHost.proxy();
        long before = clientPuts(proxy);
        // A last send time of 0 makes the first call due; the second call, made right after it,
        // falls inside the window and sends nothing.
        ReflectionHelpers.setStaticField(HttpUtil.class, "lastSendTime", 0L);
        HttpUtil.sendBinuContext();
        HttpUtil.sendBinuContext();
        AppHost.await(() -> clientPuts(proxy) == before + 1);

        // Exactly 8 × 60 × 1000 = 480000 ms back is treated as due, so the boundary is inclusive.
        ReflectionHelpers.setStaticField(HttpUtil.class, "lastSendTime", System.currentTimeMillis() - 8 * 60 * 1000);
        HttpUtil.sendBinuContext();
        AppHost.await(() -> clientPuts(proxy) == before + 2);
        // Waits 200 ms so that a stray extra PUT would show up before asserting exactly two.
        Thread.sleep(200);
        assertEquals(before + 2, clientPuts(proxy));
    }
}
