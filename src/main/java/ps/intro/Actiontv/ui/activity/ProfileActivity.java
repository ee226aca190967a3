/*
 * Runs the screen where a user picks, creates, edits or signs in with a local profile, or signs in
 * straight away with an activation code or a username and password. onCreate binds the views and
 * may start a sign-in from saved preferences, and onStart then reads the MODE extra to choose
 * which panel to open. The panels are frames switched by the show methods, which always leave
 * exactly one of the main frames visible. login and activate build a JSON request for ApiClient. A
 * successful sign-in goes through handleLoginResponse, which copies the server fields into
 * preferences and opens MasterActivity. The methods share state through currentProfile, mode,
 * selectedAvatar and activationMode.
 */
package ps.intro.Actiontv.ui.activity;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import ps.intro.Actiontv.ApiClient;
import ps.intro.Actiontv.AppHelper;
import ps.intro.Actiontv.R;
import ps.intro.Actiontv.database.DatabaseHelper;
import ps.intro.Actiontv.model.Profile;

/**
 * Handles its own button clicks, and its inner adapter fills the profile grid from the profiles
 * field.
 */
public class ProfileActivity extends AppCompatActivity implements View.OnClickListener {
    private RecyclerView profilesRecycler;
    private ProfileAdapter profilesAdapter;
    /**
     * Backing list for the grid. loadProfiles may swap in a new list, and the adapter reads this
     * field on every call, so the swap is seen after notifyDataSetChanged.
     */
    private List<Profile> profiles;
    /**
     * Set to 1 when a saved profile is signed in. onCreate fills it from SP_VAR_LOGIN_TYPE, where
     * 2 marks a direct code or username/password sign-in.
     */
    private int loginType;
    private FrameLayout profilesListFrame, createProfileFrame, loginFrame, forgotPasswordFrame, aboutBox, tabAccounts;
    private LinearLayout activationCodeItem, userPassItem, accountsItem, loginCodeTab, loginUserPassTab;
    private LinearLayout progressFrame, avatar1Item, avatar2Item, avatar3Item, avatar4Item, avatar5Item, avatar6Item, avatar7Item, avatar8Item, avatar9Item, avatarListFrame, createProfileButtons;
    private ImageView avatarImage, loginAvatar;
    private TextView profileNameText;
    private EditText profileCodeInput, profileNameInput, profilePasswordInput, activationUsernameInput, activationPasswordInput, loginPasswordInput;
    private Button createProfileButton, cancelButton, loginButton, loginCancelButton, forgotPasswordOkButton, forgotPasswordCancelButton;
    private FrameLayout editAvatarButton, forgotPasswordButton;
    private EditText forgotPasswordProfileCodeInput, forgotPasswordNewPasswordInput;
    private RadioGroup userTypeGroup, loginTypeGroup;

    private EditText loginCodeInput, loginUsernameInput, loginUserPasswordInput;
    private Button loginCodeButton, loginUserPassButton;
    private ProgressBar loginProgress, loginUserPassProgress;

    /**
     * Profile the next login, reset or edit acts on. onStart leaves it null on a plain launch
     * unless onCreate already began a saved sign-in.
     */
    private Profile currentProfile;
    /**
     * Avatar key for the create/edit form, using the same strings avatarResId maps. Empty means
     * none was picked, and saveProfile stores "default" instead.
     */
    private String selectedAvatar = "", savedActivationCode, savedLoginUsername, savedLoginPassword;
    /**
     * True when the form's login type is anything but code, so activation uses a username and
     * password.
     */
    private boolean activationMode = false;
    private int userType = 1;
    /**
     * Copied from the MODE extra in onStart: 1 create, 2 reset password, 3 edit, 4 list only,
     * anything else a normal launch.
     */
    private int mode = -1;

