/*
 * Passes the listener's view width and height to setVideoSize, run directly on the calling thread.
 */
package ps.intro.Actiontv.ui.activity;

class WindowSizeRunnable implements Runnable {

    final WindowSizeListener listener;

    WindowSizeRunnable(WindowSizeListener listener) {
        this.listener = listener;
    }

    @Override
    public void run() {
        listener.activity.setVideoSize(listener.view.getWidth(), listener.view.getHeight());
    }
}
