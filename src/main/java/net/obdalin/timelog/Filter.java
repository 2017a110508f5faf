/*
 * Edits a time-log filter made of client, project, activity, start date, end date and tags, and
 * writes it to the private "prefs" preferences. Each value button keeps an id or epoch-millisecond
 * string in its tag and the shown name or date in its text. The paired clear button is enabled
 * only while that text is non-empty. onCreate fills the buttons from an intent "row" array, or
 * from the stored preferences when none is passed. Selector screens report back through
 * onActivityResult, and the period menu items set both dates at once. OK or reset compares the
 * buttons with the stored keys, saves them only on a difference and returns RESULT_OK in that
 * case.
 */
package net.obdalin.timelog;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.Button;
import android.widget.ImageButton;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import net.obdalin.timelog.activation.R;

import unnamed.FilterClickListener;
import unnamed.FilterDateListener;
import unnamed.ActivityBase;
import unnamed.AppUtils;

public class Filter extends ActivityBase {

	/**
	 * Mode used each time the "prefs" file is opened, both for reading and for saving the filter.
	 */
	public static final int DEFAULT_MODE = Activity.MODE_PRIVATE;
	public ImageButton clientClearButton, projectClearButton, activityClearButton, startClearButton, endClearButton, tagsClearButton;
	/**
	 * Every value button carries two pieces of state: the tag holds the id or timestamp that is
	 * compared and saved, and the text holds the label the user sees.
	 */
	public Button clientButton, projectButton, activityButton, startDateButton, endDateButton, tagsButton;
	public SimpleDateFormat dateFormat;
	/**
	 * Day, month and year of the current period bounds. Month is zero-based, as Calendar.MONTH
	 * returns it. They are refreshed in onCreate and by every period shortcut.
	 */
	public int startDay, startMonth, startYear, endDay, endMonth, endYear;
	public Calendar startCalendar, endCalendar;
	public SharedPreferences preferences;
	public Menu optionsMenu;
	/**
	 * Two listener instances, built with this activity and the indices 0 and 1, exposed as public
	 * finals.
	 */
	public final FilterDateListener startDateListener = new FilterDateListener(this, 0), endDateListener = new FilterDateListener(this, 1);

	/**
	 * Is called after returning from a selector
	 */
	@Override
	public final void onActivityResult(final int requestCode, final int resultCode, final Intent intent) {
		// With any result other than RESULT_OK nothing changes, so cancelling a selector keeps the
		// previous choice.
		super.onActivityResult(requestCode, resultCode, intent);
		// Update the selected data
		if (resultCode == Activity.RESULT_OK) {
			// Only the first element of the returned row is used. It becomes the tag, and the
			// label is looked up again through AppUtils.getFilterNames. Request codes 1 to 4 map
			// to client, project, activity and tags; any other code is ignored.
			final String[] row = intent.getStringArrayExtra("row");
			if (requestCode == 1) {
				// Client
				clientButton.setTag(row[0]);
				clientButton.setText(AppUtils.getFilterNames(this, "client", "Client", row[0], 0));
				// The clear button follows the looked-up label, so an id that yields an empty name
				// leaves clearing disabled.
				clientClearButton.setEnabled(!clientButton.getText().toString().isEmpty());
			} else if (requestCode == 2) {
				// Project
				projectButton.setTag(row[0]);
				projectButton.setText(AppUtils.getFilterNames(this, "project", "Project", row[0], 0));
				projectClearButton.setEnabled(!projectButton.getText().toString().isEmpty());
			} else if (requestCode == 3) {
				// Activity
				activityButton.setTag(row[0]);
				activityButton.setText(AppUtils.getFilterNames(this, "activity", "Activity", row[0], 0));
				activityClearButton.setEnabled(!activityButton.getText().toString().isEmpty());
			} else if (requestCode == 4) {
				// Tags
				tagsButton.setTag(row[0]);
				tagsButton.setText(AppUtils.getFilterNames(this, "tag", "Tag", row[0], 0));
				tagsClearButton.setEnabled(!tagsButton.getText().toString().isEmpty());
			}
		}
	}

	@Override
	public final void onConfigurationChanged(final Configuration newConfig) {
		// The language is applied before the superclass handles the change, so the updated
		// configuration is used with the chosen locale.
		AppUtils.applyLanguage(this);
		super.onConfigurationChanged(newConfig);
	}

