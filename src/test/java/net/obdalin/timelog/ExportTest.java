/*
 * Robolectric tests that run the Export activity from menu to finished file. setUp mounts storage,
 * opens Export with the totals Protocol would pass, and seeds one client, project and activity
 * plus three entries on 4 March 2024: two work spans with a pause between them. Each test picks
 * columns or a format through the activity's list dialogs, presses OK in the menu and waits for
 * the result toast. It then reads back the file written under the MPS-TimeLog folder. The helpers
 * all work on the paused main looper, so every click is followed by idle() before its effects can
 * be checked.
 */
package net.obdalin.timelog;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.ListView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.util.Calendar;
import java.util.zip.Inflater;


import net.obdalin.timelog.activation.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import unnamed.AppUtils;

@RunWith(RobolectricTestRunner.class)
public class ExportTest {

    /**
     * The activity under test; restart() replaces it so that settings stored after setUp are read.
     */
    private Export export;
    /**
     * Root of the exported files; the tests expect a subfolder per target: CSV, Mail when sending,
     * PDF.
     */
    private File base;
    /**
     * Kept so that restart() reopens Export with the same totals extras.
     */
    private Intent intent;

    /** Export as Protocol opens it, over two entries and a pause on 4 March 2024. */
    @Before
    public void setUp() throws Exception {
        // Runs before the activity is built, so external storage is in place when Export starts
        // and when base is resolved.
        LaunchTest.mountStorage();
        base = new File(Environment.getExternalStorageDirectory(), "MPS-TimeLog");
        // These totals are copied into the files as given: 9:00–10:30 and 10:45–12:15 give 3:00
        // net, and 3 h at a rate of 30 give 90.00.
        intent = new Intent(RuntimeEnvironment.getApplication(), Export.class)
                .putExtra("net", "3:00").putExtra("pause", "0:15").putExtra("turnover", "90.00");
        export = Robolectric.buildActivity(Export.class, intent).setup().get();
        // Called before the inserts below, which need the Client, Project, Activity and Data
        // tables.
        AppUtils.initDatabase(export);
        SQLiteDatabase db = export.openOrCreateDatabase("MPS-TimeLog", 0, null);
        db.execSQL("INSERT INTO Client (_id, client, archive) VALUES (1, 'ACME', 0)");
        // The rate is stored as text; 1:30 at 30 gives the 45.00 turnover of the first CSV row.
        db.execSQL("INSERT INTO Project (_id, project, client, rate, archive) VALUES (1, 'Web', 1, '30', 0)");
        db.execSQL("INSERT INTO Activity (_id, activity, project, client) VALUES (1, 'Coding', 1, 1)");
        // Parentheses and double quotes exercise escaping: CSV doubles the quotes, and the PDF
        // string puts a backslash before each parenthesis.
        entry(db, 1, 9, 0, 10, 30, "first (a) \"b\"");
        // Activity -1 marks a pause; the outputs name it "Pause", and a null note becomes an empty
        // field.
        entry(db, -1, 10, 30, 10, 45, null);
        entry(db, 1, 10, 45, 12, 15, "second");
        db.close();
    }

    /**
     * Inserts one Data row for client 1 and project 1 on 4 March 2024; only activity, times and
     * notes vary.
     */
    private static void entry(SQLiteDatabase db, int activity, int h1, int m1, int h2, int m2, String notes) {
        db.execSQL("INSERT INTO Data (client, project, activity, start, end, notes) VALUES (1, 1, ?, ?, ?, ?)",
                new Object[] {activity, time(h1, m1), time(h2, m2), notes});
    }

    private static long time(int hour, int minute) {
        Calendar c = Calendar.getInstance();
        // clear() zeroes seconds and milliseconds, so the stored times are whole minutes in the
        // default zone and format back exactly.
        c.clear();
        c.set(2024, Calendar.MARCH, 4, hour, minute);
        return c.getTimeInMillis();
    }

