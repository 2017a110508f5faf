/*
 * Runnable posted to update the Protocol screen during a CSV import. When built with a CsvSyncTask
 * host, action 0 sets the progress text to the reading message, and any other action asks for the
 * import date format. When built with a TaskRunnable checker, the work goes to showCheck instead.
 * Each constructor sets exactly one of host and checker, and run tests checker first.
 */
package unnamed;

import net.obdalin.timelog.Protocol;
import net.obdalin.timelog.activation.R;

public final class ProtocolDialogTask implements Runnable {

    public final int action;

    public final CsvSyncTask host;

    // Set when the row check posts this task: 0 it starts, 1 it found errors
    public final TaskRunnable checker;

    public ProtocolDialogTask(CsvSyncTask host, int action) {

        this.action = action;

        this.host = host;

        this.checker = null;
    }

    public ProtocolDialogTask(TaskRunnable checker, int action) {
        this.action = action;
        this.host = null;
        this.checker = checker;
    }

    @Override
    public final void run() {

        if (checker != null) {
            showCheck((Protocol) checker.target);
            return;
        }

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

                // Passing -1 leaves no date format preselected. Choosing one goes to
                // ImportDialogListener 0, and Cancel goes to listener 1.
                builder.setSingleChoiceItems(R.array.entry_dateformat, -1, new ImportDialogListener(host, 0));

                builder.setNegativeButton(R.string.button_cancel, new ImportDialogListener(host, 1));

                builder.show();
            }
        }
    }

    /**
     * Action 0 only shows the checking message. Any other action sets protocol.stopped and shows
     * the checker's payload text as an error, with a warning icon that matches the theme.
     */
    private void showCheck(Protocol protocol) {
        if (action == 0) {
            protocol.progressDialog.setMessage(protocol.getString(R.string.message_import_check));
            return;
        }
        // The errors end the import: nothing was written, and the progress loop stops
        protocol.stopped = true;
        AlertBuilder builder = new AlertBuilder(protocol);
        ((AlertParams) builder.params).iconId = protocol.darkTheme ? R.drawable.ic_action_warning_dark : R.drawable.ic_action_warning_light;
        builder.setTitle(R.string.dialog_error);
        ((AlertParams) builder.params).message = checker.payload.toString();
        builder.setPositiveButton(R.string.button_ok, new ButtonClickListener(5));
        builder.show();
    }
}
