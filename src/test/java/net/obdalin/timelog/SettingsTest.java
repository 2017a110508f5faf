/*
 * Drives the Settings screen under Robolectric the way a user would. Each test opens it through
 * Main's settings menu item, finds a preference row in its list by key, clicks the row and answers
 * the dialog that follows. It then checks the stored preference, the row's rendered text, the
 * database, or the result Settings returns. setUp inserts one archived client, one project and one
 * entry, so the row counts and the archived-selection case have data to act on, and every click
 * helper idles the main looper so dialog callbacks have run before the assertions.
 */
package net.obdalin.timelog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.util.Calendar;
import java.util.Locale;

import net.obdalin.timelog.activation.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import androidx.preference.Preference;
import unnamed.AppUtils;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    private Context context;
    /**
     * The app's named store: the tests keep Main's client selection, the recording start ("start")
     * and the PDF title here.
     */
    private SharedPreferences prefs;
    /**
     * Default shared preferences, where choices made in the list (date separator, theme,
     * showarchive and so on) are stored.
     */
    private SharedPreferences defaults;

    @Before
    public void setUp() {
        // Mounted external storage lets the backup test write its file under the external storage
        // directory.
        LaunchTest.mountStorage();
        context = RuntimeEnvironment.getApplication();
        prefs = context.getSharedPreferences("prefs", Context.MODE_PRIVATE);
        defaults = PreferenceManager.getDefaultSharedPreferences(context);
        // The inserts below need the app database's tables, so the database is set up first; the
        // Settings activity is only built, not created, and serves as a Context.
        AppUtils.initDatabase(Robolectric.buildActivity(Settings.class).get());
        // archive = 1 marks the client as archived, which the showarchive test relies on when it
        // clears a selection of client 1.
        sql("INSERT INTO Client (_id, client, archive) VALUES (1, 'Acme', 1)");
        sql("INSERT INTO Project (_id, project, client, rate, archive) VALUES (1, 'Web', 1, '50', 0)");
        // One minute of time (1000 to 61000 ms) with activity -1, the Activity id the reset test
        // expects to survive.
        sql("INSERT INTO Data (client, project, activity, start, 'end', tags) VALUES (1, 1, -1, 1000, 61000, '')");
    }

    private void sql(String statement) {
        // Each call opens and closes its own handle through try-with-resources, so no handle stays
        // open between statements.
        try (SQLiteDatabase db = context.openOrCreateDatabase("MPS-TimeLog", Context.MODE_PRIVATE, null)) {
            db.execSQL(statement);
        }
    }

    /**
     * table is pasted into the query as is, so a caller can pass a filter too, e.g. "Activity
     * WHERE _id = -1" counts only that row.
     */
    private int count(String table) {
        try (SQLiteDatabase db = context.openOrCreateDatabase("MPS-TimeLog", Context.MODE_PRIVATE, null);
             Cursor cursor = db.rawQuery("SELECT COUNT(*) FROM " + table, null)) {
            cursor.moveToFirst();
            return cursor.getInt(0);
        }
    }

    /** Settings as Main opens it from its menu: request 5. */
    private static Settings open() {
        Main main = Robolectric.buildActivity(Main.class).setup().get();
        shadowOf(main).clickMenuItem(R.id.item_settings);
        // Main may start other activities for result before Settings; entries with no explicit
        // component are skipped until the one naming a class appears.
        ShadowActivity.IntentForResult request;
        do
            request = shadowOf(main).getNextStartedActivityForResult();
        while (request.intent.getComponent() == null);
        assertEquals(Settings.class.getName(), request.intent.getComponent().getClassName());
        assertEquals(5, request.requestCode);
        // Main's own starts (the permission request) are not the screen's
        while (shadowOf(main).getNextStartedActivity() != null);
        // Building Settings from Main's own intent gives it exactly the extras Main sent.
        return Robolectric.buildActivity(Settings.class, request.intent).setup().get();
    }

    private static ListView list(Settings settings) {
        // The preferences render into a ListView that is the first child of the settings
        // container.
        return (ListView) ((ViewGroup) settings.findViewById(R.id.settings)).getChildAt(0);
    }

    /**
     * Linear search over the adapter's Preference items by their key field; a missing key fails
     * the test with that key as the message.
     */
    private static int position(ListView list, String key) {
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            if (key.equals(((Preference) list.getAdapter().getItem(i)).key))
                return i;
        throw new AssertionError(key);
    }

    /**
     * Renders a fresh view for the row and flattens it, e.g. "Show archived|List archived clients
     * and projects too|[ ]" for a title, a summary and an unchecked box.
     */
    private static String row(ListView list, String key) {
        StringBuilder text = new StringBuilder();
        collect(list.getAdapter().getView(position(list, key), null, list), text);
        return text.toString();
    }

    private static void collect(View view, StringBuilder text) {
        // CheckBox is tested before TextView because a CheckBox is itself a TextView; it adds only
        // its state, with no '|' after it.
        if (view instanceof CheckBox)
            text.append(((CheckBox) view).isChecked() ? "[x]" : "[ ]");
        else if (view instanceof TextView)
            text.append(((TextView) view).getText()).append('|');
        else if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                collect(((ViewGroup) view).getChildAt(i), text);
    }

    private static void click(ListView list, String key) {
        int position = position(list, key);
        // The row's position is passed as both position and id; the idle then runs whatever the
        // click posted, such as showing a dialog.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void choose(int item) {
        // Clicks list entry item (0-based) in the most recent dialog.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void confirm() {
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void listShowsEverySettingAndAChoiceIsStoredWithItsSummary() {
        ListView list = list(open());
        // The count includes every row the adapter holds, so adding or removing a setting changes
        // it.
        assertEquals(19, list.getAdapter().getCount());
        // The date row's summary shows a sample date in the current year, so the expected text is
        // built from the clock.
        String year = String.valueOf(Calendar.getInstance().get(Calendar.YEAR));
        assertEquals("Date format|31.12." + year + "|", row(list, "date"));
        assertEquals("Duration format|Hours and minutes (1:30)|", row(list, "duration"));
        assertEquals("Show archived|List archived clients and projects too|[ ]", row(list, "showarchive"));

        click(list, "dateseparator");
        // The second choice is expected to store "/" and to appear as the row's summary.
        choose(1);
        assertEquals("/", defaults.getString("dateseparator", ""));
        assertEquals("Date separator|/|", row(list, "dateseparator"));
        // getDateFormat builds its pattern from the stored separator, giving dd/MM/yyyy after the
        // change.
        assertEquals("dd/MM/yyyy", AppUtils.getDateFormat(Robolectric.buildActivity(Settings.class).get()));
    }

    @Test
    public void themeColourAndLanguageRestartSettingsForMain() {
        // Each pair is a preference key and the value the chosen item is expected to store; for
        // language the third entry (index 2) is picked.
        String[][] changes = {{"theme", "dark"}, {"button_color", "red"}, {"language", "de"}};
        for (String[] change : changes) {
            Settings settings = open();
            click(list(settings), change[0]);
            choose(change[0].equals("language") ? 2 : 1);
            assertEquals(change[1], defaults.getString(change[0], ""));
            // Each of these choices is expected to finish Settings with RESULT_OK, no result data,
            // and a new start of Settings itself.
            assertTrue(settings.isFinishing());
            assertEquals(Activity.RESULT_OK, shadowOf(settings).getResultCode());
            assertNull(shadowOf(settings).getResultIntent());
            assertEquals(Settings.class.getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
        }
    }

    @Test
    public void showarchiveClearsAnArchivedSelectionAndIsRefusedWhileRecording() {
        // Client 1 is archived and selected, and a non-empty start means a recording is running,
        // so turning showarchive on must be refused with a toast and nothing stored.
        prefs.edit().putString("client_id", "1").putString("client_text", "Acme").putString("start", "5").commit();
        ListView list = list(open());
        click(list, "showarchive");
        assertEquals(context.getString(R.string.toast_showarchive_blocked), ShadowToast.getTextOfLatestToast());
        assertFalse(defaults.getBoolean("showarchive", false));

        // With start empty the toggle is allowed, and turning it on clears the archived client
        // from Main's selection.
        prefs.edit().putString("start", "").commit();
        click(list, "showarchive");
        assertTrue(defaults.getBoolean("showarchive", false));
        assertTrue(row(list, "showarchive").endsWith("[x]"));
        assertEquals("", prefs.getString("client_id", null));
    }

    @Test
    public void pdftitleIsKeptForTheExport() {
        ListView list = list(open());
        click(list, "pdftitle");
        // The input dialog's EditText is found by walking its window's views, and it is expected
        // to start with the default export title.
        EditText field = editText(ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView());
        assertEquals(context.getString(R.string.export_title), field.getText().toString());
        field.setText("Hours of May");
        confirm();
        assertEquals("Hours of May", prefs.getString("pdftitle", null));
        // The summary shows the title in quotes.
        assertEquals("PDF title|\"Hours of May\"|", row(list, "pdftitle"));
    }

    private static EditText editText(View view) {
        // Depth-first search that returns the first EditText found, or null when there is none.
        if (view instanceof EditText)
            return (EditText) view;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                EditText found = editText(((ViewGroup) view).getChildAt(i));
                if (found != null)
                    return found;
            }
        return null;
    }

    @Test
    public void backupThenRestoreBringsBackADeletedEntry() {
        Settings settings = open();
        ListView list = list(settings);
        click(list, "backup");
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        // The dialog proposes a file name, which decides where the backup is written.
        String name = ((EditText) dialog.findViewById(R.id.edittext_edit)).getText().toString();
        ((CheckBox) dialog.findViewById(R.id.checkbox_send)).setChecked(true);
        confirm();
        File backup = new File(Environment.getExternalStorageDirectory(), "MPS-TimeLog/Backup/" + name + ".backup");
        assertTrue(backup.getPath(), backup.exists());
        assertEquals(context.getString(R.string.toast_backup_successful), ShadowToast.getTextOfLatestToast());
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(settings).getNextStartedActivity().getAction());

        // Emptying Data gives the restore something to bring back.
        sql("DELETE FROM Data");
        click(list, "restore");
        ShadowActivity.IntentForResult picker = shadowOf(settings).getNextStartedActivityForResult();
        assertEquals(Filemanager.class.getName(), picker.intent.getComponent().getClassName());
        // The picker is Filemanager, opened at the backup folder through its file_path extra.
        assertEquals(backup.getParent(), picker.intent.getStringExtra("file_path"));
        // Simulates picking the backup file; Settings then asks for confirmation before restoring.
        shadowOf(settings).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().putExtra("file_path", backup.getPath()));
        confirm();
        assertEquals(1, count("Data"));
        assertEquals(context.getString(R.string.toast_restored_successful), ShadowToast.getTextOfLatestToast());
        // A restore leaves a result intent with a reset extra, unlike the theme changes above,
        // which return none.
        assertTrue(shadowOf(settings).getResultIntent().hasExtra("reset"));
    }

    @Test
    public void backupNameDropsTheDotsAndSpacesOfA12HourTime() {
        // "false" selects a 12-hour clock, and the Canadian locale's day-period markers are what
        // may bring dots or spaces into the time part of the name.
        defaults.edit().putString("time", "false").commit();
        Locale locale = Locale.getDefault();
        Locale.setDefault(Locale.CANADA);
        try {
            click(list(open()), "backup");
            String name = ((EditText) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.edittext_edit)).getText().toString();
            // Expected shape: digits for date and time joined by '-' and '_', then at least one
            // trailing character that is neither '.' nor a space.
            assertTrue(name, name.matches("\\d{4}-\\d\\d-\\d\\d_\\d\\d-\\d\\d[^. ]+"));
        } finally {
            // Restoring the default locale keeps later tests in the same JVM unaffected.
            Locale.setDefault(locale);
        }
    }

    @Test
    public void resetDeletesTheDataAndClearsMainsSelection() {
        // A selection of client 1 and project 1 that the reset is expected to clear.
        prefs.edit().putString("client_id", "1").putString("project_id", "1").commit();
        Settings settings = open();
        click(list(settings), "reset");
        confirm();
        assertEquals(0, count("Data"));
        assertEquals(0, count("Client"));
        // Reset empties Data and Client but keeps the Activity row with id -1.
        assertEquals(1, count("Activity WHERE _id = -1"));
        assertEquals("", prefs.getString("client_id", null));
        assertEquals(Activity.RESULT_OK, shadowOf(settings).getResultCode());
        assertTrue(shadowOf(settings).getResultIntent().hasExtra("reset"));
    }

    @Test
    public void resetAndRestoreAreRefusedWhileRecording() {
        // A non-empty start marks a running recording; reset and restore must both be refused
        // while it lasts.
        prefs.edit().putString("start", "5").commit();
        Settings settings = open();
        click(list(settings), "reset");
        assertEquals(context.getString(R.string.toast_reset_blocked), ShadowToast.getTextOfLatestToast());
        click(list(settings), "restore");
        assertEquals(context.getString(R.string.toast_restore_blocked), ShadowToast.getTextOfLatestToast());
        // No file picker was started, and the single Data row from setUp is still there.
        assertNull(shadowOf(settings).getNextStartedActivity());
        assertEquals(1, count("Data"));
    }

    @Test
    public void helpOpensTheSettingsPageAndUpCloses() {
        Settings settings = open();
        shadowOf(settings).clickMenuItem(R.id.item_help);
        Intent help = shadowOf(settings).getNextStartedActivity();
        assertEquals(Help.class.getName(), help.getComponent().getClassName());
        // Help receives "settings" as its site extra.
        assertEquals("settings", help.getStringExtra("site"));
        // The home (up) button finishes Settings.
        shadowOf(settings).clickMenuItem(android.R.id.home);
        assertTrue(settings.isFinishing());
    }
}