    @Override
    public void onClick(View v) {
        // Dispatches on view id. This class is the listener for every button and avatar tile set
        // up in onCreate.
        switch (v.getId()) {
            case R.id.avatar_1:
                // The form is shown before the avatar is set, because in edit mode
                // showCreateProfileForm resets the avatar from currentProfile. This order lets the
                // new pick win.
                showCreateProfileForm();
                selectedAvatar = "man";
                avatarImage.setImageResource(R.drawable.avatar_man);
                break;
            case R.id.avatar_2:
                showCreateProfileForm();
                selectedAvatar = "woman";
                avatarImage.setImageResource(R.drawable.avatar_woman);
                break;
            case R.id.avatar_3:
                showCreateProfileForm();
                selectedAvatar = "kids";
                avatarImage.setImageResource(R.drawable.avatar_kids);
                break;
            case R.id.avatar_4:
                showCreateProfileForm();
                selectedAvatar = "avatar_4";
                avatarImage.setImageResource(R.drawable.avatar_caucasian);
                break;
            case R.id.avatar_5:
                showCreateProfileForm();
                selectedAvatar = "avatar_5";
                avatarImage.setImageResource(R.drawable.avatar_female);
                break;
            case R.id.avatar_6:
                showCreateProfileForm();
                selectedAvatar = "avatar_6";
                avatarImage.setImageResource(R.drawable.avatar_engineer);
                break;
            case R.id.avatar_7:
                showCreateProfileForm();
                selectedAvatar = "avatar_7";
                avatarImage.setImageResource(R.drawable.avatar_asian);
                break;
            case R.id.avatar_8:
                showCreateProfileForm();
                selectedAvatar = "avatar_8";
                avatarImage.setImageResource(R.drawable.avatar_african);
                break;
            case R.id.avatar_9:
                showCreateProfileForm();
                selectedAvatar = "avatar_9";
                avatarImage.setImageResource(R.drawable.avatar_manager);
                break;
            case R.id.btn_create_profile:
                activate();
                break;
            case R.id.btn_edit_avatar:
                showAvatarPicker();
                break;
            case R.id.btn_cancel:
            case R.id.btn_login_cancel:
                // creating or editing a profile was started from elsewhere
                if (mode == 3 || mode == 1) {
                    finish();
                } else {
                    showProfileList();
                }
                break;
            case R.id.item_activation_code:
                showLoginCodeTab();
                break;
            case R.id.item_user_pass:
                showLoginUserPassTab();
                break;
            case R.id.item_accounts:
                showProfileList();
                showAccountsTab();
                break;
            case R.id.btn_forgot_password_ok:
                resetPassword();
                break;
            case R.id.btn_login_userpass:
                // Storing login type 2 before the request means the next onCreate will try these
                // credentials again once handleLoginResponse has saved them.
                AppHelper.getPreferences(this).edit().putInt("SP_VAR_LOGIN_TYPE", 2).apply();
                currentProfile = new Profile();
                currentProfile.id = -1;
                // this code marks a username/password login
                currentProfile.code = "0000000000";
                currentProfile.username = loginUsernameInput.getText().toString();
                currentProfile.password = loginUserPasswordInput.getText().toString();
                currentProfile.avatar = "default";
                login();
                break;
            case R.id.btn_login_code:
                // A code sign-in uses a throwaway profile with id -1. That id ends up in
                // SP_USER_ID, because it is not a stored profile.
                AppHelper.getPreferences(this).edit().putInt("SP_VAR_LOGIN_TYPE", 2).apply();
                currentProfile = new Profile();
                currentProfile.id = -1;
                currentProfile.code = loginCodeInput.getText().toString();
                currentProfile.avatar = "default";

                login();
                break;
            case R.id.btn_forgot_password_cancel:
                // Mode 2 is a launch only for resetting a password, so cancelling returns to the
                // caller rather than to a login prompt.
                if (mode == 2) {
                    finish();
                } else {
                    showLoginPrompt();
                }
                break;
            case R.id.btn_forgot_password:
                showForgotPassword();
                break;
            case R.id.btn_login:
                login();
                break;
        }
    }

    /**
     * Maps an avatar key to a drawable. "default" shares the man image, "add" is the add-entry
     * icon, and an unknown key gives -1.
     */
    private int avatarResId(String avatarKey) {
        switch (avatarKey) {
            case "add":
                return R.drawable.ic_add_black_24dp;
            case "man":
            case "default":
                return R.drawable.avatar_man;
            case "woman":
                return R.drawable.avatar_woman;
            case "kids":
                return R.drawable.avatar_kids;
            case "avatar_4":
                return R.drawable.avatar_caucasian;
            case "avatar_5":
                return R.drawable.avatar_female;
            case "avatar_6":
                return R.drawable.avatar_engineer;
            case "avatar_7":
                return R.drawable.avatar_asian;
            case "avatar_8":
                return R.drawable.avatar_african;
            case "avatar_9":
                return R.drawable.avatar_manager;
            default:
                return -1;
        }
    }

