/*
 * Handles the positive button of two confirmation dialogs, picked by kind. Kind 0 deletes a
 * client, project, activity or tag (modes 1 to 4) from the app's SQLite database for the Select
 * screen. It then clears any saved selection that pointed at the deleted row, flags the list for
 * reload and refreshes it. Every other kind restores a backup by copying the file named in the
 * dialog result Intent over the app database, then reinitialises the database and resets
 * preferences.
 */
package unnamed;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import net.obdalin.timelog.Select;
import net.obdalin.timelog.activation.R;

public final class DialogActionListener implements DialogInterface.OnClickListener {
    /**
     * The Select activity for kind 0 or the SettingsFragment for other kinds; it is cast in
     * onClick without a check, so a mismatched pairing throws ClassCastException.
     */
    public final Object target;
    public final int mode;
    /**
     * For kind 0 the String id of the row to delete; for other kinds the Intent whose file_path
     * extra names the backup.
     */
    public final Object data;
    public final int kind;

    public DialogActionListener(Object target, int mode, Object data, int kind) {
        this.kind = kind;
        this.target = target;
        this.mode = mode;
        this.data = data;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        switch (kind) {
            case 0:
                Select selectActivity = (Select) target;
                String rowId = (String) data;
                SQLiteDatabase db = null;
                try {
                    db = selectActivity.openOrCreateDatabase("MPS-TimeLog", Context.MODE_PRIVATE, null);
                    // A fresh editor is taken on each click; its edits only reach storage through
                    // the apply call after the mode branches.
                    selectActivity.prefsEditor = selectActivity.prefs.edit();
                    if (mode == 1) {
                        // Deleting a client also removes its Data, Project and Activity rows, so
                        // no child rows keep a client id that no longer exists.
                        db.execSQL("DELETE FROM Data WHERE client=?;", new Object[]{rowId});
                        db.execSQL("DELETE FROM Client WHERE _id=?;", new Object[]{rowId});
                        db.execSQL("DELETE FROM Project WHERE client=?;", new Object[]{rowId});
                        db.execSQL("DELETE FROM Activity WHERE client=?;", new Object[]{rowId});

                        // If the deleted client is the one currently selected, the whole client,
                        // project and activity selection is blanked, since the project and
                        // activity belong to that client.
                        if (rowId.equals(selectActivity.prefs.getString("client_id", ""))) {
                            selectActivity.prefsEditor.putString("client_text", "");
                            selectActivity.prefsEditor.putString("client_id", "");
                            selectActivity.prefsEditor.putString("project_text", "");
                            selectActivity.prefsEditor.putString("project_id", "");
                            selectActivity.prefsEditor.putString("activity_text", "");
                            selectActivity.prefsEditor.putString("activity_id", "");
                        }

                        Toast.makeText(selectActivity, R.string.toast_client_deleted, Toast.LENGTH_LONG).show();
                    }
                    if (mode == 2) {
                        // rowArgs index 5 holds the client the project list is scoped to, so only
                        // the project with this id under that client is removed, along with its
                        // data and activities.
                        String clientRowId = selectActivity.rowArgs[5];

                        db.execSQL("DELETE FROM Data WHERE client=? AND project=?;", new Object[]{clientRowId, rowId});
                        db.execSQL("DELETE FROM Project WHERE client=? AND _id=?;", new Object[]{clientRowId, rowId});
                        db.execSQL("DELETE FROM Activity WHERE client=? AND project=?;", new Object[]{clientRowId, rowId});

                        // Clearing the selected project also clears the activity, which belongs to
                        // the project; the client selection stays.
                        if (rowId.equals(selectActivity.prefs.getString("project_id", ""))) {
                            selectActivity.prefsEditor.putString("project_text", "");
                            selectActivity.prefsEditor.putString("project_id", "");
                            selectActivity.prefsEditor.putString("activity_text", "");
                            selectActivity.prefsEditor.putString("activity_id", "");
                        }

                        Toast.makeText(selectActivity, R.string.toast_project_deleted, Toast.LENGTH_LONG).show();
                    }
                    if (mode == 3) {
                        String clientRowId = selectActivity.rowArgs[5];
                        // Index 6 holds the project id; activities are matched on client, project
                        // and their own id together.
                        String projectRowId = selectActivity.rowArgs[6];

                        db.execSQL("DELETE FROM Data WHERE client=? AND project=? AND activity=?;", new Object[]{clientRowId, projectRowId, rowId});
                        db.execSQL("DELETE FROM Activity WHERE client=? AND project=? AND _id=?;", new Object[]{clientRowId, projectRowId, rowId});

                        if (rowId.equals(selectActivity.prefs.getString("activity_id", ""))) {
                            selectActivity.prefsEditor.putString("activity_text", "");
                            selectActivity.prefsEditor.putString("activity_id", "");
                        }

                        Toast.makeText(selectActivity, R.string.toast_activity_deleted, Toast.LENGTH_LONG).show();
                    }
                    if (mode == 4) {
                        // Tags are deleted by id alone, and no selection preference is touched.
                        db.execSQL("DELETE FROM Tag WHERE _id=?;", new Object[]{rowId});

                        Toast.makeText(selectActivity, R.string.toast_tag_deleted, Toast.LENGTH_LONG).show();
                    }
                    // Set for every mode, even one outside 1 to 4 that deletes nothing.
                    selectActivity.prefsEditor.putBoolean("reload_list", true);
                    selectActivity.prefsEditor.apply();

                    // Drops the id from the checked set so the reloaded list does not show a
                    // deleted row as checked.
                    selectActivity.checkedIds.remove(rowId);
                } catch (Exception e) {
                    // Any failure, including one partway through the deletes, lands here;
                    // statements already executed stay applied because no transaction wraps them.
                    Log.v(null, e.toString());

                    Toast.makeText(selectActivity, R.string.toast_delete_unsuccessful, Toast.LENGTH_LONG).show();
                } finally {
                    // Closes the database on both paths, and only if opening it succeeded.
                    if (db != null) {
                        db.close();
                    }
                }

                // Runs after the database is closed, whether the delete succeeded or not.
                selectActivity.loadRows(false);
                break;
            default:
                SettingsFragment settingsFragment = (SettingsFragment) target;
                Intent dialogResultData = (Intent) data;

                // Only mode 1 with a file_path extra restores; any other mode or a missing extra
                // leaves the dialog without effect.
                if (mode == 1 && dialogResultData.hasExtra("file_path")) {
                    String filePath = dialogResultData.getStringExtra("file_path");
                    if (filePath == null) {
                        Toast.makeText(settingsFragment.requireContext(), R.string.toast_restored_unsuccessful, Toast.LENGTH_LONG).show();
                    } else {
                        File backupFile = new File(filePath);
                        FileInputStream is;
                        try {
                            is = new FileInputStream(backupFile.getPath());
                            // getDatabasePath gives the file location the app's database uses; the
                            // backup is written into its parent directory under the same name, and
                            // the directory is created when absent.
                            File dbFile = settingsFragment.requireContext().getDatabasePath("MPS-TimeLog");
                            String parent = dbFile.getParent();

                            if (parent != null) {
                                File parentDir = new File(parent);
                                if (parentDir.exists() || parentDir.mkdirs()) {
                                    // Copy the chosen backup over the app database
                                    String outFileName = parentDir.getPath() + "/" + "MPS-TimeLog";
                                    OutputStream out = new FileOutputStream(outFileName);

                                    byte[] buffer = new byte[1024];
                                    int length;
                                    // read returns -1 at end of file, which ends the loop; at up
                                    // to 1024 bytes per pass, a 2500-byte backup is copied in
                                    // passes of 1024, 1024 and 452.
                                    while ((length = is.read(buffer)) > 0) {
                                        out.write(buffer, 0, length);
                                    }

                                    out.flush();
                                    out.close();
                                    is.close();

                                    Toast.makeText(settingsFragment.requireContext(), R.string.toast_restored_successful, Toast.LENGTH_SHORT).show();
                                    // Runs only after the streams are closed, so initDatabase
                                    // opens the restored file; saved preferences and filter
                                    // preferences are reset afterwards.
                                    AppUtils.initDatabase(settingsFragment.requireActivity());

                                    settingsFragment.resetPreferences(true);

                                    AppUtils.clearFilterPrefs(settingsFragment.requireContext());
                                }
                            } else {
                                Toast.makeText(settingsFragment.requireContext(), R.string.toast_restored_unsuccessful, Toast.LENGTH_LONG).show();
                            }
                        } catch (IOException e) {
                            Toast.makeText(settingsFragment.requireContext(), R.string.toast_restored_unsuccessful, Toast.LENGTH_LONG).show();
                            Log.v(null, e.toString());
                        }
                    }
                }
                break;
        }
    }
}
