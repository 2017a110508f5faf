package net.obdalin.timelog;

import android.app.Activity;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.util.Locale;

import net.obdalin.timelog.activation.R;

import unnamed.HelpWebViewClient;
import unnamed.ActivityBase;
import unnamed.AppUtils;

public class Help extends ActivityBase {

	public static final int DEFAULT_MODE = Activity.MODE_PRIVATE;
	public WebView webView;
	public boolean darkTheme;
	public String buttonColor;

	@Override
	public final void onConfigurationChanged(final Configuration newConfig) {
		AppUtils.applyLanguage(this);
		super.onConfigurationChanged(newConfig);
	}

	@Override
	public final void onCreate(final Bundle savedInstanceState) {
		// Set theme and language
		darkTheme = AppUtils.applyTheme(this);
		AppUtils.applyLanguage(this);
		// Show the content
		super.onCreate(savedInstanceState);
		setContentView(R.layout.help);
		setTitle(R.string.activity_help);
		// Enable the go back navigation
		if (getSupportActionBar() != null)
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		// Get the language and the button color
		final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
		final String language = AppUtils.getStringPref(this, preferences, "language", -1);
		buttonColor = AppUtils.getStringPref(this, preferences, "button_color", R.string.default_button_color);

		// Setup the webview
		webView = findViewById(R.id.webview);
		// A fully transparent background lets the activity's theme show through.
		webView.setBackgroundColor(Color.TRANSPARENT);
		webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
		webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		webView.setWebViewClient(new HelpWebViewClient(this));
		webView.requestFocus();

		// Set the requested page
		final String locale = language.isEmpty() ? Locale.getDefault().toString() : language;
		String page = getIntent().getStringExtra("site");
		if (page == null || page.isEmpty())
			page = "index";
		final String site = "file:///android_asset/help" + (locale.startsWith("de") ? "-de" : "") + "/" + page + ".htm";
		// The base URL is the page's own asset path, so relative links and stylesheets resolve
		// inside the help folder.
		webView.loadDataWithBaseURL(site, readPageHtml(site), "text/html", "UTF-8", null);
	}

	/**
	 * Is called when a key is pressed
	 */
	@Override
	public final boolean onKeyDown(final int keyCode, final KeyEvent event) {
		// Catch the back button
		if (keyCode == KeyEvent.KEYCODE_BACK && webView.canGoBack()) {
			webView.goBack();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Is called when an option menu item is clicked
	 */
	@Override
	public final boolean onOptionsItemSelected(final MenuItem item) {
		// Go back on the home button
		if (item.getItemId() == android.R.id.home)
			finish();
		return true;
	}

	/**
	 * Read page and adapt the stylesheet
	 * 
	 * @param file File path
	 * @return Page as HTML content
	 */
	public final String readPageHtml(final String file) {
		final StringBuilder buffer = new StringBuilder();
		try {
			final BufferedReader reader = new BufferedReader(new InputStreamReader(getAssets().open(file.substring(22)), Charset.forName("UTF-8")));
			String line = null;
			while ((line = reader.readLine()) != null) {
				if (line.contains("style.css"))
					line = line.replace("style.css", "style_" + (darkTheme ? "dark" : "light") + "_" + buttonColor + ".css");
				// readLine strips line terminators; each line ends with one again, so words on
				// either side of a line break stay apart.
				buffer.append(line).append('\n');
			}
			reader.close();
		} catch (final Exception e) {
		}
		return buffer.toString();
	}

}
