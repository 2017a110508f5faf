/*
 * Robolectric tests for the Protocol screen, which lists recorded time entries grouped under day
 * headers with per-day and overall totals. setUp builds the real schema through
 * AppUtils.initDatabase and seeds three entries, two for Acme on 14.03.2024 and one for Beta on
 * 15.03.2024. Each test opens the screen with open(), which waits until the background load has
 * shown its results. The tests then drive menu items, context items and dialogs through the static
 * helpers. They check the rows, the footer texts, the stored preferences, the started intents and
 * the database contents.
 */
package net.obdalin.timelog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;

import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.function.BooleanSupplier;

import net.obdalin.timelog.activation.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import unnamed.AppUtils;

@RunWith(RobolectricTestRunner.class)
public class ProtocolTest {

    static Context app() { return RuntimeEnvironment.getApplication(); }

    /**
     * Opens the app's database file by name; each call returns a new handle that the caller is
     * expected to close.
     */
    static SQLiteDatabase db() { return app().openOrCreateDatabase("MPS-TimeLog", 0, null); }

    /**
     * Parses a "yyyy-MM-dd HH:mm" local time into epoch milliseconds in the default time zone, the
     * form in which the Data table stores start and end.
     */
    static long t(String time) throws Exception { return new SimpleDateFormat("yyyy-MM-dd HH:mm").parse(time).getTime(); }

    // the schema as the program makes it
    static void initDb() {
        // Storage is reported as mounted so that initDatabase runs with that environment state.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // The activity is only built, not created, and serves purely as the Context that
        // initDatabase needs.
        AppUtils.initDatabase(Robolectric.buildActivity(Protocol.class).get());
    }

    /**
     * Returns the first column of the first row as a string, or null when the query matches
     * nothing; entry() relies on that null to decide whether to insert.
     */
    static String one(SQLiteDatabase db, String sql, String... args) {
        try (android.database.Cursor c = db.rawQuery(sql, args)) { return c.moveToFirst() ? c.getString(0) : null; }
    }

    /**
     * last_insert_rowid is per connection, so it has to be read on the same handle that ran the
     * insert, which is why db is passed through.
     */
    static String add(SQLiteDatabase db, String sql, Object... args) {
        db.execSQL(sql, args);
        return one(db, "SELECT last_insert_rowid()");
    }

    /** Inserts an entry, creating client, project (with rate) and activity as needed; "Pause" is -1. */
    static long entry(String client, String project, String rate, String activity, long start, long end, String tags, String notes) {
        // Lookups go by name: the client by name, the project by name within that client, and the
        // activity by name within that project. Repeated calls with the same names therefore share
        // ids, and the rate only counts when the project is first created.
        try (SQLiteDatabase db = db()) {
            String c = one(db, "SELECT _id FROM Client WHERE client = ?", client), p, a;
            if (c == null) c = add(db, "INSERT INTO Client (client) VALUES (?)", client);
            if ((p = one(db, "SELECT _id FROM Project WHERE project = ? AND client = ?", project, c)) == null) p = add(db, "INSERT INTO Project (project, client, rate) VALUES (?, ?, ?)", project, c, rate);
            // A "Pause" entry stores activity -1 and never gets an Activity row, because a is
            // non-null and the insert on the next line is skipped.
            a = activity.equals("Pause") ? "-1" : one(db, "SELECT _id FROM Activity WHERE activity = ? AND project = ?", activity, p);
            if (a == null) a = add(db, "INSERT INTO Activity (activity, project, client) VALUES (?, ?, ?)", activity, p, c);
            // Returns the new Data row id, which the tests use to find the entry in Protocol.rows.
            return Long.parseLong(add(db, "INSERT INTO Data (client, project, activity, start, end, tags, notes) VALUES (?, ?, ?, ?, ?, ?, ?)", c, p, a, start, end, tags, notes));
        }
    }

