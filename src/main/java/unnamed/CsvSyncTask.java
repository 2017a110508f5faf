/*
 * Runs one of eight jobs for the Protocol screen, chosen by mode. Mode 1 reads a
 * semicolon-separated CSV file and detects its date and time formats. Mode 2 imports those lines
 * into the Client, Project, Activity, Tag and Data tables, and mode 3 posts import progress. Mode
 * 4 counts the filtered entries and mode 6 loads one page of them with per-day header rows, while
 * any value outside 0–7 sums their durations and turnover. Modes 0, 5 and 7 change views, so they
 * have to run on the UI thread, and they only show what the other modes left in the shared
 * Protocol fields. Each background mode ends by handing a Protocol Runnable (countUpdater,
 * pageAppender, totalsUpdater, importFinisher or importChecker) to the UI thread or to a new
 * thread.
 */
package unnamed;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;
import android.view.View;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

import net.obdalin.timelog.Protocol;
import net.obdalin.timelog.activation.R;

public final class CsvSyncTask
implements Runnable {
    public final int mode;
    /**
     * All input and output of every mode goes through this activity's fields. For example,
     * csvLines is filled by mode 1 and read by mode 2, and sectionRows is filled by mode 6 and
     * consumed by mode 7.
     */
    public final Protocol protocol;

    /**
     * mode selects the branch in run(). Any value outside 0–7 loads the totals.
     */
    public CsvSyncTask(Protocol protocol, int mode) {
        this.mode = mode;
        this.protocol = protocol;
    }

    // Doubles single quotes so a value can be embedded in an SQL string literal
    private static String escapeSql(String value) {
        // For example, it's becomes it''s, which SQLite reads back as the original single quote
        // inside a '...' literal.
        return value.replace("'", "''");
    }

    /**
     * Field layout per line: 0 start, 1 end, 2 rate, 3 client, 4 project, 5 activity, 6 notes
     * (optional), 7 comma-separated tags (optional). Lines are handled in file order, and missing
     * clients, projects, activities and tags are created on the fly before each Data row is
     * inserted.
     */
    private final void importCsv() {
        ArrayList<String> csvLines = protocol.csvLines;
        // A stop that was requested before the import started ends it here, before the wait and
        // before the database is opened.
        if (protocol.stopped) {
            Protocol.postToUiThread(protocol, protocol.getString(R.string.toast_import_cancel));
            return;
        }
        try {
            // The thread waits two seconds before the database is opened; an interrupt is only
            // logged and the import goes on.
            Thread.sleep(2000L);
        }
        catch (InterruptedException interruptedException) {
            Log.v(null, interruptedException.toString());
        }
        SQLiteDatabase database = null;
        try {
            // Context.MODE_PRIVATE opens, or creates, the app-private database file used by every
            // mode.
            database = protocol.openOrCreateDatabase("MPS-TimeLog", Context.MODE_PRIVATE, null);
            // Every insert of the whole import, including new clients, projects, activities and
            // tags, belongs to this one transaction. It is committed only if
            // setTransactionSuccessful runs below; otherwise endTransaction rolls everything back.
            database.beginTransaction();
            // The progress maximum is the number of kept lines, matching the range of importLine
            // set in the loop.
            protocol.progressDialog.setMax(csvLines.size());
            // ImportProgressTask with mode 2 is handed to the UI thread once, before the first
            // line is processed.
            protocol.runOnUiThread(new ImportProgressTask(2, this));
            // Ids are reused while consecutive lines share client, project and activity
            String lastClient = "";
            String lastProject = "";
            String lastActivity = "";
            // The three ids start as null, so the first line always looks up or creates its
            // client, project and activity.
            String clientId = null;
            String projectId = null;
            String activityId = null;
            for (int n = 0; n < csvLines.size(); ++n) {
                // Once stopped is set, each remaining index still runs through the loop but does
                // nothing. The transaction is then never marked successful.
                if (protocol.stopped) continue;
                // importLine holds the index of the line being processed, so progress readers see
                // how far the loop is.
                protocol.importLine = n;
                if (csvLines.get(n) == null) continue;
                // String.split drops trailing empty strings. A line whose notes and tags are empty
                // therefore yields only 6 fields, which the length checks on fields 6 and 7
                // account for.
                String[] fields = csvLines.get(n).split(";");
                // The duplicate test runs only when entriesExist is set. A line is skipped when
                // entryExists returns true for its client, project and activity names and its
                // start and end text.
                if (protocol.entriesExist && protocol.entryExists(database, fields[3], fields[4], fields[5], fields[0], fields[1])) continue;
                boolean clientChanged;
                // clientChanged is true whenever the client name differs from the previous line.
                // It forces new project and activity lookups below, because the same project name
                // under another client matches a different row.
                if (!lastClient.equals(fields[3])) {
                    clientId = Protocol.querySingleString(database, "SELECT _id FROM Client WHERE client = '" + escapeSql(fields[3]) + "' LIMIT 0, 1");
                    lastClient = fields[3];
                    clientChanged = true;
                } else {
                    clientChanged = false;
                }
                if (clientId == null) {
                    database.execSQL("INSERT INTO Client (client) VALUES ('" + escapeSql(fields[3]) + "');");
                    clientId = Protocol.querySingleString(database, "SELECT _id FROM Client WHERE client = '" + escapeSql(fields[3]) + "' LIMIT 0, 1");
                }
                boolean projectChanged;
                // A project id is reused only when both the project name and the client are
                // unchanged from the previous line.
                if (lastProject.equals(fields[4]) && !clientChanged) {
                    projectChanged = false;
                } else {
                    // The project is matched by name and by the client id, so the same project
                    // name under two clients gives two rows.
                    projectId = Protocol.querySingleString(database, "SELECT _id FROM Project WHERE project = '" + escapeSql(fields[4]) + "' AND client = '" + clientId + "' LIMIT 0, 1");
                    lastProject = fields[4];
                    projectChanged = true;
                }
                if (projectId == null) {
                    // A new project takes its rate from field 2 of the first line that creates it.
                    // Later lines for the same project with other rates do not change the stored
                    // rate.
                    database.execSQL("INSERT INTO Project (project, client, rate) VALUES ('" + escapeSql(fields[4]) + "', '" + clientId + "', '" + escapeSql(fields[2]) + "');");
                    projectId = Protocol.querySingleString(database, "SELECT _id FROM Project WHERE project = '" + escapeSql(fields[4]) + "' AND client = '" + clientId + "' LIMIT 0, 1");
                }
                // The activity is looked up again when its name changes, or when the client or
                // project changed, since activities are matched per project and client.
                if (!lastActivity.equals(fields[5]) || clientChanged || projectChanged) {
                    // A pause is stored with the activity id -1
                    if (fields[5].toLowerCase(Locale.getDefault()).equals(protocol.getString(R.string.textview_pause).toLowerCase(Locale.getDefault()))) {
                        // The label is compared case-insensitively with the localized pause text.
                        // Because "-1" is not null, no Activity row is inserted for a pause.
                        activityId = "-1";
                    } else {
                        activityId = Protocol.querySingleString(database, "SELECT _id FROM Activity WHERE activity = '" + escapeSql(fields[5]) + "' AND project = '" + projectId + "' AND client = '" + clientId + "' LIMIT 0, 1");
                    }
                    lastActivity = fields[5];
                }
                if (activityId == null) {
                    // The new activity is bound to the current project and client ids, which the
                    // lookup directly after uses to find it again.
                    database.execSQL("INSERT INTO Activity (activity, project, client) VALUES ('" + escapeSql(fields[5]) + "', '" + projectId + "', '" + clientId + "');");
                    activityId = Protocol.querySingleString(database, "SELECT _id FROM Activity WHERE activity = '" + escapeSql(fields[5]) + "' AND project = '" + projectId + "' AND client = '" + clientId + "' LIMIT 0, 1");
                }
                // If any id is still null after its insert and re-query, the line is dropped
                // without a Data row.
                if (clientId == null || projectId == null || activityId == null) continue;
                StringBuilder tagIds;
                if (fields.length >= 8 && !fields[7].isEmpty()) {
                    // Tags are stored as their ids joined by ";"
                    tagIds = new StringBuilder();
                    // Names are trimmed and blank ones ignored. Each name is looked up in Tag or
                    // inserted there. For example, " a, ,b" keeps a and b, and if their ids are 3
                    // and 7 the stored value is "3;7".
                    for (String tagName : fields[7].split(",")) {
                        String tag = tagName.trim();
                        if (tag.isEmpty()) continue;
                        String tagId = Protocol.querySingleString(database, "SELECT _id FROM Tag WHERE tag = '" + escapeSql(tag) + "' LIMIT 0, 1");
                        if (tagId == null) {
                            database.execSQL("INSERT INTO Tag (tag) VALUES ('" + escapeSql(tag) + "');");
                            tagId = Protocol.querySingleString(database, "SELECT _id FROM Tag WHERE tag = '" + escapeSql(tag) + "' LIMIT 0, 1");
                        }
                        tagIds.append(tagId);
                        tagIds.append(";");
                    }
                    // This removes the separator after the last id. If every name was blank, the
                    // builder stays empty and the row stores an empty tags string.
                    if (tagIds.length() > 0) {
                        tagIds.deleteCharAt(tagIds.length() - 1);
                    }
                } else {
                    tagIds = null;
                }
                // Start and end are stored exactly as the text of fields 0 and 1; they are not
                // parsed with the detected formats here. Notes come from field 6, or are empty
                // when the line has fewer than 7 fields.
                StringBuilder insert = new StringBuilder()
                        .append("INSERT INTO Data (client, project, activity, start, end, notes, tags) VALUES ('")
                        .append(clientId).append("', '").append(projectId).append("', '").append(activityId)
                        .append("', '").append(escapeSql(fields[0])).append("', '").append(escapeSql(fields[1]))
                        .append("', '").append(fields.length >= 7 ? escapeSql(fields[6]) : "")
                        .append("', '");
                // A line without a tags field stores an empty string rather than NULL.
                String tags = tagIds != null ? tagIds.toString() : "";
                database.execSQL(insert.append(tags).append("');").toString());
            }
            // Setting importLine to the line count lets progress reach its maximum even when the
            // last lines were skipped.
            protocol.importLine = csvLines.size();
            // The commit happens only when the import was not stopped. After another two-second
            // wait, the success toast is posted before the transaction is marked successful; the
            // actual write happens at endTransaction below.
            if (!protocol.stopped) {
                try {
                    Thread.sleep(2000L);
                }
                catch (InterruptedException interruptedException) {
                    Log.v(null, interruptedException.toString());
                }
                Protocol.postToUiThread(protocol, protocol.getString(R.string.toast_csv_import_successful));
                database.setTransactionSuccessful();
            }
        }
        catch (Exception exception) {
            Log.v(null, exception.toString());
            Protocol.postToUiThread(protocol, protocol.getString(R.string.toast_csv_import_unsuccessful));
        }
        finally {
            // endTransaction commits when the transaction was marked successful and rolls back
            // otherwise, for example after an exception or a stop.
            database.endTransaction();
            database.close();
        }
        // importFinisher runs after a failed import too, unless the import was stopped.
        if (!protocol.stopped) {
            // importFinisher is handed to the UI thread as the final step of every import that was
            // not stopped.
            protocol.runOnUiThread(protocol.importFinisher);
        } else {
            Protocol.postToUiThread(protocol, protocol.getString(R.string.toast_import_cancel));
        }
    }

    /**
     * Loads the next page of up to 30 filtered entries, starting at listPosition, into sectionRows
     * as maps of display strings. A header row with that day's totals goes before the first entry
     * of each new day. The page is handed to mode 7 through pageAppender.
     */
    private final void loadRows() {
        ArrayList sectionRows = protocol.sectionRows;
        // Clearing first makes sectionRows hold only this page; mode 7 appends it to rows.
        sectionRows.clear();
        try {
            SQLiteDatabase database = protocol.openOrCreateDatabase("MPS-TimeLog", Context.MODE_PRIVATE, null);
            // The inner query takes 30 entries from offset listPosition, ordered by start. The
            // outer query sorts them again by start and then end in the same direction, so entries
            // with equal starts are ordered by their end. Turnover is empty for pauses (activity
            // -1) and 0 for rate 0. Otherwise it is hours times rate rounded to cents: 1.5 hours
            // at rate 40 gives 60, and 0.333 hours at rate 30 gives ROUND(999)/100 = 9.99. The
            // last column is 1 when the client or project is archived.
            Cursor cursor = database.rawQuery("SELECT * FROM (SELECT a._id, a.client, b.client, a.project, c.project, a.activity, d.activity, a.start AS start, " + protocol.startExpression + ", a.end AS end, " + protocol.endExpression + ", " + protocol.durationExpression + ", " + protocol.hoursExpression + ", c.rate, (CASE WHEN d._id != -1 AND c.rate > 0 THEN (ROUND(" + protocol.hoursExpression + " * c.rate * 100) / 100) WHEN d._id != -1 AND c.rate == 0 THEN 0 ELSE '' END), a.tags, a.notes, (CASE WHEN b.archive > 0 THEN 1 WHEN c.archive > 0 THEN 1 ELSE '0' END) FROM Data a JOIN Client b ON (a.client = b._id) JOIN Project c ON (a.project = c._id) JOIN Activity d ON (a.activity = d._id)" + protocol.filterSqlRounded + " ORDER BY start " + protocol.sortOrder + " LIMIT " + protocol.listPosition + ", 30) AS e ORDER BY e.start " + protocol.sortOrder + ", e.end " + protocol.sortOrder, null);
            if (cursor != null) {
                cursor.moveToFirst();
                // An empty result leaves the cursor off the first row, so isFirst is false and no
                // rows are built.
                if (cursor.isFirst()) {
                    do {
                        // After the activity is destroyed, the remaining rows are passed over
                        // while the cursor still runs to its end.
                        if (protocol.destroyed) continue;
                        HashMap<String, String> row = new HashMap<>();
                        row.put("_id", cursor.getString(0));
                        row.put("client_id", cursor.getString(1));
                        row.put("client", cursor.getString(2));
                        row.put("project_id", cursor.getString(3));
                        row.put("project", cursor.getString(4));
                        row.put("activity_id", cursor.getString(5));
                        // Pauses store activity -1 and get the localized pause label instead of an
                        // Activity name.
                        row.put("activity", cursor.getString(5).equals("-1") ? protocol.getString(R.string.textview_pause) : cursor.getString(6));
                        row.put("start", cursor.getString(7));
                        // firstStartTime and lastEndTime are overwritten for each row, so after
                        // the loop they hold the last row's values. The header query below reads
                        // firstStartTime.
                        protocol.firstStartTime = cursor.getLong(8);
                        row.put("start_rounded", String.valueOf(protocol.firstStartTime));
                        row.put("start_date", protocol.dateFormatter.format(protocol.firstStartTime));
                        row.put("start_time", protocol.timeFormatter.format(protocol.firstStartTime));
                        row.put("end", cursor.getString(9));
                        protocol.lastEndTime = cursor.getLong(10);
                        row.put("end_rounded", String.valueOf(protocol.lastEndTime));
                        // end_date stays empty when the entry ends on the day it started, so only
                        // entries that run past midnight show an end date.
                        row.put("end_date", !protocol.dateFormatter.format(protocol.lastEndTime).equals(protocol.dateFormatter.format(protocol.firstStartTime)) ? protocol.dateFormatter.format(protocol.lastEndTime) : "");
                        row.put("end_time", protocol.timeFormatter.format(protocol.lastEndTime));
                        row.put("duration", String.valueOf(cursor.getLong(11)));
                        // With ":" the duration column is formatted by formatDuration, and with
                        // "," the hours column is shown as a decimal. Any other setting leaves
                        // duration_text unset.
                        if (protocol.durationSetting.equals(":")) {
                            row.put("duration_text", AppUtils.formatDuration(cursor.getLong(11)));
                        } else if (protocol.durationSetting.equals(",")) {
                            row.put("duration_text", protocol.decimalFormatter.format(cursor.getFloat(12)));
                        }
                        row.put("rate", !cursor.getString(13).isEmpty() ? cursor.getString(13) : "");
                        row.put("rate_text", !cursor.getString(13).isEmpty() ? protocol.decimalFormatter.format(cursor.getFloat(13)) : "");
                        // The turnover column is an empty string for pauses, so both turnover keys
                        // are blank for them.
                        row.put("turnover", !cursor.getString(14).isEmpty() ? cursor.getString(14) : "");
                        row.put("turnover_text", !cursor.getString(14).isEmpty() ? protocol.decimalFormatter.format(cursor.getFloat(14)) : "");
                        row.put("tags", cursor.getString(15) != null ? cursor.getString(15) : "");
                        // The stored tag ids are turned into tag names by getFilterNames.
                        row.put("tags_text", cursor.getString(15) != null ? AppUtils.getFilterNames(protocol, "tag", "Tag", cursor.getString(15), 0) : "");
                        row.put("notes", cursor.getString(16));
                        row.put("archive", cursor.getString(17));
                        // A new day starts a section with the day's totals
                        if (!protocol.dayTitle.equals(protocol.dateFormatter.format(protocol.firstStartTime))) {
                            protocol.dayTitle = protocol.dateFormatter.format(protocol.firstStartTime);
                            // dayTitle persists across pages, so a day that continues onto
                            // the next page gets no second header.
                            HashMap<String, String> headerRow = new HashMap<>();
                            headerRow.put("date_title", protocol.dayTitle);
                            // The header sums the same column kind that the rows show: the
                            // duration expression for ":" and hours otherwise.
                            String durationColumn = protocol.durationSetting.equals(":") ? protocol.durationExpression : protocol.hoursExpression;
                            // The sums cover every filtered entry whose local start date equals
                            // this row's date, not only the loaded rows. Here column 1 is the net
                            // (non-pause) sum and column 2 the pause sum, the reverse of the
                            // totals query in run(). filterSqlPlain sits between WHERE and the
                            // date test. The turnover CASE yields 0 for rate-0 rows, pauses
                            // included.
                            Cursor headerCursor = database.rawQuery("SELECT SUM(" + durationColumn + "), SUM(CASE WHEN a.activity != -1 THEN " + durationColumn + " END), SUM(CASE WHEN a.activity == -1 THEN " + durationColumn + " END), SUM(CASE WHEN c.rate > 0 AND a.activity != -1 THEN ROUND(" + protocol.hoursExpression + " * c.rate * 100) / 100 WHEN c.rate == 0 THEN 0 ELSE null END) FROM Data a JOIN Client b ON (a.client = b._id) JOIN Project c ON (a.project = c._id) JOIN Activity d ON (a.activity = d._id)" + "WHERE " + protocol.filterSqlPlain + "(date((a.start / 1000), 'unixepoch', 'localtime') == date((" + protocol.firstStartTime + " / 1000), 'unixepoch', 'localtime'))", null);
                            headerCursor.moveToFirst();
                            if (protocol.durationSetting.equals(":")) {
                                headerRow.put("date_duration", AppUtils.formatDuration(headerCursor.getLong(0)));
                                // Pause and net parts are shown only when nonzero, each prefixed
                                // with its localized label.
                                headerRow.put("pause_duration", headerCursor.getLong(2) != 0L ? protocol.getString(R.string.textview_pause2) + AppUtils.formatDuration(headerCursor.getLong(2)) : "");
                                headerRow.put("netto_duration", headerCursor.getLong(1) != 0L ? protocol.getString(R.string.textview_net2) + AppUtils.formatDuration(headerCursor.getLong(1)) : "");
                            } else if (protocol.durationSetting.equals(",")) {
                                headerRow.put("date_duration", protocol.decimalFormatter.format(headerCursor.getFloat(0)));
                                headerRow.put("pause_duration", headerCursor.getFloat(2) != 0.0 ? protocol.getString(R.string.textview_pause2) + protocol.decimalFormatter.format(headerCursor.getFloat(2)) : "");
                                headerRow.put("netto_duration", headerCursor.getFloat(1) != 0.0 ? protocol.getString(R.string.textview_net2) + protocol.decimalFormatter.format(headerCursor.getFloat(1)) : "");
                            }
                            // The turnover sum is NULL when the day has no entry matched by the
                            // CASE, so getString gives null and the header shows nothing.
                            headerRow.put("date_turnover", headerCursor.getString(3) != null && !headerCursor.getString(3).isEmpty() ? protocol.decimalFormatter.format(headerCursor.getFloat(3)) : "");
                            headerCursor.close();
                            sectionRows.add(headerRow);
                        }
                        // A header, when one was added, is placed in the list before the first
                        // entry of its day.
                        sectionRows.add(row);
                        // listPosition counts entries only, not headers. It is the offset of the
                        // next page and is compared with totalCount in mode 7.
                        ++protocol.listPosition;
                    } while (cursor.moveToNext());
                }
            }
            if (cursor != null) {
                cursor.close();
            }
            database.close();
        }
        catch (Exception exception) {
            Log.v(null, exception.toString());
        }
        // reloadPending and pageAppender run even when the query failed.
        protocol.reloadPending = true;
        // pageAppender is posted to the UI thread after every load attempt.
        protocol.runOnUiThread(protocol.pageAppender);
    }

    @Override
    public final void run() {
        // Modes 0, 5 and 7 change views directly. The other modes open the database, read files or
        // sleep, and run on a background thread before handing a Runnable to the UI thread.
        switch (this.mode) {
            case 0: {
                // The progress bars give way to the loaded totals.
                protocol.durationTextView.setVisibility(View.VISIBLE);
                protocol.durationProgressBar.setVisibility(View.GONE);
                protocol.turnoverTextView.setVisibility(View.VISIBLE);
                protocol.turnoverProgressBar.setVisibility(View.GONE);
                protocol.pauseTextView.setVisibility(View.VISIBLE);
                protocol.pauseProgressBar.setVisibility(View.GONE);
                protocol.netTextView.setVisibility(View.VISIBLE);
                protocol.netProgressBar.setVisibility(View.GONE);
                if (protocol.durationSetting.equals(":")) {
                    // The values shown are those the default branch last stored in Protocol.
                    protocol.durationTextView.setText(AppUtils.formatDuration(protocol.totalDurationValue.longValue()));
                    protocol.pauseTextView.setText(AppUtils.formatDuration(protocol.totalPauseDuration.longValue()));
                    protocol.netTextView.setText(AppUtils.formatDuration(protocol.totalNetDuration.longValue()));
                } else if (protocol.durationSetting.equals(",")) {
                    protocol.durationTextView.setText(protocol.decimalFormatter.format(protocol.totalDurationHours));
                    protocol.pauseTextView.setText(protocol.decimalFormatter.format(protocol.totalPauseValue));
                    protocol.netTextView.setText(protocol.decimalFormatter.format(protocol.totalNetValue));
                }
                // totalTurnover is set only when the sum is not NULL. When it is null, the
                // turnover views are hidden.
                if (protocol.totalTurnover != null) {
                    protocol.turnoverLayout.setVisibility(View.VISIBLE);
                    protocol.turnoverView.setVisibility(View.VISIBLE);
                    protocol.turnoverTextView.setText(protocol.decimalFormatter.format(protocol.totalTurnover));
                } else {
                    protocol.turnoverLayout.setVisibility(View.GONE);
                    protocol.turnoverView.setVisibility(View.GONE);
                    protocol.turnoverTextView.setText("");
                }
                // The breakdown is only shown when both pause and net time are present
                if (protocol.totalPauseDuration <= 0L && !(protocol.totalPauseValue.floatValue() > 0.0) || protocol.totalNetDuration <= 0L && !(protocol.totalNetValue.floatValue() > 0.0)) {
                    protocol.forwardImageView.setVisibility(View.GONE);
                    protocol.footerLayout1.setVisibility(View.VISIBLE);
                    protocol.footerLayout2.setVisibility(View.GONE);
                } else {
                    protocol.forwardImageView.setVisibility(View.VISIBLE);
                }
                return;
            }
            case 1: {
                SimpleDateFormat[] timeFormats = protocol.timeFormats;
                SimpleDateFormat[] dateFormats = protocol.dateFormats;
                ArrayList<String> csvLines = protocol.csvLines;
                // An empty path ends mode 1 without any toast.
                if (!protocol.filePath.isEmpty()) {
                    try {
                        File file = new File(protocol.filePath);
                        // ProtocolDialogTask with mode 0 is handed to the UI thread, followed by a
                        // one-second wait before the file is read.
                        protocol.runOnUiThread(new ProtocolDialogTask(this, 0));
                        try {
                            Thread.sleep(1000L);
                        }
                        catch (InterruptedException interruptedException) {
                            Log.v(null, interruptedException.toString());
                        }
                        FileInputStream fileInputStream = new FileInputStream(file);
                        // The file is decoded with the CP1252 charset.
                        InputStreamReader inputStreamReader = new InputStreamReader(fileInputStream, "CP1252");
                        BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
                        // Lines and the skipped counter from an earlier read are cleared first.
                        csvLines.clear();
                        protocol.skippedLines = 0;
                        String line;
                        while ((line = bufferedReader.readLine()) != null) {
                            // Empty lines, header lines and lines without data are counted and skipped
                            if (!line.trim().isEmpty() && line.split(";").length != 0 && !line.split(";")[0].trim().replace("\"", "").equals(protocol.getString(R.string.textview_date)) && !line.startsWith(";;;;")) {
                                csvLines.add(line);
                                continue;
                            }
                            ++protocol.skippedLines;
                        }
                        bufferedReader.close();
                        inputStreamReader.close();
                        // When every line was skipped, the import stops at once with the
                        // unsuccessful toast.
                        if (!csvLines.isEmpty()) {
                            // Detect the date format; a second matching format makes it ambiguous
                            for (int i = 0; i < csvLines.size(); ++i) {
                                String[] fields = csvLines.get(i).split(";");
                                // A pair of indexes left from a previous ambiguous line is cleared
                                // before this line is tried.
                                if (protocol.secondDateFormatIndex > -1) {
                                    protocol.dateFormatIndex = -1;
                                    protocol.secondDateFormatIndex = -1;
                                }
                                // A format counts only when formatting the parsed date gives back
                                // the exact field text, so a lenient parse that reformats
                                // differently does not match. dateFormatIndex takes the first
                                // matching format and secondDateFormatIndex any later one. An ambiguous
                                // line resets both before the next line is tried. A line with no
                                // match keeps the indexes from the line before.
                                for (int j = 0; j < dateFormats.length; ++j) {
                                    try {
                                        Date date = dateFormats[j].parse(fields[0]);
                                        if (date != null && dateFormats[j].format(date).equals(fields[0])) {
                                            if (protocol.dateFormatIndex > -1) {
                                                protocol.secondDateFormatIndex = j;
                                            } else {
                                                protocol.dateFormatIndex = j;
                                            }
                                        }
                                    }
                                    catch (ParseException parseException) {
                                        // the value does not use this format
                                    }
                                }
                                // The search stops at the first line that leaves exactly one
                                // matching format. For example, a value whose day and month are
                                // both below 13 can match both a day-first and a month-first
                                // pattern, so later lines are tried.
                                if (protocol.dateFormatIndex > -1 && protocol.secondDateFormatIndex == -1) break;
                            }
                            // Unlike the date scan, only the first line with any match counts.
                            // Within that line the last matching time format wins.
                            protocol.timeFormatIndex = -1;
                            for (int i = 0; i < csvLines.size(); ++i) {
                                String[] fields = csvLines.get(i).split(";");
                                // A line with no time field, such as a stray text line, is passed
                                // over here; the row check reports it.
                                if (fields.length < 2) continue;
                                for (int j = 0; j < timeFormats.length; ++j) {
                                    try {
                                        Date date = timeFormats[j].parse(fields[1]);
                                        if (date != null && timeFormats[j].format(date).equals(fields[1])) {
                                            protocol.timeFormatIndex = j;
                                        }
                                    }
                                    catch (ParseException parseException) {
                                        // the value does not use this format
                                    }
                                }
                                if (protocol.timeFormatIndex > -1) break;
                            }
                            // If the date format stays ambiguous, ProtocolDialogTask with 1 runs on the
                            // UI thread instead of importChecker.
                            if (protocol.secondDateFormatIndex > -1) {
                                protocol.runOnUiThread(new ProtocolDialogTask(this, 1));
                                return;
                            }
                            // importChecker runs on a new background thread, not on this one.
                            new Thread(null, protocol.importChecker).start();
                            return;
                        }
                        // The unsuccessful toast is posted when the file held no data lines.
                        Protocol.postToUiThread(protocol, protocol.getString(R.string.toast_csv_import_unsuccessful));
                        return;
                    }
                    catch (IOException ioException) {
                        Log.v(null, ioException.toString());
                        Protocol.postToUiThread(protocol, protocol.getString(R.string.toast_csv_import_unsuccessful));
                    }
                }
                return;
            }
            case 2: {
                this.importCsv();
                return;
            }
            case 3: {
                // The progress loop posts ImportProgressTask with mode 3 through mainHandler every
                // 100 ms. It sleeps, so it must run on its own thread, and it ends only when
                // stopped is set.
                while (!protocol.stopped) {
                    protocol.mainHandler.post(new ImportProgressTask(3, this));
                    try {
                        Thread.sleep(100L);
                    }
                    catch (InterruptedException interruptedException) {
                        Log.v(null, interruptedException.toString());
                    }
                }
                return;
            }
            case 4: {
                SQLiteDatabase database = null;
                Cursor cursor = null;
                try {
                    database = protocol.openOrCreateDatabase("MPS-TimeLog", Context.MODE_PRIVATE, null);
                    // On error, totalCount keeps its previous value, and countUpdater still runs.
                    cursor = database.rawQuery("SELECT COUNT(a._id) FROM Data a JOIN Client b ON (a.client = b._id) JOIN Project c ON (a.project = c._id) JOIN Activity d ON (a.activity = d._id)" + protocol.filterSqlRounded, null);
                    cursor.moveToFirst();
                    // totalCount is the number of filtered entries; mode 7 compares listPosition
                    // against it to decide when paging ends.
                    protocol.totalCount = cursor.getInt(0);
                }
                catch (Exception exception) {
                    Log.v(null, exception.toString());
                }
                finally {
                    if (cursor != null) {
                        cursor.close();
                    }
                    if (database != null) {
                        database.close();
                    }
                }
                // countUpdater is handed to the UI thread whether or not the count succeeded.
                protocol.runOnUiThread(protocol.countUpdater);
                return;
            }
            case 5: {
                protocol.numberTextView.setVisibility(View.VISIBLE);
                protocol.numberProgressBar.setVisibility(View.GONE);
                // The count shown is the one mode 4 last stored.
                protocol.numberTextView.setText(String.valueOf(protocol.totalCount));
                return;
            }
            case 6: {
                this.loadRows();
                return;
            }
            case 7: {
                ArrayList sectionRows = protocol.sectionRows;
                // An empty rows list means the first page. The adapter is created once and maps
                // each key to the view id at the same position; both arrays have 17 entries.
                if (protocol.rows.isEmpty()) {
                    protocol.listAdapter = new ProtocolAdapter(protocol, protocol, protocol.rows, new String[]{"date_title", "date_duration", "date_turnover", "pause_duration", "netto_duration", "_id", "client", "project", "activity", "start_date", "start_time", "end_date", "end_time", "duration_text", "turnover_text", "tags_text", "notes"}, new int[]{R.id.textview_date_title, R.id.textview_date_duration, R.id.textview_date_turnover, R.id.textview_pause_duration, R.id.textview_netto_duration, R.id.textview_id, R.id.textview_client, R.id.textview_project, R.id.textview_activity, R.id.textview_startdate, R.id.textview_starttime, R.id.textview_enddate, R.id.textview_endtime, R.id.textview_duration, R.id.textview_turnover, R.id.textview_tags, R.id.textview_notes});
                    // Rows are loaded in pages of 30; the footer loads the next page
                    if (protocol.totalCount > 30) {
                        // The footer is added before setAdapter, which older ListView versions
                        // require for footers.
                        protocol.listView.addFooterView(protocol.footerView);
                    }
                    protocol.listView.setAdapter(protocol.listAdapter);
                    protocol.loadingProgressBar.setVisibility(View.GONE);
                    // With no entries, the empty text appears and export and delete are disabled
                    // and dimmed to alpha 96. The reset button appears only when a filter is
                    // active.
                    if (!sectionRows.isEmpty()) {
                        protocol.listView.setVisibility(View.VISIBLE);
                        protocol.emptyTextView.setVisibility(View.GONE);
                        protocol.resetButton.setVisibility(View.GONE);
                        if (protocol.optionsMenu != null) {
                            protocol.optionsMenu.findItem(R.id.item_export).setEnabled(true);
                            protocol.optionsMenu.findItem(R.id.item_export).getIcon().setAlpha(255);
                            protocol.optionsMenu.findItem(R.id.item_delete).setEnabled(true);
                            protocol.optionsMenu.findItem(R.id.item_delete).getIcon().setAlpha(255);
                        }
                    } else {
                        protocol.listView.setVisibility(View.GONE);
                        protocol.emptyTextView.setVisibility(View.VISIBLE);
                        if (!protocol.filterCondition.isEmpty()) {
                            protocol.resetButton.setVisibility(View.VISIBLE);
                        }
                        if (protocol.optionsMenu != null) {
                            protocol.optionsMenu.findItem(R.id.item_export).setEnabled(false);
                            protocol.optionsMenu.findItem(R.id.item_export).getIcon().setAlpha(96);
                            protocol.optionsMenu.findItem(R.id.item_delete).setEnabled(false);
                            protocol.optionsMenu.findItem(R.id.item_delete).getIcon().setAlpha(96);
                        }
                    }
                } else if (protocol.listPosition >= protocol.totalCount) {
                    protocol.listView.removeFooterView(protocol.footerView);
                    protocol.reloadPending = false;
                }
                if (!sectionRows.isEmpty()) {
                    // New rows go after the ones already shown, and the adapter is told to redraw.
                    protocol.rows.addAll(sectionRows);
                    protocol.listAdapter.notifyDataSetChanged();
                    // The saved scroll position from prefs is restored only while just the first
                    // page (up to 30 entries) is loaded.
                    if (protocol.listPosition <= 30) {
                        protocol.listView.setSelectionFromTop(protocol.prefs.getInt("protocol_index", 0), protocol.prefs.getInt("protocol_top", 0));
                    }
                }
                return;
            }
            default: {
                SQLiteDatabase database = null;
                Cursor cursor = null;
                try {
                    database = protocol.openOrCreateDatabase("MPS-TimeLog", Context.MODE_PRIVATE, null);
                    String durationColumn = protocol.durationSetting.equals(":") ? protocol.durationExpression : protocol.hoursExpression;
                    // Column order: 0 all durations, 1 pause, 2 net (non-pause), 3 turnover, which
                    // is the reverse of the net and pause order in the day-header query.
                    cursor = database.rawQuery("SELECT SUM(" + durationColumn + "), SUM(CASE WHEN a.activity == -1 THEN " + durationColumn + " END), SUM(CASE WHEN a.activity != -1 THEN " + durationColumn + " END), SUM(CASE WHEN c.rate > 0 AND a.activity != -1 THEN (ROUND(" + protocol.hoursExpression + " * c.rate * 100) / 100) WHEN c.rate == 0 THEN 0 ELSE null END) FROM Data a JOIN Client b ON (a.client = b._id) JOIN Project c ON (a.project = c._id) JOIN Activity d ON (a.activity = d._id)" + protocol.filterSqlRounded, null);
                    cursor.moveToFirst();
                    if (protocol.durationSetting.equals(":")) {
                        // A NULL sum, as when no entry matches the filter, leaves the previous
                        // total unchanged instead of setting it to zero.
                        if (!cursor.isNull(0)) {
                            protocol.totalDurationValue = cursor.getLong(0);
                        }
                        if (!cursor.isNull(1)) {
                            protocol.totalPauseDuration = cursor.getLong(1);
                        }
                        if (!cursor.isNull(2)) {
                            protocol.totalNetDuration = cursor.getLong(2);
                        }
                    } else if (protocol.durationSetting.equals(",")) {
                        if (!cursor.isNull(0)) {
                            protocol.totalDurationHours = cursor.getFloat(0);
                        }
                        if (!cursor.isNull(1)) {
                            protocol.totalPauseValue = cursor.getFloat(1);
                        }
                        if (!cursor.isNull(2)) {
                            protocol.totalNetValue = cursor.getFloat(2);
                        }
                    }
                    if (!cursor.isNull(3)) {
                        protocol.totalTurnover = cursor.getFloat(3);
                    }
                }
                catch (Exception exception) {
                    Log.v(null, exception.toString());
                }
                finally {
                    if (cursor != null) {
                        cursor.close();
                    }
                    if (database != null) {
                        database.close();
                    }
                }
                // totalsUpdater is handed to the UI thread even after a failed query, so the last
                // stored totals are shown.
                protocol.runOnUiThread(protocol.totalsUpdater);
                return;
            }
        }
    }
}
