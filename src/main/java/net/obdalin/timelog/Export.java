package net.obdalin.timelog;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.text.DecimalFormat;
import java.text.Format;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import net.obdalin.timelog.activation.R;

import unnamed.AlertParams;
import unnamed.AlertBuilder;
import unnamed.BaseActivity;
import unnamed.ButtonClickListener;
import unnamed.ExportButtonClickListener;
import unnamed.ExportCancelListener;
import unnamed.ExportDialogClickListener;
import unnamed.ExportTask;
import unnamed.NameTextWatcher;
import unnamed.AppUtils;

/**
 * Screen for exporting the selected data types to a file of the chosen format. Its fields are read
 * by the background tasks and listeners through the static accessors below.
 */
public class Export extends BaseActivity
{
	
	public static final int DEFAULT_FLAGS = 0;
	
	//local variables
	public String[] formatNames, entryLabels, entryValues;
	
	public String baseDir, netExtra, pauseExtra, turnoverExtra;
	
	public DecimalFormat numberFormat;
	public SimpleDateFormat exportDateFormat, timeFormat;
	
	public SharedPreferences.Editor prefsEditor;
	public SharedPreferences defaultPrefs, prefs;
	
	public File outputFile;
	
	public boolean stopped = false, darkTheme;
	public String dataFilter = "";
	
	public int exportMode, progress, formatIndex;
	
	public String startExpr, endExpr, durationExpr, durationHoursExpr, duration;
	
	//view variables
	public Menu optionsMenu;
	public ProgressDialog progressDialog;
	
	public Button dataButton, formatButton;
	public EditText fileNameField;
	public CheckBox sendCheckBox;
	public TextView errorView;
	
	//runnables
	public final ExportTask progressTask = new ExportTask(this, 0),
	exportTask = new ExportTask(this, 1);
	
	//accessors used by the background tasks and listeners
	public static String getDuration(Export export)
	{
		return export.duration;
	}
	
	public static String getEndExpr(Export export)
	{
		return export.endExpr;
	}
	
	public static String getDataFilter(Export export)
	{
		return export.dataFilter;
	}
	
	public static String getStartExpr(Export export)
	{
		return export.startExpr;
	}
	
	public static SimpleDateFormat getExportDateFormat(Export export)
	{
		return export.exportDateFormat;
	}
	
	public static SimpleDateFormat getTimeFormat(Export export)
	{
		return export.timeFormat;
	}
	
	public static SharedPreferences getPrefs(Export export)
	{
		return export.prefs;
	}
	
	public static void setStopped(Export export)
	{
		export.stopped = true;
	}
	
	public static void setProgress(Export export, int progress)
	{
		export.progress = progress;
	}
	
	public static boolean isStopped(Export export)
	{
		return export.stopped;
	}
	
	public static DecimalFormat getNumberFormat(Export export)
	{
		return export.numberFormat;
	}
	
	public static int getProgress(Export export)
	{
		return export.progress;
	}
	
	public static int getExportMode(Export export)
	{
		return export.exportMode;
	}
	
	public static ProgressDialog getProgressDialog(Export export)
	{
		return export.progressDialog;
	}
	
	public static void finishExport(Export export)
	{
		//end the progress loop and close the dialog
		export.stopped = true;
		export.runOnUiThread(export.progressDialog::dismiss);
	}
	
