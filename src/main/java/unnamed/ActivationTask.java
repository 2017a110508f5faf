/*
 * Sends a form-encoded POST to the service URL from resources, with the action, the stored id, the
 * app value and a two-letter language code, plus a key for "activation" (from the input field) or
 * "deactivation" (from preferences). On HTTP 200, a package-archive or octet-stream response is
 * streamed into update.apk in the cache directory while a progress dialog is updated. Any other
 * 200 response is read as text. Every outcome and error is posted to AppUtils.mainHandler as a
 * runnable with a numeric code. The one-element arrays are shared holders that the UI-side
 * runnables and this task both read or write; because run does blocking network I/O, it belongs on
 * a background thread.
 */
package unnamed;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.util.Log;
import android.widget.EditText;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

import javax.net.ssl.HttpsURLConnection;

import net.obdalin.timelog.activation.R;

public final class ActivationTask implements Runnable {
	public final boolean fromUser;
	/**
	 * contentLength[0] is set to -1 when the Content-Length header is missing or unparsable, which
	 * turns off percentage updates.
	 */
	public final long[] contentLength;
	/**
	 * cancelFlags[0] is polled after each read of the download loop, and the same array is handed
	 * to ProgressShower.
	 */
	public final boolean[] cancelFlags;
	public final Activity activity;
	public final String action;
	public final SharedPreferences preferences;
	public final EditText keyInput;
	/**
	 * progressDialogs[0] may still be null while downloading, because the dialog is created
	 * asynchronously on the UI thread.
	 */
	public final ProgressDialog[] progressDialogs;

