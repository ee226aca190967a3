/*
 * Waits for the view's next pre-draw and removes itself so it acts only once. It then passes the
 * view's measured size to the activity through SurfaceSizeTask, and returning true lets that draw
 * go ahead.
 */
package ps.intro.Actiontv.ui.activity;

import android.view.View;

class SurfaceSizeListener
        implements android.view.ViewTreeObserver.OnPreDrawListener {

    final VodPlayerActivity activity;
    final View view;

    SurfaceSizeListener(VodPlayerActivity activity, View view) {
        this.activity = activity;
        this.view = view;
    }

    public boolean onPreDraw() {
        view.getViewTreeObserver().removeOnPreDrawListener(this);
        new SurfaceSizeTask(this).run();
        return true;
    }
}
