/*
 * Shows the stored time entries as a scrollable list with a footer of totals, and lets the user
 * edit, delete, filter, continue or adopt entries, sort and round the list, and start import or
 * export. onCreate binds the views and listeners, then calls reloadData, which resets the shared
 * fields, builds SQL rounding expressions and filter clauses from preferences, and starts three
 * background tasks held as fields. Editing, filtering, statistics and adding all use request code
 * 2, and onActivityResult reloads after them; request code 1 returns a picked CSV file and asks
 * for confirmation. parseDate, parseTime and entryExists read the format indexes and the database
 * for line-by-line checks, and querySingleString serves entryExists.
 */
package net.obdalin.timelog;

import android.app.Activity;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

import net.obdalin.timelog.activation.R;
import unnamed.AlertBuilder;
import unnamed.AlertParams;
import unnamed.ApkInstallTask;
import unnamed.AppUtils;
import unnamed.BaseActivity;
import unnamed.ButtonClickListener;
import unnamed.ChoiceListener;
import unnamed.ConfirmListener;
import unnamed.CsvSyncTask;
import unnamed.DeleteEntryClickListener;
import unnamed.DeleteEntryListener;
import unnamed.FooterClickListener;
import unnamed.ItemClickListener;
import unnamed.MessageRunnable;
import unnamed.ProtocolAdapter;
import unnamed.ScrollListener;
import unnamed.SecurePreferences;
import unnamed.TaskRunnable;

/**
 * All state is kept in public fields because the listeners and tasks are built with a reference to
 * this activity and read or write these members directly.
 */
public class Protocol extends BaseActivity {

	/**
	 * Index into dateFormats used by parseDate; -1 means no format is chosen, and parseDate then
	 * returns null for every input.
	 */
	public int dateFormatIndex=-1;
	public int secondDateFormatIndex=-1;
	/**
	 * Earliest start and latest end are cleared to null on each reload; the duration totals are
	 * boxed longs in milliseconds and the hour totals are floats.
	 */
	public Long firstStartTime;
	public Long lastEndTime;
	public Long totalDurationValue;
	public Long totalPauseDuration;
	public Long totalNetDuration;
	public Float totalNetValue;
	public Float totalPauseValue;
	public Float totalDurationHours;
	/**
	 * Turnover is reset to null rather than zero in reloadData, unlike the other totals.
	 */
	public Float totalTurnover;
	/**
	 * Set in onCreate to a folder under the external storage root; the import browser opens its
	 * CSV subfolder.
	 */
	public String storageDirectory;
	/**
	 * Path returned by the file manager under request code 1, kept so the import confirmation
	 * listener can use it after the dialog closes.
	 */
	public String filePath;
	public NotificationManager notificationManager;
	public LinearLayout footerLayout1;
	public LinearLayout footerLayout2;
	public LinearLayout turnoverLayout;
	public View footerView;
	public View turnoverView;
	public TextView emptyTextView;
	public TextView filterTextView;
	public TextView numberTextView;
	public TextView durationTextView;
	public TextView turnoverTextView;
	public TextView pauseTextView;
	public TextView netTextView;
	public ImageView forwardImageView;
	public ListView listView;
	public Button resetButton;
	public ProgressBar loadingProgressBar;
	public ProgressBar numberProgressBar;
	public ProgressBar durationProgressBar;
	public ProgressBar turnoverProgressBar;
	public ProgressBar pauseProgressBar;
	public ProgressBar netProgressBar;
	public ProgressDialog progressDialog;
	public SharedPreferences prefs;
	public SharedPreferences defaultPrefs;
	public SharedPreferences.Editor prefsEditor;
	/**
	 * Read from the "sort" preference on each reload.
	 */
	public String sortOrder;
	/**
	 * Copy of the "start" preference taken in onCreate; the continue and adopt context items are
	 * offered only while it is empty.
	 */
	public String startState;
	public int listPosition;
	public int totalCount;
	/**
	 * Reset to 0 on reload; openEdit compares the tapped position against it to decide whether to
	 * keep the scroll offset.
	 */
	public int firstVisibleIndex;
	public int visibleCount;
	public int selectedIndex;
	/**
	 * Set true by every reloadData call.
	 */
	public boolean reloadPending;
	/**
	 * False from onCreate, true once onDestroy has run.
	 */
	public boolean destroyed;
	public boolean darkTheme;
	public boolean showTags;
	public boolean showNotes;
	public boolean markOverlaps;
	public boolean showTurnover;
	public boolean showArchive;
	/**
	 * Three variants of the filter clause built with different flag sets; filterCondition being
	 * empty is what the screen treats as "no filter active".
	 */
	public String filterSqlRounded="";
	public String filterSqlPlain="";
	public String filterCondition="";
	/**
	 * Duration display setting from the default preferences, read on each reload.
	 */
	public String durationSetting;
	public String startExpression;
	public String endExpression;
	public String durationExpression;
	public String hoursExpression;
	/**
	 * Row id stored under "protocol_selected"; refreshed on reload and on each returned activity
	 * result.
	 */
	public String selectedProtocol="";
	public ProtocolAdapter listAdapter;
	public String dayTitle;
	public Menu optionsMenu;
	/**
	 * Grouped, two-decimal pattern whose separators come from the app's locale settings.
	 */
	public DecimalFormat decimalFormatter;
	public SimpleDateFormat dateFormatter;
	public SimpleDateFormat timeFormatter;
	public SecurePreferences activationPrefs;
	public boolean stopped=false;
	// Import state: the line in progress, the lines skipped as header or empty, and whether some
	// lines are already in the database
	public int importLine;
	public int skippedLines;
	public boolean entriesExist;

