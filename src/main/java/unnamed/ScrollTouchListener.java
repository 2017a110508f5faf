package unnamed;

import android.view.MotionEvent;
import android.view.View;

import net.obdalin.timelog.Edit;

/**
 * Counterpart of ParentTouchListener: a touch on the page outside the notes field lets the page
 * scroll again.
 */
public final class ScrollTouchListener implements View.OnTouchListener {

    public final Edit edit;

    public ScrollTouchListener(Edit edit) {
        this.edit = edit;
    }

    @Override
    public final boolean onTouch(View view, MotionEvent event) {
        edit.notesField.getParent().requestDisallowInterceptTouchEvent(false);
        return false;
    }
}
