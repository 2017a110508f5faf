/*
 * Robolectric tests of the Filter activity and of the SQL filter it stores. setUp seeds three
 * clients, including one archived and one with a NULL archive flag, plus projects, activities and
 * two tags. It also adds six March 2024 entries whose tag fields are semicolon-joined id lists.
 * The tests pick values through Select requests and their results and dates through
 * DatePickerDialog, then press OK and read the filter_* keys in "prefs". kept() runs the list
 * query with AppUtils.buildFilterClause to show which entries the stored filter lets through.
 */
package net.obdalin.timelog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;
import android.preference.PreferenceManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import net.obdalin.timelog.activation.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

import unnamed.AppUtils;

@RunWith(RobolectricTestRunner.class)
public class FilterTest {

    /**
     * Shared with kept() for the filter queries; opened in setUp.
     */
    SQLiteDatabase db;
    /**
     * The "prefs" file where Filter stores its filter_* keys.
     */
    SharedPreferences prefs;

    static long time(int d, int h, int min, int s) {
        Calendar c = Calendar.getInstance();
        c.clear();
        // Month 2 is March, because Calendar months count from 0; clear() zeroes the milliseconds.
        c.set(2024, 2, d, h, min, s);
        return c.getTimeInMillis();
    }

    @Before
    public void setUp() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // The activity is only built, not set up, to serve as a Context for creating the tables.
        AppUtils.initDatabase(Robolectric.buildActivity(Filter.class).get());
        db = RuntimeEnvironment.getApplication().openOrCreateDatabase("MPS-TimeLog", Context.MODE_PRIVATE, null);
        // Beta is archived; Gamma's NULL flag behaves as not archived, since entry 13 stays
        // visible.
        db.execSQL("INSERT INTO Client (_id, client, archive) VALUES (1, 'Acme', 0), (2, 'Beta', 1), (3, 'Gamma', NULL)");
        db.execSQL("INSERT INTO Project (_id, project, client, rate) VALUES (1, 'Web', 1, '40'), (2, 'App', 2, ''), (3, 'Ops', 3, '')");
        db.execSQL("INSERT INTO Activity (_id, activity, project, client) VALUES (1, 'Code', 1, 1), (2, 'Test', 2, 2), (3, 'Run', 3, 3)");
        db.execSQL("INSERT INTO Tag (_id, tag) VALUES (1, 'urgent'), (2, 'later')");
        // Row 11 is a pause (activity -1) with no tags. Row 12 is on 6 March. Row 14's tag "12"
        // must not pass as tag 1.
        Object[][] rows = {
                {10, 1, 1, 1, time(5, 9, 0, 0), time(5, 10, 0, 0), "1"},
                {11, 1, 1, -1, time(5, 10, 0, 0), time(5, 10, 15, 0), ""},
                {12, 1, 1, 1, time(6, 9, 0, 0), time(6, 10, 0, 0), "2;1"},
                {13, 3, 3, 3, time(5, 9, 0, 0), time(5, 10, 0, 0), "1"},
                {14, 1, 1, 1, time(5, 11, 0, 0), time(5, 12, 0, 0), "12"},
                {15, 2, 2, 2, time(5, 9, 0, 0), time(5, 10, 0, 0), "1"}};
        for (Object[] row : rows)
            db.execSQL("INSERT INTO Data (_id, client, project, activity, start, end, tags) VALUES (?, ?, ?, ?, ?, ?, ?)", row);
        prefs = RuntimeEnvironment.getApplication().getSharedPreferences("prefs", Context.MODE_PRIVATE);
    }

    static Filter open(Intent intent) {
        Filter filter = Robolectric.buildActivity(Filter.class, intent).setup().get();
        // Runs work posted during setup so the buttons show their stored values.
        ShadowLooper.idleMainLooper();
        return filter;
    }

    static Filter open() {
        return open(new Intent(RuntimeEnvironment.getApplication(), Filter.class));
    }

    static void pickDate(Filter filter, int buttonId, int day) {
        filter.findViewById(buttonId).performClick();
        DatePickerDialog dialog = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // Month 2 is March; the dialog's positive button stores the picked day on the date button.
        dialog.updateDate(2024, 2, day);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    /** The ids of the entries that Protocol's list query keeps under the stored filter. */
    List<String> kept(Filter filter) {
        List<String> ids = new ArrayList<>();
        // The clause is appended after the joins and orders by id, so the result is a stable id
        // list.
        try (Cursor c = db.rawQuery("SELECT a._id FROM Data a JOIN Client b ON (a.client = b._id) JOIN Project c ON (a.project = c._id) JOIN Activity d ON (a.activity = d._id)"
                + AppUtils.buildFilterClause(filter, true, true, true) + " ORDER BY a._id", null)) {
            while (c.moveToNext())
                ids.add(c.getString(0));
        }
        return ids;
    }

    @Test
    public void pickedValuesAndDatesAreSaved() {
        Filter filter = open();
        int[] buttons = {R.id.button_client, R.id.button_project, R.id.button_activity, R.id.button_tags};
        String[][] results = {{"1;3"}, {"1"}, {"-1;1"}, {"-1;1"}};
        for (int i = 0; i < 4; i++) {
            filter.findViewById(buttons[i]).performClick();
            // Each value button starts Select for a result; request code and row[0] run from 1 to
            // 4 in button order.
            ShadowActivity.IntentForResult request = shadowOf(filter).getNextStartedActivityForResult();
            assertEquals(Select.class.getName(), request.intent.getComponent().getClassName());
            assertEquals(i + 1, request.requestCode);
            String[] row = request.intent.getStringArrayExtra("row");
            assertEquals(String.valueOf(i + 1), row[0]);
            assertEquals("3", row[1]);
            // The returned row holds the chosen ids joined by semicolons; -1 stands for Pause or
            // for "without tags".
            shadowOf(filter).receiveResult(request.intent, Activity.RESULT_OK, new Intent().putExtra("row", results[i]));
        }
        assertEquals("Acme, Gamma", filter.clientButton.getText().toString().trim());
        // Activity -1 is shown as Pause.
        assertEquals("Code, Pause", filter.activityButton.getText().toString().trim());
        assertEquals(filter.getString(R.string.textview_without_tags) + ", urgent", filter.tagsButton.getText().toString().trim());
        assertTrue(filter.tagsClearButton.isEnabled());
        // Picking the same day for both ends still covers that whole day.
        pickDate(filter, R.id.button_startdate, 5);
        pickDate(filter, R.id.button_enddate, 5);

        shadowOf(filter).clickMenuItem(R.id.item_ok);
        assertEquals(Activity.RESULT_OK, shadowOf(filter).getResultCode());
        assertEquals("1;3", prefs.getString("filter_client_id", null));
        assertEquals("-1;1", prefs.getString("filter_activity_id", null));
        assertEquals(String.valueOf(time(5, 0, 0, 0)), prefs.getString("filter_startdate", null));
        // The end date is stored as 23:59:59 of the picked day and the start as 00:00:00.
        assertEquals(String.valueOf(time(5, 23, 59, 59)), prefs.getString("filter_enddate", null));
    }

    @Test
    public void clearButtonEmptiesOneValue() {
        // The trailing space in the stored text is trimmed on display.
        prefs.edit().putString("filter_client_id", "1").putString("filter_client_text", "Acme ")
                .putString("filter_startdate", String.valueOf(time(5, 0, 0, 0))).commit();
        Filter filter = open();
        assertTrue(filter.clientClearButton.isEnabled());
        assertFalse(filter.projectClearButton.isEnabled());
        filter.clientClearButton.performClick();
        // Clearing empties the button and disables its own clear button, leaving the other values
        // as they were.
        assertEquals("", filter.clientButton.getText().toString());
        assertFalse(filter.clientClearButton.isEnabled());
        shadowOf(filter).clickMenuItem(R.id.item_ok);
        assertEquals("", prefs.getString("filter_client_id", null));
        assertEquals(String.valueOf(time(5, 0, 0, 0)), prefs.getString("filter_startdate", null));
    }

    @Test
    public void quickRangesFollowTheFirstDay() {
        // firstday "0" makes weeks start on Sunday.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putString("firstday", "0").commit();
        Filter filter = open();
        shadowOf(filter).clickMenuItem(R.id.item_week);
        Calendar start = Calendar.getInstance();
        start.setTimeInMillis(Long.parseLong(filter.startDateButton.getTag().toString()));
        Calendar end = Calendar.getInstance();
        end.setTimeInMillis(Long.parseLong(filter.endDateButton.getTag().toString()));
        assertEquals(Calendar.SUNDAY, start.get(Calendar.DAY_OF_WEEK));
        assertEquals(0, start.get(Calendar.HOUR_OF_DAY) + start.get(Calendar.MINUTE) + start.get(Calendar.SECOND));
        assertEquals(Calendar.SATURDAY, end.get(Calendar.DAY_OF_WEEK));
        assertEquals(Arrays.asList(23, 59, 59), Arrays.asList(end.get(Calendar.HOUR_OF_DAY), end.get(Calendar.MINUTE), end.get(Calendar.SECOND)));
        // The week runs from Sunday 00:00:00 to Saturday 23:59:59, which is less than 7 days, and
        // contains the current time.
        assertTrue(end.getTimeInMillis() - start.getTimeInMillis() < 7 * 86400000L);
        assertTrue(System.currentTimeMillis() >= start.getTimeInMillis() && System.currentTimeMillis() <= end.getTimeInMillis());

        shadowOf(filter).clickMenuItem(R.id.item_month);
        start.setTimeInMillis(Long.parseLong(filter.startDateButton.getTag().toString()));
        end.setTimeInMillis(Long.parseLong(filter.endDateButton.getTag().toString()));
        assertEquals(1, start.get(Calendar.DAY_OF_MONTH));
        // The month range runs from day 1 to the month's real last day, and both dates become
        // clearable.
        assertEquals(end.getActualMaximum(Calendar.DAY_OF_MONTH), end.get(Calendar.DAY_OF_MONTH));
        assertTrue(filter.startClearButton.isEnabled() && filter.endClearButton.isEnabled());
    }

    @Test
    public void okWithoutChangeKeepsTheFilterAndResetClearsIt() {
        prefs.edit().putString("filter_tags_id", "1").commit();
        Filter filter = open();
        shadowOf(filter).clickMenuItem(R.id.item_ok);
        // OK with nothing changed returns RESULT_CANCELED and leaves the stored filter alone.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(filter).getResultCode());

        filter = open();
        shadowOf(filter).clickMenuItem(R.id.item_reset);
        assertEquals(Activity.RESULT_OK, shadowOf(filter).getResultCode());
        // Reset counts as a change and empties every stored value.
        assertEquals("", prefs.getString("filter_tags_id", null));
    }

    @Test
    public void rowFromProtocolBecomesTheFilter() {
        // as Protocol's "filter by row" sends it for entry 10
        Filter filter = open(new Intent(RuntimeEnvironment.getApplication(), Filter.class).putExtra("row", new String[]{
                "1", "Acme", "1", "Web", "1", "Code", String.valueOf(time(5, 0, 0, 0)), String.valueOf(time(5, 23, 59, 59)), "1"}));
        shadowOf(filter).clickMenuItem(R.id.item_ok);
        assertEquals(Activity.RESULT_OK, shadowOf(filter).getResultCode());
        // Only entry 10 matches: 11 is a pause, 12 falls on 6 March, 13 and 15 belong to other
        // clients, and 14 lacks tag 1.
        assertEquals(Arrays.asList("10"), kept(filter));
    }

    @Test
    public void filterClauseKeepsAndDropsEntries() {
        Filter filter = open();
        // nothing set: only the archived client's entry is hidden
        assertEquals(Arrays.asList("10", "11", "12", "13", "14"), kept(filter));
        // Acme or Beta, Code or Pause, tag "urgent" or no tags, on 5 March
        prefs.edit().putString("filter_client_id", "1;2").putString("filter_activity_id", "1;-1").putString("filter_tags_id", "1;-1")
                .putString("filter_startdate", String.valueOf(time(5, 0, 0, 0))).putString("filter_enddate", String.valueOf(time(5, 23, 59, 59))).commit();
        // 12 falls on 6 March, 13 has client 3, 14's tag 12 is not tag 1, and 15 is activity Test.
        assertEquals(Arrays.asList("10", "11"), kept(filter));
        // the project filter drops every entry of other projects
        prefs.edit().putString("filter_project_id", "3").putString("filter_client_id", "").putString("filter_activity_id", "").commit();
        // The tag and date filters remain, and entry 13 is on 5 March with tag 1, so it stays.
        assertEquals(Arrays.asList("13"), kept(filter));
    }
}
