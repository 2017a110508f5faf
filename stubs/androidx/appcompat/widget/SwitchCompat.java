// Stand-in for appcompat's SwitchCompat: its thumb position, driven by SwitchThumbProperty.
package androidx.appcompat.widget;

import android.content.Context;
import android.widget.Switch;

public class SwitchCompat extends Switch {
    public float mThumbPosition;

    public SwitchCompat(Context context) {
        super(context);
    }

    public void setThumbPosition(float position) {
        mThumbPosition = position;
        invalidate();
    }
}
