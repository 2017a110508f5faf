/*
 * Carries out the preference screen's click and change actions, with kind, fixed at construction,
 * picking the branch in each callback. Clicks lead to a reset confirmation, a check before the
 * archive is shown, a backup dialog, the PDF title editor, or a restore that opens the file
 * browser on the backup folder. Changes restart the activity when the theme, button color or
 * language really differ from the stored value, or otherwise re-check whether the selected client
 * or project is archived. A non-empty "start" preference blocks reset, restore and the archive
 * check, and the archive branch then only shows a toast.
 */
package unnamed;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.Toast;

import androidx.preference.Preference;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import net.obdalin.timelog.Filemanager;
import net.obdalin.timelog.activation.R;

// Handles actions unique to the preferences fragment, i.e. backup and restore
// Also handles preference changes

public final class PreferenceActionHandler implements PreferenceClickListener, PreferenceChangeListener
{
	/**
	 * kind picks the branch in both callbacks. Clicks use 1, 3, 5 and 7, and any other value
	 * restores. Changes use 0, 2 and 7, and any other value checks the archive. Kind 7 is the
	 * preference given to the second constructor: a language change or the pdftitle click.
	 */
	public final int kind;
	public final SettingsFragment fragment;
	public final Preference preference;

	/**
	 * Leaves preference null; only the kind 7 click reads it, passing it on to the title listener.
	 */
	public PreferenceActionHandler(final SettingsFragment fragment, final int kind)
	{
		this.kind = kind;
		this.fragment = fragment;
		this.preference = null;
	}

	public PreferenceActionHandler(final SettingsFragment fragment, final Preference preference)
	{
		this.kind = 7;
		this.fragment = fragment;
		this.preference = preference;
	}

	@Override
	public boolean onPreferenceClick(final Preference preference)
	{
		switch(kind)
		{
			case 1:
			{
				// Reset is offered only while "start" is empty; otherwise a toast reports that it
				// is blocked.
				if(AppUtils.getStringPref(fragment.requireActivity(), fragment.prefs, "start", -1).isEmpty())
				{
					final AlertBuilder builder = new AlertBuilder(fragment.requireActivity());
					((AlertParams) builder.params).iconId = fragment.darkTheme ? R.drawable.ic_action_warning_dark : R.drawable.ic_action_warning_light;
					builder.setTitle(R.string.dialog_reset);
					builder.setMessage(R.string.message_reset);
					builder.setNegativeButton(R.string.button_no, new DismissListener(2));
					builder.setPositiveButton(R.string.button_yes, new ConfirmClickListener(2, fragment));
					builder.show();
				}

				else
					Toast.makeText(fragment.requireActivity(), R.string.toast_reset_blocked, Toast.LENGTH_LONG).show();

				return true;
			}

			case 3:
			{
				if(!AppUtils.getStringPref(fragment.requireActivity(), fragment.prefs, "start", -1).isEmpty())
					Toast.makeText(fragment.requireActivity(), R.string.toast_showarchive_blocked, Toast.LENGTH_LONG).show();

				// Returns false in both cases, unlike every other click branch, which returns
				// true.
				return false;
			}

			// Show the dialog for creating a backup
			case 5:
			{
				// A stored false under "permission" shows the permission dialog instead of the
				// backup dialog; a missing key counts as true.
				if(fragment.prefs.getBoolean("permission", true))
				{
					// Without mounted external storage only a toast is shown.
					if(Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
					{
						final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
						final SimpleDateFormat timeFormat = new SimpleDateFormat(AppUtils.getTimeFormat(fragment.requireActivity()), Locale.getDefault());
						final View dialogLayout = fragment.requireActivity().getLayoutInflater().inflate(R.layout.dialog_backup, null);
						final long currentTime = new Date().getTime();
						final EditText edittext = dialogLayout.findViewById(R.id.edittext_edit);
						// The default name is date, underscore, then time with colons turned into
						// dashes and dots and spaces dropped, e.g. "02:30 p.m." becomes "02-30pm".
						edittext.setText(dateFormat.format(currentTime) + "_" + timeFormat.format(currentTime).replaceAll(":", "-").replaceAll("\\.| ", ""));
						edittext.selectAll();
						edittext.setFocusableInTouchMode(true);
						edittext.requestFocus();
						edittext.addTextChangedListener(new NameTextWatcher(edittext, 2));
						fragment.shareCheckBox = dialogLayout.findViewById(R.id.checkbox_send);
						final AlertBuilder builder = new AlertBuilder(fragment.requireActivity());
						builder.setTitle(R.string.dialog_backup);
						builder.setView(dialogLayout);
						builder.setNegativeButton(R.string.button_cancel, new DismissListener(2));
						builder.setPositiveButton(R.string.button_ok, new DismissListener(2));
						final AppDialog saveDialog = builder.create();
						final Window window = saveDialog.getWindow();

						// getWindow can return null, so the keyboard is only requested when a
						// window exists.
						if(window != null)
							window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);

						saveDialog.show();
						// After show(), the positive button's click listener is set directly to
						// BackupConfirmListener, replacing the plain dismiss listener given to the
						// builder.
						saveDialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new BackupConfirmListener(fragment, edittext, saveDialog, 2));
					}

					else
						Toast.makeText(fragment.requireActivity(), R.string.toast_backup_nostorage, Toast.LENGTH_LONG).show();
				}

				else
					AppUtils.showPermissionDialog(fragment.requireActivity(), fragment.darkTheme);

				return true;
			}

			// Edit the PDF title, kept in "prefs" for the export
			case 7:
			{
				final EditText edittext = new EditText(fragment.requireActivity());
				// Starts from the title returned by getStringPref, selected in full so that typing
				// replaces it.
				edittext.setText(AppUtils.getStringPref(fragment.requireActivity(), fragment.prefs, "pdftitle", R.string.export_title));
				edittext.selectAll();
				final AlertBuilder builder = new AlertBuilder(fragment.requireActivity());
				builder.setTitle(R.string.dialog_pdftitle);
				builder.setView(edittext);
				builder.setNegativeButton(R.string.button_cancel, new DismissListener(2));
				// ConfirmClickListener receives both the preference and the field, so the OK press
				// has the typed title at hand.
				builder.setPositiveButton(R.string.button_ok, new ConfirmClickListener(1, fragment, preference, edittext));
				builder.show();
				return true;
			}

			// Restore the database from a backup file
			default:
			{
				if(fragment.prefs.getBoolean("permission", true))
				{
					if(Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
					{
						// As with reset, a restore is refused while "start" holds a value.
						if(!AppUtils.getStringPref(fragment.requireActivity(), fragment.prefs, "start", -1).isEmpty())
							Toast.makeText(fragment.requireActivity(), R.string.toast_restore_blocked, Toast.LENGTH_LONG).show();

						else
						{
							// Backups are looked for in MPS-TimeLog/Backup on external storage,
							// and the folder is created first if it is missing.
							final String path = Environment.getExternalStorageDirectory().getPath() + "/MPS-TimeLog";
							final File directory = new File(path + "/Backup");
							boolean fillList = true;

							// If mkdirs fails, fillList becomes false and nothing further happens,
							// with no message shown.
							if(!directory.exists())
								fillList = directory.mkdirs();

							if(fillList)
							{
								final Intent intent = new Intent(fragment.requireActivity(), Filemanager.class);
								intent.putExtra("file_path", path + "/Backup");
								// ".backup" is the only accepted extension passed to the file
								// browser.
								final ArrayList<String> extensions = new ArrayList<>();
								extensions.add(".backup");
								intent.putExtra("accepted_file_extensions", extensions);

								// With no host the call throws instead of starting; otherwise
								// request code 1 lets the fragment recognise the result of the
								// file pick.
								if(fragment.host == null)
									throw new IllegalStateException("Fragment " + fragment + " not attached to Activity");

								fragment.host.startActivityFromFragment(fragment, intent, 1);
							}
						}
					}

					else
						Toast.makeText(fragment.requireActivity(), R.string.toast_restore_nostorage, Toast.LENGTH_LONG).show();
				}

				else
					AppUtils.showPermissionDialog(fragment.requireActivity(), fragment.darkTheme);

				return true;
			}
		}
	}

