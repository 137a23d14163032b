/*
 * Runs MainActivity through AppHost under Robolectric and checks SessionManager's usage reporting,
 * using the requests the ProxyServer recorded and the rows in the usage table. A navigation
 * followed by a stop must PUT one usage JSON with v 2. Offline usage is stored and later sent
 * again with a new time. A post that fails while the proxy is down is stored, and destroying the
 * activity sends DELETE /client. The last test reads the session description of device, app,
 * network and locale directly.
 */
package nu.bi.binuproxy.session;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.database.Cursor;
import android.net.ConnectivityManager;

import com.lordera.radioapp.activities.AppHost;
import com.lordera.radioapp.activities.MainActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import nu.bi.binuproxy.BinuWebView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import proxyserver.ProxyServer;

@RunWith(RobolectricTestRunner.class)
public class SessionManagerTest {
    private ActivityController<MainActivity> app;
    private ProxyServer proxy;

    @Before
    public void setUp() throws Exception {
        app = AppHost.start(null);
        proxy = AppHost.proxy();
    }

    /**
     * Filters a snapshot of the proxy's records by method and path, keeping arrival order, so
     * indexing from a baseline count picks out new requests.
     */
    private List<ProxyServer.Received> received(String method, String path) {
        return proxy.received().stream().filter(r -> r.method.equals(method) && r.path.equals(path))
                .collect(Collectors.toList());
    }

    /**
     * Reads the data column of every usage row through a new UsageDatabase; each row holds the
     * text of one usage JSON.
     */
    private List<String> stored() {
        Cursor rows = new UsageDatabase(app.get()).getReadableDatabase().rawQuery("select data from usage", null);
        List<String> data = new ArrayList<>();
        while (rows.moveToNext()) data.add(rows.getString(0));
        rows.close();
        return data;
    }

    @Test
    public void visitsArePostedToUsageWhenTheActivityStops() throws Exception {
        int before = received("PUT", "/usage").size();
        BinuWebView view = AppHost.webView(app);
        // Drives the WebView client's URL override as a page navigation would, producing one visit
        // to report.
        shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, "http://news.example/1");
        app.pause().stop();
        // Pausing and stopping the activity is what triggers the usage PUT; the await waits for
        // exactly one new one.
        AppHost.await(() -> received("PUT", "/usage").size() == before + 1);

        JSONObject usage = new JSONObject(received("PUT", "/usage").get(before).body);
        assertEquals(2, usage.getInt("v"));
        assertEquals("device-1", usage.getString("did"));
        assertEquals("1001", usage.getString("appId"));
        assertEquals(false, usage.getBoolean("dataTest"));
        JSONArray segment = usage.getJSONArray("a").getJSONArray(0);
        assertEquals(1, segment.getInt(2));
        assertEquals(1, segment.getInt(4));
        assertEquals(2, app.get().getSharedPreferences("BinuProxy", Context.MODE_PRIVATE).getInt("nav_count", 0));
    }

    @Test
    public void offlineUsageIsStoredAndResentWithAFreshTime() throws Exception {
        AppHost.network(null);
        // Two stops while offline leave a single stored row, as the size check below asserts.
        app.pause().stop().restart();
        app.stop();
        List<String> kept = stored();
        assertEquals(1, kept.size());
        assertEquals(1, new JSONObject(kept.get(0)).getJSONArray("a").getJSONArray(0).getInt(3));

        int before = received("PUT", "/usage").size();
        AppHost.network(ConnectivityManager.TYPE_WIFI);
        app.restart();
        app.stop();
        // Once WIFI is back, the stored row and the new session's usage are both sent, and arrival
        // order is not fixed; the resent one is picked below as the one whose first segment has 1
        // at index 3, like the stored row.
        AppHost.await(() -> received("PUT", "/usage").size() == before + 2);
        // The stored row is removed once it has been sent.
        assertEquals(0, stored().size());
        JSONObject first = new JSONObject(received("PUT", "/usage").get(before).body);
        JSONObject resent = first.getJSONArray("a").getJSONArray(0).getInt(3) == 1 ? first
                : new JSONObject(received("PUT", "/usage").get(before + 1).body);
        // The resent usage keeps its stored focusStart but gets a new time.
        assertEquals(new JSONObject(kept.get(0)).getLong("focusStart"), resent.getLong("focusStart"));
        assertNotEquals(new JSONObject(kept.get(0)).getLong("time"), resent.getLong("time"));
    }

    @Test
    public void failedPostIsStoredAndDestroySendsDeleteClient() throws Exception {
        // The finally block restarts the proxy even if the await fails; the failed PUT must leave
        // exactly one stored row.
        AppHost.stopProxy();
        try {
            app.pause().stop();
            AppHost.await(() -> stored().size() == 1);
        } finally {
            AppHost.restartProxy();
        }
        // Read again after the restart, so the DELETE is looked for in the proxy now running.
        proxy = AppHost.proxy();
        app.destroy();
        AppHost.await(() -> received("DELETE", "/client").size() == 1);
        // The prefix match fixes the key order: v first, then did.
        assertTrue(received("DELETE", "/client").get(0).body.startsWith("{\"v\":2,\"did\":\"device-1\""));
    }

    @Test
    public void sessionDescribesDeviceAppNetworkAndLocale() throws Exception {
        JSONObject session = new JSONObject(SessionManager.getSession());
        assertEquals("device-1", session.getString("did"));
        // Index 2 of the "c" array holds the network type name.
        assertEquals("WIFI", session.getJSONArray("c").getString(2));
        JSONArray app = session.getJSONArray("a");
        assertEquals("1001", app.getString(0));
        assertEquals("1.0", app.getString(2));
        assertEquals("1.1.1", app.getString(8));
        assertEquals("SW", app.getString(11));
        assertEquals(1.0f, SessionManager.getScreenDensity(), 0);
        assertEquals("", SessionManager.getHNI());
        // The "l" array is expected to have exactly five entries.
        assertEquals(5, session.getJSONArray("l").length());
    }
}
