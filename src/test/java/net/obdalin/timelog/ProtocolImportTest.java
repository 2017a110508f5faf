/*
 * Robolectric tests of importing a CSV file into the entry database through Protocol. The file
 * manager's answer reaches onActivityResult with "file_path", a dialog asks for confirmation, and
 * the tests poll with waitFor until Protocol's stopped flag is set. The tests cover a round trip
 * through Export into an emptied database, rows already present, bad rows, a line with no fields,
 * and dates whose format is ambiguous. The database helpers, open, yes, pick and waitFor come from
 * ProtocolTest by static import, and setUp prepares the database and the CSV folder before each
 * test.
 */
package net.obdalin.timelog;

import static net.obdalin.timelog.ProtocolTest.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;
import android.os.Looper;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.HashSet;
import java.util.Set;

import net.obdalin.timelog.activation.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ProtocolImportTest {

    /**
     * The header line, with 13 quoted columns separated by ";"; the rows written below follow the
     * same column order.
     */
    static final String HEAD = "\"Date\";\"From\";\"Date\";\"To\";\"Duration\";\"Pause\";\"Rate\";\"Turnover\";\"Client\";\"Project\";\"Activity\";\"Notes\";\"Tags\"";

    File file;

    @Before
    public void setUp() {
        initDb();
        // The file lies in MPS-TimeLog/CSV under external storage; mkdirs creates the missing
        // folders.
        file = new File(Environment.getExternalStorageDirectory(), "MPS-TimeLog/CSV/entries.csv");
        file.getParentFile().mkdirs();
    }

    /** Writes the lines as Export writes a CSV: CP1252, ";" and CRLF. */
    void write(String... lines) throws Exception {
        // Each line, the last one included, is followed by CRLF and encoded in CP1252.
        try (Writer w = new OutputStreamWriter(new FileOutputStream(file), "CP1252")) {
            for (String line : lines) w.append(line).append("\r\n");
        }
    }

    /** Export as Protocol opens it, with every column chosen, writes the file as CSV. */
    static void export(Protocol p, File file) throws Exception {
        // Every data column is selected by storing all values_data entries, joined with commas,
        // under "data" in "prefs" before Export is built.
        app().getSharedPreferences("prefs", 0).edit().putString("data", String.join(",", app().getResources().getStringArray(R.array.values_data))).apply();
        // Export is given the net, pause and turnover totals that Protocol shows.
        Intent intent = new Intent(p, Export.class).putExtra("net", p.netTextView.getText().toString())
                .putExtra("pause", p.pauseTextView.getText().toString()).putExtra("turnover", p.turnoverTextView.getText().toString());
        Export export = Robolectric.buildActivity(Export.class, intent).setup().get();
        export.fileNameField.setText("entries");
        // The toast record is reset so waitFor ends on Export's own toast, not an earlier one.
        ShadowToast.reset();
        shadowOf(export).clickMenuItem(R.id.item_ok);
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(export.getString(R.string.toast_export_successful, file.getPath()), ShadowToast.getTextOfLatestToast());
    }

    /** Every entry with its names, rate and tag names, for comparing two databases. */
    static Set<String> dump() {
        Set<String> all = new HashSet<>();
        // Inner joins leave out entries whose client, project or activity is missing. Rate is
        // parsed as a double so "20" and "20.00" compare equal, and tags are compared by name, so
        // ids given anew on import still match. Equal entries fold into one element of the set.
        try (SQLiteDatabase db = db(); Cursor c = db.rawQuery("SELECT a.start, a.end, b.client, c.project, c.rate, d.activity, a.notes, a.tags FROM Data a JOIN Client b ON (a.client = b._id) JOIN Project c ON (a.project = c._id) JOIN Activity d ON (a.activity = d._id)", null)) {
            while (c.moveToNext())
                all.add(c.getLong(0) + "|" + c.getLong(1) + "|" + c.getString(2) + "|" + c.getString(3) + "|" + Double.parseDouble(c.getString(4)) + "|" + c.getString(5) + "|" + c.getString(6) + "|"
                        + unnamed.AppUtils.getFilterNames(app(), "tag", "Tag", c.getString(7), 0).trim());
        }
        return all;
    }

    /** Protocol's answer from the File manager, then Yes in the confirmation. */
    static void confirmImport(Protocol p, File file) {
        // Request code 1 carries the picked file; the confirmation must name "entries.csv" and
        // "1".
        p.onActivityResult(1, Activity.RESULT_OK, new Intent().putExtra("file_path", file.getPath()));
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(p.getString(R.string.message_import, "entries.csv", "1"), shadowOf(confirm).getMessage().toString());
        yes();
    }

    static void waitEnded(Protocol p) throws InterruptedException {
        // Waits until the import has stopped and its progress dialog has closed.
        waitFor(() -> p.stopped && !p.progressDialog.isShowing());
    }

    @Test
    public void exportedFileImportsBackIntoEmptyDatabase() throws Exception {
        entry("Acme", "Web", "20", "Code", t("2024-03-14 09:00"), t("2024-03-14 10:30"), "2;1", "first note");
        entry("Acme", "Web", "20", "Pause", t("2024-03-14 10:30"), t("2024-03-14 10:45"), "", "");
        // This entry spans midnight, from 23:00 to 01:00 the next day, so the round trip covers an
        // end date that differs from the start date.
        entry("Beta", "App", "35.5", "Test", t("2024-03-15 23:00"), t("2024-03-16 01:00"), "1", "");
        // Tag ids 1 and 2 get names, so the entries' "2;1" and "1" resolve to names in dump.
        try (SQLiteDatabase db = db()) { db.execSQL("INSERT INTO Tag (tag) VALUES ('alpha'), ('beta')"); }
        Set<String> before = dump();
        export(open(), file);
        // The database is deleted and built empty again, so the import alone must recreate
        // clients, projects, activities and tags.
        app().deleteDatabase("MPS-TimeLog");
        initDb();
        Protocol p = open();
        confirmImport(p, file);
        Set<String> messages = new HashSet<>();
        TextView message = p.progressDialog.findViewById(android.R.id.message);
        // The dialog text is collected at every poll; the read, check and write stage messages
        // must each be seen before the import stops.
        waitFor(() -> { messages.add(message.getText().toString()); return p.stopped; });
        waitLoaded(p);
        assertEquals(p.getString(R.string.toast_csv_import_successful), ShadowToast.getTextOfLatestToast());
        assertEquals(before, dump());
        assertEquals(3, entries(p));
        for (int m : new int[]{R.string.message_import_read, R.string.message_import_check, R.string.message_import_write})
            assertTrue(messages.contains(p.getString(m)));
    }

    @Test
    public void rowsAlreadyPresentAreSkipped() throws Exception {
        entry("Acme", "Web", "20", "Code", t("2024-03-14 09:00"), t("2024-03-14 10:30"), "", "");
        // The first row equals the stored entry and is skipped, and only the 11:00 row is added;
        // "Code" still exists once, so the import uses the existing activity rather than adding
        // another.
        write(HEAD, "14.03.2024;09:00;14.03.2024;10:30;1:30;;20.00;30.00;\"Acme\";\"Web\";\"Code\";\"\";\"\"",
                "14.03.2024;11:00;14.03.2024;12:00;1:00;;20.00;20.00;\"Acme\";\"Web\";\"Code\";\"\";\"\"");
        Protocol p = open();
        confirmImport(p, file);
        waitEnded(p);
        try (SQLiteDatabase db = db()) {
            assertEquals("2", one(db, "SELECT COUNT(*) FROM Data"));
            assertEquals("1", one(db, "SELECT COUNT(*) FROM Data WHERE start = ?", String.valueOf(t("2024-03-14 11:00"))));
            assertEquals("1", one(db, "SELECT COUNT(*) FROM Activity WHERE activity = 'Code'"));
        }
    }

    @Test
    public void badRowsAreListedAndNothingIsImported() throws Exception {
        // A header, one valid row and 25 bad rows: row 2 ends before it starts, row 3 has the time
        // "12:7", and rows 4 to 26 have an empty client. Rows are numbered from 1 after the
        // header.
        String[] lines = new String[27];
        lines[0] = HEAD;
        lines[1] = "14.03.2024;09:00;14.03.2024;10:30;1:30;;20.00;30.00;\"Acme\";\"Web\";\"Code\";\"\";\"\"";
        lines[2] = "14.03.2024;11:00;14.03.2024;10:30;;;20.00;;\"Acme\";\"Web\";\"Code\";\"\";\"\"";
        lines[3] = "14.03.2024;11:00;14.03.2024;12:7;;;20.00;;\"Acme\";\"Web\";\"Code\";\"\";\"\"";
        for (int i = 4; i < lines.length; i++) lines[i] = "15.03.2024;09:00;15.03.2024;10:00;1:00;;-;-;\"\";\"Web\";\"Code\";\"\";\"\"";
        write(lines);
        Protocol p = open();
        confirmImport(p, file);
        waitFor(() -> p.stopped);
        String errors = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
        assertTrue(errors.startsWith("2" + p.getString(R.string.error_end) + "\n3" + p.getString(R.string.error_time) + "\n4" + p.getString(R.string.error_client)));
        // 21 lines means 20 listed rows followed by the error_etc line; the valid row 1 is not
        // imported either.
        assertEquals(21, errors.split("\n").length);
        assertTrue(errors.endsWith(p.getString(R.string.error_etc) + "\n"));
        assertEquals("0", one(db(), "SELECT COUNT(*) FROM Data"));
    }

    @Test
    public void aFirstLineWithoutFieldsIsListedAsABadRow() throws Exception {
        write(HEAD, "stray text", "14.03.2024;09:00;14.03.2024;10:30;1:30;;20.00;30.00;\"Acme\";\"Web\";\"Code\";\"\";\"\"");
        Protocol p = open();
        confirmImport(p, file);
        waitFor(() -> p.stopped);
        // "stray text" has no ";"-separated fields, so it is reported as row 1 with error_column,
        // and even the valid row after it is not written.
        assertEquals("1" + p.getString(R.string.error_column) + "\n", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertEquals("0", one(db(), "SELECT COUNT(*) FROM Data"));
    }

    @Test
    public void ambiguousDatesAskForTheFormatAndCancelStops() throws Exception {
        // In 04.03.2024 both the day and the month are 12 or less, so the import must ask for the
        // date format; option 1 gives 4 March at 09:00.
        write(HEAD, "04.03.2024;09:00;04.03.2024;10:00;1:00;;20.00;20.00;\"Acme\";\"Web\";\"Code\";\"\";\"\"");
        Protocol p = open();
        confirmImport(p, file);
        waitFor(() -> p.getString(R.string.dialog_import_dateformat).equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle())));
        pick(ShadowAlertDialog.getLatestAlertDialog(), 1);
        waitFor(() -> p.stopped);
        waitLoaded(p);
        assertEquals(String.valueOf(t("2024-03-04 09:00")), one(db(), "SELECT start FROM Data"));
        // the same question again, answered with Cancel
        confirmImport(p, file);
        waitFor(() -> p.getString(R.string.dialog_import_dateformat).equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle())));
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        waitEnded(p);
        assertEquals(p.getString(R.string.toast_import_cancel), ShadowToast.getTextOfLatestToast());
        assertEquals("1", one(db(), "SELECT COUNT(*) FROM Data"));
    }
}
