/*
 * Provides the screen for adding a new time entry or changing an existing one, driven by a string
 * array passed in the "row" intent extra. onCreate fills the buttons from that array: each
 * button's tag holds the stored value (record ID or epoch milliseconds) and its text holds what is
 * shown, with an empty tag meaning unset. Selection activities report back through
 * onActivityResult, which also fills in dependent fields, and the picker dialogs are opened
 * through the show methods. updateDuration and updateTurnover derive the calculated fields from
 * the tags. The OK item writes the tags to the Data table by insert or update, and back or up
 * compares the fields with the original row to choose the result code.
 */
package net.obdalin.timelog;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.text.InputFilter;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.Toast;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import net.obdalin.timelog.activation.R;

import unnamed.BaseActivity;
import unnamed.ButtonClickListener;
import unnamed.DateSetListener;
import unnamed.ParentTouchListener;
import unnamed.ScrollTouchListener;
import unnamed.AppUtils;
import unnamed.TimeSetListener;

public class Edit extends BaseActivity {

	public static final int INITIAL_MODE = 0;

	public Menu optionsMenu;

	public int startDay, startMonth, startYear, startHour, startMinute,
				endDay, endMonth, endYear, endHour, endMinute;

	public int durationHours;

	public int durationMinutes;

	public Button clientButton;

	public Button projectButton;

	public Button activityButton;

	public Button startDateButton;

	public Button startTimeButton;

	public Button endDateButton;

	public Button endTimeButton;

	public Button durationButton;

	public Button rateButton;

	public Button turnoverButton;

	public Button tagsButton;

	public EditText notesField;

	public EditText rateField;

	public SharedPreferences.Editor prefsEditor;

	public boolean use24HourClock = true;

	public boolean darkTheme;

	public String[] rowData = new String[0];

	public final Calendar startCalendar = Calendar.getInstance();

	public final Calendar endCalendar = Calendar.getInstance();

	public DatePickerDialog startDatePicker,
							 endDatePicker;

	public TimePickerDialog startTimePicker,
							 endTimePicker,
							 durationPicker;

	public SimpleDateFormat dateFormat, timeFormat;

	public DecimalFormat amountFormat, rateFormat;

	public final DateSetListener startDateListener = new DateSetListener(this, 0);

	public final TimeSetListener startTimeListener = new TimeSetListener(this, 0);

	public final DateSetListener endDateListener = new DateSetListener(this, 1);

	public final TimeSetListener endTimeListener = new TimeSetListener(this, 1);

	public final TimeSetListener durationListener = new TimeSetListener(this, 2);

	/**
	 * Enables or dims the OK item; optionsMenu must already have been set by onCreateOptionsMenu.
	 * Alpha 96 of 255 makes the disabled icon look greyed out.
	 */
	public final void setOkEnabled(boolean enabled) {
		optionsMenu.findItem(R.id.item_ok).setEnabled(enabled);
		optionsMenu.findItem(R.id.item_ok).getIcon().setAlpha(enabled ? 255 : 96);
	}