	/**
	 * Creates a dialog showing the progress of the specified task.
	 *
	 * @param title The title of the created dialog.
	 */
	public final void showProgressDialog(String title)
	{
		//create progress dialog
		progressDialog = new ProgressDialog(this);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		// Cancelable, so the back key also ends the dialog through the cancel listener, not only
		// the Cancel button.
		progressDialog.setCancelable(true);
		progressDialog.setTitle(title);
		progressDialog.setMessage("");
		
		//define cancel button
		progressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.button_cancel),
		new ExportDialogClickListener(this, 1));
		
		//add cancel listener
		progressDialog.setOnCancelListener(new ExportCancelListener(0, this));
		
		//show progress dialog
		progressDialog.show();
	}
	
	/**
	 * Shows the progress dialog and starts the progress and export tasks.
	 */
	public final void startExport()
	{
		//show progress dialog
		showProgressDialog(getString(R.string.dialog_export));
		
		//reset variables
		stopped = false;
		progress = 0;
		
		//start the export
		new Thread(null, exportTask).start();
		
		//start the progress loop
		new Thread(null, progressTask).start();
	}
	
	/**
	 * Returns the export directory depending on the selected format and export mode.
	 *
	 * @return The export directory depending on the selected format and export mode.
	 */
	public final File getExportDir()
	{
		File dir = null;
		
		// Modes 0 to 2 are the formats kept on the device, and 3 to 5 are the same formats marked
		// for sending. onOptionsItemSelected adds 3 when the send box is checked.
		switch (exportMode)
		{
			case 0:
			case 1:
			case 2:
			
				// The folder is named after the format in upper case, so formatNames must hold at
				// least three entries.
				dir = new File(baseDir + "/" + formatNames[exportMode].toUpperCase(Locale.getDefault()));
				break;
			
			case 3:
			case 4:
			case 5:
			
				// All send modes share one folder, whatever the format.
				dir = new File(baseDir + "/Mail");
				break;
		}
		
		// For any mode outside 0 to 5, dir stays null and null is returned.
		if (dir != null)
		{
			// mkdirs also creates the base directory if it is missing.
			if (!dir.exists()) dir.mkdirs();
		}
		
		return dir;
	}
	
	@Override
	public final void onConfigurationChanged(final Configuration newConfig)
	{
		//apply language settings
		AppUtils.applyLanguage(this);
		
		//call superclass
		super.onConfigurationChanged(newConfig);
	}
	
	@Override
	public final void onCreate(Bundle savedInstanceState)
	{
		//apply theme
		darkTheme = AppUtils.applyTheme(this);
		
		//apply language settings
		AppUtils.applyLanguage(this);
		
		//call superclass
		super.onCreate(savedInstanceState);
		
		//set layout
		setContentView(R.layout.export);
		
		//set title
		setTitle(R.string.activity_export);
		
		//enable "up" navigation
		if (getSupportActionBar() != null) getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		
		//get default preferences
		defaultPrefs = PreferenceManager.getDefaultSharedPreferences(this);
		
		//get preferences
		prefs = getSharedPreferences("prefs", MODE_PRIVATE);
		
		//get the base directory
		baseDir = Environment.getExternalStorageDirectory().getPath() + "/MPS-TimeLog";
		
		//get duration
		duration = AppUtils.getStringPref(this, defaultPrefs, "duration", R.string.default_duration);
		
		//get extras
		netExtra = getIntent().getStringExtra("net");
		pauseExtra  = getIntent().getStringExtra("pause");
		turnoverExtra  = getIntent().getStringExtra("turnover");
		
		//get string array resources
		entryLabels = getResources().getStringArray(R.array.entry_data);
		entryValues = getResources().getStringArray(R.array.values_data);
		formatNames = getResources().getStringArray(R.array.entry_export);
		
		//get current date and time
		long currentDateTime = new Date().getTime();
		
		//get the date format of the file name
		Format fileDateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
		
		//get the base expressions for start and end times
		double rounded = Float.parseFloat(AppUtils.getStringPref(this, prefs, "rounded",
		R.string.default_rounded));
		
		String roundedFactor;
		
		// A step of 0 means rounding to whole minutes. With a step of 15, the factor is
		// "900000.0", so a start 7 minutes past the quarter hour gives 420000 / 900000 = 0.47,
		// which rounds down to the quarter.
		if (rounded == 0.0) roundedFactor = "60000";
		else roundedFactor = String.valueOf(rounded * 60000.0);
		
		// These are SQL fragments on the millisecond column a.start. The background tasks fetch
		// them through getStartExpr and getEndExpr.
		startExpr = "(ROUND(a.start / " + roundedFactor + ") * " + roundedFactor + ")";
		
		endExpr = "(ROUND(a.end / " + roundedFactor + ") * " + roundedFactor + ")";
		
		//get the duration expression
		durationExpr = "(" + endExpr + " - " + startExpr + ")";
		
		//get the duration expression in hours
		durationHoursExpr = "(ROUND((" + endExpr + " - " + startExpr + ") / 3600000 * 10000) / 10000)";
		
		//get the filter components
		dataFilter = AppUtils.buildFilterClause(this, true, true, true);
		
		//get the date format
		exportDateFormat =
		new SimpleDateFormat(AppUtils.getStringPref(this, defaultPrefs, "date_export", R.string.default_date_export).replace(".",
		AppUtils.getStringPref(this, defaultPrefs, "dateseparator", R.string.default_dateseparator)),
		Locale.getDefault());
		
		//get the time format
		timeFormat = new SimpleDateFormat(AppUtils.getTimeFormat(this), Locale.getDefault());
		
		//get the number format
		numberFormat = new DecimalFormat("#,###,##0.00", AppUtils.getDecimalFormatSymbols(this));
		
		//get the file name field
		fileNameField = findViewById(R.id.edittext_edit);
		
		//set file name
		fileNameField.setText(fileDateFormat.format(currentDateTime) + "_" + timeFormat.format(currentDateTime).replace(":",
		"-").replace(".", "").replace(" ", ""));
		
		fileNameField.selectAll();
		fileNameField.addTextChangedListener(new NameTextWatcher(this, 0));
		fileNameField.requestFocus();
		
		//get data button
		dataButton = findViewById(R.id.button_data);
		
		//get error label
		errorView = findViewById(R.id.textview_error);
		
		//add onclick listener
		dataButton.setOnClickListener(new ExportButtonClickListener(this, 0));
		
		//determine selected data
		boolean[] data = AppUtils.getSelectedDataTypes(Export.this);
		
		//create a stringbuilder
		StringBuilder sb = new StringBuilder();
		
		//process data
		for (int i = 0, l = data.length; i < l; i++)
		{
			//is the entry selected
			if (data[i])
			{
				//append the entry name
				sb.append(entryLabels[i]);
				sb.append(", ");
			}
		}
		//delete last comma
		if (sb.length() > 0) sb.setLength(sb.length() - 2);
		
		//set the list button text
		dataButton.setText(sb.toString());
		
		//determine selected format index
		formatIndex = Integer.parseInt(AppUtils.getStringPref(this, prefs, "format_export", R.string.default_export));
		
		//get the format button
		formatButton = findViewById(R.id.button_format);
		
		//set button text
		formatButton.setText(formatNames[formatIndex]);
        
        //add onclick listener
        formatButton.setOnClickListener(new ExportButtonClickListener(this, 1));
		
		//get the send file checkbox
		sendCheckBox = findViewById(R.id.checkbox_send);
		
		//get default selected state
		String send = prefs.getString("send", getString(R.string.default_send));
		
		//apply it
		if (send != null && send.equals("1")) sendCheckBox.setChecked(true);
	}
	
	@Override
	public final boolean onCreateOptionsMenu(Menu menu)
	{
		//get options menu
		optionsMenu = menu;
		
		//inflate menu
		getMenuInflater().inflate(R.menu.menu_export, menu);
		
		return true;
	}
	
	@Override
	public final boolean onKeyUp(int keyCode, KeyEvent event)
	{
		//determine which key was pressed
		switch (keyCode)
		{
			// optionsMenu is set in onCreateOptionsMenu, which must have run before the menu key
			// arrives.
			case KeyEvent.KEYCODE_MENU: //menu key
				
				//show the options menu
				optionsMenu.performIdentifierAction(R.id.item_more, 0);
				
				return true;
		}
		
		return super.onKeyUp(keyCode, event);
	}
	
	@Override
	public final boolean onOptionsItemSelected(MenuItem item)
	{
		if (item.getItemId() == android.R.id.home) //home/up
		{
			//finish activity
			finish();
			
			return true;
		}
		else if (item.getItemId() == R.id.item_ok) //ok
		{
			//save preferences
			prefsEditor = prefs.edit();
			
			//save selected format
			prefsEditor.putString("format_export", String.valueOf(formatIndex));
			
			//save send checkbox
			String send = sendCheckBox.isChecked() ? "1" : "0";
			prefsEditor.putString("send", send);
			
			//apply changes
			prefsEditor.apply();
			
			//determine selected export mode
			exportMode = formatIndex + (sendCheckBox.isChecked() ? 3 : 0);
			
			//get and trim file name
			String filename = fileNameField.getText().toString().trim();
			
			//any data selected?
			boolean dataListEmpty = true;
			
			//get the activity data
			boolean[] data = AppUtils.getSelectedDataTypes(this);
			
			//check all of them
			for (boolean datum : data)
			{
				//is the entry selected
				if (datum)
				{
					dataListEmpty = false;
					
					break;
				}
			}
			
			//check file name and all data types
			if (!filename.isEmpty() && !dataListEmpty)
			{
				try
				{
					//get export directory
					File exportDir = getExportDir();
					
					//get the output file
					outputFile = new File(exportDir.getPath(), filename + "." + formatNames[formatIndex].toLowerCase(
					Locale.getDefault()));
					
					//does the file exist?
					if (!outputFile.exists())
					{
						startExport();
					}
					else
					{
						//show warning message
						AlertBuilder builder = new AlertBuilder(this);
						
						((AlertParams)builder.params).iconId = darkTheme ?
						R.drawable.ic_action_warning_dark : R.drawable.ic_action_warning_light;
						builder.setTitle(R.string.dialog_warning);
						builder.setMessage(R.string.message_file_overwrite);
						builder.setNegativeButton(R.string.button_no, new ButtonClickListener(1));
						
						builder.setPositiveButton(R.string.button_yes, new ExportDialogClickListener(this, 0));
						builder.show();
					}
					
					return true;
				}
				catch (Exception e)
				{
					Log.v(null, e.toString());
					
					Toast.makeText(Export.this, R.string.toast_export_unsuccessful, Toast.LENGTH_LONG).show();
				}
			}
			
			//check individual properties
			if (dataListEmpty)
			{
				//show error label
				dataButton.setError("");
				errorView.setError(getString(R.string.toast_data_empty));
				errorView.requestFocus();
			}
			
			if (filename.isEmpty()) //file name
			{
				//show error label
				fileNameField.setError(getString(R.string.toast_file_filename_empty));
				fileNameField.requestFocus();
			}
			
			return true;
		}
		else if (item.getItemId() == R.id.item_help)
		{
			//create help intent
			Intent callHelp = new Intent(Export.this, Help.class);
			
			//set category
			callHelp.putExtra("site", "export");
			
			startActivity(callHelp);
		}
		
		return true;
	}
	
	@Override
	public final boolean onPrepareOptionsMenu(Menu menu)
	{
		//update ok button
		MenuItem item = optionsMenu.findItem(R.id.item_ok);
		// 255 is fully opaque.
		item.getIcon().setAlpha(255);
		
		return true;
	}
	
	@Override
	public final void onStop()
	{
		//call superclass implementation
		super.onStop();
		
		//stop threads when activity is stopped
		stopped = true;
	}
}
