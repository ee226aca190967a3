/*
 * Called directly, not posted, from PreDrawListener; it passes the view's current width and height
 * to onVideoSizeMeasured.
 */
package ps.intro.Actiontv.ui.activity;

class PreDrawRunnable implements Runnable {
    final PreDrawListener listener;

    PreDrawRunnable(PreDrawListener listener) {
        this.listener = listener;
    }

    @Override
    public void run() {
        listener.activity.onVideoSizeMeasured(listener.view.getWidth(), listener.view.getHeight());
    }
}
