/*
 * Runs the main screen of a time recorder: the user picks a client, project and activity, starts a
 * recording, may pause and continue it, and each finished span becomes a row in the Data table.
 * State is kept in two places that must agree: view tags (button tags hold the selected ids, tags
 * and notes, while the startView and endView tags hold epoch milliseconds) and the private "prefs"
 * store, whose "start" key is non-empty while a recording is open. onStop copies the selections
 * from the buttons into prefs, and onStart reads them back and rebuilds which buttons are enabled,
 * so both must use the same keys. updateState closes any open span through saveEntry and opens a
 * new one when running is true. The on-screen clock is driven by timerTick posted on handler and
 * anchored by timeOffset.
 */
package net.obdalin.timelog;

import android.Manifest;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.DatabaseUtils;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.Objects;
import java.util.UUID;

import net.obdalin.timelog.activation.R;
import unnamed.ActivityBase;
import unnamed.ApkInstallTask;
import unnamed.AlertParams;
import unnamed.AppDialog;
import unnamed.AppUtils;
import unnamed.AlertBuilder;
import unnamed.DialogClickListener;
import unnamed.DismissListener;
import unnamed.MainClickListener;
import unnamed.Notifier;
import unnamed.NewEntryClickListener;
import unnamed.NotificationBuilder;
import unnamed.SecurePreferences;
import unnamed.ShortRecDismissListener;
import unnamed.TimeSetListener;
import unnamed.TimerTick;

public class Main extends ActivityBase {
    /**
     * Zero, used as an immediate handler delay, as the PendingIntent request code and as an
     * ApkInstallTask argument.
     */
    public static final int DEFAULT_VALUE = 0;

    /**
     * The SystemClock.elapsedRealtime() reading that matches the current span's start, so
     * elapsedRealtime minus this value gives the elapsed milliseconds even if the wall clock
     * changes.
     */
    public long timeOffset;
    /**
     * Hour of day (0–23) and minute of the start time, filled by showTimePicker.
     */
    public int pickedHour;
    public int pickedMinute;
    /**
     * Wall-clock milliseconds of the first back press in the current exit window; 0 means there
     * has been none yet.
     */
    public long lastBackPress = 0;
    public boolean darkTheme;
    /**
     * running is cleared in onStop even while prefs still hold an open recording, and onStart sets
     * it again.
     */
    public boolean paused = false;
    public boolean running = false;
    /**
     * prefs holds recording state and selections; defaultPrefs holds user settings such as
     * "short_rec" and "checkupdate".
     */
    public SharedPreferences prefs;
    public SharedPreferences defaultPrefs;
    /**
     * One editor is shared by every method; each path commits its own puts, and any puts still
     * pending are flushed by whichever commit runs next.
     */
    public SharedPreferences.Editor prefsEditor;
    /**
     * Both formats are rebuilt in onStart from the app settings, so a changed format applies once
     * the screen is shown again.
     */
    public SimpleDateFormat dateFormat;
    public SimpleDateFormat timeFormat;
    /**
     * Folder under the external storage root that the file manager opens; it is created on demand
     * in several places.
     */
    public String storagePath;
    public Button clientButton;
    public Button projectButton;
    public Button activityButton;
    public Button startButton;
    public Button stopButton;
    public Button fromButton;
    public Button pauseButton;
    public Button continueButton;
    /**
     * The tags of these two buttons carry the tags id and notes text for the next entry; saveEntry
     * clears them after each insert.
     */
    public Button tagsButton;
    public Button notesButton;
    /**
     * startView and endView tags hold epoch milliseconds, as a Long or a String; null means no
     * span is shown.
     */
    public TextView dateView;
    public TextView startView;
    public TextView endView;
    public TextView statusText;
    public TextView hoursView;
    public TextView colonView;
    public TextView minutesView;
    /**
     * Kept so the hardware menu key in onKeyUp can open the overflow item.
     */
    public Menu menu;
    public Handler handler;
    public Toast exitToast;
    public AppDialog infoDialog;
    public SecurePreferences activationPrefs;
    public TimePickerDialog timePickerDialog;
    public Notifier notifier;
    /**
     * startCalendar is reused by showTimePicker to split the start milliseconds into hour and
     * minute.
     */
    public final Calendar startCalendar = Calendar.getInstance();
    public final Calendar endCalendar = Calendar.getInstance();
    /**
     * Created once so that handler.removeCallbacks, which matches by instance, can cancel the same
     * tick that was posted.
     */
    public final TimeSetListener timeSetListener = new TimeSetListener(this, 3);
    public final TimerTick timerTick = new TimerTick(7, this);

