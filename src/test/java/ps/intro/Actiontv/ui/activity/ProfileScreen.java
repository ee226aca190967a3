/*
 * Holds the shared driver for the profile and sign-in screen: launching it under Robolectric,
 * clicking and typing by view id, and reading toasts, dialogs and started intents. It also reads
 * and writes the profile table through DatabaseHelper and the preferences through AppHelper. Every
 * view helper reads the activity field that launch() sets, so launch() must come before any click,
 * type or list call. The remaining protected methods are whole scenarios that take the screen
 * class, so each subclass can run the same checks against its own activity. The panel field and
 * await() come from PanelTest.
 */
package ps.intro.Actiontv.ui.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import panel.StandInPanel;
import ps.intro.Actiontv.AppHelper;
import ps.intro.Actiontv.PanelTest;
import ps.intro.Actiontv.R;
import ps.intro.Actiontv.database.DatabaseHelper;
import ps.intro.Actiontv.model.Profile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** What ProfileActivityTest and ProfileActivityTVTest share: driving the sign-in/profile screen. */
abstract class ProfileScreen extends PanelTest {
    /**
     * A ten-digit activation code that tests subscribe on the panel and store on profiles.
     */
    static final String CODE = "1234567890";

    /**
     * The activity last launched; replaced on every launch() call, and read by all the view and
     * started-intent helpers.
     */
    protected Activity activity;

    protected static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    protected Activity launch(Intent intent) throws ClassNotFoundException {
        // The activity class is resolved from the intent's component, so a launcher intent opens
        // whatever activity it names. setup() runs the lifecycle up to resumed before the views
        // are read.
        activity = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
        return activity;
    }

    /** The screen as SettingsActivity opens it. */
    protected static Intent fromSettings(Class<? extends Activity> screen, int mode) {
        // SettingsActivity sends FROM_SETTINGS set to true together with a MODE number; the tests
        // use modes 1 to 4.
        return new Intent(app(), screen).putExtra("FROM_SETTINGS", true).putExtra("MODE", mode);
    }

    protected View view(int id) {
        return activity.findViewById(id);
    }

    protected void click(int id) {
        // The click goes through performClick, so the view's click listener runs on the test
        // thread at once.
        view(id).performClick();
    }

    protected void type(int id, String text) {
        ((EditText) view(id)).setText(text);
    }

    protected String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    protected boolean shown(int id) {
        // isShown is false if the view or any ancestor is not visible, so this checks which frame
        // or tab is actually on screen, not just the view's own flag.
        return view(id).isShown();
    }

    /** Picks the create form's second login type, "Username and password". */
    protected void chooseUserPassActivation() {
        ((RadioGroup) view(R.id.rbtng_login_type)).getChildAt(1).performClick();
    }

    protected static String toast() {
        // The latest toast's text, or null if none has been shown yet.
        return ShadowToast.getTextOfLatestToast();
    }

    protected static void awaitToast(String text) {
        // Polls until the latest toast matches, for messages that arrive after a panel reply on
        // another thread.
        await(() -> text.equals(toast()));
    }

