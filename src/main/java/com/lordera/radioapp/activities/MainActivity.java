package com.lordera.radioapp.activities;

import android.app.Activity;
import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import com.lordera.radioapp.R;
import com.lordera.radioapp.utilities.LoggingManager;

import java.util.HashMap;
import java.util.Map;

import nu.bi.binuproxy.BinuProxy;
import nu.bi.binuproxy.BinuWebView;
import nu.bi.binuproxy.Deployment;
import nu.bi.binuproxy.ProxySettings;

/**
 * Launcher: starts BinuProxy and, once it has initialised, shows a BinuWebView with the start
 * page. The deployment is PRODUCTION unless the launching intent names another in its
 * "deployment" extra; the start page is the intent's data URL, else R.string.start_page.
 */
public class MainActivity extends Activity {
    public static final String EXTRA_DEPLOYMENT = "deployment";

    BinuWebView webView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final FrameLayout content = new FrameLayout(this);
        final ProgressBar progressBar = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
        setContentView(content);

        String deployment = getIntent().getStringExtra(EXTRA_DEPLOYMENT);
        Map<String, String> extras = new HashMap<>();
        extras.put(ProxySettings.BINU_KEY_APP_ID, getString(R.string.binu_app_id));
        extras.put(ProxySettings.BINU_KEY_TOKEN, getString(R.string.binu_token));
        ProxySettings settings = new ProxySettings(
                deployment == null ? Deployment.PRODUCTION : Deployment.valueOf(deployment), extras);

        BinuProxy.getInstance(this, settings, new BinuProxy.OnInitFinishedListener() {
            @Override
            public void onSuccess() {
                // The web view's user agent reads the app id and device id, set by now
                webView = new BinuWebView(MainActivity.this);
                webView.setProgressBar(progressBar);
                content.addView(webView);
                content.addView(progressBar, new FrameLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                String page = getIntent().getDataString();
                webView.loadUrl(page != null ? page : getString(R.string.start_page));
            }

            @Override
            public void onFailure() {
                LoggingManager.getInstance().log("BinuProxy initialisation failed");
            }
        });
    }
}
