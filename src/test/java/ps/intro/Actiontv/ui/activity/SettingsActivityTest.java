/*
 * Robolectric tests that open SettingsActivity, click its menu grid by entry title and work its
 * dialogs, then check preferences, the local database, the panel's received requests and which
 * activity is started. The menu and the dialog lists are RecyclerViews, so rows() lays each out
 * before reading children. The dialogs are DialogFragments looked up by tag, and the looper is
 * idled after every click so the fragment and its dialog exist before the next step. Tests that
 * change the locale rely on the @After method to put the default back.
 */
package ps.intro.Actiontv.ui.activity;

import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import ps.intro.Actiontv.AppHelper;
import ps.intro.Actiontv.PanelTest;
import ps.intro.Actiontv.R;
import ps.intro.Actiontv.database.DatabaseHelper;
import ps.intro.Actiontv.model.Channel;
import ps.intro.Actiontv.model.PackageInfo;
import ps.intro.Actiontv.model.Profile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Jobs 20 to 27: SettingsActivity's menu entries, clicked as a user would, with their dialogs,
 * against the stand-in panel.
 */
public class SettingsActivityTest extends PanelTest {

    /**
     * The entries every signed-in state shows, in grid order; profile-type entries are appended
     * after them.
     */
    private static final List<String> COMMON = Arrays.asList("Video player", "Lock packages", "Reset",
            "Refresh packages", "User demands", "Language", "Activation code");

    /**
     * Captured at construction, before any test changes it, so restoreLocale can put it back.
     */
    private final Locale locale = Locale.getDefault();
    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * Set by open(); entries(), click() and the dialog lookups all read this instance.
     */
    private SettingsActivity settings;

    @After
    public void restoreLocale() {
        // The language test changes the JVM default locale, which would otherwise leak into later
        // tests.
        Locale.setDefault(locale);
    }

    private SharedPreferences prefs() {
        return AppHelper.getPreferences(app);
    }

