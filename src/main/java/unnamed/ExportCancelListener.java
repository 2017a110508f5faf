package unnamed;

import android.content.DialogInterface;

import net.obdalin.timelog.Export;

/**
 * Stops the export when its progress dialog is cancelled (back key).
 */
public final class ExportCancelListener implements DialogInterface.OnCancelListener {

    public final int mode;
    public final Export export;

    public ExportCancelListener(int mode, Export export) {
        this.mode = mode;
        this.export = export;
    }

    @Override
    public final void onCancel(DialogInterface dialog) {
        Export.setStopped(export);
    }
}
