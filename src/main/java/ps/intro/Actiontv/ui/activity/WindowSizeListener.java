/*
 * Sizes the VLC output to a view once: on its first pre-draw it unregisters itself and hands the
 * view's size to setVideoSize.
 */
package ps.intro.Actiontv.ui.activity;

import android.view.View;
import android.view.ViewTreeObserver;

class WindowSizeListener implements ViewTreeObserver.OnPreDrawListener {

    final View view;
    final PlayerActivity activity;

    WindowSizeListener(PlayerActivity activity, View view) {
        this.activity = activity;
        this.view = view;
    }

    @Override
    public boolean onPreDraw() {
        view.getViewTreeObserver().removeOnPreDrawListener(this);
        new WindowSizeRunnable(this).run();
        // Returning true lets the pending draw go ahead.
        return true;
    }
}
