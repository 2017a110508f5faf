package unnamed;

import net.obdalin.timelog.Protocol;
import net.obdalin.timelog.activation.R;

/**
 * Posted work for the import on the protocol screen. Action 0 updates the progress text, and any
 * other value asks for the date format.
 */
public final class ProtocolDialogTask implements Runnable {

    public final int action;

    public final CsvSyncTask host;

    public ProtocolDialogTask(CsvSyncTask host, int action) {

        this.action = action;

        this.host = host;
    }

    @Override
    public final void run() {

        switch (action) {

            case 0 -> {
                Protocol protocol = host.protocol;

                // Show the "reading" message in the progress dialog
                protocol.progressDialog.setMessage(protocol.getString(R.string.message_import_read));

            }
            default -> {
                // Build the dialog
                AlertBuilder builder = new AlertBuilder(host.protocol);

                builder.setTitle(R.string.dialog_import_dateformat);

                // -1 leaves no entry pre-selected. A choice goes to ImportDialogListener branch 0,
                // and cancel goes to branch 1.
                builder.setSingleChoiceItems(R.array.entry_dateformat, -1, new ImportDialogListener(host, 0));

                builder.setNegativeButton(R.string.button_cancel, new ImportDialogListener(host, 1));

                builder.show();
            }
        }
    }
}
