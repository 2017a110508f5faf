/*
 * Runnable that dismisses the progress dialog held in slot 0 of a shared array; every kind value
 * does the same thing.
 */
package unnamed;

import android.app.ProgressDialog;

public final class DismissDialogTask implements Runnable {
    public final ProgressDialog[] dialogs;
    public final int kind;

    public DismissDialogTask(ProgressDialog[] dialogs, int kind) {
        this.kind = kind;
        this.dialogs = dialogs;
    }

    @Override
    public final void run() {
        switch (kind) {
            default:
            {
                // The dialog is read when the task runs, not when it is built, so a dialog stored
                // into the array later is the one dismissed, and an empty slot is skipped.
                ProgressDialog dialog = dialogs[0];
                if (dialog != null) {
                    dialog.dismiss();
                }
                return;
            }
            case 1:
            {
                ProgressDialog dialog = dialogs[0];
                if (dialog != null) {
                    dialog.dismiss();
                }
                return;
            }
            case 0:
            {
                ProgressDialog dialog = dialogs[0];
                if (dialog != null) {
                    dialog.dismiss();
                }
                break;
            }
        }
    }
}
