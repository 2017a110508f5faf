/*
 * Collects static helpers for an Android time-log app: key-event dispatch for older platform
 * levels, scrollbar metrics for list layouts, font-family XML parsing, baseline padding, a text
 * dump of message objects, SQLite schema setup, filter-clause building and preference-driven
 * theme, locale and format choices. Database helpers each open their own connection to the same
 * database file and close it before returning, so they can be called while another connection is
 * open. The activation flow shares static state: showActivationDialog stores activationDialog and
 * darkTheme, and handleActivationResult later dismisses that dialog and may set recreateRequested.
 * Most preference readers go through getStringPref, which maps a missing or empty value to a
 * string-resource default or to "".
 */
package unnamed;

import android.animation.Animator;
import android.animation.AnimatorInflater;
import android.app.ActionBar;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.app.FragmentTransaction;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.content.res.XmlResourceParser;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Paint;
import android.icu.text.DecimalFormatSymbols;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Process;
import android.os.StrictMode;
import android.preference.PreferenceManager;
import android.text.Html;
import android.text.InputType;
import android.text.TextDirectionHeuristic;
import android.text.TextDirectionHeuristics;
import android.text.TextPaint;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.text.method.PasswordTransformationMethod;
import android.util.Base64;
import android.util.Log;
import android.util.SparseArray;
import android.util.TypedValue;
import android.util.Xml;
import android.view.ActionMode;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;
import androidx.core.content.PermissionChecker;
import androidx.core.content.res.FontResourcesParserCompat;
import androidx.core.provider.FontRequest;
import androidx.core.view.KeyEventDispatcher;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.Reference;
import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.security.GeneralSecurityException;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.TreeSet;
import java.util.WeakHashMap;

import net.obdalin.timelog.activation.R;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Subclasses supply findContainerView, which createFragmentAnimation uses to reach a fragment's
 * container view, plus hasContainerView, encode and validate; everything else here is static and
 * shares the static fields below.
 */
public abstract class AppUtils implements ActivityHelper {

    /**
     * Set once the reflective lookup of the action bar's onMenuKeyEvent has been tried, whether it
     * succeeded or not, so a missing method is looked up only once per process.
     */
    public static boolean menuKeyChecked;
    /**
     * Same one-time guard for the reflective lookup of Dialog's private key-listener field;
     * dialogKeyListenerField stays null when that lookup failed.
     */
    public static boolean dialogListenerChecked;
    public static Field dialogKeyListenerField;

    /**
     * Stored by showActivationDialog and dismissed by handleActivationResult on an activated or
     * deactivated result, so it must have been created before such a result arrives.
     */
    public static AppDialog activationDialog;
    /**
     * Replaced with a fresh handler on the main looper by each activateOnline call that finds a
     * network.
     */
    public static Handler mainHandler;
    public static Method menuKeyEventMethod;
    /**
     * Written under the plain "key" preference by handleActivationResult on the first successful
     * activation.
     */
    public static String activationKey;
    /**
     * Refreshed by showActivationDialog from applyTheme; picks the dark or light icon in the
     * locked and update dialogs.
     */
    public static boolean darkTheme;
    /**
     * When this is 2, handleActivationResult raises recreateRequested before recreating the
     * activity.
     */
    public static int recreateMode;
    /**
     * Volatile so a write made on one thread is visible to readers on another without extra
     * locking.
     */
    public static volatile boolean recreateRequested;
    // Shared by the notes and name fields (Main, Edit, Select); no job is shown for it, so it has no
    // field of its own and changes nothing.
    public static final TextWatcher sharedTextWatcher = new NameTextWatcher(null, 1);

    /**
     * Shows an info dialog whose message depends on type: 1 gives the promotion text, any other
     * value the import/export text. Its layout carries Activate and Buy buttons; both get an
     * ActivationClickListener holding the dialog, with mode 0 for Activate and 1 for Buy. Cancel
     * gets a ButtonClickListener with mode 2.
     */
    public static void showLockedDialog(Activity context, int type) {
        AlertBuilder builder = new AlertBuilder(context);
        AlertParams params = (AlertParams) builder.params;
        params.iconId = darkTheme ? R.drawable.ic_action_about_dark : R.drawable.ic_action_about_light;
        builder.setTitle(R.string.dialog_info);
        builder.setMessage(type == 1 ? R.string.message_promotion : R.string.message_import_export);
        // The content comes from the dialog_locked layout id rather than from a view object.
        params.view = null;
        params.viewLayoutResId = R.layout.dialog_locked;
        builder.setPositiveButton(R.string.button_cancel, new ButtonClickListener(2));
        AppDialog dialog = builder.create();
        dialog.show();
        // The buttons are looked up after show() so the layout views exist; a layout without one
        // of them just skips that button.
        Button buttonActivate = (Button) dialog.findViewById(R.id.button_activate);
        if (buttonActivate != null) {
            buttonActivate.setText(context.getResources().getString(R.string.button_activate));
            buttonActivate.setOnClickListener(new ActivationClickListener(context, dialog, 0));
        }
        Button buttonBuy = (Button) dialog.findViewById(R.id.button_buy);
        if (buttonBuy != null) {
            buttonBuy.setText(context.getResources().getString(R.string.button_buy));
            buttonBuy.setOnClickListener(new ActivationClickListener(context, dialog, 1));
        }
    }

