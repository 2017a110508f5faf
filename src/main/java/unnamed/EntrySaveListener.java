/*
 * Handles the save button of a dialog that adds or renames a client, project, activity or tag from
 * the Select activity. dialogType picks the table and interfaceType picks between inserting a row
 * and updating row dialogEdited. Each path trims and validates the name, rejects a
 * case-insensitive duplicate by setting an error on nameField, writes through AppUtils SQL helpers
 * using quote-escaped text, and then dismisses the dialog. Inserted clients, projects and
 * activities are then saved as the selection or returned as the activity result, depending on
 * rowArgs[1]. Edits update cached names in the "prefs" SharedPreferences, set reload_list and
 * reload the rows.
 */
package unnamed;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;

import net.obdalin.timelog.Select;
import net.obdalin.timelog.activation.R;

public final class EntrySaveListener implements View.OnClickListener {
    /**
     * The rate before editing; it is compared with the entered rate, which stays empty unless
     * dialogType is 2.
     */
    public final String dialogPreviousRate;
    /**
     * Dismissed after a successful write or an unchanged edit; when validation fails it stays open
     * so the name can be corrected.
     */
    public final AppDialog dialog;
    /**
     * The _id of the row being edited, used in WHERE clauses and compared with the selected ids in
     * prefs; escapeSql accepts null here.
     */
    public final String dialogEdited;
    public final String dialogPrevious;
    /**
     * 1 is client, 2 is project, 3 is activity and 4 is tag; any other value reaches the default
     * case and does nothing.
     */
    public final int dialogType;
    /**
     * 0 inserts a new row and 1 updates dialogEdited; for any other value, types 1 to 3 only check
     * that the name is not empty.
     */
    public final int interfaceType;
    /**
     * The host activity, which supplies the input fields, rowArgs, preferences and the context for
     * the SQL helpers.
     */
    public final Select select;

    public EntrySaveListener(Select select, int dialogType, int interfaceType, String dialogPrevious, String dialogPreviousRate, AppDialog dialog, String dialogEdited) {
        this.select = select;
        this.dialogType = dialogType;
        this.interfaceType = interfaceType;
        // dialogPrevious is compared with the trimmed name to detect an unchanged edit.
        this.dialogPrevious = dialogPrevious;
        this.dialogPreviousRate = dialogPreviousRate;
        this.dialog = dialog;
        this.dialogEdited = dialogEdited;
    }

    /**
     * Doubles single quotes so the value can sit inside a SQL string literal, for example it's
     * becomes it''s; null stays null.
     */
    private static String escapeSql(String value) {
        return value == null ? null : value.replace("'", "''");
    }

