/*
 * Lists clients, projects, activities or tags from the MPS-TimeLog SQLite database, chosen by the
 * first entry of the "row" string array in the starting intent, and lets the user add, edit,
 * delete, archive or reactivate entries through dialogs and a context menu. loadRows builds the
 * query and copies each cursor row into a map in rows. It then mirrors rows into displayedRows,
 * which the list adapter is bound to, and on the first load checks the ids the caller passed in.
 * The menu handlers read row data back through getRowValue, which maps a list position to its map
 * in rows. For tags and in mode 3, checks collect in checkedIds, and the OK item returns them
 * joined with semicolons when they differ from the ids passed in. saveSelection writes a picked
 * entry to the "prefs" preferences, together with the most recently used project and activity.
 */
package net.obdalin.timelog;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.InputFilter;
import android.util.Log;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.SearchView;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

import net.obdalin.timelog.activation.R;

import unnamed.RateTextWatcher;
import unnamed.AdoptClickListener;
import unnamed.EntrySaveListener;
import unnamed.DialogActionListener;
import unnamed.SuggestionFilter;
import unnamed.SearchExpandListener;
import unnamed.ArchiveClickListener;
import unnamed.SearchQueryListener;
import unnamed.SelectAdapter;
import unnamed.ListItemClickListener;
import unnamed.AlertParams;
import unnamed.AlertBuilder;
import unnamed.AppDialog;
import unnamed.NameTextWatcher;
import unnamed.BaseActivity;
import unnamed.ButtonClickListener;
import unnamed.AppUtils;

/**
 * The fields are public shared state: loadRows, the menu handlers and showEditDialog read and
 * write them, and the listener classes built with this activity as an argument can reach them.
 */
public class Select extends BaseActivity {

	/**
	 * Passed as the flags argument of performIdentifierAction in onKeyUp.
	 */
	public static final int NONE = 0;
	public ListView listView;
	public TextView emptyView;
	/**
	 * Intent extra "row". Entry 0 selects the kind (1 client, 2 project, 3 activity, 4 tag) and
	 * entry 1 the mode, where 3 groups rows by name and turns off the context menu. Entries 5 to 8
	 * hold semicolon-joined ids for kinds 1 to 4, and entries 5 and 6 also serve as the parent
	 * client and project ids in loadRows.
	 */
	public String[] rowArgs;
	public SharedPreferences prefs;
	public SharedPreferences.Editor prefsEditor;
	/**
	 * Holds the latest query result; loadRows closes it after reading, and onDestroy closes it
	 * again in case a load stopped early.
	 */
	public Cursor cursor = null;
	/**
	 * Ids of checked rows in the order they were added; OK joins them in that same order.
	 */
	public final ArrayList<String> checkedIds = new ArrayList<>();
	/**
	 * Every row of the last load, one map per row keyed by column name (_id, client, project,
	 * rate, rate_value, activity, tag, archive); placeholder rows use _id -1.
	 */
	public final ArrayList<HashMap<String, String>> rows = new ArrayList<>();
	public SelectAdapter listAdapter;
	public DecimalFormat rateFormat;
	public DecimalFormat valueFormat;
	public EditText nameField;
	public EditText rateField;
	public boolean showArchived;
	public SearchView searchView;
	public MenuItem searchMenuItem;
	public Menu optionsMenu;
	public boolean darkTheme;
	/**
	 * The list the adapter is bound to; loadRows refills it with all of rows, and check all walks
	 * it by list position.
	 */
	public final ArrayList<HashMap<String, String>> displayedRows = new ArrayList<>();
	public SuggestionFilter pendingTarget;
	/**
	 * Set on the first load that finds rows, so the caller's ids are turned into checks only once.
	 */
	public boolean checksRestored;

	@Override
	public final void onConfigurationChanged(Configuration newConfig) {
		AppUtils.applyLanguage(this);
		super.onConfigurationChanged(newConfig);
	}

