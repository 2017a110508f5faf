/*
 * Robolectric tests of Filemanager over a fixed folder tree. setUp writes files the manager should
 * list, plus a .txt and a dot-file it should not. open() launches the activity either as a browser
 * with all accepted extensions and sending enabled, or as a CSV picker started for Protocol.
 * names() and longPress() read the list back and drive a row's context menu. The tests cover
 * listing order, moving between folders, the picker's result, showing, sending, renaming and
 * deleting files.
 */
package net.obdalin.timelog;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.MenuItem;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;


import net.obdalin.timelog.activation.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class FilemanagerTest {

    /**
     * The app folder on external storage, rebuilt in every setUp.
     */
    private File root;

    /** The app's folder with files of every kind the file manager lists, and some it does not. */
    @Before
    public void setUp() throws Exception {
        LaunchTest.mountStorage();
        root = new File(Environment.getExternalStorageDirectory(), "MPS-TimeLog");
        new File(root, "CSV").mkdirs();
        new File(root, "Backup").mkdirs();
        write("CSV/in.csv", "\"Date\";\"From\"\r\n04.03.2024;09:00\r\n");
        // Quotes, a percent sign and a hash check how CSV text is turned into HTML for the web
        // view.
        write("Zeta.csv", "\"Client\"\r\n\"ACME 50% #1\"\r\n");
        // An empty file is still listed; only the extension and a leading dot keep a file out.
        write("Yankee.csv", "");
        // The line break inside the cell must reach the web view unchanged.
        write("alpha.html", "<html>\n<head>\n<title>t</title>\n</head>\n<body><table><tr><td>Coding\nhours</td></tr></table></body>\n</html>");
        write("report.pdf", "%PDF-1.4\n");
        write("notes.txt", "");
        write(".hidden.csv", "");
    }

    private void write(String name, String text) throws Exception {
        // Written as CP1252, the charset the app's CSV files use.
        Files.write(new File(root, name).toPath(), text.getBytes("CP1252"));
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Opens the file manager as Main does (browse) or as Protocol does (CSV import picker). */
    private Filemanager open(boolean picker) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), Filemanager.class);
        // The picker starts inside the CSV folder and accepts only .csv; browsing starts at the
        // root with every exported kind.
        intent.putExtra("file_path", picker ? root + "/CSV" : root.getPath());
        intent.putExtra("accepted_file_extensions", new ArrayList<>(picker ? Arrays.asList(".csv")
                : Arrays.asList(".csv", ".htm", ".html", ".pdf", ".backup")));
        if (!picker)
            intent.putExtra("send", true);
        Filemanager fm = Robolectric.buildActivity(Filemanager.class, intent).setup().get();
        // The calling activity is set before any tap, since a tap on a file returns it only in
        // picker mode.
        if (picker)
            shadowOf(fm).setCallingActivity(new ComponentName(fm, Protocol.class));
        // Lets the list fill before the caller reads it.
        idle();
        return fm;
    }

    private static List<String> names(Filemanager fm) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < fm.fileList.getCount(); i++)
            names.add(((File) fm.fileList.getItemAtPosition(i)).getName());
        return names;
    }

    /** Long-presses the row and picks the context menu entry with the given title. */
    private static void longPress(Filemanager fm, String name, int title) {
        ListView list = fm.fileList;
        int position = names(fm).indexOf(name);
        // getChildAt counts only visible rows, so the adapter position is shifted by the first
        // visible position.
        list.showContextMenuForChild(list.getChildAt(position - list.getFirstVisiblePosition()));
        idle();
        // Robolectric shows the context menu as an alert dialog whose adapter holds the MenuItems.
        ShadowAlertDialog menu = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        int item = 0;
        // Matches by localized title, so the helper works whatever order the menu uses.
        while (!((MenuItem) menu.getAdapter().getItem(item)).getTitle().toString().equals(fm.getString(title)))
            item++;
        menu.clickOnItem(item);
        idle();
    }

    @Test
    public void browseListsFoldersFirstThenFilesAndGoesUpAndDown() {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("button_color", "red").apply();
        Filemanager fm = open(false);
        // ".." comes first, then folders, then files, all ignoring case: alpha < report < Yankee <
        // Zeta, although "Y" sorts before "a" in plain char order. notes.txt and .hidden.csv are
        // left out.
        assertEquals(Arrays.asList("..", "Backup", "CSV", "alpha.html", "report.pdf", "Yankee.csv", "Zeta.csv"), names(fm));
        TextView folderRow = (TextView) fm.fileAdapter.getView(1, null, fm.fileList);
        assertEquals("Backup", folderRow.getText().toString());
        assertEquals(R.drawable.ic_listview_folder_red, shadowOf(folderRow.getCompoundDrawables()[0]).getCreatedFromResId());

        // Position 2 is CSV; entering it lists only ".." and the one CSV file.
        fm.fileList.performItemClick(null, 2, 2);
        assertEquals(Arrays.asList("..", "in.csv"), names(fm));
        fm.fileList.performItemClick(null, 0, 0);
        assertEquals(root, fm.currentDir);
        // a tap on a file does nothing while browsing
        fm.fileList.performItemClick(null, 6, 6);
        assertFalse(fm.isFinishing());
    }

    @Test
    public void pickerReturnsTheTappedFile() {
        Filemanager fm = open(true);
        assertEquals(Arrays.asList("..", "in.csv"), names(fm));
        fm.fileList.performItemClick(null, 1, 1);
        assertEquals(Activity.RESULT_OK, shadowOf(fm).getResultCode());
        // The result carries the absolute path of the tapped file.
        assertEquals(root + "/CSV/in.csv", shadowOf(fm).getResultIntent().getStringExtra("file_path"));
        assertTrue(fm.isFinishing());
    }

    @Test
    public void showPutsCsvAndHtmlIntoTheWebViewAndPdfToAViewer() {
        Filemanager fm = open(false);
        longPress(fm, "Zeta.csv", R.string.menu_show);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Zeta.csv", shadowOf(dialog).getTitle().toString());
        WebView web = shadowOf(dialog).getView().findViewById(R.id.webview_show);
        // CSV text is HTML-escaped and each line ends in <br>.
        assertTrue(shadowOf(web).getLastLoadDataWithBaseURL().data.contains("&quot;Client&quot;<br>&quot;ACME 50% #1&quot;<br></body></html>"));

        longPress(fm, "alpha.html", R.string.menu_show);
        web = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView().findViewById(R.id.webview_show);
        // HTML files are wrapped in a page head with a style block setting black text.
        assertTrue(shadowOf(web).getLastLoadDataWithBaseURL().data.contains("<html><body><head><style type=\"text/css\">body{color:black;"));
        assertTrue(shadowOf(web).getLastLoadDataWithBaseURL().data.contains("<td>Coding\nhours</td>"));

        longPress(fm, "report.pdf", R.string.menu_show);
        // Nothing here can open a PDF view intent, so the error toast is expected.
        assertEquals(fm.getString(R.string.toast_pdf_viewer_error), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void sendOffersTheFileThroughTheFileProvider() {
        Filemanager fm = open(false);
        longPress(fm, "report.pdf", R.string.menu_send);
        Intent chooser = shadowOf(fm).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        // The MIME type follows the extension: application/pdf here.
        assertEquals("application/pdf", send.getType());
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("net.obdalin.timelog.activation.fileprovider", uri.getAuthority());
        // The URI path ends with the app folder and file name, so the provider exposes the file by
        // its location.
        assertTrue(uri.getPath().endsWith("/MPS-TimeLog/report.pdf"));
    }

    @Test
    public void renameRefusesEmptyAndTakenNamesAndKeepsTheExtension() {
        Filemanager fm = open(false);
        longPress(fm, "Zeta.csv", R.string.menu_rename);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        EditText name = shadowOf(dialog).getView().findViewById(R.id.edittext_edit);
        // The field shows the name without its extension, which is added back on save.
        assertEquals("Zeta", name.getText().toString());

        name.setText(" ");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals(fm.getString(R.string.toast_file_filename_empty), name.getError().toString());
        name.setText("Yankee");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // "Yankee" plus the kept ".csv" hits the existing Yankee.csv, so the dialog stays open.
        assertEquals(fm.getString(R.string.toast_file_exists), name.getError().toString());
        assertTrue(dialog.isShowing());

        // Surrounding spaces are trimmed before the name is checked and used.
        name.setText(" Xray ");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertFalse(dialog.isShowing());
        assertFalse(new File(root, "Zeta.csv").exists());
        assertTrue(names(fm).contains("Xray.csv"));

        // an unchanged name only closes the dialog
        longPress(fm, "Xray.csv", R.string.menu_rename);
        dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertFalse(dialog.isShowing());
        assertTrue(new File(root, "Xray.csv").exists());
    }

    @Test
    public void deleteAsksAndRemovesTheFile() {
        Filemanager fm = open(false);
        longPress(fm, "report.pdf", R.string.item_delete);
        AlertDialog question = ShadowAlertDialog.getLatestAlertDialog();
        // The question names the file to be deleted.
        assertEquals(fm.getString(R.string.message_delete3, "report.pdf"), shadowOf(question).getMessage().toString());
        question.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertFalse(new File(root, "report.pdf").exists());
        // The list refreshes after the delete.
        assertFalse(names(fm).contains("report.pdf"));
    }
}