	/**
	 * Is called when the activity is started
	 */
	@Override
	public final void onCreate(final Bundle savedInstanceState) {
		// Set theme and language
		AppUtils.applyTheme(this);
		// Theme and language are set before super.onCreate and setContentView, because the layout
		// inflated below takes both from the activity at inflation time.
		AppUtils.applyLanguage(this);
		// Show the content
		super.onCreate(savedInstanceState);
		setContentView(R.layout.filter);
		setTitle(R.string.activity_filter);
		// Enable the go back navigation
		if (getSupportActionBar() != null)
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		// Declare and initialize variables
		long now;
		// The pattern comes from AppUtils.getDateFormat. It formats every date shown here, both
		// the restored dates and those set by the period shortcuts.
		dateFormat = new SimpleDateFormat(AppUtils.getDateFormat(this), Locale.getDefault());
		startCalendar = Calendar.getInstance();
		endCalendar = Calendar.getInstance();

		// Get button references
		clientClearButton = findViewById(R.id.button_delete1);
		// Each button gets its own FilterClickListener with a distinct integer code. The codes do
		// not follow screen order (client clear is 0, client is 10, activity is 1), and
		// FilterClickListener decides which action each one runs.
		clientClearButton.setOnClickListener(new FilterClickListener(this, 0));
		projectClearButton = findViewById(R.id.button_delete2);
		projectClearButton.setOnClickListener(new FilterClickListener(this, 5));
		activityClearButton = findViewById(R.id.button_delete3);
		activityClearButton.setOnClickListener(new FilterClickListener(this, 6));
		startClearButton = findViewById(R.id.button_delete4);
		startClearButton.setOnClickListener(new FilterClickListener(this, 7));
		endClearButton = findViewById(R.id.button_delete5);
		endClearButton.setOnClickListener(new FilterClickListener(this, 8));
		tagsClearButton = findViewById(R.id.button_delete6);
		tagsClearButton.setOnClickListener(new FilterClickListener(this, 9));
		clientButton = findViewById(R.id.button_client);
		clientButton.setOnClickListener(new FilterClickListener(this, 10));
		// Initial focus goes to the first value button instead of a clear button.
		clientButton.requestFocus();
		projectButton = findViewById(R.id.button_project);
		projectButton.setOnClickListener(new FilterClickListener(this, 11));
		activityButton = findViewById(R.id.button_activity);
		activityButton.setOnClickListener(new FilterClickListener(this, 1));
		startDateButton = findViewById(R.id.button_startdate);
		startDateButton.setOnClickListener(new FilterClickListener(this, 2));
		endDateButton = findViewById(R.id.button_enddate);
		endDateButton.setOnClickListener(new FilterClickListener(this, 3));
		tagsButton = findViewById(R.id.button_tags);
		tagsButton.setOnClickListener(new FilterClickListener(this, 4));

		// Get the client, project, activity and period from the intent if provided
		final String[] filterValues = getIntent().getStringArrayExtra("row");
		// Both stay empty unless a start or end date is found below. An empty value makes the day,
		// month and year fields fall back to the current time.
		String filterStartDate = "";
		String filterEndDate = "";
		// The preference branch checks the dates for null and emptiness. The intent branch reads
		// indices 0, 2, 4, 6, 7 and 8, so a passed row needs at least nine entries, with the dates
		// at 6 and 7.
		if (filterValues == null) {
			// Get the request values from the preferences
			preferences = getSharedPreferences("prefs", Filter.DEFAULT_MODE);
			clientButton.setTag(preferences.getString("filter_client_id", ""));
			// The name is looked up from the stored id rather than read from the stored client
			// text, so the label reflects the current name for that id.
			clientButton.setText(AppUtils.getFilterNames(this, "client", "Client", preferences.getString("filter_client_id", ""), 0));
			projectButton.setTag(preferences.getString("filter_project_id", ""));
			projectButton.setText(AppUtils.getFilterNames(this, "project", "Project", preferences.getString("filter_project_id", ""), 0));
			activityButton.setTag(preferences.getString("filter_activity_id", ""));
			activityButton.setText(AppUtils.getFilterNames(this, "activity", "Activity", preferences.getString("filter_activity_id", ""), 0));
			filterStartDate = preferences.getString("filter_startdate", "");
			startDateButton.setTag(filterStartDate);
			// Dates are stored as epoch milliseconds in string form. DateFormat.format(Object)
			// accepts the resulting Long as a Number of milliseconds.
			startDateButton.setText(filterStartDate != null && !filterStartDate.isEmpty() ? dateFormat.format(Long.valueOf(filterStartDate)) : "");
			filterEndDate = preferences.getString("filter_enddate", "");
			endDateButton.setTag(filterEndDate);
			endDateButton.setText(filterEndDate != null && !filterEndDate.isEmpty() ? dateFormat.format(Long.valueOf(filterEndDate)) : "");
			tagsButton.setTag(preferences.getString("filter_tags_id", ""));
			tagsButton.setText(AppUtils.getFilterNames(this, "tag", "Tag", preferences.getString("filter_tags_id", ""), 0));
		}
		else {
			// Set the values from the intent
			clientButton.setTag(filterValues[0]);
			clientButton.setText(AppUtils.getFilterNames(this, "client", "Client", filterValues[0], 0));
			projectButton.setTag(filterValues[2]);
			projectButton.setText(AppUtils.getFilterNames(this, "project", "Project", filterValues[2], 0));
			activityButton.setTag(filterValues[4]);
			activityButton.setText(AppUtils.getFilterNames(this, "activity", "Activity", filterValues[4], 0));
			filterStartDate = filterValues[6];
			startDateButton.setTag(filterStartDate);
			startDateButton.setText(!filterStartDate.isEmpty() ? dateFormat.format(Long.valueOf(filterStartDate)) : "");
			filterEndDate = filterValues[7];
			endDateButton.setTag(filterEndDate);
			endDateButton.setText(!filterEndDate.isEmpty() ? dateFormat.format(Long.valueOf(filterEndDate)) : "");
			tagsButton.setTag(filterValues[8]);
			tagsButton.setText(AppUtils.getFilterNames(this, "tag", "Tag", filterValues[8], 0));
		}

		// Disable the clear buttons for empty values
		if (clientButton.getText().toString().isEmpty())
			clientClearButton.setEnabled(false);
		// Clear buttons start enabled from the layout, so only the empty ones need switching off
		// here.
		if (projectButton.getText().toString().isEmpty())
			projectClearButton.setEnabled(false);
		if (activityButton.getText().toString().isEmpty())
			activityClearButton.setEnabled(false);
		if (startDateButton.getText().toString().isEmpty())
			startClearButton.setEnabled(false);
		if (endDateButton.getText().toString().isEmpty())
			endClearButton.setEnabled(false);
		if (tagsButton.getText().toString().isEmpty())
			tagsClearButton.setEnabled(false);

		// Set the date values
		now = new Date().getTime();
		// The start fields come from the restored start timestamp, or from now when it is empty.
		if (filterStartDate != null && !filterStartDate.isEmpty())
			startCalendar.setTimeInMillis(Long.parseLong(filterStartDate));
		else
			startCalendar.setTimeInMillis(now);
		startDay = startCalendar.get(Calendar.DAY_OF_MONTH);
		startMonth = startCalendar.get(Calendar.MONTH);
		startYear = startCalendar.get(Calendar.YEAR);
		// The end fields follow the same rule with the end timestamp. With no end date they show
		// today's day, month and year.
		if (filterEndDate != null && !filterEndDate.isEmpty())
			startCalendar.setTimeInMillis(Long.parseLong(filterEndDate));
		else
			startCalendar.setTimeInMillis(now);
		endDay = startCalendar.get(Calendar.DAY_OF_MONTH);
		endMonth = startCalendar.get(Calendar.MONTH);
		endYear = startCalendar.get(Calendar.YEAR);
	}