	/**
	 * Each context item's id is the list position of the row it was opened on, and its group picks
	 * the action: 1 edit, 2 delete, 3 archive or reactivate. Name, rate and archive state are read
	 * first because both the dialog message and the dialog choice depend on them.
	 */
	@Override
	public final boolean onContextItemSelected(MenuItem item) {
		// ### COLLAPSE SEARCH ###
		if (searchView != null) {
			searchView.onActionViewCollapsed();
		}
		if (searchMenuItem != null) {
			searchMenuItem.collapseActionView();
		}
		pendingTarget = null;
		// #######################

		// ### ROW VALUES ###
		int rowType = Integer.parseInt(rowArgs[0]);
		// The item id is the row's list position, as set in onCreateContextMenu.
		String id = getRowValue("_id", item.getItemId());
		// Archive is read from the table, not from the row map. A nonempty value other than "0"
		// counts as archived, which switches the message and the dialog title to reactivate. For
		// activities and tags the Project table is queried, but the value is not used.
		String archive = AppUtils.querySingleString(this, "SELECT archive FROM " + (rowType == 1 ? "Client" : "Project") + " WHERE _id = '" + id + "' LIMIT 0, 1");
		String value = "";
		String rate = "";
		String message = "";
		if (rowType == 1) {
			value = getRowValue("client", item.getItemId());
			if (item.getGroupId() == 2) {
				message = getString(R.string.message_client_delete, value);
			} else if (item.getGroupId() == 3) {
				message = !archive.isEmpty() && !archive.equals("0") ? getString(R.string.message_client_reactivate, value) : getString(R.string.message_client_archive, value);
			}
		} else if (rowType == 2) {
			value = getRowValue("project", item.getItemId());
			// rate_value exists only when the list was loaded outside mode 3, which is also the
			// only case where this menu is registered.
			rate = getRowValue("rate_value", item.getItemId());
			if (item.getGroupId() == 2) {
				message = getString(R.string.message_project_delete, value);
			} else if (item.getGroupId() == 3) {
				message = !archive.isEmpty() && !archive.equals("0") ? getString(R.string.message_project_reactivate, value) : getString(R.string.message_project_archive, value);
			}
		} else if (rowType == 3) {
			value = getRowValue("activity", item.getItemId());
			message = getString(R.string.message_activity_delete, value);
		} else if (rowType == 4) {
			value = getRowValue("tag", item.getItemId());
			// The tag delete message takes no name.
			message = getString(R.string.message_tag_delete);
		}
		// ##################

		int groupId = item.getGroupId();

		// ### EDIT ###
		if (groupId == 1) {
			// Mode 1 opens the dialog as an edit of this id, prefilled with its current name and
			// rate.
			showEditDialog(rowType, 1, id, value, rate);
			return true;
		}
		// ############

		// ### DELETE ###
		if (groupId == 2) {
			// deleting is blocked while a recording is running
			if (!AppUtils.getStringPref(this, prefs, "start", -1).isEmpty()) {
				// The toast replaces the dialog entirely; nothing is asked or deleted.
				Toast.makeText(this, R.string.toast_delete_blocked, Toast.LENGTH_LONG).show();
				return true;
			}
			AlertBuilder deleteDialogBuilder = new AlertBuilder(this);
			AlertParams deleteDialogParams = (AlertParams) deleteDialogBuilder.params;
			deleteDialogParams.iconId = darkTheme ? R.drawable.ic_action_warning_dark : R.drawable.ic_action_warning_light;
			deleteDialogBuilder.setTitle(R.string.dialog_delete);
			deleteDialogParams.message = message;
			deleteDialogBuilder.setNegativeButton(R.string.button_no, new ButtonClickListener(6));
			// Confirming hands the kind, the id and 0 to DialogActionListener; declining uses the
			// same ButtonClickListener(6) as the other dialogs.
			deleteDialogBuilder.setPositiveButton(R.string.button_yes, new DialogActionListener(this, rowType, id, 0));
			deleteDialogBuilder.show();
			return true;
		}
		// ##############

		// ### ARCHIVE / REACTIVATE ###
		if (groupId == 3 && (rowType == 1 || rowType == 2)) {
			AlertBuilder archiveDialogBuilder = new AlertBuilder(this);
			AlertParams archiveDialogParams = (AlertParams) archiveDialogBuilder.params;
			archiveDialogParams.iconId = darkTheme ? R.drawable.ic_action_warning_dark : R.drawable.ic_action_warning_light;
			archiveDialogBuilder.setTitle(!archive.isEmpty() && !archive.equals("0") ? R.string.dialog_reactivate : R.string.dialog_archive);
			archiveDialogParams.message = message;
			archiveDialogBuilder.setNegativeButton(R.string.button_no, new ButtonClickListener(6));
			// ArchiveClickListener gets the archive value read above, so it acts on the same state
			// the message describes.
			archiveDialogBuilder.setPositiveButton(R.string.button_yes, new ArchiveClickListener(this, rowType, archive, id));
			archiveDialogBuilder.show();
		}
		// ############################

		return true;
	}

