package unnamed;

import android.app.TimePickerDialog;
import android.os.SystemClock;
import android.widget.TimePicker;

import java.util.Calendar;

import net.obdalin.timelog.Edit;
import net.obdalin.timelog.Main;

/**
 * Modes 0 and 1 set Edit's start and end time, mode 2 its duration (the end moves); mode 3 sets
 * the start of Main's running recording.
 */
public final class TimeSetListener implements TimePickerDialog.OnTimeSetListener {

    public final Object host;
    public final int mode;

    public TimeSetListener(Object host, int mode) {
        this.host = host;
        this.mode = mode;
    }

    @Override
    public final void onTimeSet(TimePicker view, int hour, int minute) {
        if (mode == 3) {
            setMainStart((Main) host, hour, minute);
            return;
        }
        Edit edit = (Edit) host;
        if (mode == 2) {
            edit.endCalendar.setTimeInMillis(edit.startCalendar.getTimeInMillis() + hour * 3600000L + minute * 60000L);
        } else {
            Calendar calendar = mode == 0 ? edit.startCalendar : edit.endCalendar;
            calendar.set(Calendar.HOUR_OF_DAY, hour);
            calendar.set(Calendar.MINUTE, minute);
            calendar.set(Calendar.SECOND, 0);
            calendar.set(Calendar.MILLISECOND, 0);
        }
        DateSetListener.showTimes(edit, mode == 0);
    }

    private static void setMainStart(Main main, int hour, int minute) {
        main.startCalendar.set(Calendar.HOUR_OF_DAY, hour);
        main.startCalendar.set(Calendar.MINUTE, minute);
        main.startCalendar.set(Calendar.SECOND, 0);
        main.startCalendar.set(Calendar.MILLISECOND, 0);
        main.endCalendar.setTimeInMillis(System.currentTimeMillis());
        // A start later than now is refused: the timer would run below zero.
        if (main.startCalendar.after(main.endCalendar)) {
            return;
        }
        long start = main.startCalendar.getTimeInMillis();
        main.prefsEditor.putString("start", String.valueOf(start));
        main.prefsEditor.commit();
        main.dateView.setText(main.dateFormat.format(start));
        main.startView.setText(main.timeFormat.format(start));
        main.startView.setTag(String.valueOf(start));
        // As in Main.onStart: elapsedRealtime() minus timeOffset is the time since the start.
        main.timeOffset = start - main.endCalendar.getTimeInMillis() + SystemClock.elapsedRealtime();
        main.handler.removeCallbacks(main.timerTick);
        main.handler.postDelayed(main.timerTick, 0);
    }
}
