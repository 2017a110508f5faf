// Stand-in for core's ActivityRecreator statics that TaskRunnable kind 3 invokes.
package unnamed;

import java.lang.reflect.Method;

public class ActivityRecreator {

    public static Method stopWithReasonMethod;
    public static Method stopMethod;
}