	/**
	 * Calls applyTheme and applyLanguage before super.onCreate, then reads the launch arguments
	 * and preferences, sets the title from the kind and loads the rows. An empty list outside mode
	 * 3 opens the add dialog at once.
	 */
	@Override
	public final void onCreate(Bundle savedInstanceState) {
		// darkTheme picks the light or dark warning icon for the delete and archive dialogs.
		darkTheme = AppUtils.applyTheme(this);
		AppUtils.applyLanguage(this);
		super.onCreate(savedInstanceState);

		// ### APP ###
		setContentView(R.layout.select);
		// ###########

		// ### FORMAT ###
		rateFormat = new DecimalFormat("#,###,##0.00", AppUtils.getDecimalFormatSymbols(this));
		// rateFormat shows grouped rates in the list, for example 1234.5 as 1,234.50 with comma
		// grouping. valueFormat fills the edit field without grouping, so 1234.5 becomes 1234.50.
		// Both take their separators from AppUtils.getDecimalFormatSymbols.
		valueFormat = new DecimalFormat("###0.00", AppUtils.getDecimalFormatSymbols(this));
		// ##############

		// ##### EMPTY VIEW #####
		emptyView = findViewById(R.id.textview_empty);
		// ######################

		// ### LISTVIEW ###
		listView = findViewById(R.id.listview);
		// ################

		// ### FETCH EXTRAS ###
		rowArgs = getIntent().getStringArrayExtra("row");
		// ####################

		// ### PREFERENCE ###
		prefs = getSharedPreferences("prefs", MODE_PRIVATE);
		// showArchived comes from the default preferences, not from "prefs". When it is false,
		// loadRows and saveSelection leave out archived clients and projects.
		showArchived = PreferenceManager.getDefaultSharedPreferences(this).getBoolean("showarchive", getResources().getBoolean(R.bool.default_showarchive));
		// ##################

		// ### TITLE ###
        int rowType = Integer.parseInt(rowArgs[0]);
        // Kinds 1 to 4 map to the client, project, activity and tag titles; any other value keeps
        // the default title.
        if (rowType != 1) {
            if (rowType != 2) {
                if (rowType != 3) {
                    if (rowType == 4) {
                        setTitle(R.string.activity_tags);
                    }
                } else {
                    setTitle(R.string.activity_activity);
                }
            } else {
                setTitle(R.string.activity_project);
            }
        } else {
            setTitle(R.string.activity_client);
        }
		// #############

		// ### ACTION BAR ###
		if (getSupportActionBar() != null) {
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		}
		// ##################

		// ### LISTVIEW ###
		if (Integer.parseInt(rowArgs[1]) != 3) {
			// Mode 3 gets no context menu, so edit, delete and archive are offered only outside
			// it.
			listView.setOnCreateContextMenuListener(this);
		}
		// Row taps go to ListItemClickListener with 2 as its second argument.
		listView.setOnItemClickListener(new ListItemClickListener(this, 2));
		// ################

		// ### LOAD DATA ###
		loadRows(true);
		// #################
	}

	/**
	 * Adds edit and delete for each real row, plus archive or reactivate where allowed. Each
	 * item's id is the row's list position, so onContextItemSelected can find the row again.
	 */
	@Override
	public final void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;

		// ### EXCEPT PLACEHOLDER ROWS ###
		if (getRowValue("_id", info.position).equals("-1")) {
			// Rows with _id -1 are the pause or no-tag entries added by loadRows, which have no
			// table row to act on.
			return;
		}
		// ###############################

