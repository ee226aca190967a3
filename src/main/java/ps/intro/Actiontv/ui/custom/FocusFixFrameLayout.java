package ps.intro.Actiontv.ui.custom;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * Only the two-argument constructor exists, so this view is built by inflating layout XML.
 */
public class FocusFixFrameLayout extends FrameLayout {

    public FocusFixFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    // Only clears focus while the layout is attached to a parent.
    @Override
    public void clearFocus() {
        // A detached layout silently ignores the call and keeps its current focus state.
        if (getParent() != null) {
            super.clearFocus();
        }
    }
}