    private static void idle() {
        // Runs every task queued on the paused main looper, such as dialog clicks and posted UI
        // updates.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Export opened again, as after a change in Settings. */
    private void restart() {
        export = Robolectric.buildActivity(Export.class, intent).setup().get();
    }

    /** The inflated content stream of the PDF's first page. */
    private static String pdfPage(String pdf) throws Exception {
        // ">>stream\n" is 9 characters, so start is the first byte of the compressed data. The
        // data ends just before "\nendstream". ISO-8859-1 maps each char back to one byte, which
        // is why the file is read with that charset.
        int start = pdf.indexOf(">>stream\n") + 9;
        Inflater inflater = new Inflater();
        inflater.setInput(pdf.substring(start, pdf.indexOf("\nendstream", start)).getBytes("ISO-8859-1"));
        ByteArrayOutputStream text = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        // inflate returns 0 once no output is left. The assertion that follows requires the whole
        // stream to be one complete zlib stream.
        for (int n; (n = inflater.inflate(buffer)) > 0; )
            text.write(buffer, 0, n);
        assertTrue(inflater.finished());
        return text.toString("CP1252");
    }

    /** Clicks the given rows of the list dialog that the button opens. */
    private static AlertDialog choose(int buttonId, Export export, int... rows) {
        // The button opens a list dialog; each row is clicked with the row number as both position
        // and id.
        export.findViewById(buttonId).performClick();
        idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ListView list = (ListView) shadowOf(dialog).getView();
        for (int row : rows)
            list.performItemClick(null, row, row);
        // Lets the dialog's click handlers run. The format dialog applies its choice without a
        // positive button, while the data dialog still needs OK.
        idle();
        return dialog;
    }

    /** Waits for the export's last toast. */
    private static String toast() throws InterruptedException {
        idle();
        // Polls for at most 600 × 50 ms = 30 s, idling between sleeps so work that finishes later
        // still gets its toast shown. Returns null if no toast ever appears.
        for (int i = 0; i < 600 && ShadowToast.getTextOfLatestToast() == null; i++) {
            Thread.sleep(50);
            idle();
        }
        return ShadowToast.getTextOfLatestToast();
    }

    /** OK in the menu, then waits for the end. */
    private String runExport() throws InterruptedException {
        // Clears any older toast so that only the export's own result counts.
        ShadowToast.reset();
        shadowOf(export).clickMenuItem(R.id.item_ok);
        return toast();
    }

    @Test
    public void csvHoldsTheChosenColumnsAndTheTotals() throws Exception {
        // the data dialog adds Pause and Turnover to the default columns
        AlertDialog dialog = choose(R.id.button_data, export, 5, 7);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("date_start,time_start,time_end,duration,pause,turnover,client,project,activity,notes,tags",
                export.getSharedPreferences("prefs", 0).getString("data", null));
        assertEquals("Start date, Start time, End time, Duration, Pause, Turnover, Client, Project, Activity, Notes, Tags",
                export.dataButton.getText().toString());
        export.fileNameField.setText("log");

        File file = new File(base, "CSV/log.csv");
        assertEquals(export.getString(R.string.toast_export_successful, file.getPath()), runExport());
        // Lines end in CRLF and the file is CP1252. The five lines are a header, three entries and
        // the totals row; lines[3] is the second work entry and is not checked.
        String[] lines = new String(Files.readAllBytes(file.toPath()), Charset.forName("CP1252")).split("\r\n");
        assertEquals(5, lines.length);
        assertEquals("\"Date\";\"From\";\"To\";\"Duration\";\"Pause\";\"Turnover\";\"Client\";\"Project\";\"Activity\";\"Notes\";\"Tags\"", lines[0]);
        // Dates default to dd.MM.yyyy and fields are separated by semicolons. Text fields are
        // quoted, with inner quotes doubled. A work row leaves Pause empty, and 1.5 h × 30 =
        // 45.00.
        assertEquals("04.03.2024;09:00;10:30;1:30;;45.00;\"ACME\";\"Web\";\"Coding\";\"first (a) \"\"b\"\"\";\"\"", lines[1]);
        // A pause row swaps the columns: Duration is empty, Pause holds 0:15 and Turnover is "-".
        assertEquals("04.03.2024;10:30;10:45;;0:15;-;\"ACME\";\"Web\";\"Pause\";\"\";\"\"", lines[2]);
        // The totals row carries the three intent extras unchanged under their columns.
        assertEquals(";;;3:00;0:15;90.00;;;;;", lines[4]);
    }

    @Test
    public void htmlIsSentAsATableInTheMailFolder() throws Exception {
        // decimal hours instead of h:mm
        PreferenceManager.getDefaultSharedPreferences(export).edit().putString("duration", ",").apply();
        // The duration setting is read when Export starts, so the activity is reopened.
        restart();
        // In the format list, row 1 is HTML and row 2 is PDF.
        choose(R.id.button_format, export, 1);
        assertEquals("HTML", export.formatButton.getText().toString());
        // Sending puts the file into the Mail folder instead of HTML's own and starts a share
        // chooser afterwards.
        export.sendCheckBox.setChecked(true);
        export.fileNameField.setText("log");

        File file = new File(base, "Mail/log.html");
        assertEquals(export.getString(R.string.toast_export_successful, file.getPath()), runExport());
        String html = new String(Files.readAllBytes(file.toPath()), "UTF-8");
        assertTrue(html.contains("\t\t\t<td>Date</td>\n\t\t\t<td>From</td>"));
        // With decimal hours, 10:45–12:15 becomes 1.50, while the total cell below still shows the
        // net extra 3:00.
        assertTrue(html.contains("<td>10:45</td>\n\t\t\t<td>12:15</td>\n\t\t\t<td align=\"right\">1.50</td>"));
        assertTrue(html.contains("<td>Pause</td>"));
        assertTrue(html.contains("<td align=\"right\">3:00</td>\n\t\t\t<td>&nbsp;</td>"));
        assertTrue(html.endsWith("\t</table>\n</body>\n</html>"));

        Intent chooser = shadowOf(export).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        // The HTML file is offered as text/plain.
        assertEquals("text/plain", send.getType());
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content", uri.getScheme());
        // The file is shared as a content URI from the app's FileProvider authority, not as a file
        // path.
        assertEquals("net.obdalin.timelog.activation.fileprovider", uri.getAuthority());
    }

    @Test
    public void pdfHoldsTheEntriesInItsInflatedStream() throws Exception {
        export.getSharedPreferences("prefs", 0).edit().putString("pdftitle", "Hours of March").apply();
        choose(R.id.button_format, export, 2);
        export.fileNameField.setText("log");

        File file = new File(base, "PDF/log.pdf");
        assertEquals(export.getString(R.string.toast_export_successful, file.getPath()), runExport());
        String pdf = new String(Files.readAllBytes(file.toPath()), "ISO-8859-1");
        // The /Count and /MediaBox checks expect one page of 595 × 842 points, which is A4
        // portrait.
        assertTrue(pdf.startsWith("%PDF-1.4\n"));
        assertTrue(pdf.contains("/Count 1/MediaBox[0 0 595 842]"));
        String page = pdfPage(pdf);
        // client and project are the same in every row, so they stand above the table
        assertTrue(page.contains("(Hours of March) Tj"));
        // The label and its value use different fonts; the value switches to /F1 at 10 points.
        assertTrue(page.contains("(Client: ) Tj\n/F1 10 Tf\n(ACME) Tj"));
        // In Java source "\\(" is a single backslash, so this is the PDF-escaped parenthesis.
        assertTrue(page.contains("(first \\(a\\) \"b\") Tj"));
        assertTrue(page.contains("(Pause) Tj"));
        assertTrue(page.contains("(3:00) Tj"));
        // The footer numbers pages against the total count.
        assertTrue(page.contains("(Page 1 of 1) Tj"));
    }

    @Test
    public void datePatternSortSeparatorAndPageFormatComeFromTheSettings() throws Exception {
        // These set the date pattern, newest-first order, a comma as the decimal sign and PDF
        // format "1", which gives the landscape MediaBox 842 × 595.
        PreferenceManager.getDefaultSharedPreferences(export).edit().putString("date_export", "yyyy.MM.dd")
                .putString("sort_export", "DESC").putString("dotcomma", ",").putString("pdfformat", "1").apply();
        // Narrows the columns to date, turnover and notes, so the page holds only these.
        export.getSharedPreferences("prefs", 0).edit().putString("data", "date_start,turnover,notes").apply();
        restart();
        choose(R.id.button_format, export, 2);
        export.fileNameField.setText("log");

        assertEquals(export.getString(R.string.toast_export_successful, new File(base, "PDF/log.pdf").getPath()), runExport());
        String pdf = new String(Files.readAllBytes(new File(base, "PDF/log.pdf").toPath()), "ISO-8859-1");
        assertTrue(pdf.contains("/MediaBox[0 0 842 595]"));
        String page = pdfPage(pdf);
        assertTrue(page.contains("(2024.03.04) Tj"));
        assertTrue(page.contains("(45,00) Tj"));
        // With DESC order, the 10:45 entry "second" comes before the 9:00 entry "first".
        assertTrue(page.indexOf("(second) Tj") < page.indexOf("(first \\(a\\) \"b\") Tj"));
    }

    @Test
    public void anExistingFileIsOverwrittenOnlyAfterYes() throws Exception {
        File file = new File(base, "CSV/old.csv");
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), "old".getBytes());
        export.fileNameField.setText("old");

