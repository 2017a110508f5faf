package unnamed;

import android.app.DatePickerDialog;
import android.widget.DatePicker;

import java.util.Calendar;

import net.obdalin.timelog.Edit;

/**
 * Edit's date pickers: mode 0 sets the start date, mode 1 the end date; the time of day stays.
 */
public final class DateSetListener implements DatePickerDialog.OnDateSetListener {

    public final Edit edit;
    public final int mode;

    public DateSetListener(Edit edit, int mode) {
        this.edit = edit;
        this.mode = mode;
    }

    @Override
    public final void onDateSet(DatePicker view, int year, int month, int day) {
        Calendar calendar = mode == 0 ? edit.startCalendar : edit.endCalendar;
        calendar.set(year, month, day);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        showTimes(edit, mode == 0);
    }

    /**
     * Shows the start and end calendars in Edit's fields and buttons. The date button tags hold
     * the milliseconds that are saved. A start after the end takes the end along (and an end
     * before the start the start), so the duration never turns negative.
     */
    public static void showTimes(Edit edit, boolean startPicked) {
        if (edit.startCalendar.after(edit.endCalendar)) {
            if (startPicked) {
                edit.endCalendar.setTimeInMillis(edit.startCalendar.getTimeInMillis());
            } else {
                edit.startCalendar.setTimeInMillis(edit.endCalendar.getTimeInMillis());
            }
        }
        edit.startDay = edit.startCalendar.get(Calendar.DAY_OF_MONTH);
        edit.startMonth = edit.startCalendar.get(Calendar.MONTH);
        edit.startYear = edit.startCalendar.get(Calendar.YEAR);
        edit.startHour = edit.startCalendar.get(Calendar.HOUR_OF_DAY);
        edit.startMinute = edit.startCalendar.get(Calendar.MINUTE);
        edit.endDay = edit.endCalendar.get(Calendar.DAY_OF_MONTH);
        edit.endMonth = edit.endCalendar.get(Calendar.MONTH);
        edit.endYear = edit.endCalendar.get(Calendar.YEAR);
        edit.endHour = edit.endCalendar.get(Calendar.HOUR_OF_DAY);
        edit.endMinute = edit.endCalendar.get(Calendar.MINUTE);
        edit.startDateButton.setTag(String.valueOf(edit.startCalendar.getTimeInMillis()));
        edit.startDateButton.setText(edit.dateFormat.format(edit.startCalendar.getTime()));
        edit.startTimeButton.setText(edit.timeFormat.format(edit.startCalendar.getTime()));
        edit.endDateButton.setTag(String.valueOf(edit.endCalendar.getTimeInMillis()));
        edit.endDateButton.setText(edit.dateFormat.format(edit.endCalendar.getTime()));
        edit.endTimeButton.setText(edit.timeFormat.format(edit.endCalendar.getTime()));
        edit.updateDuration();
        edit.updateTurnover();
    }
}
