package unnamed;

import android.app.DatePickerDialog;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;

import net.obdalin.timelog.Filter;
import net.obdalin.timelog.Select;

/**
 * Filter's buttons: 0, 5, 6, 7, 8 and 9 clear client, project, activity, start, end and tags;
 * 10, 11, 1 and 4 pick client, project, activity and tags in Select; 2 and 3 pick the dates.
 */
public final class FilterClickListener implements View.OnClickListener {

    public final Filter filter;
    public final int code;

    public FilterClickListener(Filter filter, int code) {
        this.filter = filter;
        this.code = code;
    }

    @Override
    public final void onClick(View view) {
        switch (code) {
            case 0 -> clear(filter.clientButton, filter.clientClearButton);
            case 5 -> clear(filter.projectButton, filter.projectClearButton);
            case 6 -> clear(filter.activityButton, filter.activityClearButton);
            case 7 -> clear(filter.startDateButton, filter.startClearButton);
            case 8 -> clear(filter.endDateButton, filter.endClearButton);
            case 9 -> clear(filter.tagsButton, filter.tagsClearButton);
            case 10 -> openSelect(1);
            case 11 -> openSelect(2);
            case 1 -> openSelect(3);
            case 4 -> openSelect(4);
            case 2 -> new DatePickerDialog(filter, filter.startDateListener, filter.startYear, filter.startMonth, filter.startDay).show();
            case 3 -> new DatePickerDialog(filter, filter.endDateListener, filter.endYear, filter.endMonth, filter.endDay).show();
        }
    }

    private static void clear(Button button, ImageButton clearButton) {
        button.setTag("");
        button.setText("");
        clearButton.setEnabled(false);
    }

    /**
     * Row for Select in mode 3 (several picks): [0] is the type, equal to the request code,
     * [2..4] the shown names, [5..7] and [8] the ids checked so far.
     */
    private void openSelect(int type) {
        String[] data = {String.valueOf(type), "3", filter.clientButton.getText().toString(), filter.projectButton.getText().toString(), filter.activityButton.getText().toString(), filter.clientButton.getTag().toString(), filter.projectButton.getTag().toString(), filter.activityButton.getTag().toString(), filter.tagsButton.getTag().toString()};
        Intent intent = new Intent(filter, Select.class);
        intent.putExtra("row", data);
        filter.startActivityForResult(intent, type);
    }
}
