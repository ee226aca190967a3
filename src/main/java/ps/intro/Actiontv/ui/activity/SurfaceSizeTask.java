package ps.intro.Actiontv.ui.activity;

/**
 * Passes the watched view's current width and height to setVoutWindowSize.
 */
class SurfaceSizeTask implements Runnable {

    final SurfaceSizeListener listener;

    SurfaceSizeTask(SurfaceSizeListener surfacesizelistener) {
        listener = surfacesizelistener;
    }




    public void run() {
        SurfaceSizeListener surfacesizelistener = listener;
        surfacesizelistener.activity.setVoutWindowSize(surfacesizelistener.view.getWidth(), listener.view.getHeight());
    }
}