    /**
     * Rounds now down to the minute and restarts the tick when running. It then closes the span
     * held in prefs "start": spans longer than a minute are saved directly, and shorter ones
     * follow the "short_rec" setting. Finally it stores the new start, or "" when not running,
     * along with the pause flag, and commits. When pausing, tags and notes are stashed under the
     * *_pause keys; when restoreTagsNotes is true they are read back.
     */
    public final void updateState(boolean running, boolean paused, boolean restoreTagsNotes, int iconRes, String statusLabel) {
        long time = new Date().getTime();
        // Round down to the full minute
        long minuteStart = time - time % 60000;
        // Clears any pending tick so repeated calls never leave two ticks running.
        handler.removeCallbacks(timerTick);
        if (running) {
            // Anchors the clock at the rounded minute. If now is 42,500 ms past the minute,
            // timeOffset is elapsedRealtime minus 42,500, so the clock measures time since
            // minuteStart.
            timeOffset = minuteStart - time + SystemClock.elapsedRealtime();
            handler.postDelayed(timerTick, DEFAULT_VALUE);
        }
        this.running = running;
        hoursView.setVisibility(View.VISIBLE);
        minutesView.setVisibility(View.VISIBLE);
        colonView.setText(":");
        if (running) {
            dateView.setText(dateFormat.format(minuteStart));
            startView.setText(timeFormat.format(minuteStart));
            startView.setTag(minuteStart);
        }
        // The end shows the current minute; its tag is nulled so onStart will not reformat a stale
        // end time.
        endView.setText(timeFormat.format(minuteStart));
        endView.setTag(null);
        statusText.setCompoundDrawablesWithIntrinsicBounds(getDrawable(iconRes), null, null, null);
        statusText.setText(statusLabel);
        // The stash must be written before saveEntry below, because saveEntry clears the tags and
        // notes on the buttons.
        if (paused) {
            prefsEditor.putString("tags_id_pause", tagsButton.getTag().toString());
            prefsEditor.putString("notes_pause", notesButton.getTag().toString());
        }
        // At this point "start" still holds the previous span's start; it is overwritten only
        // further down.
        String startTime = prefs.getString("start", "");
        if (startTime != null && startTime.length() > 0) {
            long currentTime = new Date().getTime();
            currentTime -= currentTime % 60000;
            String stopTime = String.valueOf(currentTime);
            // Both values are minute-rounded, so the difference is a multiple of 60,000. A start
            // of 10:00 stopped at 10:01 gives 60,000, which counts as short; stopped at 10:02 it
            // gives 120,000 and is saved.
            if (Long.parseLong(stopTime) - Long.parseLong(startTime) > 60000) {
                saveEntry(startTime, String.valueOf(currentTime));
                Toast.makeText(this, getString(R.string.toast_new_successful), Toast.LENGTH_LONG).show();
            } else {
                // "ask" shows a dialog, "enter" saves anyway and "ignore" drops the span and
                // clears tags and notes. Any other value does nothing here, and the start is still
                // overwritten below.
                String shortRec = defaultPrefs.getString("short_rec", getString(R.string.default_short_rec));
                if (shortRec != null) {
                    if (shortRec.equals("ask")) {
                        final AlertBuilder builder = new AlertBuilder(this);
                        builder.setTitle(R.string.dialog_short_rec);
                        builder.setMessage(R.string.message_short_rec);
                        builder.setNegativeButton(R.string.button_no, new DialogClickListener(this, 3));
                        // show() returns at once, so the rest of this method runs before the user
                        // answers; the yes listener gets start and stop as captured values.
                        builder.setPositiveButton(R.string.button_yes, new NewEntryClickListener(this, startTime, stopTime));
                        builder.show().setOnDismissListener(new ShortRecDismissListener(this));
                    } else if (shortRec.equals("enter")) {
                        saveEntry(startTime, stopTime);
                        Toast.makeText(this, getString(R.string.toast_new_successful), Toast.LENGTH_LONG).show();
                    } else if (shortRec.equals("ignore")) {
                        tagsButton.setTag("");
                        notesButton.setTag("");
                        Toast.makeText(this, getString(R.string.toast_new_ignore), Toast.LENGTH_LONG).show();
                    }
                }
            }
        }
        // An empty string marks "no open recording"; onStart and onActivityResult test for it.
        prefsEditor.putString("start", running ? String.valueOf(minuteStart) : "");
        prefsEditor.putBoolean("pause", paused);
        // The editor's puts are not visible to prefs reads until commit, so this reads the stash
        // as it stood before this call.
        if (restoreTagsNotes) {
            tagsButton.setTag(prefs.getString("tags_id_pause", ""));
            notesButton.setTag(prefs.getString("notes_pause", ""));
        }
        // The stash is cleared whenever the new state is not paused; this put lands at commit,
        // after the restore above has already read it.
        if (!paused) {
            prefsEditor.putString("tags_id_pause", "");
            prefsEditor.putString("notes_pause", "");
        }
        // commit writes synchronously, so prefs reflect the new state as soon as this method
        // returns.
        prefsEditor.commit();
        this.paused = paused;
    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        if (requestCode == 1 || requestCode == 2 || (requestCode == 3 && AppUtils.getStringPref(this, prefs, "start", -1).isEmpty())) {
            if (resultCode == Activity.RESULT_OK) {
                resetFields();
                return;
            }
            return;
        }
        if (requestCode == 4) {
            String[] row = null;
            if (intent != null) {
                row = intent.getStringArrayExtra("row");
            }
            if (row == null) {
                row = new String[0];
            }
            // A missing or empty row leaves tags_id unchanged.
            if (row.length > 0) {
                prefsEditor.putString("tags_id", row[0]);
                prefsEditor.commit();
                return;
            }
            return;
        }
        // Only a successful return from settings goes past this point.
        if (requestCode != 5 || resultCode != Activity.RESULT_OK) {
            return;
        }
        if (intent == null) {
            recreate();
        } else if (intent.hasExtra("reset")) {
            resetFields();
        }
    }