    /**
     * Rebuilds the grid for the current mode. With doLogin set and exactly one stored profile
     * without a password, it signs that profile in at once.
     */
    private void loadProfiles(boolean doLogin) {

        // Clearing the current list first matters in mode 1, which keeps this list and ends up
        // holding only the Add Profile entry.
        profiles.clear();
        if (mode == 1) {
            // creating a profile: only the "Add Profile" entry is listed
        } else if (mode == 4) {
            // The list-only mode shows the stored profiles with no Add entry and returns before
            // that entry is appended.
            profiles = new DatabaseHelper(this).getUsers();

            if (doLogin && profiles.size() == 1) {
                // A blank profile password means no prompt is needed. showLoginPrompt sets the
                // name and avatar, and login then switches to the progress frame.
                if (profiles.get(0).profilePassword.trim().length() == 0) {
                    loginType = 1;
                    currentProfile = profiles.get(0);
                    showLoginPrompt();
                    login();
                }
            }

            profilesAdapter.notifyDataSetChanged();
            return;
        } else {
            profiles = new DatabaseHelper(this).getUsers();

            if (doLogin && profiles.size() == 1) {
                if (profiles.get(0).profilePassword.trim().length() == 0) {
                    loginType = 1;
                    currentProfile = profiles.get(0);
                    showLoginPrompt();
                    login();
                }
            }
        }

        // Sentinel entry for the last cell: id -1 tells the view holder to open the create form
        // instead of signing in.
        Profile profile = new Profile();
        profile.id = -1;
        profile.name = "Add Profile";
        profile.avatar = "add";
        profiles.add(profile);


        profilesAdapter.notifyDataSetChanged();
    }

