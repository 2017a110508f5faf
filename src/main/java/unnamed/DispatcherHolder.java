/*
 * Binds a server socket on Transfer's address and saved port, then loops on accept and hands each
 * connection to its own thread. Each connection is parsed by handle: request line, headers, the
 * password check and the mapping of the path onto the storage folder, after which it uploads,
 * lists or streams a file. The helpers below write replies, read CRLF lines, copy counted bytes
 * and search byte arrays. State shared with Transfer is the static serverSocket and transferActive
 * flag, which decide whether an exception from accept is a stop or a failure.
 */
package unnamed;

import android.util.Log;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

import net.obdalin.timelog.Transfer;
import net.obdalin.timelog.activation.R;

/**
 * The transfer server: a small HTTP server on the shown address and the saved port that lists the
 * app's folder, sends its files and takes uploads from a browser form. With a password set, every
 * request needs it (HTTP basic authentication, any user name). Transfer stops it by closing
 * Transfer.serverSocket, which ends the blocking accept.
 */
public final class DispatcherHolder implements Runnable {

    // Read by TaskRunnable's default branch.
    public Object dispatcher;

    public final Transfer transfer;

    public DispatcherHolder(final Transfer transfer) {
        this.transfer = transfer;
    }

    @Override
    public void run() {
        ServerSocket serverSocket = null;
        try {
            // The port is kept as a string; a value that is not a number makes parseInt throw
            // before serverSocket is set, so it is reported as a failure below.
            int port = Integer.parseInt(transfer.prefs.getString("port", transfer.getString(R.string.default_port)));
            serverSocket = new ServerSocket(port, 50, InetAddress.getByName(transfer.localAddress));
            Transfer.serverSocket = serverSocket;
            // Without this folder the exists check in handle would answer every request with 404.
            new File(transfer.storagePath).mkdirs();
            Transfer.transferActive = true;
            Transfer.showNotification(transfer);

            while (true) {
                // accept blocks; the loop only ends by an exception, such as the one a closed
                // socket raises.
                final Socket socket = serverSocket.accept();
                // One thread per connection, so an idle browser connection blocks nobody.
                new Thread(() -> handle(socket)).start();
            }
        } catch (final IOException | RuntimeException e) {
            // Stop clears transferActive before it closes the socket; anything else is a failure.
            if (Transfer.transferActive || serverSocket == null) {
                // serverSocket == null means parsing or binding failed before the server started,
                // which is reported even though transferActive was never set.
                Log.e(null, e.toString());
                Transfer.transferActive = false;
                transfer.notifier.notificationManager.cancel(null, 1);
                try {
                    if (serverSocket != null)
                        serverSocket.close();
                } catch (final IOException ignored) {}
                // Posted to the UI thread because run executes on a background thread.
                transfer.runOnUiThread(new MessageRunnable(transfer, transfer.getString(R.string.toast_network_error), 2));
                transfer.runOnUiThread(() -> transfer.setControlsEnabled(false));
            }
        }
    }

