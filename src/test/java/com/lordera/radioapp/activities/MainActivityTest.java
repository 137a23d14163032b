/*
 * Robolectric tests of the launcher and BinuProxy setup. Each test begins with AppHost.start,
 * which resets BinuProxy's static instance and receiver, points LOCAL at the local ProxyServer and
 * waits until MainActivity's onSuccess has built the web view. The tests then check state that
 * BinuProxy and Http keep in statics, calling BinuProxy.getInstance directly where a case needs
 * it.
 */
package com.lordera.radioapp.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.ConnectivityManager;

import java.util.HashMap;
import java.util.Map;

import nu.bi.binuproxy.BinuProxy;
import nu.bi.binuproxy.Deployment;
import nu.bi.binuproxy.ProxySettings;
import nu.bi.binuproxy.http.Http;
import nu.bi.binuproxy.session.SessionManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void launcherInitialisesTheProxyAndLoadsTheStartPage() throws Exception {
        MainActivity activity = AppHost.start("http://radio.service.example/live").get();
        // start has already waited for webView, which MainActivity sets only in onSuccess, so
        // these flags are read after initialisation; device-1 is the ANDROID_ID that start wrote.
        assertTrue(BinuProxy.isInitialised);
        assertTrue(Http.isInitialized());
        assertEquals("device-1", SessionManager.getDeviceId());
        assertEquals(1001, BinuProxy.getBinuAppId());
        // The page given to start becomes the intent's data, which onSuccess loads in preference
        // to R.string.start_page.
        assertEquals("http://radio.service.example/live",
                org.robolectric.Shadows.shadowOf(activity.webView).getLastLoadedUrl());
    }

    @Test
    public void deprecatedFormWritesIdAndTokenAndASecondCallAnswersAtOnce() throws Exception {
        MainActivity activity = AppHost.start(null).get();
        Map<String, String> extras = new HashMap<>();
        extras.put(ProxySettings.BINU_KEY_APP_ID, "1");
        extras.put(ProxySettings.BINU_KEY_TOKEN, "old");
        ProxySettings settings = new ProxySettings(Deployment.LOCAL, extras);
        AppHost.InitListener first = new AppHost.InitListener();
        BinuProxy.getInstance(activity, 1002, "token-2", settings, first);
        // The deprecated overload writes the id, as a string, and the token into the same map the
        // settings were built from, so the caller's map shows 1002 and token-2.
        assertEquals("1002", extras.get(ProxySettings.BINU_KEY_APP_ID));
        assertEquals("token-2", extras.get(ProxySettings.BINU_KEY_TOKEN));
        AppHost.await(() -> first.successes == 1);

        AppHost.InitListener second = new AppHost.InitListener();
        BinuProxy.getInstance(activity, settings, second);
        // The proxy is initialised by now, so this call reports success before it returns, with no
        // await.
        assertEquals(1, second.successes);
        assertEquals(0, first.failures + second.failures);
    }

    @Test
    public void aFailedInitIsReportedAndTheNextCallTriesAgain() throws Exception {
        MainActivity activity = AppHost.start(null).get();
        ProxySettings settings = BinuProxy.getSettings();
        String proxy = settings.mDeployment.mProxy;
        // An unusable proxy entry makes initialisation fail; clearing the cached Retrofit and the
        // instance makes the next getInstance build both again.
        ReflectionHelpers.setField(settings.mDeployment, "mProxy", "no proxy"); // a malformed entry
        ReflectionHelpers.setStaticField(Http.class, "retrofit", null);
        ReflectionHelpers.setStaticField(BinuProxy.class, "instance", null);
        AppHost.InitListener listener = new AppHost.InitListener();
        try {
            BinuProxy.getInstance(activity, settings, listener);
            AppHost.await(() -> listener.failures == 1);
        } finally {
            // Restored in finally, so the retry below and later users of these settings get the
            // working entry.
            ReflectionHelpers.setField(settings.mDeployment, "mProxy", proxy);
        }
        BinuProxy.getInstance(activity, settings, listener);
        AppHost.await(() -> listener.successes == 1);
        assertTrue(Http.isInitialized());
    }

    @Test
    public void aRecreatedActivityStillHearsNetworkChanges() throws Exception {
        ActivityController<MainActivity> first = AppHost.start(null);
        first.pause().stop().destroy(); // as on rotation
        // Unlike start, this does not reset the static networkReceiver, so the receiver registered
        // for the first activity must still hear the broadcast after that activity is destroyed.
        ActivityController<MainActivity> second = Robolectric.buildActivity(MainActivity.class, first.getIntent()).setup();
        AppHost.await(() -> second.get().webView != null);
        AppHost.network(null);
        AppHost.broadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        assertEquals(BinuProxy.NetStatus.OFFLINE, BinuProxy.NET_STATUS);
    }
}
