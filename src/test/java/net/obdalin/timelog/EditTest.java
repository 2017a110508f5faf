/*
 * Robolectric tests of the Edit activity against a database made by AppUtils.initDatabase and
 * filled with one client, project, activity, tag and entry. open starts Edit with the row array
 * the way callers pass it. pick presses a button, checks the Select request it causes and feeds
 * back a result. dataRow reads the stored columns of an entry, so each test can compare the saved
 * values with what was set through the date, time, duration and rate dialogs. Covered cases are a
 * new entry, a changed entry, an unchanged entry, live duration and turnover, and the rate dialog.
 */
package net.obdalin.timelog;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;
import android.view.KeyEvent;
import android.widget.EditText;

import java.util.Calendar;

import net.obdalin.timelog.activation.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import unnamed.AppDialog;
import unnamed.AppUtils;

@RunWith(RobolectricTestRunner.class)
public class EditTest {

    /**
     * Calendar months count from zero, so these are 09:00 and 09:40 on 5 March 2024, 40 minutes
     * apart.
     */
    static final long START = time(2024, 2, 5, 9, 0);
    static final long END = time(2024, 2, 5, 9, 40);

    static long time(int y, int m, int d, int h, int min) {
        Calendar c = Calendar.getInstance();
        // Clearing first leaves seconds and milliseconds at zero, so equal arguments always give
        // the same millisecond value in the default time zone.
        c.clear();
        c.set(y, m, d, h, min, 0);
        return c.getTimeInMillis();
    }

    /** The schema as the program makes it, with one client, project (rate 40), activity, tag and entry. */
    static SQLiteDatabase createDatabase() {
        // initDatabase runs with external storage reported as mounted.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // A built but not set-up Filter activity serves only as the context for initDatabase.
        AppUtils.initDatabase(Robolectric.buildActivity(Filter.class).get());
        // Opens the same database by name to insert the fixture rows.
        SQLiteDatabase db = RuntimeEnvironment.getApplication().openOrCreateDatabase("MPS-TimeLog", Context.MODE_PRIVATE, null);
        db.execSQL("INSERT INTO Client (_id, client) VALUES (1, 'Acme')");
        db.execSQL("INSERT INTO Project (_id, project, client, rate) VALUES (1, 'Web', 1, '40')");
        db.execSQL("INSERT INTO Activity (_id, activity, project, client) VALUES (1, 'Code', 1, 1)");
        db.execSQL("INSERT INTO Tag (_id, tag) VALUES (1, 'urgent')");
        // Entry 7 has no tags and the notes "old"; its times are bound as parameters.
        db.execSQL("INSERT INTO Data (_id, client, project, activity, start, end, tags, notes) VALUES (7, 1, 1, 1, ?, ?, '', 'old')",
                new Object[]{START, END});
        return db;
    }

    SQLiteDatabase db;

    @Before
    public void setUp() {
        // Each test starts from a new database with only the fixture rows.
        db = createDatabase();
    }

    /** Edit started as Protocol.openEdit starts it for entry 7. */
    static Edit openExisting() {
        // The duration is 2,400,000 ms, that is 40 minutes, and the turnover is 26.67: 0.6667
        // hours at rate 40 gives 26.668, shown as 26.67.
        return open(new String[]{"0", "7", "1", "Acme", "1", "Web", "1", "Code", String.valueOf(START), "", "09:00",
                String.valueOf(END), "", "09:40", "2400000", "40", "26.67", "", "old"});
    }

    static Edit open(String[] row) {
        ActivityController<Edit> controller = Robolectric.buildActivity(Edit.class,
                new Intent(RuntimeEnvironment.getApplication(), Edit.class).putExtra("row", row)).setup();
        // Runs posted main-thread work, so the views are filled before the test reads them.
        ShadowLooper.idleMainLooper();
        return controller.get();
    }

    /** Clicks a button, checks the Select request as Select reads it and answers as Select does. */
    static void pick(Edit edit, int buttonId, int requestCode, String... result) {
        edit.findViewById(buttonId).performClick();
        ShadowActivity.IntentForResult request = shadowOf(edit).getNextStartedActivityForResult();
        assertEquals(Select.class.getName(), request.intent.getComponent().getClassName());
        assertEquals(requestCode, request.requestCode);
        String[] row = request.intent.getStringArrayExtra("row");
        // Select's row carries the request code first and "2" second.
        assertEquals(String.valueOf(requestCode), row[0]);
        assertEquals("2", row[1]);
        // The answer goes back with RESULT_OK in a "row" extra, the form Edit reads from Select.
        shadowOf(edit).receiveResult(request.intent, Activity.RESULT_OK, new Intent().putExtra("row", result));
    }

    static String[] dataRow(SQLiteDatabase db, String id) {
        // The columns come back in the order of the query, and try-with-resources closes the
        // cursor.
        try (Cursor c = db.rawQuery("SELECT client, project, activity, start, end, tags, notes FROM Data WHERE _id = ?", new String[]{id})) {
            c.moveToFirst();
            String[] row = new String[7];
            for (int i = 0; i < 7; i++)
                row[i] = c.getString(i);
            return row;
        }
    }