    private void handle(final Socket socket) {
        // The socket is closed after one request, matching the Connection: close header every
        // reply sends.
        try (Socket s = socket) {
            InputStream in = new BufferedInputStream(s.getInputStream());
            OutputStream out = s.getOutputStream();

            // "GET /Backup/a.csv?x=1 HTTP/1.1" splits into method, target and version.
            String[] request = readLine(in).split(" ");
            HashMap<String, String> headers = new HashMap<>();
            // Headers end at the first empty line; end of stream also yields "" and ends the loop.
            // Names are lowercased so lookups match any case, and a repeated header keeps its last
            // value.
            for (String line = readLine(in); !line.isEmpty(); line = readLine(in)) {
                int colon = line.indexOf(':');
                if (colon > 0)
                    headers.put(line.substring(0, colon).trim().toLowerCase(Locale.ROOT), line.substring(colon + 1).trim());
            }
            if (request.length < 2) {
                respond(out, "400 Bad Request", "text/plain", null, new byte[0]);
                return;
            }

            String password = transfer.prefs.getString("password", "");
            // A missing or malformed Authorization header gives null, which never equals a
            // non-empty password.
            if (!password.isEmpty() && !password.equals(basicPassword(headers.get("authorization")))) {
                respond(out, "401 Unauthorized", "text/plain", "WWW-Authenticate: Basic realm=\"" + transfer.getString(R.string.activity_app_name) + "\"\r\n", new byte[0]);
                return;
            }

            // The query is dropped and escapes decoded, so "/My%20Files/" becomes "/My Files/";
            // URLDecoder also turns "+" into a space.
            String path = URLDecoder.decode(request[1].split("\\?")[0], "UTF-8");
            File root = new File(transfer.storagePath).getCanonicalFile();
            // Canonicalising resolves ".." and links, so "/../x" lands outside root and fails the
            // prefix test; the separator in that test stops a sibling such as root + "Old" from
            // matching.
            File file = new File(root, path).getCanonicalFile();
            if (!(file.equals(root) || file.getPath().startsWith(root.getPath() + File.separator)) || !file.exists()) {
                respond(out, "404 Not Found", "text/plain", null, new byte[0]);
                return;
            }

            // Only a POST to a folder uploads; a POST to a file falls through to 405 because its
            // method is not GET.
            if (request[0].equals("POST") && file.isDirectory()) {
                upload(in, headers, file);
                // 303 sends the browser back to the same folder with GET, so a reload does not
                // repeat the upload.
                respond(out, "303 See Other", "text/plain", "Location: " + request[1] + "\r\n", new byte[0]);
            }
            else if (!request[0].equals("GET"))
                respond(out, "405 Method Not Allowed", "text/plain", null, new byte[0]);
            else if (file.isDirectory())
                respond(out, "200 OK", "text/html; charset=utf-8", null, listing(root, file).getBytes(StandardCharsets.UTF_8));
            else {
                // Unknown extensions fall back to application/octet-stream; the attachment
                // disposition makes a browser download the file rather than display it.
                String type = URLConnection.guessContentTypeFromName(file.getName());
                out.write(("HTTP/1.1 200 OK\r\nContent-Type: " + (type == null ? "application/octet-stream" : type)
                        + "\r\nContent-Length: " + file.length()
                        + "\r\nContent-Disposition: attachment; filename*=UTF-8''" + encode(file.getName())
                        + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.UTF_8));
                try (InputStream fileIn = new FileInputStream(file)) {
                    // Long.MAX_VALUE means copy until the file ends.
                    copy(fileIn, out, Long.MAX_VALUE);
                }
                out.flush();
            }
        } catch (final IOException | RuntimeException e) {
            Log.e(null, e.toString());
        }
    }

    /** Folders first, then files, each with its date and time in the app's formats. */
    private String listing(final File root, final File dir) throws IOException {
        // SimpleDateFormat keeps mutable state, so each listing formats with its own copies while
        // connection threads run in parallel.
        SimpleDateFormat dateFormat = (SimpleDateFormat) transfer.dateFormat.clone();
        SimpleDateFormat timeFormat = (SimpleDateFormat) transfer.timeFormat.clone();
        // Path below root with a trailing slash: "/Backup/" for root/Backup, "/" for root itself.
        String dirPath = dir.getPath().substring(root.getPath().length()) + "/";
        String title = escape(transfer.getString(R.string.activity_app_name) + " " + dirPath);

        StringBuilder html = new StringBuilder("<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + title
                + "</title></head><body><h1>" + title + "</h1><table>");
        if (!dir.equals(root))
            html.append("<tr><td><a href=\"../\">..</a></td></tr>");

        File[] files = dir.listFiles();
        // listFiles returns null on an I/O error, which here lists nothing.
        if (files == null)
            files = new File[0];
        // Folders before files, each group by name ignoring case.
        Arrays.sort(files, (a, b) -> a.isDirectory() != b.isDirectory() ? (a.isDirectory() ? -1 : 1) : a.getName().compareToIgnoreCase(b.getName()));
        for (File f : files) {
            Date date = new Date(f.lastModified());
            String name = f.getName() + (f.isDirectory() ? "/" : "");
            // The href is the encoded name alone, resolved against the folder URL; folder links
            // here end in "/", so the next listing resolves its links inside that folder.
            html.append("<tr><td><a href=\"").append(encode(f.getName())).append(f.isDirectory() ? "/" : "").append("\">")
                    .append(escape(name)).append("</a></td><td>").append(dateFormat.format(date)).append(' ')
                    .append(timeFormat.format(date)).append("</td><td>").append(f.isDirectory() ? "" : String.valueOf(f.length()))
                    .append("</td></tr>");
        }

        // The form has no action, so it posts to the current folder URL, which handle turns into
        // an upload into that folder.
        return html.append("</table><form method=\"post\" enctype=\"multipart/form-data\"><input type=\"file\" name=\"file\">"
                + "<input type=\"submit\"></form></body></html>").toString();
    }