    /**
     * Checks the local profile password, then sends the sign-in request. The reply goes to
     * handleLoginResponse, and a network error returns to the login prompt.
     */
    private void login() {
        showProgress();

        String profilePassword = loginPasswordInput.getText().toString().trim();

        // The check applies only when the profile has a non-blank password. The trimmed input must
        // equal the stored value exactly, so a stored password with edge spaces can never match.
        if (currentProfile.profilePassword != null && currentProfile.profilePassword.trim().length() > 0) {
            if (!profilePassword.equals(currentProfile.profilePassword)) {
                Toast.makeText(this, "Wrong Password", Toast.LENGTH_SHORT).show();
                showLoginPrompt();
                return;
            }
        }

        // The installed versionName is sent as app_ver. If the package lookup fails, an empty
        // string is sent.
        String appVersion = "";
        try {
            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            appVersion = pInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        final JSONObject map = new JSONObject();

        // The request defaults to code activation. A profile whose code is the marker becomes mode
        // "login"; for example, code "0000000000" with user "a" sends mode login, user a, pass and
        // no separate code mode.
        try {
            map.put("mode", "active");
            map.put("code", currentProfile.code);
            if (currentProfile.code.equals("0000000000")) {
                map.put("mode", "login");
                map.put("user", currentProfile.username);
                map.put("pass", currentProfile.password);
            }
            map.put("app_ver", appVersion);
            map.put("remember_me", "true");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Both progress bars show and both direct sign-in buttons hide while the request runs,
        // which blocks a second tap from either tab. Both callbacks undo this.
        loginProgress.setVisibility(View.VISIBLE);
        loginUserPassProgress.setVisibility(View.VISIBLE);
        loginCodeButton.setVisibility(View.GONE);
        loginUserPassButton.setVisibility(View.GONE);

        ApiClient.getInstance().sendRequest(map, new ApiClient.ApiObjectCallback() {
            @Override
            public void onError(com.androidnetworking.error.ANError cause) {
                loginProgress.setVisibility(View.GONE);
                loginUserPassProgress.setVisibility(View.GONE);
                loginCodeButton.setVisibility(View.VISIBLE);
                loginUserPassButton.setVisibility(View.VISIBLE);

                Toast.makeText(ProfileActivity.this, "Login failed, please try again later", Toast.LENGTH_SHORT).show();
                showLoginPrompt();
            }

            @Override
            public void onSuccess(JSONObject response) {
                loginProgress.setVisibility(View.GONE);
                loginUserPassProgress.setVisibility(View.GONE);
                loginCodeButton.setVisibility(View.VISIBLE);
                loginUserPassButton.setVisibility(View.VISIBLE);
                handleLoginResponse(response);
            }
        });
    }

    /**
     * finish removes this screen so Back from the main screen does not return to profile
     * selection.
     */
    private void openMainScreen() {
        Intent intent = new Intent(this, MasterActivity.class);
        startActivity(intent);
        finish();
    }

    private void showAccountsTab() {
        tabAccounts.setVisibility(View.VISIBLE);
        loginUserPassTab.setVisibility(View.GONE);
        loginCodeTab.setVisibility(View.GONE);
    }

    /**
     * Each show method sets all of the main frames, with only one visible. A new frame must be
     * added to every one of them.
     */
    private void showAvatarPicker() {
        profilesListFrame.setVisibility(View.GONE);
        createProfileFrame.setVisibility(View.GONE);
        loginFrame.setVisibility(View.GONE);
        progressFrame.setVisibility(View.GONE);
        forgotPasswordFrame.setVisibility(View.GONE);
        avatarListFrame.setVisibility(View.VISIBLE);
    }

    /**
     * In edit mode the form is filled from currentProfile and the button reads "Edit". In other
     * modes the fields keep whatever they last held.
     */
    private void showCreateProfileForm() {
        if (mode == 3) {
            avatarImage.setImageResource(avatarResId(currentProfile.avatar));
            selectedAvatar = currentProfile.avatar;
            profileNameInput.setText(currentProfile.name);
            profileCodeInput.setText(currentProfile.code);

            activationUsernameInput.setText(currentProfile.username);
            activationPasswordInput.setText(currentProfile.password);

            createProfileButton.setText("Edit");
        }

        profilesListFrame.setVisibility(View.GONE);
        createProfileFrame.setVisibility(View.VISIBLE);
        loginFrame.setVisibility(View.GONE);
        progressFrame.setVisibility(View.GONE);
        avatarListFrame.setVisibility(View.GONE);
        forgotPasswordFrame.setVisibility(View.GONE);
    }

    private void showError(String message) {
        AppHelper.showMessageDialog(this, getResources().getString(R.string.txt_error), message);
    }

    private void showForgotPassword() {
        profilesListFrame.setVisibility(View.GONE);
        createProfileFrame.setVisibility(View.GONE);
        loginFrame.setVisibility(View.GONE);
        progressFrame.setVisibility(View.GONE);
        avatarListFrame.setVisibility(View.GONE);
        forgotPasswordFrame.setVisibility(View.VISIBLE);
    }

    private void showLoginCodeTab() {
        tabAccounts.setVisibility(View.GONE);
        loginUserPassTab.setVisibility(View.GONE);
        loginCodeTab.setVisibility(View.VISIBLE);
    }

    private void showLoginUserPassTab() {
        tabAccounts.setVisibility(View.GONE);
        loginUserPassTab.setVisibility(View.VISIBLE);
        loginCodeTab.setVisibility(View.GONE);
    }

    /**
     * Clears the typed password each time so a failed attempt never leaves the old entry in place.
     */
    private void showLoginPrompt() {
        profileNameText.setText(currentProfile.name);
        loginAvatar.setImageResource(avatarResId(currentProfile.avatar));
        loginPasswordInput.setText("");

        profilesListFrame.setVisibility(View.GONE);
        createProfileFrame.setVisibility(View.GONE);
        loginFrame.setVisibility(View.VISIBLE);
        progressFrame.setVisibility(View.GONE);
        forgotPasswordFrame.setVisibility(View.GONE);
        avatarListFrame.setVisibility(View.GONE);
    }

    private void showProfileList() {
        profilesListFrame.setVisibility(View.VISIBLE);
        createProfileFrame.setVisibility(View.GONE);
        loginFrame.setVisibility(View.GONE);
        forgotPasswordFrame.setVisibility(View.GONE);
        progressFrame.setVisibility(View.GONE);
        avatarListFrame.setVisibility(View.GONE);
    }

    private void showProgress() {
        profilesListFrame.setVisibility(View.GONE);
        createProfileFrame.setVisibility(View.GONE);
        loginFrame.setVisibility(View.GONE);
        forgotPasswordFrame.setVisibility(View.GONE);
        avatarListFrame.setVisibility(View.GONE);
        progressFrame.setVisibility(View.VISIBLE);
    }

    /**
     * Accepts the reset only when the typed code equals the profile's stored code. A blank new
     * password is saved as is, so that profile will later sign in without a prompt.
     */
    private void resetPassword() {
        String profileCode = forgotPasswordProfileCodeInput.getText().toString().trim();
        String newPassword = forgotPasswordNewPasswordInput.getText().toString().trim();

        if (!profileCode.equals(currentProfile.code)) {
            Toast.makeText(this, "Wrong activation code", Toast.LENGTH_SHORT).show();
            return;
        }
        // The database is updated by code, and currentProfile is updated as well, so the login
        // prompt that follows checks the new password.
        new DatabaseHelper(this).updatePassword(profileCode, newPassword);
        currentProfile.profilePassword = newPassword;

        Toast.makeText(this, "Profile password has been updated successfully", Toast.LENGTH_SHORT).show();

        if (mode == 2) {
            finish();
        } else {
            showLoginPrompt();
        }
    }

    /**
     * Validates the form, then asks the server to verify the code or the credentials. Only an
     * accepted reply leads to saveProfile.
     */
    private void activate() {

        if (profileNameInput.getText().toString().trim().length() == 0) {
            Toast.makeText(this, "Enter your profile name please", Toast.LENGTH_SHORT).show();
            return;
        }

        // In username/password mode the profile stores the marker code. login later sees the
        // marker and sends the stored username and password.
        String profileCode = activationMode ? "0000000000" : profileCodeInput.getText().toString().trim();
        String username = activationUsernameInput.getText().toString().trim();
        String password = activationPasswordInput.getText().toString().trim();

        // Which fields are required depends on activationMode: the code alone, or both username
        // and password.
        if (!activationMode && profileCode.length() == 0) {
            Toast.makeText(this, "Please enter the activation code", Toast.LENGTH_SHORT).show();
            return;
        }
        if (activationMode && username.length() == 0) {
            Toast.makeText(this, "Please enter the activation username", Toast.LENGTH_SHORT).show();
            return;
        }
        if (activationMode && password.length() == 0) {
            Toast.makeText(this, "Please enter the activation password", Toast.LENGTH_SHORT).show();
            return;
        }

        showProgress();
        String appVersion = "";
        try {
            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            appVersion = pInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        final JSONObject map = new JSONObject();

        try {
            map.put("mode", "active");
            map.put("code", profileCode);
            if (activationMode) {
                map.put("mode", "login");
                map.put("user", username);
                map.put("pass", password);
            }
            map.put("app_ver", appVersion);
            // Unlike login, which sends remember_me "true", verification for a new profile sends
            // "false".
            map.put("remember_me", "false");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        ApiClient.getInstance().sendRequest(map, new ApiClient.ApiObjectCallback() {
            @Override
            public void onError(com.androidnetworking.error.ANError cause) {
                Toast.makeText(ProfileActivity.this, "Failed to verify the activation code, please try again later", Toast.LENGTH_SHORT).show();
                showCreateProfileForm();
            }

            @Override
            public void onSuccess(JSONObject response) {
                try {
                    int status = response.getInt("status");
                    // 100 and 101 both count as valid activation. Any other status or a missing
                    // status field returns to the form.
                    if (status == 100 || status == 101) {
                        saveProfile(profileCode, username, password);
                    } else {
                        Toast.makeText(ProfileActivity.this, "Wrong activation code", Toast.LENGTH_SHORT).show();
                        showCreateProfileForm();
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                    showCreateProfileForm();
                }
            }
        });

    }

    /**
     * Writes the form to the database. Edit mode keeps the existing id and calls updateUser, and
     * every other mode inserts with id 0.
     */
    private void saveProfile(String profileCode, String username, String password) {
        // An unpicked avatar becomes "default", which avatarResId draws as the man image.
        String profileAvatar = selectedAvatar.length() == 0 ? "default" : selectedAvatar;
        String profileName = profileNameInput.getText().toString().trim();
        String profilePassword = profilePasswordInput.getText().toString().trim();

        if (profileName.length() == 0) {
            Toast.makeText(this, "Enter your profile name please", Toast.LENGTH_SHORT).show();
            return;
        }

        int id;
        Profile profile = new Profile();
        if (mode == 3) {
            profile.id = currentProfile.id;
        } else {
            profile.id = 0;
        }
        profile.code = profileCode;
        profile.username = username;
        profile.password = password;
        profile.name = profileName;
        profile.profilePassword = profilePassword;
        profile.avatar = profileAvatar;
        profile.type = userType;
        if (mode == 3) {
            id = new DatabaseHelper(this).updateUser(profile);
        } else {
            id = new DatabaseHelper(this).insertUser(profile);
        }

        // insertUser gives -1 or 0 when nothing was stored, updateUser 0
        if (id <= 0) {
            Toast.makeText(this, "Failed to create profile", Toast.LENGTH_SHORT).show();
            showCreateProfileForm();
        } else {
            Toast.makeText(this, mode == 3 ? "Profile has been edited successfully" : "Profile has been created successfully", Toast.LENGTH_SHORT).show();
            // Modes 1 and 3 were opened to create or edit only, so the activity finishes. The list
            // refresh below still runs before it closes.
            if (mode == 1 || mode == 3) {
                finish();
            }
            loadProfiles(false);
            showProfileList();
        }
    }

    /**
     * Copies the session fields into preferences, then acts on status. Any missing key makes
     * getString throw into the catch, even with status 100, and fields already written stay
     * stored.
     */
    private void handleLoginResponse(JSONObject jsonObject) {
        try {
            int status = jsonObject.getInt("status");
            String message = "" + jsonObject.getString("message");

            AppHelper.getPreferences(this).edit().putString("SP_VAR_ACTIVATION_USERNAME", jsonObject.getString("username")).apply();
            AppHelper.getPreferences(this).edit().putString("SP_VAR_ACTIVATION_PASSWORD", jsonObject.getString("password")).apply();
            AppHelper.getPreferences(this).edit().putString("SP_VAR_SUBSCRIPTION_EXPIRE_DATE", jsonObject.getString("expire")).apply();
            AppHelper.getPreferences(this).edit().putString("SP_VAR_ACTIVATION_CODE_ID", jsonObject.getString("code_id")).apply();
            AppHelper.getPreferences(this).edit().putString("SP_VAR_APP_UPDATE_URL", jsonObject.getString("update_url")).apply();
            AppHelper.getPreferences(this).edit().putString("SP_VAR_APP_APK_URL", jsonObject.getString("apk_page")).apply();
            AppHelper.getPreferences(this).edit().putString("SP_VAR_FORCE_UPDATE_CONTENT", jsonObject.getString("force_update")).apply();
            AppHelper.getPreferences(this).edit().putString("SP_VAR_VIDEO_HOST", jsonObject.getString("host")).apply();
            AppHelper.getPreferences(this).edit().putString("SP_USER_AGENT", jsonObject.getString("user_agent")).apply();
            AppHelper.getPreferences(this).edit().putString("SP_OSD_MESSAGE", jsonObject.getString("osd_msg")).apply();
            AppHelper.getPreferences(this).edit().putString("SP_OSD_MESSAGE_GLOBAL", jsonObject.getString("osd_msg_global")).apply();
            AppHelper.getPreferences(this).edit().putString("SP_USER_AGENT", jsonObject.getString("user_agent")).apply();
            AppHelper.getPreferences(this).edit().putString("SP_CODE_ID", jsonObject.getString("code_id")).apply();

            // Records which local profile is active. Direct sign-ins write -1 here.
            AppHelper.getPreferences(this).edit().putInt("SP_USER_ID", currentProfile.id).apply();
            AppHelper.getPreferences(this).edit().putString("SP_PROFILE_NAME", currentProfile.name).apply();
            // Statuses 100 and 101 are handled the same: the credentials used are saved for the
            // next automatic sign-in and the main screen opens.
            switch (status) {
                case 100:
                    // For a username/password sign-in this saves the marker code, so onCreate's
                    // check for a non-empty saved code succeeds on the next launch.
                    AppHelper.getPreferences(this).edit().putString("SP_VAR_ACTIVATION_CODE", currentProfile.code).apply();
                    AppHelper.getPreferences(this).edit().putString("SP_VAR_LOGIN_USERNAME", currentProfile.username).apply();
                    AppHelper.getPreferences(this).edit().putString("SP_VAR_LOGIN_PASSWORD", currentProfile.password).apply();
                    openMainScreen();
                    break;

                case 101:
                    AppHelper.getPreferences(this).edit().putString("SP_VAR_ACTIVATION_CODE", currentProfile.code).apply();
                    AppHelper.getPreferences(this).edit().putString("SP_VAR_LOGIN_USERNAME", currentProfile.username).apply();
                    AppHelper.getPreferences(this).edit().putString("SP_VAR_LOGIN_PASSWORD", currentProfile.password).apply();

                    openMainScreen();
                    break;

                // Any other status shows the server message in a dialog, and the progress frame is
                // left as it was.
                default:

                    showError(message);

                    break;
            }
        } catch (Exception e) {
            Log.e("VERIFY_USER", "" + e.getMessage());
            // The server message is shown when one exists, otherwise a generic text, and then the
            // login prompt returns.
            showError(jsonObject.optString("message", "Login failed, please try again later"));
            showLoginPrompt();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile);

        // Views are looked up and listeners set before any possible call to login below, because
        // login reads loginPasswordInput and the progress views.
        activationCodeItem = findViewById(R.id.item_activation_code);
        activationCodeItem.setOnClickListener(this);
        userPassItem = findViewById(R.id.item_user_pass);
        userPassItem.setOnClickListener(this);
        accountsItem = findViewById(R.id.item_accounts);
        accountsItem.setOnClickListener(this);

        tabAccounts = findViewById(R.id.tab_accounts);
        loginCodeTab = findViewById(R.id.tab_login_code);
        loginUserPassTab = findViewById(R.id.tab_login_user_pass);

        loginCodeInput = findViewById(R.id.etxt_login_code);
        loginCodeButton = findViewById(R.id.btn_login_code);
        loginCodeButton.setOnClickListener(this);

        loginUsernameInput = findViewById(R.id.etxt_login_userpass_username);
        loginUserPasswordInput = findViewById(R.id.etxt_login_userpass_password);
        loginUserPassButton = findViewById(R.id.btn_login_userpass);
        loginUserPassButton.setOnClickListener(this);
        loginProgress = findViewById(R.id.pbar_login);
        loginUserPassProgress = findViewById(R.id.pbar_login_userpass);

        createProfileFrame = findViewById(R.id.frame_create_profile);
        editAvatarButton = findViewById(R.id.btn_edit_avatar);
        avatarImage = findViewById(R.id.img_avatar);
        profileNameInput = findViewById(R.id.etxt_profile_name);
        profilePasswordInput = findViewById(R.id.etxt_profile_password);
        profileCodeInput = findViewById(R.id.etxt_profile_code);
        activationUsernameInput = findViewById(R.id.etxt_profile_activation_username);
        activationPasswordInput = findViewById(R.id.etxt_profile_activation_password);
        createProfileButtons = findViewById(R.id.frame_create_profile_buttons);
        userTypeGroup = findViewById(R.id.rbtng_user_type);
        loginTypeGroup = findViewById(R.id.rbtng_login_type);

        createProfileButton = findViewById(R.id.btn_create_profile);
        cancelButton = findViewById(R.id.btn_cancel);


        userTypeGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // regular users are type 2, all others type 1
                if (checkedId == R.id.rbtn_user_type_regular) {
                    userType = 2;
                } else {
                    userType = 1;
                }
            }
        });

        loginTypeGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                if (checkedId == R.id.rbtn_login_type_code) {
                    activationMode = false;
                    if (!activationMode) {
                        profileCodeInput.setVisibility(View.VISIBLE);
                        activationUsernameInput.setVisibility(View.GONE);
                        activationPasswordInput.setVisibility(View.GONE);
                    } else {
                        profileCodeInput.setVisibility(View.GONE);
                        activationUsernameInput.setVisibility(View.VISIBLE);
                        activationPasswordInput.setVisibility(View.VISIBLE);
                    }
                } else {
                    activationMode = true;
                    if (!activationMode) {
                        profileCodeInput.setVisibility(View.VISIBLE);
                        activationUsernameInput.setVisibility(View.GONE);
                        activationPasswordInput.setVisibility(View.GONE);
                    } else {
                        profileCodeInput.setVisibility(View.GONE);
                        activationUsernameInput.setVisibility(View.VISIBLE);
                        activationPasswordInput.setVisibility(View.VISIBLE);
                    }
                }
                profileNameInput.setVisibility(View.VISIBLE);
                profilePasswordInput.setVisibility(View.VISIBLE);
                createProfileButtons.setVisibility(View.VISIBLE);

            }
        });

