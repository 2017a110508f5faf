/*
 * Runs one of several unrelated jobs, chosen by kind, and casts payload and target to the types
 * that job needs. Kind 5 validates the CSV lines held by a Protocol. Each row is rewritten in
 * place to a normalized semicolon string or to null, and error messages collect in a StringBuilder
 * kept in payload. If any errors were found, they go to a dialog task on the UI thread. Otherwise
 * the database is checked for entries that already exist, and the protocol's importWriter is
 * started on a new thread. The other kinds update popup state, set a lifecycle token, unregister
 * callbacks, stop an activity by reflection, apply a typeface or dispatch a payload.
 */
package unnamed;

import android.app.Application;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Typeface;
import android.util.Log;
import android.view.View;

import java.lang.ref.WeakReference;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import net.obdalin.timelog.Protocol;
import net.obdalin.timelog.activation.R;

public final class TaskRunnable
  implements Runnable
{
  /**
   * Values 0 to 6 each have their own branch in run, and any other value falls through to the
   * default dispatch.
   */
  public final int kind;
  /**
   * Not final because kind 5 replaces it with the StringBuilder that collects error lines.
   */
  public Object payload;
  public final Object target;
  
  /**
   * Fixes kind 5 and leaves payload null until run creates the error buffer.
   */
  public TaskRunnable(Protocol protocol)
  {
    kind = 5;
    target = protocol;
  }
  
  public TaskRunnable(Object target, Object payload, int kind)
  {
    this.kind = kind;
    this.target = target;
    this.payload = payload;
  }
  
  /**
   * Stores the same fields as the three-argument constructor but takes payload and target in the
   * opposite order; the boolean is not stored.
   */
  public TaskRunnable(Object payload, Object target, int kind, boolean marker)
  {
    this.kind = kind;
    this.payload = payload;
    this.target = target;
  }
  
  @Override
  public final void run()
  {
    switch (kind)
    {
    case 0: 
    {
      PopupRequest request = (PopupRequest)payload;
      PopupHost host = (PopupHost)target;
      MenuModel menu = host.menu;
      if (menu != null)
      {
        MenuModelCallback callback = menu.callback;
        if (callback != null) {
          callback.onModeChanged(menu);
        }
      }
      View anchorView = (View)host.anchorView;
      // With no window token the anchor view is not attached to a window, so the request is
      // neither shown nor kept as pending.
      if ((anchorView != null) && (anchorView.getWindowToken() != null))
      {
        if (!request.isReady())
        {
          if (request.anchor != null)
          {
            request.showAt(0, 0, false, false);
            host.pendingRequest = request;
          }
        }
        else
        {
          host.pendingRequest = request;
        }
      }
      // Cleared whatever the outcome above.
      host.openTask = null;
      return;
    }
    case 1: 
      ((ActivityLifecycleTracker)payload).token = target;
      return;
    case 2: 
      ((Application)payload).unregisterActivityLifecycleCallbacks((ActivityLifecycleTracker)target);
      return;
    case 3: 
    {
      try
      {
        // Uses the stop method that takes a reason string when it was found, and otherwise the one
        // without a reason.
        Method stopWithReason = ActivityRecreator.stopWithReasonMethod;
        if (stopWithReason != null) {
          stopWithReason.invoke(payload, target, Boolean.FALSE, "AppCompat recreation");
        } else {
          ActivityRecreator.stopMethod.invoke(payload, target, Boolean.FALSE);
        }
      }
      catch (RuntimeException e)
      {
        // Only failures raised by the framework while stopping are passed on
        if ((e.getClass() == RuntimeException.class) && (e.getMessage() != null) && (e.getMessage().startsWith("Unable to stop"))) {
          throw e;
        }
      }
      catch (Throwable e)
      {
        // Any other failure is logged and swallowed, so the recreation continues.
        Log.e("ActivityRecreator", "Exception while invoking performStopActivity", e);
      }
      return;
    }
    case 4: 
    {
      // The weak reference may already be cleared, and the typeface is applied only while the
      // target is still active.
      TypefaceTarget typefaceTarget = (TypefaceTarget)((WeakReference)payload).get();
      if (typefaceTarget != null)
      {
        Typeface typeface = (Typeface)target;
        if (typefaceTarget.active)
        {
          typefaceTarget.view.setTypeface(typeface);
          typefaceTarget.typeface = typeface;
        }
      }
      return;
    }
    case 5: 
    {
      // Validates the imported CSV rows and stores them in the database
      Calendar start = Calendar.getInstance();
      // Both calendars are reused for every row; a valid row overwrites year through seconds, and
      // the milliseconds are cleared below.
      Calendar end = Calendar.getInstance();
      // A fresh buffer, so each run starts with no error text.
      payload = new StringBuilder();
      Protocol protocol = (Protocol)target;
      ArrayList<String> rows = protocol.csvLines;
      // The progress maximum is the number of rows, and importLine reports the row currently being
      // processed.
      protocol.progressDialog.setMax(rows.size());
      protocol.runOnUiThread(new ProtocolDialogTask(this, 0));
      int errorCount = 0;
      // Setting protocol.stopped ends the loop before the next row.
      for (int row = 0; (row < rows.size()) && (!protocol.stopped); row++)
      {
        protocol.importLine = row;
        try
        {
          // The -1 limit keeps trailing empty fields, so "a;b;;" splits into four columns instead
          // of two, which the column count check relies on.
          String[] columns = rows.get(row).split(";", -1);
          StringBuilder entry = new StringBuilder();
          // Only rows with 11 to 13 columns are accepted.
          if ((columns.length < 11) || (columns.length > 13))
          {
            // Error lines use protocol.skippedLines + row as their row number.
            errorCount++;
            ((StringBuilder)payload).append(protocol.skippedLines + row).append(protocol.getString(R.string.error_column)).append("\n");
          }
          else
          {
            Date startDate = Protocol.parseDate(protocol, columns[0]);
            Date endDate = Protocol.parseDate(protocol, columns[2]);
            // Dates and times are both checked, so one row can report both errors.
            boolean invalid;
            if ((startDate != null) && (endDate != null))
            {
              invalid = false;
            }
            else
            {
              errorCount++;
              ((StringBuilder)payload).append(protocol.skippedLines + row).append(protocol.getString(R.string.error_date)).append("\n");
              invalid = true;
            }
            Date startTime = Protocol.parseTime(protocol, columns[1]);
            Date endTime = Protocol.parseTime(protocol, columns[3]);
            if ((startTime == null) || (endTime == null))
            {
              errorCount++;
              ((StringBuilder)payload).append(protocol.skippedLines + row).append(protocol.getString(R.string.error_time)).append("\n");
              invalid = true;
            }
            if (!invalid)
            {
              if ((startDate != null) && (startTime != null)) {
                // Date.getYear counts from 1900, so 1900 is added back; seconds are set to zero.
                start.set(startDate.getYear() + 1900, startDate.getMonth(), startDate.getDate(), startTime.getHours(), startTime.getMinutes(), 0);
              }
              if ((endDate != null) && (endTime != null)) {
                end.set(endDate.getYear() + 1900, endDate.getMonth(), endDate.getDate(), endTime.getHours(), endTime.getMinutes(), 0);
              }
              // clear the milliseconds
              start.set(Calendar.MILLISECOND, 0);
              end.set(Calendar.MILLISECOND, 0);
              // A start equal to the end is accepted as a zero-length entry.
              if (start.compareTo(end) <= 0)
              {
                // The entry begins with the start and end times in epoch milliseconds.
                entry.append(start.getTimeInMillis());
                entry.append(";");
                entry.append(end.getTimeInMillis());
                entry.append(";");
              }
              else
              {
                errorCount++;
                ((StringBuilder)payload).append(protocol.skippedLines + row).append(protocol.getString(R.string.error_end)).append("\n");
                invalid = true;
              }
            }
            String rate = columns[6].trim();
            // Drop thousands separators and turn a decimal comma into a point
            if ((rate.length() >= 3) && (rate.contains(","))) {
              // For example, "1.234,50" becomes "1234" plus ".50", giving "1234.50", and "12,5"
              // becomes "1" plus "2.5", giving "12.5"; the comma is replaced only when it falls
              // within the last three characters.
              rate = rate.substring(0, rate.length() - 3).replace(".", "") + rate.substring(rate.length() - 3).replace(",", ".");
            }
            try
            {
              // Parsing only validates the value; the text itself is what gets stored.
              Double.parseDouble(rate);
              entry.append(rate);
              entry.append(";");
            }
            catch (Exception e)
            {
              if ((!rate.isEmpty()) && (!rate.equals("-"))) {
                ((StringBuilder)payload).append(protocol.skippedLines + row).append(protocol.getString(R.string.error_rate)).append("\n");
              } else {
                // An empty rate or "-" stores an empty field.
                entry.append(";");
              }
            }
            for (int column = 8; column < columns.length; column++)
            {
              // Removes double quotes, backslashes, single quotes and percent signs after
              // trimming.
              String value = columns[column].trim().replaceAll("[\"\\\\'%]", "");
              if (value.isEmpty())
              {
                // Columns 8 to 10 (client, project, activity) are required, and an empty one makes
                // the row invalid.
                if ((column == 8) || (column == 9) || (column == 10))
                {
                  errorCount++;
                  invalid = true;
                }
                if (column == 8) {
                  ((StringBuilder)payload).append(protocol.skippedLines + row).append(protocol.getString(R.string.error_client)).append("\n");
                }
                if (column == 9) {
                  ((StringBuilder)payload).append(protocol.skippedLines + row).append(protocol.getString(R.string.error_project)).append("\n");
                }
                if (column == 10) {
                  ((StringBuilder)payload).append(protocol.skippedLines + row).append(protocol.getString(R.string.error_activity)).append("\n");
                }
              }
              else if (column == 8)
              {
                entry.append(value);
                entry.append(";");
              }
              else if (column == 9)
              {
                entry.append(value);
                entry.append(";");
              }
              else if (column == 10)
              {
                entry.append(value);
                entry.append(";");
              }
              else if (column == 11)
              {
                // Column 11 has no trailing separator, and column 12 is prefixed with one, giving
                // start;end;rate;client;project;activity;col11;col12.
                entry.append(value);
              }
              else
              {
                entry.append(";");
                entry.append(value);
              }
            }
            if (!invalid) {
              rows.set(row, entry.toString());
            } else {
              // Invalid rows become null, and the database check below skips them.
              rows.set(row, null);
            }
          }
          // Stop listing errors after twenty faulty rows
          if (errorCount >= 20)
          {
            ((StringBuilder)payload).append(protocol.getString(R.string.error_etc)).append("\n");
            break;
          }
        }
        catch (Exception e)
        {
          // Any exception while parsing a row counts as one error for that row.
          errorCount++;
          ((StringBuilder)payload).append(protocol.skippedLines + row).append(protocol.getString(R.string.error_general)).append("\n");
          Log.e(null, e.toString());
        }
      }
      // Marks the whole list as processed, even after an early break.
      protocol.importLine = rows.size();
      if (!protocol.stopped)
      {
        try
        {
          Thread.sleep(2000L);
        }
        catch (InterruptedException e)
        {
          Log.v(null, e.toString());
        }
        // If there is any error text, nothing is written; the empty post is followed by the error
        // dialog task.
        if (((StringBuilder)payload).length() > 0)
        {
          Protocol.postToUiThread(protocol, "");
          protocol.runOnUiThread(new ProtocolDialogTask(this, 1));
        }
        else
        {
          SQLiteDatabase database = null;
          try
          {
            database = protocol.openOrCreateDatabase("MPS-TimeLog", Context.MODE_PRIVATE, null);
            // Reset first, so the loop leaves it true only if some row already exists; it stops at
            // the first match.
            protocol.entriesExist = false;
            for (int row = 0; row < rows.size(); row++) {
              if ((!protocol.stopped) && (rows.get(row) != null))
              {
                String[] columns = rows.get(row).split(";");
                // Indices follow the rebuilt entry: 0 and 1 are the start and end milliseconds,
                // and 3 to 5 are client, project and activity.
                protocol.entriesExist = protocol.entryExists(database, columns[3], columns[4], columns[5], columns[0], columns[1]);
                if (protocol.entriesExist) {
                  break;
                }
              }
            }
            // The writing itself runs on a new thread; this database handle is closed in finally
            // once the check is done.
            new Thread(null, protocol.importWriter).start();
          }
          catch (Exception e)
          {
            Log.v(null, e.toString());
            Protocol.postToUiThread(protocol, protocol.getString(R.string.toast_csv_import_unsuccessful));
          }
          finally
          {
            if (database != null) {
              database.close();
            }
          }
        }
      }
      else
      {
        // A cancelled import only shows the cancellation message.
        Protocol.postToUiThread(protocol, protocol.getString(R.string.toast_import_cancel));
      }
      return;
    }
    case 6: 
      ((TypefaceApplier)target).apply((Typeface)payload);
      return;
    default: 
      ((Dispatcher)((DispatcherHolder)target).dispatcher).dispatch(payload);
      return;
    }
  }
}
