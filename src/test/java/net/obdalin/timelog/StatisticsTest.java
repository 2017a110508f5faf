/*
 * Checks the figures of the Statistics screen for one year. setUp creates a paid project at rate
 * 50 and one project with an empty rate, and selects decimal hours with '.' and no rounding. Each
 * test inserts Data rows through entry, builds the activity and calls awaitLoad, which polls until
 * the background load has replaced the progress bar with the content. Views are looked up by their
 * resource names: per the assertions, suffix 1 holds the twelve month lines, 2 the year total and
 * 3 a monthly average, while the remaining names are checked only for visibility.
 */
package net.obdalin.timelog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;

import java.util.Calendar;

import net.obdalin.timelog.activation.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import unnamed.AppUtils;

@RunWith(RobolectricTestRunner.class)
public class StatisticsTest {

    /**
     * Current calendar year; entries are placed relative to it, so results do not depend on when
     * the tests run.
     */
    private int year;

    @Before
    public void setUp() {
        AppUtils.initDatabase(Robolectric.buildActivity(Statistics.class).get());
        year = Calendar.getInstance().get(Calendar.YEAR);
        Context context = org.robolectric.RuntimeEnvironment.getApplication();
        // Per the expected texts, these give durations as decimal hours with a '.' separator, e.g.
        // "2.50".
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("duration", ",").putString("dotcomma", ".").commit();
        // "0" means no rounding; the rounding test sets 15.
        context.getSharedPreferences("prefs", 0).edit().putString("rounded", "0").commit();
        try (SQLiteDatabase db = open()) {
            db.execSQL("INSERT INTO Client (_id, client, archive) VALUES (1, 'Acme', 0), (2, 'Other', 0)");
            // Project 2 has an empty rate, so its hours add to durations but earn no turnover.
            db.execSQL("INSERT INTO Project (_id, project, client, rate, archive) VALUES (1, 'Paid', 1, '50', 0), (2, 'Free', 2, '', 0)");
            db.execSQL("INSERT INTO Activity (_id, activity, project, client) VALUES (1, 'Work', 1, 1)");
        }
    }

    private static SQLiteDatabase open() {
        return org.robolectric.RuntimeEnvironment.getApplication().openOrCreateDatabase("MPS-TimeLog", Context.MODE_PRIVATE, null);
    }

    /** An entry on the given day of `year` (month 0-based), from..to as hours and minutes. */
    private void entry(int yearOffset, int month, int day, int fromH, int fromM, int toH, int toM, int client, int project, int activity) {
        Calendar c = Calendar.getInstance();
        // clear() zeroes seconds and milliseconds, so each entry lasts exactly the minutes given.
        c.clear();
        // month is 0-based (0 = January); yearOffset -1 puts the entry in the previous year.
        c.set(year + yearOffset, month, day, fromH, fromM);
        ContentValues values = new ContentValues();
        values.put("start", c.getTimeInMillis());
        c.set(year + yearOffset, month, day, toH, toM);
        values.put("end", c.getTimeInMillis());
        values.put("client", client);
        values.put("project", project);
        // Activity -1 marks a pause, as twoMonthsWithPauseAndRate uses it.
        values.put("activity", activity);
        values.put("tags", "");
        try (SQLiteDatabase db = open()) {
            db.insert("Data", null, values);
        }
    }

