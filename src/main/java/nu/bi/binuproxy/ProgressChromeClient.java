/*
 * Drives an optional progress bar from a WebView's load progress: the bar starts hidden, and each
 * callback sets its value and keeps it shown below 100 or hidden at 100 or more; with a null bar
 * every step is skipped.
 */
package nu.bi.binuproxy;

import android.support.annotation.Nullable;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.ProgressBar;

final class ProgressChromeClient extends WebChromeClient {

    private ProgressBar progressBar;

    ProgressChromeClient(@Nullable ProgressBar progressBar) {
        this.progressBar = progressBar;
        // Hidden until loading starts
        if (this.progressBar != null) {
            this.progressBar.setVisibility(View.GONE);
        }
    }

    @Override
    public final void onProgressChanged(WebView view, int newProgress) {
        if (progressBar != null) {
            if (newProgress < 100 && progressBar.getVisibility() == View.GONE) {
                progressBar.setVisibility(View.VISIBLE);
            }
            // The value is set before the final visibility, so a 100 update ends with the bar
            // gone.
            progressBar.setProgress(newProgress);
            // Hide when done
            progressBar.setVisibility(newProgress >= 100 ? View.GONE : View.VISIBLE);
        }
    }
}
