/*
 * Holds the app-wide HTTP objects that init builds once from a Context. The base OkHttp client
 * goes through the ProxyFinder proxy and has a cookie jar, timeouts, a disk cache and a
 * stale-cache interceptor. Retrofit wraps it for the HttpGet, HttpPost, HttpPut and HttpDelete
 * calls. Two derived clients add X-Binu headers: mClient for general use and another for Picasso
 * image loads. init must run before those calls: HttpGet checks isInitialized, while the others
 * use retrofit directly. init also loads the error templates that HttpBinuGet formats.
 */
package nu.bi.binuproxy.http;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.annotation.Nullable;
import android.util.Log;

import com.squareup.picasso.OkHttp3Downloader;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.io.IOException;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import nu.bi.binuproxy.BinuProxy;
import nu.bi.binuproxy.ProxySettings;
import nu.bi.binuproxy.R;
import nu.bi.binuproxy.Util;

import okhttp3.Cache;
import okhttp3.CacheControl;
import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.JavaNetCookieJar;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import retrofit2.Retrofit;

@SuppressWarnings("WeakerAccess")
public class Http {
    static final String LOGTAG = "Http";
    /**
     * Both flags are read by BinuHeaders.buildHeaders; the next request after APP_NET_CHANGE_SENT
     * is cleared (which sets it again), and every request while IMAGE_REQUEST_RESEND is true,
     * carries session data.
     */
    public static boolean APP_NET_CHANGE_SENT = false;
    public static boolean IMAGE_REQUEST_RESEND = false;

    // singletons
    static private ConnectivityManager connectivityManager;

    /**
     * "HttpResponseCache" folder inside the app cache directory, set only when that directory
     * exists.
     */
    static private File cacheDirFile;
    /**
     * Base client plus BinuHeaderInterceptor; stays null when init found no cache directory.
     */
    static public OkHttpClient mClient;
    public static Picasso mPicasso;
    static private Cache httpCache;

    /**
     * Shared by every Http* request class; its base URL is the proxy address text.
     */
    static Retrofit retrofit;
    /**
     * Null when there is no cache directory; Retrofit and Picasso then use their own default
     * clients, without the proxy, cookies or cache.
     */
    static OkHttpClient client;

    /**
     * Read once when the class loads, so BinuProxy settings must be available by then.
     */
    private static final ProxySettings settings = BinuProxy.getSettings();
    /**
     * Set by init; the getters below fall back while it is null.
     */
    private static ProxyFinder proxy;

    /**
     * Returned by getClientIpAddr; "0" until assigned.
     */
    static String clientIpAddr = "0";
    /**
     * Read from a raw resource in init; HttpBinuGet passes it to String.format with one argument.
     */
    static String netErrorText;
    static String restrictedErrorText;

    // mutable
    static BinuProxy.FreeStatus freeStatus = BinuProxy.FreeStatus.UNKNOWN;

    /**
     * Names matched against the reason phrase of a 500 response by parseReasonCode.
     */
    enum ErrorReason {
        // HTTP 500 error reason codes
        EAGAIN, ETIMEDOUT, ENOENT, EPERM, ENOSPC, UNKNOWN
    }

    private static boolean pending;

    /**
     * constructor private as this is a static class
     */
    private Http()
        {}

    /**
     * attempt to init http client
     *
     * @param c context
     */
    public static void init(Context c) {
        // If either object is still missing, init rebuilds everything; once both exist it returns
        // at once.
        if (!(retrofit == null || mPicasso == null)) {
            return;
        }

        // Needed by CacheStaleInterceptor on every request through the base client.
        connectivityManager =
                (ConnectivityManager) c.getSystemService(Context.CONNECTIVITY_SERVICE);


        proxy = new ProxyFinder();
        String baseUrl = proxy.toString();

        // Every request through the base client goes via the HTTP proxy at the ProxyFinder
        // address.
        Proxy connectionProxy = new Proxy(Proxy.Type.HTTP, proxy.address);

        Picasso.Builder picassoBuilder;

        File cache = c.getCacheDir();
        if (cache != null) {
            cacheDirFile = new File(cache, "HttpResponseCache");

            CookieManager cookieManager = new CookieManager();
            httpCache = new Cache(cacheDirFile, settings.getCacheSize());
            // ACCEPT_ALL keeps cookies from every host, not just the origin.
            cookieManager.setCookiePolicy(CookiePolicy.ACCEPT_ALL);

            client = new OkHttpClient.Builder()
                    .proxy(connectionProxy)
                    .cookieJar(new JavaNetCookieJar(cookieManager))
                    .connectTimeout(settings.getConnectTimeout(), TimeUnit.SECONDS)
                    .readTimeout(settings.getReadTimeout(), TimeUnit.SECONDS)
                    .addInterceptor(new CacheStaleInterceptor())
                    .retryOnConnectionFailure(true)
                    .cache(httpCache)
                    .build();
        } else {
            client = null;
        }

        if (client == null) {
            retrofit = new Retrofit.Builder()
                    .baseUrl(baseUrl)
                    .build();
            picassoBuilder = new Picasso.Builder(c);
        } else {
            retrofit = new Retrofit.Builder()
                    .client(client)
                    .baseUrl(baseUrl)
                    .build();

            // newBuilder shares the base client's pool, cache and interceptors;
            // BinuHeaderInterceptor runs after CacheStaleInterceptor.
            mClient = client.newBuilder()
                    .addInterceptor(new BinuHeaderInterceptor())
                    .build();

            // Same base client, with image Accept, Referer and X-Binu headers that request no
            // session data.
            OkHttpClient picassoClient = client.newBuilder()
                    .addInterceptor(new ImageHeaderInterceptor())
                    .build();

            picassoBuilder = new Picasso.Builder(c)
                    .downloader(new OkHttp3Downloader(picassoClient));
        }
        mPicasso = picassoBuilder.build();
        mPicasso.setIndicatorsEnabled(settings.showImageCacheIndicator());

        netErrorText = Util.readRawFile(c, R.raw.net_error_t);
        restrictedErrorText = Util.readRawFile(c, R.raw.restricted_error_t);
    }