    private DatabaseHelper db() {
        return new DatabaseHelper(app);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private SettingsActivity open() {
        // Each call builds a new activity and replaces the field, so a reopened screen reflects
        // saved preferences.
        settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        return settings;
    }

    /** Lays the list out (as the screen would) so that its rows exist. */
    private static RecyclerView laidOut(RecyclerView list) {
        // A tall 1920 by 4000 area so every menu or package row is laid out at once, not just the
        // rows a real screen height would hold.
        list.measure(View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1920, 4000);
        return list;
    }

    /** The list's rows, in order. */
    private static List<View> rows(RecyclerView list) {
        laidOut(list);
        List<View> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            rows.add(list.getChildAt(i));
        }
        return rows;
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /** The menu's entry titles in grid order. */
    private List<String> entries() {
        List<String> titles = new ArrayList<>();
        // Reads the title text of each laid-out menu row, so the order is the adapter's order.
        for (View row : rows(settings.findViewById(R.id.rv_menu))) {
            titles.add(text(row, R.id.txt_title));
        }
        return titles;
    }

    /** Clicks the menu entry of that title, then lets what it opens appear. */
    private void click(String title) {
        // The assertion message lists the current titles, so a missing entry shows what was there
        // instead.
        int index = entries().indexOf(title);
        assertTrue(title + " in " + entries(), index >= 0);
        // The click goes to the row's holder view, which carries the listener, rather than to the
        // row root.
        rows(settings.findViewById(R.id.rv_menu)).get(index).findViewById(R.id.holder).performClick();
        idle();
    }

    private Dialog dialog(String tag) {
        DialogFragment fragment = (DialogFragment) settings.getSupportFragmentManager().findFragmentByTag(tag);
        // Null when no fragment has that tag, which tests use to show a dialog never opened.
        return fragment == null ? null : fragment.getDialog();
    }

    /** Types into the dialog's field and presses its OK button. */
    private static void typeAndOk(Dialog dialog, int field, String text) {
        ((EditText) dialog.findViewById(field)).setText(text);
        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idles after OK so any toast or follow-up dialog the handler posts is in place for the
        // next assertion.
        idle();
    }

    /** Presses OK on the confirm dialog the last entry opened. */
    private static void confirm() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    private Intent nextStarted() {
        // Removes the intent from the started list, so repeated calls walk through the intents in
        // order.
        return shadowOf(settings).getNextStartedActivity();
    }

    /** The stale local copy the reset and refresh entries must drop. */
    private void storeLocalPackages() {
        // Package 99 and channel 999 are ids the panel does not send, so their absence later shows
        // the local copy was replaced.
        db().insertCategory(new PackageInfo(99, "Old", "", 1, 1, 1, null));
        db().insertChannels(Collections.singletonList(new Channel(999, "Old", "", 99, "http://old", 0, false)));
    }

    private int storeProfile(int type) {
        Profile profile = new Profile();
        profile.name = "Sam";
        profile.type = type;
        // The inserted row id becomes SP_USER_ID, which makes this profile the signed-in one and
        // decides the extra menu entries.
        int id = db().insertUser(profile);
        prefs().edit().putInt("SP_USER_ID", id).apply();
        return id;
    }

    /** Picks a radio button in the dialog and presses its OK. */
    private void choose(String tag, int group, int button) {
        Dialog dialog = dialog(tag);
        ((RadioGroup) dialog.findViewById(group)).check(button);
        // OK is the dialog's own button id, not an AlertDialog positive button, so it is found by
        // view id.
        dialog.findViewById(R.id.btn_ok).performClick();
        idle();
    }

    private int checked(String tag, int group) {
        return ((RadioGroup) dialog(tag).findViewById(group)).getCheckedRadioButtonId();
    }

    /** The player the home screen's live TV tile starts. */
    private static String liveTvTile() {
        // Builds a real home screen each time so the live tile reads the player preference as it
        // is now.
        MasterActivity home = Robolectric.buildActivity(MasterActivity.class).setup().get();
        home.findViewById(R.id.main_menu_item_live_tv).performClick();
        return shadowOf(home).getNextStartedActivity().getComponent().getClassName();
    }

    @Test
    public void playerChoiceIsSavedAndOpenedByTheLiveTile() {
        open();
        click("Video player");
        // VLC is checked when nothing is saved; picking Exo saves 1 and picking VLC saves 2, and
        // each choice is reopened as checked.
        assertEquals(R.id.rbtn_vlc, checked("player_fragment", R.id.rbtng_player));
        choose("player_fragment", R.id.rbtng_player, R.id.rbtn_exo);
        assertEquals(1, prefs().getInt("SP_APPLICATION_PLAYER", 0));
        assertEquals(ExoPlayerActivity.class.getName(), liveTvTile());

        click("Video player");
        assertEquals(R.id.rbtn_exo, checked("player_fragment", R.id.rbtng_player));
        choose("player_fragment", R.id.rbtng_player, R.id.rbtn_vlc);
        assertEquals(2, prefs().getInt("SP_APPLICATION_PLAYER", 0));
        assertEquals(PlayerActivity.class.getName(), liveTvTile());
    }

    @Test
    public void languageIsSavedAndAppliedAtTheNextStart() {
        open();
        click("Language");
        // English is checked by default; Arabic is saved as 1, and the change also switches the
        // current default locale.
        assertEquals(R.id.rbtn_english, checked("language_fragment", R.id.rbtng_language));
        choose("language_fragment", R.id.rbtng_language, R.id.rbtn_arabic);
        assertEquals(1, prefs().getInt("SP_APPLICATION_LANGUAGE", 0));
        assertEquals(app.getString(R.string.txt_restart_application_apply_changes), ShadowToast.getTextOfLatestToast());
        assertEquals("ar", Locale.getDefault().getLanguage());

        // a restart begins in the device's language; the saved one is applied again
        Locale.setDefault(Locale.ENGLISH);
        // Resets the JVM and resource locale as a fresh process would, so the Arabic seen next can
        // only come from the saved preference.
        RuntimeEnvironment.setQualifiers("en");
        SettingsActivity next = open();
        assertEquals("ar", next.getResources().getConfiguration().getLocales().get(0).getLanguage());
        // The menu is now in Arabic, so the language entry is found by its Arabic title.
        click("اللغة");
        assertEquals(R.id.rbtn_arabic, checked("language_fragment", R.id.rbtng_language));
    }

    @Test
    public void passwordThenLockPackagesTicks() {
        open();
        click("Lock packages");
        Dialog password = dialog("password_fragment");
        // With no stored lock password the dialog opens in adding mode, with the add-password
        // hint.
        assertEquals(app.getString(R.string.txt_add_packages_lock_password), text(password.getWindow().getDecorView(), R.id.txt_hint));
        // Two characters are too short: a toast, nothing saved, and no lock dialog.
        typeAndOk(password, R.id.txt_password, "12");
        assertEquals(app.getString(R.string.txt_enter_valid_password), ShadowToast.getTextOfLatestToast());
        assertFalse(prefs().contains("SP_VAR_PACKAGES_LOCK_PASSWORD"));
        assertNull(dialog("lock_packages"));

        RecyclerView list = unlock("4321").findViewById(R.id.rv_categories);
        assertEquals("4321", prefs().getString("SP_VAR_PACKAGES_LOCK_PASSWORD", ""));
        // The package list is filled asynchronously from the panel, which serves three packages.
        await(() -> list.getAdapter().getItemCount() == 3);
        packageRow(list, "Sports").findViewById(R.id.holder).performClick();
        // Ticking a row stores its package id as a string in the locked set; Sports is id 2.
        assertEquals(Collections.singleton("2"), prefs().getStringSet("SP_VAR_LOCKED_PACKAGES_SET", null));
    }

    @Test
    public void resetClearsEverythingAndOpensSignIn() {
        prefs().edit().putString("SP_VAR_ACTIVATION_CODE", "1234567890").putInt("SP_APPLICATION_PLAYER", 1)
                .putString("SP_VAR_SUBSCRIPTION_EXPIRE_DATE", "2030-01-01").apply();
        storeLocalPackages();
        storeProfile(1);
        open();
        click("Reset");
        confirm();

        Map<String, Object> left = new HashMap<>();
        left.put("SP_VAR_ACTIVATION_CODE", "");
        left.put("SP_VAR_LOGIN_USERNAME", "");
        left.put("SP_VAR_LOGIN_PASSWORD", "");
        // After a reset only these three keys remain, each holding an empty string.
        assertEquals(left, prefs().getAll());
        assertTrue(db().getCategories().isEmpty());
        assertTrue(db().getChannels().isEmpty());
        assertTrue(db().getUsers().isEmpty());
        Intent started = nextStarted();
        assertEquals(ProfileActivity.class.getName(), started.getComponent().getClassName());
        // Sign-in is opened with no extras, so it starts as a normal launch rather than in a
        // settings MODE.
        assertNull(started.getExtras());
        assertTrue(settings.isFinishing());
    }

    @Test
    public void refreshFetchesPackagesAgain() throws Exception {
        storeLocalPackages();
        open();
        click("Refresh packages");
        confirm();
        // Refresh runs asynchronously; success is known from its toast.
        await(() -> app.getString(R.string.txt_packages_updated_successfully).equals(ShadowToast.getTextOfLatestToast()));

        List<Integer> ids = new ArrayList<>();
        for (PackageInfo p : db().getCategories()) {
            ids.add(p.id);
        }
        Collections.sort(ids);
        // The old package 99 is gone and exactly the panel's packages 1, 2 and 3 remain, with five
        // channels.
        assertEquals(Arrays.asList(1, 2, 3), ids);
        assertEquals(5, db().getChannels().size());
        List<String> modes = new ArrayList<>();
        for (JSONObject request : panel.requests()) {
            modes.add(request.getString("mode"));
        }
        // Packages are requested before channels, and no other request is made.
        assertEquals(Arrays.asList("packages", "channels"), modes);

        // A failed refresh keeps what the last one stored.
        panel.stop();
        // With the panel stopped the refresh fails, and the checks after it show the stored rows
        // are kept.
        click("Refresh packages");
        confirm();
        await(() -> app.getString(R.string.txt_packages_updated_failed).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(3, db().getCategories().size());
        assertEquals(5, db().getChannels().size());
    }

    @Test
    public void userDemandGoesToThePanel() throws Exception {
        open();
        click("User demands");
        // Spaces around the title are trimmed before it is sent, as the panel's recorded demand
        // shows.
        typeAndOk(dialog("user_demand"), R.id.txt_name, " The Long Road ");
        String answer = "Thank you, your request for \"The Long Road\" has been received";
        await(() -> answer.equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(Collections.singletonList("The Long Road"), panel.demands());
        JSONObject request = panel.requests().get(0);
        assertEquals("demand", request.getString("mode"));
        // The title travels encoded under a "base64:" prefix; the panel's demands list holds it
        // decoded.
        assertTrue(request.getString("title").startsWith("base64:"));
    }

    @Test
    public void activationCodeIsShownAndCopied() {
        prefs().edit().putString("SP_VAR_ACTIVATION_CODE", "1234567890").apply();
        open();
        click("Activation code");
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The stored code is shown in the dialog message, and OK copies it.
        assertEquals("Copy activation code: 1234567890", text(dialog.getWindow().getDecorView(), android.R.id.message));
        confirm();
        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        // The clipboard's first item must be the bare code, without the message prefix.
        assertEquals("1234567890", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }

    @Test
    public void ownerProfileEntriesOpenProfileActivityInTheirMode() {
        // A type 1 profile gets four extra entries after the common ones.
        int id = storeProfile(1);
        open();
        List<String> expected = new ArrayList<>(COMMON);
        expected.addAll(Arrays.asList("Profiles list", "Add new profile", "Reset password", "Edit profile"));
        assertEquals(expected, entries());

        String[] titles = {"Add new profile", "Reset password", "Edit profile", "Profiles list"};
        // Each entry opens ProfileActivity with FROM_SETTINGS and its MODE: add 1, reset 2, edit
        // 3, list 4.
        int[] modes = {1, 2, 3, 4};
        for (int i = 0; i < titles.length; i++) {
            click(titles[i]);
            Intent started = nextStarted();
            assertEquals(ProfileActivity.class.getName(), started.getComponent().getClassName());
            assertTrue(started.getBooleanExtra("FROM_SETTINGS", false));
            assertEquals(modes[i], started.getIntExtra("MODE", -1));
        }
        // ... only the list closes settings; reset password and edit name the signed-in profile
        assertTrue(settings.isFinishing());
        // Reset password passes the signed-in profile's id as RESET_PASSWORD_USER_ID, and Edit
        // profile passes it as USER_ID.
        click("Reset password");
        assertEquals(id, nextStarted().getIntExtra("RESET_PASSWORD_USER_ID", -1));
        click("Edit profile");
        assertEquals(id, nextStarted().getIntExtra("USER_ID", -1));
    }

    @Test
    public void entriesFollowTheSignedInProfileType() {
        // A type 2 profile gets only the list and reset entries, with no add or edit.
        storeProfile(2);
        open();
        List<String> expected = new ArrayList<>(COMMON);
        expected.addAll(Arrays.asList("Profiles list", "Reset password"));
        assertEquals(expected, entries());

        // Without SP_USER_ID no profile entries are shown, only the common ones.
        prefs().edit().remove("SP_USER_ID").apply();
        open();
        assertEquals(COMMON, entries());
    }

    /** Clicks "Lock packages" and types into the password dialog; the lock dialog, if it opened. */
    private Dialog unlock(String typed) {
        // Returns null when the typed password did not open the lock dialog.
        click("Lock packages");
        typeAndOk(dialog("password_fragment"), R.id.txt_password, typed);
        return dialog("lock_packages");
    }

    @Test
    public void passwordModesAndLengthRule() {
        open();
        // adding (mode 3): four characters after trimming, or it is refused
        assertNull(unlock("  ab  "));
        // Spaces count neither for nor against length: " abcd " passes, and pressing OK on the
        // lock dialog stores it.
        AlertDialog lock = (AlertDialog) unlock(" abcd ");
        lock.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();

        // with one stored, the entry asks for it (mode 0)
        click("Lock packages");
        // With a password stored, the same entry opens in checking mode with the enter-password
        // hint.
        Dialog password = dialog("password_fragment");
        assertEquals(app.getString(R.string.txt_enter_lock_password), text(password.getWindow().getDecorView(), R.id.txt_hint));
        typeAndOk(password, R.id.txt_password, "1234");
        assertEquals("Wrong Password", ShadowToast.getTextOfLatestToast());
        assertNull(dialog("lock_packages"));

        // In checking mode a three-character entry opens no lock dialog and leaves "Wrong
        // Password" as the latest toast.
        assertNull(unlock("abc"));
        assertTrue(ShadowToast.showedToast(app.getString(R.string.txt_enter_valid_password)));
        assertEquals("Wrong Password", ShadowToast.getTextOfLatestToast());

        // the password is checked as it was typed when added
        assertTrue(unlock(" abcd ").isShowing());
    }

    @Test
    public void lockedSetFollowsTheTicks() {
        // A preset password lets the dialog open directly in checking mode.
        prefs().edit().putString("SP_VAR_PACKAGES_LOCK_PASSWORD", "4321").apply();
        open();
        RecyclerView list = unlock("4321").findViewById(R.id.rv_categories);
        await(() -> list.getAdapter().getItemCount() == 3);
        // Clicking every row ticks all three; clicking News again unticks it, leaving ids 2 and 3
        // locked.
        for (View row : rows(list)) {
            row.findViewById(R.id.holder).performClick();
        }
        packageRow(list, "News").findViewById(R.id.holder).performClick();
        assertEquals(new HashSet<>(Arrays.asList("2", "3")), prefs().getStringSet("SP_VAR_LOCKED_PACKAGES_SET", null));

        // opened again, the dialog shows the stored ticks and leaves the set as it was
        RecyclerView again = unlock("4321").findViewById(R.id.rv_categories);
        // Reopening shows each row's tick as stored, and showing them does not change the saved
        // set.
        assertFalse(((CheckBox) packageRow(again, "News").findViewById(R.id.cbx_locked)).isChecked());
        assertTrue(((CheckBox) packageRow(again, "Sports").findViewById(R.id.cbx_locked)).isChecked());
        assertEquals(new HashSet<>(Arrays.asList("2", "3")), prefs().getStringSet("SP_VAR_LOCKED_PACKAGES_SET", null));
    }

    private static View packageRow(RecyclerView list, String name) {
        // Lays the list out again on each call, then matches the package name label exactly.
        for (View row : rows(list)) {
            if (text(row, R.id.txt_package_name).equals(name)) {
                return row;
            }
        }
        throw new AssertionError(name + " not listed");
    }

    @Test
    public void screenShowsExpiryMacAndClock() {
        prefs().edit().putString("SP_VAR_SUBSCRIPTION_EXPIRE_DATE", "2030-01-01").apply();
        open();
        // The saved expiry text is shown as is after its label.
        assertEquals("Expires on: 2030-01-01", text(settings.getWindow().getDecorView(), R.id.txt_expire_date));
        // The MAC part may be empty or colon-separated hex pairs in upper case.
        assertTrue(text(settings.getWindow().getDecorView(), R.id.txt_mac_address).matches("MAC: ([0-9A-F]{2}(:[0-9A-F]{2})*)?"));
        assertTrue(text(settings.getWindow().getDecorView(), R.id.txt_clock).matches("\\d{1,2}:\\d{2}"));
        // Today's date is compared under the current default locale in dd/MM/yyyy.
        assertEquals(new SimpleDateFormat("dd/MM/yyyy", Locale.getDefault()).format(new Date()),
                text(settings.getWindow().getDecorView(), R.id.txt_today));
    }
}
