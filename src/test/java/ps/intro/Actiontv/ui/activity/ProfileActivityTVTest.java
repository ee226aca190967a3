/*
 * Tests ProfileActivityTV through the ProfileScreen helpers: leanback launch, login by activation
 * code, the saved login retried at start, the mode 2 password reset and the mode 3 profile edit.
 * The scenarios shared with the phone screen are passed to ProfileScreen methods together with
 * this class. The rest are written out because this screen's code follows its own path there.
 */
package ps.intro.Actiontv.ui.activity;

import android.content.Intent;

import org.junit.Test;

import java.time.LocalDate;

import panel.StandInPanel;
import ps.intro.Actiontv.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The TV twin: its launch and the paths where its code differs from ProfileActivity's. */
public class ProfileActivityTVTest extends ProfileScreen {

    private Intent screen() {
        return new Intent(app(), ProfileActivityTV.class);
    }

    @Test
    public void leanbackLauncherOpensSignInTabs() throws Exception {
        launchesOnSignInTabs(app().getPackageManager().getLeanbackLaunchIntentForPackage(app().getPackageName()), ProfileActivityTV.class);
    }

    // saveActivationData
    @Test
    public void codeIsRefusedUntilSubscribed() throws Exception {
        // The first attempt, made before the code is subscribed, is refused with a dialog. Nothing
        // is started, and the code tab and its button stay on screen.
        launch(screen());
        type(R.id.etxt_login_code, CODE);
        click(R.id.btn_login_code);
        assertEquals("This activation code has no subscription", awaitDialog());
        assertNull(started());
        assertTrue(shown(R.id.tab_login_code) && shown(R.id.btn_login_code));

        // After subscribing, the same button leads home. The expiry saved is 30 days from today,
        // the password is "p" followed by the code, and the code id is "1".
        panel.subscribe(CODE);
        click(R.id.btn_login_code);
        awaitHome();
        assertEquals(LocalDate.now().plusDays(30).toString(), prefs().getString("SP_VAR_SUBSCRIPTION_EXPIRE_DATE", ""));
        assertEquals("p" + CODE, prefs().getString("SP_VAR_ACTIVATION_PASSWORD", ""));
        assertEquals("1", prefs().getString("SP_CODE_ID", ""));
        assertEquals(CODE, prefs().getString("SP_VAR_ACTIVATION_CODE", ""));
    }

    // the saved login is tried again at start; a panel out of reach gives its toast
    @Test
    public void savedLoginIsRetriedAtStart() throws Exception {
        // Login type 2 with a saved code makes the screen retry the login at start. With the panel
        // down, this shows the failure toast and starts nothing.
        prefs().edit().putInt("SP_VAR_LOGIN_TYPE", 2).putString("SP_VAR_ACTIVATION_CODE", CODE).apply();
        panel.stop();
        launch(screen());
        awaitToast("Login failed, please try again later");
        assertNull(started());

        // The new panel is stored in the inherited field, so later helpers such as lastRequest use
        // it.
        panel = StandInPanel.start();
        panel.subscribe(CODE);
        launch(screen());
        awaitHome();
        assertEquals(CODE, lastRequest().optString("code"));
    }

    @Test
    public void savedLoginAloneIsTriedWithOneProfileWithoutPassword() throws Exception {
        savedLoginWinsOverTheOnlyProfile(ProfileActivityTV.class);
    }

    @Test
    public void refusalWithOnlyStatusAndMessageIsShown() throws Exception {
        bareRefusalIsShown(ProfileActivityTV.class);
    }

    // MODE 2: a code other than the profile's says so and changes nothing
    @Test
    public void wrongProfileCodeResetsNothing() throws Exception {
        // store returns the new profile's id. A wrong code shows a toast and leaves the profile's
        // password "1111" unchanged.
        int anna = store("Anna", "1111", CODE, "", "");
        launch(fromSettings(ProfileActivityTV.class, 2).putExtra("RESET_PASSWORD_USER_ID", anna));
        type(R.id.etxt_forgot_password_profile_code, "9999999999");
        type(R.id.etxt_forgot_password_new_password, "2222");
        click(R.id.btn_forgot_password_ok);
        assertEquals("Wrong activation code", toast());
        assertEquals("1111", row(anna).profilePassword);
    }

    // MODE 3
    @Test
    public void editProfileFromSettings() throws Exception {
        editsProfileFromSettings(ProfileActivityTV.class);
    }

    @Test
    public void failedEditIsToldOnlyAsFailure() throws Exception {
        failedEditIsToldOnlyAsFailure(ProfileActivityTV.class);
    }
}
