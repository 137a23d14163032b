/*
 * Gives page JavaScript a resize call that sets the view's height from a density-independent
 * value, posting the change to the view's thread because bridge calls arrive off the UI thread;
 * showAd does nothing.
 */
package nu.bi.binuproxy;

import android.content.Context;
import android.webkit.JavascriptInterface;
import android.widget.FrameLayout;

// JavaScript interface for resizing the web view
final class WebViewBridge {

    BinuWebView webView;
    Context context;

    WebViewBridge(BinuWebView webView, Context context) {
        this.webView = webView;
        this.context = context;
    }

    @JavascriptInterface
    public final void resize(final float scale) {
        webView.post(new Runnable() {
            @Override
            public void run() {
                // Width stays match-parent; height is rounded to the nearest pixel, e.g. 100 at
                // density 2.5 gives (int) 250.5 = 250.
                webView.setLayoutParams(new FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.MATCH_PARENT,
                        (int) (scale * context.getResources().getDisplayMetrics().density + 0.5f)
                ));
            }
        });
    }

    @JavascriptInterface
    public final void showAd() {

    }
}