    /**
     * Polls for at most 1000 rounds of 20 ms, about 20 seconds. Each round idles the main looper
     * so that results posted by background loading get applied; a final idle and check fail with
     * "timed out".
     */
    static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue("timed out", done.getAsBoolean());
    }

    /** Waits until the list, the count and the totals have loaded. */
    static void waitLoaded(Protocol p) throws InterruptedException {
        // Loading counts as finished only when the progress bar is gone and both the entry count
        // and the total duration are visible.
        waitFor(() -> p.loadingProgressBar.getVisibility() == View.GONE && p.numberTextView.getVisibility() == View.VISIBLE && p.durationTextView.getVisibility() == View.VISIBLE);
    }

    /** Opens Protocol as Main's protocol button does. */
    static Protocol open() throws InterruptedException {
        // setup() runs the full create, start and resume sequence, which starts the load that
        // waitLoaded then waits for.
        Protocol p = Robolectric.buildActivity(Protocol.class, new Intent(app(), Protocol.class)).setup().get();
        waitLoaded(p);
        return p;
    }

    static long entries(Protocol p) {
        // Day header rows carry a "date_title" key, so this counts only the entry rows.
        return p.rows.stream().filter(row -> !row.containsKey("date_title")).count();
    }

    static int position(Protocol p, long id) {
        // Finds the list index of an entry by its _id string; header rows never match, and an
        // unknown id fails the test.
        for (int i = 0; i < p.rows.size(); i++) if (String.valueOf(id).equals(p.rows.get(i).get("_id"))) return i;
        throw new AssertionError("no row " + id);
    }

    /**
     * Clicks item number item in the dialog's list view, passing the same value as position and
     * id, then idles so that the dialog's handler runs.
     */
    static void pick(AlertDialog dialog, int item) {
        ((ListView) shadowOf(dialog).getView()).performItemClick(null, item, item);
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void yes() {
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Simulates a context menu choice: the item id carries the row position, and the group id
     * selects the action. The tests use group 2 to delete, 3 to filter, 4 to continue and 5 to
     * adopt.
     */
    static void context(Protocol p, int group, int position) {
        RoboMenuItem item = new RoboMenuItem(position);
        item.setGroupId(group);
        p.onContextItemSelected(item);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Data ids of the seeded entries: work 09:00–10:30 at rate 20, pause 10:30–10:45, and beta
     * 08:00–09:00 the next day at rate 30.
     */
    long work, pause, beta;

    @Before
    public void setUp() throws Exception {
        initDb();
        work = entry("Acme", "Web", "20", "Code", t("2024-03-14 09:00"), t("2024-03-14 10:30"), "", "first");
        pause = entry("Acme", "Web", "20", "Pause", t("2024-03-14 10:30"), t("2024-03-14 10:45"), "", "");
        beta = entry("Beta", "App", "30", "Test", t("2024-03-15 08:00"), t("2024-03-15 09:00"), "", "");
    }

    @Test
    public void listsDaysNewestFirstWithDayAndFooterTotals() throws Exception {
        // Expected order: the 15.03 header, beta, the 14.03 header, pause (10:30), work (09:00),
        // so entries are newest first within a day too. The 14.03 totals are 1:30 + 0:15 = 1:45
        // gross, with 0:15 pause, 1:30 net and a turnover of 1.5 h × 20 = 30, the pause earning
        // nothing. The footer adds beta: 2:45 gross, 2:30 net and 30 + 1 h × 30 = 60.
        Protocol p = open();
        assertEquals(5, p.rows.size());
        assertEquals("15.03.2024", p.rows.get(0).get("date_title"));
        assertEquals(String.valueOf(beta), p.rows.get(1).get("_id"));
        HashMap<String, String> day = p.rows.get(2);
        assertEquals("14.03.2024", day.get("date_title"));
        assertEquals("1:45", day.get("date_duration"));
        assertEquals(p.getString(R.string.textview_pause2) + "0:15", day.get("pause_duration"));
        assertEquals(p.getString(R.string.textview_net2) + "1:30", day.get("netto_duration"));
        assertEquals(p.decimalFormatter.format(30), day.get("date_turnover"));
        assertEquals(String.valueOf(pause), p.rows.get(3).get("_id"));
        assertEquals("3", p.numberTextView.getText().toString());
        assertEquals("2:45", p.durationTextView.getText().toString());
        assertEquals("0:15", p.pauseTextView.getText().toString());
        assertEquals("2:30", p.netTextView.getText().toString());
        assertEquals(p.decimalFormatter.format(60), p.turnoverTextView.getText().toString());
        // the second panel holds pause and net
        p.footerLayout1.performClick();
        // Clicking a footer panel hides it and shows the other one.
        assertEquals(View.VISIBLE, p.footerLayout2.getVisibility());
        assertEquals(View.GONE, p.footerLayout1.getVisibility());
        p.footerLayout2.performClick();
        assertEquals(View.VISIBLE, p.footerLayout1.getVisibility());
    }

    @Test
    public void loadsThirtyEntriesThenMoreOnScroll() throws Exception {
        // Adds 32 ten-minute entries spaced 20 minutes apart on 16.03, giving 35 entries in all,
        // of which the first load shows only 30.
        for (int i = 0; i < 32; i++) entry("Acme", "Web", "20", "Code", t("2024-03-16 00:00") + i * 1200000L, t("2024-03-16 00:10") + i * 1200000L, "", "");
        Protocol p = open();
        assertEquals(30, entries(p));
        // While more entries remain, the list carries one footer view, which disappears once the
        // last 5 are loaded after scrolling to the end.
        assertEquals(1, p.listView.getFooterViewsCount());
        p.listView.setSelection(p.listView.getCount() - 1);
        waitFor(() -> entries(p) == 35);
        assertEquals(0, p.listView.getFooterViewsCount());
    }

    @Test
    public void roundingAndSortDialogsReload() throws Exception {
        // This 09:07–09:52 entry on 13.03 is the oldest, so it ends up as the last row.
        entry("Beta", "App", "30", "Test", t("2024-03-13 09:07"), t("2024-03-13 09:52"), "", "");
        Protocol p = open();
        shadowOf(p).clickMenuItem(R.id.item_rounded);
        // Item 3 of the rounding dialog stores "15". The times then show 09:07 → 09:00 and 09:52 →
        // 09:45, and the duration is computed from the rounded times as 0:45.
        pick(ShadowAlertDialog.getLatestAlertDialog(), 3);
        waitLoaded(p);
        assertEquals("15", p.prefs.getString("rounded", ""));
        assertEquals(p.getString(R.string.textview_filter_rounded), p.filterTextView.getText().toString());
        HashMap<String, String> last = p.rows.get(p.rows.size() - 1);
        assertEquals("09:00", last.get("start_time"));
        assertEquals("09:45", last.get("end_time"));
        assertEquals("0:45", last.get("duration_text"));
        shadowOf(p).clickMenuItem(R.id.item_sort);
        // Item 1 of the sort dialog reverses the order, so the oldest day, 13.03, comes first.
        pick(ShadowAlertDialog.getLatestAlertDialog(), 1);
        waitLoaded(p);
        assertEquals("13.03.2024", p.rows.get(0).get("date_title"));
    }

    @Test
    public void clientFilterKeepsDayHeadersAndResetClearsIt() throws Exception {
        Protocol p = open();
        p.prefs.edit().putString("filter_client_id", one(db(), "SELECT _id FROM Client WHERE client = 'Acme'")).commit();
        // Request code 2 with RESULT_OK makes the screen reload with the filter preferences, as
        // when the filter screen returns. Only Acme's two entries and their 14.03 header remain.
        p.onActivityResult(2, Activity.RESULT_OK, null);
        waitLoaded(p);
        assertEquals(2, entries(p));
        assertEquals("1:45", p.rows.get(0).get("date_duration"));
        assertEquals(p.getString(R.string.textview_filter), p.filterTextView.getText().toString());
        // a filter that leaves nothing offers Reset
        p.prefs.edit().putString("filter_client_id", "999").putString("filter_startdate", String.valueOf(t("2030-01-01 00:00"))).commit();
        // Client id 999 plus a start date in 2030 matches nothing, which shows the empty text and
        // the Reset button.
        p.onActivityResult(2, Activity.RESULT_OK, null);
        waitLoaded(p);
        assertEquals(View.VISIBLE, p.emptyTextView.getVisibility());
        assertEquals(View.VISIBLE, p.resetButton.getVisibility());
        p.resetButton.performClick();
        waitLoaded(p);
        assertEquals(3, entries(p));
        // Reset stores empty strings rather than removing the keys, so the "x" default never comes
        // back.
        assertEquals("", p.prefs.getString("filter_client_id", "x"));
    }

    @Test
    public void tapEditsEntryAndAddStartsAtNow() throws Exception {
        Protocol p = open();
        // Tapping an entry starts Edit for a result, with the entry id in slot 1 of the "row"
        // extra.
        p.listView.performItemClick(null, position(p, work), 0);
        Intent edit = shadowOf(p).getNextStartedActivityForResult().intent;
        assertEquals(Edit.class.getName(), edit.getComponent().getClassName());
        assertEquals(String.valueOf(work), edit.getStringArrayExtra("row")[1]);
        long now = System.currentTimeMillis();
        shadowOf(p).clickMenuItem(R.id.item_add);
        String[] row = shadowOf(p).getNextStartedActivityForResult().intent.getStringArrayExtra("row");
        // A new entry has an empty id. Slots 8 and 11 both hold the current time cut to a whole
        // minute: a multiple of 60000 within 61 s of now.
        assertEquals("", row[1]);
        assertEquals(row[8], row[11]);
        assertTrue(Math.abs(Long.parseLong(row[8]) - now) < 61000 && Long.parseLong(row[8]) % 60000 == 0);
    }

    @Test
    public void deleteOneEntryAfterConfirming() throws Exception {
        Protocol p = open();
        context(p, 2, position(p, beta));
        yes();
        waitLoaded(p);
        assertEquals(p.getString(R.string.toast_entry_deleted), ShadowToast.getTextOfLatestToast());
        // Only the confirmed entry is removed: 3 → 2 rows in Data and 2 entries in the list.
        assertEquals("2", one(db(), "SELECT COUNT(*) FROM Data"));
        assertEquals(2, entries(p));
    }

    @Test
    public void filterByRowOpensFilterForThatDay() throws Exception {
        Protocol p = open();
        context(p, 3, position(p, work));
        // Filtering by a row passes the client name in slot 1 and the activity name in slot 5. It
        // also passes the bounds of that row's day, from 00:00:00 to 23:59:59, in slots 6 and 7.
        String[] row = shadowOf(p).getNextStartedActivityForResult().intent.getStringArrayExtra("row");
        assertEquals("Acme", row[1]);
        assertEquals("Code", row[5]);
        assertEquals(String.valueOf(t("2024-03-14 00:00")), row[6]);
        assertEquals(String.valueOf(t("2024-03-14 23:59") + 59000), row[7]);
    }

    @Test
    public void continueTurnsEntryIntoRunningRecording() throws Exception {
        Protocol p = open();
        context(p, 4, position(p, work));
        yes();
        // Continuing deletes the finished entry and restarts it as a running recording from its
        // original start.
        assertEquals("0", one(db(), "SELECT COUNT(*) FROM Data WHERE _id = " + work));
        assertEquals(String.valueOf(t("2024-03-14 09:00")), p.prefs.getString("start", ""));
        assertEquals("Code", p.prefs.getString("activity_text", ""));
        // The running recording is shown as ongoing notification 0 on a channel whose id is the
        // app name string.
        Notification n = shadowOf((NotificationManager) p.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(0);
        assertNotNull(n);
        assertTrue((n.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        assertEquals(p.getString(R.string.activity_app_name), n.getChannelId());
        assertTrue(p.isFinishing());
    }

    @Test
    public void adoptCopiesChoiceForMain() throws Exception {
        Protocol p = open();
        // Adopting copies the entry's client, project, activity and project rate into the prefs,
        // then finishes.
        context(p, 5, position(p, beta));
        assertEquals("Beta", p.prefs.getString("client_text", ""));
        assertEquals("App", p.prefs.getString("project_text", ""));
        assertEquals("Test", p.prefs.getString("activity_text", ""));
        assertEquals("30", p.prefs.getString("project_rate", ""));
        assertTrue(p.isFinishing());
    }

    @Test
    public void deleteAllRemovesOnlyTheListedEntries() throws Exception {
        Protocol p = open();
        p.prefs.edit().putString("filter_client_id", one(db(), "SELECT _id FROM Client WHERE client = 'Acme'")).commit();
        p.onActivityResult(2, Activity.RESULT_OK, null);
        waitLoaded(p);
        // With the Acme filter active, delete-all removes exactly the listed Acme entries, leaving
        // only beta. The list is then empty, so Reset appears.
        shadowOf(p).clickMenuItem(R.id.item_delete);
        yes();
        waitLoaded(p);
        assertEquals(String.valueOf(beta), one(db(), "SELECT GROUP_CONCAT(_id) FROM Data"));
        assertEquals(View.VISIBLE, p.resetButton.getVisibility());
    }

    @Test
    public void withoutActivationImportIsLockedAndBuyProShows() throws Exception {
        Protocol p = open();
        LinearLayout root = p.findViewById(R.id.linearlayout_protocol);
        // The bottom child of the root layout is an ImageView, and the import menu item only shows
        // the import/export message and starts no activity.
        assertTrue(root.getChildAt(root.getChildCount() - 1) instanceof ImageView);
        shadowOf(p).clickMenuItem(R.id.item_import);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(p.getString(R.string.message_import_export), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertEquals(null, shadowOf(p).getNextStartedActivityForResult());
    }
}
