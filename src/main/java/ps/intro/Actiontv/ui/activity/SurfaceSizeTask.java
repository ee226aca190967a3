/*
 * Called directly from the pre-draw listener, not posted, and hands the listened view's current
 * width and height to the activity as the libVLC window size.
 */
package ps.intro.Actiontv.ui.activity;

class SurfaceSizeTask implements Runnable {

    final SurfaceSizeListener listener;

    SurfaceSizeTask(SurfaceSizeListener listener) {
        this.listener = listener;
    }

    public void run() {
        listener.activity.setVoutWindowSize(listener.view.getWidth(), listener.view.getHeight());
    }
}
