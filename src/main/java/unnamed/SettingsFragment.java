/*
 * Builds the settings screen from R.xml.settings and connects each preference to a handler; it
 * also backs up the database file, resets the stored selection and asks for confirmation before a
 * restore. onCreatePreferences needs preferenceHost, which the base onCreate sets. It inflates the
 * tree, installs it as the current screen, and then loads the "prefs" file and the default
 * preferences file. List preferences show their current entry as summary and get a
 * ListChangeListener numbered 0 to 10. The other actions go to a PreferenceActionHandler, given
 * either a code or the preference itself. backupDatabase and resetPreferences go through
 * requireActivity, so the fragment must be attached.
 */
package unnamed;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.XmlResourceParser;
import android.widget.CheckBox;
import android.widget.Toast;

import androidx.core.content.FileProvider;
import androidx.preference.CheckBoxPreference;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceGroup;
import androidx.preference.PreferenceScreen;

import net.obdalin.timelog.activation.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.channels.FileChannel;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

public class SettingsFragment extends BasePreferenceFragment {

    /**
     * Holds the editor from the last resetPreferences call.
     */
    public SharedPreferences.Editor editor;

    /**
     * Chooses the dark or light warning icon for the restore dialog; set in onCreatePreferences.
     */
    public boolean darkTheme;

    /**
     * The app's own "prefs" file, which holds the start, client, project and activity values that
     * resetPreferences clears and the PDF title shown here.
     */
    public SharedPreferences prefs;

    /**
     * The file named after the package with "_preferences" appended, which is the file the
     * AndroidX preference framework uses by default.
     */
    public SharedPreferences defaultPrefs;

    /**
     * When set and checked, makes backupDatabase offer the new backup file for sharing; while
     * null, no sharing is offered.
     */
    public CheckBox shareCheckBox;