	/**
	 * Constant zero for the filter mode.
	 */
	public static final int NO_FILTER=0;

	/**
	 * Nine patterns: month-day-year, day-month-year and year-month-day, each with dots, slashes
	 * and dashes. onCreate makes all of them non-lenient, so an impossible day or month fails to
	 * parse instead of rolling over into the next month.
	 */
	public final SimpleDateFormat[] dateFormats={new SimpleDateFormat("MM.dd.yyyy", Locale.getDefault()),new SimpleDateFormat("dd.MM.yyyy", Locale.getDefault()),new SimpleDateFormat("yyyy.MM.dd", Locale.getDefault()),
			new SimpleDateFormat("MM/dd/yyyy", Locale.getDefault()),new SimpleDateFormat("dd/MM/yyyy", Locale.getDefault()),new SimpleDateFormat("yyyy/MM/dd", Locale.getDefault()),
			new SimpleDateFormat("MM-dd-yyyy", Locale.getDefault()),new SimpleDateFormat("dd-MM-yyyy", Locale.getDefault()),new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())};
	/**
	 * Index into timeFormats; -1 makes parseTime return null.
	 */
	public int timeFormatIndex=-1;

	/**
	 * Index 0 is the 24-hour form, index 1 the 12-hour form with an AM/PM marker.
	 */
	public final SimpleDateFormat[] timeFormats={new SimpleDateFormat("HH:mm", Locale.getDefault()),new SimpleDateFormat("hh:mm a", Locale.getDefault())};
	/**
	 * Handler bound to the main looper, so runnables posted to it run on the UI thread whichever
	 * thread posts them.
	 */
	public final Handler mainHandler=new Handler(Looper.getMainLooper());

	// Tasks
	public final CsvSyncTask countLoader=new CsvSyncTask(this,4);
	public final CsvSyncTask countUpdater=new CsvSyncTask(this,5);
	public final CsvSyncTask pageLoader=new CsvSyncTask(this,6);
	public final CsvSyncTask pageAppender=new CsvSyncTask(this,7);
	public final CsvSyncTask totalsLoader=new CsvSyncTask(this,8);
	public final CsvSyncTask totalsUpdater=new CsvSyncTask(this,0);
	public final CsvSyncTask importReader=new CsvSyncTask(this,1);
	public final TaskRunnable importChecker=new TaskRunnable(this);
	public final CsvSyncTask importWriter=new CsvSyncTask(this,2);
	public final ApkInstallTask importFinisher=new ApkInstallTask(1,this);
	public final CsvSyncTask importProgressLoop=new CsvSyncTask(this,3);

	// Lists
	public final ArrayList<HashMap<String,String>> rows=new ArrayList();
	/**
	 * Row maps used for sections, and raw text lines gathered for import.
	 */
	public final ArrayList<HashMap<String,Object>> sectionRows=new ArrayList();
	public final ArrayList<String> csvLines=new ArrayList();

	/**
	 * The theme and language are applied before super.onCreate and setContentView, because a theme
	 * set after the layout is inflated no longer affects it.
	 */
	@Override
	public final void onCreate(Bundle savedInstanceState) {

		// Get theme
		darkTheme=AppUtils.applyTheme(this);
		
		// Get language
		AppUtils.applyLanguage(this);
		
		// Call super constructor
		super.onCreate(savedInstanceState);
		
		// Set content view
		setContentView(R.layout.protocol);
		
		// Set activity title
		setTitle(R.string.activity_protocol);
		
		// Show back button
		if(getSupportActionBar()!=null) getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		
		// Reset members
		destroyed=false;
		// Date and time display patterns come from the app settings and are used to prefill the
		// add form.
		dateFormatter=new SimpleDateFormat(AppUtils.getDateFormat(this),Locale.getDefault());
		timeFormatter=new SimpleDateFormat(AppUtils.getTimeFormat(this),Locale.getDefault());
		decimalFormatter=new DecimalFormat("#,###,##0.00",AppUtils.getDecimalFormatSymbols(this));
		// The private "prefs" file holds list state such as sort, rounding, scroll position,
		// selection and last-used client and project. The default preferences hold display
		// options. activationPrefs may be null, and every check of it tests for null first.
		prefs=getSharedPreferences("prefs",MODE_PRIVATE);
		defaultPrefs=PreferenceManager.getDefaultSharedPreferences(this);
		activationPrefs=AppUtils.getEncryptedPrefs(this);
		startState=prefs.getString("start","");
		// Each display option falls back to a boolean resource when the preference has not been
		// set.
		showTags=defaultPrefs.getBoolean("showtags",getResources().getBoolean(R.bool.default_showtags));
		showNotes=defaultPrefs.getBoolean("shownotes",getResources().getBoolean(R.bool.default_shownotes));
		markOverlaps=defaultPrefs.getBoolean("markoverlaps",getResources().getBoolean(R.bool.default_markoverlaps));
		showArchive=defaultPrefs.getBoolean("showarchive",getResources().getBoolean(R.bool.default_showarchive));
		storageDirectory=Environment.getExternalStorageDirectory().getPath()+"/MPS-TimeLog";

		// Non-lenient parsing is what lets parseDate and parseTime reject out-of-range fields.
		for(SimpleDateFormat dateFormat:dateFormats)
			dateFormat.setLenient(false);
		timeFormats[0].setLenient(false);
		timeFormats[1].setLenient(false);

		// Get footer view
		footerView=getLayoutInflater().inflate(R.layout.protocol_footer,null,false);

		// Get list view
		listView=findViewById(R.id.listview_protocol);
		// Registers this activity, so a long press calls onCreateContextMenu and then
		// onContextItemSelected.
		listView.setOnCreateContextMenuListener(this);
		listView.setOnScrollListener(new ScrollListener(1, this));
		listView.setOnItemClickListener(new ItemClickListener(this,1));

		// Initialize loading indicator
		loadingProgressBar=findViewById(R.id.progressbar_loading);

		// Find empty text
		emptyTextView=findViewById(R.id.textview_empty);
		
		// Bind reset button
		resetButton=findViewById(R.id.button_reset);
		// The reset button and both footers share one listener class, told apart by the numbers 0,
		// 1 and 2.
		resetButton.setOnClickListener(new FooterClickListener(this, 0));

		// Bind first footer
		footerLayout1=findViewById(R.id.linearlayout_footer1);
		footerLayout1.setOnClickListener(new FooterClickListener(this, 1));
		
		// Bind second footer
		footerLayout2=findViewById(R.id.linearlayout_footer2);
		footerLayout2.setOnClickListener(new FooterClickListener(this, 2));

		// Find filter view
		filterTextView=findViewById(R.id.textview_filter_rounded);
		
		// Find total views
		numberTextView=findViewById(R.id.textview_total_number);
		// Each total has a text view and a progress bar; reloadData hides the text and shows the
		// bar until the totals arrive.
		numberProgressBar=findViewById(R.id.progressbar_total_number);
		durationTextView=findViewById(R.id.textview_total_duration);
		durationProgressBar=findViewById(R.id.progressbar_total_duration);
		turnoverView=findViewById(R.id.view_total_turnover);
		turnoverLayout=findViewById(R.id.linearlayout_total_turnover);
		turnoverTextView=findViewById(R.id.textview_total_turnover);
		turnoverProgressBar=findViewById(R.id.progressbar_total_turnover);
		pauseTextView=findViewById(R.id.textview_total_pause);
		pauseProgressBar=findViewById(R.id.progressbar_total_pause);
		netTextView=findViewById(R.id.textview_total_net);
		netProgressBar=findViewById(R.id.progressbar_total_net);
		forwardImageView=findViewById(R.id.imageview_forward);

		// Reset scroll position
		saveScrollPosition(false);

		// Reload data
		reloadData();
					
		// Add buy button if not activated
		if(activationPrefs==null||!activationPrefs.getBoolean("activation_status",false)){
			// The mode is set before the buy button is added, and the same assignment happens
			// before the locked dialog in onOptionsItemSelected.
			AppUtils.recreateMode=2;
			AppUtils.addBuyProButton(this,R.id.linearlayout_protocol);
		}
	}
	
	/**
	 * Clears totals, rows and positions, rebuilds the SQL expressions and filters, then starts the
	 * entry count, list page and totals loaders on separate threads.
	 */
	public final void reloadData() {

		// Reset first start and last end
		firstStartTime=null;
		// Cleared together with the totals, so values from the previous filter or rounding never
		// carry over into the new load.
		lastEndTime=null;

		// Clear filter text
		dayTitle="";

		// Initialize totals
		totalNetDuration=0L;
		// Totals restart from zero because the loaders fill them again for the new filter.
		totalDurationHours=0.0f;
		totalDurationValue=0L;
		totalPauseValue=0.0f;
		totalPauseDuration=0L;
		totalNetValue=0.0f;
		totalTurnover=null;

		// Reset count
		totalCount=0;
		
		// Reset list position
		listPosition=0;
		
		// Enable reload mode
		reloadPending=true;

		// Reset first visible index
		firstVisibleIndex=0;

		// Clear list
		rows.clear();
		
		// Get sort order
		sortOrder=AppUtils.getStringPref(this,prefs,"sort",R.string.default_sort);

		// Get rounded setting
		double roundedValue=Float.parseFloat(AppUtils.getStringPref(this,prefs,"rounded",R.string.default_rounded));
		// The rounding preference is in minutes; 0 falls back to a 60000 ms step, i.e. one minute.
		// For example, "15" gives 15 × 60000 = 900000.0, so the start expression becomes
		// ROUND(a.start / 900000.0) * 900000.0.
		String roundMilliseconds;
		if(roundedValue==0)
			roundMilliseconds="60000";
		else
			roundMilliseconds=String.valueOf(roundedValue*60000);
		
		// Get duration setting
		durationSetting=defaultPrefs.getString("duration",getString(R.string.default_duration));

		// Build expressions
		startExpression="(ROUND(a.start / "+roundMilliseconds+") * "+roundMilliseconds+")";
		// The end is rounded with the same step as the start, so the duration is the difference of
		// two rounded times.
		endExpression="(ROUND(a.end / "+roundMilliseconds+") * "+roundMilliseconds+")";
		durationExpression="("+endExpression+" - "+startExpression+")";
		// Hours to four decimals: 100 minutes = 6000000 ms, / 3600000 = 1.66667, × 10000 =
		// 16666.7, rounded to 16667, / 10000 = 1.6667.
		hoursExpression="(ROUND(("+endExpression+" - "+startExpression+") / 3600000 * 10000) / 10000)";

		// Build filter
		filterSqlRounded=AppUtils.buildFilterClause(this,true,true,true);
		// The three clauses differ only in the flags passed to AppUtils.buildFilterClause.
		filterSqlPlain=AppUtils.buildFilterClause(this,false,false,false);
		filterCondition=AppUtils.buildFilterClause(this,true,true,false);

		// Set filter text
		if(!filterCondition.isEmpty()||roundedValue!=0){
			// The outer test guarantees that a filter, rounding or both is active, so exactly one
			// of the three inner branches picks the text.
			filterTextView.setVisibility(View.VISIBLE);
			if(!filterCondition.isEmpty()&&roundedValue==0)
				filterTextView.setText(R.string.textview_filter);
			else if(filterCondition.isEmpty()&&roundedValue!=0)
				filterTextView.setText(R.string.textview_rounded);
			else if(!filterCondition.isEmpty()&&roundedValue!=0)
				filterTextView.setText(R.string.textview_filter_rounded);
		}else{
			// With no filter and no rounding, the hint line is removed from the layout.
			filterTextView.setVisibility(View.GONE);
		}

		// Prepare views
		loadingProgressBar.setVisibility(View.VISIBLE);
		// The list, its footer and the empty or reset views stay hidden behind the spinner until
		// the new data arrives; the footer is detached here.
		listView.setVisibility(View.GONE);
		listView.removeFooterView(footerView);
		emptyTextView.setVisibility(View.GONE);
		resetButton.setVisibility(View.GONE);

		// Start counting the entries
		new Thread(null,countLoader).start();

		// Start loading statistics
		new Thread(null,pageLoader).start();

		// Prepare views
		numberTextView.setVisibility(View.GONE);
		// The five totals switch to spinners at the same time the totals loader starts.
		numberProgressBar.setVisibility(View.VISIBLE);
		durationTextView.setVisibility(View.GONE);
		durationProgressBar.setVisibility(View.VISIBLE);
		turnoverTextView.setVisibility(View.GONE);
		turnoverProgressBar.setVisibility(View.VISIBLE);
		pauseTextView.setVisibility(View.GONE);
		pauseProgressBar.setVisibility(View.VISIBLE);
		netTextView.setVisibility(View.GONE);
		netProgressBar.setVisibility(View.VISIBLE);

		// Start loading turnover
		new Thread(null,totalsLoader).start();
		
		// Get selected protocol
		selectedProtocol=prefs.getString("protocol_selected","");
	}

	/**
	 * Stores the first visible position and its pixel offset under "protocol_index" and
	 * "protocol_top". With save false it stores 0 and 0, so the next load opens at the top. apply
	 * writes in the background.
	 */
	public final void saveScrollPosition(boolean save) {
		int scrollIndex=0;
		int scrollTop=0;
		if(save){
			scrollIndex=listView.getFirstVisiblePosition();
			View v=listView.getChildAt(0);
			// An empty list has no child at index 0, so the offset falls back to 0.
			scrollTop=(v==null)?0:v.getTop();
		}
		prefsEditor=prefs.edit();
		prefsEditor.putInt("protocol_index",scrollIndex);
		prefsEditor.putInt("protocol_top",scrollTop);
		prefsEditor.apply();
	}

	/**
	 * selectedProtocol is re-read before either case, because the started screen may have changed
	 * it.
	 */
	@Override
	public final void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		selectedProtocol=prefs.getString("protocol_selected","");
		switch(requestCode){
			case 1:
				// Handle open filemanager callback
				if(resultCode==Activity.RESULT_OK&&data.hasExtra("file_path")){
					// Ask for import confirmation
					filePath=data.getStringExtra("file_path");
					// Only a non-null path leads to the confirmation dialog.
					if(filePath!=null){

						// Get filename
						File file=new File(filePath);

						// Open dialog
						AlertBuilder builder=new AlertBuilder(this);
						builder.setTitle(R.string.dialog_import);
						// Size in whole kilobytes by integer division, with files under 1024 bytes
						// shown as 1; for example 3000 bytes shows as 2.
						String filesize=String.valueOf(file.length()>=1024?file.length()/1024:1);
						String message=getString(R.string.message_import,file.getName(),filesize);
						// Set message
						((AlertParams) builder.params).message=message;
						builder.setNegativeButton(R.string.button_no,new ButtonClickListener(5));
						// Choosing yes hands over to ConfirmListener mode 0, which can read
						// filePath from this activity.
						builder.setPositiveButton(R.string.button_yes,new ConfirmListener(this,0));
						builder.show();
					}
				}
				break;
			case 2:
				// Handle callback of edit, filter or statistics
				if(prefs.getBoolean("reload_list",false)||resultCode==Activity.RESULT_OK){
					// Reset reload list flag
					if(prefs.getBoolean("reload_list",false)){
						// commit writes the cleared flag at once, before reloadData runs, so a
						// later result does not see it again.
						prefsEditor=prefs.edit();
						prefsEditor.putBoolean("reload_list",false);
						prefsEditor.commit();
					}
					// Reload data
					reloadData();
				}
				break;
		}
	}

	@Override
	public final void onConfigurationChanged(Configuration newConfig) {
		// Apply selected language
		AppUtils.applyLanguage(this);
		// The language is reapplied before the configuration change is passed to the base class.
		super.onConfigurationChanged(newConfig);
	}

	/**
	 * The item id carries the row position and the group id selects the action, as set up in
	 * onCreateContextMenu; every branch returns true.
	 */
	@Override
	public final boolean onContextItemSelected(MenuItem item) {
		final int position=item.getItemId();
		AlertBuilder builder;
		switch(item.getGroupId()){
		case 1:
			// Open edit view
			openEdit(position);
			break;
		case 2:
			// Open delete dialog
			builder=new AlertBuilder(this);
			((AlertParams) builder.params).iconId=darkTheme?R.drawable.ic_action_warning_dark:R.drawable.ic_action_warning_light;
			builder.setTitle(R.string.dialog_delete);
			builder.setMessage(R.string.message_delete);
			builder.setNegativeButton(R.string.button_no,new ButtonClickListener(5));
			builder.setPositiveButton(R.string.button_yes,new DeleteEntryListener(this,position));
			builder.show();
			break;
		case 3:
			// Reset scroll position
			saveScrollPosition(false);
			// The filter covers whole days, as Filter's own dates do. It runs from 00:00:00 of the
			// row's start day to 23:59:59 of its end day, or of today when either time is missing.
			Calendar start=Calendar.getInstance();
			Calendar end=Calendar.getInstance();
			if(rows.get(position).get("start")!=null)
				start.setTimeInMillis(Long.parseLong(rows.get(position).get("start")));
			if(rows.get(position).get("end")!=null)
				end.setTimeInMillis(Long.parseLong(rows.get(position).get("end")));
			// For example, a row from 22:00 on one day to 01:30 on the next gives a range from
			// 00:00:00.000 of the first day to 23:59:59.000 of the second.
			start.set(start.get(Calendar.YEAR),start.get(Calendar.MONTH),start.get(Calendar.DAY_OF_MONTH),0,0,0);
			end.set(end.get(Calendar.YEAR),end.get(Calendar.MONTH),end.get(Calendar.DAY_OF_MONTH),23,59,59);
			start.set(Calendar.MILLISECOND,0);
			end.set(Calendar.MILLISECOND,0);
			// Open filter
			Intent intent=new Intent(this,Filter.class);
			// Client, project and activity go as id and name pairs, followed by the day range and
			// the tags.
			intent.putExtra("row",new String[]{
					rows.get(position).get("client_id"),
					rows.get(position).get("client"),
					rows.get(position).get("project_id"),
					rows.get(position).get("project"),
					rows.get(position).get("activity_id"),
					rows.get(position).get("activity"),
					String.valueOf(start.getTimeInMillis()),
					String.valueOf(end.getTimeInMillis()),
					rows.get(position).get("tags")
			});
			// Request code 2 makes the return reload the list.
			startActivityForResult(intent,2);
			break;
		case 4:
			// Open continue activity dialog
			long currentUnixTime=new Date().getTime();
			// Only an entry that starts in the future is refused; a row with no start goes
			// straight to the confirmation.
			if(rows.get(position).get("start")!=null&&Long.parseLong(rows.get(position).get("start"))>currentUnixTime){
				// Can't continue activity
				builder=new AlertBuilder(this);
				((AlertParams) builder.params).iconId=darkTheme?R.drawable.ic_action_warning_dark:R.drawable.ic_action_warning_light;
				builder.setTitle(R.string.dialog_error);
				builder.setMessage(R.string.message_continue_error);
				builder.setPositiveButton(R.string.button_ok,new ButtonClickListener(5));
				builder.show();
			}else{
				// Require confirmation for continuing activity
				builder=new AlertBuilder(this);
				((AlertParams) builder.params).iconId=darkTheme?R.drawable.ic_action_warning_dark:R.drawable.ic_action_warning_light;
				builder.setTitle(R.string.dialog_continue);
				builder.setMessage(R.string.message_continue);
				builder.setNegativeButton(R.string.button_no,new ButtonClickListener(5));
				builder.setPositiveButton(R.string.button_yes,new DeleteEntryClickListener(this, position));
				builder.show();
			}
			break;
		case 5:
			// Save selected row to prefs
			prefsEditor=prefs.edit();
			// Copies the row's client, project, activity, rate and tags into the same keys the add
			// action reads as defaults, then closes the screen.
			prefsEditor.putString("client_id",rows.get(position).get("client_id"));
			prefsEditor.putString("client_text",rows.get(position).get("client"));
			prefsEditor.putString("project_id",rows.get(position).get("project_id"));
			prefsEditor.putString("project_text",rows.get(position).get("project"));
			prefsEditor.putString("activity_id",rows.get(position).get("activity_id"));
			prefsEditor.putString("activity_text",rows.get(position).get("activity"));
			prefsEditor.putString("project_rate",rows.get(position).get("rate"));
			prefsEditor.putString("tags_id",rows.get(position).get("tags"));
			prefsEditor.commit();
			// Close protocol
			finish();
			break;
		}
		return true;
	}

	/**
	 * Each item is added with its action as group id and the row position as item id;
	 * onContextItemSelected reads both back.
	 */
	@Override
	public final void onCreateContextMenu(ContextMenu menu, View v,ContextMenu.ContextMenuInfo menuInfo) {
		// Get info
		AdapterView.AdapterContextMenuInfo info=(AdapterView.AdapterContextMenuInfo)menuInfo;
		// The "loading more" footer below the rows has no entry
		if(info.position>=rows.size()) return;
		// Add edit entry
		menu.add(1,info.position,0,R.string.menu_edit);
		// Add delete entry
		menu.add(2,info.position,0,R.string.menu_delete);
		// Add filter by row
		menu.add(3,info.position,0,R.string.menu_filter);
		// Add continue activity
		String activityId=rows.get(info.position).get("activity_id");
		// Rows whose activity is "-1", the id entryExists gives to pauses, and rows without an
		// activity get no continue or adopt item.
		if(startState.isEmpty()&&activityId!=null&&!activityId.equals("-1")){
			menu.add(4,info.position,0,R.string.menu_continue);
			menu.add(5,info.position,0,R.string.menu_adopt);
		}
	}

	/**
	 * The menu is kept in a field because onKeyUp and onPrepareOptionsMenu use it directly.
	 */
	@Override
	public final boolean onCreateOptionsMenu(Menu menu) {
		// Inflate options menu
		optionsMenu=menu;
		getMenuInflater().inflate(R.menu.menu_protocol,optionsMenu);
		return true;
	}

	/**
	 * Clears the saved protocol selection once the screen is gone.
	 */
	@Override
	public final void onDestroy() {
		// Call super
		super.onDestroy();
		// Mark as destroyed
		destroyed=true;
		// Clear selected protocol
		AppUtils.saveProtocol(this,"");
	}

	@Override
	public final boolean onKeyUp(int keyCode, KeyEvent event) {
		// A hardware menu key opens the overflow item instead of the default menu.
		if(keyCode==KeyEvent.KEYCODE_MENU){
			optionsMenu.performIdentifierAction(R.id.item_more,0);
			return true;
		}
		return super.onKeyUp(keyCode, event);
	}
	
	@Override
	public final boolean onOptionsItemSelected(MenuItem item) {
		AlertBuilder builder;
		if(item.getItemId()==android.R.id.home){
			finish();
			return true;
		}else if(item.getItemId()==R.id.item_add){
			// Fill form with standard values
			long currentUnixTime=new Date().getTime();
			// Drops seconds and milliseconds: 1000059999 % 60000 = 39999, giving 1000020000.
			long currentUnixTimeRounded=currentUnixTime-(currentUnixTime%60000);
			// Save scroll index
			saveScrollPosition(false);
			// Open edit view
			Intent intent=new Intent(this,Edit.class);
			// A rate is prefilled only when a project id is stored; with a rate, turnover starts
			// at "0.0".
			String rateText=AppUtils.getStringPref(this,prefs,"project_id",-1).isEmpty()?"":AppUtils.getStringPref(this,prefs,"project_rate",-1);
			// Same slot order as openEdit, with empty position and id; start and end are both the
			// rounded current time, with duration "0:00".
			intent.putExtra("row",new String[]{
					"",
					"",
					prefs.getString("client_id",""),
					prefs.getString("client_text",""),
					prefs.getString("project_id",""),
					prefs.getString("project_text",""),
					prefs.getString("activity_id",""),
					prefs.getString("activity_text",""),
					String.valueOf(currentUnixTimeRounded),
					dateFormatter.format(currentUnixTimeRounded),
					timeFormatter.format(currentUnixTimeRounded),
					String.valueOf(currentUnixTimeRounded),
					dateFormatter.format(currentUnixTimeRounded),
					timeFormatter.format(currentUnixTimeRounded),
					"0:00",
					rateText.isEmpty()?"":rateText,
					rateText.isEmpty()?"":"0.0",
					"",
					""
			});
			startActivityForResult(intent,2);
			return true;
		}else if(item.getItemId()==R.id.item_filter){
			// Open filter popup
			saveScrollPosition(false);
			Intent intent=new Intent(this,Filter.class);
			startActivityForResult(intent,2);
			return true;
		}else if(item.getItemId()==R.id.item_statistics){
			// Open statistics
			saveScrollPosition(false);
			Intent intent=new Intent(this,Statistics.class);
			startActivityForResult(intent,2);
			return true;
		}else if(item.getItemId()==R.id.item_sort){
			// Get sort values
			String[] sort_values=getResources().getStringArray(R.array.values_sort);
			String sort=prefs.getString("sort",getString(R.string.default_sort));
			int checkedItem=0;
			for(int i=0;i<sort_values.length;i++){
				if(sort_values[i].equals(sort))
					checkedItem=i;
			}
			// Open sort dialog
			builder=new AlertBuilder(this);
			builder.setTitle(R.string.dialog_sort);
			builder.setSingleChoiceItems(R.array.entry_sort,checkedItem,new ChoiceListener(this,sort_values,0));
			builder.setNegativeButton(R.string.button_cancel,new ButtonClickListener(5));
			builder.show();
			return true;
		}else if(item.getItemId()==R.id.item_rounded){
			// Get rounded setting
			String[] rounded_values=getResources().getStringArray(R.array.values_rounded);
			String rounded=prefs.getString("rounded",getString(R.string.default_rounded));
			int checkedItem=0;
			for(int i=0;i<rounded_values.length;i++){
				if(rounded_values[i].equals(rounded))
					checkedItem=i;
			}
			// Open rounded dialog
			builder=new AlertBuilder(this);
			builder.setTitle(R.string.dialog_rounded);
			builder.setSingleChoiceItems(R.array.entry_rounded,checkedItem,new ChoiceListener(this,rounded_values,1));
			builder.setNegativeButton(R.string.button_cancel,new ButtonClickListener(5));
			builder.show();
			return true;
		}else if(item.getItemId()==R.id.item_import||item.getItemId()==R.id.item_export){
			// Check activation status
			if(activationPrefs==null||!activationPrefs.getBoolean("activation_status",false)){
				AppUtils.recreateMode=2;
				AppUtils.showLockedDialog(this,2);
			}else{
				// Check permission for storage access
				if(!prefs.getBoolean("permission",true)){
					AppUtils.showPermissionDialog(this,darkTheme);
				}else{
					// Check if external storage is accessible
					if(!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())){
						// Warn about external storage
						Toast.makeText(this,R.string.toast_importexport_nostorage,Toast.LENGTH_LONG).show();
					}else if(item.getItemId()==R.id.item_import){
						// Create file directory if missing
						File exportDirectory=new File(storageDirectory+"/CSV");
						// The folder is created first, so the file manager has a directory to
						// open.
						if(!exportDirectory.exists()) exportDirectory.mkdirs();
						// Open filemanager
						Intent intent=new Intent(this,Filemanager.class);
						intent.putExtra("file_path",storageDirectory+"/CSV");
						ArrayList<String> extensions=new ArrayList<String>();
						extensions.add(".csv");
						intent.putExtra("accepted_file_extensions",extensions);
						// Request code 1 brings the chosen path back to onActivityResult.
						startActivityForResult(intent,1);
					}else if(item.getItemId()==R.id.item_export){
						// Open export dialog
						Intent intent=new Intent(this,Export.class);
						// Export receives the totals as the texts currently shown, not as numbers.
						intent.putExtra("net",netTextView.getText().toString());
						intent.putExtra("pause",pauseTextView.getText().toString());
						intent.putExtra("turnover",turnoverTextView.getText().toString());
						startActivity(intent);
					}
				}
			}
			return true;
		}else if(item.getItemId()==R.id.item_delete){
			// Open delete dialog
			builder=new AlertBuilder(this);
			((AlertParams) builder.params).iconId=darkTheme?R.drawable.ic_action_warning_dark:R.drawable.ic_action_warning_light;
			builder.setTitle(R.string.dialog_delete);
			builder.setMessage(R.string.message_delete2);
			builder.setNegativeButton(R.string.button_no, new ButtonClickListener(5));
			builder.setPositiveButton(R.string.button_yes, new ConfirmListener(this,1));
			builder.show();
			return true;
		}else if(item.getItemId()==R.id.item_help){
			// Open help site
			Intent intent=new Intent(this,Help.class);
			intent.putExtra("site","protocol");
			startActivity(intent);
			return true;
		}
		// Unmatched item ids are still reported as handled.
		return true;
	}

	/**
	 * Export and delete are disabled, with icons dimmed to alpha 96 of 255, while no rows are
	 * loaded.
	 */
	@Override
	public final boolean onPrepareOptionsMenu(Menu menu) {
		// Disable export button if row count is 0
		optionsMenu.findItem(R.id.item_export).setEnabled(!rows.isEmpty());
		optionsMenu.findItem(R.id.item_export).getIcon().setAlpha(rows.isEmpty()?96:255);
		// Disable delete button if row count is 0
		optionsMenu.findItem(R.id.item_delete).setEnabled(!rows.isEmpty());
		optionsMenu.findItem(R.id.item_delete).getIcon().setAlpha(rows.isEmpty()?96:255);
		return true;
	}

	@Override
	public final void onStart() {
		// Redraws the adapter's rows on return to the screen.
		super.onStart();
		// Notify data adapter of changes
		if(listAdapter!=null) listAdapter.notifyDataSetChanged();
	}

	@Override
	public final void onStop() {
		super.onStop();
		// Set in onStop; nothing shown here sets it back.
		stopped=true;
	}
	
	/**
	 * Lets background code hand a message to MessageRunnable mode 1 on the UI thread.
	 */
	public static void postToUiThread(final Protocol protocol, final String message) {
		protocol.runOnUiThread(new MessageRunnable(protocol,message,1));
	}

	/**
	 * Returns null for empty input, for no chosen format, for a parse failure, or when formatting
	 * the result does not reproduce the input. For example, a day written with one digit parses,
	 * but formats back with two digits, so it is rejected.
	 */
	public static Date parseDate(Protocol protocol, String date) {
		Date parsedDate;
		boolean enteredDateIsValid=true;
		SimpleDateFormat[] dateFormats=protocol.dateFormats;
		if(!date.isEmpty()&&protocol.dateFormatIndex!=-1){
			try{
				// Check if the entered date is valid and matches the selected date format
				parsedDate=dateFormats[protocol.dateFormatIndex].parse(date);
				enteredDateIsValid=parsedDate!=null&&dateFormats[protocol.dateFormatIndex].format(parsedDate).equals(date);
				if(enteredDateIsValid){
					// Get parsed date
					return dateFormats[protocol.dateFormatIndex].parse(date);
				}
			}catch(ParseException e){}
		}
		return null;		
	}

	/**
	 * Same round-trip check as parseDate: with "HH:mm", "9:05" parses but formats as "09:05", so
	 * it is rejected and null is returned.
	 */
	public static Date parseTime(Protocol protocol, String time) {
		Date parsedTime;
		boolean enteredTimeIsValid=true;
		SimpleDateFormat[] timeFormats=protocol.timeFormats;
		if(!time.isEmpty()&&protocol.timeFormatIndex!=-1){
			try{
				// Check if the entered time is valid and matches the selected time format
				parsedTime=timeFormats[protocol.timeFormatIndex].parse(time);
				enteredTimeIsValid=parsedTime!=null&&timeFormats[protocol.timeFormatIndex].format(parsedTime).equals(time);
				if(enteredTimeIsValid){
					// Get parsed time
					return timeFormats[protocol.timeFormatIndex].parse(time);
				}
			}catch(ParseException e){}
		}
		return null;		
	}

	/**
	 * Resolves the names to ids in the chain client, project, activity, where each lookup needs
	 * the previous id. It then looks for a Data row whose start and end, truncated to the minute,
	 * equal the given strings. Any missing id or exception gives false.
	 */
	public final boolean entryExists(SQLiteDatabase dbh, String client, String project, String activity, String start, String end) {
		String clientId;
		String projectId;
		String activityId;
		Cursor cursor=null;
		try{
			// Get client ID
			clientId=Protocol.querySingleString(dbh,"SELECT _id FROM Client WHERE client = "+DatabaseUtils.sqlEscapeString(client)+" LIMIT 0, 1");
			// Get project ID
			projectId=clientId!=null?Protocol.querySingleString(dbh,"SELECT _id FROM Project WHERE project = "+DatabaseUtils.sqlEscapeString(project)+" AND client = '"+clientId+"' LIMIT 0, 1"):null;
			// Get activity id
			if(clientId==null||projectId==null)
				activityId=null;
			else{
				// An activity equal to the localized pause label, ignoring case, maps to "-1"
				// without a lookup.
				if(activity.toLowerCase(Locale.getDefault()).equals(getString(R.string.textview_pause).toLowerCase(Locale.getDefault())))
					activityId="-1";
				else
					activityId=Protocol.querySingleString(dbh,"SELECT _id FROM Activity WHERE activity = "+DatabaseUtils.sqlEscapeString(activity)+" AND project = '"+projectId+"' AND client = '"+clientId+"' LIMIT 0, 1");
			}
			// Get entry id (disregard seconds)
			if(clientId==null||projectId==null||activityId==null)
				return false;
			// Only minute-aligned arguments can match: a stored start of 1000059999 truncates to
			// 1000020000.
			cursor=dbh.rawQuery("SELECT * FROM Data WHERE client = ? AND project = ? AND activity = ? AND (start - (start % 60000)) = CAST(? AS NUMERIC) AND (end - (end % 60000)) = CAST(? AS NUMERIC) LIMIT 0, 1",new String[]{clientId,projectId,activityId,start,end});
			return cursor.getCount()>0;
		}catch(Exception e){
			Log.v(null,e.toString());
		}finally{
			// Close cursor
			if(cursor!=null) cursor.close();
		}
		return false;
	}

	/**
	 * Keeps the scroll offset only when the list is at the top or the tapped row is at or above
	 * the first visible index; otherwise it resets to the top. The row id is then saved as the
	 * selection and the row is sent to Edit.
	 */
	public final void openEdit(int position) {

		// Save scroll position
		saveScrollPosition(firstVisibleIndex==0||position<=firstVisibleIndex);

		// Save selected row id to shared prefs
		AppUtils.saveProtocol(this,rows.get(position).get("_id"));

		// Open edit view
		Intent intent=new Intent(this,Edit.class);
		// Fall back to the start date if no end date is set
		String endDate=rows.get(position).get("end_date");
		// The slots follow the same order as the add action, here filled with the row's position
		// and id.
		intent.putExtra("row",new String[]{
				String.valueOf(position),
				rows.get(position).get("_id"),
				rows.get(position).get("client_id"),
				rows.get(position).get("client"),
				rows.get(position).get("project_id"),
				rows.get(position).get("project"),
				rows.get(position).get("activity_id"),
				rows.get(position).get("activity"),
				rows.get(position).get("start"),
				rows.get(position).get("start_date"),
				rows.get(position).get("start_time"),
				rows.get(position).get("end"),
				endDate!=null&&!endDate.isEmpty()?endDate:rows.get(position).get("start_date"),
				rows.get(position).get("end_time"),
				rows.get(position).get("duration"),
				rows.get(position).get("rate"),
				rows.get(position).get("turnover"),
				rows.get(position).get("tags"),
				rows.get(position).get("notes")
		});
		// Request code 2 lets onActivityResult reload after editing.
		startActivityForResult(intent,2);
	}

	/**
	 * Returns the first column of the first row. It returns null when the query yields no row,
	 * since reading an empty cursor throws and the exception is caught (the cursor is closed
	 * then too), and also on any other error.
	 */
	public static String querySingleString(SQLiteDatabase dbh, String query) {
		Cursor cursor=null;
		try{
			cursor=dbh.rawQuery(query,null);
			// moveToFirst is not checked; on an empty result the getString call throws, which
			// sends control to the catch block.
			cursor.moveToFirst();
			String result=cursor.getString(0);
			cursor.close();
			return result;
		}catch(Exception e){
			if(cursor!=null) cursor.close();
			return null;
		}
	}
}
