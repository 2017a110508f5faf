/*
 * Handles clicks on the main screen's buttons, using one listener object per button, with the
 * integer action choosing what a click does. The selection actions build a nine-string row from
 * the client, project and activity buttons' text and tags, and pass it to the Select activity for
 * a result. Start, stop, pause and continue switch which buttons are enabled and visible, post or
 * cancel the notification, and pass a state to the activity's updateState. The link and activation
 * actions go ahead only when a network is available. Every branch reads and changes fields of the
 * Main activity passed in, so those views must exist before the first click.
 */
package unnamed;

import android.content.DialogInterface;
import android.content.Intent;
import android.text.InputFilter;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import net.obdalin.timelog.Main;
import net.obdalin.timelog.Protocol;
import net.obdalin.timelog.Select;
import net.obdalin.timelog.activation.R;

public final class MainClickListener implements View.OnClickListener {

    /**
     * Chooses the branch in onClick: 0 to 13 have their own cases, and any other value starts a
     * recording.
     */
    public final int action;

    /**
     * Activity whose views are read and changed on each click, and which receives the results of
     * the activities started here.
     */
    public final Main activity;

    public MainClickListener(Main activity, int action) {

        this.action = action;

        this.activity = activity;
    }

    /**
     * Only the branch matching action runs, because the arrow-style cases never fall through to
     * the next one.
     */
    @Override
    public final void onClick(View v) {

        switch (action) {

            case 0 -> {

                // Row sent to Select: a type code ("1" here, "2" and "3" in actions 7 and 8, "4"
                // for tags), a fixed "1", the client, project and activity texts, their three
                // tags, and a last tags slot left empty. Each of the three buttons needs a
                // non-null tag, or toString() throws.
                String[] data = {"1", "1", activity.clientButton.getText().toString(), activity.projectButton.getText().toString(), activity.activityButton.getText().toString(), activity.clientButton.getTag().toString(), activity.projectButton.getTag().toString(), activity.activityButton.getTag().toString(), ""};

                Intent intent = new Intent(activity, Select.class);

                intent.putExtra("row", data);

                // The request code equals the row's type code, here 1, and 2, 3 and 4 in the other
                // selection cases, so each result arrives with the code of the list that was
                // opened.
                activity.startActivityForResult(intent, 1);
            }
            // Stopping is the reverse of the default branch: client and project become editable
            // again, and the timing, tags and notes buttons are disabled.
            case 1 -> {

                // Cancel notification
                activity.notifier.notificationManager.cancel(null, 0);

                activity.clientButton.setEnabled(true);

                activity.projectButton.setEnabled(true);

                activity.fromButton.setEnabled(false);

                activity.pauseButton.setEnabled(false);

                activity.tagsButton.setEnabled(false);

                activity.notesButton.setEnabled(false);

                // Set the buttons and fields to the default state
                activity.startButton.setVisibility(View.VISIBLE);

                activity.stopButton.setVisibility(View.GONE);

                activity.pauseButton.setVisibility(View.VISIBLE);

                activity.continueButton.setVisibility(View.GONE);

                // Three false flags and an empty label make up the stopped state. A start passes
                // (true, false, false), a pause (true, true, false) and a continue (true, false,
                // true).
                activity.updateState(false, false, false, R.drawable.ic_rec_off, "");
            }
            // Actions 2, 3 and 4 open their web page only when a network is available; otherwise a
            // long toast reports the connection error.
            case 2 -> {

                if (AppUtils.isNetworkAvailable(activity))

                    AppUtils.openUrl(activity, activity.getString(R.string.website_url));

                else

                    Toast.makeText(activity, R.string.toast_internet_error, Toast.LENGTH_LONG).show();
            }
            case 3 -> {

                if (AppUtils.isNetworkAvailable(activity))

                    AppUtils.openUrl(activity, activity.getString(R.string.imprint_url));

                else

                    Toast.makeText(activity, R.string.toast_internet_error, Toast.LENGTH_LONG).show();
            }
            case 4 -> {

                if (AppUtils.isNetworkAvailable(activity))

                    AppUtils.openUrl(activity, activity.getString(R.string.privacy_policy_url));

                else

                    Toast.makeText(activity, R.string.toast_internet_error, Toast.LENGTH_LONG).show();
            }
            // Runs the online activation in "check" mode, behind the same network guard as the
            // link actions.
            case 5 -> {

                if (AppUtils.isNetworkAvailable(activity))

                    AppUtils.activateOnline(activity, "check", null, true);

                else

                    Toast.makeText(activity, R.string.toast_internet_error, Toast.LENGTH_LONG).show();
            }
            case 6 -> {

                Intent intent = new Intent(activity, Protocol.class);

                activity.startActivity(intent);
            }
            case 7 -> {

                String[] data = {"2", "1", activity.clientButton.getText().toString(), activity.projectButton.getText().toString(), activity.activityButton.getText().toString(), activity.clientButton.getTag().toString(), activity.projectButton.getTag().toString(), activity.activityButton.getTag().toString(), ""};

                Intent intent = new Intent(activity, Select.class);

                intent.putExtra("row", data);

                activity.startActivityForResult(intent, 2);
            }
            case 8 -> {

                String[] data = {"3", "1", activity.clientButton.getText().toString(), activity.projectButton.getText().toString(), activity.activityButton.getText().toString(), activity.clientButton.getTag().toString(), activity.projectButton.getTag().toString(), activity.activityButton.getTag().toString(), ""};

                Intent intent = new Intent(activity, Select.class);

                intent.putExtra("row", data);

                activity.startActivityForResult(intent, 3);
            }
            case 9 -> {

                activity.showTimePicker();
            }
            // Pause swaps the pause button for continue, switches the notification to its second
            // text, and shows the pause icon and label.
            case 10 -> {

                activity.pauseButton.setVisibility(View.GONE);

                activity.continueButton.setVisibility(View.VISIBLE);

                activity.showNotification(R.string.notification_ticker2, R.string.notification_text2);

                activity.updateState(true, true, false, R.drawable.ic_pause_on, activity.getString(R.string.textview_pause));
            }
            // Continue undoes the pause swap and goes back to the recording icon and label, with a
            // different ticker than a fresh start.
            case 11 -> {

                activity.pauseButton.setVisibility(View.VISIBLE);

                activity.continueButton.setVisibility(View.GONE);

                activity.showNotification(R.string.notification_ticker3, R.string.notification_text);

                activity.updateState(true, false, true, R.drawable.ic_rec_on, activity.getString(R.string.textview_record));
            }
            case 12 -> {

                // Only the last slot carries data here, the tags held in the tags button's tag;
                // the client, project and activity slots are empty strings.
                String[] data = {"4", "1", "", "", "", "", "", "", activity.tagsButton.getTag().toString()};

                Intent intent = new Intent(activity, Select.class);

                intent.putExtra("row", data);

                activity.startActivityForResult(intent, 4);
            }
            // Edits the note in a dialog, preloaded with the text kept in the notes button's tag.
            case 13 -> {

                // Inflate the dialog layout
                View layout = activity.getLayoutInflater().inflate(R.layout.dialog_notes, null);

                // Get the notes field and set the old data
                EditText field = layout.findViewById(R.id.edittext_edit1);

                // Limits input to 255 characters. The setText call below goes through the same
                // filter, so a longer stored note is cut to that length.
                field.setFilters(new InputFilter[]{new InputFilter.LengthFilter(255)});

                field.addTextChangedListener(AppUtils.sharedTextWatcher);

                field.setText(activity.notesButton.getTag().toString());

                field.setFocusableInTouchMode(true);

                // Focus here, together with the visible soft-input mode set below, makes the
                // keyboard appear as soon as the dialog opens.
                field.requestFocus();

                // Build the dialog
                AlertBuilder builder = new AlertBuilder(activity);

                builder.setTitle(R.string.dialog_note);

                builder.setView(layout);

                // Both buttons start out with DismissListener 4; the positive one is replaced once
                // the dialog is shown.
                builder.setNegativeButton(R.string.button_cancel, new DismissListener(4));

                builder.setPositiveButton(R.string.button_ok, new DismissListener(4));

                AppDialog dialog = builder.create();

                // Show the keyboard directly
                if (dialog.getWindow() != null)

                    dialog.getWindow().setSoftInputMode(android.view.WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);

                // The positive button is fetched only after show(), and its new listener,
                // BackupConfirmListener with the field and dialog, then handles presses in place
                // of the DismissListener given to the builder.
                dialog.show();

                // Override onClick of the positive button
                dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new BackupConfirmListener(activity, field, dialog, 1));
            }
            // Any action without its own case starts a recording: it posts the notification, locks
            // client and project, enables the timing, tags and notes buttons, and shows stop in
            // place of start.
            default -> {

                activity.showNotification(R.string.notification_ticker, R.string.notification_text);

                activity.clientButton.setEnabled(false);

                activity.projectButton.setEnabled(false);

                activity.fromButton.setEnabled(true);

                activity.pauseButton.setEnabled(true);

                activity.tagsButton.setEnabled(true);

                activity.notesButton.setEnabled(true);

                activity.startButton.setVisibility(View.GONE);

                activity.stopButton.setVisibility(View.VISIBLE);

                activity.updateState(true, false, false, R.drawable.ic_rec_on, activity.getString(R.string.textview_record));
            }
        }
    }
}
