/*
 * Tests the WebViewClient that BinuWebView installs, reached through the Robolectric shadow of a
 * view built by AppHost. AppHost.intercept returns the client's answer for a resource request. A
 * null answer means the WebView loads the resource itself. A response without data means the
 * request is blocked. Other responses are fetched through the proxy. The tests cover the ACL and
 * proxy-mode decisions, fetching pages and images from a MockWebServer, app schemes, HTTP auth
 * answers, and link loading through the URL encoder.
 */
package nu.bi.binuproxy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.webkit.HttpAuthHandler;
import android.webkit.WebResourceResponse;
import android.webkit.WebViewClient;

import com.lordera.radioapp.activities.AppHost;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Scanner;
import java.util.regex.Pattern;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class BinuWebViewClientTest {
    private BinuWebView view;
    private WebViewClient client;

    @Before
    public void setUp() throws Exception {
        view = AppHost.webView(AppHost.start(null));
        client = shadowOf(view).getWebViewClient();
    }

    /**
     * Reads the whole body as UTF-8. The "\A" delimiter matches only at the start of input, so
     * Scanner returns the entire stream as one token.
     */
    private static String text(WebResourceResponse response) {
        return new Scanner(response.getData(), "UTF-8").useDelimiter("\\A").next();
    }

    @Test
    public void blockedAndPassedThroughRequests() {
        // With an ACL that allows only allowed.example, a request to any other host gets a
        // text/html response with null data.
        view.setACL(new ArrayList<>(Arrays.asList(Pattern.compile("allowed\\.example"))));
        WebResourceResponse blocked = AppHost.intercept(view, "http://other.example/", "text/html");
        assertEquals("text/html", blocked.getMimeType());
        assertNull(blocked.getData());
        // radio.service.example is not in the ACL, yet the request is passed through.
        assertNull(AppHost.intercept(view, "http://radio.service.example/", "text/html"));

        view.setProxyMode(BinuWebView.ProxyMode.URLPROXY, null);
        // In URLPROXY mode, a URL that already points at the URL encoder is passed through
        // untouched.
        assertNull(AppHost.intercept(view, Deployment.LOCAL.mUrlEncoder + "1/L/x", "text/html"));
        // In DIRECT and EXTERNAL modes, the same non-ACL host is not blocked.
        for (BinuWebView.ProxyMode mode : new BinuWebView.ProxyMode[]{
                BinuWebView.ProxyMode.DIRECT, BinuWebView.ProxyMode.EXTERNAL}) {
            view.setProxyMode(mode, null);
            assertNull(AppHost.intercept(view, "http://other.example/", "text/html"));
        }
        // The ACL is cleared before NATIVE mode is tested.
        view.mACL = null;
        view.setProxyMode(BinuWebView.ProxyMode.NATIVE, null);
        assertNull(AppHost.intercept(view, "http://other.example/", "text/html"));
        view.setProxyMode(BinuWebView.ProxyMode.INAPP, null);
        // A data: URL is passed through in INAPP mode.
        assertNull(AppHost.intercept(view, "data:text/plain,hi", "text/html"));
    }

    @Test
    public void pagesAndImagesAreFetchedThroughTheProxy() throws Exception {
        // MockWebServer answers requests in queue order, so the four intercepts below get the
        // page, the 300, the 404 and the image, one each.
        MockWebServer origin = new MockWebServer();
        origin.enqueue(new MockResponse().setHeader("Content-Type", "text/html; charset=utf-8")
                .setBody("<a href=\"/n\" target=\"_blank\">n</a>"));
        origin.enqueue(new MockResponse().setResponseCode(300));
        origin.enqueue(new MockResponse().setResponseCode(404).setBody("no such page"));
        origin.enqueue(new MockResponse().setHeader("Content-Type", "image/png").setBody("png"));

        // The response's MIME type loses the "; charset=utf-8" parameter, and the charset becomes
        // the encoding "UTF-8". In the body, target="_blank" is rewritten to target="_top".
        WebResourceResponse page = AppHost.intercept(view, origin.url("/p").toString(), "text/html");
        assertEquals(200, page.getStatusCode());
        assertEquals("text/html", page.getMimeType());
        assertEquals("<a href=\"/n\" target=\"_top\">n</a>", text(page));
        assertEquals("UTF-8", page.getEncoding());
        // The origin answered 300, and the WebView is given a 200.
        assertEquals(200, AppHost.intercept(view, origin.url("/moved").toString(), "text/html").getStatusCode());
        // An error status is handed on with its status code and body kept.
        WebResourceResponse missing = AppHost.intercept(view, origin.url("/gone").toString(), "text/html");
        assertEquals(404, missing.getStatusCode());
        assertEquals("no such page", text(missing));

        String image = origin.url("/logo.png").toString();
        // An image Accept header sends the request through the image server. The proxy log shows
        // the GET for /optimize/w_256/ followed by the original image URL.
        WebResourceResponse logo = AppHost.intercept(view, image, "image/webp,image/*");
        assertEquals("image/png", logo.getMimeType());
        assertEquals("png", text(logo));
        assertTrue(AppHost.proxy().log().contains(
                "GET http://" + Deployment.LOCAL.mImageServer + "/optimize/w_256/" + image + " 200"));
        origin.shutdown();
    }

    @Test
    public void shareTargetsAndUnknownSchemes() {
        // Installing a fake com.whatsapp package gives the whatsapp: scheme an app to open.
        PackageInfo whatsapp = new PackageInfo();
        whatsapp.packageName = "com.whatsapp";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(whatsapp);
        assertTrue(client.shouldOverrideUrlLoading(view, "whatsapp://send?text=Jazz%20FM%20%26%20more&phone=123"));
        Intent share = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals("com.whatsapp", share.getPackage());
        assertEquals("https://api.whatsapp.com/send", share.getDataString().replaceAll("\\?.*", ""));
        assertEquals("123", share.getData().getQueryParameter("phone"));
        assertEquals("Jazz FM & more", share.getData().getQueryParameter("text"));

        // fb: has no installed handler. The URL is still consumed (true), and a toast names it.
        // The expected count of two includes one toast shown before this call.
        assertTrue(client.shouldOverrideUrlLoading(view, "fb://profile/1"));
        assertEquals("cannot handle fb://profile/1", ShadowToast.getTextOfLatestToast());
        assertEquals(2, ShadowToast.shownToastCount());
        assertTrue(client.shouldOverrideUrlLoading(view, "market://details?id=x"));
        assertEquals("cannot handle market://details?id=x", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void httpAuthCredentialsGoOnlyToTheProxy() {
        final List<String> answers = new ArrayList<>();
        // Records each answer: "user:password" for proceed, and "cancel" for cancel.
        HttpAuthHandler handler = new HttpAuthHandler() {
            @Override
            public void proceed(String username, String password) {
                answers.add(username + ":" + password);
            }

            @Override
            public void cancel() {
                answers.add("cancel");
            }
        };
        client.onReceivedHttpAuthRequest(view, handler, "127.0.0.1", "binu");
        client.onReceivedHttpAuthRequest(view, handler, "other.example", "binu");
        assertEquals(Arrays.asList("1001:device-1", "cancel"), answers);
    }

    @Test
    public void httpLinksFollowTheAclAndTheUrlEncoder() {
        view.setACL(new ArrayList<>(Arrays.asList(Pattern.compile("allowed\\.example"))));
        // A link to a host outside the ACL is consumed, so the WebView does not load it.
        assertTrue(client.shouldOverrideUrlLoading(view, "http://other.example/"));
        view.setProxyMode(BinuWebView.ProxyMode.URLPROXY, null);
        // In URLPROXY mode, an allowed link is loaded through the encoder. The path holds
        // "1/L/BINU", then the app id, the device id and the original URL.
        assertTrue(client.shouldOverrideUrlLoading(view, "http://allowed.example/x"));
        assertEquals(Deployment.LOCAL.mUrlEncoder + "1/L/BINU/1001/device-1/http://allowed.example/x",
                shadowOf(view).getLastLoadedUrl());
        view.setProxyMode(BinuWebView.ProxyMode.INAPP, null);
    }
}