	public ActivationTask(
		Activity activity,
		String action,
		SharedPreferences preferences,
		EditText keyInput,
		long[] contentLength,
		ProgressDialog[] progressDialogs,
		boolean[] cancelFlags,
		boolean fromUser
	) {
		this.activity = activity;
		this.action = action;
		this.preferences = preferences;
		this.keyInput = keyInput;
		this.contentLength = contentLength;
		this.progressDialogs = progressDialogs;
		this.cancelFlags = cancelFlags;
		this.fromUser = fromUser;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public final void run() {
		HttpsURLConnection connection = null;
		try {
			final URL url = new URL(this.activity.getString(R.string.url_service));
			// The language is the first two characters of the default locale, so "en_US" becomes
			// "en". Only the id and key values are URL-encoded.
			String params = "action=" + this.action + "&id=" + URLEncoder.encode(this.preferences.getString("id", ""), "UTF-8") + "&app=" + this.activity.getString(R.string.activity_app) + "&lang=" + Locale.getDefault().toString().substring(0, 2);
			if (this.action.equals("activation")) {
				// The key is sent only if the field is non-empty. The length check runs before
				// trim, so "  " passes and sends an empty key.
				if (this.keyInput != null && this.keyInput.getText().length() > 0) {
					AppUtils.activationKey = this.keyInput.getText().toString().trim();
					params += "&key=" + URLEncoder.encode(AppUtils.activationKey, "UTF-8");
				}
				else {
					this.activity.runOnUiThread(() -> Toast.makeText(this.activity, R.string.toast_code_empty, Toast.LENGTH_LONG).show());
				}
			}
			else if (this.action.equals("deactivation")) {
				params += "&key=" + URLEncoder.encode(this.preferences.getString("key", ""), "UTF-8");
			}
			connection = (HttpsURLConnection) url.openConnection();
			// A 5 s connect and 20 s read limit apply. Timeouts surface as SocketTimeoutException
			// and get error code 2 below.
			connection.setConnectTimeout(5000);
			connection.setReadTimeout(20000);
			connection.setRequestMethod("POST");
			connection.setDoOutput(true);
			connection.setDoInput(true);
			connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			// Asking for identity encoding keeps a reported Content-Length comparable to the byte
			// count written to the file.
			connection.setRequestProperty("Accept-Encoding", "identity");
			// Closing the output stream completes the request body before getResponseCode reads
			// the reply.
			try (OutputStream output = connection.getOutputStream()) {
				output.write(params.getBytes(StandardCharsets.UTF_8));
			}

			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
				AppUtils.mainHandler.post(new ErrorMessageRunnable(this.activity, this.fromUser, 1));
			}
			else {
				final String contentType = connection.getContentType();

				// The constant is compared first, so a null type fails the first test, but
				// contains is still called on it.
				if ("application/vnd.android.package-archive".equals(contentType) || contentType.contains("octet-stream")) {
					this.contentLength[0] = -1L;
					final String sLength = connection.getHeaderField("Content-Length");
					if (sLength != null) {
						try {
							this.contentLength[0] = Long.parseLong(sLength);
						}
						catch (NumberFormatException ignored) {
						}
					}

					this.activity.runOnUiThread(new ProgressShower(this.progressDialogs, this.activity, this.cancelFlags));

					final File file = new File(this.activity.getCacheDir(), "update.apk");

					if (file.exists()) {
						file.delete();
					}

					final byte[] data = new byte[16384];
					long total = 0L;
					int count;
					long lastUpdateTime = 0L;

					try (
						InputStream input = connection.getInputStream();
						BufferedInputStream bufferedInput = new BufferedInputStream(input, 16384);
						FileOutputStream output = new FileOutputStream(file);
					) {
						while ((count = bufferedInput.read(data)) != -1 && !this.cancelFlags[0]) {
							output.write(data, 0, count);
							total += count;

							// Refresh the progress dialog at most every 100 ms
							if (this.contentLength[0] > 0 && System.currentTimeMillis() - lastUpdateTime > 100L) {
								if (this.progressDialogs[0] != null && this.progressDialogs[0].isShowing()) {
									// The percentage is total over the expected length, for
									// example 8192 of 16384 bytes gives 50. Updates are throttled
									// to every 100 ms.
									this.progressDialogs[0].setProgress((int) (total * 100.0 / this.contentLength[0]));
									lastUpdateTime = System.currentTimeMillis();
								}
							}
						}
						output.flush();
					}

					AppUtils.mainHandler.post(new DismissDialogTask(this.progressDialogs, 2));

					if (this.cancelFlags[0]) {
						AppUtils.mainHandler.post(new ErrorMessageRunnable(this.activity, this.fromUser, 4));
					}
					else if (file.length() == total) {
						AppUtils.mainHandler.post(new ExportRunnable(this.activity, file, this.fromUser, 1));
					}
					else {
						AppUtils.mainHandler.post(new ErrorMessageRunnable(this.activity, this.fromUser, 0));
					}
				}
				else {
					// The error stream is preferred whenever it is non-null, otherwise the normal
					// input stream is read.
					final BufferedReader reader = new BufferedReader(
						new InputStreamReader(
							connection.getErrorStream() != null
								? connection.getErrorStream()
								: connection.getInputStream(),
							StandardCharsets.UTF_8
						)
					);
					String line;
					final StringBuilder response = new StringBuilder();
					// Lines are joined with CRLF and no trailing separator.
					while ((line = reader.readLine()) != null) {
						if (response.length() > 0) {
							response.append("\r\n");
						}
						response.append(line);
					}
					reader.close();

					AppUtils.mainHandler.post(new ExportRunnable(this.activity, response, this.fromUser, 0));
				}
			}
		}
		catch (SocketTimeoutException e) {
			// Timeouts are caught before the general Exception, so they get dismiss code 0 and
			// message code 2 instead of 1 and 3.
			Log.v(null, e.toString());
			AppUtils.mainHandler.post(new DismissDialogTask(this.progressDialogs, 0));
			AppUtils.mainHandler.post(new ErrorMessageRunnable(this.activity, this.fromUser, 2));
		}
		catch (Exception e) {
			Log.v(null, e.toString());
			AppUtils.mainHandler.post(new DismissDialogTask(this.progressDialogs, 1));
			AppUtils.mainHandler.post(new ErrorMessageRunnable(this.activity, this.fromUser, 3));
		}
		finally {
			// The connection is released on every path, including after an exception.
			if (connection != null) {
				connection.disconnect();
			}
		}
	}
}
