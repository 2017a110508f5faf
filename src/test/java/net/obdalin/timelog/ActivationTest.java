/*
 * Robolectric tests of activation and updates, run against a LicenceService started fresh for each
 * test on a temporary builds directory. The helpers open Main's info dialog, ask for an update
 * offer and wait for the service thread's reply. They wait by sleeping and running the main looper
 * until a condition holds. The tests cover the update check with and without a newer build, and
 * downloading and handing the build to an installer. They also cover the missing install
 * permission path, a refused activation key and the locked features offered to an unactivated app.
 */
package net.obdalin.timelog;

import static net.obdalin.timelog.MainTest.getString;
import static net.obdalin.timelog.MainTest.idle;
import static net.obdalin.timelog.MainTest.latest;
import static net.obdalin.timelog.MainTest.message;
import static net.obdalin.timelog.MainTest.positive;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.provider.Settings;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.net.BindException;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import net.obdalin.timelog.activation.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import unnamed.AppUtils;
import unnamed.LicenceService;
import unnamed.SecurePreferences;

@RunWith(RobolectricTestRunner.class)
public class ActivationTest {

    /**
     * Directory the service serves builds from; tests write APK files into it to make a newer
     * version available.
     */
    File builds;
    LicenceService service;

    @Before
    public void startService() throws Exception {
        // A new temporary directory per test, so builds written by one test are not seen by the
        // next.
        builds = Files.createTempDirectory("builds").toFile();
        // The port is R.string.url_service's; another run on this machine may hold it for a while.
        for (int i = 0; service == null; i++) {
            try {
                service = LicenceService.start(LicenceService.DEFAULT_PORT, builds);
            } catch (BindException e) {
                if (i == 120) throw e;
                Thread.sleep(500);
            }
        }
    }

    @After
    public void stopService() {
        // Stopping releases the port, so the next test's start can bind it.
        service.stop();
    }

