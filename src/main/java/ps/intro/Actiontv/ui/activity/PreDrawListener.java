/*
 * One-shot hook for runAfterPreDraw: the first pre-draw removes it, passes the view's laid-out
 * size to the activity via PreDrawRunnable, and lets the frame draw.
 */
package ps.intro.Actiontv.ui.activity;

import android.view.View;
import android.view.ViewTreeObserver;

class PreDrawListener implements ViewTreeObserver.OnPreDrawListener {
    final ExoPlayerActivity activity;
    final View view;

    PreDrawListener(ExoPlayerActivity exoPlayerActivity, View view) {
        this.activity = exoPlayerActivity;
        this.view = view;
    }

    @Override
    public boolean onPreDraw() {
        view.getViewTreeObserver().removeOnPreDrawListener(this);
        new PreDrawRunnable(this).run();
        return true;
    }
}