		// ### ITEMS ###
		menu.add(1, info.position, 0, R.string.item_edit);
		menu.add(2, info.position, 1, R.string.item_delete);
		// && binds tighter than ||, so clients always get the third item but projects only when
		// archive is "0" or "2". A project whose client is archived ("1") gets none. "0" labels
		// the item archive; any other value labels it reactivate.
		if (Integer.parseInt(rowArgs[0]) == 1 || Integer.parseInt(rowArgs[0]) == 2 && (getRowValue("archive", info.position).equals("0") || getRowValue("archive", info.position).equals("2"))) {
			menu.add(3, info.position, 2, getRowValue("archive", info.position).equals("0") ? R.string.menu_archive : R.string.menu_reactivate);
		}
		// #############
	}

	/**
	 * Mode 3 inflates the filter menu, tags otherwise the tags menu, and every other case the
	 * plain select menu. Each menu must contain item_search, because its action view is cast to
	 * SearchView and used directly.
	 */
	@Override
	public final boolean onCreateOptionsMenu(Menu menu) {
		// Kept for onKeyUp and updateSelectionMenu, which look items up in it.
		optionsMenu = menu;
		if (!rowArgs[1].equals("3")) {
			if (!rowArgs[0].equals("4")) {
				getMenuInflater().inflate(R.menu.menu_select, menu);
			} else {
				getMenuInflater().inflate(R.menu.menu_select_tags, menu);
			}
		} else {
			getMenuInflater().inflate(R.menu.menu_select_filter, menu);
		}
		searchMenuItem = menu.findItem(R.id.item_search);
		searchView = (SearchView) searchMenuItem.getActionView();
		searchView.setOnQueryTextListener(new SearchQueryListener(this));
		// A second SearchQueryListener goes to the expand listener; it is a different instance
		// from the one set on the view.
		SearchQueryListener searchQueryListener = new SearchQueryListener(this);
		searchMenuItem.setOnActionExpandListener(new SearchExpandListener(searchQueryListener));
		return true;
	}

	@Override
	public final void onDestroy() {
		// Closing a cursor that loadRows already closed has no effect.
		super.onDestroy();
		if (cursor != null) {
			cursor.close();
		}
	}

	/**
	 * The superclass runs first for every key. Back then sets a canceled result and reports the
	 * key down as handled, while its key up still reaches super.onKeyUp below.
	 */
	@Override
	public final boolean onKeyDown(int keyCode, KeyEvent event) {
		super.onKeyDown(keyCode, event);

		// ### RETURN ###
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			setResult(RESULT_CANCELED);
			return true;
		}
		// ##############

		return false;
	}

	@Override
	public final boolean onKeyUp(int keyCode, KeyEvent event) {
		// ### MORE ###
		if (keyCode == KeyEvent.KEYCODE_MENU) {
			// A menu key up opens the item_more entry; optionsMenu must already have been set by
			// onCreateOptionsMenu.
			optionsMenu.performIdentifierAction(R.id.item_more, NONE);
			return true;
		}
		// ############
		else {
			return super.onKeyUp(keyCode, event);
		}
	}

	@Override
	public final boolean onOptionsItemSelected(MenuItem item) {
		// ### UP ###
		if (item.getItemId() == android.R.id.home) {
			setResult(RESULT_CANCELED);
			finish();
			return true;
		}
		// ##########

		// ### OK ###
		if (item.getItemId() == R.id.item_ok) {
			// Joins the checked ids with ";" in checkedIds order and drops the trailing separator.
			// Ids 3 then 7 give "3;7"; no checks give an empty string.
			StringBuilder checkedIdsString = new StringBuilder();
			for (String checkedId: checkedIds) {
				checkedIdsString.append(checkedId);
				checkedIdsString.append(";");
			}
			if (checkedIdsString.length() > 0) {
				checkedIdsString.deleteCharAt(checkedIdsString.length() - 1);
			}
			// Compares against the ids passed in for this kind (entries 5 to 8). Because this is a
			// text comparison, the same ids in another order count as a change. Only a change
			// returns RESULT_OK, with the joined string as the single entry of "row".
			if (!checkedIdsString.toString().equals(Integer.parseInt(rowArgs[0]) == 1 ? rowArgs[5] : Integer.parseInt(rowArgs[0]) == 2 ? rowArgs[6] : Integer.parseInt(rowArgs[0]) == 3 ? rowArgs[7] : Integer.parseInt(rowArgs[0]) == 4 ? rowArgs[8] : "")) {
				Intent resultIntent = new Intent();
				resultIntent.putExtra("row", new String[]{checkedIdsString.toString()});
				setResult(RESULT_OK, resultIntent);
			}
			else {
				setResult(RESULT_CANCELED);
			}
			finish();
			return true;
		}
		// ##########

		// ### ADD ###
		if (item.getItemId() == R.id.item_add) {
			if (searchView != null) {
				searchView.onActionViewCollapsed();
			}
			if (searchMenuItem != null) {
				searchMenuItem.collapseActionView();
			}
			// Mode 0 opens an empty add dialog for the current kind.
			showEditDialog(Integer.parseInt(rowArgs[0]), 0, "", "", "");
			return true;
		}
		// ###########

		// ### CHECK ALL ###
		if (item.getItemId() == R.id.item_check) {
			// An id is added only if not already present, so repeated "check all" creates no
			// duplicates. During a search only the rows shown are checked.
			for (int m = 0; m <= listView.getCount() - 1; m++) {
				String rowId = displayedRows.get(m).get("_id");
				if (!checkedIds.contains(rowId)) {
					checkedIds.add(rowId);
				}
			}
			// Redraws the checks and re-evaluates whether check all and uncheck all are enabled.
			listAdapter.notifyDataSetChanged();
			updateSelectionMenu();
			return true;
		}
		// #################

		// ### UNCHECK ALL ###
		if (item.getItemId() == R.id.item_uncheck) {
			checkedIds.clear();
			listAdapter.notifyDataSetChanged();
			updateSelectionMenu();
			return true;
		}
		// ###################

		// ### HELP ###
		if (item.getItemId() == R.id.item_help) {
			Intent helpSelectIntent = new Intent(this, Help.class);
			// Tags get the "tags" help page; every other kind gets "select".
			helpSelectIntent.putExtra("site", Integer.parseInt(rowArgs[0]) != 4 ? "select" : "tags");
			startActivity(helpSelectIntent);
		}
		// ############

		return true;
	}

	@Override
	public final boolean onPrepareOptionsMenu(Menu menu) {
		// Runs each time the menu is prepared, so the enabled state follows the current checks.
		updateSelectionMenu();
		return true;
	}

	public final void updateSelectionMenu() {
		// Only tags and mode 3 have check and uncheck items; the other menus are left alone.
		if (Integer.parseInt(rowArgs[0]) == 4 || Integer.parseInt(rowArgs[1]) == 3) {
			// Check all is disabled once the number of checked ids equals the number of shown
			// rows. With 4 rows shown and 4 checked it is off; unchecking one leaves 3, which
			// turns it back on. Alpha 96 of 255 dims a disabled icon.
			if (checkedIds.size() == listView.getCount()) {
				optionsMenu.findItem(R.id.item_check).setEnabled(false);
				optionsMenu.findItem(R.id.item_check).getIcon().setAlpha(96);
			}
			else {
				optionsMenu.findItem(R.id.item_check).setEnabled(true);
				optionsMenu.findItem(R.id.item_check).getIcon().setAlpha(255);
			}
			if (checkedIds.isEmpty()) {
				optionsMenu.findItem(R.id.item_uncheck).setEnabled(false);
				optionsMenu.findItem(R.id.item_uncheck).getIcon().setAlpha(96);
			}
			else {
				optionsMenu.findItem(R.id.item_uncheck).setEnabled(true);
				optionsMenu.findItem(R.id.item_uncheck).getIcon().setAlpha(255);
			}
		}
	}

	// ##### PUBLIC #####
	public final String getRowValue(String field, int position) {
		// Maps a list position to the shown map, then finds it in rows with indexOf. indexOf
		// compares maps by content, so the first equal map is used. The shown item must be in
		// rows, or get(-1) throws.
		HashMap<String, String> item = rows.get(rows.indexOf(listView.getItemAtPosition(position)));
		return item.get(field);
	}

	/**
	 * Rebuilds rows for the current kind and mode, binds a new adapter when rows exist and copies
	 * rows into displayedRows. It also turns the caller's ids into checks once and, when open is
	 * true, opens the add dialog for an empty list outside mode 3. Any exception is only logged,
	 * and the database is closed in every case.
	 */
	public final void loadRows(boolean open) {
		// A missing kind leaves the list as it is.
		if (rowArgs[0] == null) {
			return;
		}
		SQLiteDatabase database = null;
		String sql;
		String[] sqlArgs = null;

		try {
			// ### DB CONNECT ###
			database = openOrCreateDatabase("MPS-TimeLog", MODE_PRIVATE, null);
			// ##################

			// ### ARCHIVE ###
			String archiveCondition = "";
			// The condition uses alias a for Client and b for Project, so it fits only the project
			// and activity queries, which use those aliases.
			if (!showArchived) {
				archiveCondition = "AND a.archive IS NOT 1 AND b.archive IS NOT 1 ";
			}
			// ###############

			// ### QUERY ###
			int rowType = Integer.parseInt(rowArgs[0]);
			if (rowType == 1) {
				sql = "SELECT a._id, a.client, (CASE WHEN a.archive IS NOT NULL THEN a.archive ELSE '0' END) FROM Client a "
	                    + (!showArchived ? "WHERE (a.archive IS NOT 1) " : "");
				// Mode 3 groups by name, so clients sharing a name appear once.
				sql = (Integer.parseInt(rowArgs[1]) != 3) ? sql + "ORDER BY a.client" : sql + "GROUP BY a.client ORDER BY a.client";
			} else if (rowType == 2) {
	            if (Integer.parseInt(rowArgs[1]) == 3) {
	                // The last column encodes archive state: 1 if the client is archived, 2 if the
	                // project is, otherwise '0'. A null rate becomes ''.
	                sql = "SELECT b._id, b.project, (CASE WHEN b.rate IS NOT NULL THEN b.rate ELSE '' END), (CASE WHEN a.archive == 1 THEN 1 WHEN b.archive == 1 THEN 2 ELSE '0' END) FROM Project b JOIN Client a ON (b.client = a._id) " + (!showArchived ? "WHERE a.archive IS NOT 1 AND b.archive IS NOT 1 " : "") + "GROUP BY b.project ORDER BY b.project";
	            } else {
	                sql = "SELECT b._id, b.project, (CASE WHEN b.rate IS NOT NULL THEN b.rate ELSE '' END), (CASE WHEN a.archive == 1 THEN 1 WHEN b.archive == 1 THEN 2 ELSE '0' END) FROM Project b JOIN Client a ON (b.client = a._id) " + " WHERE a._id = ? " + archiveCondition + "ORDER BY b.project";
	                // Outside mode 3, only projects of the client id in entry 5 are listed.
	                sqlArgs = new String[]{String.valueOf(rowArgs[5])};
	            }
	        } else if (rowType == 3) {
	            if (Integer.parseInt(rowArgs[1]) == 3) {
	                // c._id > -1 leaves out the -1 activity row.
	                sql = "SELECT c._id, c.activity, (CASE WHEN a.archive == 1 THEN 1 WHEN b.archive == 1 THEN 2 ELSE '0' END) FROM Activity c JOIN Client a ON (c.client = a._id) JOIN Project b ON (c.project = b._id) " + "WHERE c._id > -1 " + archiveCondition + "GROUP BY c.activity ORDER BY c.activity";
	            } else {
	                sql = "SELECT c._id, c.activity, (CASE WHEN a.archive == 1 THEN 1 WHEN b.archive == 1 THEN 2 ELSE '0' END) FROM Activity c JOIN Client a ON (c.client = a._id) JOIN Project b ON (c.project = b._id) " + "WHERE b._id = ? " + archiveCondition + "ORDER BY c.activity";
	                // Outside mode 3, only activities of the project id in entry 6 are listed.
	                sqlArgs = new String[]{String.valueOf(rowArgs[6])};
	            }
	        } else if (rowType == 4) {
	            // Tags have no archive state; the -1 tag is excluded.
	            sql = "SELECT _id, tag FROM Tag WHERE _id > -1 ORDER BY tag";
	        } else {
	            sql = "";
	        }
			// #############

			// ### EXECUTE ###
			cursor = database.rawQuery((sql.concat(" COLLATE NOCASE")), sqlArgs);
			// COLLATE NOCASE is appended to the whole statement, so it attaches to the last ORDER
			// BY term and sorts names case-insensitively. moveToFirst positions the cursor for the
			// isFirst check and the do-while below.
			cursor.moveToFirst();
			// ###############

			// ### LISTVIEW ###
			rows.clear();
			// Placeholder rows are added only when the query found rows, so an empty table still
			// shows the empty view.
			if (cursor != null && cursor.getCount() != 0) {
				listView.setVisibility(View.VISIBLE);
				emptyView.setVisibility(View.GONE);
				if (cursor.isFirst()) {
					if (rowType == 3) {
						// Activities get a leading pause row with _id -1 unless the mode is 1.
						// Parsing and re-printing the mode makes, for example, "01" count as 1.
						if (!Integer.toString(Integer.parseInt(rowArgs[1])).equals("1")) {
							HashMap<String, String> value = new HashMap<>();
							value.put("_id", "-1");
							value.put("activity", getString(R.string.textview_pause));
							rows.add(value);
						}
					}
					if (rowType == 4) {
						// Tags get a leading "without tags" row with _id -1 only in mode 3.
						if (Integer.parseInt(rowArgs[1]) == 3) {
							HashMap<String, String> value = new HashMap<>();
							value.put("_id", "-1");
							value.put("tag", getString(R.string.textview_without_tags));
							rows.add(value);
						}
					}
					do {
						HashMap<String, String> value = new HashMap<>();
						value.put("_id", cursor.getString(0));
						if (rowType == 1) {
							value.put("client", cursor.getString(1));
							value.put("archive", cursor.getString(2));
						}
						if (rowType == 2) {
							value.put("project", cursor.getString(1));
							// Rates are read only outside mode 3, so grouped project rows carry no
							// rate keys. rate is the display text (12.5 shows as 12.50);
							// rate_value is the stored text, which the edit dialog reformats.
							if (Integer.parseInt(rowArgs[1]) != 3) {
								if (!cursor.getString(2).isEmpty()) {
									value.put("rate", rateFormat.format(Float.valueOf(cursor.getString(2))));
									value.put("rate_value", cursor.getString(2));
								} else {
									value.put("rate", "");
									value.put("rate_value", "");
								}
							}
							value.put("archive", cursor.getString(3));
						}
						if (rowType == 3) {
							value.put("activity", cursor.getString(1));
							value.put("archive", cursor.getString(2));
						}
						if (rowType == 4) {
							value.put("tag", cursor.getString(1));
						}
						rows.add(value);
					} while (cursor.moveToNext());
				}
				if (rows.isEmpty()) {
					listView.setVisibility(View.GONE);
					emptyView.setVisibility(View.VISIBLE);
				} else {
					// Each kind binds _id and its name, plus the formatted rate for projects, to
					// its own layout. The adapter reads displayedRows, which is filled just below.
					if (rowType == 1) {
						listAdapter = new SelectAdapter(this, this, displayedRows, R.layout.select_client, new String[]{"_id", "client"}, new int[]{R.id.textview_id, R.id.textview_client});
					}
					if (rowType == 2) {
						listAdapter = new SelectAdapter(this, this, displayedRows, R.layout.select_project, new String[]{"_id", "project", "rate"}, new int[]{R.id.textview_id, R.id.textview_project, R.id.textview_rate});
					}
					if (rowType == 3) {
						listAdapter = new SelectAdapter(this, this, displayedRows, R.layout.select_activity, new String[]{"_id", "activity"}, new int[]{R.id.textview_id, R.id.textview_activity});
					}
					if (rowType == 4) {
						listAdapter = new SelectAdapter(this, this, displayedRows, R.layout.select_tags, new String[]{"_id", "tag"}, new int[]{R.id.textview_id, R.id.textview_tag});
					}
					listView.setAdapter(listAdapter);
				}
			} else {
				listView.setVisibility(View.GONE);
				emptyView.setVisibility(View.VISIBLE);
			}
			// displayedRows is refilled even when nothing was found, so it never keeps rows from
			// an earlier load.
			displayedRows.clear();
			displayedRows.addAll(rows);
			if (listAdapter != null) {
				listAdapter.notifyDataSetChanged();
			}
			// Restores the checks passed in by the caller, once: a reload after an add, edit or
			// delete keeps the user's checks. Only ids that still appear in the loaded rows are
			// checked, and a "-1" id can mark a placeholder row.
			if (Integer.parseInt(rowArgs[0]) == 4 || Integer.parseInt(rowArgs[1]) == 3) {
				if (!rows.isEmpty() && !checksRestored) {
					checksRestored = true;
					String[] passedIds = null;
					if (rowType == 1) {
						// Entries 5 to 8 hold the caller's ids for kinds 1 to 4; only ids found
						// among the loaded rows become checks.
						passedIds = rowArgs[5].split(";");
					}
					if (rowType == 2) {
						passedIds = rowArgs[6].split(";");
					}
					if (rowType == 3) {
						passedIds = rowArgs[7].split(";");
					}
					if (rowType == 4) {
						passedIds = rowArgs[8].split(";");
					}
					if (passedIds != null) {
						// Walks the list's positions but reads rows at the same index. This lines
						// up because displayedRows was just filled with all of rows.
						for (int m = 0; m <= listView.getCount() - 1; m++) {
							if (Arrays.asList(passedIds).contains(rows.get(m).get("_id"))) {
								checkedIds.add(rows.get(m).get("_id"));
							}
						}
					}
				}
			}
			// ################

			// ### OPEN ###
			if (open && (cursor.getCount() == 0) && (Integer.parseInt(rowArgs[1]) != 3)) {
				// Tests the cursor count, not rows, so the dialog opens only when the query itself
				// returned nothing.
				showEditDialog(rowType, 0, "", "", "");
			}
			cursor.close();
			// ############
		} catch (Exception e) {
			// Errors, including a failed query, are only logged; rows and the views keep whatever
			// state they had reached.
			Log.v(null, e.toString());
		} finally {
			// ### DB CLOSE ###
			if (database != null) {
				database.close();
			}
			// ################
		}
	}

	/**
	 * Builds the add (rowMode 0) or edit (rowMode 1) dialog: a name field for every kind, a rate
	 * field for projects and an adopt button for projects and activities. Saving is then handed to
	 * EntrySaveListener. Any other rowMode leaves the title unset.
	 */
	public final void showEditDialog(int rowType, int rowMode, final String id, String value, String rate) {
		AlertBuilder editDialogBuilder = new AlertBuilder(this);
		LayoutInflater editDialogInflater = getLayoutInflater();
		View editDialogView = null;
		if (rowType == 1) {
			// ### TITLE ###
			if (rowMode == 0) {
				editDialogBuilder.setTitle(R.string.dialog_client_add);
			}
			if (rowMode == 1) {
				editDialogBuilder.setTitle(R.string.dialog_client_edit);
			}
			// #############
			// ### LAYOUT ###
			editDialogView = editDialogInflater.inflate(R.layout.dialog_client, null);
			// ##############
		} else if (rowType == 2) {
			// ### TITLE ###
			if (rowMode == 0) {
				editDialogBuilder.setTitle(R.string.dialog_project_add);
			}
			if (rowMode == 1) {
				editDialogBuilder.setTitle(R.string.dialog_project_edit);
			}
			// #############
			// ### LAYOUT ###
			editDialogView = editDialogInflater.inflate(R.layout.dialog_project, null);
			// ##############
		} else if (rowType == 3) {
			// ### TITLE ###
			if (rowMode == 0) {
				editDialogBuilder.setTitle(R.string.dialog_activity_add);
			}
			if (rowMode == 1) {
				editDialogBuilder.setTitle(R.string.dialog_activity_edit);
			}
			// #############
			// ### LAYOUT ###
			editDialogView = editDialogInflater.inflate(R.layout.dialog_activity, null);
			// ##############
		} else if (rowType == 4) {
			// ### TITLE ###
			if (rowMode == 0) {
				editDialogBuilder.setTitle(R.string.dialog_tag_add);
			}
			if (rowMode == 1) {
				editDialogBuilder.setTitle(R.string.dialog_tag_edit);
			}
			// #############
			// ### LAYOUT ###
			editDialogView = editDialogInflater.inflate(R.layout.dialog_tag, null);
			// ##############
		}
		if (rowType == 1 || rowType == 2 || rowType == 3 || rowType == 4) {
			// ### VIEW ###
			nameField = editDialogView.findViewById(R.id.edittext_edit1);
			// ############

			// ### TEXTWATCHER ###
			nameField.addTextChangedListener(AppUtils.sharedTextWatcher);
			// Both watchers are added before setText, so they also see the preset value.
			nameField.addTextChangedListener(new NameTextWatcher(this, 2));
			// ###################

			// ### TEXT ###
			nameField.setText(value);
			// ############

			// ### FOCUS ###
			nameField.setFocusableInTouchMode(true);
			nameField.requestFocus();
			// #############
		}
		// The rate field takes at most 7 characters (for example 9999.99) and starts with the
		// stored rate in valueFormat, or empty. It gets its RateTextWatcher only after setText, so
		// the preset value does not pass through that watcher.
		if (rowType == 2) {
			// ### VIEW ###
			rateField = editDialogView.findViewById(R.id.edittext_edit2);
			// ############

			// ### INPUTFILTER ###
			rateField.setFilters(new InputFilter[]{new InputFilter.LengthFilter(7)});
			// ###################

			// ### TEXT ###
			rateField.setText(!rate.isEmpty() ? valueFormat.format(Float.valueOf(rate)) : "");
			// ############

			// ### TEXTWATCHER ###
			rateField.addTextChangedListener(new RateTextWatcher(this));
			// ###################
		}
		// The adopt button's enabled state comes from AppUtils.hasRecords on a query for one
		// project, or one activity other than _id -1. AdoptClickListener receives the kind.
		if (rowType == 2 || rowType == 3) {
			// ### VIEW ###
			ImageButton editDialogButtonAdopt = editDialogView.findViewById(R.id.button_adopt);
			// ############

			// ### BUTTON ###
			editDialogButtonAdopt.setEnabled(AppUtils.hasRecords(this, "SELECT * FROM " + (rowType == 2 ? "Project" : "Activity WHERE _id != -1") + " LIMIT 0, 1"));
			editDialogButtonAdopt.setOnClickListener(new AdoptClickListener(this, rowType));
			// ##############
		}
		// ### SET LAYOUT ###
		editDialogBuilder.setView(editDialogView);
		// ##################

		// ### BUTTONS ###
		editDialogBuilder.setNegativeButton(R.string.button_cancel, new ButtonClickListener(6));
		// Both buttons start with ButtonClickListener(6); the positive one is replaced after show.
		editDialogBuilder.setPositiveButton(R.string.button_ok, new ButtonClickListener(6));
		// ###############

		// ### DIALOG ###
		final AppDialog editDialog = editDialogBuilder.create();
		if (editDialog.getWindow() != null) {
			// The keyboard opens with the dialog, since nameField already has focus.
			editDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
		}
		editDialog.show();
		// ##############

		// ### BUTTON EVENTS ###
		// Attached after show(). EntrySaveListener receives the dialog, the unedited value and
		// rate, and the id, so the save can compare against the originals.
		editDialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new EntrySaveListener(this, rowType, rowMode, value, rate, editDialog, id));
		// #####################
	}

	/**
	 * Stores a picked client (1), project (2) or activity (3) in "prefs". Picking a client also
	 * pulls the project and activity of that client's latest Data row by start; picking a project
	 * pulls the project's latest activity. Pause rows (activity -1) are skipped, and so are
	 * archived clients and projects unless showArchived is set. Any other dataType stores nothing,
	 * but apply still runs.
	 */
	public final void saveSelection(Integer dataType, String prefId, String prefText, String prefProjectRate) {
		// ### SHARED PREFERENCES EDITOR ###
		prefs = getSharedPreferences("prefs", MODE_PRIVATE);
		prefsEditor = prefs.edit();
		// #################################

		// ### STORE TEXT IN PREFERENCES ###
		switch (dataType) {
			case 1:
				prefsEditor.putString("client_id", prefId);
				prefsEditor.putString("client_text", prefText);
				// ### GET LAST USED PROJECT VALUES #####
				String prefProjectId = AppUtils.querySingleString(this, "SELECT a.project FROM Data a JOIN Client b ON (a.client = b._id) JOIN Project c ON (a.project = c._id) WHERE a.client = '" + prefId + "' " + (!showArchived ? "AND b.archive IS NOT 1 AND c.archive IS NOT 1 " : "") + "ORDER BY a.start DESC LIMIT 0, 1");
				// Name and rate are looked up by the project id found above, so they follow
				// whatever that query returned.
				String prefProjectText = AppUtils.querySingleString(this, "SELECT project FROM Project WHERE _id = '" + prefProjectId + "' LIMIT 0, 1");
				String clientProjectRate = AppUtils.querySingleString(this, "SELECT rate FROM Project WHERE _id = '" + prefProjectId + "' LIMIT 0, 1");
				// ######################################
				// ### GET LAST USED ACTIVITY VALUES ####
				String prefActivityId = AppUtils.querySingleString(this, "SELECT a.activity FROM Data a JOIN Client b ON (a.client = b._id) JOIN Project c ON (a.project = c._id) WHERE a.client = '" + prefId + "' AND a.activity != -1 " + (!showArchived ? "AND b.archive IS NOT 1 AND c.archive IS NOT 1 " : "") + "ORDER BY a.start DESC LIMIT 0, 1");
				String prefActivityText = AppUtils.querySingleString(this, "SELECT activity FROM Activity WHERE _id = '" + prefActivityId + "' LIMIT 0, 1");
				// ######################################
				// ### PREFERENCES PROJECT VALUES ###
				prefsEditor.putString("project_id", prefProjectId);
				prefsEditor.putString("project_text", prefProjectText);
				// Here project_rate comes from the Project table; in case 2 it comes from the
				// prefProjectRate argument instead.
				prefsEditor.putString("project_rate", clientProjectRate);
				// ##################################
				// ### PREFERENCES ACTIVITY VALUES ##
				prefsEditor.putString("activity_id", prefActivityId);
				prefsEditor.putString("activity_text", prefActivityText);
				// ##################################
				break;
			// prefProjectRate is used only in this case.
			case 2:
				prefsEditor.putString("project_id", prefId);
				prefsEditor.putString("project_text", prefText);
				prefsEditor.putString("project_rate", prefProjectRate);
				// ### GET LAST USED ACTIVITY VALUES ####
				String projectActivityId = AppUtils.querySingleString(this, "SELECT a.activity FROM Data a JOIN Client b ON (a.client = b._id) JOIN Project c ON (a.project = c._id) WHERE a.project = '" + prefId + "' AND a.activity != -1 " + (!showArchived ? "AND b.archive IS NOT 1 AND c.archive IS NOT 1 " : "") + "ORDER BY a.start DESC LIMIT 0, 1");
				String projectActivityText = AppUtils.querySingleString(this, "SELECT activity FROM Activity WHERE _id = '" + projectActivityId + "' LIMIT 0, 1");
				// ######################################
				// ### PREFERENCES ACTIVITY VALUES ##
				prefsEditor.putString("activity_id", projectActivityId);
				prefsEditor.putString("activity_text", projectActivityText);
				// ##################################
				break;
			case 3:
				// Only the activity changes; the client and project preferences stay as they were.
				prefsEditor.putString("activity_id", prefId);
				prefsEditor.putString("activity_text", prefText);
				break;
		}
		// #################################

		// ### SAVE PREFERENCES ###
		prefsEditor.apply();
		// ########################
	}
	// ##################
}