    @Override
    public final void onClick(View view) {
        // Trimmed, so a name of only spaces counts as empty and surrounding spaces are never
        // stored.
        String text = select.nameField.getText().toString().trim();
        String text2 = "";
        if (dialogType == 2) {
            // A comma becomes a dot, so a rate typed as 12,5 is stored as 12.5; the rate is not
            // trimmed.
            text2 = select.rateField.getText().toString().replace(",", ".");
        }

        // Edit mode and when nothing was changed...
        if (interfaceType == 1 && text.equals(dialogPrevious) && text2.equals(dialogPreviousRate)) {
            dialog.dismiss();
            return;
        }

        // Escape quotes for use inside SQL string literals
        String sqlText = text.replace("'", "''");
        String sqlText2 = text2.replace("'", "''");
        // Unlike text.replace, escapeSql passes null through, so this line does not throw when
        // dialogEdited is null.
        String sqlEdited = escapeSql(dialogEdited);

        // Fetched again on every save, so the edit branches read the currently selected ids.
        select.prefs = select.getSharedPreferences("prefs", Context.MODE_PRIVATE);
        switch (dialogType) {
            case 1:
                if (text.isEmpty()) {
                    select.nameField.setError(select.getString(R.string.toast_client_empty));
                    return;
                } else {
                    if (interfaceType == 0) {
                        // The first query finds any case-insensitive match; the second only
                        // decides whether the error names an archived entry or an active one.
                        if (AppUtils.hasRecords(select, "SELECT * FROM Client WHERE client = '" + sqlText + "' COLLATE NOCASE LIMIT 0, 1")) {
                            if (AppUtils.hasRecords(select, "SELECT * FROM Client WHERE client = '" + sqlText + "' COLLATE NOCASE AND archive = 1 LIMIT 0, 1")) {
                                select.nameField.setError(select.getString(R.string.toast_client_exists_archive));
                                return;
                            }

                            select.nameField.setError(select.getString(R.string.toast_client_exists));
                            return;
                        }

                        // The new _id is read back by name with a separate query, not taken from
                        // the insert itself.
                        AppUtils.execSqlSafely(select, "INSERT INTO Client (client) VALUES ('" + sqlText + "');");
                        dialog.dismiss();
                        String sqlId = AppUtils.querySingleString(select, "SELECT _id FROM Client WHERE client = '" + sqlText + "' LIMIT 0, 1");
                        // rowArgs[1] decides what happens to the new row: 1 stores it as the
                        // current selection, 2 returns id and name through setResult, and any
                        // other value leaves Select open. A non-numeric value makes parseInt
                        // throw.
                        if (Integer.parseInt(select.rowArgs[1]) == 1) {
                            select.saveSelection(dialogType, sqlId, text, "");
                            select.finish();
                            return;
                        } else if (Integer.parseInt(select.rowArgs[1]) == 2) {
                            select.setResult(Activity.RESULT_OK, new Intent().putExtra("row", new String[]{sqlId, text}));
                            select.finish();
                            return;
                        }
                    } else if (interfaceType == 1) {
                        // _id <> dialogEdited excludes the edited row itself, so changing only the
                        // letter case of its name, such as work to Work, passes this check.
                        if (AppUtils.hasRecords(select, "SELECT * FROM Client WHERE client = '" + sqlText + "' COLLATE NOCASE AND _id <> '" + sqlEdited + "' LIMIT 0, 1")) {
                            if (AppUtils.hasRecords(select, "SELECT * FROM Client WHERE client = '" + sqlText + "' COLLATE NOCASE AND archive = 1 LIMIT 0, 1")) {
                                select.nameField.setError(select.getString(R.string.toast_client_exists_archive));
                                return;
                            }

                            select.nameField.setError(select.getString(R.string.toast_client_exists));
                            return;
                        }

                        AppUtils.execSqlSafely(select, "UPDATE Client SET client = '" + sqlText + "' WHERE _id = '" + sqlEdited + "';");
                        dialog.dismiss();
                        select.prefsEditor = select.prefs.edit();
                        // Only when the renamed client is the currently selected one is its cached
                        // display text replaced.
                        if (dialogEdited.equals(select.prefs.getString("client_id", ""))) {
                            select.prefsEditor.putString("client_text", text);
                        }
                        select.prefsEditor.putBoolean("reload_list", true);
                        // apply writes in the background; the project, activity and tag edits use
                        // commit, which writes synchronously.
                        select.prefsEditor.apply();
                        // Reloads this screen's rows so the new name appears.
                        select.loadRows(true);
                    }
                }
                return;
            case 2:
                if (text.isEmpty()) {
                    select.nameField.setError(select.getString(R.string.toast_project_empty));
                    return;
                } else {
                    if (interfaceType == 0) {
                        // Project names are unique only within one client; rowArgs[5] is the
                        // client value stored with each project.
                        if (AppUtils.hasRecords(select, "SELECT * FROM Project WHERE project = '" + sqlText + "' COLLATE NOCASE AND client = '" + escapeSql(select.rowArgs[5]) + "' LIMIT 0, 1")) {
                            if (AppUtils.hasRecords(select, "SELECT * FROM Project WHERE project = '" + sqlText + "' COLLATE NOCASE AND client = '" + escapeSql(select.rowArgs[5]) + "' AND archive = 1 LIMIT 0, 1")) {
                                select.nameField.setError(select.getString(R.string.toast_project_exists_archive));
                                return;
                            }
                            select.nameField.setError(select.getString(R.string.toast_project_exists));
                            return;
                        }

                        // The rate is stored as the text entered, after the comma-to-dot change.
                        AppUtils.execSqlSafely(select, "INSERT INTO Project (project, client, rate) VALUES ('" + sqlText + "', '" + escapeSql(select.rowArgs[5]) + "', '" + sqlText2 + "');");
                        dialog.dismiss();
                        // The read-back also matches on client and rate, so it finds the row with
                        // exactly the values just written.
                        String sqlId = AppUtils.querySingleString(select, "SELECT _id FROM Project WHERE project = '" + sqlText + "' AND client = '" + escapeSql(select.rowArgs[5]) + "' AND rate = '" + sqlText2 + "' LIMIT 0, 1");
                        if (Integer.parseInt(select.rowArgs[1]) == 1) {
                            // Projects also pass their rate to saveSelection, and their result row
                            // carries three values instead of two.
                            select.saveSelection(dialogType, sqlId, text, text2);
                            select.finish();
                            return;
                        } else if (Integer.parseInt(select.rowArgs[1]) == 2) {
                            select.setResult(Activity.RESULT_OK, new Intent().putExtra("row", new String[]{sqlId, text, text2}));
                            select.finish();
                            return;
                        }
                    } else if (interfaceType == 1) {
                        if (AppUtils.hasRecords(select, "SELECT * FROM Project WHERE project = '" + sqlText + "' COLLATE NOCASE AND client = '" + escapeSql(select.rowArgs[5]) + "' AND _id <> '" + sqlEdited + "' LIMIT 0, 1")) {
                            if (AppUtils.hasRecords(select, "SELECT * FROM Project WHERE project = '" + sqlText + "' COLLATE NOCASE AND client = '" + escapeSql(select.rowArgs[5]) + "' AND archive = 1 LIMIT 0, 1")) {
                                select.nameField.setError(select.getString(R.string.toast_project_exists_archive));
                                return;
                            }
                            select.nameField.setError(select.getString(R.string.toast_project_exists));
                            return;
                        }

                        // An edit rewrites both the name and the rate of the project.
                        AppUtils.execSqlSafely(select, "UPDATE Project SET project = '" + sqlText + "', rate = '" + sqlText2 + "' WHERE _id = '" + sqlEdited + "';");
                        dialog.dismiss();
                        select.prefsEditor = select.prefs.edit();
                        // If this project is the selected one, both its cached name and its rate
                        // are refreshed.
                        if (dialogEdited.equals(select.prefs.getString("project_id", ""))) {
                            select.prefsEditor.putString("project_text", text);
                            select.prefsEditor.putString("project_rate", text2);
                        }
                        select.prefsEditor.putBoolean("reload_list", true);
                        select.prefsEditor.commit();
                        select.loadRows(true);
                    }
                }
                return;
            case 3:
                if (text.isEmpty()) {
                    select.nameField.setError(select.getString(R.string.toast_activity_empty));
                    return;
                } else {
                    if (interfaceType == 0) {
                        // Activity names are unique only within a project (rowArgs[6]), and
                        // activities have no separate message for archived duplicates.
                        if (AppUtils.hasRecords(select, "SELECT * FROM Activity WHERE activity = '" + sqlText + "' COLLATE NOCASE AND project = '" + escapeSql(select.rowArgs[6]) + "' LIMIT 0, 1")) {
                            select.nameField.setError(select.getString(R.string.toast_activity_exists));
                            return;
                        }
                        // Besides its project, each activity stores the client from rowArgs[5].
                        AppUtils.execSqlSafely(select, "INSERT INTO Activity (activity, project, client) VALUES ('" + sqlText + "', '" + escapeSql(select.rowArgs[6]) + "', '" + escapeSql(select.rowArgs[5]) + "');");
                        dialog.dismiss();
                        String sqlId = AppUtils.querySingleString(select, "SELECT _id FROM Activity WHERE activity = '" + sqlText + "' AND project = '" + escapeSql(select.rowArgs[6]) + "' LIMIT 0, 1");
                        if (Integer.parseInt(select.rowArgs[1]) == 1) {
                            select.saveSelection(dialogType, sqlId, text, "");
                            select.finish();
                            return;
                        } else if (Integer.parseInt(select.rowArgs[1]) == 2) {
                            select.setResult(Activity.RESULT_OK, new Intent().putExtra("row", new String[]{sqlId, text}));
                            select.finish();
                            return;
                        }
                    } else if (interfaceType == 1) {
                        if (AppUtils.hasRecords(select, "SELECT * FROM Activity WHERE activity = '" + sqlText + "' COLLATE NOCASE AND project = '" + escapeSql(select.rowArgs[6]) + "' AND _id <> '" + sqlEdited + "' LIMIT 0, 1")) {
                            select.nameField.setError(select.getString(R.string.toast_activity_exists));
                            return;
                        }
                        AppUtils.execSqlSafely(select, "UPDATE Activity SET activity = '" + sqlText + "' WHERE _id = '" + sqlEdited + "';");
                        dialog.dismiss();
                        select.prefsEditor = select.prefs.edit();
                        if (dialogEdited.equals(select.prefs.getString("activity_id", ""))) {
                            select.prefsEditor.putString("activity_text", text);
                        }
                        select.prefsEditor.putBoolean("reload_list", true);
                        select.prefsEditor.commit();
                        select.loadRows(true);
                    }
                }
                return;
            case 4:
                if (text.isEmpty()) {
                    select.nameField.setError(select.getString(R.string.toast_tag_empty));
                    return;
                } else {
                    if (interfaceType == 0) {
                        // Tag names are unique across the whole table, ignoring case.
                        if (AppUtils.hasRecords(select, "SELECT * FROM Tag WHERE tag = '" + sqlText + "' COLLATE NOCASE LIMIT 0, 1")) {
                            select.nameField.setError(select.getString(R.string.toast_tag_exists));
                            return;
                        }
                        AppUtils.execSqlSafely(select, "INSERT INTO Tag (tag) VALUES ('" + sqlText + "');");
                        dialog.dismiss();
                        // New tags are neither selected nor returned; the list is simply reloaded
                        // and the screen stays open.
                        select.loadRows(true);
                        return;
                    } else if (interfaceType == 1) {
                        if (AppUtils.hasRecords(select, "SELECT * FROM Tag WHERE tag = '" + sqlText + "' COLLATE NOCASE AND _id <> '" + sqlEdited + "' LIMIT 0, 1")) {
                            select.nameField.setError(select.getString(R.string.toast_tag_exists));
                            return;
                        }
                        AppUtils.execSqlSafely(select, "UPDATE Tag SET tag = '" + sqlText + "' WHERE _id = '" + sqlEdited + "';");
                        dialog.dismiss();
                        select.prefsEditor = select.prefs.edit();
                        // Tags have no cached text in prefs, so only reload_list is set.
                        select.prefsEditor.putBoolean("reload_list", true);
                        select.prefsEditor.commit();
                        select.loadRows(true);
                        return;
                    } else {
                        return;
                    }
                }
            default:
                return;
        }
    }
}