    /**
     * FLAG_ACTIVITY_NEW_TASK lets a non-activity context start the viewer; when no app handles the
     * VIEW intent, the ActivityNotFoundException becomes a short toast instead of a crash.
     */
    public static void openUrl(Context context, String url) {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW,
                    Uri.parse(url));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        } catch (ActivityNotFoundException exception) {
            Toast.makeText(context, R.string.toast_no_browser, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Shares the file through FileProvider, so the authority package name + ".fileprovider" must
     * match a provider declared for the app and the file must lie in one of its configured paths.
     */
    public static void openPdf(Context context, File pdfFile) {
        Uri pdfUri = FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider",
                pdfFile);

        Intent pdfOpenIntent = new Intent(Intent.ACTION_VIEW);
        pdfOpenIntent.setDataAndType(pdfUri, "application/pdf");
        // The read grant lets the receiving viewer open the content URI without storage access of
        // its own.
        pdfOpenIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK);
        pdfOpenIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

        // Checking resolveActivity first avoids ActivityNotFoundException when no PDF viewer is
        // installed; the user gets a toast and nothing is started.
        if (pdfOpenIntent.resolveActivity(context.getPackageManager()) == null) {
            Toast.makeText(context, R.string.toast_pdf_viewer_error,
                    Toast.LENGTH_SHORT).show();
            return;
        }

        context.startActivity(pdfOpenIntent);
    }

    public abstract View findContainerView(int id);

    public abstract boolean hasContainerView();

    public abstract int encode(String text, byte[] bytes, int offset, int length);

    public abstract int validate(byte[] bytes, int offset, int limit);

    @Override
    public void onStart() {}

    @Override
    public void onStop() {}

    /**
     * Shared zero-length arrays, so callers can return an empty result without allocating a new
     * array each time.
     */
    public final static int[] EMPTY_INT_ARRAY;

    static {
        EMPTY_INT_ARRAY = new int[0];
    }

    public final static Object[] EMPTY_OBJECT_ARRAY;

    static {
        EMPTY_OBJECT_ARRAY = new Object[0];
    }

    public static final Marker MARKER = new Marker();

    /**
     * Searches the first size entries of an ascending array and returns the match index, or
     * ~insertionPoint when absent, which is always negative. Example: array {2, 5, 9}, size 3,
     * value 6: mid 1 holds 5 < 6 so low 2; mid 2 holds 9 > 6 so high 1; the loop ends and ~2 = -3
     * is returned, from which ~(-3) recovers position 2.
     */
    public static int binarySearchInt(final int size, final int value, final int[] array) {
        int high = size - 1;
        int low = 0;
        while (low <= high) {
            // Parsed as (low + high) >>> 1 since + binds tighter than >>>; the unsigned shift
            // keeps mid non-negative even if the sum overflows int.
            final int mid = low + high >>> 1;
            final int midValue = array[mid];
            if (midValue < value) {
                low = mid + 1;
            } else if (midValue > value) {
                high = mid - 1;
            } else {
                return mid;
            }
        }
        return ~low;
    }

    /**
     * Same search and return convention as binarySearchInt over longs; note the array comes first
     * in the parameter list here.
     */
    public static int binarySearchLong(final long[] array, final int size, final long value) {
        int high = size - 1;
        int low = 0;
        while (low <= high) {
            final int mid = low + high >>> 1;
            final long midValue = array[mid];
            if (midValue < value) {
                low = mid + 1;
            } else if (midValue > value) {
                high = mid - 1;
            } else {
                return mid;
            }
        }
        return ~low;
    }

    /**
     * Puts an underscore before every uppercase letter and lowercases all letters: "fooBar" gives
     * "foo_bar", and a leading capital gives a leading underscore, "Name" giving "_name".
     * appendMessageFields lowercases the first letter before calling this, so its field names
     * start without one.
     */
    public static final String toSnakeCase(String str) {
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < str.length(); i++) {
            char c = str.charAt(i);
            if (Character.isUpperCase(c)) {
                builder.append("_");
            }
            builder.append(Character.toLowerCase(c));
        }
        return builder.toString();
    }

    /**
     * Checks in two stages: the ordinary runtime permission for this process, then the app-op tied
     * to that permission. Returns PERMISSION_DENIED if the first stage fails,
     * PERMISSION_DENIED_APP_OP if the op is not MODE_ALLOWED, and PERMISSION_GRANTED otherwise,
     * including permissions that have no app-op.
     */
    public static int checkOpPermission(final Context context, final String permission) {
        final int myPid = Process.myPid();
        final int myUid = Process.myUid();
        String opPackageName = context.getPackageName();

        if (context.checkPermission(permission, myPid, myUid) == PackageManager.PERMISSION_DENIED) {
            return PackageManager.PERMISSION_DENIED;
        } else {
            final String permissionToOp = AppOpsManager.permissionToOp(permission);
            if (permissionToOp != null) {
                // Without a package name, the first package registered for this uid is used; a uid
                // with no packages counts as denied.
                if (opPackageName == null) {
                    final String[] packagesForUid = context.getPackageManager().getPackagesForUid(myUid);
                    if (packagesForUid == null || packagesForUid.length <= 0) {
                        return PackageManager.PERMISSION_DENIED;
                    }
                    opPackageName = packagesForUid[0];
                }
                // When the app op is not allowed, the method returns PERMISSION_DENIED_APP_OP, which
                // keeps it apart from PERMISSION_DENIED.
                if (context.getSystemService(AppOpsManager.class).noteProxyOpNoThrow(permissionToOp, opPackageName) != AppOpsManager.MODE_ALLOWED) {
                    return PermissionChecker.PERMISSION_DENIED_APP_OP;
                }
            }
            return PackageManager.PERMISSION_GRANTED;
        }
    }

    /**
     * Returns 0 when nothing is laid out or either child is null. Without smooth scrollbars the
     * extent counts adapter positions spanned by the two children, inclusive: positions 3 and 7
     * give 5. With them it is the pixel span from the start child's decorated start to the end
     * child's decorated end, capped at the axis's total space.
     */
    public static int computeScrollExtent(RecyclerState state, AxisHelper helper, View startChild, View endChild, LayoutManagerCompat manager, boolean smoothScrollbarEnabled) {
        if (manager.getChildCount() == 0 || state.getItemCount() == 0 || startChild == null || endChild == null) {
            return 0;
        }
        if (!smoothScrollbarEnabled) {
            return Math.abs(LayoutManagerCompat.getPosition(startChild) - LayoutManagerCompat.getPosition(endChild)) + 1;
        }
        return Math.min(helper.getTotalSpace(), helper.getDecoratedEnd(endChild) - helper.getDecoratedStart(startChild));
    }

    /**
     * Both position bounds are taken with min and max, so the start and end children may be passed
     * in either order.
     */
    public static int computeScrollOffset(RecyclerState state, AxisHelper helper, View startChild, View endChild, LayoutManagerCompat manager, boolean smoothScrollbarEnabled, boolean reverseLayout) {
        if (manager.getChildCount() == 0 || state.getItemCount() == 0 || startChild == null || endChild == null) {
            return 0;
        }
        final int min = Math.min(LayoutManagerCompat.getPosition(startChild), LayoutManagerCompat.getPosition(endChild));
        final int max = Math.max(LayoutManagerCompat.getPosition(startChild), LayoutManagerCompat.getPosition(endChild));
        int itemsBefore;
        if (reverseLayout) {
            // With reverseLayout set, the offset counts the items after the last visible one
            // instead of those before the first.
            itemsBefore = Math.max(0, state.getItemCount() - max - 1);
        } else {
            itemsBefore = Math.max(0, min);
        }
        if (!smoothScrollbarEnabled) {
            return itemsBefore;
        }
        float laidOutArea = Math.abs(helper.getDecoratedEnd(endChild) - helper.getDecoratedStart(startChild));
        // Estimates the pixels of the skipped items from the average visible item size: a 500 px
        // span over 5 items is 100 px each, so 10 items before give 1000 px.
        final float itemsBeforeSize = itemsBefore * (laidOutArea / (Math.abs(LayoutManagerCompat.getPosition(startChild) - LayoutManagerCompat.getPosition(endChild)) + 1));
        // Adds how far the first child has scrolled past the start padding: with padding 0 and the
        // child starting at -30, the offset becomes 1000 + 30 = 1030.
        return Math.round(itemsBeforeSize + (helper.getStartAfterPadding() - helper.getDecoratedStart(startChild)));
    }

    /**
     * Returns the whole scroll length: the item count when smooth scrollbars are off, otherwise
     * the average visible item size times the item count, e.g. 100 px per item times 100 items
     * gives 10000; the int cast truncates any fraction.
     */
    public static int computeScrollRange(RecyclerState state, AxisHelper helper, View startChild, View endChild, LayoutManagerCompat manager, boolean smoothScrollbarEnabled) {
        if (manager.getChildCount() == 0 || state.getItemCount() == 0 || startChild == null || endChild == null) {
            return 0;
        }
        if (!smoothScrollbarEnabled) {
            return state.getItemCount();
        }
        float laidOutArea = helper.getDecoratedEnd(endChild) - helper.getDecoratedStart(startChild);
        float laidOutRange = Math.abs(LayoutManagerCompat.getPosition(startChild) - LayoutManagerCompat.getPosition(endChild)) + 1;
        return  (int) ((laidOutArea / laidOutRange) * state.getItemCount());
    }

    /**
     * Overwrites file with everything left in inputStream, reading 1024-byte chunks until read
     * returns -1, and returns whether that finished without an IOException. The input stream is
     * not closed here, so its caller still owns it.
     */
    public static boolean copyToFile(File file, InputStream inputStream) {
        // Disk writes are allowed under StrictMode only for this thread and only for the copy; the
        // finally block restores the previous policy on success and failure alike.
        StrictMode.ThreadPolicy prevPolicy = StrictMode.allowThreadDiskWrites();

        FileOutputStream output = null;
        try {
            output = new FileOutputStream(file, false);
            byte[] buffer = new byte[1024];
            int readLen;
            while ((readLen = inputStream.read(buffer)) != -1) {
                output.write(buffer, 0, readLen);
            }
            return true;
        } catch (IOException e) {
            Log.e("TypefaceCompatUtil", "Error copying resource contents to temp file: " + e.getMessage());
            return false;
        } finally {
            if (output != null) {
                try {
                    output.close();
                } catch (IOException e) {
                }
            }
            StrictMode.setThreadPolicy(prevPolicy);
        }
    }

    /**
     * Below API 28 each view keeps a manager in a view tag that remembers the last event seen and
     * a map from key code to weak view references; on API 28 and above this returns false at once.
     * This method only reads and removes map entries. It returns true when a remembered target
     * exists but is detached or has no listeners, and false otherwise.
     */
    public static boolean dispatchUnhandledKeyEvent(View view, KeyEvent event) {
        if (Build.VERSION.SDK_INT < 28) {
            UnhandledKeyManager manager = (UnhandledKeyManager) view.getTag(R.id.tag_unhandled_key_event_manager);
            Reference reference = null;
            // A fresh manager is stored on the view so later events for the same view reuse it.
            if (manager == null) {
                manager = new UnhandledKeyManager();
                manager.listenerViews = null;
                manager.capturedKeys = null;
                manager.lastEvent = null;
                view.setTag(R.id.tag_unhandled_key_event_manager, manager);
            }
            Reference lastEvent = manager.lastEvent;
            // Events are compared by identity through a weak reference, so dispatching the same
            // KeyEvent object twice does nothing the second time and returns false.
            if (lastEvent == null || lastEvent.get() != event) {
                manager.lastEvent = new WeakReference<>(event);
                if (manager.capturedKeys == null) {
                    manager.capturedKeys = new SparseArray<>();
                }
                SparseArray capturedKeys = manager.capturedKeys;
                // A key-up consumes the remembered entry for its key code, so the next press of
                // that key starts without one.
                if (event.getAction() == KeyEvent.ACTION_UP) {
                    int indexOfKey = capturedKeys.indexOfKey(event.getKeyCode());
                    if (indexOfKey >= 0) {
                        reference = (WeakReference) capturedKeys.valueAt(indexOfKey);
                        capturedKeys.removeAt(indexOfKey);
                    }
                }
                if (reference == null) {
                    reference = (WeakReference) capturedKeys.get(event.getKeyCode());
                }
                if (reference != null) {
                    View target = (View) reference.get();
                    if (target != null && target.isAttachedToWindow()) {
                        ArrayList listeners = (ArrayList) target.getTag(R.id.tag_unhandled_key_listeners);
                        if (listeners != null) {
                            int last = listeners.size() - 1;
                            if (last >= 0) {
                                listeners.get(last).getClass();
                                UnhandledKeyCallback.call();
                                return false;
                            }
                        }
                    }
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Order of dispatch: a null dispatcher returns false, and API 28 and above hand the event
     * straight to the dispatcher. For an Activity, the menu key goes first to the action bar, then
     * the window, then unhandled-key listeners on the decor view, then KeyEvent.dispatch on the
     * activity. A Dialog's own key listener runs before its window. Any other callback tries the
     * view's unhandled-key listeners, then the dispatcher.
     */
    public static boolean dispatchKeyEventCompat(KeyEventDispatcher.Component dispatcher, View view, Window.Callback callback, KeyEvent event) {
        boolean handled = false;
        if (dispatcher == null)
            return false;

        if (Build.VERSION.SDK_INT >= 28) {
            return dispatcher.superDispatchKeyEvent(event);
        }

        if (callback instanceof Activity) {
            Activity activity = (Activity) callback;
            activity.onUserInteraction();
            Window window = activity.getWindow();
            if (window.hasFeature(Window.FEATURE_ACTION_BAR)) {
                ActionBar actionBar = activity.getActionBar();
                if (event.getKeyCode() == KeyEvent.KEYCODE_MENU && actionBar != null) {
                    if (!menuKeyChecked) {
                        try {
                            // The method is looked up reflectively on the action bar's class once;
                            // when it is missing the static stays null and menuKeyChecked stops
                            // the lookup from repeating on later presses.
                            menuKeyEventMethod = actionBar.getClass().getMethod("onMenuKeyEvent", KeyEvent.class);
                        } catch (NoSuchMethodException e) {
                        }
                        menuKeyChecked = true;
                    }
                    if (menuKeyEventMethod != null) {
                        try {
                            // A failed invocation leaves handled false, so the menu key continues
                            // to the window like any other key.
                            handled = (Boolean) menuKeyEventMethod.invoke(actionBar, event);
                        } catch (IllegalAccessException | InvocationTargetException e) {
                        }
                    }
                    if (handled) {
                        return true;
                    }

                }
            }
            if (!window.superDispatchKeyEvent(event)) {
                final View decorView = window.getDecorView();
                // KeyEvent.dispatch calls the activity's own onKeyDown and related callbacks,
                // given the decor view's dispatcher state for long-press tracking, or null when
                // there is no decor view.
                return ViewCompatHelper.dispatchUnhandledKeyEvent(decorView, event) || event.dispatch(activity,
                        decorView != null ? decorView.getKeyDispatcherState() : null, activity);
            }
            return true;
        } else if (callback instanceof Dialog) {
            Dialog dialog = (Dialog) callback;
            if (!dialogListenerChecked) {
                try {
                    // Reads Dialog's private mOnKeyListener field, which holds the listener set
                    // through setOnKeyListener; setAccessible is needed because the field is
                    // private, and a missing field just leaves the listener step out.
                    dialogKeyListenerField = Dialog.class.getDeclaredField("mOnKeyListener");
                    dialogKeyListenerField.setAccessible(true);
                } catch (NoSuchFieldException e) {
                }
                dialogListenerChecked = true;
            }
            DialogInterface.OnKeyListener listener = null;
            if (dialogKeyListenerField != null) {
                try {
                    listener = (DialogInterface.OnKeyListener) dialogKeyListenerField.get(dialog);
                } catch (IllegalAccessException e) {
                }
            }
            // A listener that returns true consumes the event before the dialog's window sees it.
            if (listener != null && listener.onKey(dialog, event.getKeyCode(), event)) {
                return true;
            }

            Window window = dialog.getWindow();
            if (!window.superDispatchKeyEvent(event)) {
                final View decorView = window.getDecorView();
                return ViewCompatHelper.dispatchUnhandledKeyEvent(decorView, event) || event.dispatch(dialog,
                        decorView != null ? decorView.getKeyDispatcherState() : null, dialog);
            }
            return true;
        }
        // Without an Activity or Dialog callback, only the view's unhandled-key listeners and the
        // dispatcher are tried, and a null view skips straight to the dispatcher.
        return (view != null && ViewCompatHelper.dispatchUnhandledKeyEvent(view, event)) || dispatcher.superDispatchKeyEvent(event);
    }

    /**
     * Renders bytes as a quoted-string body: named C escapes for control characters, backslash,
     * single and double quote, printable ASCII 32 to 126 unchanged, and three-digit octal escapes
     * for everything else. Quote and backslash are matched by their own cases before the printable
     * range check, so they are always escaped.
     */
    public static String escapeBytes(final ByteSequence byteString) {
        final StringBuilder sb = new StringBuilder(byteString.size());
        for (int i = 0; i < byteString.size(); ++i) {
            final byte byteAt = byteString.byteAt(i);
            switch (byteAt) {
                case 7: {
                    sb.append("\\a");
                    break;
                }
                case 8: {
                    sb.append("\\b");
                    break;
                }
                case 12: {
                    sb.append("\\f");
                    break;
                }
                case 10: {
                    sb.append("\\n");
                    break;
                }
                case 13: {
                    sb.append("\\r");
                    break;
                }
                case 9: {
                    sb.append("\\t");
                    break;
                }
                case 11: {
                    sb.append("\\v");
                    break;
                }
                case 92: {
                    sb.append("\\\\");
                    break;
                }
                case 39: {
                    sb.append("\\'");
                    break;
                }
                case 34: {
                    sb.append("\\\"");
                    break;
                }
                default: {
                    if (byteAt >= 32 && byteAt <= 126) {
                        sb.append((char)byteAt);
                        break;
                    }
                    sb.append('\\');
                    // The masks drop the sign extension of negative bytes: byte -1 gives digits 3,
                    // 7, 7, so "\377", and byte 1 gives "\001".
                    sb.append((char)(48 + (byteAt >>> 6 & 0x3)));
                    sb.append((char)(48 + (byteAt >>> 3 & 0x7)));
                    sb.append((char)(48 + (byteAt & 0x7)));
                    break;
                }
            }
        }
        return sb.toString();
    }

    /**
     * Returns the attribute id defAttrRes itself, not the resource it resolves to, when the
     * current theme maps it to a resource; otherwise it returns fallbackAttr unchanged.
     */
    public static int resolveResourceId(Context context, int defAttrRes, int fallbackAttr) {
        TypedValue value = new TypedValue();
        context.getTheme().resolveAttribute(defAttrRes, value, true);
        return value.resourceId != 0 ? defAttrRes : fallbackAttr;
    }

    /**
     * Prefers the platform's own parent intent, then falls back to the manifest lookup in
     * getParentActivityName. An unknown current activity becomes IllegalArgumentException, while
     * an unknown parent name is logged and yields null. When the parent has no parent of its own,
     * a main-activity intent is built; otherwise a plain component intent.
     */
    public static Intent getParentActivityIntent(final ActivityBase activity) {
        final Intent parentActivityIntent = activity.getParentActivityIntent();
        if (parentActivityIntent != null) {
            return parentActivityIntent;
        }
        String s;
        try {
            s = getParentActivityName(activity, activity.getComponentName());
        }
        catch (PackageManager.NameNotFoundException ex) {
            throw new IllegalArgumentException(ex);
        }
        if (s == null) {
            return null;
        }
        final ComponentName componentName = new ComponentName(activity, s);
        try {
            if (getParentActivityName(activity, componentName) == null) {
                return Intent.makeMainActivity(componentName);
            }
            return new Intent().setComponent(componentName);
        }
        catch (PackageManager.NameNotFoundException ex2) {
            Log.e("NavUtils", "getParentActivityIntent: bad parentActivityName '" + s + "' in manifest");
            return null;
        }
    }

    /**
     * Like getParentActivityIntent for any component: the parent is resolved in the same package
     * as componentName, and NameNotFoundException reaches the caller instead of being converted.
     */
    public static Intent getParentIntent(final ActivityBase activity, final ComponentName componentName) throws PackageManager.NameNotFoundException {
        final String parentActivityName = getParentActivityName(activity, componentName);
        if (parentActivityName == null) {
            return null;
        }
        final ComponentName componentName2 = new ComponentName(componentName.getPackageName(), parentActivityName);
        if (getParentActivityName(activity, componentName2) == null) {
            return Intent.makeMainActivity(componentName2);
        }
        return new Intent().setComponent(componentName2);
    }

    /**
     * Reads the manifest's parentActivityName first, then the "android.support.PARENT_ACTIVITY"
     * meta-data entry; returns null when neither is set. MATCH_DISABLED_COMPONENTS lets disabled
     * activities still resolve.
     */
    public static String getParentActivityName(Context context, ComponentName componentName) throws PackageManager.NameNotFoundException {
        final PackageManager packageManager = context.getPackageManager();
        ActivityInfo activityInfo = packageManager.getActivityInfo(componentName, PackageManager.GET_META_DATA | PackageManager.MATCH_DISABLED_COMPONENTS);
        if (activityInfo.parentActivityName != null) {
            return activityInfo.parentActivityName;
        }
        if (activityInfo.metaData == null) {
            return null;
        }
        String s = activityInfo.metaData.getString("android.support.PARENT_ACTIVITY");
        if (s == null) {
            return null;
        }
        // A leading dot marks a name relative to the app package: ".Main" becomes the package name
        // followed by ".Main".
        if (s.charAt(0) == '.') {
            s = context.getPackageName() + s;
        }
        return s;
    }

    /**
     * Opens encrypted preferences with a key from KeyStoreHolder; a key-store or file failure is
     * logged and null is returned, so callers get no preferences object in that case.
     */
    public static SecurePreferences getEncryptedPrefs(Activity activity) {
        try {
            return SecurePreferences.create(KeyStoreHolder.getOrCreate(KeyStoreHolder.SPEC), activity, EncryptionSpec.DEFAULT, KeyGenSpec.DEFAULT);
        } catch (GeneralSecurityException | IOException ex) {
            Log.v(null, ex.toString());
            return null;
        }
    }

    /**
     * Tries names of the form ".font<pid>-<tid>-<n>" in the cache directory for n from 0 to 99;
     * with pid 1234 and tid 5678 the first try is ".font1234-5678-0". createNewFile creates a file
     * only if none exists, so the first free name wins. Returns null when there is no cache
     * directory or none of the 100 names can be created.
     */
    public static File createTempFontFile(Context context) {
        File cacheDir = context.getCacheDir();
        if (cacheDir == null) {
            return null;
        }
        final String prefix = ".font" + Process.myPid() + "-" + Process.myTid() + "-";
        for (int i = 0; i < 100; ++i) {
            final File file = new File(cacheDir, prefix + i);
            try {
                if (file.createNewFile()) {
                    return file;
                }
                continue;
            } catch (IOException ex) {
            }
        }
        return null;
    }

    /**
     * On API 28 and above the view's own metrics parameters are used. Below that, the view's paint
     * is copied into a new TextPaint so the result keeps its own paint, and the break strategy,
     * hyphenation frequency and a text-direction heuristic are taken from the view.
     */
    public static TextLayoutParams createTextLayoutParams(final AppTextView textView) {
        if (Build.VERSION.SDK_INT >= 28) {
            return new TextLayoutParams(textView.getTextMetricsParams());
        }
        final TextPaint textPaint = new TextPaint(textView.getPaint());
        TextDirectionHeuristic ltr = TextDirectionHeuristics.FIRSTSTRONG_LTR;
        final int breakStrategy = textView.getBreakStrategy();
        final int hyphenationFrequency = textView.getHyphenationFrequency();
        // Password fields always lay out left to right, whatever the view's text direction says.
        if (textView.getTransformationMethod() instanceof PasswordTransformationMethod) {
            ltr = TextDirectionHeuristics.LTR;
        } else if (Build.VERSION.SDK_INT >= 28 && (textView.getInputType() & InputType.TYPE_MASK_CLASS) == InputType.TYPE_CLASS_PHONE) {
            final byte directionality = Character.getDirectionality(DecimalFormatSymbols.getInstance(textView.getTextLocale()).getDigitStrings()[0].codePointAt(0));
            if (directionality != Character.DIRECTIONALITY_RIGHT_TO_LEFT && directionality != Character.DIRECTIONALITY_RIGHT_TO_LEFT_ARABIC) {
                ltr = TextDirectionHeuristics.LTR;
            } else {
                ltr = TextDirectionHeuristics.RTL;
            }
        } else {
            // True when the view's layout direction is right to left; only the default branch
            // below reads it.
            final boolean b = textView.getLayoutDirection() == View.LAYOUT_DIRECTION_RTL;
            switch (textView.getTextDirection()) {
                case View.TEXT_DIRECTION_ANY_RTL: {
                    ltr = TextDirectionHeuristics.ANYRTL_LTR;
                    break;
                }
                case View.TEXT_DIRECTION_LTR: {
                    ltr = TextDirectionHeuristics.LTR;
                    break;
                }
                case View.TEXT_DIRECTION_RTL: {
                    ltr = TextDirectionHeuristics.RTL;
                    break;
                }
                case View.TEXT_DIRECTION_LOCALE: {
                    ltr = TextDirectionHeuristics.LOCALE;
                    break;
                }
                // FIRST_STRONG_LTR keeps the first-strong LTR default. Unlisted values follow the
                // view's layout direction.
                case View.TEXT_DIRECTION_FIRST_STRONG_LTR: {
                    break;
                }
                case View.TEXT_DIRECTION_FIRST_STRONG_RTL: {
                    ltr = TextDirectionHeuristics.FIRSTSTRONG_RTL;
                    break;
                }
                default: {
                    if (b) {
                        ltr = TextDirectionHeuristics.FIRSTSTRONG_RTL;
                    }
                    break;
                }
            }
        }
        return new TextLayoutParams(textPaint, ltr, breakStrategy, hyphenationFrequency);
    }

    /**
     * Returns a list of lists of decoded byte arrays read from a resource. A resource id of 0 or
     * an empty typed array gives the shared immutable empty list, so callers must not add to the
     * result.
     */
    public static List loadBase64Arrays(final Resources resources, int resId) {
        if (resId == 0) {
            return Collections.EMPTY_LIST;
        }
        final TypedArray obtainTypedArray = resources.obtainTypedArray(resId);
        try {
            if (obtainTypedArray.length() == 0) {
                return Collections.EMPTY_LIST;
            }
            final List list = new ArrayList();
            // When the first entry is a reference, every entry is read as the resource id of its own
            // string array, giving one list per set. Otherwise resId itself is one string array.
            // Entries with id 0 are skipped.
            if (obtainTypedArray.getType(0) == TypedValue.TYPE_REFERENCE) {
                for (int i = 0; i < obtainTypedArray.length(); ++i) {
                    resId = obtainTypedArray.getResourceId(i, 0);
                    if (resId != 0) {
                        final List<byte[]> list2 = new ArrayList<byte[]>();
                        for (final String s : resources.getStringArray(resId)) {
                            // Base64.DEFAULT decoding throws IllegalArgumentException on malformed
                            // input; the finally block still recycles the typed array before the
                            // exception leaves.
                            list2.add(Base64.decode(s, Base64.DEFAULT));
                        }
                        list.add(list2);
                    }
                }
            } else {
                final List<byte[]> list3 = new ArrayList<byte[]>();
                for (final String s2 : resources.getStringArray(resId)) {
                    list3.add(Base64.decode(s2, Base64.DEFAULT));
                }
                list.add(list3);
            }
            return list;
        } finally {
            // Recycling in finally covers both early returns and a throwing decode, so the typed
            // array is always handed back.
            obtainTypedArray.recycle();
        }
    }

    /**
     * Acts on a result string. "activated" and "deactivated" update stored activation state,
     * dismiss the activation dialog and recreate the activity; "invalid" and "alreadyactivated"
     * only toast. Results starting with "check" or "autocheck" compare versions and may offer an
     * update. "update" installs a downloaded APK, "downloadcanceled" deletes the cached one.
     * "timeout", a "message" prefix and anything else end in toasts or a log entry.
     */
    public static void handleActivationResult(Activity context, String result, File file, boolean notification) {
        SharedPreferences prefs = context.getSharedPreferences("prefs", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        SecurePreferences securePrefs = AppUtils.getEncryptedPrefs(context);
        if (result.equals("activated") || result.equals("deactivated")) {
            if (result.equals("activated")) {
                // Only the first activation writes the key and flag and toasts; a repeated
                // "activated" result skips that but still dismisses the dialog and recreates the
                // activity.
                if (!securePrefs.getBoolean("activation_status", false)) {
                    // The key goes to the plain preferences while the activation flag goes to the
                    // encrypted ones; deactivation below removes both.
                    editor.putString("key", activationKey);
                    SecureEditor securEditor = (SecureEditor) securePrefs.edit();
                    securEditor.putBoolean("activation_status", true);
                    securEditor.apply();
                    Toast.makeText(context, R.string.toast_key_valid, Toast.LENGTH_LONG).show();
                }
            } else if (result.equals("deactivated")) {
                editor.remove("key");
                SecureEditor securEditor = (SecureEditor) securePrefs.edit();
                securEditor.remove("activation_status");
                securEditor.apply();
                Toast.makeText(context, R.string.toast_key_deactivate, Toast.LENGTH_LONG).show();
            }
            editor.apply();
            activationDialog.dismiss();

            if (recreateMode == 2) {
                recreateRequested = true;
            }
            context.recreate();
        } else if (result.equals("invalid")) {
            Toast.makeText(context, R.string.toast_key_invalid, Toast.LENGTH_LONG).show();
        } else if (result.equals("alreadyactivated")) {
            Toast.makeText(context, R.string.toast_support, Toast.LENGTH_LONG).show();
        } else {
            if (result.startsWith("check") || result.startsWith("autocheck")) {
                String[] versionSplit = result.split("\r?\n|\r\n?");
                String currentVersion = context.getString(R.string.activity_version);
                String newVersion = versionSplit[1];
                String[] a1 = currentVersion.split("\\.");
                String[] a2 = newVersion.split("\\.");
                int result2 = 0;
                int i1 = 0;
                int length = Math.max(a1.length, a2.length);
                // Compares dot-separated parts as integers, padding the shorter version with
                // zeros: "1.2" against "1.10" compares 2 with 10 and gives -1, meaning the offer
                // is newer, while "1.2" against "1.2.0" stays 0. Every part must be a decimal
                // integer, as parseInt throws otherwise.
                for (int i = 0; i < length; i++) {
                    i1 = i < a1.length ? Integer.parseInt(a1[i]) : 0;
                    int i2 = i < a2.length ? Integer.parseInt(a2[i]) : 0;
                    if (i1 != i2) {
                        result2 = Integer.compare(i1, i2);
                        break;
                    }
                }
                // The update dialog needs an offered version newer than the current one and at
                // least four lines; otherwise only a notification-enabled call tells the user
                // there is no update.
                if (result2 < 0 && versionSplit.length >= 4) {
                    AlertBuilder builder = new AlertBuilder(context);
                    ((AlertParams) builder.params).iconId = darkTheme ? R.drawable.ic_action_about_dark : R.drawable.ic_action_about_light;
                    builder.setTitle(R.string.dialog_update);
                    // The size is shown in mebibytes with two decimals, 5242880 bytes giving "5.00
                    // MB", and the seconds value is multiplied by 1000 for the date formatter,
                    // which uses the user's date pattern.
                    String message = context.getString(R.string.message_update, versionSplit[1],
                            (new DecimalFormat("#,##0.00", AppUtils.getDecimalFormatSymbols(context)))
                                    .format(Long.parseLong(versionSplit[2].trim()) / 1048576.0) + " MB",
                            (new SimpleDateFormat(AppUtils.getDateFormat(context), Locale.getDefault()))
                                    .format(Long.parseLong(versionSplit[3].trim()) * 1000L));
                    ((AlertParams) builder.params).message = message;
                    builder.setNegativeButton(R.string.button_no, new ButtonClickListener(2));
                    builder.setPositiveButton(R.string.button_yes, new UnknownSourcesClickListener(context, 0));
                    builder.show();
                } else if (notification) {
                    Toast.makeText(context, R.string.toast_no_update, Toast.LENGTH_LONG).show();
                }
            } else if (result.equals("update")) {
                // Installation proceeds only when the file exists and the app may request package
                // installs; otherwise this branch does nothing and shows no message.
                if (file != null && file.exists() && context.getPackageManager().canRequestPackageInstalls()) {
                    Uri apkUri = FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider",
                            file);
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setDataAndType(apkUri, "application/vnd.android.package-archive");
                    intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK);
                    if (intent.resolveActivity(context.getPackageManager()) == null) {
                        Toast.makeText(context, R.string.toast_install_error,
                                Toast.LENGTH_LONG).show();
                    } else {
                        context.startActivity(intent);
                    }
                }
            } else if (result.equals("downloadcanceled")) {
                // Deletes the partially downloaded update.apk from the cache directory, if
                // present, so a later download starts from an empty file.
                File updateFile = new File(context.getCacheDir(), "update.apk");
                if (updateFile.exists()) {
                    updateFile.delete();
                }
                Toast.makeText(context, R.string.toast_download_canceled, Toast.LENGTH_LONG).show();
            } else if (result.equals("timeout")) {
                if (notification) {
                    Toast.makeText(context, R.string.toast_internet_timeout, Toast.LENGTH_LONG).show();
                }
            } else if (result.startsWith("message")) {
                // Strips the 7-character "message" prefix and shows the rest, trimmed, as the
                // toast text.
                Toast.makeText(context, result.substring(7).trim(), Toast.LENGTH_LONG).show();
            } else {
                Log.v(null, result);

                if (notification) {
                    Toast.makeText(context, R.string.toast_error, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    public static void onListChanged(List list, final ItemSource itemSource, final ItemTarget itemTarget, final ItemCallback itemCallback) {
        if (list != null) {
            for (int i = list.size() - 1; i >= 0; --i) {
                ((ListItem) list.get(i)).getClass();
                throw null;
            }
        }
    }

    /**
     * Order matters: the animation info is read before setNextAnim(0) clears it for the next run,
     * and the container's visible-removing tag is cleared before any return. A container with a
     * LayoutTransition gets null so that transition runs alone. A custom resource is tried next,
     * then the transition constant, and null is returned when neither gives an animation.
     */
    public static FragmentAnimation createFragmentAnimation(ActivityBase activityBase, AppUtils container,
            androidx.fragment.app.Fragment fragment, boolean enter) {
        final FragmentAnimInfo animationInfo = fragment.animationInfo;
        final int transition = (animationInfo == null) ? 0 : animationInfo.transition;
        final int animationRes = (animationInfo == null) ? 0 : animationInfo.animationRes;
        fragment.setNextAnim(0);
        final View view = container.findContainerView(fragment.containerId);
        if (view != null && view.getTag(R.id.visible_removing_fragment_view_tag) != null) {
            view.setTag(R.id.visible_removing_fragment_view_tag, null);
        }
        final ViewGroup group = fragment.container;
        if (group != null && group.getLayoutTransition() != null) {
            return null;
        }
        loadCustom: {
            if (animationRes != 0) {
                // A resource of type "anim" is loaded as a view Animation first;
                // Resources.NotFoundException is rethrown at once, while other runtime failures
                // fall through to the Animator attempt.
                final boolean equals = "anim".equals(activityBase.getResources().getResourceTypeName(animationRes));
                if (equals) {
                    try {
                        final Animation loadAnimation = AnimationUtils.loadAnimation(activityBase, animationRes);
                        if (loadAnimation != null) {
                            return new FragmentAnimation(loadAnimation);
                        }
                        // An "anim" resource that loads as null skips the Animator attempt and
                        // falls to the transition-based default.
                        break loadCustom;
                    }
                    catch (final Resources.NotFoundException ex) {
                        throw ex;
                    }
                    catch (final RuntimeException ex2) {}
                }
                try {
                    final Animator loadAnimator = AnimatorInflater.loadAnimator(activityBase, animationRes);
                    if (loadAnimator != null) {
                        return new FragmentAnimation(loadAnimator);
                    }
                }
                catch (final RuntimeException ex3) {
                    // When Animator loading fails, an "anim" resource rethrows that failure; any
                    // other resource type gets one more try as a view Animation.
                    if (equals) {
                        throw ex3;
                    }
                    final Animation loadAnimation2 = AnimationUtils.loadAnimation(activityBase, animationRes);
                    if (loadAnimation2 != null) {
                        return new FragmentAnimation(loadAnimation2);
                    }
                }
            }
        }
        // The transition only matters when no custom resource produced an animation; transition 0
        // means none, so null is returned.
        if (transition == 0) {
            return null;
        }
        int n2;
        if (transition != FragmentTransaction.TRANSIT_FRAGMENT_FADE) {
            if (transition != FragmentTransaction.TRANSIT_FRAGMENT_OPEN) {
                if (transition != FragmentTransaction.TRANSIT_FRAGMENT_CLOSE) {
                    // Unknown transition values map to -1, which makes the method return null
                    // below.
                    n2 = -1;
                } else if (enter) {
                    n2 = R.anim.fragment_close_enter;
                } else {
                    n2 = R.anim.fragment_close_exit;
                }
            }
            else if (enter) {
                n2 = R.anim.fragment_open_enter;
            } else {
                n2 = R.anim.fragment_open_exit;
            }
        }
        else if (enter) {
            n2 = R.anim.fragment_fade_enter;
        } else {
            n2 = R.anim.fragment_fade_exit;
        }
        if (n2 < 0) {
            return null;
        }
        return new FragmentAnimation(AnimationUtils.loadAnimation(activityBase, n2));
    }

    /**
     * Formats milliseconds as hours and zero-padded minutes, dropping seconds; hours are not
     * wrapped at 24. Example: 5400000 ms gives 1 hour and (5400000 - 3600000) / 60000 = 30
     * minutes, "1:30"; 3900000 ms gives "1:05".
     */
    public static String formatDuration(long duration) {
        long hours = (duration / 1000) / 60 / 60;
        long minutes = (duration - (hours * 1000 * 60 * 60)) / 1000 / 60;
        return hours
                + ":"
                + ((minutes < 10 ? "0" : "") + minutes);
    }

    public static void findAncestorView(final InputConnection inputConnection, final EditorInfo editorInfo, final TextView textView) {
        if (inputConnection == null || editorInfo.hintText != null) {
            return;
        }
        for (ViewParent viewParent = textView.getParent(); viewParent instanceof View; viewParent = viewParent.getParent()) {}
    }

    /**
     * Parses a font-family XML resource into one of two entry types. When authority, provider
     * package and query are all set, a provider entry is built with certificates from
     * loadBase64Arrays, fetch strategy defaulting to 1 and timeout to 500 ms. Otherwise each child
     * font element becomes a file entry, and a family with no font children yields null.
     */
    public static FontResourcesParserCompat.FamilyResourceEntry parseFontFamily(XmlResourceParser parser, Resources resources)
            throws IOException, XmlPullParserException {
        int type;
        do {
            type = parser.next();
        } while (type != XmlPullParser.START_TAG && type != XmlPullParser.END_DOCUMENT);

        if (type != XmlPullParser.START_TAG) {
            // Reaching the end of the document before any start tag means the resource holds no
            // elements at all.
            throw new XmlPullParserException("No start tag found");
        }

        // require throws XmlPullParserException unless the first element is font-family.
        parser.require(XmlPullParser.START_TAG, null, "font-family");

        if (parser.getName().equals("font-family")) {
            TypedArray a = resources.obtainAttributes(Xml.asAttributeSet(parser), FontAttrs.FONT_FAMILY);

            String authority = a.getString(0);
            String providerPackage = a.getString(4);
            String query = a.getString(5);
            int certResourceId = a.getResourceId(1, 0);
            int strategy = a.getInteger(2, 1);
            int timeoutMs = a.getInteger(3, 500);
            a.recycle();

            if (authority != null && providerPackage != null && query != null) {
                // Children of a provider-backed family are skipped whole, each with its subtree,
                // until the family's end tag is reached.
                while (parser.next() != XmlPullParser.END_TAG) {
                    skipSubTree(parser);
                }
                List certs = loadBase64Arrays(resources, certResourceId);
                return new FontResourcesParserCompat.ProviderResourceEntry(
                        new FontRequest(authority, providerPackage, query, certs),
                        strategy, timeoutMs);
            }

            final ArrayList<FontResourcesParserCompat.FontFileResourceEntry> fonts = new ArrayList<FontResourcesParserCompat.FontFileResourceEntry>();
            // Only start tags matter in the family's body; other events are passed over, and the
            // family's end tag ends the loop.
            while (parser.next() != XmlPullParser.END_TAG) {
                if (parser.getEventType() != XmlPullParser.START_TAG) {
                    continue;
                }
                if (parser.getName().equals("font")) {
                    final TypedArray subaArray = resources
                            .obtainAttributes(Xml.asAttributeSet(parser), FontAttrs.FONT_FAMILY_FONT);
                    // For each attribute the higher index is preferred when present, falling back
                    // to the lower one (8 or 1 for weight, 6 or 2 for italic and so on); weight
                    // defaults to 400, italic means the value equals 1, and the collection index
                    // defaults to 0.
                    final int weight = subaArray.getInt(subaArray.hasValue(8) ? 8 : 1, 400);
                    final boolean isItalic = (1 == subaArray.getInt(subaArray.hasValue(6) ? 6 : 2, 0));
                    final int ttcIndexAttr = subaArray.hasValue(9) ? 9 : 3;
                    final int variationSettingsAttr = subaArray.hasValue(7) ? 7 : 4;
                    final String variationSettings = subaArray.getString(variationSettingsAttr);
                    final int ttcIndex = subaArray.getInt(ttcIndexAttr, 0);
                    final int fontAttr = subaArray.hasValue(5) ? 5 : 0;
                    final int fontResId = subaArray.getResourceId(fontAttr, 0);
                    final String fileName = subaArray.getString(fontAttr);
                    subaArray.recycle();
                    // The font element's own children are skipped up to its end tag before the
                    // entry is added.
                    while (parser.next() != XmlPullParser.END_TAG) {
                        skipSubTree(parser);
                    }
                    fonts.add(new FontResourcesParserCompat.FontFileResourceEntry(fileName, weight, isItalic, variationSettings, ttcIndex, fontResId));
                } else {
                    // Unknown child elements are skipped with their whole subtree, so only direct
                    // font children produce entries.
                    skipSubTree(parser);
                }
            }
            if (fonts.isEmpty()) {
                return null;
            }
            return new FontResourcesParserCompat.FontFamilyFilesResourceEntry(fonts.toArray(new FontResourcesParserCompat.FontFileResourceEntry[fonts.size()]));
        } else {
            skipSubTree(parser);
        }
        return null;
    }

    /**
     * Writes one field in a text-format style: a newline, i spaces of indent, then the name. A
     * list becomes one entry per element under the same name; strings are UTF-8 encoded and
     * escaped inside quotes, byte sequences escaped likewise, nested messages wrapped in braces
     * with their fields indented two more spaces. For example indent 2, name "name" and value a"b
     * append a newline, two spaces and name: "a\"b".
     */
    public static final void appendProtoField(StringBuilder sb, int i, String str, Object o) {
        if (o instanceof List) {
            for (Object item : (List) o) {
                appendProtoField(sb, i, str, item);
            }
            return;
        }
        sb.append('\n');
        for (int i2 = 0; i2 < i; i2++) {
            sb.append(' ');
        }
        sb.append(str);
        if (o instanceof String) {
            sb.append(": \"");
            sb.append(escapeBytes(ByteSequence.copyFromUtf8((String) o)));
            sb.append('\"');
        } else if (o instanceof ByteSequence) {
            sb.append(": \"").append(escapeBytes((ByteSequence) o)).append('\"');
        } else if (o instanceof ProtoMessage) {
            sb.append(" {");
            appendMessageFields((ProtoMessage) o, sb, i + 2);
            sb.append("\n");
            for (int i3 = 0; i3 < i; i3++) {
                sb.append(' ');
            }
            sb.append("}");
        } else {
            sb.append(": ").append(o.toString());
        }
    }

    /**
     * Starts ActivationTask on a new background thread only when a network is connected or
     * connecting; without one, the user sees a toast only if notification is true.
     */
    public static void activateOnline(Activity context, String key, EditText editText, boolean notification) {
        if (AppUtils.isNetworkAvailable(context)) {
            mainHandler = new Handler(Looper.getMainLooper());
            // One-element arrays give the task mutable slots for the content length, progress
            // dialog and auto-activation flag, starting at -1, null and false.
            final long[] contentLength = { -1L };
            final boolean[] autoActivation = { false };
            final ProgressDialog[] progressDialog = { null };

            SharedPreferences prefs = context.getSharedPreferences("prefs", Context.MODE_PRIVATE);
            new Thread(new ActivationTask(context, key, prefs, editText, contentLength, progressDialog, autoActivation, notification)).start();
        } else if (notification) {
            Toast.makeText(context, R.string.toast_internet_error,
                    Toast.LENGTH_LONG).show();
        }
    }

    public static boolean hasColumn(ActivityBase activityBase, String tableName, String columnName) {
        Cursor cursor = null;
        boolean columnFound = false;
        SQLiteDatabase db = null;
        try {
            db = activityBase
                    .openOrCreateDatabase("MPS-TimeLog", Context.MODE_PRIVATE, null);
            cursor = db.rawQuery("PRAGMA table_info(" + tableName + ")", null);
            if (cursor != null && cursor.getCount() > 0 && cursor.moveToFirst()) {
                do {
                    if (cursor.getString(1).equals(columnName)) {
                        columnFound = true;
                    }
                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            Log.v(null, e.toString());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            if (db != null) {
                db.close();
            }
        }
        return columnFound;
    }

    /**
     * Builds the text dump of a message by reflection. Zero-argument methods are indexed by name,
     * and getter names go into a TreeSet, so fields appear in alphabetical order of their getters.
     * Repeated fields use their List getters, singular fields need a matching setter, and unknown
     * fields follow last.
     */
    public static void appendMessageFields(final ProtoMessage message, final StringBuilder sb, final int n) {
        final HashMap<String, Method> map = new HashMap<String, Method>();
        final HashMap<String, Method> map2 = new HashMap<String, Method>();
        final TreeSet<String> set = new TreeSet<String>();
        for (final Method method : message.getClass().getDeclaredMethods()) {
            map2.put(method.getName(), method);
            if (method.getParameterTypes().length == 0) {
                map.put(method.getName(), method);
                if (method.getName().startsWith("get")) {
                    set.add(method.getName());
                }
            }
        }
        for (final String str : set) {
            final String replaceFirst = str.replaceFirst("get", "");
            String substring = replaceFirst;
            // A getter such as getTagsList is printed as repeated field "tags": "get" and "List"
            // are stripped and the first letter lowercased; OrBuilderList getters fall through to
            // the setter check instead.
            if (replaceFirst.endsWith("List")) {
                if (!replaceFirst.endsWith("OrBuilderList")) {
                    substring = replaceFirst.substring(0, 1).toLowerCase() + replaceFirst.substring(1, replaceFirst.length() - 4);
                    final Method method2 = map.get("get" + replaceFirst);
                    if (method2 != null) {
                        appendProtoField(sb, n, toSnakeCase(substring), ProtoMessage.invokeOrDie(method2, message));
                        continue;
                    }
                }
            }
            // Singular fields need a setter named "set" plus the field name; map2 holds methods of
            // any arity, so setters are found there.
            if (map2.get("set" + replaceFirst) != null) {
                // A getNameBytes getter is skipped when getName exists, so a string field is
                // printed once as text rather than also as bytes.
                if (replaceFirst.endsWith("Bytes")) {
                    final String string = "get" + replaceFirst.substring(0, replaceFirst.length() - 5);
                    if (map.containsKey(string)) {
                        continue;
                    }
                }
                final String substring2 = replaceFirst.substring(0, 1).toLowerCase() + replaceFirst.substring(1);
                final Method method3 = map.get("get" + replaceFirst);
                final Method method4 = map.get("has" + replaceFirst);
                if (method3 == null) {
                    continue;
                }
                final Object invokeOrDie = ProtoMessage.invokeOrDie(method3, message);
                boolean b;
                if (method4 == null) {
                    // b is true when the value equals its type's default
                    if (invokeOrDie instanceof Boolean) {
                        b = !(Boolean)invokeOrDie;
                    } else if (invokeOrDie instanceof Integer) {
                        b = (((Integer) invokeOrDie).intValue() == 0);
                    } else if (invokeOrDie instanceof Float) {
                        b = (((Float) invokeOrDie).floatValue() == 0.0f);
                    } else if (invokeOrDie instanceof Double) {
                        b = (((Double) invokeOrDie).doubleValue() == 0.0);
                    } else if (invokeOrDie instanceof String) {
                        b = invokeOrDie.equals("");
                    } else if (invokeOrDie instanceof ByteSequence) {
                        b = invokeOrDie.equals(ByteSequence.EMPTY);
                    } else if (invokeOrDie instanceof MessageBase) {
                        b = (invokeOrDie == ((MessageBase)invokeOrDie).getDefaultInstanceForType());
                    } else {
                        b = (invokeOrDie instanceof Enum && ((Enum)invokeOrDie).ordinal() == 0);
                    }
                    // After the inversion, b means the field is set: its value differs from the
                    // default for its type.
                    b = !b;
                } else {
                    // When a has-method exists, its result decides presence instead of the
                    // default-value comparison above.
                    b = (Boolean) ProtoMessage.invokeOrDie(method4, message);
                }
                if (!b) {
                    continue;
                }
                appendProtoField(sb, n, toSnakeCase(substring2), invokeOrDie);
            }
        }
        final UnknownFields unknownFields = message.unknownFields;
        if (unknownFields == null) {
            return;
        }
        for (int i = 0; i < unknownFields.count; ++i) {
            // Unknown fields are labelled by field number: a tag carries the wire type in its low
            // 3 bits, so tag 26 gives field 3.
            appendProtoField(sb, n, String.valueOf(unknownFields.tags[i] >>> 3), unknownFields.values[i]);
        }
    }

    /**
     * Returns true when the query yields at least one row; the database and cursor are both closed
     * by try-with-resources, and any failure is logged and reported as false.
     */
    public static boolean hasRecords(Context context, String sql) {
        try (SQLiteDatabase db = context
                .openOrCreateDatabase("MPS-TimeLog", Context.MODE_PRIVATE, null)) {
            try (Cursor cursor = db.rawQuery(sql, null)) {
                return cursor.getCount() > 0;
            }
        } catch (Exception e) {
            Log.v(null, e.toString());
        }
        return false;
    }

    /**
     * Sets the distance in pixels from the view's top to the first baseline; a negative n throws
     * IllegalArgumentException. API 28 and above use the platform setter; below that the top
     * padding is derived from font metrics.
     */
    public static void setTopPaddingFromBaseline(final TextView textView, final int n) {
        if (n < 0) {
            throw new IllegalArgumentException();
        }
        if (Build.VERSION.SDK_INT >= 28) {
            textView.setFirstBaselineToTopHeight(n);
            return;
        }
        final Paint.FontMetricsInt fontMetricsInt = textView.getPaint().getFontMetricsInt();
        int n2;
        if (textView.getIncludeFontPadding()) {
            // With font padding included, the metrics' top line is used; otherwise the ascent.
            // Both are negative because they lie above the baseline.
            n2 = fontMetricsInt.top;
        } else {
            n2 = fontMetricsInt.ascent;
        }
        // The new top padding is n minus the ascent's size: ascent -30 and n 40 give 10. When n is
        // not larger than that size, the padding is left as it is.
        if (n > Math.abs(n2)) {
            textView.setPadding(textView.getPaddingLeft(), n - -n2, textView.getPaddingRight(), textView.getPaddingBottom());
        }
    }

    /**
     * Creates every table and both indexes with IF NOT EXISTS, then runs migrations keyed on the
     * database's user version and sets it to 3. An exception at any step is logged and jumps past
     * setVersion, so the next call repeats the guarded steps. The helper calls open their own
     * connections to the same file while this one is open.
     */
    public static void initDatabase(ActivityBase activity) {
        try (SQLiteDatabase db = activity
                .openOrCreateDatabase("MPS-TimeLog", Context.MODE_PRIVATE, null)) {
            db.execSQL("CREATE TABLE IF NOT EXISTS Data ("
                    + "_id integer primary key autoincrement,client integer(4),project integer(4),activity integer(4),start timestamp,'end' timestamp,tags varchar(255),notes varchar(255));");
            db.execSQL(
                    "CREATE TABLE IF NOT EXISTS Client (_id integer primary key autoincrement,client varchar(100),archive integer(1));");
            db.execSQL(
                    "CREATE TABLE IF NOT EXISTS Project (_id integer primary key autoincrement,project varchar(100),client integer(4),rate varchar(10),archive integer(1));");
            db.execSQL(
                    "CREATE TABLE IF NOT EXISTS Activity (_id integer primary key autoincrement,activity varchar(100),project integer(4),client integer(4));");
            db.execSQL(
                    "CREATE TABLE IF NOT EXISTS Tag (_id integer primary key autoincrement,tag varchar(100));");
            db.execSQL("CREATE INDEX IF NOT EXISTS start1 on Data(start);");
            db.execSQL("CREATE INDEX IF NOT EXISTS end1 on Data('end');");

            // Version 0 databases may predate the tags column, so it is added when hasColumn does
            // not find it.
            if (db.getVersion() == 0 && !hasColumn(activity, "Data", "tags")) {
                db.execSQL("ALTER TABLE Data ADD COLUMN tags varchar(255);");
            }

            if (db.getVersion() < 2 && !hasRecords(activity, "SELECT * FROM Activity WHERE _id = -1 LIMIT 0, 1")) {
                // Inserts the Pause activity with id -1, the id buildFilterClause and
                // getFilterNames treat as the pause entry; the hasRecords check keeps the row from
                // being inserted twice.
                execSqlSafely(activity, "INSERT INTO Activity (_id, activity, project, client) VALUES (-1, 'Pause', '', '');");
            }

            if (db.getVersion() < 3) {
                if (!hasColumn(activity, "Client", "archive")) {
                    db.execSQL("ALTER TABLE Client ADD COLUMN archive integer(1);");
                }
                if (!hasColumn(activity, "Project", "archive")) {
                    db.execSQL("ALTER TABLE Project ADD COLUMN archive integer(1);");
                }
            }
            // Setting version 3 last means each migration step runs only until one call completes
            // without an exception.
            db.setVersion(3);
        } catch (Exception e) {
            Log.v(null, e.toString());
        }
    }

    /**
     * Sets the distance in pixels from the last baseline to the view's bottom, for all API levels;
     * a negative n throws IllegalArgumentException. The bottom or descent metric is positive below
     * the baseline, so descent 8 and n 20 give a bottom padding of 12; a smaller n leaves the
     * padding unchanged.
     */
    public static void setBottomPaddingFromBaseline(final TextView textView, final int n) {
        if (n < 0) {
            throw new IllegalArgumentException();
        }
        final Paint.FontMetricsInt fontMetricsInt = textView.getPaint().getFontMetricsInt();
        int n2;
        if (textView.getIncludeFontPadding()) {
            n2 = fontMetricsInt.bottom;
        } else {
            n2 = fontMetricsInt.descent;
        }
        if (n > Math.abs(n2)) {
            textView.setPadding(textView.getPaddingLeft(), textView.getPaddingTop(), textView.getPaddingRight(), n - n2);
        }
    }

    /**
     * Returns one flag per entry of the values_data array, true when that value appears in the
     * comma-separated "data" preference. Example: a preference "x,z" against options x, y, z gives
     * true, false, true.
     */
    public static boolean[] getSelectedDataTypes(Context context) {
        SharedPreferences sharedPrefs = context.getSharedPreferences("prefs", Context.MODE_PRIVATE);
        String data = getStringPref(context, sharedPrefs, "data", R.string.default_data);
        String[] allowedTypes = data.split(",");
        String[] dataOptions = context.getResources().getStringArray(R.array.values_data);
        boolean[] selectedDataTypes = new boolean[dataOptions.length];

        for (int i = 0; i < dataOptions.length; i++) {
            selectedDataTypes[i] = false;
            for (String type : allowedTypes) {
                if (type.equals(String.valueOf(dataOptions[i]))) {
                    selectedDataTypes[i] = true;
                    break;
                }
            }
        }

        return selectedDataTypes;
    }

    /**
     * Appends a full-width image button that starts the pro purchase flow; container must be the
     * id of a LinearLayout in the activity's current layout, as the cast requires.
     */
    public static void addBuyProButton(ActivityBase activityBase, int container) {
        ImageView buyProButton = new ImageView(activityBase);
        buyProButton.setImageResource(R.drawable.buy_pro);
        buyProButton.setOnClickListener(new BuyProClickListener(activityBase, 0));
        LinearLayout layout = (LinearLayout) activityBase.findViewById(container);
        layout.addView(buyProButton, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    /**
     * Builds SQL conditions from the stored filter preferences, each ending in " AND " so they
     * chain. The caller's query must alias tables as a, b, c and d, as used below. Stored ids are
     * turned into names by getFilterNames in mode 1, so each name ends with ';'. Without addWhere
     * the trailing " AND " is kept so the caller can append more conditions.
     */
    public static String buildFilterClause(ActivityBase activityBase, boolean withDates, boolean includeArchive, boolean addWhere) {
        SharedPreferences prefs = activityBase.getSharedPreferences("prefs", Context.MODE_PRIVATE);
        SharedPreferences defaultPrefs = PreferenceManager.getDefaultSharedPreferences(activityBase);
        String clientIDs = getStringPref(activityBase, prefs, "filter_client_id", -1);
        String clientFilter = getFilterNames(activityBase, "client", "Client", clientIDs, 1);
        String projectIDs = getStringPref(activityBase, prefs, "filter_project_id", -1);
        String projectFilter = getFilterNames(activityBase, "project", "Project", projectIDs, 1);
        String activityIDs = getStringPref(activityBase, prefs, "filter_activity_id", -1);
        String activityFilter = getFilterNames(activityBase, "activity", "Activity", activityIDs, 1);
        String tagIDs = getStringPref(activityBase, prefs, "filter_tags_id", -1);
        String startDate = getStringPref(activityBase, prefs, "filter_startdate", -1);
        String endDate = getStringPref(activityBase, prefs, "filter_enddate", -1);
        StringBuilder whereClause = new StringBuilder();

        //Client
        if (!clientFilter.isEmpty()) {
            // The trailing ';' is removed and the names become a quoted list with quotes doubled:
            // "A;B'C;" becomes ('A', 'B''C').
            clientFilter = clientFilter.substring(0, clientFilter.length() - 1);
            whereClause.append("(b.client IN ('");
            whereClause.append(clientFilter.replace("'", "''").replace(";", "', '"));
            whereClause.append("')) AND ");
        }

        //Project
        if (!projectFilter.isEmpty()) {
            projectFilter = projectFilter.substring(0, projectFilter.length() - 1);
            whereClause.append("(c.project IN ('");
            whereClause.append(projectFilter.replace("'", "''").replace(";", "', '"));
            whereClause.append("')) AND ");
        }

        //Activity
        if (!activityFilter.isEmpty()) {
            whereClause.append("(");
            // Pause is found by its localized label and matched by activity id -1 rather than by
            // name; its label is then removed from the name list, which may leave nothing else.
            if (activityFilter.contains(activityBase.getString(R.string.textview_pause))) {
                whereClause.append("a.activity = -1");
                activityFilter = activityFilter.replace(activityBase.getString(R.string.textview_pause) + ";", "");
                if (!activityFilter.isEmpty()) {
                    whereClause.append(" OR ");
                }
            }
            if (!activityFilter.isEmpty()) {
                activityFilter = activityFilter.substring(0, activityFilter.length() - 1);
                whereClause.append("d.activity IN ('");
                whereClause.append(activityFilter.replace("'", "''").replace(";", "', '"));
                whereClause.append("')");
            }
            whereClause.append(") AND ");
        }

        //Tag
        if (!tagIDs.isEmpty() && tagIDs.split(";").length > 0) {
            whereClause.append("(");
            for (String each : tagIDs.split(";")) {
                if (each.equals("-1")) {
                    whereClause.append("(a.tags IS NULL) OR (a.tags = '') OR ");
                } else {
                    whereClause.append("(a.tags LIKE '");
                    whereClause.append(each);
                    whereClause.append("') OR (a.tags LIKE '");
                    whereClause.append(each);
                    whereClause.append(";%') OR (a.tags LIKE '%;");
                    whereClause.append(each);
                    whereClause.append("') OR (a.tags LIKE '%;");
                    whereClause.append(each);
                    whereClause.append(";%') OR ");
                }
            }
            whereClause.setLength(whereClause.length() - 4);
            whereClause.append(") AND ");
        }

        //Start date
        if (withDates) {
            whereClause.append(!startDate.isEmpty() ? "a.start >= '" + startDate + "' AND " : "");

            //End date
            whereClause.append(!endDate.isEmpty() ? "a.end <= '" + endDate + "' AND " : "");
        }

        //Archive
        if (includeArchive && !defaultPrefs.getBoolean("showarchive", activityBase.getResources().getBoolean(R.bool.default_showarchive))) {
            whereClause.append("(b.archive IS NOT 1) AND (c.archive IS NOT 1) AND ");
        }

        // Removing the last five characters drops the trailing " AND ": "(x) AND " becomes " WHERE
        // (x)".
        if (addWhere && whereClause.length() > 0) {
            whereClause.insert(0, " WHERE ");
            whereClause.setLength(whereClause.length() - 5);
        }

        return whereClause.toString();
    }

    /**
     * Expects the parser to be on a start tag, counted as depth 1, and returns after its matching
     * end tag; text and other events are ignored.
     */
    public static void skipSubTree(XmlPullParser parser) throws IOException, XmlPullParserException {
        int depth = 1;
        while (depth > 0) {
            switch (parser.next()) {
                case XmlPullParser.END_TAG:
                    depth--;
                    break;
                case XmlPullParser.START_TAG:
                    depth++;
                    break;
            }
        }
    }

    /**
     * Returns the names whose ids appear in the ';'-separated ids, in case-insensitive name order
     * rather than the order of ids. Mode 0 separates with ", ", mode 1 ends every name with ';'.
     * For tags, id -1 puts the "without tags" label first; a row with id -1 gives the pause label
     * for activities and an empty name for any other type. Any failure gives "".
     */
    public static String getFilterNames(Context context, String type, String table, String ids, int mode) {
        try (SQLiteDatabase db = context
                .openOrCreateDatabase("MPS-TimeLog", Context.MODE_PRIVATE, null)) {
            Cursor cursor = db.rawQuery("SELECT _id, " + type + " FROM " + table + " ORDER BY " + type + " COLLATE NOCASE", null);
            cursor.moveToFirst();
            StringBuilder names = new StringBuilder();
            String[] unionArray = ids.split(";");

            if (type.equals("tag") && Arrays.asList(unionArray).contains("-1")) {
                names.append(context.getString(R.string.textview_without_tags));
                names.append(mode == 0 ? ", " : ";");
            }

            if (cursor.getCount() != 0 && cursor.isFirst()) {
                do {
                    if (Arrays.asList(unionArray).contains(cursor.getString(0))) {
                        names.append(cursor.getString(0).equals("-1")
                                ? type.equals("activity") ? context.getString(R.string.textview_pause) : ""
                                : cursor.getString(1));
                        names.append(mode == 0 ? ", " : ";");
                    }
                } while (cursor.moveToNext());
            }
            if (mode == 0 && names.length() > 0) {
                // In mode 0 this deletes the last comma and keeps its space: "A, B, " becomes "A,
                // B ".
                names.deleteCharAt(names.length() - 2);
            }
            cursor.close();
            return names.toString();
        } catch (Exception e) {
            Log.v(null, e.toString());
        }
        return "";
    }

    /**
     * Wraps the callback with the edit text only on API 27 and below; the instanceof check stops
     * an already wrapped callback from being wrapped again.
     */
    public static ActionMode.Callback wrapActionModeCallback(final ActionMode.Callback actionModeCallback, final TextView editText) {
        if (Build.VERSION.SDK_INT <= 27 && !(actionModeCallback instanceof ActionModeCallbackWrapper)) {
            return new ActionModeCallbackWrapper(actionModeCallback, editText);
        }
        return actionModeCallback;
    }

    /**
     * defaultValue is a string resource id, or -1 for an empty default. A stored empty string also
     * falls back to that default, so prefs cleared to "" by clearFilterPrefs read back as the
     * default.
     */
    public static String getStringPref(Context context, SharedPreferences prefs, String key, int defaultValue) {
        String storedString = prefs.getString(key, defaultValue != -1 ? context.getString(defaultValue) : "");
        if (storedString == null || storedString.isEmpty()) {
            return defaultValue != -1 ? context.getString(defaultValue) : "";
        }
        return storedString;
    }

    /**
     * Returns the first column of the first row; a null value, an empty result, where getString
     * throws and is caught, or any other error all give "".
     */
    public static String querySingleString(Context context, String sql) {
        try (SQLiteDatabase db = context.openOrCreateDatabase("MPS-TimeLog", Context.MODE_PRIVATE, null);
             Cursor cursor = db.rawQuery(sql, null)) {
            cursor.moveToFirst();
            return cursor.getString(0) != null ? cursor.getString(0) : "";
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Runs one statement on its own connection; failures are only logged, so the caller cannot
     * tell whether it took effect.
     */
    public static void execSqlSafely(Context context, String sql) {
        try (SQLiteDatabase db = context
                .openOrCreateDatabase("MPS-TimeLog", Context.MODE_PRIVATE, null)) {
            db.execSQL(sql);
        } catch (Exception e) {
            Log.v(null, e.toString());
        }
    }

    public static boolean isNetworkAvailable(Context context) {
        final ConnectivityManager conn = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Returns false when no connectivity service is available
        return conn != null && conn.getActiveNetworkInfo() != null && conn.getActiveNetworkInfo().isConnectedOrConnecting();
    }

    /**
     * Shows a warning dialog that back and outside taps cannot cancel; only its OK button closes
     * it. The darkTheme parameter, not the static field, picks the icon.
     */
    public static void showPermissionDialog(ActivityBase activity, boolean darkTheme) {
        AlertBuilder builder = new AlertBuilder(activity);
        AlertParams params = (AlertParams) builder.params;
        params.iconId = darkTheme ? R.drawable.ic_action_warning_dark : R.drawable.ic_action_warning_light;
        builder.setTitle(R.string.dialog_permission);
        builder.setMessage(R.string.message_permission);
        params.cancelable = false;
        builder.setPositiveButton(R.string.button_ok, new ButtonClickListener(2));
        builder.show();
    }

    /**
     * Writes empty strings instead of removing keys; getStringPref reads an empty value as its
     * default, which is "" for the filter keys buildFilterClause passes -1 for.
     */
    public static void clearFilterPrefs(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("prefs", Context.MODE_PRIVATE);
        SharedPreferences.Editor prefsEditor = prefs.edit();
        prefsEditor.putString("filter_client_id", "");
        prefsEditor.putString("filter_client_text", "");
        prefsEditor.putString("filter_project_id", "");
        prefsEditor.putString("filter_project_text", "");
        prefsEditor.putString("filter_activity_id", "");
        prefsEditor.putString("filter_activity_text", "");
        prefsEditor.putString("filter_startdate", "");
        prefsEditor.putString("filter_enddate", "");
        prefsEditor.putString("filter_tags_id", "");
        prefsEditor.apply();
    }

    public static void saveProtocol(Context context, String defaultProtocol) {
        SharedPreferences prefs = context.getSharedPreferences("prefs", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("protocol_selected", defaultProtocol);
        editor.apply();
    }

    /**
     * When the chosen pattern has no comma, every '.' becomes the chosen separator: "dd.MM.yyyy"
     * with "/" gives "dd/MM/yyyy"; patterns containing a comma are returned unchanged.
     */
    public static String getDateFormat(Activity context) {
        SharedPreferences defaultPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        String dateFormat = AppUtils.getStringPref(context, defaultPrefs, "date", R.string.default_date);
        return !dateFormat.contains(",")
                ? dateFormat.replace(".",
                AppUtils.getStringPref(context, defaultPrefs, "dateseparator", R.string.default_dateseparator))
                : dateFormat;
    }

    /**
     * An empty language preference leaves the system locale alone. Otherwise the default locale is
     * set and the resources' configuration updated only when its locale differs, so repeated calls
     * with the same language change nothing.
     */
    public static void applyLanguage(Context context) {
        SharedPreferences defaultPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        String lang = getStringPref(context, defaultPrefs, "language", -1);

        if (!lang.isEmpty()) {
            Locale myLocale = new Locale(lang);
            Locale.setDefault(myLocale);
            Resources res = context.getResources();
            Configuration conf = res.getConfiguration();
            if (!conf.locale.equals(myLocale)) {
                conf.locale = myLocale;
                context.getResources().updateConfiguration(conf, null);
            }
        }
    }

    /**
     * A "." preference formats 1234.5 as 1,234.50 with a two-decimal pattern, and "," as 1.234,50;
     * any other value keeps the default locale's separators.
     */
    public static java.text.DecimalFormatSymbols getDecimalFormatSymbols(Activity context) {
        SharedPreferences defaultPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        String separator = defaultPrefs.getString("dotcomma", context.getString(R.string.default_dotcomma));

        java.text.DecimalFormatSymbols decimalFormatSymbols = new java.text.DecimalFormatSymbols(Locale.getDefault());
        if (separator != null) {
            if (separator.equals(".")) {
                decimalFormatSymbols.setDecimalSeparator('.');
                decimalFormatSymbols.setGroupingSeparator(',');
            } else if (separator.equals(",")) {
                decimalFormatSymbols.setDecimalSeparator(',');
                decimalFormatSymbols.setGroupingSeparator('.');
            }
        }

        return decimalFormatSymbols;
    }

    /**
     * Chooses a style from the theme and button-colour preferences, combining them as name plus
     * suffix: "dark" and "red" give dark_red, and an unknown colour gets "_blue". Returns whether
     * the result is dark. setTheme only affects views inflated after it runs.
     */
    public static boolean applyTheme(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

        String theme = getStringPref(context, prefs, "theme", -1);
        String buttonColor = getStringPref(context, prefs, "button_color", -1);
        boolean darkTheme = false;
        String styleName = "light";
        if (theme.equals("dark")) {
            styleName = "dark";
            darkTheme = true;
        } else if (theme.equals("daynight")) {
            // For "daynight" the night bits of the current UI mode decide between the light and
            // dark names.
            int currentNightMode = (context.getResources().getConfiguration()).uiMode
                    & Configuration.UI_MODE_NIGHT_MASK;
            switch (currentNightMode) {
                case Configuration.UI_MODE_NIGHT_NO:
                    // Night off
                    break;
                case Configuration.UI_MODE_NIGHT_YES:
                    // Night on
                    styleName = "dark";
                    darkTheme = true;
                    break;
                case Configuration.UI_MODE_NIGHT_UNDEFINED:
                    // We don't know what mode we're in, assume notnight
                    break;
                default:
                    // Any other night value empties the name, so "_blue" and the other suffixes
                    // match no style below and the theme stays unchanged while false is returned.
                    styleName = "";
                    break;
            }
        }

        if (buttonColor.equals("gray")) {
            styleName = styleName.concat("_gray");
        } else if (buttonColor.equals("red")) {
            styleName = styleName.concat("_red");
        } else {
            styleName = styleName.concat("_blue");
        }

        if (styleName.equals("light_blue")) {
            context.setTheme(R.style.light_blue);
        }

        if (styleName.equals("dark_blue")) {
            context.setTheme(R.style.dark_blue);
        }

        if (styleName.equals("light_red")) {
            context.setTheme(R.style.light_red);
        }

        if (styleName.equals("dark_red")) {
            context.setTheme(R.style.dark_red);
        }

        if (styleName.equals("light_gray")) {
            context.setTheme(R.style.light_gray);
        }

        if (styleName.equals("dark_gray")) {
            context.setTheme(R.style.dark_gray);
        }

        return darkTheme;
    }

    public static String getTimeFormat(ActivityBase activity) {
        SharedPreferences defaultPrefs = PreferenceManager.getDefaultSharedPreferences(activity);
        String time24Format = getStringPref(activity, defaultPrefs, "time", R.string.default_time);
        // Only the stored string "true" selects 24-hour "HH:mm"; anything else gives 12-hour
        // "hh:mm a", such as "02:05 PM".
        return time24Format.equals("true") ? "HH:mm" : "hh:mm a";
    }

    /**
     * Builds the activation dialog, or the deactivation one when the encrypted flag is set, and
     * stores it in activationDialog for handleActivationResult. Back and outside taps cannot
     * cancel it, and the keyboard is requested visible. The encrypted preferences are read several
     * times, so the activation state decides title, button text, field state and privacy views
     * together.
     */
    public static void showActivationDialog(Activity context) {
        SharedPreferences prefs = context.getSharedPreferences("prefs", Context.MODE_PRIVATE);
        SecurePreferences securePrefs = AppUtils.getEncryptedPrefs(context);
        darkTheme = AppUtils.applyTheme(context);

        final View view = (context).getLayoutInflater().inflate(R.layout.dialog_activation, null);

        EditText edittextKey = (EditText) view.findViewById(R.id.edittext_edit);
        edittextKey.setFocusableInTouchMode(true);
        edittextKey.requestFocus();

        if (!securePrefs.getBoolean("activation_status", false)) {
            edittextKey.addTextChangedListener(new NameTextWatcher(edittextKey, 3));
        } else {
            // Only the part before the first '-' of the stored key stays visible: "ABCD-1234-5678"
            // is shown as "ABCD-***-***", and the field is disabled.
            edittextKey.setText(Objects.requireNonNull(prefs.getString("key", "")).replaceAll("-(.*)", "-***-***"));
            edittextKey.setEnabled(false);
        }

        AlertBuilder dialogBuilder = new AlertBuilder(context);
        dialogBuilder.setTitle(
                !securePrefs.getBoolean("activation_status", false) ? R.string.dialog_activation : R.string.dialog_deactivation);
        dialogBuilder.setView(view);
        dialogBuilder.setNegativeButton(R.string.button_cancel, new ButtonClickListener(2));
        dialogBuilder.setPositiveButton(
                !securePrefs.getBoolean("activation_status", false) ? R.string.button_ok : R.string.button_deactivate, new ButtonClickListener(2));
        activationDialog = dialogBuilder.create();

        if (activationDialog.getWindow() != null) {
            activationDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        }

        activationDialog.setCanceledOnTouchOutside(false);  //to not make it dismissable by clicking "outside" the dialog area. default is true means dismiss
        activationDialog.setCancelable(false);
        activationDialog.show();

        TextView textviewPrivacyPolicy = (TextView) activationDialog.findViewById(R.id.textview_privacy_policy);
        CheckBox checkboxPrivacyPolicy = (CheckBox) activationDialog.findViewById(R.id.checkbox_privacy_policy);

        if (textviewPrivacyPolicy != null && checkboxPrivacyPolicy != null) {
            if (!securePrefs.getBoolean("activation_status", false)) {
                textviewPrivacyPolicy.setText(Html.fromHtml(context.getString(R.string.textview_privacy_policy), Html.FROM_HTML_MODE_COMPACT));
                textviewPrivacyPolicy.setMovementMethod(LinkMovementMethod.getInstance());
            } else {
                textviewPrivacyPolicy.setVisibility(View.GONE);
                checkboxPrivacyPolicy.setVisibility(View.GONE);
            }

            // The positive button's listener is replaced after show(), when the button exists,
            // with one holding the key field and privacy views; this happens only when both
            // privacy views are present in the layout.
            activationDialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new ActivateClickListener(securePrefs,
                    edittextKey, context, checkboxPrivacyPolicy, textviewPrivacyPolicy));
        }
    }
}