        editAvatarButton.setOnClickListener(this);
        createProfileButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);

        profilesListFrame = findViewById(R.id.frame_profiles_list);
        profilesRecycler = findViewById(R.id.rv_profiles);
        // Profiles are laid out three to a row.
        profilesRecycler.setLayoutManager(new GridLayoutManager(this, 3));
        profiles = new ArrayList<>();
        profilesAdapter = new ProfileAdapter();
        profilesRecycler.setAdapter(profilesAdapter);

        aboutBox = findViewById(R.id.about_box);

        loginFrame = findViewById(R.id.frame_profile_login);
        loginAvatar = findViewById(R.id.img_login_avatar);
        loginPasswordInput = findViewById(R.id.etxt_login_password);
        loginButton = findViewById(R.id.btn_login);
        loginCancelButton = findViewById(R.id.btn_login_cancel);
        profileNameText = findViewById(R.id.txt_profile_name);
        forgotPasswordButton = findViewById(R.id.btn_forgot_password);

        loginButton.setOnClickListener(this);
        loginCancelButton.setOnClickListener(this);
        forgotPasswordButton.setOnClickListener(this);

        progressFrame = findViewById(R.id.frame_progress);
        avatarListFrame = findViewById(R.id.frame_avatar_list);
        avatar1Item = findViewById(R.id.avatar_1);
        avatar2Item = findViewById(R.id.avatar_2);
        avatar3Item = findViewById(R.id.avatar_3);
        avatar4Item = findViewById(R.id.avatar_4);
        avatar5Item = findViewById(R.id.avatar_5);
        avatar6Item = findViewById(R.id.avatar_6);
        avatar7Item = findViewById(R.id.avatar_7);
        avatar8Item = findViewById(R.id.avatar_8);
        avatar9Item = findViewById(R.id.avatar_9);

        avatar1Item.setOnClickListener(this);
        avatar2Item.setOnClickListener(this);
        avatar3Item.setOnClickListener(this);
        avatar4Item.setOnClickListener(this);
        avatar5Item.setOnClickListener(this);
        avatar6Item.setOnClickListener(this);
        avatar7Item.setOnClickListener(this);
        avatar8Item.setOnClickListener(this);
        avatar9Item.setOnClickListener(this);

        forgotPasswordFrame = findViewById(R.id.frame_forgot_password);
        forgotPasswordProfileCodeInput = findViewById(R.id.etxt_forgot_password_profile_code);
        forgotPasswordNewPasswordInput = findViewById(R.id.etxt_forgot_password_new_password);
        forgotPasswordOkButton = findViewById(R.id.btn_forgot_password_ok);
        forgotPasswordCancelButton = findViewById(R.id.btn_forgot_password_cancel);

        forgotPasswordOkButton.setOnClickListener(this);
        forgotPasswordCancelButton.setOnClickListener(this);

        // Opened from settings, only the saved accounts tab is offered and no saved sign-in is
        // attempted.
        if (getIntent().getBooleanExtra("FROM_SETTINGS", false)) {
            aboutBox.setVisibility(View.GONE);
            activationCodeItem.setVisibility(View.GONE);
            userPassItem.setVisibility(View.GONE);
            showAccountsTab();
        } else {
            // An automatic sign-in needs type 2 and either a saved code or both saved username and
            // password. For example, after a username sign-in the saved code is the marker, so
            // login sends mode "login".
            savedActivationCode = AppHelper.getPreferences(this).getString("SP_VAR_ACTIVATION_CODE", "").trim();
            savedLoginUsername = AppHelper.getPreferences(this).getString("SP_VAR_LOGIN_USERNAME", "").trim();
            savedLoginPassword = AppHelper.getPreferences(this).getString("SP_VAR_LOGIN_PASSWORD", "").trim();
            loginType = AppHelper.getPreferences(this).getInt("SP_VAR_LOGIN_TYPE", 0);
            if (loginType == 2) {
                if (savedActivationCode.length() > 0 || (savedLoginUsername.length() > 0 && savedLoginPassword.length() > 0)) {
                    currentProfile = new Profile();
                    currentProfile.id = -1;
                    currentProfile.code = savedActivationCode;
                    currentProfile.username = savedLoginUsername;
                    currentProfile.password = savedLoginPassword;
                    currentProfile.avatar = "default";
                    login();
                }
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        mode = getIntent().getIntExtra("MODE", -1);
        switch (mode) {
            case 1: // create a profile
                loadProfiles(false);
                break;
            case 3: // edit a profile
                // Edit mode loads the profile named by USER_ID and opens the filled form.
                currentProfile = new DatabaseHelper(this).getUser(getIntent().getIntExtra("USER_ID", -1));
                showCreateProfileForm();
                break;
            case 2: // reset a profile's password
                // Reset mode loads the profile named by RESET_PASSWORD_USER_ID, and resetPassword
                // compares the typed code against that profile's code.
                currentProfile = new DatabaseHelper(this).getUser(getIntent().getIntExtra("RESET_PASSWORD_USER_ID", -1));
                showForgotPassword();
                break;
            case 4: // list the saved profiles
                loadProfiles(false);
                showProfileList();
                break;
            default:
                boolean restarted = getIntent().getBooleanExtra("IS_RESTARTED", false);
                // the only profile signs in by itself unless a sign-in (onCreate's saved login) was started already
                loadProfiles(!restarted && currentProfile == null);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    /**
     * One grid cell. It keeps its bound position so a click can find the matching entry in
     * profiles.
     */
    private class ProfileViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        private int position;
        private LinearLayout container;
        private ImageView avatarView;
        private TextView nameView;

        public ProfileViewHolder(View itemView) {
            super(itemView);
            container = itemView.findViewById(R.id.holder);
            avatarView = itemView.findViewById(R.id.img_profile_avatar);
            nameView = itemView.findViewById(R.id.txt_profile_name);

            container.setOnClickListener(this);
        }

        /**
         * Called again when a cell is recycled, so the stored position always matches the entry
         * shown.
         */
        private void bind(int position) {
            this.position = position;
            Profile profile = profiles.get(position);
            nameView.setText(profile.name + "");
            avatarView.setImageResource(avatarResId(profile.avatar));
        }


        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.holder:
                    // The id -1 entry is the Add Profile sentinel from loadProfiles, so it opens
                    // the create form instead of signing in.
                    if (profiles.get(position).id == -1) {
                        showCreateProfileForm();
                    } else {
                        loginType = 1;
                        // Saving type 1 means the next launch does not retry the direct code or
                        // username sign-in in onCreate.
                        AppHelper.getPreferences(ProfileActivity.this).edit().putInt("SP_VAR_LOGIN_TYPE", 1).apply();
                        currentProfile = profiles.get(position);
                        // A profile without a password signs in at once, and one with a password
                        // asks for it first.
                        if (currentProfile.profilePassword.trim().length() == 0) {
                            login();
                        } else {
                            showLoginPrompt();
                        }
                    }
                    break;
            }
        }
    }

    /**
     * Reads the profiles field directly, so the grid follows whichever list loadProfiles last set.
     */
    private class ProfileAdapter extends RecyclerView.Adapter<ProfileViewHolder> {
        @Override
        public int getItemCount() {
            return profiles.size();
        }

        @Override
        public void onBindViewHolder(ProfileViewHolder holder, int position) {
            holder.bind(position);
        }

        @Override
        public ProfileViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Cells are inflated with parent but not attached, so the RecyclerView can place them
            // itself.
            LayoutInflater layoutInflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
            View v = layoutInflater.inflate(R.layout.list_item_profile, parent, false);
            return new ProfileViewHolder(v);
        }
    }
}
