/*
 * Tests the request headers that BinuHeaders.buildHeaders produces. X-Binu carries comma-separated
 * entries, and the flags entry is read back with parseFlags. X-Binu-Context is Base64, holding
 * either JSON or a gzipped session. The first request sets 0x100 and adds context. A connectivity
 * broadcast makes only the next request carry the network context. After that, the flags equal the
 * value passed in.
 */
package nu.bi.binuproxy.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.util.Base64;

import com.lordera.radioapp.activities.AppHost;
import com.lordera.radioapp.activities.MainActivity;

import java.io.ByteArrayInputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Scanner;
import java.util.zip.GZIPInputStream;

import nu.bi.binuproxy.BinuProxy;
import nu.bi.binuproxy.Deployment;
import nu.bi.binuproxy.ProxySettings;
import nu.bi.binuproxy.session.SessionManager;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BinuHeadersTest {

    private static int flags(Map<String, String> headers) {
        return BinuHeaders.parseFlags(headers.get("X-Binu"));
    }

    @Test
    public void firstRequestPurgesAndANetworkChangeAddsContextToTheNextRequestOnly() throws Exception {
        AppHost.start(null);
        // firstRun is static, so it is forced true to make the first-request case independent of
        // earlier tests.
        BinuHeaders.firstRun = true;
        Map<String, String> first = BinuHeaders.buildHeaders(false, 512);
        assertEquals(0x100, flags(first) & 0x100);
        assertNotNull(first.get("X-Binu-Context"));

        AppHost.network(ConnectivityManager.TYPE_MOBILE);
        AppHost.broadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        Map<String, String> next = BinuHeaders.buildHeaders(false, 512);
        // Masking with 0x1107 checks that bits 0x2, 0x4 and 0x1000 are set, while 0x1 and 0x100
        // are clear. The purge bit is not sent again.
        assertEquals(0x1006, flags(next) & 0x1107);
        String context = new String(Base64.decode(next.get("X-Binu-Context"), Base64.DEFAULT), "UTF-8");
        // The context decodes to JSON whose "c" array has the network type name at index 2.
        assertEquals("MOBILE", new JSONObject(context).getJSONArray("c").getString(2));

        Map<String, String> after = BinuHeaders.buildHeaders(false, 512);
        // The 512 passed in comes back as the whole flags value, and no context is sent; the
        // network change was reported once only.
        assertEquals(512, flags(after));
        assertNull(after.get("X-Binu-Context"));
    }

    @Test
    public void sessionOver1024BytesIsGzipped() throws Exception {
        MainActivity activity = AppHost.start(null).get();
        Map<String, String> extras = new HashMap<>();
        extras.put(ProxySettings.BINU_KEY_APP_ID, "1003");
        extras.put(ProxySettings.BINU_KEY_TOKEN, "token");
        // A build id of 1100 'b' characters pushes the session past 1024 bytes.
        extras.put(ProxySettings.BINU_KEY_BUILD_ID, new String(new char[1100]).replace('\0', 'b'));
        AppHost.InitListener listener = new AppHost.InitListener();
        BinuProxy.getInstance(activity, new ProxySettings(Deployment.LOCAL, extras), listener);
        AppHost.await(() -> listener.successes == 1);

        Map<String, String> headers = BinuHeaders.buildHeaders(true, 0);
        // Passing true with a flags value of 0 yields flags with the low three bits all set.
        assertEquals(7, flags(headers) & 7);
        byte[] gzip = Base64.decode(headers.get("X-Binu-Context"), Base64.DEFAULT);
        // The context holds the session gzipped. Unzipped, it equals SessionManager.getSession()
        // exactly.
        String session = new Scanner(new GZIPInputStream(new ByteArrayInputStream(gzip)), "UTF-8").useDelimiter("\\A").next();
        assertEquals(SessionManager.getSession(), session);
    }

    @Test
    public void parseFlagsReadsTheFlagsEntryAndGivesZeroForJunk() {
        // The value of the flags= entry is read as hex, here 0x10106. A non-numeric value, a
        // missing flags entry or null gives 0.
        assertEquals(0x10106, BinuHeaders.parseFlags("proto=3, did=x, appId=1, flags=0x10106, echo=1"));
        assertEquals(0, BinuHeaders.parseFlags("proto=3, flags=junk"));
        assertEquals(0, BinuHeaders.parseFlags("junk"));
        assertEquals(0, BinuHeaders.parseFlags(null));
    }
}