	/**
	 * Is called when the option menu should be created
	 */
	@Override
	public final boolean onCreateOptionsMenu(final Menu menu) {
		// Kept so onKeyUp can open the overflow item. Until this method has run, the field is
		// null.
		optionsMenu = menu;
		final MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.menu_filter, menu);
		return true;
	}

	/**
	 * Is called when a key is pressed
	 */
	@Override
	public final boolean onKeyDown(final int keyCode, final KeyEvent event) {
		super.onKeyDown(keyCode, event);
		// Catch the back button
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// The back key is consumed here after the superclass sees it, and the result is marked
			// cancelled so the caller does not treat the filter as changed.
			setResult(Activity.RESULT_CANCELED);
			return true;
		} else
			return false;
	}

	/**
	 * Is called when a function key is released
	 */
	@Override
	public final boolean onKeyUp(final int keyCode, final KeyEvent event) {
		// Catch the menu button
		if (keyCode == KeyEvent.KEYCODE_MENU) {
			// The hardware menu key opens the item_more entry of the stored menu instead of the
			// default menu handling.
			optionsMenu.performIdentifierAction(R.id.item_more, 0);
			return true;
		}
		return super.onKeyUp(keyCode, event);
	}

	/**
	 * Is called when an option menu item is clicked
	 */
	@Override
	public final boolean onOptionsItemSelected(final MenuItem item) {
		final int firstDay, weekday;
		// Check the selected item
		if (item.getItemId() == android.R.id.home) {
			// Going up sets no result here, so the caller receives whatever result was set last,
			// which is RESULT_CANCELED unless something else set one earlier.
			finish();
		} else if (item.getItemId() == R.id.item_ok || item.getItemId() == R.id.item_reset) {
			// Reset the values
			if (item.getItemId() == R.id.item_reset) {
				// Reset only blanks the buttons and then falls through to the same comparison as
				// OK. A stored non-empty filter therefore gets saved as empty and reported as
				// changed.
				clientButton.setTag("");
				clientButton.setText("");
				projectButton.setTag("");
				projectButton.setText("");
				activityButton.setTag("");
				activityButton.setText("");
				startDateButton.setTag("");
				startDateButton.setText("");
				endDateButton.setTag("");
				endDateButton.setText("");
				tagsButton.setTag("");
				tagsButton.setText("");
				clientClearButton.setEnabled(false);
				projectClearButton.setEnabled(false);
				activityClearButton.setEnabled(false);
				startClearButton.setEnabled(false);
				endClearButton.setEnabled(false);
				tagsClearButton.setEnabled(false);
			}
			// Check if the stored values changed
			preferences = getSharedPreferences("prefs", Filter.DEFAULT_MODE);
			// Every check is ORed into the flag, so any single difference marks the filter
			// changed. Client, project and activity compare both id and label. Dates and tags
			// compare the tag only, because a date's label is derived from its timestamp.
			boolean isChanged = !clientButton.getTag().toString().equals(preferences.getString("filter_client_id", ""));
			isChanged = !clientButton.getText().toString().equals(preferences.getString("filter_client_text", "")) || isChanged;
			isChanged = !projectButton.getTag().toString().equals(preferences.getString("filter_project_id", "")) || isChanged;
			isChanged = !projectButton.getText().toString().equals(preferences.getString("filter_project_text", "")) || isChanged;
			isChanged = !activityButton.getTag().toString().equals(preferences.getString("filter_activity_id", "")) || isChanged;
			isChanged = !activityButton.getText().toString().equals(preferences.getString("filter_activity_text", "")) || isChanged;
			isChanged = !startDateButton.getTag().toString().equals(preferences.getString("filter_startdate", "")) || isChanged;
			isChanged = !endDateButton.getTag().toString().equals(preferences.getString("filter_enddate", "")) || isChanged;
			isChanged = !tagsButton.getTag().toString().equals(preferences.getString("filter_tags_id", "")) || isChanged;
			if (isChanged) {
				// Mark the filter as changed
				setResult(Activity.RESULT_OK);
				AppUtils.saveProtocol(this, "");
				// Save the filter settings
				preferences = getSharedPreferences("prefs", Filter.DEFAULT_MODE);
				final SharedPreferences.Editor editor = preferences.edit();
				editor.putString("filter_client_id", clientButton.getTag().toString());
				editor.putString("filter_client_text", clientButton.getText().toString());
				editor.putString("filter_project_id", projectButton.getTag().toString());
				editor.putString("filter_project_text", projectButton.getText().toString());
				editor.putString("filter_activity_id", activityButton.getTag().toString());
				editor.putString("filter_activity_text", activityButton.getText().toString());
				editor.putString("filter_startdate", startDateButton.getTag().toString());
				editor.putString("filter_enddate", endDateButton.getTag().toString());
				editor.putString("filter_tags_id", tagsButton.getTag().toString());
				editor.apply();
			}
			else
				setResult(Activity.RESULT_CANCELED);
			finish();
		} else if (item.getItemId() == R.id.item_today || item.getItemId() == R.id.item_week || item.getItemId() == R.id.item_month || item.getItemId() == R.id.item_year) {
			// Set the default values for today, week, month or year
			final long time = new Date().getTime();
			// Both calendars start from the same instant, so start and end fall in the same day,
			// week, month or year.
			startCalendar.setTimeInMillis(time);
			endCalendar.setTimeInMillis(time);
			if (item.getItemId() == R.id.item_today) {
				// Set the today period
				startCalendar.set(startCalendar.get(Calendar.YEAR), startCalendar.get(Calendar.MONTH), startCalendar.get(Calendar.DAY_OF_MONTH), 0, 0, 0);
				// Setting year through second leaves the millisecond field at the current value,
				// so it is cleared further down.
				endCalendar.set(endCalendar.get(Calendar.YEAR), endCalendar.get(Calendar.MONTH), endCalendar.get(Calendar.DAY_OF_MONTH), 23, 59, 59);
			} else if (item.getItemId() == R.id.item_week) {
				// Get the correct first day of the week
				weekday = startCalendar.get(Calendar.DAY_OF_WEEK) - 1;
				// The preference value is parsed as an integer, so a non-numeric stored value
				// makes parseInt throw.
				firstDay = Integer.parseInt(AppUtils.getStringPref(this, PreferenceManager.getDefaultSharedPreferences(this), "firstday", R.string.default_firstday));
				// Days to step back to the week's first day. DAY_OF_WEEK runs 1–7, so
				// weekday is 0–6. Example: today gives 3 and firstDay is 1, so daysBack is 2. If
				// today gives 0 and firstDay is 1, daysBack is 0+7-1 = 6. The range is never negative.
				final int daysBack = firstDay > weekday ? weekday + 7 - firstDay : weekday - firstDay;
				// Set the current week period
				startCalendar.set(startCalendar.get(Calendar.YEAR), startCalendar.get(Calendar.MONTH), startCalendar.get(Calendar.DAY_OF_MONTH) - daysBack, 0, 0, 0);
				// The end is six days after the week's start, at 23:59:59. Calendar.getInstance is
				// lenient by default, so a day number below 1 or past the month's end rolls into
				// the adjacent month. For example, on the 2nd with daysBack 4 the start day
				// becomes -2, which lands near the end of the previous month.
				endCalendar
						.set(endCalendar.get(Calendar.YEAR), endCalendar.get(Calendar.MONTH), endCalendar.get(Calendar.DAY_OF_MONTH) - daysBack + 6, 23, 59, 59);
			} else if (item.getItemId() == R.id.item_month) {
				// Set the current month period
				startCalendar.set(startCalendar.get(Calendar.YEAR), startCalendar.get(Calendar.MONTH), 1, 0, 0, 0);
				// The start is already moved to day 1 of the same month, so its actual maximum
				// gives the month length: a 30-day month ends on day 30 at 23:59:59.
				endCalendar.set(endCalendar.get(Calendar.YEAR), endCalendar.get(Calendar.MONTH), startCalendar.getActualMaximum(Calendar.DAY_OF_MONTH), 23, 59, 59);
			} else if (item.getItemId() == R.id.item_year) {
				// Set the current year period
				startCalendar.set(startCalendar.get(Calendar.YEAR), Calendar.JANUARY, 1, 0, 0, 0);
				// A year always runs from the first of January to the thirty-first of December, so
				// fixed days are used here.
				endCalendar.set(endCalendar.get(Calendar.YEAR), Calendar.DECEMBER, 31, 23, 59, 59);
			}
			// Set the values
			startCalendar.set(Calendar.MILLISECOND, 0);
			endCalendar.set(Calendar.MILLISECOND, 0);
			startDay = startCalendar.get(Calendar.DAY_OF_MONTH);
			startMonth = startCalendar.get(Calendar.MONTH);
			startYear = startCalendar.get(Calendar.YEAR);
			// The tag stores the timestamp as a decimal string, the same form onCreate parses with
			// Long.parseLong and that is saved under the start and end date keys.
			startDateButton.setTag(String.valueOf(startCalendar.getTimeInMillis()));
			startDateButton.setText(dateFormat.format(startCalendar.getTime()));
			endDay = endCalendar.get(Calendar.DAY_OF_MONTH);
			endMonth = endCalendar.get(Calendar.MONTH);
			endYear = endCalendar.get(Calendar.YEAR);
			endDateButton.setTag(String.valueOf(endCalendar.getTimeInMillis()));
			endDateButton.setText(dateFormat.format(endCalendar.getTime()));
			// Enable the date clear buttons
			startClearButton.setEnabled(true);
			endClearButton.setEnabled(true);
		} else if (item.getItemId() == R.id.item_help) {
			// Help builds the page name from the "site" extra, so this opens the filter page of
			// the help assets.
			final Intent intent = new Intent(this, Help.class);
			intent.putExtra("site", "filter");
			startActivity(intent);
		}
		// Every item, handled or not, is reported as consumed.
		return true;
	}

}
