/*
 * Robolectric tests of the Help screen as Settings opens it from its menu. openFromSettings writes
 * theme, button colour and language into the default preferences, builds Settings, clicks its help
 * item and builds Help from the intent that click started. Each test then reads the last data the
 * shadow WebView was given with a base URL. It checks the page folder chosen by language, the
 * stylesheet link named from theme and colour, and that followed links and the back key stay
 * inside the WebView.
 */
package net.obdalin.timelog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.KeyEvent;

import net.obdalin.timelog.activation.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class HelpTest {

    /**
     * Page names checked in both help folders; every help/<name>.htm and help-de/<name>.htm must
     * be readable through readPageHtml and must name the chosen stylesheet.
     */
    private static final String[] SITES = {"index", "main", "settings", "statistics", "filter", "protocol", "export",
            "filemanager", "transfer", "add_edit", "select", "tags"};

    /** Help as the Settings screen opens it from its menu. */
    private static Help openFromSettings(String theme, String color, String language) {
        Context context = RuntimeEnvironment.getApplication();
        // commit writes synchronously, so the values are stored before Settings is built and reads
        // them.
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString("theme", theme).putString("button_color", color).putString("language", language).commit();
        Settings settings = Robolectric.buildActivity(Settings.class).setup().get();
        shadowOf(settings).clickMenuItem(R.id.item_help);
        // The intent from the menu click is passed to Help unchanged, so Help gets exactly the
        // extras Settings put there.
        Intent intent = shadowOf(settings).getNextStartedActivity();
        return Robolectric.buildActivity(Help.class, intent).setup().get();
    }

    @Test
    public void opensTheScreensPageWithTheStylesheetOfThemeAndColour() throws Exception {
        Help help = openFromSettings("dark", "red", "en");
        ShadowWebView.LoadDataWithBaseURL page = shadowOf(help.webView).getLastLoadDataWithBaseURL();
        // The page is loaded as data with the asset URL as base, so relative links such as the
        // stylesheet href resolve against the help folder.
        assertEquals("file:///android_asset/help/settings.htm", page.baseUrl);
        assertTrue(page.data, page.data.contains("href=\"style_dark_red.css\""));
        assertTrue(page.data, page.data.contains("<h1>Settings</h1>\n<p>"));
        // open throws IOException when no asset of that name exists, which fails the test; the
        // stream is closed straight away.
        help.getAssets().open("help/style_dark_red.css").close();
        // For dark and red this checks 12 pages in each of the two folders, 24 reads in all.
        for (String site : SITES)
            for (String folder : new String[] {"help", "help-de"})
                assertTrue(folder + "/" + site, help.readPageHtml("file:///android_asset/" + folder + "/" + site + ".htm").contains("style_dark_red.css"));
    }

    @Test
    public void germanLanguageOpensTheGermanPage() {
        Help help = openFromSettings("light", "blue", "de");
        ShadowWebView.LoadDataWithBaseURL page = shadowOf(help.webView).getLastLoadDataWithBaseURL();
        assertEquals("file:///android_asset/help-de/settings.htm", page.baseUrl);
        assertTrue(page.data, page.data.contains("<h1>Einstellungen</h1>"));
        // The German page links the stylesheet one folder up, from help, resolved against the
        // help-de base URL.
        assertTrue(page.data, page.data.contains("href=\"../help/style_light_blue.css\""));
    }

    @Test
    public void linkedPagesKeepTheStylesheetAndBackGoesBackFirst() {
        Help help = openFromSettings("light", "gray", "en");
        // Calling the client's shouldOverrideUrlLoading, as the WebView would for a link, must
        // make Help load the linked page itself as data with the stylesheet inserted again.
        shadowOf(help.webView).getWebViewClient().shouldOverrideUrlLoading(help.webView, "file:///android_asset/help/index.htm");
        ShadowWebView.LoadDataWithBaseURL page = shadowOf(help.webView).getLastLoadDataWithBaseURL();
        assertEquals("file:///android_asset/help/index.htm", page.baseUrl);
        assertTrue(page.data, page.data.contains("style_light_gray.css"));

        // Robolectric's WebView keeps no history of loaded data: the page history is set here
        shadowOf(help.webView).setCanGoBack(true);
        // With history present, back is consumed: true is returned, goBack runs once and Help does
        // not finish.
        assertTrue(help.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertEquals(1, shadowOf(help.webView).getGoBackInvocations());
        assertTrue(!help.isFinishing());
    }
}