	@Override
	public final void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		// data is laid out as [id, name, ...]; for a project result the third element is the
		// project rate.
		String[] data;
		switch (resultCode) {
		case RESULT_OK:
			if (intent != null) {
				data = intent.getStringArrayExtra("row");
			}
			else {
				data = new String[0];
			}
			switch (requestCode) {
			case 1: // Client selected
				clientButton.setTag(data[0]);
				clientButton.setText(data[1]);
				// Preselects the project most recently used with this client, found by the latest
				// start time in Data; the result is empty when the client has no entries.
				String projectID = AppUtils.querySingleString(this,
						  "SELECT project FROM Data WHERE client = "
						+ DatabaseUtils.sqlEscapeString(data[0])
						+ " ORDER BY start DESC LIMIT 0, 1");
				projectButton.setEnabled(true);
				if (!projectID.isEmpty()) { // Client contains project(s)
					String projectName = AppUtils.querySingleString(this,
							  "SELECT project FROM Project WHERE _id = "
							+ DatabaseUtils.sqlEscapeString(projectID)
							+ " LIMIT 0, 1");
					String rate = AppUtils.querySingleString(this,
							  "SELECT rate FROM Project WHERE _id = "
							+ DatabaseUtils.sqlEscapeString(projectID)
							+ " LIMIT 0, 1");
					// Picks the activity most recently used with this client, skipping entries
					// whose activity is -1, so a pause is never preselected.
					String activityID = AppUtils.querySingleString(this,
							  "SELECT activity FROM Data WHERE client = "
							+ DatabaseUtils.sqlEscapeString(data[0])
							+ " AND activity != -1 ORDER BY start DESC LIMIT 0, 1");
					projectButton.setTag(projectID);
					projectButton.setText(projectName);
					rateButton.setEnabled(true);
					activityButton.setEnabled(true);
					if (!rate.isEmpty()) {
						rateButton.setTag(rate);
						rateButton.setText(amountFormat.format(Float.valueOf(rate)));
					}
					else {
						rateButton.setTag("");
						rateButton.setText("");
					}
					// OK is enabled only once client, project and activity all hold an ID.
					if (!activityID.isEmpty()) { // Client with project(s) with unpaused activity used before
						String activityName = AppUtils.querySingleString(this,
								  "SELECT activity FROM Activity WHERE _id = "
								+ DatabaseUtils.sqlEscapeString(activityID)
								+ " LIMIT 0, 1");
						activityButton.setTag(activityID);
						activityButton.setText(activityName);
						setOkEnabled(true);
					}
					else { // Client with project(s) without unpaused activity used before
						activityButton.setTag("");
						activityButton.setText(R.string.button_select);
						setOkEnabled(false);
					}
				}
				else { // Client without project(s)
					// projectID is empty here, so it is reused to clear tags and texts.
					projectButton.setTag(projectID); // Empty String
					projectButton.setText(R.string.button_select);
					activityButton.setEnabled(false);
					activityButton.setTag(projectID); // Empty String
					activityButton.setText(projectID); // Empty String
					rateButton.setTag(projectID); // Empty String
					rateButton.setText(projectID); // Empty String
					rateButton.setEnabled(false);
					setOkEnabled(false);
				}
				break;
			case 2: // Project selected
				projectButton.setTag(data[0]);
				projectButton.setText(data[1]);
				activityButton.setEnabled(true);
				rateButton.setEnabled(true);
				// Same rule as for a client: the latest non-pause activity used with this project
				// becomes the default, or the user must pick one.
				String activityID = AppUtils.querySingleString(this,
						  "SELECT activity FROM Data WHERE project = "
						+ DatabaseUtils.sqlEscapeString(data[0])
						+ " AND activity != -1 ORDER BY start DESC LIMIT 0, 1");
				if (!activityID.isEmpty()) {
					String activityName = AppUtils.querySingleString(this,
							  "SELECT activity FROM Activity WHERE _id = "
							+ DatabaseUtils.sqlEscapeString(activityID)
							+ " LIMIT 0, 1");
					activityButton.setTag(activityID);
					activityButton.setText(activityName);
					setOkEnabled(true);
				}
				else {
					activityButton.setTag("");
					activityButton.setText(R.string.button_select);
					setOkEnabled(false);
				}
				// An empty rate leaves both tag and text empty, and updateTurnover then clears the
				// turnover.
				if (!data[2].isEmpty()) {
					rateButton.setTag(data[2]);
					rateButton.setText(amountFormat.format(Float.valueOf(data[2])));
				}
				else {
					rateButton.setTag("");
					rateButton.setText("");
				}
				break;
			case 3: // Activity selected
				activityButton.setTag(data[0]);
				activityButton.setText(data[1]);
				setOkEnabled(true);
				break;
			case 4: // Tag selected
				tagsButton.setTag(data[0]);
				tagsButton.setText(AppUtils.getFilterNames(this, "tag", "Tag", data[0], 0));
				break;
			}
			break;
		// On cancel the label is read again from the database using the stored ID, so it shows the
		// current name; an empty lookup means no such row, and the selection and everything
		// depending on it is reset.
		case RESULT_CANCELED:
			switch (requestCode) {
			case 1: // Client selected
				if (!clientButton.getTag().toString().isEmpty()) {
					clientButton.setText(AppUtils.querySingleString(this,
							  "SELECT client FROM Client WHERE _id = "
							+ DatabaseUtils.sqlEscapeString(clientButton.getTag().toString())
							+ " LIMIT 0, 1"));
				}
				// Both an unset tag and a tag whose lookup returned nothing end here.
				if (clientButton.getTag().toString().isEmpty()
						|| clientButton.getText().toString().isEmpty()) {
					clientButton.setTag("");
					clientButton.setText(R.string.button_select);
					projectButton.setEnabled(false);
					projectButton.setTag("");
					projectButton.setText("");
					activityButton.setEnabled(false);
					activityButton.setTag("");
					activityButton.setText("");
					rateButton.setEnabled(false);
					rateButton.setTag("");
					rateButton.setText("");
					setOkEnabled(false);
				}
				break;
			case 2: // Project selected
				if (!projectButton.getTag().toString().isEmpty()) {
					projectButton.setText(AppUtils.querySingleString(this,
							  "SELECT project FROM Project WHERE _id = "
							+ DatabaseUtils.sqlEscapeString(projectButton.getTag().toString())
							+ " LIMIT 0, 1"));
				}
				if (projectButton.getTag().toString().isEmpty()
						|| projectButton.getText().toString().isEmpty()) {
					projectButton.setTag("");
					projectButton.setText(R.string.button_select);
					activityButton.setEnabled(false);
					activityButton.setTag("");
					activityButton.setText("");
					rateButton.setEnabled(false);
					rateButton.setTag("");
					rateButton.setText("");
					setOkEnabled(false);
				}
				// The rate is re-read even when the project tag was cleared; the lookup on an
				// empty ID comes back empty and clears the rate.
				String rate = AppUtils.querySingleString(this,
						  "SELECT rate FROM Project WHERE _id = "
						+ DatabaseUtils.sqlEscapeString(projectButton.getTag().toString())
						+ " LIMIT 0, 1");
				if (!rate.isEmpty()) {
					rateButton.setTag(rate);
					rateButton.setText(amountFormat.format(Float.valueOf(rate)));
				}
				else {
					rateButton.setTag("");
					rateButton.setText("");
				}
				break;
			case 3: // Activity selected
				if (!activityButton.getTag().toString().isEmpty()) {
					// Tag "-1" marks a pause, which has no Activity row and is shown with its own
					// label.
					if (activityButton.getTag().toString().equals("-1")) {
						activityButton.setText(getString(R.string.textview_pause));
					}
					else {
						activityButton.setText(AppUtils.querySingleString(this,
								  "SELECT activity FROM Activity WHERE _id = "
								+ DatabaseUtils.sqlEscapeString(activityButton.getTag().toString())
								+ " LIMIT 0, 1"));
					}
				}
				if (activityButton.getTag().toString().isEmpty()
						|| activityButton.getText().toString().isEmpty()) {
					activityButton.setTag("");
					activityButton.setText(R.string.button_select);
					setOkEnabled(false);
				}
				break;
			case 4: // Tag selected
				tagsButton.setText(AppUtils.getFilterNames(this, "tag", "Tag",
						tagsButton.getTag().toString(), 0));
				break;
			}
			break;
		}
		// Only client, project and activity choices can change the rate or pause state; a tag
		// choice leaves the turnover as it is.
		if (requestCode < 4) {
			updateTurnover();
		}
	}

	/**
	 * Each open picker is dismissed and built again so its texts follow the language just applied.
	 * It reopens with the values held in the start, end and duration fields.
	 */
	@Override
	public final void onConfigurationChanged(Configuration newConfig) {
		AppUtils.applyLanguage(this);
		if (startDatePicker != null && startDatePicker.isShowing()) { // Recreate start date picker
			startDatePicker.dismiss();
			showStartDatePicker();
		}
		if (startTimePicker != null && startTimePicker.isShowing()) { // Recreate start time picker
			startTimePicker.dismiss();
			startTimePicker = new TimePickerDialog(this, startTimeListener, startHour, startMinute, use24HourClock);
			startTimePicker.updateTime(startHour, startMinute);
			startTimePicker.show();
		}
		if (endDatePicker != null && endDatePicker.isShowing()) { // Recreate end date picker
			endDatePicker.dismiss();
			showEndDatePicker();
		}
		if (endTimePicker != null && endTimePicker.isShowing()) { // Recreate end time picker
			endTimePicker.dismiss();
			endTimePicker = new TimePickerDialog(this, endTimeListener, endHour, endMinute, use24HourClock);
			endTimePicker.updateTime(endHour, endMinute);
			endTimePicker.show();
		}
		if (durationPicker != null && durationPicker.isShowing()) { // Recreate duration picker
			durationPicker.dismiss();
			showDurationPicker();
		}
		super.onConfigurationChanged(newConfig);
	}

	@Override
	public final void onCreate(Bundle savedInstanceState) {
		// Theme and language are applied before super.onCreate and setContentView so the inflated
		// views use them. applyTheme returns whether the dark theme is active.
		darkTheme = AppUtils.applyTheme(this);
		AppUtils.applyLanguage(this);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.edit);
		dateFormat = new SimpleDateFormat(AppUtils.getDateFormat(this), Locale.getDefault());
		timeFormat = new SimpleDateFormat(AppUtils.getTimeFormat(this), Locale.getDefault());
		amountFormat = new DecimalFormat("#,###,##0.00", AppUtils.getDecimalFormatSymbols(this));
		// Both the original and the current rate are formatted with two decimals before comparing,
		// so "12.5" and "12.50" count as equal.
		rateFormat = new DecimalFormat("###0.00", AppUtils.getDecimalFormatSymbols(this)); // For change check only
		rowData = getIntent().getStringArrayExtra("row");
		// An empty first element means a new entry; otherwise an existing one is being changed.
		if (!rowData[0].isEmpty()) { // Changing time entry
			setTitle(R.string.activity_edit);
		}
		else { // Adding time entry
			setTitle(R.string.activity_add);
		}
		if (getSupportActionBar() != null) { // Show up arrow in action bar
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		}
		getSharedPreferences("prefs", MODE_PRIVATE);
		clientButton = findViewById(R.id.button_client);
		clientButton.setOnClickListener(new ButtonClickListener(this, 0));
		// Gives the client button the initial focus so the notes field does not start focused.
		clientButton.setFocusableInTouchMode(true);
		clientButton.requestFocus();
		projectButton = findViewById(R.id.button_project);
		projectButton.setOnClickListener(new ButtonClickListener(this, 3));
		activityButton = findViewById(R.id.button_activity);
		activityButton.setOnClickListener(new ButtonClickListener(this, 4));
		startDateButton = findViewById(R.id.button_startdate);
		startDateButton.setOnClickListener(new ButtonClickListener(this, 5));
		startTimeButton = findViewById(R.id.button_starttime);
		startTimeButton.setOnClickListener(new ButtonClickListener(this, 6));
		endDateButton = findViewById(R.id.button_enddate);
		endDateButton.setOnClickListener(new ButtonClickListener(this, 7));
		endTimeButton = findViewById(R.id.button_endtime);
		endTimeButton.setOnClickListener(new ButtonClickListener(this, 8));
		durationButton = findViewById(R.id.button_duration);
		durationButton.setOnClickListener(new ButtonClickListener(this, 9));
		rateButton = findViewById(R.id.button_rate);
		rateButton.setOnClickListener(new ButtonClickListener(this, 1));
		turnoverButton = findViewById(R.id.button_turnover);
		tagsButton = findViewById(R.id.button_tags);
		tagsButton.setOnClickListener(new ButtonClickListener(this, 2));
		ScrollView scrollView = findViewById(R.id.scrollview_main);
		scrollView.setOnTouchListener(new ScrollTouchListener(this));
		notesField = findViewById(R.id.edittext_notes);
		notesField.setOnTouchListener(new ParentTouchListener());
		// Elements 8 and 11 are start and end as epoch milliseconds; the calendars only split them
		// into the picker fields.
		startCalendar.setTimeInMillis(Long.parseLong(rowData[8]));
		endCalendar.setTimeInMillis(Long.parseLong(rowData[11]));
		startDay = startCalendar.get(Calendar.DAY_OF_MONTH);
		// Calendar months are zero-based, which matches what DatePickerDialog expects.
		startMonth = startCalendar.get(Calendar.MONTH);
		startYear = startCalendar.get(Calendar.YEAR);
		startHour = startCalendar.get(Calendar.HOUR_OF_DAY);
		startMinute = startCalendar.get(Calendar.MINUTE);
		endDay = endCalendar.get(Calendar.DAY_OF_MONTH);
		endMonth = endCalendar.get(Calendar.MONTH);
		endYear = endCalendar.get(Calendar.YEAR);
		endHour = endCalendar.get(Calendar.HOUR_OF_DAY);
		endMinute = endCalendar.get(Calendar.MINUTE);
		clientButton.setTag(rowData[2]);
		clientButton.setText(rowData[3]);
		projectButton.setTag(rowData[4]);
		projectButton.setText(rowData[5]);
		activityButton.setTag(rowData[6]);
		activityButton.setText(rowData[7]);
		// Cascade of missing data: a missing client disables everything below it, a missing
		// project disables activity and rate, and a missing activity only needs a selection. Text
		// equal to the "select" label counts as unset.
		if (rowData[3].isEmpty() || rowData[3].equals(getString(R.string.button_select))) { // No client assigned
			clientButton.setTag("");
			clientButton.setText(R.string.button_select);
			projectButton.setTag("");
			projectButton.setText("");
			activityButton.setTag("");
			activityButton.setText("");
			clientButton.setEnabled(true);
			projectButton.setEnabled(false);
			activityButton.setEnabled(false);
			rateButton.setEnabled(false);
		}
		else if (rowData[5].isEmpty() || rowData[5].equals(getString(R.string.button_select))) { // No project assigned
			projectButton.setTag("");
			projectButton.setText(R.string.button_select);
			activityButton.setTag("");
			activityButton.setText("");
			projectButton.setEnabled(true);
			activityButton.setEnabled(false);
			rateButton.setEnabled(false);
		}
		else if (rowData[7].isEmpty() || rowData[7].equals(getString(R.string.button_select))) { // No activity assigned
			activityButton.setTag("");
			activityButton.setText(R.string.button_select);
			activityButton.setEnabled(true);
		}
		// The date buttons' tags carry the full start and end milliseconds; updateDuration reads
		// them, so they must be set before it runs.
		startDateButton.setTag(rowData[8]);
		startDateButton.setText(dateFormat.format(Long.valueOf(rowData[8])));
		startTimeButton.setText(timeFormat.format(Long.valueOf(rowData[8])));
		endDateButton.setTag(rowData[11]);
		endDateButton.setText(dateFormat.format(Long.valueOf(rowData[11])));
		endTimeButton.setText(timeFormat.format(Long.valueOf(rowData[11])));
		updateDuration();
		// Element 15 is the rate, possibly empty; it must be on the tag before updateTurnover
		// reads it.
		rateButton.setTag(rowData[15]);
		if (!rowData[15].isEmpty()) {
			rateButton.setText(amountFormat.format(Float.valueOf(rowData[15])));
		}
		else {
			rateButton.setText("");
		}
		updateTurnover();
		tagsButton.setTag(rowData[17]);
		tagsButton.setText(AppUtils.getFilterNames(this, "tag", "Tag", rowData[17], 0));
		// Notes are trimmed on load and limited to 255 characters while editing.
		notesField.setText(rowData[18].trim());
		InputFilter[] filterArray = new InputFilter[1];
		filterArray[0] = new InputFilter.LengthFilter(255);
		notesField.setFilters(filterArray);
		notesField.addTextChangedListener(AppUtils.sharedTextWatcher);
		// Element 10 is formatted text; if it contains any of these four day-period markers, the
		// time pickers use a 12-hour clock.
		if (rowData[10].contains("AM")
				|| rowData[10].contains("PM")
				|| rowData[10].contains("vorm.")
				|| rowData[10].contains("nachm.")) {
			use24HourClock = false;
		}
	}

	@Override
	public final boolean onCreateOptionsMenu(Menu menu) {
		// Kept so setOkEnabled can reach the OK item later; it is null until this runs.
		optionsMenu = menu;
		getMenuInflater().inflate(R.menu.menu_edit, menu);
		return true;
	}

	@Override
	public final boolean onKeyDown(int key, KeyEvent event) {
		super.onKeyDown(key, event);
		// The result code is OK when the client, project or activity label or the rate differs
		// from the original row, and CANCELED otherwise. Other keys return false after being
		// passed to the superclass.
		if (key == KeyEvent.KEYCODE_BACK) { // Back button pressed
			if (rowData[3].equals(clientButton.getText().toString())
					&& rowData[5].equals(projectButton.getText().toString())
					&& rowData[7].equals(activityButton.getText().toString())
					&& (!rowData[15].isEmpty() ? rateFormat.format(Float.valueOf(rowData[15])) : "")
							.equals(!rateButton.getTag().toString().isEmpty() ? rateFormat.format(Float.valueOf(rateButton.getTag().toString())) : "")) {
				setResult(RESULT_CANCELED);
			}
			else {
				setResult(RESULT_OK);
			}
			return true;
		}
		return false;
	}

	@Override
	public final boolean onOptionsItemSelected(MenuItem item) {
		// Up arrow: the same change check as the back key decides the result code before
		// finishing.
		if (item.getItemId() == android.R.id.home) {
			if (rowData[3].equals(clientButton.getText().toString())
					&& rowData[5].equals(projectButton.getText().toString())
					&& rowData[7].equals(activityButton.getText().toString())
					&& (!rowData[15].isEmpty() ? rateFormat.format(Float.valueOf(rowData[15])) : "")
							.equals(!rateButton.getTag().toString().isEmpty() ? rateFormat.format(Float.valueOf(rateButton.getTag().toString())) : "")) {
				setResult(RESULT_CANCELED);
			}
			else {
				setResult(RESULT_OK);
			}
			finish();
		}
		else if (item.getItemId() == R.id.item_ok) { // Ok button clicked
			if (!rowData[0].isEmpty()) { // Changing time entry
				// For an existing entry every stored field is compared: IDs by tag, start and end
				// by milliseconds, rate by two-decimal text, notes after trimming. Only if all
				// match does the screen close with "no change".
				if (rowData[2].equals(clientButton.getTag().toString())
						&& rowData[4].equals(projectButton.getTag().toString())
						&& rowData[6].equals(activityButton.getTag().toString())
						&& rowData[8].equals(startDateButton.getTag().toString())
						&& rowData[11].equals(endDateButton.getTag().toString())
						&& (!rowData[15].isEmpty() ? rateFormat.format(Float.valueOf(rowData[15])) : "")
								.equals(!rateButton.getTag().toString().isEmpty() ? rateFormat.format(Float.valueOf(rateButton.getTag().toString())) : "")
						&& rowData[17].equals(tagsButton.getTag().toString())
						&& rowData[18].trim().equals(notesField.getText().toString().trim())) { // No change entered
					Toast.makeText(Edit.this, R.string.toast_change_none, Toast.LENGTH_SHORT).show();
					setResult(RESULT_CANCELED);
					finish();
					return true;
				}
				else {
					try {
						SQLiteDatabase database = this.openOrCreateDatabase("MPS-TimeLog", MODE_PRIVATE, null);
						// Element 1 is the row ID. If no Data row has it, the entry is inserted
						// instead of updated.
						if (!AppUtils.hasRecords(this, "SELECT * FROM Data WHERE _id = "
															+ DatabaseUtils.sqlEscapeString(rowData[1]) // Current row ID
															+ " LIMIT 0, 1")) { // Row not in Data, insert it
							database.execSQL(
								"INSERT INTO Data ("
								+ "client, "
								+ "project, "
								+ "activity, "
								+ "start, "
								+ "end, "
								+ "tags, "
								+ "notes) "
								+ "VALUES (?, ?, ?, ?, ?, ?, ?);",
								new Object[] {
									clientButton.getTag().toString(),
									projectButton.getTag().toString(),
									activityButton.getTag().toString(),
									startDateButton.getTag().toString(),
									endDateButton.getTag().toString(),
									tagsButton.getTag().toString(),
									notesField.getText().toString()});
							// The new row is taken to be the one with the highest _id, and that ID
							// is passed to saveProtocol.
							AppUtils.saveProtocol(this,
								  AppUtils.querySingleString(this,
									"SELECT _id FROM Data ORDER BY _id DESC LIMIT 0, 1"));
						}
						else {
							database.execSQL(
								    "UPDATE Data SET "
									+ "client = ?, "
									+ "project = ?, "
									+ "activity = ?, "
									+ "start = ?, "
									+ "end = ?, "
									+ "tags = ?, "
									+ "notes = ?"
									+ " WHERE _id = ?"
									+ ";",
									new Object[] {
										clientButton.getTag().toString(),
										projectButton.getTag().toString(),
										activityButton.getTag().toString(),
										startDateButton.getTag().toString(),
										endDateButton.getTag().toString(),
										tagsButton.getTag().toString(),
										notesField.getText().toString().trim(),
										rowData[1]}); // Current row ID
						}
						database.close();
						Toast.makeText(Edit.this, R.string.toast_change_successful, Toast.LENGTH_SHORT).show();
						setResult(RESULT_OK);
						finish();
						return true;
					}
					catch (NullPointerException | SQLException ex) {
						Log.v(null, ex.toString());
						Toast.makeText(Edit.this, R.string.toast_change_unsuccessful, Toast.LENGTH_SHORT).show();
					}
				}
			}
			else { // Adding time entry
				// A new entry is always inserted, and its ID is again taken as the highest _id in
				// Data.
				try {
					SQLiteDatabase database = this.openOrCreateDatabase("MPS-TimeLog", MODE_PRIVATE, null);
					database.execSQL(
						"INSERT INTO Data ("
						+ "client, "
						+ "project, "
						+ "activity, "
						+ "start, "
						+ "end, "
						+ "tags, "
						+ "notes) "
						+ "VALUES (?, ?, ?, ?, ?, ?, ?);",
						new Object[] {
							clientButton.getTag().toString(),
							projectButton.getTag().toString(),
							activityButton.getTag().toString(),
							startDateButton.getTag().toString(),
							endDateButton.getTag().toString(),
							tagsButton.getTag().toString(),
							notesField.getText().toString()});
					AppUtils.saveProtocol(this,
						   AppUtils.querySingleString(this,
							"SELECT _id FROM Data ORDER BY _id DESC LIMIT 0, 1"));
					database.close();
					Toast.makeText(Edit.this, R.string.toast_new_successful, Toast.LENGTH_SHORT).show();
					setResult(RESULT_OK);
					finish();
				}
				catch (NullPointerException | SQLException ex) {
					Log.v(null, ex.toString());
					Toast.makeText(Edit.this, R.string.toast_new_unsuccessful, Toast.LENGTH_SHORT).show();
				}
			}
		}
		else if (item.getItemId() == R.id.item_help) { // Help
			Intent helpIntent = new Intent(this, Help.class);
			helpIntent.putExtra("site", "add_edit");
			startActivity(helpIntent);
		}
		return true;
	}

	@Override
	public final boolean onPrepareOptionsMenu(Menu menu) {
		setOkEnabled(!clientButton.getTag().toString().isEmpty()
				&& !projectButton.getTag().toString().isEmpty()
				&& !activityButton.getTag().toString().isEmpty());
		return true;
	}

	/**
	 * Both timestamps are cut to whole minutes before subtracting, so seconds are dropped.
	 * Example: start 10:00:59 and end 10:02:01 give 602 − 600 = 2 minutes, that is 120000 ms, not
	 * 62 seconds. The tag keeps the milliseconds as a Long.
	 */
	public final void updateDuration() {
		long duration = (Long.parseLong(endDateButton.getTag().toString()) / 60000
				- Long.parseLong(startDateButton.getTag().toString()) / 60000) * 60000;
		durationButton.setText(AppUtils.formatDuration(duration));
		durationButton.setTag(duration);
		// The hours and minutes for the duration picker are parsed back from the formatted text,
		// which is expected to contain "hours:minutes".
		String[] parts = durationButton.getText().toString().split(":");
		durationHours = Integer.parseInt(parts[0]);
		durationMinutes = Integer.parseInt(parts[1]);
		// The duration picker is a time picker that only reaches 23:59, so it is disabled from a
		// full day on. By integer division 23 h 59 min gives 23 and stays enabled, while 24 h
		// gives 24 and is disabled.
		durationButton.setEnabled(duration / 1000 / 60 / 60 < 24);
	}

	/**
	 * The picker always uses 24-hour mode, because it shows a length of time and not a time of
	 * day.
	 */
	public final void showDurationPicker() {
		durationPicker = new TimePickerDialog(this, durationListener, durationHours, durationMinutes, true);
		durationPicker.setTitle(R.string.dialog_duration);
		// updateTime and updateDate repeat the constructor values; the pickers open on the fields
		// last stored.
		durationPicker.updateTime(durationHours, durationMinutes);
		durationPicker.show();
	}

	public final void showEndDatePicker() {
		endDatePicker = new DatePickerDialog(this, endDateListener, endYear, endMonth, endDay);
		endDatePicker.updateDate(endYear, endMonth, endDay);
		endDatePicker.show();
	}

	public final void showStartDatePicker() {
		startDatePicker = new DatePickerDialog(this, startDateListener, startYear, startMonth, startDay);
		startDatePicker.updateDate(startYear, startMonth, startDay);
		startDatePicker.show();
	}

	/**
	 * Turnover is rate times duration in hours, and it is left empty when there is no rate or the
	 * activity is a pause (tag "-1").
	 */
	public final void updateTurnover() {
		if (!rateButton.getText().toString().isEmpty()
				&& !activityButton.getTag().toString().equals("-1")) {
			// Hours are rounded to four decimals, then turnover to two. Example: 20 min = 1200000
			// ms gives 0.3333 h; at rate 30 that is 9.999, which rounds to 10.00. Example: 90 min
			// gives 1.5 h; at rate 40 that is 60.00.
			float duration = Math.round(Float.parseFloat(durationButton.getTag().toString()) / 3600000 * 10000) / 10000F;
			float turnover = Math.round(Float.parseFloat(rateButton.getTag().toString()) * duration * 100) / 100F;
			turnoverButton.setText(amountFormat.format(turnover));
			// The tag keeps the unformatted number, and the text is shown with grouping
			// separators.
			turnoverButton.setTag(String.valueOf(turnover));
		}
		else {
			turnoverButton.setText("");
			turnoverButton.setTag("");
		}
	}
}
