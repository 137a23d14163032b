/*
 * Sends HttpGet and HttpBinuGet requests to a local MockWebServer origin under Robolectric, with
 * AppHost started before each test. Anonymous subclasses copy what their callbacks receive into
 * volatile fields, and because those callbacks arrive asynchronously, each test polls the fields
 * with AppHost.await. The tests check that a body reaches onSuccess and a 404 reaches onFailure.
 * They check that an EAGAIN reply is retried once only when its X-Binu flags carry 0x10000. They
 * check that HttpBinuGet turns EPERM, EAGAIN and a stopped proxy into error pages passed to
 * onSuccess.
 */
package nu.bi.binuproxy.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.lordera.radioapp.activities.AppHost;

import okhttp3.RequestBody;
import okhttp3.ResponseBody;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import retrofit2.Call;
import retrofit2.Response;

@RunWith(RobolectricTestRunner.class)
public class HttpCallTest {
    private MockWebServer origin;
    /**
     * Callbacks write these fields and the test thread polls them, so volatile makes each poll see
     * the latest write; JUnit gives every test a fresh instance, so they start out null or 0.
     */
    private volatile String body;
    /**
     * Zero means onFailure has not run yet, because a real HTTP status is never 0; the awaits and
     * the final assertion of the dead-proxy test rely on this.
     */
    private volatile int failure;
    private volatile Throwable problem;

    @Before
    public void setUp() throws Exception {
        AppHost.start(null);
        origin = new MockWebServer();
        origin.start();
    }

    @After
    public void tearDown() throws Exception {
        origin.shutdown();
    }

    /**
     * Only constructs the HttpGet and keeps no reference, so the tests depend on construction
     * alone sending the request.
     */
    private void get(String path) {
        new HttpGet(origin.url(path).toString(), null, null) {
            @Override
            protected void onSuccess(Response<ResponseBody> response, String text) {
                body = text;
            }

            @Override
            protected void onFailure(Call<ResponseBody> call, Response<ResponseBody> response) {
                super.onFailure(call, response);
                failure = response.code();
            }

            @Override
            protected void onNetworkingProblem(RequestBody requestBody, Throwable t) {
                problem = t;
            }
        };
    }

    /**
     * The base onSuccess runs before the text is captured; for error replies the text this
     * receives is the formatted error page, not the origin body.
     */
    private void binuGet(String path) {
        new HttpBinuGet(origin.url(path).toString()) {
            @Override
            protected void onSuccess(Response<ResponseBody> response, String text) {
                super.onSuccess(response, text);
                body = text;
            }
        };
    }

    @Test
    public void bodyGoesToOnSuccessAndA404ToOnFailure() throws Exception {
        origin.enqueue(new MockResponse().setBody("hello"));
        get("/a?x=1");
        AppHost.await(() -> body != null);
        assertEquals("hello", body);
        // The origin records the path with its query unchanged, so the request went out as given.
        assertEquals("/a?x=1", origin.takeRequest().getPath());

        origin.enqueue(new MockResponse().setResponseCode(404));
        get("/missing");
        AppHost.await(() -> failure != 0);
        assertEquals(404, failure);
    }

    @Test
    public void flaggedEagainIsRetriedOnceWithFreshHeaders() throws Exception {
        // The reason phrase carries the error code, and the X-Binu flags value is what marks it
        // retryable; the next test sends the same status without the header.
        origin.enqueue(new MockResponse().setStatus("HTTP/1.1 500 EAGAIN").setHeader("X-Binu", "flags=0x10000"));
        origin.enqueue(new MockResponse().setBody("again"));
        get("/retry?x=1");
        AppHost.await(() -> body != null);
        assertEquals("again", body);
        // Requests are taken in arrival order, so this is the first attempt and the next one is
        // the retry.
        String first = origin.takeRequest().getHeader("X-Binu");
        okhttp3.mockwebserver.RecordedRequest retry = origin.takeRequest();
        assertEquals("/retry?x=1", retry.getPath());
        // A different X-Binu value on the retry shows its headers were built again rather than
        // reused, while the 0x10000 bit is still set in the new value.
        assertNotEquals(first, retry.getHeader("X-Binu"));
        assertEquals(0x10000, BinuHeaders.parseFlags(retry.getHeader("X-Binu")) & 0x10000);
        assertTrue(retry.getHeader("X-Binu-Context") != null);
    }

    @Test
    public void eagainWithoutTheFlagIsNotRetried() throws Exception {
        origin.enqueue(new MockResponse().setStatus("HTTP/1.1 500 EAGAIN"));
        origin.enqueue(new MockResponse().setBody("again"));
        get("/once");
        AppHost.await(() -> failure != 0);
        // Gives a retry that should not happen 300 ms to reach the origin, so a request count of 1
        // proves there was none.
        Thread.sleep(300);
        assertEquals(1, origin.getRequestCount());
        assertNull(body);
    }

    @Test
    public void binuGetShowsTheRestrictedPageForEperm() throws Exception {
        origin.enqueue(new MockResponse().setStatus("HTTP/1.1 500 EPERM"));
        binuGet("/page?binuxml=1");
        AppHost.await(() -> body != null);
        // The restricted page is a format string with the error code substituted, e.g. "EPERM".
        assertEquals(String.format(Http.restrictedErrorText, "EPERM"), body);
        assertTrue(body.contains("Restricted"));

        body = null;
        origin.enqueue(new MockResponse().setStatus("HTTP/1.1 500 EAGAIN")); // not flagged for retry
        binuGet("/page?binuxml=1");
        AppHost.await(() -> body != null);
        assertEquals(String.format(Http.netErrorText, "EAGAIN"), body);
    }

    @Test
    public void deadProxyIsANetworkingProblemAndBinuGetShowsTheErrorPage() throws Exception {
        // The try/finally restarts the proxy even if an await fails, so later tests do not run
        // without it.
        AppHost.stopProxy();
        try {
            get("/any");
            AppHost.await(() -> problem != null);
            binuGet("/any");
            AppHost.await(() -> body != null);
        } finally {
            AppHost.restartProxy();
        }
        // With no HTTP reply at all, the network error page is filled with "Network Error";
        // failure staying 0 shows onFailure never ran.
        assertEquals(String.format(Http.netErrorText, "Network Error"), body);
        assertEquals(0, failure);
    }
}
