/*
 * Runs the screen for a network transfer server. The user enters a password and a port; a valid
 * port together with a known local address yields the URL shown. The start item saves both inputs
 * and launches a thread running DispatcherHolder. The static transferActive, serverSocket and
 * transferThread outlive any single activity instance, so isRunning, and with it the state of the
 * inputs and menu items, reflects a thread started earlier. stopTransfer closes that shared
 * socket, the connectivity receiver is registered in onResume and unregistered in onPause, and
 * showNotification posts an ongoing notification under id 1.
 */
package net.obdalin.timelog;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Environment;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Toast;

import java.io.IOException;
import java.net.ServerSocket;
import java.text.SimpleDateFormat;
import java.util.Locale;

import net.obdalin.timelog.activation.R;

import unnamed.ActivityBase;
import unnamed.AppUtils;
import unnamed.BuyProClickListener;
import unnamed.ConnectivityReceiver;
import unnamed.DispatcherHolder;
import unnamed.MessageRunnable;
import unnamed.TransferTextWatcher;
import unnamed.NotificationBuilder;
import unnamed.Notifier;

public class Transfer extends ActivityBase {

    /**
     * Static, so these are shared by every Transfer instance and survive the activity being
     * finished and recreated.
     */
    public static boolean transferActive = false;
    public static ServerSocket serverSocket = null;
    public static Thread transferThread = null;
    public Menu optionsMenu;
    public ImageButton shareButton;
    public EditText portInput;
    public EditText passwordInput;
    public EditText urlInput;
    public String localAddress = "";
    public int port;
    public Notifier notifier;
    public ConnectivityReceiver connectivityReceiver;
    public SimpleDateFormat dateFormat;
    public SimpleDateFormat timeFormat;
    public String storagePath;
    public SharedPreferences prefs;

