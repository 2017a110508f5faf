package unnamed;

import android.content.DialogInterface;

import net.obdalin.timelog.Export;

/**
 * Dialog buttons of the export, chosen by mode: 0 "Yes" to overwrite the existing file, 1 Cancel of
 * the progress dialog.
 */
public final class ExportDialogClickListener implements DialogInterface.OnClickListener {

    public final Export export;
    public final int mode;

    public ExportDialogClickListener(Export export, int mode) {
        this.export = export;
        this.mode = mode;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        if (mode == 0) {
            export.startExport();
        } else {
            Export.setStopped(export);
        }
    }
}
