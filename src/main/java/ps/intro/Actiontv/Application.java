/*
 * Stores the running application instance in a static field in onCreate; getContext returns null
 * until that has run.
 */
package ps.intro.Actiontv;

import android.content.Context;

/**
 * Keeps the application instance, so that code without an activity at hand has a context.
 */
public class Application extends android.app.Application {
    private static Application instance;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }

    public static Context getContext() {
        return instance;
    }
}