        // With an existing target, OK only asks the question; the old content must survive until
        // Yes.
        shadowOf(export).clickMenuItem(R.id.item_ok);
        AlertDialog question = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(export.getString(R.string.message_file_overwrite), shadowOf(question).getMessage().toString());
        assertEquals("old", new String(Files.readAllBytes(file.toPath())));

        ShadowToast.reset();
        question.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        toast();
        // After Yes, the file holds a fresh export that begins with the quoted header.
        assertTrue(new String(Files.readAllBytes(file.toPath()), "CP1252").startsWith("\"Date\";\"From\""));
    }

    @Test
    public void cancelStopsTheExportAndDeletesTheFile() throws Exception {
        // enough tagged rows that the export is still running when Cancel is pressed
        SQLiteDatabase db = export.openOrCreateDatabase("MPS-TimeLog", 0, null);
        // Every added row carries tag id 1, so the export must also look up tag names.
        db.execSQL("INSERT INTO Tag (_id, tag) VALUES (1, 'urgent')");
        // One transaction commits all 2000 inserts at once, and the connection is closed before
        // Export reads them.
        db.beginTransaction();
        for (int i = 0; i < 2000; i++)
            db.execSQL("INSERT INTO Data (client, project, activity, start, end, tags) VALUES (1, 1, 1, ?, ?, '1')",
                    new Object[] {time(13, 0), time(14, 0)});
        db.setTransactionSuccessful();
        db.endTransaction();
        db.close();
        export.fileNameField.setText("big");

        ShadowToast.reset();
        shadowOf(export).clickMenuItem(R.id.item_ok);
        // Cancel is pressed with no idle() after OK, so the export has not yet finished. The
        // partial file must then be removed and the progress dialog closed.
        export.progressDialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        assertEquals(export.getString(R.string.toast_export_cancel), toast());
        assertFalse(new File(base, "CSV/big.csv").exists());
        assertFalse(export.progressDialog.isShowing());
    }

    @Test
    public void okWithoutNameShowsTheErrorUntilTheNameIsEdited() {
        // A blank name counts as empty; the error goes on the field and no CSV folder is created.
        export.fileNameField.setText(" ");
        shadowOf(export).clickMenuItem(R.id.item_ok);
        assertEquals(export.getString(R.string.toast_file_filename_empty), export.fileNameField.getError().toString());
        assertFalse(new File(base, "CSV").exists());
        // Any edit of the name clears the error.
        export.fileNameField.setText("x");
        assertNull(export.fileNameField.getError());
    }
}