    @Test
    public void newEntryIsStoredWithThePickedValues() {
        long now = time(2024, 2, 6, 8, 0);
        // A blank entry whose start and end both equal now, with duration "0:00".
        Edit edit = open(new String[]{"", "", "", "", "", "", "", "", String.valueOf(now), "", "08:00",
                String.valueOf(now), "", "08:00", "0:00", "", "", "", ""});
        pick(edit, R.id.button_client, 1, "1", "Acme");
        pick(edit, R.id.button_project, 2, "1", "Web", "40");
        pick(edit, R.id.button_activity, 3, "1", "Code");
        pick(edit, R.id.button_tags, 4, "1");
        assertEquals("urgent", edit.tagsButton.getText().toString().trim());

        edit.startDateButton.performClick();
        // Month 2 is March, so the start moves to 7 March 08:00, past the end on 6 March.
        edit.startDatePicker.updateDate(2024, 2, 7);
        edit.startDatePicker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        // the start now lies after the end: the end follows it
        assertEquals(String.valueOf(time(2024, 2, 7, 8, 0)), edit.endDateButton.getTag().toString());
        edit.startTimeButton.performClick();
        // Start 07:30 and end 09:00 make 90 minutes, shown as "1:30"; 1.5 hours at rate 40 gives a
        // turnover of 60.
        edit.startTimePicker.updateTime(7, 30);
        edit.startTimePicker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        edit.endTimeButton.performClick();
        edit.endTimePicker.updateTime(9, 0);
        edit.endTimePicker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("1:30", edit.durationButton.getText().toString());
        assertEquals(edit.amountFormat.format(60), edit.turnoverButton.getText().toString());
        edit.notesField.setText("new");

        shadowOf(edit).clickMenuItem(R.id.item_ok);
        assertEquals(edit.getString(R.string.toast_new_successful), ShadowToast.getTextOfLatestToast());
        assertEquals(Activity.RESULT_OK, shadowOf(edit).getResultCode());
        String id = AppUtils.querySingleString(edit, "SELECT MAX(_id) FROM Data");
        // The new row stores the picked ids, the tag id "1", the new notes and both times on 7
        // March.
        assertArrayEquals(new String[]{"1", "1", "1", String.valueOf(time(2024, 2, 7, 7, 30)), String.valueOf(time(2024, 2, 7, 9, 0)), "1", "new"},
                dataRow(db, id));
    }

    @Test
    public void changedEntryIsUpdatedAndNotesStopAt255() {
        Edit edit = openExisting();
        edit.durationButton.performClick();
        // Setting the duration moves the end: 1 hour 15 minutes is 4,500,000 ms, so the end
        // becomes START + 75 × 60000.
        edit.durationPicker.updateTime(1, 15);
        edit.durationPicker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        // 300 characters are typed, but only the first 255 are stored.
        edit.notesField.setText(new String(new char[300]).replace('\0', 'x'));

        shadowOf(edit).clickMenuItem(R.id.item_ok);
        assertEquals(edit.getString(R.string.toast_change_successful), ShadowToast.getTextOfLatestToast());
        assertEquals(Activity.RESULT_OK, shadowOf(edit).getResultCode());
        String[] row = dataRow(db, "7");
        assertEquals(String.valueOf(START + 75 * 60000), row[4]);
        assertEquals(255, row[6].length());
    }

    @Test
    public void unchangedEntryToastsNoChange() {
        Edit edit = openExisting();
        // With nothing changed, OK writes nothing and the result stays RESULT_CANCELED.
        shadowOf(edit).clickMenuItem(R.id.item_ok);
        assertEquals(edit.getString(R.string.toast_change_none), ShadowToast.getTextOfLatestToast());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(edit).getResultCode());
        assertEquals("old", dataRow(db, "7")[6]);
    }

    @Test
    public void durationAndTurnoverFollowTheTimes() {
        Edit edit = openExisting();
        assertEquals("0:40", edit.durationButton.getText().toString());
        assertEquals(edit.amountFormat.format(26.67), edit.turnoverButton.getText().toString());
        // 20 minutes are 0.3333 h (rounded to four places); at 40 that is 13.332, so 13.33
        edit.endTimeButton.performClick();
        // The start stays at 09:00, so ending at 09:20 leaves 20 minutes.
        edit.endTimePicker.updateTime(9, 20);
        edit.endTimePicker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("0:20", edit.durationButton.getText().toString());
        assertEquals("13.33", edit.turnoverButton.getTag());
        // a pause has no turnover
        pick(edit, R.id.button_activity, 3, "-1", edit.getString(R.string.textview_pause));
        assertEquals("", edit.turnoverButton.getText().toString());
    }

    @Test
    public void rateDialogSetsTheProjectRate() {
        Edit edit = openExisting();
        edit.rateButton.performClick();
        AppDialog dialog = (AppDialog) ShadowAlertDialog.getLatestAlertDialog();
        EditText field = edit.rateField;
        // A comma is accepted and stored with a dot. 40 minutes at 45.5 is 0.6667 × 45.5 = 30.33.
        field.setText("45,5");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("45.5", AppUtils.querySingleString(edit, "SELECT rate FROM Project WHERE _id = 1"));
        assertEquals("45.5", edit.rateButton.getTag());
        assertEquals(edit.amountFormat.format(30.33), edit.turnoverButton.getText().toString());
        // nothing else changed, yet the list must reload for the new rate
        edit.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals(Activity.RESULT_OK, shadowOf(edit).getResultCode());
    }
}