    /**
     * A null rootKey shows the whole settings tree; otherwise only the nested PreferenceScreen
     * with that key is shown.
     */
    @Override
    public final void onCreatePreferences(String rootKey) {

        PreferenceHost preferenceManager = preferenceHost;

        if (preferenceManager != null) {

            Context context = getContext();

            // While noCommit is true, values written during inflation collect in the host's editor
            // instead of being saved one at a time. They are applied once after inflation, and
            // then the flag is cleared.
            preferenceManager.noCommit = true;

            PreferenceXmlInflater inflater = new PreferenceXmlInflater(context, preferenceManager);

            XmlResourceParser parser = context.getResources().getXml(R.xml.settings);

            PreferenceGroup root;

            try {

                root = inflater.inflate(parser);

            } finally {

                // Closed in finally, so the parser is released even when inflation throws.
                parser.close();
            }

            PreferenceScreen screen = (PreferenceScreen) root;

            screen.onAttachedToHierarchy(preferenceManager);

            // Write pending changes made during inflation
            SharedPreferences.Editor pendingEditor = preferenceManager.editor;

            if (pendingEditor != null) {

                pendingEditor.apply();
            }

            preferenceManager.noCommit = false;

            Preference target = screen;

            if (rootKey != null) {

                target = screen.findPreference(rootKey);

                // A key that is missing, or that names a preference that is not a screen, goes to
                // Errors.fail. The method then returns before any screen is installed or any
                // listener is set.
                if (!(target instanceof PreferenceScreen)) {

                    Errors.fail("Preference object with key " + rootKey + " is not a PreferenceScreen");

                    return;
                }
            }

            PreferenceScreen targetScreen = (PreferenceScreen) target;

            PreferenceGroup preferenceScreen = preferenceManager.preferenceScreen;

            // Only a different screen causes a swap, and the old one gets onDetached() before it is
            // replaced.
            if (targetScreen != preferenceScreen) {

                if (preferenceScreen != null) {

                    preferenceScreen.onDetached();
                }

                preferenceManager.preferenceScreen = targetScreen;

                hasPreferences = true;

                // Message 1 is queued only if the fragment is already initialized, and the
                // hasMessages check stops repeated swaps from queuing it twice.
                if (initialized) {

                    if (!handler.hasMessages(1)) {

                        handler.obtainMessage(1).sendToTarget();
                    }
                }
            }

            // Get preferences
            prefs = requireActivity().getSharedPreferences("prefs", Context.MODE_PRIVATE);

            Context activity = requireActivity();

            defaultPrefs = activity.getSharedPreferences(activity.getPackageName() + "_preferences", Context.MODE_PRIVATE);

            // Check for the dark theme
            darkTheme = AppUtils.applyTheme(requireActivity());

            Preference preference;

            ListPreference listPreference;
            // theme
            listPreference = (ListPreference) findPreference("theme");

            if (listPreference != null) {

                // Each list shows its selected entry as summary. Theme and button colour get
                // PreferenceActionHandler codes 0 and 2, while language passes the preference
                // object instead of a code.
                listPreference.setSummary(listPreference.getEntry());

                listPreference.onChangeListener = new PreferenceActionHandler(this, 0);
            }

            // button_color
            listPreference = (ListPreference) findPreference("button_color");

            if (listPreference != null) {

                listPreference.setSummary(listPreference.getEntry());

                listPreference.onChangeListener = new PreferenceActionHandler(this, 2);
            }

            // language
            listPreference = (ListPreference) findPreference("language");

            if (listPreference != null) {

                listPreference.setSummary(listPreference.getEntry());

                listPreference.onChangeListener = new PreferenceActionHandler(this, listPreference);
            }

            // short_rec
            listPreference = (ListPreference) findPreference("short_rec");

            if (listPreference != null) {

                listPreference.setSummary(listPreference.getEntry());

                // ListChangeListener receives the preference and an index, 0 to 10 in the order
                // used here, one index for each list setting.
                listPreference.onChangeListener = new ListChangeListener(listPreference, 0);
            }

            // correction
            listPreference = (ListPreference) findPreference("correction");

            if (listPreference != null) {

                listPreference.setSummary(listPreference.getEntry());

                listPreference.onChangeListener = new ListChangeListener(listPreference, 1);
            }

            // showarchive
            CheckBoxPreference checkBoxPreference = (CheckBoxPreference) findPreference("showarchive");

            if (checkBoxPreference != null) {

                // The archive checkbox gets separate handlers for the click (code 3) and for the
                // value change (code 4).
                checkBoxPreference.onClickListener = new PreferenceActionHandler(this, 3);

                checkBoxPreference.onChangeListener = new PreferenceActionHandler(this, 4);
            }

            // Calculate the year and day
            int year = Calendar.getInstance().get(Calendar.YEAR);

            Calendar calendar = Calendar.getInstance();

            // 31 December of the current year.
            calendar.set(year, Calendar.DECEMBER, 31);

            // date
            listPreference = (ListPreference) findPreference("date");

            if (listPreference != null) {

                for (int i = 0; i < listPreference.entries.length; i++) {

                    // Replaces "#1" with the current year and "#2" with the short weekday name of
                    // 31 December of that year, in the default locale. The entries array is
                    // changed in place before the summary is read from it.
                    listPreference.entries[i] = ((String) listPreference.entries[i]).replaceAll("#1", String.valueOf(year)).replaceAll("#2", new SimpleDateFormat("E", Locale.getDefault()).format(calendar.getTime()));
                }

                listPreference.setSummary(listPreference.getEntry());

                listPreference.onChangeListener = new ListChangeListener(listPreference, 2);
            }

            // dateseparator
            listPreference = (ListPreference) findPreference("dateseparator");

            if (listPreference != null) {

                listPreference.setSummary(listPreference.getEntry());

                listPreference.onChangeListener = new ListChangeListener(listPreference, 3);
            }

            // duration
            listPreference = (ListPreference) findPreference("duration");

            if (listPreference != null) {

                listPreference.setSummary(listPreference.getEntry());

                listPreference.onChangeListener = new ListChangeListener(listPreference, 4);
            }

            // time
            listPreference = (ListPreference) findPreference("time");

            if (listPreference != null) {

                listPreference.setSummary(listPreference.getEntry());

                listPreference.onChangeListener = new ListChangeListener(listPreference, 5);
            }

            // dotcomma
            listPreference = (ListPreference) findPreference("dotcomma");

            if (listPreference != null) {

                listPreference.setSummary(listPreference.getEntry());

                listPreference.onChangeListener = new ListChangeListener(listPreference, 6);
            }

            // firstday
            listPreference = (ListPreference) findPreference("firstday");

            if (listPreference != null) {

                listPreference.setSummary(listPreference.getEntry());

                listPreference.onChangeListener = new ListChangeListener(listPreference, 7);
            }

            // date_export
            listPreference = (ListPreference) findPreference("date_export");

            if (listPreference != null) {

                for (int i = 0; i < listPreference.entries.length; i++) {

                    // In the export date entries, only the year placeholder is filled in.
                    listPreference.entries[i] = ((String) listPreference.entries[i]).replaceAll("#1", String.valueOf(year));
                }

                listPreference.setSummary(listPreference.getEntry());

                listPreference.onChangeListener = new ListChangeListener(listPreference, 8);
            }

            // sort_export
            listPreference = (ListPreference) findPreference("sort_export");

            if (listPreference != null) {

                listPreference.setSummary(listPreference.getEntry());

                listPreference.onChangeListener = new ListChangeListener(listPreference, 9);
            }

            // pdfformat
            listPreference = (ListPreference) findPreference("pdfformat");

            if (listPreference != null) {

                listPreference.setSummary(listPreference.getEntry());

                listPreference.onChangeListener = new ListChangeListener(listPreference, 10);
            }

            // pdftitle.
            preference = findPreference("pdftitle");

            if (preference != null) {

                // Reads the stored title from prefs, with R.string.export_title as the fallback
                // passed to the helper. A non-empty title is then shown in quotes.
                String pdfTitle = AppUtils.getStringPref(requireActivity(), prefs, "pdftitle", R.string.export_title);

                // When the title is empty set the default text
                if (!pdfTitle.isEmpty())

                    pdfTitle = "\"" + pdfTitle + "\"";

                else

                    pdfTitle = getString(R.string.export_empty);

                preference.setSummary(pdfTitle);

                // Given the preference object rather than a numeric code.
                preference.onClickListener = new PreferenceActionHandler(this, preference);
            }

            // backup
            preference = findPreference("backup");

            if (preference != null) {

                // Backup, restore and reset are click actions with codes 5, 6 and 1.
                preference.onClickListener = new PreferenceActionHandler(this, 5);
            }

            // restore
            preference = findPreference("restore");

            if (preference != null) {

                preference.onClickListener = new PreferenceActionHandler(this, 6);
            }

            // reset
            preference = findPreference("reset");

            if (preference != null) {

                preference.onClickListener = new PreferenceActionHandler(this, 1);
            }

        } else {

            // A null preferenceHost means the base onCreate has not run yet.
            throw new RuntimeException("This should be called after super.onCreate.");
        }
    }

