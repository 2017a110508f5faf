/*
 * Stores a date picked in one of Filter's date dialogs in Filter's shared fields. Mode 0 fills the
 * start calendar, day fields and button, and any other mode fills the end ones.
 */
package unnamed;

import android.app.DatePickerDialog;
import android.widget.DatePicker;

import java.util.Calendar;

import net.obdalin.timelog.Filter;

/**
 * Filter's date pickers: mode 0 starts the range at the day's first second, mode 1 ends it at
 * the day's last second.
 */
public final class FilterDateListener implements DatePickerDialog.OnDateSetListener {

    public final Filter filter;
    public final int mode;

    public FilterDateListener(Filter filter, int mode) {
        this.filter = filter;
        this.mode = mode;
    }

    @Override
    public final void onDateSet(DatePicker view, int year, int month, int day) {
        if (mode == 0) {
            filter.startCalendar.set(year, month, day, 0, 0, 0);
            // Calendar.set with six fields leaves the milliseconds as they were, so they are
            // zeroed here to keep the stored millis at whole seconds.
            filter.startCalendar.set(Calendar.MILLISECOND, 0);
            // The picked parts are kept so that FilterClickListener reopens the picker on this
            // day.
            filter.startYear = year;
            filter.startMonth = month;
            filter.startDay = day;
            // The tag holds the epoch milliseconds as a string, and the text shows the formatted
            // date; clearing empties both.
            filter.startDateButton.setTag(String.valueOf(filter.startCalendar.getTimeInMillis()));
            filter.startDateButton.setText(filter.dateFormat.format(filter.startCalendar.getTime()));
            filter.startClearButton.setEnabled(true);
        } else {
            filter.endCalendar.set(year, month, day, 23, 59, 59);
            filter.endCalendar.set(Calendar.MILLISECOND, 0);
            filter.endYear = year;
            filter.endMonth = month;
            filter.endDay = day;
            filter.endDateButton.setTag(String.valueOf(filter.endCalendar.getTimeInMillis()));
            filter.endDateButton.setText(filter.dateFormat.format(filter.endCalendar.getTime()));
            filter.endClearButton.setEnabled(true);
        }
    }
}
