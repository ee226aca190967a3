/*
 * Robolectric tests that drive ProfileActivity as a user would, against the local panel server,
 * through code sign-in, username/password sign-in, profile creation, profile password login and
 * reset, and the MODE values SettingsActivity passes. Each test seeds the panel with
 * panel.subscribe and the database with store(), then launches, clicks and types through the
 * ProfileScreen helpers. It then checks three things: the JSON the panel last received, what
 * landed in SharedPreferences and the profile table, and which frame is left shown. The launch,
 * then act, then check order matters because launch() replaces the shared activity field that
 * every helper reads.
 */
package ps.intro.Actiontv.ui.activity;

import android.content.Intent;
import android.content.SharedPreferences;

import org.json.JSONObject;
import org.junit.Test;

import java.time.LocalDate;
import java.util.List;

import ps.intro.Actiontv.R;
import ps.intro.Actiontv.model.Profile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class ProfileActivityTest extends ProfileScreen {

    /**
     * A fresh explicit intent with no extras, which opens the screen as a normal start rather than
     * in a settings MODE.
     */
    private Intent screen() {
        return new Intent(app(), ProfileActivity.class);
    }

    /**
     * Profile creation is reached through the accounts tab, then the "Add Profile" tile that the
     * grid always ends with.
     */
    private void openCreateForm() throws Exception {
        launch(screen());
        click(R.id.item_accounts);
        tapProfile("Add Profile");
    }

    @Test
    public void launcherOpensSignInTabs() throws Exception {
        // Uses the package's launcher intent, so this also checks that ProfileActivity is the
        // activity the launcher resolves to.
        launchesOnSignInTabs(app().getPackageManager().getLaunchIntentForPackage(app().getPackageName()), ProfileActivity.class);
    }

    // an accepted code saves the session, opens home, and is tried again at the next start
    @Test
    public void acceptedCodeSavesSessionOpensHomeAndIsRetriedAtStart() throws Exception {
        // The code has to be subscribed before the click, or the panel would refuse it the way the
        // username/password test shows.
        panel.subscribe(CODE);
        launch(screen());
        type(R.id.etxt_login_code, CODE);
        click(R.id.btn_login_code);
        awaitHome();
        JSONObject sent = lastRequest();
        assertEquals("active", sent.optString("mode"));
        assertEquals(CODE, sent.optString("code"));
        SharedPreferences p = prefs();
        // The panel's answer leads to an expiry 30 days from today, stored as LocalDate's
        // yyyy-MM-dd text, so the expected value is computed at run time rather than fixed.
        assertEquals(LocalDate.now().plusDays(30).toString(), p.getString("SP_VAR_SUBSCRIPTION_EXPIRE_DATE", ""));
        assertEquals(CODE, p.getString("SP_VAR_ACTIVATION_USERNAME", ""));
        assertEquals("p" + CODE, p.getString("SP_VAR_ACTIVATION_PASSWORD", ""));
        assertEquals("Welcome to Action TV. Your line is ready.", p.getString("SP_OSD_MESSAGE", ""));
        assertEquals("Maintenance on Sunday from 02:00 to 03:00 UTC.", p.getString("SP_OSD_MESSAGE_GLOBAL", ""));
        assertEquals("1", p.getString("SP_CODE_ID", ""));
        assertEquals("ActionTV-StandIn/1.0", p.getString("SP_USER_AGENT", ""));
        assertEquals(CODE, p.getString("SP_VAR_ACTIVATION_CODE", ""));
        // Login type 2 marks a code sign-in; a profile sign-in stores 1 instead, as
        // profileLoginAsksForItsPassword checks.
        assertEquals(2, p.getInt("SP_VAR_LOGIN_TYPE", 0));

        // A second launch with the session saved should skip the form and go straight home after
        // re-sending the code.
        launch(screen());
        awaitHome();
        // Two requests in total: the one from the button, and the one the relaunch made by itself
        // with the saved code.
        assertEquals(2, panel.requests().size());
        assertEquals(CODE, lastRequest().optString("code"));
    }

    // refused until subscribed; the username/password form (mode "login")
    @Test
    public void userPassLoginIsRefusedUntilSubscribed() throws Exception {
        launch(screen());
        click(R.id.item_user_pass);
        type(R.id.etxt_login_userpass_username, "alice");
        type(R.id.etxt_login_userpass_password, "secret");
        click(R.id.btn_login_userpass);
        // The refusal comes back as a dialog; nothing is started, and the username/password tab
        // stays up so the same fields can be resubmitted.
        assertEquals("Wrong username or password, or no subscription", awaitDialog());
        assertNull(started());
        assertTrue(shown(R.id.tab_login_user_pass) && shown(R.id.btn_login_userpass));

        // Subscribing after the refusal lets the same typed credentials pass on the second click,
        // with no retyping.
        panel.subscribe("alice");
        click(R.id.btn_login_userpass);
        awaitHome();
        JSONObject sent = lastRequest();
        assertEquals("login", sent.optString("mode"));
        assertEquals("alice", sent.optString("user"));
        assertEquals("secret", sent.optString("pass"));
        assertEquals("alice", prefs().getString("SP_VAR_ACTIVATION_USERNAME", ""));
        assertEquals("secret", prefs().getString("SP_VAR_ACTIVATION_PASSWORD", ""));

        launch(screen());
        awaitHome();
        // Three requests: the refused try, the accepted one, and the automatic retry on relaunch,
        // which keeps mode "login" with the saved user and password.
        assertEquals(3, panel.requests().size());
        assertEquals("login", lastRequest().optString("mode"));
        assertEquals("alice", lastRequest().optString("user"));
        assertEquals("secret", lastRequest().optString("pass"));
    }

    // avatar, name, password, regular type, activation username/password; stored and listed
    @Test
    public void createdProfileIsCheckedStoredAndListed() throws Exception {
        // The activation username typed later must be subscribed, because creating a profile
        // checks it against the panel first.
        panel.subscribe("bob");
        openCreateForm();
        // Picking the second avatar is what makes the stored avatar "woman"; without a pick,
        // addProfileFromSettings shows it stays "default".
        click(R.id.btn_edit_avatar);
        click(R.id.avatar_2);
        type(R.id.etxt_profile_name, "Bob");
        type(R.id.etxt_profile_password, "1111");
        click(R.id.rbtn_user_type_regular);
        chooseUserPassActivation();
        type(R.id.etxt_profile_activation_username, "bob");
        type(R.id.etxt_profile_activation_password, "secret");
        click(R.id.btn_create_profile);
        awaitToast("Profile has been created successfully");
        assertEquals("login", lastRequest().optString("mode"));
        assertEquals("bob", lastRequest().optString("user"));
        List<Profile> stored = rows();
        assertEquals(1, stored.size());
        Profile bob = stored.get(0);
        assertEquals("Bob", bob.name);
        assertEquals("1111", bob.profilePassword);
        // With username/password activation the code column holds the fixed value asserted here,
        // not a typed code.
        assertEquals("0000000000", bob.code);
        assertEquals("bob", bob.username);
        assertEquals("secret", bob.password);
        assertEquals("woman", bob.avatar);
        // The regular user type is stored as 2.
        assertEquals(2, bob.type);
        // The grid lists stored profiles first, then the "Add Profile" tile.
        assertEquals(List.of("Bob", "Add Profile"), listed());
    }

    /**
     * The user-type radios are mutually exclusive, so the last one clicked, main, decides the
     * stored type of 1.
     */
    @Test
    public void mainUserPickedAfterRegularIsStoredAsMain() throws Exception {
        panel.subscribe(CODE);
        openCreateForm();
        type(R.id.etxt_profile_name, "Dan");
        type(R.id.etxt_profile_code, CODE);
        click(R.id.rbtn_user_type_regular);
        click(R.id.rbtn_user_type_main);
        click(R.id.btn_create_profile);
        awaitToast("Profile has been created successfully");
        assertEquals(1, rows().get(0).type);
    }

    /**
     * Each empty required field is reported by its own toast, in this order: name, code,
     * activation username, activation password. Only the final, unsubscribed code reaches the
     * panel.
     */
    @Test
    public void emptyFieldsAndRefusedCodeStoreNothing() throws Exception {
        openCreateForm();
        click(R.id.btn_create_profile);
        assertEquals("Enter your profile name please", toast());
        type(R.id.etxt_profile_name, "Ann");
        click(R.id.btn_create_profile);
        assertEquals("Please enter the activation code", toast());
        chooseUserPassActivation();
        click(R.id.btn_create_profile);
        assertEquals("Please enter the activation username", toast());
        type(R.id.etxt_profile_activation_username, "ann");
        click(R.id.btn_create_profile);
        assertEquals("Please enter the activation password", toast());

        // Switching back to the code login type reuses the name already typed, so only the code is
        // missing.
        click(R.id.rbtn_login_type_code);
        type(R.id.etxt_profile_code, CODE);
        click(R.id.btn_create_profile);
        awaitToast("Wrong activation code");
        assertTrue(shown(R.id.frame_create_profile));
        // A single request proves the earlier empty-field checks are made locally, before anything
        // is sent.
        assertEquals(1, panel.requests().size());
        assertTrue(rows().isEmpty());
    }

    // a profile without a password logs in at once with its stored user/password;
    // one with a password asks for it first, then logs in with its stored code
    @Test
    public void profileLoginAsksForItsPassword() throws Exception {
        // Only Anna's code is subscribed, so Bob's stored username/password login is expected to
        // be refused.
        panel.subscribe(CODE);
        int anna = store("Anna", "1111", CODE, "", "");
        store("Bob", "", "0000000000", "bob", "secret");
        launch(screen());
        click(R.id.item_accounts);
        assertEquals(List.of("Anna", "Bob", "Add Profile"), listed());

        // Bob has no profile password, so tapping him sends his stored credentials at once, with
        // no password frame.
        tapProfile("Bob");
        assertEquals("Wrong username or password, or no subscription", awaitDialog());
        assertEquals("login", lastRequest().optString("mode"));
        assertEquals("bob", lastRequest().optString("user"));
        assertEquals("secret", lastRequest().optString("pass"));

        // After the refusal the accounts tab has to be chosen again before another profile can be
        // tapped.
        click(R.id.item_accounts);
        tapProfile("Anna");
        assertTrue(shown(R.id.frame_profile_login));
        assertEquals("Anna", text(R.id.txt_profile_name));
        type(R.id.etxt_login_password, "2222");
        click(R.id.btn_login);
        // A wrong profile password is checked locally: only a toast appears, no request is made,
        // and the login frame stays.
        assertEquals("Wrong Password", toast());
        assertTrue(shown(R.id.frame_profile_login));

        type(R.id.etxt_login_password, "1111");
        click(R.id.btn_login);
        awaitHome();
        // Two requests: Bob's refused login and Anna's code login; the wrong-password attempt sent
        // nothing.
        assertEquals(2, panel.requests().size());
        assertEquals("active", lastRequest().optString("mode"));
        assertEquals(CODE, lastRequest().optString("code"));
        // The row id that store() returned becomes SP_USER_ID, and login type 1 marks a profile
        // sign-in.
        assertEquals(anna, prefs().getInt("SP_USER_ID", -1));
        assertEquals("Anna", prefs().getString("SP_PROFILE_NAME", ""));
        assertEquals(1, prefs().getInt("SP_VAR_LOGIN_TYPE", 0));
    }

    // the only profile, without a password, logs in by itself
    @Test
    public void singleProfileWithoutPasswordLogsInAtStart() throws Exception {
        // With a single stored profile that has no password and no saved login, the launch alone
        // signs in with that profile's credentials.
        panel.subscribe("bob");
        int bob = store("Bob", "", "0000000000", "bob", "secret");
        launch(screen());
        awaitHome();
        assertEquals("bob", lastRequest().optString("user"));
        assertEquals(bob, prefs().getInt("SP_USER_ID", -1));
    }

    @Test
    public void savedLoginAloneIsTriedWithOneProfileWithoutPassword() throws Exception {
        // The shared check is run against this activity class; the same helper can be run with
        // another screen class.
        savedLoginWinsOverTheOnlyProfile(ProfileActivity.class);
    }

    @Test
    public void refusalWithOnlyStatusAndMessageIsShown() throws Exception {
        bareRefusalIsShown(ProfileActivity.class);
    }

    // only the profile's own code resets its password
    @Test
    public void forgotPasswordNeedsTheProfileCode() throws Exception {
        // Anna is deliberately not subscribed, since resetting a password only compares the typed
        // code with the stored one.
        int anna = store("Anna", "1111", CODE, "", "");
        launch(screen());
        click(R.id.item_accounts);
        tapProfile("Anna");
        click(R.id.btn_forgot_password);
        assertTrue(shown(R.id.frame_forgot_password));
        type(R.id.etxt_forgot_password_profile_code, "9999999999");
        type(R.id.etxt_forgot_password_new_password, "2222");
        click(R.id.btn_forgot_password_ok);
        // A code that differs from Anna's leaves her stored password untouched and keeps the reset
        // frame open.
        assertEquals("Wrong activation code", toast());
        assertEquals("1111", row(anna).profilePassword);
        assertTrue(shown(R.id.frame_forgot_password));

        // The new password typed earlier is still in its field, so only the code is corrected
        // before pressing OK.
        type(R.id.etxt_forgot_password_profile_code, CODE);
        click(R.id.btn_forgot_password_ok);
        assertEquals("Profile password has been updated successfully", toast());
        assertEquals("2222", row(anna).profilePassword);
        // A successful reset returns to the profile login frame, not to the list.
        assertTrue(shown(R.id.frame_profile_login));
    }

    // MODE 1: settings' add profile, without the sign-in tabs; finishes once stored
    @Test
    public void addProfileFromSettings() throws Exception {
        panel.subscribe(CODE);
        // MODE 1 hides the sign-in tabs and the about box, and shows only the "Add Profile" tile
        // even though the screen normally opens on sign-in.
        launch(fromSettings(ProfileActivity.class, 1));
        assertFalse(shown(R.id.item_activation_code) || shown(R.id.item_user_pass) || shown(R.id.about_box));
        assertEquals(List.of("Add Profile"), listed());
        tapProfile("Add Profile");
        type(R.id.etxt_profile_name, "Cara");
        type(R.id.etxt_profile_code, CODE);
        click(R.id.btn_create_profile);
        awaitToast("Profile has been created successfully");
        // In this mode a stored profile finishes the screen instead of signing in.
        assertTrue(activity.isFinishing());
        Profile cara = rows().get(0);
        assertEquals("Cara", cara.name);
        assertEquals(CODE, cara.code);
        // Untouched fields keep their defaults: an empty profile password, avatar "default" and
        // type 1.
        assertEquals("", cara.profilePassword);
        assertEquals("default", cara.avatar);
        assertEquals(1, cara.type);
    }

    // MODE 3
    @Test
    public void editProfileFromSettings() throws Exception {
        // MODE 3 is the edit mode; the shared helper seeds the profile and passes its id as
        // USER_ID.
        editsProfileFromSettings(ProfileActivity.class);
    }

    @Test
    public void failedEditIsToldOnlyAsFailure() throws Exception {
        failedEditIsToldOnlyAsFailure(ProfileActivity.class);
    }

    // MODE 4 lists the profiles only; MODE 2 resets the given profile's password and finishes
    @Test
    public void listAndResetPasswordFromSettings() throws Exception {
        int anna = store("Anna", "1111", CODE, "", "");
        store("Bob", "", "0000000000", "bob", "secret");
        // MODE 4 shows stored profiles without the "Add Profile" tile, and without the sign-in
        // tabs.
        launch(fromSettings(ProfileActivity.class, 4));
        assertFalse(shown(R.id.item_activation_code));
        assertEquals(List.of("Anna", "Bob"), listed());

        // MODE 2 opens straight on the reset frame for the profile whose row id is given in
        // RESET_PASSWORD_USER_ID.
        launch(fromSettings(ProfileActivity.class, 2).putExtra("RESET_PASSWORD_USER_ID", anna));
        assertTrue(shown(R.id.frame_forgot_password));
        type(R.id.etxt_forgot_password_profile_code, CODE);
        type(R.id.etxt_forgot_password_new_password, "2222");
        click(R.id.btn_forgot_password_ok);
        assertEquals("2222", row(anna).profilePassword);
        // After a reset in MODE 2 the screen finishes rather than returning to the login frame.
        assertTrue(activity.isFinishing());
    }
}
