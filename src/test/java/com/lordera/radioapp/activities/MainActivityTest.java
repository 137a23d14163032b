package com.lordera.radioapp.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.HashMap;
import java.util.Map;

import nu.bi.binuproxy.BinuProxy;
import nu.bi.binuproxy.Deployment;
import nu.bi.binuproxy.ProxySettings;
import nu.bi.binuproxy.http.Http;
import nu.bi.binuproxy.session.SessionManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void launcherInitialisesTheProxyAndLoadsTheStartPage() throws Exception {
        MainActivity activity = AppHost.start("http://radio.service.example/live").get();
        assertTrue(BinuProxy.isInitialised);
        assertTrue(Http.isInitialized());
        assertEquals("device-1", SessionManager.getDeviceId());
        assertEquals(1001, BinuProxy.getBinuAppId());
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
        assertEquals("1002", extras.get(ProxySettings.BINU_KEY_APP_ID));
        assertEquals("token-2", extras.get(ProxySettings.BINU_KEY_TOKEN));
        AppHost.await(() -> first.successes == 1);

        AppHost.InitListener second = new AppHost.InitListener();
        BinuProxy.getInstance(activity, settings, second);
        assertEquals(1, second.successes);
        assertEquals(0, first.failures + second.failures);
    }
}