    /**
     * Copies the database file named MPS-TimeLog into dir as filename plus ".backup", replacing
     * any file with that name. transferTo copies from offset 0 up to the source size read at the
     * time of the call. Both streams and channels are closed before the optional share and the
     * toast.
     */
    public final void backupDatabase(File dir, String filename) {

        FileChannel inChannel = null;

        FileChannel outChannel = null;

        FileInputStream input;

        FileOutputStream output;

        try {

            input = new FileInputStream(requireActivity().getDatabasePath("MPS-TimeLog").toString());

            inChannel = input.getChannel();

            output = new FileOutputStream(dir.getPath() + '/' + filename + ".backup");

            outChannel = output.getChannel();

            inChannel.transferTo(0, inChannel.size(), outChannel);

            input.close();

            inChannel.close();

            output.close();

            outChannel.close();

            // Share the backup file if requested
            if (shareCheckBox != null && shareCheckBox.isChecked()) {

                File file = new File(dir.getPath(), filename.concat(".backup"));

                // The file is looked up again, and the share chooser opens only if it exists.
                if (file.exists()) {

                    Intent intent = new Intent(Intent.ACTION_SEND);

                    // FileProvider builds the URI with the package name plus ".fileprovider" as
                    // its authority, which must match a provider declared by the app. The grant
                    // flag below gives the receiving app read access.
                    intent.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(requireActivity(), requireActivity().getPackageName() + ".fileprovider", file));

                    // Grant read access to the shared file
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

                    // The generic type lets any app that accepts a stream appear in the chooser.
                    intent.setType("*/*");

                    startActivity(Intent.createChooser(intent, getString(R.string.chooser_send_backup)));
                }
            }

            // The success toast appears only if every step above, the share included, finished
            // without an exception.
            Toast.makeText(requireActivity(), R.string.toast_backup_successful, Toast.LENGTH_LONG).show();

        } catch (Exception err) {

            // Any exception ends up here, whether it comes from the copy or from building the
            // share, and shows the failure toast.
            Toast.makeText(requireActivity(), R.string.toast_backup_unsuccessful, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Clears the stored start and the project and activity text and ids in prefs; the client text
     * and id are cleared only when resetClient is true. apply() saves without waiting for the
     * write. The activity's result is then set to RESULT_OK with a "reset" extra.
     */
    public final void resetPreferences(boolean resetClient) {

        editor = prefs.edit();

        editor.putString("start", "");

        if (resetClient) editor.putString("client_text", "");

        editor.putString("project_text", "");

        editor.putString("activity_text", "");

        if (resetClient) editor.putString("client_id", "");

        editor.putString("project_id", "");

        editor.putString("activity_id", "");

        editor.apply();

        // Report the reset to the calling activity
        Intent intent = new Intent();
        intent.putExtra("reset", "");
        requireActivity().setResult(Activity.RESULT_OK, intent);
    }

    /**
     * Only RESULT_OK leads anywhere. A restore confirmation is shown, and Yes passes the request
     * code and returned data to DialogActionListener with action 1, while No dismisses with
     * DismissListener 2.
     */
    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {

        if (resultCode == Activity.RESULT_OK) {

            // Build the dialog
            AlertBuilder builder = new AlertBuilder(requireActivity());

            int icon = R.drawable.ic_action_warning_light;

            if (darkTheme)

                icon = R.drawable.ic_action_warning_dark;

            ((AlertParams) builder.params).iconId = icon;

            builder.setTitle(R.string.dialog_restore);

            builder.setMessage(R.string.message_restore);

            builder.setNegativeButton(R.string.button_no, new DismissListener(2));

            builder.setPositiveButton(R.string.button_yes, new DialogActionListener(this, requestCode, data, 1));

            builder.show();
        }
    }

    @Override
    public final void onConfigurationChanged(Configuration newConfig) {

        // Set setting language to override system language
        AppUtils.applyLanguage(requireActivity());

        superCalled = true;
    }
}