    /** Saves the file part of a multipart/form-data body into dir; an empty file name saves nothing. */
    private static void upload(final InputStream in, final HashMap<String, String> headers, final File dir) throws IOException {
        String contentType = headers.get("content-type");
        int boundaryAt = contentType == null ? -1 : contentType.indexOf("boundary=");
        if (boundaryAt < 0 || headers.get("content-length") == null)
            return;

        ByteArrayOutputStream bodyOut = new ByteArrayOutputStream();
        // The whole body, Content-Length bytes, is read into memory; a non-numeric length throws
        // and is logged by handle.
        copy(in, bodyOut, Long.parseLong(headers.get("content-length")));
        byte[] body = bodyOut.toByteArray();
        // boundary=abc gives the delimiter "\r\n--abc"; +9 skips "boundary=" and quotes are
        // removed.
        byte[] delimiter = ("\r\n--" + contentType.substring(boundaryAt + 9).replace("\"", "")).getBytes(StandardCharsets.ISO_8859_1);

        // Only the first delimiter comes without a leading CRLF.
        int partStart = indexOf(body, Arrays.copyOfRange(delimiter, 2, delimiter.length), 0);
        while (partStart >= 0) {
            int headersStart = indexOf(body, "\r\n".getBytes(StandardCharsets.ISO_8859_1), partStart) + 2;
            int dataStart = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), headersStart) + 4;
            int partEnd = indexOf(body, delimiter, dataStart);
            // A missing pattern gives -1, so -1 + 2 = 1 and -1 + 4 = 3 fall below these bounds and
            // end the parse.
            if (headersStart < 2 || dataStart < 4 || partEnd < 0)
                return;

            String partHeaders = new String(body, headersStart, dataStart - headersStart, StandardCharsets.UTF_8);
            int nameAt = partHeaders.indexOf("filename=\"");
            if (nameAt >= 0) {
                String name = partHeaders.substring(nameAt + 10, partHeaders.indexOf('"', nameAt + 10));
                // Some browsers send the whole client path.
                name = new File(name.substring(name.lastIndexOf('\\') + 1)).getName();
                if (!name.isEmpty()) {
                    try (OutputStream fileOut = new FileOutputStream(new File(dir, name))) {
                        // Data ends at the CRLF before the next delimiter, so that CRLF is not
                        // written; a file of the same name is overwritten.
                        fileOut.write(body, dataStart, partEnd - dataStart);
                    }
                }
            }
            // +2 skips the CRLF so partStart points at "--abc" as in the first search; for the
            // closing "--abc--" no blank line follows, so dataStart is 3 and the loop returns.
            partStart = partEnd + 2;
        }
    }

    private static String basicPassword(final String authorization) {
        if (authorization == null || !authorization.startsWith("Basic "))
            return null;
        try {
            // substring(6) skips "Basic "; text that is not Base64 throws IllegalArgumentException
            // and yields null.
            String credentials = new String(Base64.getDecoder().decode(authorization.substring(6).trim()), StandardCharsets.UTF_8);
            // The user name is ignored; without a colon indexOf gives -1 and the whole string
            // counts as the password.
            return credentials.substring(credentials.indexOf(':') + 1);
        } catch (final IllegalArgumentException e) {
            return null;
        }
    }

    private static void respond(final OutputStream out, final String status, final String type, final String extraHeaders, final byte[] body) throws IOException {
        out.write(("HTTP/1.1 " + status + "\r\nContent-Type: " + type + "\r\nContent-Length: " + body.length + "\r\n"
                + (extraHeaders == null ? "" : extraHeaders) + "Connection: close\r\n\r\n").getBytes(StandardCharsets.UTF_8));
        out.write(body);
        out.flush();
    }

    private static String readLine(final InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        // Reads byte by byte up to LF, dropping CR, so CRLF and bare LF both end a line and the
        // body bytes stay unread for upload.
        for (int b = in.read(); b != -1 && b != '\n'; b = in.read()) {
            if (b != '\r')
                line.write(b);
        }
        return line.toString("UTF-8");
    }

    private static void copy(final InputStream in, final OutputStream out, long count) throws IOException {
        byte[] buffer = new byte[8192];
        // Each read asks for at most the remaining count, so copy stops exactly at Content-Length.
        for (int n; count > 0 && (n = in.read(buffer, 0, (int) Math.min(buffer.length, count))) != -1; count -= n)
            out.write(buffer, 0, n);
    }

    private static int indexOf(final byte[] data, final byte[] pattern, final int from) {
        outer:
        for (int i = Math.max(from, 0); i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j])
                    continue outer;
            }
            return i;
        }
        return -1;
    }

    private static String encode(final String name) throws IOException {
        // URLEncoder writes spaces as "+", which a path keeps as a plus, so "my file.csv" becomes
        // "my%20file.csv".
        return URLEncoder.encode(name, "UTF-8").replace("+", "%20");
    }

    private static String escape(final String text) {
        // "&" goes first so the entities added after it are not escaped again.
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
