package unnamed;

import android.webkit.WebView;
import android.webkit.WebViewClient;

import net.obdalin.timelog.Help;

/**
 * Links between help pages are read through Help, so that every page gets the stylesheet of the
 * theme in force; other links open in the browser.
 */
public final class HelpWebViewClient extends WebViewClient {

	public final Help help;

	public HelpWebViewClient(Help help) {
		this.help = help;
	}

	@Override
	public final boolean shouldOverrideUrlLoading(WebView view, String url) {
		if (url.startsWith("file:///android_asset/"))
			view.loadDataWithBaseURL(url, help.readPageHtml(url), "text/html", "UTF-8", url);
		else
			AppUtils.openUrl(help, url);
		return true;
	}
}
