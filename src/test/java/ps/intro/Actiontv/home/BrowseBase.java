/*
 * Helpers shared by the browsing tests, on top of PanelTest's running panel: reading and tapping
 * the rows a RecyclerView has laid out, pressing a dialog's OK, checking which screen was started
 * next, and picking the panel's recorded requests by mode. Row helpers look up each row's
 * R.id.txt_title, so every list tested must use that id in its rows.
 */
package ps.intro.Actiontv.home;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import ps.intro.Actiontv.AppHelper;
import ps.intro.Actiontv.PanelTest;
import ps.intro.Actiontv.R;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** Helpers of the browsing tests: the rows a list shows, taps, dialogs and started screens. A TV-sized screen. */
@Config(qualifiers = "w1280dp-h720dp")
public abstract class BrowseBase extends PanelTest {

    protected static SharedPreferences prefs() {
        return AppHelper.getPreferences(RuntimeEnvironment.getApplication());
    }

    /** The titles the list's laid-out rows show, in order. */
    protected static List<String> titles(RecyclerView list) {
        List<String> titles = new ArrayList<>();
        // Only the children currently laid out are read, not the whole adapter, so rows scrolled
        // off screen are missing.
        for (int i = 0; i < list.getChildCount(); i++) {
            titles.add(((TextView) list.getChildAt(i).findViewById(R.id.txt_title)).getText().toString());
        }
        return titles;
    }

    protected static void awaitTitles(RecyclerView list, String... expected) {
        try {
            // On a timeout the assertion below is run instead, so the failure shows the expected
            // and actual titles rather than the timeout message.
            await(() -> titles(list).equals(Arrays.asList(expected)));
        } catch (AssertionError e) {
            assertEquals(Arrays.asList(expected), titles(list));
        }
    }

    /** Clicks the row that shows this title. */
    protected static void tap(RecyclerView list, String title) {
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            // The first row with a matching title gets the click.
            if (title.equals(((TextView) row.findViewById(R.id.txt_title)).getText().toString())) {
                row.performClick();
                return;
            }
        }
        throw new AssertionError("no row " + title + " in " + titles(list));
    }

    /** Waits for a dialog on screen, presses its OK and gives its message. */
    protected static String pressOk() {
        // Waits on the latest dialog being shown, so an earlier dialog that has since been
        // dismissed does not count.
        await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        String message = ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        return message;
    }

    /** The next screen the activity started: its class must be as given. */
    protected static Intent started(Activity activity, Class<?> screen) {
        // Taking the next started activity removes it from the queue, so each call checks the
        // following start.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        // A missing intent is compared as null, so the test fails with both names instead of a
        // NullPointerException.
        assertEquals(screen.getName(), intent == null ? null : intent.getComponent().getClassName());
        return intent;
    }

    /** The requests of one mode that the panel received, in order. */
    protected List<JSONObject> requests(String mode) {
        List<JSONObject> found = new ArrayList<>();
        for (JSONObject request : panel.requests()) {
            // optString gives an empty string for a request with no mode, so such requests never
            // match.
            if (mode.equals(request.optString("mode"))) {
                found.add(request);
            }
        }
        return found;
    }
}