    /** Runs the main looper until the reply of the service thread has arrived. */
    static void await(BooleanSupplier done) throws InterruptedException {
        // At most 400 rounds of 50 ms, about 20 seconds; each round runs the main looper so
        // replies posted from the service thread get handled.
        for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            idle();
        }
        // On timeout, the latest toast in the message shows what the app reported instead.
        assertTrue("last toast: " + ShadowToast.getTextOfLatestToast(), done.getAsBoolean());
    }

    static void awaitToast(int id) throws InterruptedException {
        // Done once the latest toast's text equals the string resource with that id.
        await(() -> getString(id).equals(ShadowToast.getTextOfLatestToast()));
    }

    static AlertDialog infoDialog(Main main) {
        shadowOf(main).clickMenuItem(R.id.item_info);
        return latest();
    }

    /** Checks for updates from the info dialog and returns the update dialog offered. */
    static AlertDialog offer(Main main) throws InterruptedException {
        AlertDialog info = infoDialog(main);
        info.findViewById(R.id.button_check_updates).performClick();
        // The reply counts as arrived once some dialog other than the info dialog is the latest
        // one.
        await(() -> latest() != info);
        return latest();
    }

    static boolean activated() {
        // Reads the flag from the SecurePreferences.FILE preferences and counts a missing value as
        // not activated.
        return MainTest.app().getSharedPreferences(SecurePreferences.FILE, Context.MODE_PRIVATE).getBoolean("activation_status", false);
    }

    @Test
    public void checkUpdatesWithNoNewerBuildSaysUpToDate() throws Exception {
        Main main = MainTest.startChosen();
        infoDialog(main).findViewById(R.id.button_check_updates).performClick();
        awaitToast(R.string.toast_no_update);
        // a newer version without its date line offers nothing
        ShadowToast.reset();
        // The reply is handed straight to the handler without the service. Because the toasts were
        // just reset, the toast checked next can only come from this call.
        AppUtils.handleActivationResult(main, "check\n9.2\n1000", null, true);
        assertEquals(getString(R.string.toast_no_update), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aBuildOfTheInstalledVersionIsNoUpdate() throws Exception {
        // A build named after the installed version, with 1000 zero bytes, must not count as
        // newer.
        Files.write(new File(builds, "timelog-" + getString(R.string.activity_version) + ".0.apk").toPath(), new byte[1000]);
        Main main = MainTest.startChosen();
        infoDialog(main).findViewById(R.id.button_check_updates).performClick();
        awaitToast(R.string.toast_no_update);
    }

    @Test
    public void infoButtonsOpenTheBrowserOrSayThereIsNoNetwork() {
        Main main = MainTest.startChosen();
        MainTest.drain(main);
        AlertDialog info = infoDialog(main);
        info.findViewById(R.id.button_website).performClick();
        assertEquals(getString(R.string.website_url), shadowOf(main).getNextStartedActivity().getDataString());
        // With no active network the privacy policy button only toasts the internet error instead
        // of starting an activity.
        shadowOf(main.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        info.findViewById(R.id.button_privacy_policy).performClick();
        assertEquals(getString(R.string.toast_internet_error), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aNewerBuildIsOfferedDownloadedAndHandedToTheInstaller() throws Exception {
        // 300,000 bytes divided by 1,048,576 is about 0.286, which the offer shows as 0.29 MB.
        Files.write(new File(builds, "timelog-9.2.apk").toPath(), new byte[300_000]);
        Main main = MainTest.startChosen();
        AlertDialog update = offer(main);
        String message = message(update);
        assertTrue(message, message.contains("9.2") && message.contains("0.29 MB"));

        shadowOf(main.getPackageManager()).setCanRequestPackageInstalls(true);
        ComponentName installer = new ComponentName("test.installer", "test.installer.Install");
        shadowOf(main.getPackageManager()).addActivityIfNotPresent(installer);
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addDataType("application/vnd.android.package-archive");
        filter.addDataScheme("content");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(main.getPackageManager()).addIntentFilterForActivity(installer, filter);
        MainTest.drain(main);
        positive(update);
        // The download runs off the main thread; waits until an activity start has been recorded.
        await(() -> shadowOf(main).peekNextStartedActivity() != null);
        Intent install = shadowOf(main).getNextStartedActivity();
        assertEquals("application/vnd.android.package-archive", install.getType());
        // The whole build must have been written to update.apk in the cache directory.
        assertEquals(300_000, new File(main.getCacheDir(), "update.apk").length());
        boolean progressShown = false;
        // A progress dialog must have been shown during the download and closed by the time the
        // installer starts.
        for (Dialog d : ShadowDialog.getShownDialogs())
            progressShown |= d instanceof ProgressDialog && !d.isShowing();
        assertTrue(progressShown);
    }

    @Test
    public void withoutInstallPermissionTheUpdateOffersTheSettingsPage() throws Exception {
        // Install permission is not granted here, so accepting the offer leads to the unknown
        // sources dialog instead of the installer.
        Files.write(new File(builds, "timelog-9.2.apk").toPath(), new byte[1000]);
        Main main = MainTest.startChosen();
        positive(offer(main));
        AlertDialog unknownSources = latest();
        assertEquals(getString(R.string.message_unknown_sources), message(unknownSources));
        MainTest.drain(main);
        positive(unknownSources);
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, shadowOf(main).getNextStartedActivity().getAction());
    }

    @Test
    public void theServiceRefusesAKeyAndTheAppStaysUnactivated() throws Exception {
        Main main = MainTest.startChosen();
        // The info dialog's negative button leads to the activation dialog.
        infoDialog(main).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        AlertDialog activation = latest();
        assertEquals(getString(R.string.dialog_activation), shadowOf(activation).getTitle().toString());
        EditText key = activation.findViewById(R.id.edittext_edit);
        CheckBox privacy = activation.findViewById(R.id.checkbox_privacy_policy);

        key.setText("ABCD-1234-EFGH");
        // With the privacy box unchecked, the error lands on the privacy text even though a key is
        // entered.
        positive(activation);
        assertNotNull(((TextView) activation.findViewById(R.id.textview_privacy_policy)).getError());
        privacy.setChecked(true);
        key.setText("");
        // Once privacy is accepted, an empty key is refused with a toast before anything is sent.
        positive(activation);
        assertEquals(getString(R.string.toast_code_empty), ShadowToast.getTextOfLatestToast());

        key.setText("ABCD-1234-EFGH");
        // This key goes to the service, which refuses it; the dialog stays open and the flag stays
        // false.
        positive(activation);
        awaitToast(R.string.toast_key_invalid);
        assertTrue(activation.isShowing());
        assertFalse(activated());
    }

    @Test
    public void theBuyProImageOpensTheLockedDialogAndImportExportStayLocked() throws Exception {
        Main main = MainTest.startChosen();
        ViewGroup layout = main.findViewById(R.id.linearlayout_main);
        // The buy-pro image is the last child of the main layout.
        ImageView buyPro = (ImageView) layout.getChildAt(layout.getChildCount() - 1);
        buyPro.performClick();
        AlertDialog locked = latest();
        assertEquals(getString(R.string.message_promotion), message(locked));
        // Activate closes the locked dialog and opens the activation dialog in its place.
        locked.findViewById(R.id.button_activate).performClick();
        assertFalse(locked.isShowing());
        assertEquals(getString(R.string.dialog_activation), shadowOf(latest()).getTitle().toString());

        main.findViewById(R.id.button_protocol).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        // Protocol is built from the intent Main recorded, since Robolectric does not start that
        // activity itself.
        Protocol protocol = Robolectric.buildActivity(Protocol.class, intent).setup().get();
        // Export on an unactivated app shows the import/export message instead of exporting.
        shadowOf(protocol).clickMenuItem(R.id.item_export);
        assertEquals(getString(R.string.message_import_export), message(latest()));
        assertFalse(activated());
    }
}
