/*
 * Tests how BinuTracker sends views and events, to Piwik and to a Google collect URL. Before each
 * test, setUp clears the tracker's static fields through reflection, so every test begins with no
 * tracking enabled. The first test enables Piwik and reads its hits through AppHost.nextHit. The
 * second test tracks a view before any tracker is on, then enables Google tracking against a
 * MockWebServer. It expects exactly one request there and no Piwik dispatch.
 */
package nu.bi.binuproxy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.lordera.radioapp.activities.AppHost;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import okhttp3.HttpUrl;
import okhttp3.mockwebserver.MockWebServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class BinuTrackerTest {
    private ProxySettings settings;

    @Before
    public void setUp() throws Exception {
        AppHost.start(null);
        settings = BinuProxy.getSettings();
        // No tracker is enabled in a new process
        ReflectionHelpers.setStaticField(BinuTracker.class, "piwikTracker", null);
        // The flag bits are cleared along with the tracker object, so the two agree on the state
        // that tracking is off.
        ReflectionHelpers.setStaticField(BinuTracker.class, "trackingFlags", 0);
    }

    /**
     * Collects the messages logged under the PIWIK tag that start with "dispatch: ". An empty list
     * means Piwik sent nothing.
     */
    private static List<String> hits() {
        return ShadowLog.getLogsForTag("PIWIK").stream().map(item -> item.msg)
                .filter(msg -> msg.startsWith("dispatch: ")).collect(Collectors.toList());
    }

    @Test
    public void piwikViewsAndEventsAreSentWithTheirDimensions() throws Exception {
        settings.mExtras.put(ProxySettings.BINU_KEY_REFERRAL, "ref");
        settings.mExtras.put(ProxySettings.BINU_KEY_BUILD_ID, "b7");
        settings.mExtras.put(ProxySettings.BINU_KEY_CHANNEL, "web");
        // With a zero interval, the test should not have to wait for a batched dispatch before the
        // hits reach AppHost.
        settings.setPiwikDispatchInterval(0);
        // "7" is the Piwik site id. It comes back below as the idsite query parameter.
        settings.enableTracking(org.robolectric.RuntimeEnvironment.getApplication(), BinuTracker.PIWIK_TRACKING, "7");
        BinuTracker.track(BinuTracker.TrackType.VIEW, new TrackAttributes().setUrl("http://radio.service.example/1").setTitle("Live"));
        BinuTracker.track(BinuTracker.TrackType.EVENT, new TrackAttributes().setCategoty("radio").setAction("play").setName("Live"));
        HttpUrl view;
        // Hits are taken in arrival order, and any hit that comes before the view titled Live is
        // skipped.
        do {
            view = AppHost.nextHit().getRequestUrl();
        } while (!"Live".equals(view.queryParameter("action_name")));
        assertEquals("/piwik.php", view.encodedPath());
        assertEquals("7", view.queryParameter("idsite"));
        assertEquals("http://radio.service.example/1", view.queryParameter("url"));
        // Dimensions 1 to 3 carry the referral, the build id and the channel, in that order. The
        // fourth dimension is sent as an empty string.
        assertEquals(Arrays.asList("ref", "b7", "web", ""), Arrays.asList(view.queryParameter("dimension1"),
                view.queryParameter("dimension2"), view.queryParameter("dimension3"), view.queryParameter("dimension4")));
        // The event is the next hit. Its category, action and name travel as e_c, e_a and e_n,
        // followed by the same dimensions.
        assertTrue(AppHost.nextHit().getPath().contains("&e_c=radio&e_a=play&e_n=Live&dimension1=ref"));
    }

    @Test
    public void googleUrlGetsTheClientPageAndDeviceAndNoTrackerSendsNothing() throws Exception {
        // No tracker is enabled yet, so this view must produce no request; the count of 1 and the
        // empty Piwik log below confirm that.
        BinuTracker.track(BinuTracker.TrackType.VIEW, new TrackAttributes().setUrl("http://radio.service.example/1"));
        MockWebServer google = new MockWebServer();
        // Google tracking is configured with a collect URL on the mock server. The hit asserted
        // below carries cid, uip and dl in its query.
        settings.enableTracking(org.robolectric.RuntimeEnvironment.getApplication(), BinuTracker.GOOGLE_TRACKING, google.url("/collect") + "?v=1&BINUANL");
        BinuTracker.track(BinuTracker.TrackType.VIEW, new TrackAttributes().setUrl("http://radio.service.example/2"));
        HttpUrl hit = google.takeRequest().getRequestUrl();
        // cid is the device id that AppHost supplies, and dl is the tracked page URL.
        assertEquals("device-1", hit.queryParameter("cid"));
        assertEquals("0", hit.queryParameter("uip"));
        assertEquals("http://radio.service.example/2", hit.queryParameter("dl"));
        // Only the view tracked after enabling Google reached the server.
        assertEquals(1, google.getRequestCount());
        assertTrue(hits().isEmpty());
        google.shutdown();
    }
}