    @Override
    public final void onConfigurationChanged(Configuration configuration) {
        AppUtils.applyLanguage(this);
        if (infoDialog != null && infoDialog.isShowing()) {
            infoDialog.dismiss();
            showInfoDialog();
        }
        if (timePickerDialog != null && timePickerDialog.isShowing()) {
            timePickerDialog.dismiss();
            showTimePicker();
        }
        super.onConfigurationChanged(configuration);
    }

    @Override
    public final void onCreate(Bundle bundle) {
        // Theme and language are applied before super.onCreate and setContentView so the inflated
        // layout uses them.
        darkTheme = AppUtils.applyTheme(this);
        AppUtils.applyLanguage(this);
        super.onCreate(bundle);
        setContentView(R.layout.main);
        PreferenceManager.setDefaultValues(this, R.xml.settings, false);
        prefs = getSharedPreferences("prefs", Context.MODE_PRIVATE);
        defaultPrefs = PreferenceManager.getDefaultSharedPreferences(this);
        prefsEditor = prefs.edit();
        activationPrefs = AppUtils.getEncryptedPrefs(this);
        // Generates a random install id once; later launches keep the stored value.
        if (Objects.requireNonNull(prefs.getString("id", "")).isEmpty()) {
            prefsEditor.putString("id", String.valueOf(UUID.randomUUID()));
            prefsEditor.commit();
        }
        AppUtils.initDatabase(this);
        // The request is asynchronous; the answer arrives in onRequestPermissionsResult with
        // request code 1.
        if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
        }
        // mkdirs can fail before the permission is granted; the folder is created again after a
        // grant and before the file manager opens.
        storagePath = Environment.getExternalStorageDirectory().getPath() + "/MPS-TimeLog";
        File file = new File(storagePath);
        if (!file.exists()) {
            file.mkdirs();
        }
        notifier = new Notifier(this);
        NotificationManager notificationManager = getSystemService(NotificationManager.class);
        if (notificationManager != null) {
            // The channel id and its visible name are both the app-name string, at low importance
            // and without a badge.
            NotificationChannel channel = new NotificationChannel(getString(R.string.activity_app_name), getString(R.string.activity_app_name), NotificationManager.IMPORTANCE_LOW);
            channel.setShowBadge(false);
            notificationManager.createNotificationChannel(channel);
        }
        if (defaultPrefs.getBoolean("checkupdate", false)) {
            AppUtils.activateOnline(this, "autocheck", null, false);
        }
        dateView = findViewById(R.id.textview_date);
        startView = findViewById(R.id.textview_start);
        endView = findViewById(R.id.textview_end);
        statusText = findViewById(R.id.textview_rec);
        hoursView = findViewById(R.id.textview_hours);
        colonView = findViewById(R.id.textview_colon);
        minutesView = findViewById(R.id.textview_minutes);
        // A Handler built without a looper binds to the calling thread's looper, here the main
        // thread, so the ticks run on the UI thread.
        handler = new Handler();
        hoursView.setText("00");
        colonView.setText(":");
        minutesView.setText("00");
        clientButton = findViewById(R.id.button_client);
        clientButton.setOnClickListener(new MainClickListener(this, 0));
        clientButton.requestFocus();
        projectButton = findViewById(R.id.button_project);
        projectButton.setOnClickListener(new MainClickListener(this, 7));
        activityButton = findViewById(R.id.button_activity);
        activityButton.setOnClickListener(new MainClickListener(this, 8));
        fromButton = findViewById(R.id.button_from);
        fromButton.setOnClickListener(new MainClickListener(this, 9));
        pauseButton = findViewById(R.id.button_pause);
        pauseButton.setOnClickListener(new MainClickListener(this, 10));
        continueButton = findViewById(R.id.button_continue);
        continueButton.setOnClickListener(new MainClickListener(this, 11));
        tagsButton = findViewById(R.id.button_tags);
        tagsButton.setOnClickListener(new MainClickListener(this, 12));
        notesButton = findViewById(R.id.button_notes);
        notesButton.setOnClickListener(new MainClickListener(this, 13));
        startButton = findViewById(R.id.button_start);
        startButton.setOnClickListener(new MainClickListener(this, 14));
        stopButton = findViewById(R.id.button_stop);
        stopButton.setOnClickListener(new MainClickListener(this, 1));
        Button protocolButton = findViewById(R.id.button_protocol);
        protocolButton.setOnClickListener(new MainClickListener(this, 6));
        // A null activation store is treated the same as "not activated".
        if (activationPrefs == null || !activationPrefs.getBoolean("activation_status", false)) {
            AppUtils.recreateMode = 1;
            AppUtils.addBuyProButton(this, R.id.linearlayout_main);
        }
        // resetFields below formats with dateFormat, so it must be set first.
        dateFormat = new SimpleDateFormat(AppUtils.getDateFormat(this), Locale.getDefault());
        AppUtils.saveProtocol(this, "");
        // Shows today's date with the start and end at 00:00.
        resetFields();
    }

    @Override
    public final boolean onCreateOptionsMenu(Menu menu) {
        this.menu = menu;
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    @Override
    public final void onDestroy() {
        // Removes the notification and shuts down the shared static Transfer state: it clears the
        // active flag, drops the thread reference and closes the server socket. A close failure is
        // ignored because the screen is ending.
        notifier.notificationManager.cancel(null, 1);
        Transfer.transferActive = false;
        if (Transfer.transferThread != null) {
            Transfer.transferThread = null;
        }
        try {
            if (Transfer.serverSocket != null) {
                Transfer.serverSocket.close();
            }
        } catch (IOException ignored) {
        }
        super.onDestroy();
    }

    @Override
    public final boolean onKeyDown(int keyCode, KeyEvent event) {
        // Exit needs two back presses within 3 seconds. First press at t=10,000: 10,000 <
        // 10,000−3,000 is false only if a prior press exists, so a toast shows and lastBackPress
        // becomes 10,000. A second press at 12,000 gives 10,000 < 9,000, which is false, so the
        // screen finishes; at 14,000 it gives 10,000 < 11,000, true, and the toast shows again. A
        // repeat count of 0 ignores a held key.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            if (lastBackPress < System.currentTimeMillis() - 3000) {
                exitToast = Toast.makeText(this, getString(R.string.toast_end), Toast.LENGTH_LONG);
                exitToast.show();
                lastBackPress = System.currentTimeMillis();
            } else {
                if (exitToast != null) {
                    exitToast.cancel();
                }
                finish();
            }
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public final boolean onKeyUp(int keyCode, KeyEvent event) {
        // The hardware menu key opens the overflow item; this needs menu to be set by
        // onCreateOptionsMenu.
        if (keyCode == KeyEvent.KEYCODE_MENU) {
            menu.performIdentifierAction(R.id.item_more, 0);
            return true;
        }
        return super.onKeyUp(keyCode, event);
    }

    @Override
    public final void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // An intent carrying "transferstart" that reaches the running instance opens the Transfer
        // screen.
        Bundle extras = intent.getExtras();
        if (extras != null && extras.getBoolean("transferstart")) {
            startActivity(new Intent(this, Transfer.class));
        }
    }

    @Override
    public final boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.item_more) {
            // Posting with zero delay runs the task after this callback returns.
            new Handler().postDelayed(new ApkInstallTask(DEFAULT_VALUE, this), DEFAULT_VALUE);
            return true;
        }
        if (item.getItemId() == R.id.item_settings) {
            startActivityForResult(new Intent(this, Settings.class), 5);
            return true;
        }
        if (item.getItemId() == R.id.item_filemanager) {
            // The "permission" flag defaults to true, so these actions are allowed until a denial
            // stores false.
            if (prefs.getBoolean("permission", true)) {
                File file = new File(storagePath);
                if (!file.exists()) {
                    file.mkdirs();
                }
                Intent intent = new Intent(this, Filemanager.class);
                intent.putExtra("file_path", storagePath);
                // The file manager is limited to these extensions and gets a "send" flag.
                ArrayList<String> extensions = new ArrayList<>();
                extensions.add(".csv");
                extensions.add(".htm");
                extensions.add(".html");
                extensions.add(".pdf");
                extensions.add(".backup");
                intent.putExtra("accepted_file_extensions", extensions);
                intent.putExtra("send", true);
                startActivity(intent);
            } else {
                AppUtils.showPermissionDialog(this, darkTheme);
            }
            return true;
        }
        if (item.getItemId() == R.id.item_transfer) {
            if (prefs.getBoolean("permission", true)) {
                startActivity(new Intent(this, Transfer.class));
            } else {
                AppUtils.showPermissionDialog(this, darkTheme);
            }
            return true;
        }
        if (item.getItemId() == R.id.item_info) {
            showInfoDialog();
            return true;
        }
        if (item.getItemId() == R.id.item_help) {
            Intent intent = new Intent(this, Help.class);
            intent.putExtra("site", "main");
            startActivity(intent);
        }
        // Every item is reported as handled, including unknown ones, so none falls through to
        // super.
        return true;
    }

    @Override
    public final void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // An empty grantResults, as happens when the request is cancelled, is ignored.
        if (requestCode == 1 && grantResults.length > 0) {
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                prefsEditor.putBoolean("permission", true);
                prefsEditor.commit();
                File file = new File(storagePath);
                if (!file.exists()) {
                    file.mkdirs();
                }
            } else if (grantResults[0] == PackageManager.PERMISSION_DENIED) {
                prefsEditor.putBoolean("permission", false);
                prefsEditor.commit();
                // The explanation dialog appears only when the system advises a rationale; it
                // cannot be cancelled, so the user must pick either repeat or OK.
                if (shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    final AlertBuilder builder = new AlertBuilder(this);
                    AlertParams params = (AlertParams) builder.params;
                    params.iconId = darkTheme ? R.drawable.ic_action_warning_dark : R.drawable.ic_action_warning_light;
                    builder.setTitle(R.string.dialog_permission);
                    builder.setMessage(R.string.message_permission);
                    params.cancelable = false;
                    DialogClickListener repeatListener = new DialogClickListener(this, 0);
                    params.negativeButtonText = params.context.getText(R.string.button_repeat);
                    params.negativeButtonListener = repeatListener;
                    builder.setPositiveButton(R.string.button_ok, new DismissListener(4));
                    builder.show();
                }
            }
        }
    }

    @Override
    public final void onResume() {
        super.onResume();
        // The flag is cleared before recreate so the new instance does not recreate again.
        if (AppUtils.recreateRequested) {
            AppUtils.recreateRequested = false;
            recreate();
        }
    }

    /**
     * Rebuilds the screen from prefs: it restores selections into button texts and tags, enables
     * the next selection step, and either resumes the clock of an open recording or shows the idle
     * layout.
     */
    @Override
    public final void onStart() {
        super.onStart();
        String startTime = AppUtils.getStringPref(this, prefs, "start", -1);
        String clientId = AppUtils.getStringPref(this, prefs, "client_id", -1);
        String clientText = AppUtils.getStringPref(this, prefs, "client_text", -1);
        String projectId = AppUtils.getStringPref(this, prefs, "project_id", -1);
        String projectText = AppUtils.getStringPref(this, prefs, "project_text", -1);
        String activityId = AppUtils.getStringPref(this, prefs, "activity_id", -1);
        String activityText = AppUtils.getStringPref(this, prefs, "activity_text", -1);
        String tagsId = AppUtils.getStringPref(this, prefs, "tags_id", -1);
        String notesTag = AppUtils.getStringPref(this, prefs, "notes", -1);
        dateFormat = new SimpleDateFormat(AppUtils.getDateFormat(this), Locale.getDefault());
        timeFormat = new SimpleDateFormat(AppUtils.getTimeFormat(this), Locale.getDefault());
        // Only selections with saved text get their id tag here; the cascade below fills the
        // others.
        if (!clientText.isEmpty()) {
            clientButton.setTag(clientId);
            clientButton.setText(clientText);
            clientButton.setEnabled(true);
        }
        if (!projectText.isEmpty()) {
            projectButton.setTag(projectId);
            projectButton.setText(projectText);
            projectButton.setEnabled(true);
        }
        // Tags and notes tags are always set, so onStop can call toString on them.
        tagsButton.setTag(tagsId);
        notesButton.setTag(notesTag);
        if (!activityText.isEmpty()) {
            activityButton.setTag(activityId);
            activityButton.setText(activityText);
            activityButton.setEnabled(true);
        }
        // Enables selection step by step: with no client, project and activity are cleared and
        // disabled; with no project, the activity is cleared; otherwise only a missing activity
        // shows the select prompt.
        if (clientText.isEmpty()) {
            clientButton.setText(R.string.button_select);
            clientButton.setTag("");
            projectButton.setText("");
            projectButton.setTag("");
            activityButton.setText("");
            activityButton.setTag("");
            clientButton.setEnabled(true);
            projectButton.setEnabled(false);
            activityButton.setEnabled(false);
        } else if (projectText.isEmpty()) {
            projectButton.setText(R.string.button_select);
            projectButton.setTag("");
            activityButton.setText("");
            activityButton.setTag("");
            projectButton.setEnabled(true);
            activityButton.setEnabled(false);
        } else if (activityText.isEmpty()) {
            activityButton.setText(R.string.button_select);
            activityButton.setTag("");
            activityButton.setEnabled(true);
        }
        // While a recording is open, client and project stay locked and Stop replaces Start.
        if (startTime.length() > 0) {
            clientButton.setEnabled(false);
            projectButton.setEnabled(false);
            startButton.setVisibility(View.GONE);
            stopButton.setVisibility(View.VISIBLE);
            fromButton.setEnabled(true);
            pauseButton.setEnabled(true);
            tagsButton.setEnabled(true);
            notesButton.setEnabled(true);
            long now = new Date().getTime();
            // Anchors the clock at the stored start: a span that began 5 minutes ago gives
            // elapsedRealtime minus 300,000.
            timeOffset = Long.parseLong(startTime) - now + SystemClock.elapsedRealtime();
            handler.postDelayed(timerTick, DEFAULT_VALUE);
            running = true;
            // The stored pause flag decides whether Pause or Continue shows and which status icon
            // appears.
            paused = prefs.getBoolean("pause", false);
            if (paused) {
                pauseButton.setVisibility(View.GONE);
                continueButton.setVisibility(View.VISIBLE);
                statusText.setCompoundDrawablesWithIntrinsicBounds(getDrawable(R.drawable.ic_pause_on), null, null, null);
                statusText.setText(R.string.textview_pause);
            } else {
                pauseButton.setVisibility(View.VISIBLE);
                continueButton.setVisibility(View.GONE);
                statusText.setCompoundDrawablesWithIntrinsicBounds(getDrawable(R.drawable.ic_rec_on), null, null, null);
                statusText.setText(R.string.textview_record);
            }
            dateView.setText(dateFormat.format(Long.parseLong(startTime)));
            startView.setText(timeFormat.format(Long.parseLong(startTime)));
            // Here the tag is a String, while updateState stores a Long; readers call toString, so
            // both forms work.
            startView.setTag(startTime);
        } else {
            // Start is enabled only when the activity holds a real selection, meaning neither
            // empty nor the select prompt.
            startButton.setEnabled(!activityButton.getText().toString().isEmpty() && !activityButton.getText().toString().equals(getString(R.string.button_select)));
            startButton.setVisibility(View.VISIBLE);
            stopButton.setVisibility(View.GONE);
            fromButton.setEnabled(false);
            pauseButton.setEnabled(false);
            tagsButton.setEnabled(false);
            notesButton.setEnabled(false);
            statusText.setCompoundDrawablesWithIntrinsicBounds(getDrawable(R.drawable.ic_rec_off), null, null, null);
            statusText.setText("");
            // Shows the last finished span when its tags are still set.
            if (startView.getTag() != null) {
                dateView.setText(dateFormat.format(Long.parseLong(startView.getTag().toString())));
                startView.setText(timeFormat.format(Long.parseLong(startView.getTag().toString())));
                if (endView.getTag() != null) {
                    endView.setText(timeFormat.format(Long.parseLong(endView.getTag().toString())));
                }
            }
        }
    }

    @Override
    public final void onStop() {
        // Saves the current selections and the tags and notes to prefs so onStart can restore
        // them; all six button tags must be non-null, which onStart ensures.
        super.onStop();
        String clientText = clientButton.getText().toString();
        String projectText = projectButton.getText().toString();
        String activityText = activityButton.getText().toString();
        String clientId = clientButton.getTag().toString();
        String projectId = projectButton.getTag().toString();
        String activityId = activityButton.getTag().toString();
        String tagsId = tagsButton.getTag().toString();
        String notesTag = notesButton.getTag().toString();
        // The select prompt means nothing is chosen, so it is stored as empty text and id for
        // onStart's emptiness tests.
        if (clientText.equals(getString(R.string.button_select))) {
            clientText = "";
            clientId = "";
        }
        if (projectText.equals(getString(R.string.button_select))) {
            projectText = "";
            projectId = "";
        }
        if (activityText.equals(getString(R.string.button_select))) {
            activityText = "";
            activityId = "";
        }
        prefsEditor.putString("client_text", clientText);
        prefsEditor.putString("project_text", projectText);
        prefsEditor.putString("activity_text", activityText);
        prefsEditor.putString("client_id", clientId);
        prefsEditor.putString("project_id", projectId);
        prefsEditor.putString("activity_id", activityId);
        prefsEditor.putString("tags_id", tagsId);
        prefsEditor.putString("notes", notesTag);
        prefsEditor.commit();
        // The tick stops while the screen is hidden; onStart posts it again if a recording is
        // open.
        handler.removeCallbacks(timerTick);
        running = false;
    }

    /**
     * Inserts one Data row for the span, taking ids, tags and notes from the button tags; while
     * paused, the activity column is "-1" instead of the selected activity. It then passes the
     * highest _id to saveProtocol and clears tags and notes so they attach only to this entry.
     */
    public final void saveEntry(String startTime, String endTime) {
        // Every value is written as an escaped SQL string literal
        AppUtils.execSqlSafely(this, "INSERT INTO Data (client, project, activity, start, end, tags, notes) VALUES ("
                + DatabaseUtils.sqlEscapeString(clientButton.getTag().toString()) + ", "
                + DatabaseUtils.sqlEscapeString(projectButton.getTag().toString()) + ", "
                + DatabaseUtils.sqlEscapeString(paused ? "-1" : activityButton.getTag().toString()) + ", "
                + DatabaseUtils.sqlEscapeString(startTime) + ", "
                + DatabaseUtils.sqlEscapeString(endTime) + ", "
                + DatabaseUtils.sqlEscapeString(tagsButton.getTag().toString()) + ", "
                + DatabaseUtils.sqlEscapeString(notesButton.getTag().toString()) + ");");
        // The new row's id is read back as the largest _id, ordered descending with a limit of
        // one.
        AppUtils.saveProtocol(this, AppUtils.querySingleString(this, "SELECT _id FROM Data ORDER BY _id DESC LIMIT 0, 1"));
        tagsButton.setTag("");
        notesButton.setTag("");
    }

    /**
     * Clears the displayed span and resets the tags and notes; timeOffset becomes the current
     * elapsedRealtime, so the clock reads zero. dateFormat must already be set.
     */
    public final void resetFields() {
        dateView.setText(dateFormat.format(new Date().getTime()));
        startView.setText("00:00");
        startView.setTag(null);
        endView.setText("00:00");
        endView.setTag(null);
        timeOffset = SystemClock.elapsedRealtime();
        tagsButton.setTag("");
        notesButton.setTag("");
    }

    public final void showTimePicker() {
        // Needs a non-null startView tag holding epoch milliseconds.
        startCalendar.setTimeInMillis(Long.parseLong(startView.getTag().toString()));
        pickedHour = startCalendar.get(Calendar.HOUR_OF_DAY);
        pickedMinute = startCalendar.get(Calendar.MINUTE);
        // Uses the 24-hour view unless the shown start contains one of these day-half markers.
        boolean is24HourView = !startView.getText().toString().contains("AM") && !startView.getText().toString().contains("PM") && !startView.getText().toString().contains("vorm.") && !startView.getText().toString().contains("nachm.");
        timePickerDialog = new TimePickerDialog(this, timeSetListener, pickedHour, pickedMinute, is24HourView);
        timePickerDialog.updateTime(pickedHour, pickedMinute);
        timePickerDialog.show();
    }

    /**
     * Builds an ongoing notification that reopens Main. titleId becomes the ticker, textId the
     * content text, and the title is always the app name.
     */
    public final void showNotification(int titleId, int textId) {
        // FLAG_UPDATE_CURRENT reuses the existing PendingIntent for Main and updates its extras.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, DEFAULT_VALUE, new Intent(this, Main.class), PendingIntent.FLAG_UPDATE_CURRENT);
        NotificationBuilder notificationBuilder = new NotificationBuilder(this, getString(R.string.activity_app_name));
        Notification baseNotification = notificationBuilder.notification;
        baseNotification.icon = R.drawable.ic_stat_rec;
        baseNotification.tickerText = NotificationBuilder.limitLength(getString(titleId));
        notificationBuilder.contentTitle = NotificationBuilder.limitLength(getString(R.string.activity_app_name));
        notificationBuilder.contentText = NotificationBuilder.limitLength(getString(textId));
        baseNotification.when = System.currentTimeMillis();
        notificationBuilder.contentIntent = pendingIntent;
        Notification notification = notificationBuilder.build();
        // Assigning the flags replaces any flags the builder set with FLAG_ONGOING_EVENT, so the
        // user cannot swipe the notification away.
        notification.flags = Notification.FLAG_ONGOING_EVENT;
        notifier.notify(0, notification);
    }

    /**
     * Kept in infoDialog so onConfigurationChanged can rebuild it; the negative button reads
     * activation or deactivation depending on the stored activation status.
     */
    public final void showInfoDialog() {
        View dialogView = getLayoutInflater().inflate(R.layout.dialog_info, null);
        Button websiteButton = dialogView.findViewById(R.id.button_website);
        websiteButton.setOnClickListener(new MainClickListener(this, 2));
        Button imprintButton = dialogView.findViewById(R.id.button_imprint);
        imprintButton.setOnClickListener(new MainClickListener(this, 3));
        Button policyButton = dialogView.findViewById(R.id.button_privacy_policy);
        policyButton.setOnClickListener(new MainClickListener(this, 4));
        Button updateButton = dialogView.findViewById(R.id.button_check_updates);
        updateButton.setOnClickListener(new MainClickListener(this, 5));
        final AlertBuilder builder = new AlertBuilder(this);
        builder.setTitle(R.string.dialog_info);
        builder.setView(dialogView);
        int buttonTextResId = !activationPrefs.getBoolean("activation_status", false) ? R.string.button_activation : R.string.button_deactivation;
        DialogClickListener activationListener = new DialogClickListener(this, 1);
        AlertParams params = (AlertParams) builder.params;
        params.negativeButtonText = params.context.getText(buttonTextResId);
        params.negativeButtonListener = activationListener;
        builder.setPositiveButton(R.string.button_ok, new DialogClickListener(this, 2));
        infoDialog = builder.show();
        // In landscape the dialog fills the screen.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE && infoDialog.getWindow() != null) {
            infoDialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        }
    }
}