	@Override
	public boolean onPreferenceChange(final Object newValue)
	{
		switch(kind)
		{
			case 0:
			{
				// Compares against the stored "theme"; an unchanged value returns true without a
				// restart.
				if(!newValue.equals(fragment.defaultPrefs.getString("theme", "")))
				{
					// Restart the activity to apply the new theme
					fragment.requireActivity().setResult(Activity.RESULT_OK);
					// The intent is read before finish so that the same screen can be started
					// again with it.
					final Intent intent = fragment.requireActivity().getIntent();
					fragment.requireActivity().finish();
					// Passing 0 and 0 suppresses the closing animation.
					fragment.requireActivity().overridePendingTransition(0, 0);
					fragment.startActivity(intent);
				}

				return true;
			}

			case 7:
			case 2:
			{
				// Kind 7 compares with "language" and kind 2 with "button_color"; the restart
				// below is the same as the theme restart.
				if(!newValue.equals(fragment.defaultPrefs.getString(kind == 7 ? "language" : "button_color", "")))
				{
					// Restart the activity to apply the new button color or language
					fragment.requireActivity().setResult(Activity.RESULT_OK);
					final Intent intent = fragment.requireActivity().getIntent();
					fragment.requireActivity().finish();
					fragment.requireActivity().overridePendingTransition(0, 0);
					fragment.startActivity(intent);
				}

				return true;
			}

			// Only allowed while no tracking is running; resets the selection if its client or project is archived
			default:
			{
				// While "start" is non-empty, the change is refused by returning false.
				if(AppUtils.getStringPref(fragment.requireActivity(), fragment.prefs, "start", -1).isEmpty())
				{
					// Each query reads the archive flag of the client or project whose id is
					// stored in prefs.
					final String archivedClient = AppUtils.querySingleString(fragment.requireActivity(), "SELECT archive FROM Client WHERE _id = '" + fragment.prefs.getString("client_id", "") + "' LIMIT 0, 1");
					final String archivedProject = AppUtils.querySingleString(fragment.requireActivity(), "SELECT archive FROM Project WHERE _id = '" + fragment.prefs.getString("project_id", "") + "' LIMIT 0, 1");

					// An archived client takes precedence and calls resetPreferences(true), after
					// which the project flag is ignored; only an archived project alone leads to
					// resetPreferences(false).
					if(archivedClient.equals("1"))
						fragment.resetPreferences(true);

					else if(archivedProject.equals("1"))
						fragment.resetPreferences(false);

					return true;
				}

				return false;
			}
		}
	}
}
