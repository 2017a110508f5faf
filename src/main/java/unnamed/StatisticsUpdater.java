package unnamed;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import java.util.Calendar;

import net.obdalin.timelog.Statistics;

/**
 * Runs in two modes. Type 0 queries the database, fills the value arrays and posts updateRunnable
 * to the UI thread. Any other type writes the arrays into views, so it must run on the UI thread.
 */
public final class StatisticsUpdater implements Runnable {

	public final int type;
	public final Statistics caller;

	public StatisticsUpdater(final Statistics statistics, final int operation) {
		type = operation;
		caller = statistics;
	}

	@Override
	public void run() {
		switch (type) {
		/**
		 * Collect the various values, then have them displayed
		 */
		case 0:
			final String[] turnoverValue = caller.turnoverValues;
			final String[] netValue = caller.netValues;
			final String[] pauseValue = caller.pauseValues;
			final String[] durationValue = caller.durationValues;

			// Held false while values are being rebuilt; the display branch sets it back to true
			// at the end.
			caller.loaded = false;

			// Index 0 holds the twelve monthly lines, index 1 the yearly total and index 2 the
			// monthly average.
			for (int i = 0; i <= 2; i++) {
				durationValue[i] = "";
				pauseValue[i] = "";
				netValue[i] = "";
				turnoverValue[i] = "";
			}

			SQLiteDatabase database = null;
			Cursor cursor = null;

			try {
				String selectFrom, selectTo, pause, sum, turnover, sumTurnover, query;
				database = caller.openOrCreateDatabase("MPS-TimeLog", Context.MODE_PRIVATE, null);

				// iterate through months
				for (int i = 0; i <= 12; i++) {
					// Pass 0 spans the whole year, from January 1 00:00:00.000 to December 31
					// 23:59:59. Passes 1 to 12 span month i-1, because Calendar months are
					// zero-based. For example, pass 2 is February, ending on day 28 or 29.
					caller.calendar.set(caller.year, i == 0 ? Calendar.JANUARY : i - 1, 1, 0, 0, 0);
					caller.calendar.set(Calendar.MILLISECOND, 0);

					caller.tempCalendar.set(caller.year, i == 0 ? Calendar.DECEMBER : i - 1, i == 0 ? 31 : caller.calendar.getActualMaximum(Calendar.DATE), 23,
							59, 59);
					caller.tempCalendar.set(Calendar.MILLISECOND, 0);

					// SELECT clause for respecting time interval         
					// start of an entry: in range start -> 1st; before start -> range start; after end -> ignore 
					selectFrom = "(ROUND((CASE " + "WHEN a.start >= '" + caller.calendar.getTimeInMillis() + "' THEN a.start "
							+ "ELSE (CASE " + "WHEN a.start < '" + caller.calendar.getTimeInMillis() + "' " + "AND a.end > '"
							+ caller.calendar.getTimeInMillis() + "' THEN '" + caller.calendar.getTimeInMillis() + "' " + "END) END) / "
							+ caller.intervalMillis + ") * " + caller.intervalMillis + ")";
					// end of an entry: in range end -> 1st; before start -> ignore; after end -> range end
					selectTo = "(ROUND((CASE " + "WHEN a.end <= '" + caller.tempCalendar.getTimeInMillis() + "' THEN a.end " + "ELSE (CASE "
							+ "WHEN a.start < '" + caller.tempCalendar.getTimeInMillis() + "' " + "AND a.end > '"
							+ caller.tempCalendar.getTimeInMillis() + "' THEN '" + caller.tempCalendar.getTimeInMillis() + "' " + "END) END) / "
							+ caller.intervalMillis + ") * " + caller.intervalMillis	+ ")";

					// duration of an entry in milliseconds
					// by subtracting the first from the second selection
					pause = "(" + selectTo + " - " + selectFrom + ")";
					// duration of an entry in hours
					sum = "(ROUND(" + pause + " / 3600000 * 10000) / 10000)";
					// adjust for duration format
					sumTurnover = sum;
					// With the ":" format, sum and pause stay in milliseconds for formatDuration;
					// otherwise both are decimal hours, e.g. 5400000 ms gives 1.5.
					if (caller.duration.equals(":")) {
						sum = pause;
						pause = "(" + selectTo + " - " + selectFrom + ")";
					} else {
						pause = sum;
					}
					// turnover is rounded to one hundredth
					turnover = "(ROUND(" + sumTurnover + " * c.rate * 100) / 100)";

					// Entries wholly outside the range get NULL on one side, so their difference
					// is NULL and SUM skips them. Columns: 0 is all entries, 1 is pause (activity
					// -1), 2 is net and 3 is turnover. Pause rows survive the inner join only if
					// Activity has a row with _id -1. filterClause follows the last JOIN with no
					// space, so it must supply its own leading separator.
					query = "SELECT SUM(" + sum + "), " + "SUM(CASE WHEN a.activity == -1 THEN " + pause + " END), " + "SUM(CASE WHEN a.activity != -1 THEN " + pause
							+ " END), " + "SUM(CASE WHEN c.rate > 0 AND a.activity != -1 THEN " + turnover
							+ " WHEN c.rate == 0 THEN 0 ELSE null END) " + "FROM Data a " + "JOIN Client b ON (a.client = b._id) "
							+ "JOIN Project c ON (a.project = c._id) " + "JOIN Activity d ON (a.activity = d._id)" + caller.filterClause;

					cursor = database.rawQuery(query, null);
					// An aggregate query without GROUP BY always returns exactly one row, even
					// when no entries match.
					cursor.moveToFirst();

					// display data for entire year
					if (i == 0) {
						durationValue[1] = caller.duration.equals(":") ? AppUtils.formatDuration(cursor.getLong(0)) : caller.amountFormat.format(cursor.getFloat(0));
						pauseValue[1] = caller.duration.equals(":") ? AppUtils.formatDuration(cursor.getLong(1)) : caller.amountFormat.format(cursor.getFloat(1));
						netValue[1] = caller.duration.equals(":") ? AppUtils.formatDuration(cursor.getLong(2)) : caller.amountFormat.format(cursor.getFloat(2));
						turnoverValue[1] = caller.amountFormat.format(cursor.getFloat(3));
						// The average always divides by 12, whatever the number of months with
						// data; e.g. 120 h gives 10 h.
						durationValue[2] = caller.duration.equals(":") ? AppUtils.formatDuration(cursor.getLong(0) / 12) : caller.amountFormat.format(cursor.getFloat(0) / 12d);
						pauseValue[2] = caller.duration.equals(":") ? AppUtils.formatDuration(cursor.getLong(1) / 12) : caller.amountFormat.format(cursor.getFloat(1) / 12d);
						netValue[2] = caller.duration.equals(":") ? AppUtils.formatDuration(cursor.getLong(2) / 12) : caller.amountFormat.format(cursor.getFloat(2) / 12d);
						turnoverValue[2] = caller.amountFormat.format(cursor.getFloat(3) / 12d);
					} else {
						// No newline is added after December, so the column has exactly twelve
						// lines.
						durationValue[0] += (caller.duration.equals(":") ? AppUtils.formatDuration(cursor.getLong(0)) : caller.amountFormat.format(cursor.getFloat(0))) + (i != 12 ? "\n" : "");
						pauseValue[0] += (caller.duration.equals(":") ? AppUtils.formatDuration(cursor.getLong(1)) :caller.amountFormat.format(cursor.getFloat(1))) + (i != 12 ? "\n" : "");
						netValue[0] += (caller.duration.equals(":") ? AppUtils.formatDuration(cursor.getLong(2)) : caller.amountFormat.format(cursor.getFloat(2))) + (i != 12 ? "\n" : "");
						turnoverValue[0] += caller.amountFormat.format(cursor.getFloat(3)) + (i != 12 ? "\n" : "");
					}
					// The cursor is replaced on every pass, so each one is closed here; finally
					// closes only the last one.
					cursor.close();

				}
			} catch (final Exception e) {
				Log.e(null, e.toString());
			} finally {
				if (cursor != null) {
					cursor.close();
				}
				if (database != null) {
					database.close();
				}
			}
			// execute to update statistics fields
			caller.runOnUiThread(caller.updateRunnable);

			break;

			/**
			 * Statistics fields -- here we iterate over all fields and show them if
			 * they have an appropriate value; otherwise we hide them.
			 */
		default:
			final View[] turnoverDividers = caller.turnoverDividers;
			final View[] pauseDividers = caller.pauseDividers;
			final View[] netDividers = caller.netDividers;
			final String[] tValue = caller.turnoverValues;
			final TextView[] tViews = caller.turnoverViews;
			final TextView[] pViews = caller.pauseViews;
			final String[] nValue = caller.netValues;
			final TextView[] nViews = caller.netViews;
			final String[] pValue = caller.pauseValues;

			for (int i = 0; i <= 2; i++) {
				caller.durationViews[i].setText(caller.durationValues[i]);
				pViews[i].setText(pValue[i]);
				nViews[i].setText(nValue[i]);
				tViews[i].setText(tValue[i]);
			}

			// Pause columns are hidden when the yearly pause is empty or zero in either format.
			// Net columns are then hidden as well. Visibility covers four views and two dividers
			// per column, one view more than the three values set above.
			if (pValue[1].isEmpty() || pValue[1].equals(AppUtils.formatDuration(0)) || pValue[1].equals(caller.amountFormat.format(0))) {
				for (int d = 0; d <= 3; d++) {
					pViews[d].setVisibility(View.GONE);
				}
				for (int d = 0; d <= 1; d++) {
					pauseDividers[d].setVisibility(View.GONE);
				}
				for (int d = 0; d <= 3; d++) {
					nViews[d].setVisibility(View.GONE);
				}
				for (int d = 0; d <= 1; d++) {
					netDividers[d].setVisibility(View.GONE);
				}
			} else {
				for (int d = 0; d <= 3; d++) {
					pViews[d].setVisibility(View.VISIBLE);
				}
				for (int d = 0; d <= 1; d++) {
					pauseDividers[d].setVisibility(View.VISIBLE);
				}
				// need net time only if we detected pause
				if (nValue[1].isEmpty() || nValue[1].equals(AppUtils.formatDuration(0)) || nValue[1].equals(caller.amountFormat.format(0))) {
					for (int d = 0; d <= 3; d++) {
						nViews[d].setVisibility(View.GONE);
					}
					for (int d = 0; d <= 1; d++) {
						netDividers[d].setVisibility(View.GONE);
					}
				} else {
					for (int d = 0; d <= 3; d++) {
						nViews[d].setVisibility(View.VISIBLE);
					}
					for (int d = 0; d <= 1; d++) {
						netDividers[d].setVisibility(View.VISIBLE);
					}
				}
			}

			// Turnover columns are hidden when the yearly turnover is empty or formats as zero.
			if (tValue[1].isEmpty() || tValue[1].equals(caller.amountFormat.format(0))) {
				for (int d = 0; d <= 3; d++) {
					tViews[d].setVisibility(View.GONE);
				}
				for (int d = 0; d <= 1; d++) {
					turnoverDividers[d].setVisibility(View.GONE);
				}
			} else {
				for (int d = 0; d <= 3; d++) {
					tViews[d].setVisibility(View.VISIBLE);
				}
				for (int d = 0; d <= 1; d++) {
					turnoverDividers[d].setVisibility(View.VISIBLE);
				}
			}
			// The content replaces the progress bar only after every field has been set.
			caller.progressBar.setVisibility(View.GONE);
			caller.contentScroll.setVisibility(View.VISIBLE);
			caller.loaded = true;
			break;
		}
	}
}