    /**
     * Tapping the notification opens Main with the "transferstart" extra; FLAG_UPDATE_CURRENT
     * makes an existing pending intent with request code 6 take the new extras.
     */
    public static void showNotification(final Transfer transfer) {

        Intent intent = new Intent(transfer, Main.class);
        intent.putExtra("transferstart", true);
        PendingIntent pendingIntent = PendingIntent.getActivity(transfer, 6, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationBuilder notificationBuilder = new NotificationBuilder(transfer, transfer.getString(R.string.activity_app_name));
        notificationBuilder.notification.icon = R.drawable.ic_stat_connect;
        notificationBuilder.notification.tickerText = NotificationBuilder.limitLength(transfer.getString(R.string.notification_ticker4));
        notificationBuilder.contentTitle = NotificationBuilder.limitLength(transfer.getString(R.string.activity_app_name));
        notificationBuilder.contentText = NotificationBuilder.limitLength(transfer.getString(R.string.notification_text4));
        notificationBuilder.notification.when = System.currentTimeMillis();
        notificationBuilder.contentIntent = pendingIntent;

        Notification notification = notificationBuilder.build();
        // Assigning the flag replaces any flags the builder set and makes the notification
        // ongoing; id 1 is the same id the stop item cancels.
        notification.flags = Notification.FLAG_ONGOING_EVENT;
        transfer.notifier.notify(1, notification);
    }

    public static void updateUrl(final Transfer transfer) {

        // Show the URL only for a known address and a port in the allowed range
        if (!transfer.localAddress.isEmpty() && transfer.portInput.getText().length() >= 4 && Integer.parseInt(transfer.portInput.getText().toString()) >= 1024 && Integer.parseInt(transfer.portInput.getText().toString()) <= 49151) {

            // The length check requires at least four digits before parsing. "8080" passes and
            // gives the local address followed by ":8080", while "80" or "50000" clears the URL
            // and leaves port unchanged.
            transfer.port = Integer.parseInt(transfer.portInput.getText().toString());
            transfer.urlInput.setText("http://" + transfer.localAddress + ":" + transfer.port);
        }
        else
            transfer.urlInput.setText("");
    }

    public static boolean isRunning() {

        // True only while a thread object exists and has not finished, so a thread left from an
        // earlier instance still counts.
        return (transferThread != null && transferThread.isAlive());
    }

    @Override
    public final void onConfigurationChanged(final Configuration newConfig) {

        AppUtils.applyLanguage(this);
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public final void onCreate(final Bundle savedInstanceState) {

        boolean isDarkTheme = AppUtils.applyTheme(this);
        AppUtils.applyLanguage(this);

        super.onCreate(savedInstanceState);
        setContentView(R.layout.transfer);
        setTitle(R.string.activity_transfer);

        if (getSupportActionBar() != null)
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        prefs = getSharedPreferences("prefs", MODE_PRIVATE);
        String password = prefs.getString("password", "");

        notifier = new Notifier(this);

        NotificationManager notificationManager = getSystemService(NotificationManager.class);

        if (notificationManager != null) {

            // The channel uses the app name as both its id and its visible name, with low
            // importance, no badge and no sound; creating it again with the same id is allowed.
            NotificationChannel notificationChannel = new NotificationChannel(getString(R.string.activity_app_name), getString(R.string.activity_app_name), NotificationManager.IMPORTANCE_LOW);
            notificationChannel.setShowBadge(false);
            notificationChannel.setSound(null, null);
            notificationManager.createNotificationChannel(notificationChannel);
        }

        dateFormat = new SimpleDateFormat(AppUtils.getDateFormat(this), Locale.getDefault());
        timeFormat = new SimpleDateFormat(AppUtils.getTimeFormat(this), Locale.getDefault());

        findViewById(R.id.scrollview).requestFocus();
        passwordInput = findViewById(R.id.edittext_password);
        passwordInput.setText(password);
        passwordInput.addTextChangedListener(new TransferTextWatcher(this, 0));
        portInput = findViewById(R.id.edittext_port);
        portInput.setText(prefs.getString("port", getString(R.string.default_port)));
        portInput.addTextChangedListener(new TransferTextWatcher(this, 1));
        urlInput = findViewById(R.id.edittext_url);
        shareButton = findViewById(R.id.button_share);
        shareButton.setOnClickListener(new BuyProClickListener(this, 1));
        connectivityReceiver = new ConnectivityReceiver(1, this);
        storagePath = Environment.getExternalStorageDirectory().getPath() + "/MPS-TimeLog";

        // If this runs before the menu exists, the null check skips the menu items, and
        // onPrepareOptionsMenu applies the same state later.
        setControlsEnabled(isRunning());

        // A false "permission" preference shows the permission dialog and closes the screen.
        // Otherwise the screen also closes, with a toast, when external storage is not mounted.
        if (prefs.getBoolean("permission", true)) {

            if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {

                Toast.makeText(this, R.string.toast_importexport_nostorage, Toast.LENGTH_LONG).show();
                finish();
            }
        }
        else {

            AppUtils.showPermissionDialog(this, isDarkTheme);
            finish();
        }
    }

    @Override
    public final boolean onCreateOptionsMenu(final Menu menu) {

        optionsMenu = menu;

        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.menu_transfer, menu);

        return true;
    }

    @Override
    public final boolean onKeyUp(final int keyCode, final KeyEvent event) {

        if (keyCode == KeyEvent.KEYCODE_MENU) {

            // The hardware menu key opens the "more" item's actions instead of the default menu
            // handling.
            optionsMenu.performIdentifierAction(R.id.item_more, 0);
            return true;
        }

        return super.onKeyUp(keyCode, event);
    }

    @Override
    public final boolean onOptionsItemSelected(final MenuItem item) {

        if (item.getItemId() == android.R.id.home) {

            finish();
            return true;
        }
        else if (item.getItemId() == R.id.item_start) {

            // Checks run in order. Three or fewer characters give the short-port error, a value
            // outside 1024 to 49151 gives the range error, and only a valid port with no local
            // address gives the network message; for example, "80" hits the first and "80000" the
            // second.
            if (localAddress.isEmpty() || portInput.getText().length() < 4 || Integer.parseInt(portInput.getText().toString()) < 1024 || Integer.parseInt(portInput.getText().toString()) > 49151) {

                if (portInput.getText().length() <= 3)
                    portInput.setError(getString(R.string.toast_network_port));
                else if (portInput.getText().length() >= 4 && (Integer.parseInt(portInput.getText().toString()) < 1024 || Integer.parseInt(portInput.getText().toString()) > 49151))
                    portInput.setError(getString(R.string.toast_network_port2));
                else if (localAddress.isEmpty()) {

                    String message = getString(R.string.toast_network_error);
                    runOnUiThread(new MessageRunnable(this, message, 2));
                }

                return true;
            }

            SharedPreferences.Editor ed = prefs.edit();
            // The password is saved trimmed while the field keeps what was typed; apply writes the
            // change in the background.
            ed.putString("password", passwordInput.getText().toString().trim());
            ed.putString("port", portInput.getText().toString());
            ed.apply();

            setControlsEnabled(true);

            // The transferThread reference is overwritten, so isRunning then tracks this new
            // thread.
            transferThread = new Thread(new DispatcherHolder(this));
            transferThread.start();
        }
        else if (item.getItemId() == R.id.item_stop) {

            stopTransfer();
            // The notification is cancelled with the same id 1 that showNotification uses.
            notifier.notificationManager.cancel(null, 1);
        }
        else if (item.getItemId() == R.id.item_reset) {

            // Reset is disabled in the menu while a thread is alive, so it only clears inputs when
            // stopped.
            passwordInput.setText("");
            portInput.setText(getString(R.string.default_port));
        }
        else if (item.getItemId() == R.id.item_help) {

            Intent intent = new Intent(this, Help.class);
            intent.putExtra("site", "transfer");
            startActivity(intent);
        }

        return true;
    }

    @Override
    public final void onPause() {

        // Pairs with the registration in onResume, so the receiver only listens while the screen
        // is in the foreground.
        unregisterReceiver(connectivityReceiver);
        super.onPause();
    }

    @Override
    public final boolean onPrepareOptionsMenu(final Menu menu) {

        // Same menu state as setControlsEnabled, taken from isRunning each time the menu is shown;
        // alpha 0xFF draws the reset icon fully and 0x60 dims it.
        optionsMenu.findItem(R.id.item_start).setVisible(!isRunning());
        optionsMenu.findItem(R.id.item_stop).setVisible(isRunning());
        optionsMenu.findItem(R.id.item_reset).setEnabled(!isRunning());
        optionsMenu.findItem(R.id.item_reset).getIcon().setAlpha(!isRunning() ? 0xFF : 0x60);

        return true;
    }

    @Override
    public final void onResume() {

        super.onResume();
        registerReceiver(connectivityReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    /**
     * With active true, the password and port are locked, sharing is enabled, and stop replaces
     * start; false reverses all of these.
     */
    public final void setControlsEnabled(final boolean active) {

        if (optionsMenu != null) {

            optionsMenu.findItem(R.id.item_start).setVisible(!active);
            optionsMenu.findItem(R.id.item_stop).setVisible(active);
            optionsMenu.findItem(R.id.item_reset).setEnabled(!active);
            optionsMenu.findItem(R.id.item_reset).getIcon().setAlpha(!active ? 0xFF : 0x60);
        }

        passwordInput.setEnabled(!active);
        portInput.setEnabled(!active);

        shareButton.setEnabled(active);
    }

    public final void stopTransfer() {

        setControlsEnabled(false);

        // The stopped message appears only when transferActive was set, and the flag is cleared
        // either way.
        if (transferActive) {

            String message = getString(R.string.toast_transfer_stopped);
            runOnUiThread(new MessageRunnable(this, message, 2));
        }

        transferActive = false;

        // Closing the static socket releases its port. An IOException from close is swallowed, and
        // the field is cleared only when close returns normally.
        try {

            if (serverSocket != null) {

                serverSocket.close();
                serverSocket = null;
            }
        }
        catch (final IOException ignored) {}
    }    
    
}
