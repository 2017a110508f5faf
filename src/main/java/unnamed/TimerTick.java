package unnamed;

import android.os.SystemClock;

import java.util.Locale;

import net.obdalin.timelog.Main;

/**
 * Mode 7: shows the time since main.timeOffset as HH:MM and reposts itself every second while a
 * record runs.
 */
public final class TimerTick implements Runnable {

	public final int mode;
	public final Main main;

	public TimerTick(int mode, Main main) {
		this.mode = mode;
		this.main = main;
	}

	@Override
	public final void run() {
		long elapsedMinutes = (SystemClock.elapsedRealtime() - main.timeOffset) / 60000;
		main.hoursView.setText(String.format(Locale.getDefault(), "%02d", elapsedMinutes / 60));
		main.minutesView.setText(String.format(Locale.getDefault(), "%02d", elapsedMinutes % 60));
		if (main.running) {
			main.handler.postDelayed(this, 1000);
		}
	}
}
