/*
 * Tests BinuWebView's own loading paths and UI hooks. loadBinu fetches XML off the main thread and
 * shows it, or shows a restricted page on an error. loadUrl either rewrites the URL through the
 * encoder or adds an X-Binu header, depending on the proxy mode. In DIRECT and EXTERNAL modes, a
 * page not known to be free first asks the user through an AlertDialog. NATIVE mode sets the JVM
 * proxy system properties. Other tests cover the progress bar, the JavaScript resize call and the
 * back key. tearDown resets the static FREE_STATUS, which one test changes.
 */
package nu.bi.binuproxy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ProgressBar;

import com.lordera.radioapp.activities.AppHost;

import nu.bi.binuproxy.http.Http;
import nu.bi.binuproxy.session.SessionManager;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class BinuWebViewTest {
    private BinuWebView view;
    private ShadowWebView shadow;

    @Before
    public void setUp() throws Exception {
        view = AppHost.webView(AppHost.start(null));
        shadow = shadowOf(view);
    }

    @After
    public void tearDown() {
        BinuProxy.FREE_STATUS = BinuProxy.FreeStatus.UNKNOWN;
    }

    @Test
    public void loadBinuShowsTheFetchedPageOrTheRestrictedPage() throws Exception {
        MockWebServer origin = new MockWebServer();
        // The first load gets XML, and the second gets a 500 whose reason phrase is EPERM.
        origin.enqueue(new MockResponse().setBody("<radio/>"));
        origin.enqueue(new MockResponse().setStatus("HTTP/1.1 500 EPERM"));
        String url = origin.url("/list?binuxml=1").toString();
        // loadBinu finishes asynchronously, so the test waits for loadDataWithBaseURL. The page is
        // loaded with the fetched URL as its base, and the request asks for application/xml.
        view.loadBinu(url);
        AppHost.await(() -> shadow.getLastLoadDataWithBaseURL() != null);
        assertEquals("<radio/>", shadow.getLastLoadDataWithBaseURL().data);
        assertEquals(url, shadow.getLastLoadDataWithBaseURL().baseUrl);
        assertEquals("application/xml", origin.takeRequest().getHeader("Accept"));

        view.loadBinu(url);
        AppHost.await(() -> !shadow.getLastLoadDataWithBaseURL().data.equals("<radio/>"));
        // The restricted page quotes the server's reason phrase.
        assertTrue(shadow.getLastLoadDataWithBaseURL().data.contains("Restricted content</h3><p>EPERM"));
        origin.shutdown();
    }

    @Test
    public void loadUrlRewritesThroughTheEncoderOrAddsBinuHeaders() {
        view.setProxyMode(BinuWebView.ProxyMode.URLPROXY, null);
        view.loadUrl("http://news.example/a");
        // The default content mode puts "1/L/" in the encoder path. ContentMode.FULL changes it to
        // "1/F/", as the next assertion shows.
        assertEquals(Deployment.LOCAL.mUrlEncoder + "1/L/BINU/1001/device-1/http://news.example/a",
                shadow.getLastLoadedUrl());
        view.setContentMode(BinuWebView.ContentMode.FULL);
        view.loadUrl("http://news.example/a");
        assertTrue(shadow.getLastLoadedUrl().contains("1/F/BINU/"));

        view.setProxyMode(BinuWebView.ProxyMode.INAPP, null);
        view.loadUrl("http://news.example/b");
        assertEquals("http://news.example/b", shadow.getLastLoadedUrl());
        // INAPP loads the URL unchanged and adds an X-Binu header that names the app id.
        assertTrue(shadow.getLastAdditionalHttpHeaders().get("X-Binu").contains("appId=1001"));
    }

    @Test
    public void paidPagesAskFirstContinueLoadsAndCancelDoesNot() {
        Intent launched;
        // With the free status FREE, a radio.service.example page in DIRECT mode loads at once
        // with no dialog.
        BinuProxy.FREE_STATUS = BinuProxy.FreeStatus.FREE;
        view.setProxyMode(BinuWebView.ProxyMode.DIRECT, null);
        view.loadUrl("http://radio.service.example/free");
        assertEquals("http://radio.service.example/free", shadow.getLastLoadedUrl());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        // paid.example is not treated as free, so a dialog with a Continue button appears instead
        // of a load.
        view.loadUrl("http://paid.example/1");
        AlertDialog prompt = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Continue", prompt.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        view.loadUrl("http://paid.example/1b"); // before the user chose
        // The last loaded URL is still the free page; nothing loads while the prompt is open.
        assertEquals("http://radio.service.example/free", shadow.getLastLoadedUrl());
        // Cancelling leaves the view on the free page.
        prompt.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle(); // the dialog hands the click on through the looper
        assertEquals("http://radio.service.example/free", shadow.getLastLoadedUrl());

        view.loadUrl("http://paid.example/2");
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("http://paid.example/2", shadow.getLastLoadedUrl());

        view.setProxyMode(BinuWebView.ProxyMode.INAPP, null); // a load out of DIRECT asks again
        view.loadUrl("http://radio.service.example/free");
        view.setProxyMode(BinuWebView.ProxyMode.EXTERNAL, null);
        // In EXTERNAL mode, Continue hands the URL to another app with an ACTION_VIEW intent
        // instead of loading it in the view.
        view.loadUrl("http://paid.example/3");
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        launched = shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, launched.getAction());
        assertEquals("http://paid.example/3", launched.getDataString());
    }

    @Test
    public void alwaysFreeAsksBeforeNonFreePagesInDirectMode() {
        // With alwaysFree off, DIRECT mode needs no proxy for a paid host. Turned on, it needs one
        // for paid.example but not for radio.service.example.
        assertFalse(BinuWebView.isProxyRequired(BinuWebView.ProxyMode.DIRECT, true, "http://paid.example/"));
        BinuProxy.getSettings().setAlwaysFree(true);
        assertTrue(BinuWebView.isProxyRequired(BinuWebView.ProxyMode.DIRECT, true, "http://paid.example/"));
        assertFalse(BinuWebView.isProxyRequired(BinuWebView.ProxyMode.DIRECT, true, "http://radio.service.example/"));
        // The settings object is shared, so alwaysFree is turned off again for other tests.
        BinuProxy.getSettings().setAlwaysFree(false);
    }

    @Test
    public void nativeModeSetsTheSystemProxyAndOtherModesClearIt() {
        assertFalse(view.setProxyMode(BinuWebView.ProxyMode.NATIVE, ".local.example"));
        assertEquals("127.0.0.1", System.getProperty("http.proxyHost"));
        assertEquals(Integer.toString(Http.getProxySocketAddress().getPort()), System.getProperty("https.proxyPort"));
        assertEquals(".local.example", System.getProperty("http.nonProxyHosts"));
        // INAPP clears the proxy host and port. The test clears the non-proxy host lists itself,
        // so later tests start without them.
        view.setProxyMode(BinuWebView.ProxyMode.INAPP, null);
        assertNull(System.getProperty("http.proxyHost"));
        assertNull(System.getProperty("https.proxyPort"));
        System.clearProperty("http.nonProxyHosts");
        System.clearProperty("https.nonProxyHosts");

        ShadowLog.clear(); // an app without an Application class of its own
        view.getContext().getApplicationContext().getApplicationInfo().className = null;
        view.setProxyMode(BinuWebView.ProxyMode.INAPP, null);
        // With no application class name, switching modes logs nothing under the BinuWebView tag.
        assertTrue(ShadowLog.getLogsForTag("BinuWebView").isEmpty());
    }

    @Test
    @Config(qualifiers = "hdpi")
    public void progressBarResizeAndBackKey() throws Exception {
        ProgressBar bar = new ProgressBar(view.getContext());
        view.setProgressBar(bar);
        // The bar shows while progress is below 100 and is hidden at 100.
        shadow.getWebChromeClient().onProgressChanged(view, 40);
        assertEquals(View.VISIBLE, bar.getVisibility());
        shadow.getWebChromeClient().onProgressChanged(view, 100);
        assertEquals(View.GONE, bar.getVisibility());

        ((WebViewBridge) shadow.getJavascriptInterface("binu")).resize(33);
        AppHost.await(() -> view.getLayoutParams().height == 50);

        shadow.pushEntryToHistory("http://radio.service.example/1"); // the pages the WebView showed
        shadow.pushEntryToHistory("http://radio.service.example/2");
        // With two history entries, the back key is consumed and goes back once.
        assertTrue(view.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertEquals(1, shadow.getGoBackInvocations());
    }
}