    /** The message of the message dialog that the panel's answer brings up. */
    protected static String awaitDialog() {
        // Waits until a dialog is both created and showing, then reads the platform message view
        // inside it.
        await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        Dialog dialog = ShadowDialog.getLatestDialog();
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    protected Intent started() {
        // Peeks without removing, so a later awaitHome or getNextStartedActivity still sees the
        // same intent.
        return shadowOf(activity).peekNextStartedActivity();
    }

    /** Waits for this screen to finish into MasterActivity, and takes that intent off the (shared) started list. */
    protected void awaitHome() {
        // Finishing comes first and the started activity is checked after, because the screen
        // starts MasterActivity as it closes.
        await(() -> activity.isFinishing());
        assertEquals(MasterActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    protected JSONObject lastRequest() {
        List<JSONObject> requests = panel.requests();
        // The newest JSON body the panel received; it fails if no request was made.
        return requests.get(requests.size() - 1);
    }

    protected static SharedPreferences prefs() {
        // The same preferences file the app reads, so values written here are seen by the next
        // launch.
        return AppHelper.getPreferences(app());
    }

    protected static int store(String name, String profilePassword, String code, String username, String password) {
        Profile profile = new Profile();
        profile.name = name;
        profile.profilePassword = profilePassword;
        profile.code = code;
        profile.username = username;
        profile.password = password;
        // Seeded profiles always get avatar "woman" and type 1, which is why edit checks expect
        // those values back.
        profile.avatar = "woman";
        profile.type = 1;
        // insertUser's return value is used as the row id, which tests compare with SP_USER_ID or
        // pass as intent extras.
        return new DatabaseHelper(app()).insertUser(profile);
    }

    protected static Profile row(int id) {
        return new DatabaseHelper(app()).getUser(id);
    }

    protected static List<Profile> rows() {
        return new DatabaseHelper(app()).getUsers();
    }

    /** The names in the profile grid, in order. */
    protected List<String> listed() {
        List<String> names = new ArrayList<>();
        // Reads each laid-out row's name label, giving stored profiles in grid order and then the
        // add tile when it is shown.
        for (View item : items()) {
            names.add(((TextView) item.findViewById(R.id.txt_profile_name)).getText().toString());
        }
        return names;
    }

    /**
     * Clicks the first row whose label matches exactly, and fails with the name if no row matches.
     */
    protected void tapProfile(String name) {
        for (View item : items()) {
            if (name.equals(((TextView) item.findViewById(R.id.txt_profile_name)).getText().toString())) {
                item.performClick();
                return;
            }
        }
        throw new AssertionError(name + " is not listed");
    }

    private List<View> items() {
        // Fails early with a clear message when another frame is up, rather than returning an
        // empty or stale list.
        assertTrue("the profile list is not shown", shown(R.id.frame_profiles_list));
        RecyclerView list = (RecyclerView) view(R.id.rv_profiles);
        // Idles the main looper so pending adapter updates are posted before the layout pass.
        shadowOf(Looper.getMainLooper()).idle();
        // A fixed 1080 by 1920 measure and layout makes the RecyclerView create its child rows,
        // which it does not do until laid out.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        List<View> items = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            items.add(list.getChildAt(i));
        }
        return items;
    }

    /** The launcher intent opens the screen on its sign-in tabs. */
    protected void launchesOnSignInTabs(Intent launcher, Class<? extends Activity> screen) throws Exception {
        assertEquals(screen.getName(), launch(launcher).getClass().getName());
        // The code tab is the default: the three tab headers are shown and the accounts tab is
        // hidden until chosen.
        assertTrue(shown(R.id.item_activation_code) && shown(R.id.item_user_pass) && shown(R.id.item_accounts));
        assertTrue(shown(R.id.tab_login_code) && shown(R.id.btn_login_code));
        assertFalse(shown(R.id.tab_accounts));
        click(R.id.item_user_pass);
        assertTrue(shown(R.id.tab_login_user_pass) && !shown(R.id.tab_login_code));
        click(R.id.item_accounts);
        // With no stored profiles, the accounts tab lists only the add tile.
        assertEquals(List.of("Add Profile"), listed());
    }

    /** A saved login and the only profile, without a password: the saved login alone is tried and kept. */
    protected void savedLoginWinsOverTheOnlyProfile(Class<? extends Activity> screen) throws Exception {
        panel.subscribe(CODE);
        store("Bob", "", "0000000000", "bob", "secret");
        // A saved code login (type 2) alongside a stored profile that has no password, so both
        // could sign in at start.
        prefs().edit().putInt("SP_VAR_LOGIN_TYPE", 2).putString("SP_VAR_ACTIVATION_CODE", CODE).apply();
        launch(new Intent(app(), screen));
        awaitHome();
        assertEquals(CODE, prefs().getString("SP_VAR_ACTIVATION_CODE", ""));
        // The preference default here is 0, so -1 means the screen wrote -1 itself rather than
        // Bob's row id.
        assertEquals(-1, prefs().getInt("SP_USER_ID", 0));
        // One request means Bob's credentials were never sent; only the saved code was tried.
        assertEquals(1, panel.requests().size());
    }

    /** A refusal that brings only its status and message shows that message, then the profile's sign-in. */
    protected void bareRefusalIsShown(Class<? extends Activity> screen) throws Exception {
        // The regular panel is stopped so this bare server can take its port and answer every path
        // the same way.
        panel.stop();
        HttpServer bare = HttpServer.create(new InetSocketAddress("127.0.0.1", StandInPanel.PORT), 0);
        bare.createContext("/", exchange -> {
            // A reply with only a status and a message, lacking the fields an accepted reply
            // brings, which the screen still has to show as a refusal.
            byte[] answer = "{\"status\":103,\"message\":\"No subscription\"}".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, answer.length);
            exchange.getResponseBody().write(answer);
            exchange.close();
        });
        bare.start();
        try {
            store("Anna", "1111", CODE, "", "");
            launch(new Intent(app(), screen));
            click(R.id.item_accounts);
            tapProfile("Anna");
            type(R.id.etxt_login_password, "1111");
            click(R.id.btn_login);
            assertEquals("No subscription", awaitDialog());
            assertTrue(shown(R.id.frame_profile_login));
        } finally {
            bare.stop(0);
            panel = StandInPanel.start();
        }
    }

    /** MODE 3 on a profile gone before "Edit": only the failure is told, and the form stays. */
    protected void failedEditIsToldOnlyAsFailure(Class<? extends Activity> screen) throws Exception {
        panel.subscribe(CODE);
        int id = store("Anna", "", CODE, "", "");
        launch(fromSettings(screen, 3).putExtra("USER_ID", id));
        // The row is deleted after the form was filled from it, so the Edit click targets a
        // profile that no longer exists.
        new DatabaseHelper(app()).deleteUsers();
        click(R.id.btn_create_profile);
        awaitToast("Failed to create profile");
        // The failure toast alone must appear; a success toast alongside it would mean the missing
        // row was taken as edited.
        assertFalse(ShadowToast.showedToast("Profile has been edited successfully"));
        assertTrue(shown(R.id.frame_create_profile));
    }

    /** MODE 3: the stored profile fills the form, and "Edit" updates its row, keeping what was not changed. */
    protected void editsProfileFromSettings(Class<? extends Activity> screen) throws Exception {
        panel.subscribe(CODE);
        int id = store("Anna", "1111", CODE, "", "");
        launch(fromSettings(screen, 3).putExtra("USER_ID", id));
        assertTrue(shown(R.id.frame_create_profile));
        assertEquals("Anna", text(R.id.etxt_profile_name));
        assertEquals(CODE, text(R.id.etxt_profile_code));
        assertEquals("Edit", text(R.id.btn_create_profile));
        type(R.id.etxt_profile_name, "Annie");
        // The password is typed again while the edit fields are set, and the same value is
        // expected back in the row.
        type(R.id.etxt_profile_password, "1111");
        click(R.id.btn_create_profile);
        awaitToast("Profile has been edited successfully");
        assertTrue(activity.isFinishing());
        Profile edited = row(id);
        assertEquals(1, rows().size());
        assertEquals("Annie", edited.name);
        assertEquals(CODE, edited.code);
        assertEquals("1111", edited.profilePassword);
        // Avatar and type were not on the form's edited fields, so the seeded values must survive
        // the update.
        assertEquals("woman", edited.avatar);
        assertEquals(1, edited.type);
    }
}
