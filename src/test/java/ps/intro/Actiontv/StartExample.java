/*
 * Starts a StandInPanel, launches whatever activity the manifest marks as launcher, and prints the
 * activity's class name followed by every visible non-empty text on its screen. The panel runs for
 * the whole launch, so requests sent while the activity starts can be answered, and it is stopped
 * in finally even if the launch fails.
 */
package ps.intro.Actiontv;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import panel.StandInPanel;

/**
 * The README's start: the stand-in panel, then the launcher activity from the manifest, then the
 * texts on its screen.
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {
    @Test
    public void start() throws Exception {
        StandInPanel panel = StandInPanel.start();
        try {
            Context context = RuntimeEnvironment.getApplication();
            // Resolved from the manifest, so the test follows the launcher entry wherever it
            // points.
            Intent launcher = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
            Activity activity = Robolectric.buildActivity(
                    Class.forName(launcher.getComponent().getClassName()).asSubclass(Activity.class), launcher).setup().get();
            System.out.println("== " + activity.getClass().getSimpleName());
            print(activity.getWindow().getDecorView());
        } finally {
            panel.stop();
        }
    }

    private static void print(View view) {
        // A hidden view is skipped together with everything below it.
        if (!view.isShown()) {
            return;
        }
        // Texts are printed depth-first in child order, and empty ones are left out.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
