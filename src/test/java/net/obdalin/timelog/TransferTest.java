package net.obdalin.timelog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;
import java.util.Locale;

import net.obdalin.timelog.activation.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import unnamed.AppUtils;

@RunWith(RobolectricTestRunner.class)
public class TransferTest {

    private Transfer transfer;
    private File folder;
    /**
     * Free loopback port picked in setUp for the server to bind.
     */
    private int port;

    @Before
    public void setUp() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        folder = new File(Environment.getExternalStorageDirectory(), "MPS-TimeLog");
        // The served folder must have a CSV subfolder before the listing and upload tests use it.
        new File(folder, "CSV").mkdirs();
        // Binding port 0 makes the system pick a free port; the probe socket is closed at once so
        // the server can bind that port.
        try (ServerSocket probe = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            port = probe.getLocalPort();
        }
        transfer = Robolectric.buildActivity(Transfer.class).setup().get();
    }

    @After
    public void tearDown() throws Exception {
        transfer.stopTransfer();
        // Waits up to 100 × 20 ms for the server to end.
        for (int i = 0; i < 100 && Transfer.isRunning(); i++)
            Thread.sleep(20);
    }

    private void start(String password) throws Exception {
        // Fixing the address skips the network lookup, so the URL and binding use loopback.
        transfer.localAddress = "127.0.0.1";
        transfer.portInput.setText(String.valueOf(port));
        transfer.passwordInput.setText(password);
        shadowOf(transfer).clickMenuItem(R.id.item_start);
        // The server starts off the main thread; this polls up to about 5 s for transferActive.
        for (int i = 0; i < 250 && !Transfer.transferActive; i++)
            Thread.sleep(20);
        assertTrue(Transfer.transferActive);
    }

    private HttpURLConnection open(String path) throws Exception {
        // openConnection does not connect yet; callers can set headers or a body before
        // getInputStream or getResponseCode sends the request.
        HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:" + port + path).openConnection();
        connection.setConnectTimeout(5000);
        connection.setReadTimeout(5000);
        return connection;
    }

    private static String read(InputStream in) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Reads the whole body, closes the stream and decodes it as UTF-8.
        in.transferTo(out);
        in.close();
        return out.toString("UTF-8");
    }

    @Test
    public void startServesListingDownloadAndUploadAndStopEndsIt() throws Exception {
        File csv = new File(folder, "CSV/week.csv");
        Files.write(csv.toPath(), "a;b\r\n".getBytes(StandardCharsets.UTF_8));
        // A fixed modification time makes the date shown in the listing predictable.
        csv.setLastModified(new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US).parse("2024-03-05 14:30").getTime());

        start("");
        // Starting stores the port and shows the server's URL; the assertions after this check the
        // port field locks and the menu swaps start for stop.
        assertEquals(String.valueOf(port), transfer.prefs.getString("port", null));
        assertEquals("http://127.0.0.1:" + port, transfer.urlInput.getText().toString());
        assertFalse(transfer.portInput.isEnabled());
        assertTrue(transfer.shareButton.isEnabled());
        assertFalse(transfer.optionsMenu.findItem(R.id.item_start).isVisible());
        assertTrue(transfer.optionsMenu.findItem(R.id.item_stop).isVisible());
        NotificationManager manager = transfer.getSystemService(NotificationManager.class);
        // The notification may be posted a little after start, so the count is polled for up to 2
        // s.
        for (int i = 0; i < 100 && shadowOf(manager).size() == 0; i++)
            Thread.sleep(20);
        assertEquals(1, shadowOf(manager).size());

        String root = read(open("/").getInputStream());
        // The root listing links the CSV subfolder with a trailing slash.
        assertTrue(root, root.contains("href=\"CSV/\""));

        // The folder's listing shows the file with its date and time in the app's formats.
        Date modified = new Date(csv.lastModified());
        // The expected text is built from the app's own date and time formats and the default
        // locale, followed by the time.
        String expectedDate = new SimpleDateFormat(AppUtils.getDateFormat(transfer), Locale.getDefault()).format(modified)
                + " " + new SimpleDateFormat(AppUtils.getTimeFormat(transfer), Locale.getDefault()).format(modified);
        String listing = read(open("/CSV/").getInputStream());
        assertTrue(listing, listing.contains("href=\"week.csv\""));
        assertTrue(listing, listing.contains(expectedDate));

        HttpURLConnection download = open("/CSV/week.csv");
        assertEquals("a;b\r\n", read(download.getInputStream()));
        // An attachment disposition makes browsers save the file instead of showing it.
        assertTrue(download.getHeaderField("Content-Disposition").startsWith("attachment"));

        // The browser's upload form posts multipart/form-data to the folder's URL.
        HttpURLConnection upload = open("/CSV/");
        // Redirects are not followed, so the 303 sent after the upload can be checked.
        upload.setInstanceFollowRedirects(false);
        upload.setDoOutput(true);
        upload.setRequestProperty("Content-Type", "multipart/form-data; boundary=XyZ");
        try (OutputStream out = upload.getOutputStream()) {
            out.write(("--XyZ\r\nContent-Disposition: form-data; name=\"file\"; filename=\"new.csv\"\r\n"
                    + "Content-Type: text/csv\r\n\r\nx;y\r\n1;2\r\n--XyZ--\r\n").getBytes(StandardCharsets.UTF_8));
        }
        assertEquals(303, upload.getResponseCode());
        // The CRLF right before the closing boundary belongs to the delimiter, so the stored file
        // ends at "1;2" with no line break.
        assertEquals("x;y\r\n1;2", new String(Files.readAllBytes(new File(folder, "CSV/new.csv").toPath()), StandardCharsets.UTF_8));

        // A path climbing above the served folder is answered with 404.
        assertEquals(404, open("/../secret").getResponseCode());

        // Stopping must show a toast, drop the static socket, remove the notification and unlock
        // the port field.
        shadowOf(transfer).clickMenuItem(R.id.item_stop);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(transfer.getString(R.string.toast_transfer_stopped), ShadowToast.getTextOfLatestToast());
        assertNull(Transfer.serverSocket);
        assertEquals(0, shadowOf(manager).size());
        for (int i = 0; i < 100 && Transfer.isRunning(); i++)
            Thread.sleep(20);
        assertFalse(Transfer.isRunning());
        assertTrue(transfer.portInput.isEnabled());
        assertTrue(transfer.optionsMenu.findItem(R.id.item_start).isVisible());
    }

    @Test
    public void passwordIsNeededForEveryRequest() throws Exception {
        // The password is stored and then required from every request.
        start("secret");
        assertEquals("secret", transfer.prefs.getString("password", null));
        // No Authorization header gets 401.
        assertEquals(401, open("/").getResponseCode());

        HttpURLConnection wrong = open("/");
        // HTTP Basic credentials are Base64 of "name:password"; the test uses "user" as the name
        // each time.
        wrong.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString("user:wrong".getBytes(StandardCharsets.UTF_8)));
        assertEquals(401, wrong.getResponseCode());

        HttpURLConnection right = open("/");
        right.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString("user:secret".getBytes(StandardCharsets.UTF_8)));
        assertEquals(200, right.getResponseCode());
    }

    @Test
    public void badPortOrNoAddressRefusesToStart() throws Exception {
        transfer.localAddress = "127.0.0.1";
        // Port 80 is refused with an error on the port field, and nothing starts.
        transfer.portInput.setText("80");
        shadowOf(transfer).clickMenuItem(R.id.item_start);
        assertEquals(transfer.getString(R.string.toast_network_port), transfer.portInput.getError().toString());

        // Changing the text clears the previous error.
        transfer.portInput.setText("50000");
        assertNull(transfer.portInput.getError());
        // The URL stays empty because no server has started.
        assertEquals("", transfer.urlInput.getText().toString());
        shadowOf(transfer).clickMenuItem(R.id.item_start);
        assertEquals(transfer.getString(R.string.toast_network_port2), transfer.portInput.getError().toString());

        transfer.portInput.setText(String.valueOf(port));
        // An empty address means no usable network, so start is refused with a toast.
        transfer.localAddress = "";
        shadowOf(transfer).clickMenuItem(R.id.item_start);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(transfer.getString(R.string.toast_network_error), ShadowToast.getTextOfLatestToast());
        assertFalse(Transfer.isRunning());
    }

    @Test
    public void portInUseReportsTheFailure() throws Exception {
        // The test holds the port itself for the whole block, so the server cannot bind it.
        try (ServerSocket taken = new ServerSocket(port, 1, InetAddress.getLoopbackAddress())) {
            transfer.localAddress = "127.0.0.1";
            transfer.portInput.setText(String.valueOf(port));
            shadowOf(transfer).clickMenuItem(R.id.item_start);
            // Waits for the failed server to end before checking the UI it reset.
            for (int i = 0; i < 250 && Transfer.isRunning(); i++)
                Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(transfer.getString(R.string.toast_network_error), ShadowToast.getTextOfLatestToast());
            assertTrue(transfer.portInput.isEnabled());
            assertFalse(Transfer.transferActive);
        }
    }

    @Test
    public void networkChangeSetsASiteLocalAddressAndItsUrlOrStartIsRefused() throws Exception {
        // A value the receiver never sets, so the test can tell that the broadcast replaced it.
        transfer.localAddress = "unset";
        transfer.portInput.setText("8123");
        // A connectivity broadcast makes Transfer look up its local address again.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();

        assertFalse("unset".equals(transfer.localAddress));
        // The outcome depends on the host's interfaces: either no address is found and start is
        // refused, or a site-local IPv4 address is chosen.
        if (transfer.localAddress.isEmpty()) {
            assertEquals("", transfer.urlInput.getText().toString());
            shadowOf(transfer).clickMenuItem(R.id.item_start);
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(transfer.getString(R.string.toast_network_error), ShadowToast.getTextOfLatestToast());
            assertFalse(Transfer.isRunning());
        } else {
            InetAddress address = InetAddress.getByName(transfer.localAddress);
            // The chosen address must be IPv4, site-local and on an interface that is up.
            assertTrue(address instanceof Inet4Address && address.isSiteLocalAddress() && NetworkInterface.getByInetAddress(address).isUp());
            // The URL combines that address with the port from the field.
            assertEquals("http://" + transfer.localAddress + ":8123", transfer.urlInput.getText().toString());
        }
    }

    @Test
    public void resetRestoresDefaultsAndShareSendsTheUrl() throws Exception {
        start("pw");
        transfer.shareButton.performClick();
        // Share starts a chooser that wraps a send intent.
        Intent chooser = shadowOf(transfer).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        // The shared text is the server's URL.
        assertEquals("http://127.0.0.1:" + port, send.getStringExtra(Intent.EXTRA_TEXT));

        // The server is stopped before reset is pressed.
        shadowOf(transfer).clickMenuItem(R.id.item_stop);
        shadowOf(transfer).clickMenuItem(R.id.item_reset);
        // Reset puts the default port back and empties the password.
        assertEquals(transfer.getString(R.string.default_port), transfer.portInput.getText().toString());
        assertEquals("", transfer.passwordInput.getText().toString());
    }
}
