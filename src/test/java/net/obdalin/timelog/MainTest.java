/*
 * Robolectric tests of Main, the screen that records time. They cover choosing client, project and
 * activity through Select; starting, pausing, continuing and stopping a record; short segments;
 * the start-time picker; tags and notes; the settings result; the back and menu keys; the storage
 * permission; and the file manager. State is shared through the "prefs" preferences file, which
 * holds the choice and the running record's "start". Saved segments are rows of the Data table in
 * the "MPS-TimeLog" database, and notification 0 shows a running or paused record. The static
 * helpers build Main, read rows and shift the stored start, so tests can check a stop without
 * waiting.
 */
package net.obdalin.timelog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;

import java.io.File;
import java.time.Duration;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.List;

import net.obdalin.timelog.activation.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainTest {

    static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    static ActivityController<Main> start() {
        LaunchTest.mountStorage();
        // The class is set directly here, unlike LaunchTest.launch, which resolves the activity
        // through the manifest.
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClassName(app(), Main.class.getName());
        return Robolectric.buildActivity(Main.class, intent).setup();
    }

    /** Client 1, project 2 and activity 3 chosen, as Select leaves them in "prefs". */
    static Main startChosen() {
        // The choice is committed before start builds Main, so Main finds every level set and
        // enables start.
        app().getSharedPreferences("prefs", Context.MODE_PRIVATE).edit()
                .putString("client_id", "1").putString("client_text", "Acme")
                .putString("project_id", "2").putString("project_text", "Web")
                .putString("activity_id", "3").putString("activity_text", "Coding").commit();
        return start().get();
    }

    static String getString(int id) {
        return app().getString(id);
    }

    static void idle() {
        // Runs every task queued on the main looper now, such as dialog callbacks and posted
        // recreations.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Moves the running record's start back, so that a stop closes a segment of that length. */
    static void startedMinutesAgo(Main main, int minutes) {
        // "start" holds epoch milliseconds as a string; parseLong throws NumberFormatException
        // when no record runs and the value is empty.
        long start = Long.parseLong(main.prefs.getString("start", ""));
        // 60000L keeps the product in long; for 61 minutes the start moves back by 3,660,000 ms.
        main.prefs.edit().putString("start", String.valueOf(start - minutes * 60000L)).commit();
    }

    static List<String> rows() {
        List<String> rows = new ArrayList<>();
        // In SQLite, || gives NULL if any operand is NULL, so expected strings such as "1|2|3||"
        // also prove that empty tags and notes are stored as empty text.
        try (SQLiteDatabase db = app().openOrCreateDatabase("MPS-TimeLog", Context.MODE_PRIVATE, null);
             Cursor c = db.rawQuery("SELECT client||'|'||project||'|'||activity||'|'||tags||'|'||notes FROM Data ORDER BY _id", null)) {
            while (c.moveToNext()) rows.add(c.getString(0));
        }
        return rows;
    }

    /** Drops the activities started so far (the permission requests of onCreate). */
    static void drain(Activity activity) {
        while (shadowOf(activity).getNextStartedActivity() != null) ;
    }

    static Notification notification(int id) {
        // Returns null when no notification with that id is shown, as after a stop.
        return shadowOf(app().getSystemService(NotificationManager.class)).getNotification(id);
    }

    static AlertDialog latest() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    static String message(AlertDialog dialog) {
        return shadowOf(dialog).getMessage().toString();
    }

    static void positive(Dialog dialog) {
        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The click handler may queue work, which idle runs before the test checks the result.
        idle();
    }

    @Test
    public void choosingAClientOpensSelectAndUnsetLevelsDisableTheOnesBelow() {
        ActivityController<Main> controller = start();
        Main main = controller.get();
        // With nothing chosen, the client button shows the select text and every level below it,
        // plus start, is disabled.
        assertEquals(getString(R.string.button_select), main.clientButton.getText().toString());
        assertFalse(main.projectButton.isEnabled());
        assertFalse(main.activityButton.isEnabled());
        assertFalse(main.startButton.isEnabled());

        main.clientButton.performClick();
        ShadowActivity.IntentForResult select = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(Select.class.getName(), select.intent.getComponent().getClassName());
        // Client selection uses request code 1, and the first element of the "row" extra is "1".
        assertEquals(1, select.requestCode);
        assertEquals("1", select.intent.getStringArrayExtra("row")[0]);
        // Main is stopped first, the choice is written to "prefs" as Select leaves it, the result
        // arrives with no data, and Main is then restarted. The new label must therefore come from
        // the preferences, not from the result intent.
        controller.pause().stop();
        main.prefs.edit().putString("client_id", "1").putString("client_text", "Acme").commit();
        shadowOf(main).receiveResult(select.intent, Activity.RESULT_OK, null);
        controller.restart().start().resume();

        assertEquals("Acme", main.clientButton.getText().toString());
        assertEquals(getString(R.string.button_select), main.projectButton.getText().toString());
        assertTrue(main.projectButton.isEnabled());
        assertFalse(main.activityButton.isEnabled());
        assertFalse(main.startButton.isEnabled());
    }

    @Test
    public void startThenStopSavesOneRowWithTheChoice() {
        Main main = startChosen();
        assertTrue(main.startButton.isEnabled());
        main.startButton.performClick();
        assertEquals(getString(R.string.notification_ticker), notification(0).tickerText.toString());
        assertFalse(main.clientButton.isEnabled());
        assertFalse(main.projectButton.isEnabled());
        // The start is stored rounded to whole minutes, so the value modulo 60000 is 0.
        assertEquals(0, Long.parseLong(main.prefs.getString("start", "")) % 60000);

        // The clock is moved 61 min 1 s so the display refreshes, and the stored start moves back
        // 61 minutes, which gives 01 hours and 01 minutes.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(61).plusSeconds(1));
        startedMinutesAgo(main, 61);
        assertEquals("01:01", main.hoursView.getText() + ":" + main.minutesView.getText());
        main.stopButton.performClick();
        assertNull(notification(0));
        // The stop writes one row with ids 1, 2, 3, empty tags and notes, and resets "start" to an
        // empty string.
        assertEquals(List.of("1|2|3||"), rows());
        assertEquals("", main.prefs.getString("start", null));
        assertTrue(main.clientButton.isEnabled());
    }

    @Test
    public void pauseSavesTheWorkSegmentAndContinueSavesThePauseWithActivityMinus1() {
        Main main = startChosen();
        main.startButton.performClick();
        // Tags and notes are held as view tags on their buttons, and Main saves them from there.
        main.tagsButton.setTag("7");
        main.notesButton.setTag("note");
        startedMinutesAgo(main, 5);
        // Pause closes the 5-minute work segment as a row carrying tags "7" and the note.
        main.pauseButton.performClick();
        assertEquals(getString(R.string.textview_pause), main.statusText.getText().toString());
        assertEquals(getString(R.string.notification_ticker2), notification(0).tickerText.toString());
        assertEquals(List.of("1|2|3|7|note"), rows());

        startedMinutesAgo(main, 5);
        // Continue saves the 5-minute pause as a row with activity -1 and no tags or notes. The
        // buttons keep "7" and "note" for the next work segment.
        main.continueButton.performClick();
        assertEquals(getString(R.string.textview_record), main.statusText.getText().toString());
        assertEquals(getString(R.string.notification_ticker3), notification(0).tickerText.toString());
        assertEquals(List.of("1|2|3|7|note", "1|2|-1||"), rows());
        assertEquals("7", main.tagsButton.getTag());
        assertEquals("note", main.notesButton.getTag());
    }

    @Test
    public void aShortSegmentAsksAndYesSavesIt() {
        Main main = startChosen();
        main.startButton.performClick();
        // A stop right after start gives a segment Main treats as short: it asks first and writes
        // no row until Yes.
        main.stopButton.performClick();
        AlertDialog dialog = latest();
        assertEquals(getString(R.string.message_short_rec), message(dialog));
        assertEquals(List.of(), rows());
        positive(dialog);
        assertEquals(List.of("1|2|3||"), rows());
    }

    @Test
    public void aShortSegmentIsDroppedWhenIgnoredAndSavedWhenEntered() {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(app());
        // "short_rec" in the default preferences: "ignore" drops a short segment with a toast, and
        // "enter" saves it without asking.
        settings.edit().putString("short_rec", "ignore").commit();
        Main main = startChosen();
        main.startButton.performClick();
        main.stopButton.performClick();
        assertEquals(getString(R.string.toast_new_ignore), ShadowToast.getTextOfLatestToast());
        assertEquals(List.of(), rows());

        // The setting changes while Main runs and takes effect at the next stop.
        settings.edit().putString("short_rec", "enter").commit();
        main.startButton.performClick();
        main.stopButton.performClick();
        assertEquals(List.of("1|2|3||"), rows());
    }

    @Test
    public void theTimePickerMovesTheStart() {
        Main main = startChosen();
        main.startButton.performClick();
        main.fromButton.performClick();
        TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        // 00:00 confirmed with the positive button sets "start" to today's local midnight in epoch
        // ms, and the start label shows it through timeFormat.
        picker.updateTime(0, 0);
        positive(picker);
        long midnight = LocalDate.now().atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli();
        assertEquals(String.valueOf(midnight), main.prefs.getString("start", ""));
        assertEquals(main.timeFormat.format(midnight), main.startView.getText().toString());
    }

    @Test
    public void tagsComeBackFromSelectAndNotesKeep255Characters() {
        Main main = startChosen();
        main.startButton.performClick();
        main.tagsButton.performClick();
        ShadowActivity.IntentForResult select = shadowOf(main).getNextStartedActivityForResult();
        // Tags use request code 4; the first element of the result's "row" extra, "5;6", is stored
        // as "tags_id".
        assertEquals(4, select.requestCode);
        shadowOf(main).receiveResult(select.intent, Activity.RESULT_OK, new Intent().putExtra("row", new String[] {"5;6"}));
        assertEquals("5;6", main.prefs.getString("tags_id", ""));

        main.notesButton.performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        EditText field = dialog.findViewById(R.id.edittext_edit1);
        // 300 characters entered, 255 kept on the notes button, and the dialog closes.
        field.setText("x".repeat(300));
        positive(dialog);
        assertFalse(dialog.isShowing());
        assertEquals("x".repeat(255), main.notesButton.getTag());
    }

    @Test
    public void settingsResultClearsTheFieldsOnResetAndRecreatesMainOtherwise() {
        ActivityController<Main> controller = start();
        Main main = controller.get();
        main.tagsButton.setTag("7");
        main.notesButton.setTag("note");
        shadowOf(main).clickMenuItem(R.id.item_settings);
        ShadowActivity.IntentForResult settings = shadowOf(main).getNextStartedActivityForResult();
        // Settings uses request code 5. A result with "reset" true clears tags and notes and keeps
        // the same Main; a result without data recreates Main, so the old one is destroyed and the
        // controller holds a new instance.
        assertEquals(5, settings.requestCode);
        shadowOf(main).receiveResult(settings.intent, Activity.RESULT_OK, new Intent().putExtra("reset", true));
        idle();
        assertEquals("|", main.tagsButton.getTag() + "|" + main.notesButton.getTag());
        assertTrue(main == controller.get());

        shadowOf(main).receiveResult(settings.intent, Activity.RESULT_OK, null);
        idle();
        assertTrue(main.isDestroyed());
        assertFalse(main == controller.get());
    }

    @Test
    public void backTwiceWithin3SecondsExits() {
        Main main = startChosen();
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals(getString(R.string.toast_end), ShadowToast.getTextOfLatestToast());
        assertFalse(main.isFinishing());
        // Moving the last press 3.5 s into the past puts the second press outside the 3-second
        // window, so it only repeats the toast; the third press falls inside the window and
        // finishes Main.
        main.lastBackPress -= 3500;
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertFalse(main.isFinishing());
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(main.isFinishing());
    }

    @Test
    public void theMenuKeyOpensTheMoreSubmenu() {
        Main main = startChosen();
        // The menu key's ACTION_UP opens a popup whose list has five entries.
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MENU));
        PopupWindow more = shadowOf(main.getApplication()).getLatestPopupWindow();
        assertTrue(more.isShowing());
        assertEquals(5, ((ListView) more.getContentView()).getAdapter().getCount());
    }

    @Test
    public void aRefusedStoragePermissionShowsTheRationaleAndBlocksTheFileManager() {
        Main main = startChosen();
        // onCreate asks for storage permission with request code 1.
        ShadowActivity.PermissionsRequest first = shadowOf(main).getLastRequestedPermission();
        assertEquals(1, first.requestCode);
        // With a rationale due, a denial stores "permission" false and shows a rationale dialog
        // that can't be cancelled; its negative button asks again, which is a new request object.
        shadowOf(app().getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE, true);
        main.onRequestPermissionsResult(1, first.requestedPermissions, new int[] {PackageManager.PERMISSION_DENIED});
        assertFalse(main.prefs.getBoolean("permission", true));
        AlertDialog rationale = latest();
        assertFalse(shadowOf(rationale).isCancelable());
        rationale.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertTrue(first != shadowOf(main).getLastRequestedPermission());

        // Clears earlier started activities, so the null check below sees only what the
        // file-manager item starts.
        drain(main);
        shadowOf(main).clickMenuItem(R.id.item_filemanager);
        // With the permission refused, no activity starts and the permission message is shown
        // instead.
        assertNull(shadowOf(main).getNextStartedActivity());
        assertEquals(getString(R.string.message_permission), message(latest()));
    }

    @Test
    public void theFileManagerOpensAndMakesTheAppFolder() {
        Main main = startChosen();
        File folder = new File(Environment.getExternalStorageDirectory(), "MPS-TimeLog");
        // The folder exists after start; delete succeeds only on an empty folder, and removing it
        // shows that the menu item creates it again.
        assertTrue(folder.delete());
        shadowOf(main).clickMenuItem(R.id.item_filemanager);
        assertTrue(folder.isDirectory());
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(Filemanager.class.getName(), intent.getComponent().getClassName());
        // Filemanager receives the app folder's path in "file_path".
        assertEquals(folder.getPath(), intent.getStringExtra("file_path"));
    }
}
