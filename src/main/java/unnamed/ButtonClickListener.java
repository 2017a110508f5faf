package unnamed;

import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.text.InputFilter;
import android.text.InputType;
import android.util.Log;
import android.view.View;
import android.widget.EditText;

import net.obdalin.timelog.Edit;
import net.obdalin.timelog.Select;
import net.obdalin.timelog.activation.R;

/**
 * The (int) form is a dialog button that only closes its dialog. The (Edit, int) form handles
 * Edit's buttons; mode 1 is also the OK button of the rate dialog it opens.
 */
public final class ButtonClickListener implements View.OnClickListener, DialogInterface.OnClickListener {

    public final Edit edit;
    public final int mode;

    public ButtonClickListener(int mode) {
        this(null, mode);
    }

    public ButtonClickListener(Edit edit, int mode) {
        this.edit = edit;
        this.mode = mode;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        if (edit != null && mode == 1) {
            saveRate();
        }
        dialog.dismiss();
    }

    @Override
    public final void onClick(View view) {
        switch (mode) {
            case 0 -> openSelect(1);
            case 1 -> showRateDialog();
            case 2 -> openSelect(4);
            case 3 -> openSelect(2);
            case 4 -> openSelect(3);
            case 5 -> edit.showStartDatePicker();
            case 6 -> {
                edit.startTimePicker = new TimePickerDialog(edit, edit.startTimeListener, edit.startHour, edit.startMinute, edit.use24HourClock);
                edit.startTimePicker.show();
            }
            case 7 -> edit.showEndDatePicker();
            case 8 -> {
                edit.endTimePicker = new TimePickerDialog(edit, edit.endTimeListener, edit.endHour, edit.endMinute, edit.use24HourClock);
                edit.endTimePicker.show();
            }
            case 9 -> edit.showDurationPicker();
        }
    }

    /**
     * Row for Select in mode 2: [0] is the type, equal to the request code, [2..4] the shown
     * names, [5..7] their ids and [8] the tag ids.
     */
    private void openSelect(int type) {
        String[] data = {String.valueOf(type), "2", edit.clientButton.getText().toString(), edit.projectButton.getText().toString(), edit.activityButton.getText().toString(), edit.clientButton.getTag().toString(), edit.projectButton.getTag().toString(), edit.activityButton.getTag().toString(), edit.tagsButton.getTag().toString()};
        Intent intent = new Intent(edit, Select.class);
        intent.putExtra("row", data);
        edit.startActivityForResult(intent, type);
    }

    private void showRateDialog() {
        String rate = edit.rateButton.getTag().toString();
        edit.rateField = new EditText(edit);
        edit.rateField.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        // Same length limit as the rate field of Select's project dialog
        edit.rateField.setFilters(new InputFilter[]{new InputFilter.LengthFilter(7)});
        edit.rateField.setText(!rate.isEmpty() ? edit.rateFormat.format(Float.valueOf(rate)) : "");
        AlertBuilder builder = new AlertBuilder(edit);
        builder.setTitle(R.string.dialog_rate);
        builder.setView(edit.rateField);
        builder.setNegativeButton(R.string.button_cancel, new ButtonClickListener(6));
        builder.setPositiveButton(R.string.button_ok, this);
        builder.show();
    }

    /**
     * Data holds no rate: an entry's turnover comes from its project's rate, so the new rate is
     * written to the project at once (Edit then returns RESULT_OK on back so the list reloads).
     */
    private void saveRate() {
        // A comma becomes a dot, as in Select, so 12,50 is stored as 12.50.
        String rate = edit.rateField.getText().toString().trim().replace(",", ".");
        try {
            if (!rate.isEmpty()) {
                Float.parseFloat(rate);
            }
        } catch (NumberFormatException e) {
            return;
        }
        String projectId = edit.projectButton.getTag().toString();
        try (SQLiteDatabase database = edit.openOrCreateDatabase("MPS-TimeLog", Context.MODE_PRIVATE, null)) {
            database.execSQL("UPDATE Project SET rate = ? WHERE _id = ?;", new Object[]{rate, projectId});
        } catch (SQLException e) {
            Log.v(null, e.toString());
            return;
        }
        // Main keeps the current project's rate in the prefs
        SharedPreferences prefs = edit.getSharedPreferences("prefs", Context.MODE_PRIVATE);
        if (projectId.equals(prefs.getString("project_id", ""))) {
            edit.prefsEditor = prefs.edit();
            edit.prefsEditor.putString("project_rate", rate);
            edit.prefsEditor.commit();
        }
        edit.rateButton.setTag(rate);
        edit.rateButton.setText(!rate.isEmpty() ? edit.amountFormat.format(Float.valueOf(rate)) : "");
        edit.updateTurnover();
    }
}