    public static boolean isInitialized() {
        return (retrofit != null && mPicasso != null);
    }

    /**
     * Upper-cases with Locale.US, so "eagain" maps to EAGAIN; a phrase that is no enum name, such
     * as "Internal Server Error", maps to UNKNOWN.
     */
    static ErrorReason parseReasonCode(String reason) {
        try {
            return ErrorReason.valueOf(reason.toUpperCase(Locale.US));
        } catch (IllegalArgumentException e) {
            return ErrorReason.UNKNOWN;
        }
    }

    /**
     * Builds headers per request with session data requested and flag 0x200. With a session
     * present the flags read 0x206, or 0x207 when the context was compressed.
     */
    static final class BinuHeaderInterceptor implements Interceptor {

        @Override
        public final Response intercept(Chain chain) throws IOException {
            Request.Builder builder = chain.request().newBuilder();
            Map<String, String> headers = BinuHeaders.buildHeaders(true, 512);

            // addHeader appends rather than replaces, so a header already on the request is kept
            // next to the new one.
            for (String headerName : headers.keySet()) {
                builder.addHeader(headerName, headers.get(headerName));
            }
            return chain.proceed(builder.build());
        }
    }

    /**
     * Asks for no session data and flags 0x600, but buildHeaders still forces session data while
     * Http.IMAGE_REQUEST_RESEND is true or on its one-time conditions.
     */
    static final class ImageHeaderInterceptor implements Interceptor {

        @Override
        public final Response intercept(Chain chain) throws IOException {
            Request.Builder builder = chain.request().newBuilder()
                .addHeader("Accept", "image/*")
                .addHeader("Referer", "http://image.media-host.example/")
            ;

            Map<String, String> headers = BinuHeaders.buildHeaders(false, 1024 | 512);
            for (String headerName : headers.keySet()) {
                builder.addHeader(headerName, headers.get(headerName));
            }
            return chain.proceed(builder.build());
        }
    }
    /**
     * Allows stale cached responses for GET requests when offline or when a binuTag parameter is present.
     */
    static final class CacheStaleInterceptor implements Interceptor {
        @Override
        public final Response intercept(Chain chain) throws IOException {
            Request request = chain.request();
            HttpUrl url = request.url();
            String query = url.query();
            // Substring test on the whole raw query string.
            boolean hasBinuTag = query != null && query.contains("binuTag");

            // Only serve stale content when we're offline or binuTag param present
            NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
            boolean isOnline = (activeNetwork != null && activeNetwork.isConnected());
            // Only GET requests are rewritten; other methods pass through unchanged.
            if ((!isOnline || hasBinuTag) && request.method().equalsIgnoreCase("GET")) {
                int maxStaleHours;
                // Example: binuTag=3 gives 72 hours; 2 is passed to Util.getIntValue as the
                // fallback.
                if (hasBinuTag) {
                    // binuTag gives the stale interval in days
                    maxStaleHours = Util.getIntValue(request.url().queryParameter("binuTag"), 2) * 24;
                } else {
                    maxStaleHours = settings.getCacheMaxStaleHours();
                }
                // Removing binuTag keeps it off the wire and lets the request match cache entries
                // stored under the untagged URL.
                HttpUrl strippedUrl =
                    url.newBuilder().removeAllQueryParameters("binuTag").build();

                // max-stale lets the cache answer with a response up to this many hours past its
                // expiry.
                CacheControl cacheControl = new CacheControl.Builder()
                    .maxStale(maxStaleHours, TimeUnit.HOURS)
                    .build();

                request = request.newBuilder()
                    .url(strippedUrl)
                    .cacheControl(cacheControl)
                    .build();
            }
            return chain.proceed(request);
        }
    }

    /**
     * Empties the disk cache; an IOException is logged and reported as false.
     */
    public static boolean clearCache()
        {
        try {
            httpCache.evictAll();
            return true;
        } catch (IOException e) {
            Log.e(LOGTAG, "clearCache: ignored", e);
            return false;
        }
    }

    public static String getClientIpAddr() {
        return clientIpAddr;
    }

    /**
     * Null before init.
     */
    @Nullable
    public static InetSocketAddress getProxySocketAddress() {
        return (proxy == null) ? null : proxy.address;
    }

    /**
     * Before init, falls back to the proxy named in the deployment settings.
     */
    public static String getProxyUrl() {
        return (proxy == null) ? settings.mDeployment.mProxy : proxy.toString();
    }
}
