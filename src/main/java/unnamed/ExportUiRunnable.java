/*
 * Runs one step of an export on the UI thread, reaching the Export activity through the owning
 * task. The early steps only change the text of the shared progress dialog. The last step closes
 * that dialog, shows the output file's path in a toast, and in a send mode offers the file to
 * other apps through a chooser.
 */
package unnamed;

import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import net.obdalin.timelog.Export;
import net.obdalin.timelog.activation.R;

/**
 * Export steps on the UI thread, chosen by mode: 0 the export starts, 1 the PDF pages are laid out,
 * 2 the file is written (and shared in the send modes).
 */
public final class ExportUiRunnable implements Runnable {

    public final ExportTask owner;
    public final int mode;

    public ExportUiRunnable(ExportTask owner, int mode) {
        this.owner = owner;
        this.mode = mode;
    }

    @Override
    public final void run() {
        Export export = owner.exporter;
        switch (mode) {
            case 0:
                Export.getProgressDialog(export).setMessage(export.outputFile.getName());
                break;
            case 1:
                Export.getProgressDialog(export).setMessage(export.getString(R.string.message_export_pdf));
                break;
            // Any mode other than 0 and 1 takes this branch, so the dialog is closed before the
            // toast appears.
            default:
                Export.getProgressDialog(export).dismiss();
                Toast.makeText(export, export.getString(R.string.toast_export_successful, export.outputFile.getPath()),
                        Toast.LENGTH_LONG).show();

                // Modes 3 to 5 are the send modes
                if (Export.getExportMode(export) >= 3) {
                    Intent sendIntent = new Intent(Intent.ACTION_SEND);
                    // The URI is built with the package name plus ".fileprovider" as the
                    // FileProvider authority, and the receiving app can read it only through the
                    // flag granted below.
                    Uri fileUri = FileProvider.getUriForFile(export, export.getPackageName() + ".fileprovider",
                            export.outputFile);
                    sendIntent.putExtra(Intent.EXTRA_STREAM, fileUri);
                    sendIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    // The name test is case-sensitive, so "report.pdf" is sent as application/pdf
                    // but "report.PDF" as text/plain.
                    sendIntent.setType(export.outputFile.getName().endsWith(".pdf") ? "application/pdf" : "text/plain");
                    export.startActivity(Intent.createChooser(sendIntent, export.getString(R.string.chooser_send_file)));
                }
        }
    }
}
