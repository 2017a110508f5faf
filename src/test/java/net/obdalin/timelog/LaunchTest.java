/*
 * Starts the app the way a launcher does and checks the screen it opens. mountStorage marks
 * external storage mounted and empties FileProvider's static root cache. MainTest.start also calls
 * it, because each test has its own storage folder. launch then resolves the single launcher
 * activity from the manifest and builds it through setup.
 */
package net.obdalin.timelog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Environment;
import android.view.View;

import androidx.core.content.FileProvider;

import java.lang.reflect.Field;
import java.util.List;
import java.util.Map;

import net.obdalin.timelog.activation.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

    /**
     * Mounts external storage. FileProvider caches its roots statically while each test has its
     * own storage folder, so the cache is emptied for every test that shares files.
     */
    static void mountStorage() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        try {
            // Reflection reaches FileProvider's private static sCache field. A missing field or
            // refused access becomes an AssertionError, so the test fails instead of running with
            // roots cached by an earlier test.
            Field cache = FileProvider.class.getDeclaredField("sCache");
            cache.setAccessible(true);
            ((Map<?, ?>) cache.get(null)).clear();
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Starts the activity that the manifest names for the launcher intent, as the host does. */
    static Activity launch() throws ClassNotFoundException {
        mountStorage();
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        // The package is set on the intent, so only this app's manifest entries are returned;
        // exactly one launcher activity is required.
        List<ResolveInfo> found = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(intent, 0);
        assertEquals(1, found.size());
        // asSubclass throws ClassCastException if the class the manifest names is not an Activity.
        Class<? extends Activity> launcher = Class.forName(found.get(0).activityInfo.name).asSubclass(Activity.class);
        // The class is set on the same intent, so the activity still receives the MAIN action and
        // LAUNCHER category.
        intent.setClassName(found.get(0).activityInfo.packageName, found.get(0).activityInfo.name);
        return Robolectric.buildActivity(launcher, intent).setup().get();
    }

    @Test
    public void mainStartsThroughTheLauncherIntent() throws Exception {
        Activity activity = launch();
        assertTrue(activity instanceof Main);
        assertNotNull(activity.getActionBar());
        // The client, start and protocol buttons must all be visible on first launch.
        for (int id : new int[] {R.id.button_client, R.id.button_start, R.id.button_protocol})
            assertEquals(View.VISIBLE, activity.findViewById(id).getVisibility());
    }
}
