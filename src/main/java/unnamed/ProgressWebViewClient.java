package unnamed;

import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

/**
 * Shows the file manager's WebView in place of its progress bar once the page is loaded.
 */
public final class ProgressWebViewClient extends WebViewClient {

    public final ProgressBar progressBar;
    public final WebView webView;
    public final int mode;

    public ProgressWebViewClient(ProgressBar progressBar, WebView webView, int mode) {
        this.progressBar = progressBar;
        this.webView = webView;
        this.mode = mode;
    }

    @Override
    public final void onPageFinished(WebView view, String url) {
        progressBar.setVisibility(View.GONE);
        webView.setVisibility(View.VISIBLE);
    }
}
