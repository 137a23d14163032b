package com.lordera.radioapp.activities;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;

import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import nu.bi.binuproxy.BinuProxy;
import nu.bi.binuproxy.BinuWebView;
import nu.bi.binuproxy.http.Http;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

import proxyserver.ProxyServer;

/**
 * Plays the host's part for tests and the start runner: the proxy stand-in and a tracking server
 * that answers every hit (LOCAL points at both),
 * the network, ANDROID_ID, and the WebView's calls into BinuWebViewClient.
 */
public final class AppHost {
    private static MockWebServer piwik;
    private static ProxyServer proxy;

    /** Counts the results that BinuProxy reports. */
    public static final class InitListener implements BinuProxy.OnInitFinishedListener {
        public int successes;
        public int failures;

        @Override
        public void onSuccess() {
            successes++;
        }

        @Override
        public void onFailure() {
            failures++;
        }
    }

    static {
        // As on a device, where Retrofit delivers callbacks on the main thread
        System.setProperty("java.vm.name", "Dalvik");
    }

    private AppHost() {
    }

    public static synchronized ProxyServer proxy() throws IOException {
        if (proxy == null) {
            proxy = new ProxyServer(0);
            System.setProperty("binu.local.proxy", proxy.getUrl());
            piwik = new MockWebServer();
            piwik.setDispatcher(new Dispatcher() {
                @Override
                public MockResponse dispatch(RecordedRequest request) {
                    return new MockResponse();
                }
            });
            System.setProperty("binu.local.piwik", piwik.url("/piwik.php").toString());
        }
        return proxy;
    }

    /** The tracking server's hits, in the order they came. */
    public static RecordedRequest nextHit() throws InterruptedException {
        return piwik.takeRequest(20, TimeUnit.SECONDS);
    }

    /** Stops the proxy stand-in, as a dead proxy, until restartProxy. */
    public static void stopProxy() throws IOException {
        proxy.close();
    }

    public static void restartProxy() throws IOException {
        proxy = new ProxyServer(proxy.getPort());
    }

    /** Sets the active network: a connected one of the given type, or none for null. */
    public static void network(Integer type) {
        Context context = RuntimeEnvironment.getApplication();
        NetworkInfo info = type == null ? null : ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED);
        if (info != null) {
            ReflectionHelpers.setField(info, "mTypeName", type == ConnectivityManager.TYPE_WIFI ? "WIFI" : "MOBILE");
        }
        shadowOf(context.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(info);
    }

    /** Sends a broadcast to the app's receivers and lets them run. */
    public static void broadcast(Intent intent) {
        RuntimeEnvironment.getApplication().sendBroadcast(intent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Starts the launcher activity with LOCAL on Wi-Fi and waits for the web view. */
    public static ActivityController<MainActivity> start(String page) throws IOException {
        proxy();
        Context context = RuntimeEnvironment.getApplication();
        Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, "device-1");
        network(ConnectivityManager.TYPE_WIFI);
        // The system's sticky connectivity broadcast, which a new receiver gets at once
        context.sendStickyBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // Each start is a new process for the library: BinuProxy is built again
        ReflectionHelpers.setStaticField(BinuProxy.class, "instance", null);
        ReflectionHelpers.setStaticField(BinuProxy.class, "networkReceiver", null);
        Intent intent = new Intent(context, MainActivity.class)
                .putExtra(MainActivity.EXTRA_DEPLOYMENT, "LOCAL");
        if (page != null) {
            intent.setData(Uri.parse(page));
        }
        final ActivityController<MainActivity> controller =
                Robolectric.buildActivity(MainActivity.class, intent).setup();
        await(() -> controller.get().webView != null);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); // lays the web view out
        // Robolectric's WebView provider drops the frame that layout gives: set it as a device would
        View parent = (View) controller.get().webView.getParent();
        ReflectionHelpers.setField(controller.get().webView, "mRight", parent.getWidth());
        ReflectionHelpers.setField(controller.get().webView, "mBottom", parent.getHeight());
        ReflectionHelpers.setStaticField(Http.class, "connectivityManager",
                context.getSystemService(ConnectivityManager.class));
        return controller;
    }

    public static BinuWebView webView(ActivityController<MainActivity> controller) {
        return controller.get().webView;
    }

    /** Runs the main looper until the condition holds, for at most 20 s. */
    public static void await(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** The WebView's part: asks the view's client for the resource, as a GET with this Accept. */
    public static WebResourceResponse intercept(BinuWebView view, final String url, String accept) {
        final Map<String, String> headers = new HashMap<>();
        headers.put("Accept", accept);
        WebResourceRequest request = new WebResourceRequest() {
            @Override
            public Uri getUrl() {
                return Uri.parse(url);
            }

            @Override
            public boolean isForMainFrame() {
                return true;
            }

            @Override
            public boolean isRedirect() {
                return false;
            }

            @Override
            public boolean hasGesture() {
                return false;
            }

            @Override
            public String getMethod() {
                return "GET";
            }

            @Override
            public Map<String, String> getRequestHeaders() {
                return headers;
            }
        };
        return shadowOf(view).getWebViewClient().shouldInterceptRequest(view, request);
    }
}