    private static void awaitLoad(Statistics statistics) throws InterruptedException {
        // Polls up to 250 times at 20 ms (about 5 s), idling the main looper each turn so results
        // posted by the background load are applied.
        for (int i = 0; i < 250 && statistics.contentScroll.getVisibility() != View.VISIBLE; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(View.VISIBLE, statistics.contentScroll.getVisibility());
        assertEquals(View.GONE, statistics.progressBar.getVisibility());
    }

    private static String text(Statistics statistics, String name) {
        // getIdentifier turns a view name like "textview_duration1" into its id, so the tests can
        // name views as strings.
        return ((android.widget.TextView) statistics.findViewById(statistics.getResources().getIdentifier(name, "id", statistics.getPackageName()))).getText().toString();
    }

    private static int visibility(Statistics statistics, String name) {
        return statistics.findViewById(statistics.getResources().getIdentifier(name, "id", statistics.getPackageName())).getVisibility();
    }

    private void twoMonthsWithPauseAndRate() {
        // Client 1, project 1 (rate 50), activity 1: nine to eleven.
        entry(0, 0, 10, 9, 0, 11, 0, 1, 1, 1);   // January: 2 h work at 50
        entry(0, 0, 10, 11, 0, 11, 30, 1, 1, -1); // January: 0.5 h pause
        entry(0, 1, 5, 8, 0, 9, 30, 2, 2, 1);    // February: 1.5 h without a rate
    }

    private static String months(String january, String february, String rest) {
        // Twelve newline-separated lines: January, February, then ten copies of rest for March to
        // December.
        StringBuilder lines = new StringBuilder(january + "\n" + february);
        for (int i = 3; i <= 12; i++)
            lines.append("\n").append(rest);
        return lines.toString();
    }

    @Test
    public void columnsShowMonthsTotalAndAverage() throws Exception {
        twoMonthsWithPauseAndRate();
        Statistics statistics = Robolectric.buildActivity(Statistics.class).setup().get();
        awaitLoad(statistics);

        assertEquals(String.valueOf(year), statistics.yearText.getText().toString());
        // January counts 2 h of work plus 0.5 h of pause = 2.50; February holds 1.50; the year
        // total is 4.00, and 4.00 / 12 months = 0.33.
        assertEquals(months("2.50", "1.50", "0.00"), text(statistics, "textview_duration1"));
        assertEquals("4.00", text(statistics, "textview_duration2"));
        assertEquals("0.33", text(statistics, "textview_duration3"));
        assertEquals(months("0.50", "0.00", "0.00"), text(statistics, "textview_pause1"));
        assertEquals("0.50", text(statistics, "textview_pause2"));
        // Net is duration minus pause: 2.50 - 0.50 = 2.00 in January, 3.50 for the year.
        assertEquals(months("2.00", "1.50", "0.00"), text(statistics, "textview_net1"));
        assertEquals("3.50", text(statistics, "textview_net2"));
        // Only January's 2 h at rate 50 earn money: 100.00; 100.00 / 12 = 8.33 on average.
        assertEquals(months("100.00", "0.00", "0.00"), text(statistics, "textview_turnover1"));
        assertEquals("100.00", text(statistics, "textview_turnover2"));
        assertEquals("8.33", text(statistics, "textview_turnover3"));
        for (String name : new String[] {"textview_pause4", "view_pause2", "textview_net4", "view_net1", "textview_turnover4", "view_turnover2"})
            assertEquals(name, View.VISIBLE, visibility(statistics, name));
        // With no filter and no rounding the filter line stays hidden.
        assertEquals(View.GONE, statistics.filterLayout.getVisibility());
    }

    @Test
    public void pauseNetAndTurnoverHideWhenThereIsNone() throws Exception {
        // One hour of work on the unpaid project, with no pause: the test expects the pause, net
        // and turnover parts to be hidden.
        entry(0, 2, 3, 9, 0, 10, 0, 2, 2, 1);
        Statistics statistics = Robolectric.buildActivity(Statistics.class).setup().get();
        awaitLoad(statistics);

        assertEquals("1.00", text(statistics, "textview_duration2"));
        for (String name : new String[] {"textview_pause1", "textview_pause4", "view_pause1", "textview_net3", "view_net2", "textview_turnover2", "view_turnover1"})
            assertEquals(name, View.GONE, visibility(statistics, name));
    }

    @Test
    public void roundingAndHoursMinutesFormat() throws Exception {
        entry(0, 3, 7, 9, 0, 9, 10, 2, 2, 1);
        Context context = org.robolectric.RuntimeEnvironment.getApplication();
        // ":" switches output to hours and minutes, so 15 minutes shows as "0:15".
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("duration", ":").commit();
        context.getSharedPreferences("prefs", 0).edit().putString("rounded", "15").commit();
        Statistics statistics = Robolectric.buildActivity(Statistics.class).setup().get();
        awaitLoad(statistics);

        // 09:00-09:10 rounded to quarter hours ends at 09:15.
        assertEquals("0:15", text(statistics, "textview_duration2"));
        // Rounding alone, with no filter, also shows the filter line, worded with the rounding
        // text.
        assertEquals(View.VISIBLE, statistics.filterLayout.getVisibility());
        assertEquals(statistics.getString(R.string.textview_rounded), statistics.filterText.getText().toString());
    }

    @Test
    public void yearButtonsChangeTheYear() throws Exception {
        // Three hours on a day in June of the previous year, so the current year totals 0.00.
        entry(-1, 5, 1, 10, 0, 13, 0, 2, 2, 1);
        Statistics statistics = Robolectric.buildActivity(Statistics.class).setup().get();
        awaitLoad(statistics);
        assertEquals("0.00", text(statistics, "textview_duration2"));

        // The minus button moves to the previous year and starts a new load.
        statistics.findViewById(R.id.button_minus).performClick();
        awaitLoad(statistics);
        assertEquals(String.valueOf(year - 1), statistics.yearText.getText().toString());
        assertEquals("3.00", text(statistics, "textview_duration2"));

        // A click while figures load is ignored.
        statistics.loaded = false;
        // loaded = false simulates a load in progress, during which the plus button must leave
        // year unchanged.
        statistics.findViewById(R.id.button_plus).performClick();
        assertEquals(year - 1, statistics.year);
        // Restored so the next click is accepted.
        statistics.loaded = true;

        statistics.findViewById(R.id.button_plus).performClick();
        awaitLoad(statistics);
        assertEquals(String.valueOf(year), statistics.yearText.getText().toString());
        assertEquals("0.00", text(statistics, "textview_duration2"));
    }

    @Test
    public void filterLineAndReloadAfterFilter() throws Exception {
        twoMonthsWithPauseAndRate();
        // Filtering on client 1 keeps only January's two entries: 2 h + 0.5 h = 2.50.
        org.robolectric.RuntimeEnvironment.getApplication().getSharedPreferences("prefs", 0).edit().putString("filter_client_id", "1").commit();
        Statistics statistics = Robolectric.buildActivity(Statistics.class).setup().get();
        awaitLoad(statistics);

        assertEquals(View.VISIBLE, statistics.filterLayout.getVisibility());
        assertEquals(statistics.getString(R.string.textview_filter), statistics.filterText.getText().toString());
        assertEquals("Acme", statistics.clientText.getText().toString().trim());
        assertEquals("2.50", text(statistics, "textview_duration2"));

        shadowOf(statistics).clickMenuItem(R.id.item_filter);
        ShadowActivity.IntentForResult started = shadowOf(statistics).getNextStartedActivityForResult();
        assertEquals(Filter.class.getName(), started.intent.getComponent().getClassName());
        // Filter is started for result with request code 1.
        assertEquals(1, started.requestCode);

        // What Filter would store on OK: no client filter.
        statistics.prefs.edit().putString("filter_client_id", "").commit();
        // RESULT_OK with no data makes Statistics reload with the filter the test just cleared,
        // giving the full 4.00.
        shadowOf(statistics).receiveResult(started.intent, Activity.RESULT_OK, null);
        awaitLoad(statistics);
        assertEquals(View.GONE, statistics.filterLayout.getVisibility());
        assertEquals("4.00", text(statistics, "textview_duration2"));
        // Statistics passes RESULT_OK on to whoever started it after a filter change.
        assertEquals(Activity.RESULT_OK, shadowOf(statistics).getResultCode());
    }
}
