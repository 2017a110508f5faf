/*
 * Robolectric tests for the Select screen, which lists clients, projects, activities or tags and
 * lets the user pick, check, add, edit, delete and archive them. open() passes the nine-slot "row"
 * extra: slot 0 is the list type (1 client, 2 project, 3 activity, 4 tag), slot 1 the mode, slots
 * 5 and 6 the parent client and project ids, and slot 8 the tag ids to pre-check. Rows are created
 * with insert(), which sets up the schema on first use, so ids follow insertion order from 1.
 * Tests read outcomes from the "prefs" preferences, the result intent, the dialog fields and the
 * database.
 */
package net.obdalin.timelog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.ListView;

import net.obdalin.timelog.activation.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import unnamed.AppUtils;

@RunWith(RobolectricTestRunner.class)
public class SelectTest {

    private Context app;
    /**
     * Built lazily by the first insert() of a test and reset in setUp, so each test gets the
     * schema created once.
     */
    private ActivityController<Select> controller;

    @Before
    public void setUp() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        app = RuntimeEnvironment.getApplication();
        controller = null;
        // The "dotcomma" setting is set to "." so that the rates these tests expect are shown with
        // a dot, as in "12.50".
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("dotcomma", ".").commit();
    }

    /** The schema as the program makes it, then the rows; pairs of column and value. */
    private long insert(String table, String... columnValues) {
        // The activity is only built, not created, and serves as the Context for initDatabase.
        if (controller == null) {
            controller = Robolectric.buildActivity(Select.class, new Intent());
            AppUtils.initDatabase(controller.get());
        }
        ContentValues values = new ContentValues();
        // Arguments come in column/value pairs, all stored as strings. The returned id is the new
        // row id from SQLiteDatabase.insert.
        for (int i = 0; i < columnValues.length; i += 2)
            values.put(columnValues[i], columnValues[i + 1]);
        try (SQLiteDatabase db = app.openOrCreateDatabase("MPS-TimeLog", 0, null)) {
            return db.insert(table, null, values);
        }
    }

    private String query(String sql, String... args) {
        try (SQLiteDatabase db = app.openOrCreateDatabase("MPS-TimeLog", 0, null)) {
            // stringForQuery returns the first column of the first row and throws if the query
            // yields no row.
            return android.database.DatabaseUtils.stringForQuery(db, sql, args);
        }
    }

    /** Opens Select as its callers do: the 9-slot "row" extra. */
    private Select open(String type, String mode, String client, String project, String tags) {
        // Slots 2, 3, 4 and 7 stay empty because none of these tests needs them.
        Intent intent = new Intent(app, Select.class).putExtra("row",
                new String[]{type, mode, "", "", "", client, project, "", tags});
        // Idling after setup lets the list load that was posted during start-up fill listView.
        Select select = Robolectric.buildActivity(Select.class, intent).setup().get();
        idle();
        return select;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String names(Select select, String field) {
        StringBuilder sb = new StringBuilder();
        ListView list = select.listView;
        // Joins the given field of every list position in display order, which the tests compare
        // against an expected sorted list.
        for (int i = 0; i < list.getCount(); i++)
            sb.append(i > 0 ? "," : "").append(select.getRowValue(field, i));
        return sb.toString();
    }

    private static int position(Select select, String field, String name) {
        for (int i = 0; i < select.listView.getCount(); i++)
            if (name.equals(select.getRowValue(field, i)))
                return i;
        throw new AssertionError(name);
    }

    private static void tap(Select select, String field, String name) {
        shadowOf(select.listView).performItemClick(position(select, field, name));
        idle();
    }

    /**
     * The item id carries the list position, and the group selects the action: 1 edits, 2 deletes,
     * 3 archives or reactivates.
     */
    private static void context(Select select, int group, String field, String name) {
        RoboMenuItem item = new RoboMenuItem(position(select, field, name));
        item.setGroupId(group);
        select.onContextItemSelected(item);
        idle();
    }

    private static void pressYes() {
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    /**
     * Fills the open add or edit dialog and presses its positive button; a null rate leaves the
     * rate field untouched.
     */
    private static void save(Select select, String name, String rate) {
        select.nameField.setText(name);
        if (rate != null)
            select.rateField.setText(rate);
        pressYes();
    }

    private static String[] result(Select select) {
        // The result code is asserted before reading the extra, so a cancelled result fails the
        // test here.
        assertEquals(Activity.RESULT_OK, shadowOf(select).getResultCode());
        return shadowOf(select).getResultIntent().getStringArrayExtra("row");
    }

    private SharedPreferences prefs() {
        // Choices made in mode 1 go to this "prefs" file, while settings such as "showarchive" and
        // "dotcomma" live in the default preferences.
        return app.getSharedPreferences("prefs", 0);
    }

    @Test
    public void listsFollowTheChosenParentAndHideArchived() {
        // Ids: clients 1 Acme, 2 Old (archived), 3 Beta; projects 1 Web and 2 Shop (archived) for
        // client 1, and 3 Other for client 3; activities 1 Coding under project 1 and 2 Elsewhere
        // under project 3.
        insert("Client", "client", "Acme");
        insert("Client", "client", "Old", "archive", "1");
        insert("Client", "client", "Beta");
        insert("Project", "project", "Web", "client", "1");
        insert("Project", "project", "Shop", "client", "1", "archive", "1");
        insert("Project", "project", "Other", "client", "3");
        insert("Activity", "activity", "Coding", "project", "1", "client", "1");
        insert("Activity", "activity", "Elsewhere", "project", "3", "client", "3");
        // Lists are sorted by name, leave out archived rows and keep only the children of the
        // passed client or project. Mode 2 of the activity list adds "Pause" at the top.
        assertEquals("Acme,Beta", names(open("1", "1", "", "", ""), "client"));
        assertEquals("Web", names(open("2", "1", "1", "", ""), "project"));
        assertEquals("Coding", names(open("3", "1", "1", "1", ""), "activity"));
        assertEquals("Pause,Coding", names(open("3", "2", "1", "1", ""), "activity"));
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("showarchive", true).commit();
        // With showarchive set, the archived rows join the sorted lists.
        assertEquals("Acme,Beta,Old", names(open("1", "1", "", "", ""), "client"));
        assertEquals("Shop,Web", names(open("2", "1", "1", "", ""), "project"));
    }

    @Test
    public void pickInMode1StoresTheChoiceWithItsLastProjectAndActivity() {
        insert("Client", "client", "Acme");
        insert("Project", "project", "Web", "client", "1", "rate", "12.5");
        insert("Activity", "activity", "Coding", "project", "1", "client", "1");
        insert("Data", "client", "1", "project", "1", "activity", "1", "start", "1000");
        // This later data row is a Pause (activity -1). Picking Acme still restores Coding, so the
        // pause entry is not taken as the last activity.
        insert("Data", "client", "1", "project", "1", "activity", "-1", "start", "2000");
        Select select = open("1", "1", "", "", "");
        tap(select, "client", "Acme");
        assertTrue(select.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(select).getResultCode());
        SharedPreferences p = prefs();
        assertEquals("1|Acme|1|Web|12.5|1|Coding", p.getString("client_id", "") + "|" + p.getString("client_text", "") + "|"
                + p.getString("project_id", "") + "|" + p.getString("project_text", "") + "|" + p.getString("project_rate", "")
                + "|" + p.getString("activity_id", "") + "|" + p.getString("activity_text", ""));

        // Clearing only the activity, then picking project Web, restores Coding from the project's
        // data alone.
        p.edit().remove("activity_id").remove("activity_text").commit();
        tap(open("2", "1", "1", "", ""), "project", "Web");
        assertEquals("1|Coding", p.getString("activity_id", "") + "|" + p.getString("activity_text", ""));
    }

    @Test
    public void pickInMode2ReturnsProjectWithRawRate() {
        insert("Client", "client", "Acme");
        insert("Project", "project", "Web", "client", "1", "rate", "12.5");
        Select select = open("2", "2", "1", "", "");
        // The list shows the rate with two decimals, but the result carries the stored "12.5"
        // unchanged, as id, name and rate.
        assertEquals("12.50", select.getRowValue("rate", 0));
        tap(select, "project", "Web");
        assertEquals("1,Web,12.5", String.join(",", result(select)));
    }

    @Test
    public void tagsToggleAndOkReturnsTheCheckedIds() {
        insert("Tag", "tag", "red");
        insert("Tag", "tag", "green");
        insert("Tag", "tag", "blue");
        // Slot 8 "2" pre-checks green. The three taps then check red, uncheck green and check
        // blue, leaving ids 1 and 3, which are returned joined by ";".
        Select select = open("4", "1", "", "", "2");
        assertTrue(select.checkedIds.contains("2"));
        tap(select, "tag", "red");
        tap(select, "tag", "green");
        tap(select, "tag", "blue");
        assertTrue(shadowOf(select).clickMenuItem(R.id.item_ok));
        assertEquals("1;3", result(select)[0]);
    }

    @Test
    public void checkAllDuringASearchChecksOnlyTheRowsShown() {
        insert("Client", "client", "Alpha");
        insert("Client", "client", "beta");
        insert("Client", "client", "Gamma");
        Select select = open("1", "3", "", "", "");
        // The search matches ignoring case, so "ET" keeps only "beta".
        select.searchView.setQuery("ET", false);
        idle();
        assertEquals("beta", names(select, "client"));
        // Check-all during a search checks only the rows shown (id 2); after the search closes it
        // checks all 3. OK with nothing checked cancels the result.
        shadowOf(select).clickMenuItem(R.id.item_check);
        assertEquals("[2]", select.checkedIds.toString());
        select.searchMenuItem.collapseActionView();
        idle();
        shadowOf(select).clickMenuItem(R.id.item_check);
        assertEquals(3, select.checkedIds.size());
        shadowOf(select).clickMenuItem(R.id.item_uncheck);
        assertTrue(select.checkedIds.isEmpty());
        shadowOf(select).clickMenuItem(R.id.item_ok);
        assertEquals(Activity.RESULT_CANCELED, shadowOf(select).getResultCode());
    }

    @Test
    public void addingATagKeepsThePassedChecksOnce() {
        insert("Tag", "tag", "red");
        Select select = open("4", "2", "", "", "1");
        shadowOf(select).clickMenuItem(R.id.item_add);
        save(select, "green", null);
        // The new tag joins the list in name order, ahead of red.
        assertEquals("green,red", names(select, "tag"));
        shadowOf(select).clickMenuItem(R.id.item_ok);
        assertEquals(Activity.RESULT_CANCELED, shadowOf(select).getResultCode());
    }

    @Test
    public void addNeedsAUniqueNameIgnoringCase() {
        insert("Client", "client", "Acme");
        insert("Client", "client", "Old", "archive", "1");
        Select select = open("1", "1", "", "", "");
        shadowOf(select).clickMenuItem(R.id.item_add);
        // Blank names count as empty. "ACME" clashes with Acme ignoring case, and "old" clashes
        // with the archived client, which gets its own message.
        save(select, "  ", null);
        assertEquals(app.getString(R.string.toast_client_empty), select.nameField.getError().toString());
        save(select, "ACME", null);
        assertEquals(app.getString(R.string.toast_client_exists), select.nameField.getError().toString());
        save(select, "old", null);
        assertEquals(app.getString(R.string.toast_client_exists_archive), select.nameField.getError().toString());
        save(select, "New", null);
        // In mode 1 a saved new client becomes the choice and the screen finishes, storing the new
        // row's id and name.
        assertTrue(select.isFinishing());
        assertEquals("New", prefs().getString("client_text", ""));
        assertEquals(prefs().getString("client_id", ""), query("SELECT _id FROM Client WHERE client = ?", "New"));
    }

    @Test
    public void emptyListOpensTheAddDialogAndTheNewProjectIsReturned() {
        insert("Client", "client", "Acme");
        insert("Client", "client", "Beta");
        insert("Project", "project", "Web", "client", "2");
        // Client 1 has no projects (Web belongs to client 2), so the empty list opens the add
        // dialog by itself.
        Select select = open("2", "2", "1", "", "");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals(app.getString(R.string.dialog_project_add), shadowOf(dialog).getTitle().toString());
        // "web" is accepted because project names only clash within one client. The rate ",5" is
        // shown as "0,5" in the field and returned as "0.5".
        save(select, "web", ",5");
        assertEquals("0,5", select.rateField.getText().toString());
        String[] row = result(select);
        assertEquals("web|0.5", row[1] + "|" + row[2]);
        assertEquals("1", query("SELECT client FROM Project WHERE _id = ?", row[0]));
    }

    @Test
    public void rateFieldKeepsAReadableNumber() {
        insert("Client", "client", "Acme");
        Select select = open("2", "1", "1", "", "");
        // Input beyond two decimals is cut, not rounded: 12.345 → 12.34. A second separator is
        // dropped: "1,2," → "1,2".
        select.rateField.setText("12.345");
        assertEquals("12.34", select.rateField.getText().toString());
        select.rateField.setText("1,2,");
        assertEquals("1,2", select.rateField.getText().toString());
    }

    @Test
    public void editRenamesTheProjectAndRefreshesTheSelection() {
        insert("Client", "client", "Acme");
        insert("Project", "project", "Web", "client", "1", "rate", "10");
        prefs().edit().putString("project_id", "1").putString("project_text", "Web").commit();
        Select select = open("2", "1", "1", "", "");
        context(select, 1, "project", "Web");
        // The edit dialog is prefilled with the name and the rate formatted with two decimals.
        assertEquals("Web|10.00", select.nameField.getText() + "|" + select.rateField.getText());
        save(select, "Shop", "12,5");
        assertEquals("Shop|12.5", query("SELECT project || '|' || rate FROM Project WHERE _id = 1"));
        // Project 1 is the stored choice, so the rename and the new rate are also written to the
        // prefs.
        assertEquals("Shop|12.5", prefs().getString("project_text", "") + "|" + prefs().getString("project_rate", ""));
        assertEquals("Shop", names(select, "project"));
    }

    @Test
    public void deletingAClientCascadesAfterConfirmation() {
        insert("Client", "client", "Acme");
        insert("Client", "client", "Beta");
        insert("Project", "project", "Web", "client", "1");
        insert("Project", "project", "Shop", "client", "2");
        insert("Activity", "activity", "Coding", "project", "1", "client", "1");
        insert("Data", "client", "1", "project", "1", "activity", "1", "start", "1000");
        insert("Data", "client", "2", "project", "2", "activity", "-1", "start", "2000");
        prefs().edit().putString("client_id", "1").putString("project_id", "1").commit();
        Select select = open("1", "1", "", "", "");
        context(select, 2, "client", "Acme");
        // Nothing is deleted until the confirmation is pressed.
        assertEquals("2", query("SELECT COUNT(*) FROM Client"));
        pressYes();
        // Deleting Acme removes its project Web, its activity Coding and its data row, leaving
        // Beta, Shop and Beta's pause entry. Activities are counted only where _id > 0.
        assertEquals("1|1|0|1", query("SELECT (SELECT COUNT(*) FROM Client) || '|' || (SELECT COUNT(*) FROM Project) || '|'"
                + " || (SELECT COUNT(*) FROM Activity WHERE _id > 0) || '|' || (SELECT COUNT(*) FROM Data)"));
        assertEquals("Beta", names(select, "client"));
        // The stored client and project pointed at the deleted client, so both are cleared to
        // empty strings.
        assertEquals("", prefs().getString("client_id", "x") + prefs().getString("project_id", "x"));
        assertEquals(app.getString(R.string.toast_client_deleted), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void deletingIsRefusedWhileARecordingRuns() {
        insert("Tag", "tag", "red");
        // A stored "start" means a recording is running. While it is, deleting only shows a toast,
        // opens no dialog and keeps the tag.
        prefs().edit().putString("start", "1000").commit();
        Select select = open("4", "1", "", "", "");
        context(select, 2, "tag", "red");
        assertEquals(app.getString(R.string.toast_delete_blocked), ShadowToast.getTextOfLatestToast());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals("1", query("SELECT COUNT(*) FROM Tag"));
    }

    @Test
    public void archivingHidesAProjectAndReactivatingBringsItBack() {
        insert("Client", "client", "Acme");
        insert("Project", "project", "Web", "client", "1");
        prefs().edit().putString("project_id", "1").putString("project_text", "Web").commit();
        Select select = open("2", "1", "1", "", "");
        // The same group 3 action archives an active row and reactivates an archived one; the
        // dialog title tells which.
        context(select, 3, "project", "Web");
        assertEquals(app.getString(R.string.dialog_archive), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        pressYes();
        assertEquals("1", query("SELECT archive FROM Project WHERE _id = 1"));
        // The only project is now archived and hidden, so the list view is gone. The stored
        // project choice is cleared.
        assertEquals(android.view.View.GONE, select.listView.getVisibility());
        assertEquals("", prefs().getString("project_id", "x"));
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("showarchive", true).commit();
        select = open("2", "1", "1", "", "");
        context(select, 3, "project", "Web");
        pressYes();
        assertEquals("0", query("SELECT archive FROM Project WHERE _id = 1"));
        assertEquals(app.getString(R.string.toast_reactivate_successful), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void adoptPutsAnotherClientsProjectNameIntoTheDialog() {
        insert("Client", "client", "Acme");
        insert("Client", "client", "Beta");
        insert("Project", "project", "Design", "client", "2");
        Select select = open("2", "1", "1", "", "");
        // Client 1 has no projects, so the add dialog is already open. Its adopt button opens a
        // list of project names to copy.
        AlertDialog addDialog = ShadowAlertDialog.getLatestAlertDialog();
        addDialog.findViewById(R.id.button_adopt).performClick();
        idle();
        AlertDialog adopt = ShadowAlertDialog.getLatestAlertDialog();
        ListView list = (ListView) shadowOf(adopt).getView();
        assertNotNull(list);
        // Choosing Design, client 2's project, puts its name into the add dialog's name field and
        // closes the adopt list.
        shadowOf(list).performItemClick(0);
        idle();
        assertEquals("Design", select.nameField.getText().toString());
        assertFalse(adopt.isShowing());
    }
}
