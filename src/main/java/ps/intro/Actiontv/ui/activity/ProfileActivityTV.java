/*
 * Runs the TV profile screen: choose a stored profile, create or edit one, sign in with an
 * activation code or a username and password, or reset a profile's password. onCreate binds every
 * view and may start a sign-in from saved credentials, and onStart then reads the MODE extra to
 * pick which panel shows and how the profile list is filled. Panels are switched by setting one
 * frame VISIBLE and the others GONE. Every sign-in path fills selectedProfile and calls login(),
 * which posts a JSON request through ApiClient. A success is handed to saveActivationData, which
 * stores the reply in preferences and opens MasterActivity.
 */
package ps.intro.Actiontv.ui.activity;

import android.content.Context;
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

public class ProfileActivityTV extends AppCompatActivity implements View.OnClickListener {

    private LinearLayout activationCodeItem;
    private LinearLayout userPassItem;
    private LinearLayout accountsItem;
    private FrameLayout accountsTab;
    private LinearLayout loginCodeTab;
    private LinearLayout loginUserPassTab;
    private FrameLayout createProfileFrame;
    private EditText loginCodeInput;
    private FrameLayout editAvatarFrame;
    private EditText loginUsernameInput;
    private ImageView avatarImage;
    private EditText loginUserPasswordInput;
    private EditText profileNameInput;
    private Button loginCodeButton;
    private EditText profilePasswordInput;
    private Button loginUserPassButton;
    private EditText profileCodeInput;
    private ProgressBar loginCodeProgress;
    private EditText activationUsernameInput;
    private ProgressBar loginUserPassProgress;
    /**
     * Empty until an avatar tile is clicked; saveProfile turns an empty key into "default".
     */
    private String selectedAvatarKey = "";
    /**
     * False means the create form asks for an activation code; true means it asks for a username
     * and password and sends the all-zeros code instead.
     */
    private boolean activationMode = false;
    /**
     * Set by the user type radio group: 2 when the regular button is checked, 1 for any other
     * choice; saveProfile stores it as Profile.type.
     */
    private int userType = 1;
    private RadioGroup userTypeGroup;
    private RadioGroup loginTypeGroup;
    private EditText activationPasswordInput;
    /**
     * Mirrors SP_VAR_LOGIN_TYPE: 2 after a code or username/password sign-in, 1 after picking a
     * stored profile; onCreate only retries saved credentials when the stored value is 2.
     */
    private int loginType;
    private Button cancelButton;
    private Button createProfileButton;
    private LinearLayout createButtonsLayout;
    private FrameLayout profilesListFrame;
    private RecyclerView profilesRecycler;
    /**
     * Backing list for the grid; loadProfiles may replace the instance, which works because the
     * adapter and holders always read this field rather than keeping their own reference.
     */
    private List<Profile> profiles;
    private ProfileAdapter profilesAdapter;
    private FrameLayout aboutBox;
    private FrameLayout profileLoginFrame;
    private EditText loginPasswordInput;
    private Button loginButton;
    private TextView loginProfileName;
    private ImageView loginAvatar;
    private FrameLayout forgotPasswordLink;
    private LinearLayout progressFrame;
    private LinearLayout avatarListFrame;
    private LinearLayout avatarOption1;
    private LinearLayout avatarOption2;
    private LinearLayout avatarOption3;
    private LinearLayout avatarOption4;
    private LinearLayout avatarOption5;
    private LinearLayout avatarOption6;
    private LinearLayout avatarOption7;
    private LinearLayout avatarOption8;
    private LinearLayout avatarOption9;
    private FrameLayout forgotPasswordFrame;
    private EditText forgotPasswordCodeInput;
    private EditText forgotPasswordNewPasswordInput;
    private Button forgotPasswordOkButton;
    private Button forgotPasswordCancelButton;
    /**
     * The profile that login(), resetPassword() and the edit form act on; it is either a database
     * row or a transient profile with id -1 built from typed or saved credentials.
     */
    private Profile selectedProfile;
    private Button loginCancelButton;
    /**
     * Trimmed values read from preferences in onCreate, used only for the automatic sign-in at
     * launch.
     */
    private String savedActivationCode;
    private String savedLoginUsername;
    private String savedLoginPassword;
    /**
     * Copied from the MODE intent extra in onStart; -1 until then, so anything that runs during
     * onCreate sees -1.
     */
    private int mode = -1;

    /**
     * Routes every click registered in onCreate and dispatches on the view id. The cancel buttons
     * close the activity when it was opened only for adding or editing (modes 1 and 3); otherwise
     * they go back to the profile list.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.item_activation_code:
                showActivationCodeTab();
                break;
            case R.id.item_user_pass:
                showUserPassTab();
                break;
            case R.id.item_accounts:
                showProfilesList();
                showAccountsTab();
                break;
            case R.id.btn_edit_avatar:
                showAvatarList();
                break;
            case R.id.btn_login_code:
                // The login type is stored before the request is sent, so the next launch retries
                // these credentials only if saveActivationData has also stored them after a
                // successful reply.
                AppHelper.getPreferences(ProfileActivityTV.this).edit().putInt("SP_VAR_LOGIN_TYPE", 2).apply();
                selectedProfile = new Profile();
                selectedProfile.id = -1;
                // The profile is transient (id -1) and has no profile password set here, so
                // login() skips the local password check and goes straight to the server.
                selectedProfile.code = loginCodeInput.getText().toString();
                selectedProfile.avatar = "default";
                login();
                break;
            case R.id.btn_login_userpass:
                AppHelper.getPreferences(ProfileActivityTV.this).edit().putInt("SP_VAR_LOGIN_TYPE", 2).apply();
                selectedProfile = new Profile();
                selectedProfile.id = -1;
                // The all-zeros code makes login() send mode "login" with the user and pass fields
                // instead of an activation code.
                selectedProfile.code = "0000000000";
                selectedProfile.username = loginUsernameInput.getText().toString();
                selectedProfile.password = loginUserPasswordInput.getText().toString();
                selectedProfile.avatar = "default";
                login();
                break;
            case R.id.btn_create_profile:
                activateProfile();
                break;
            case R.id.btn_cancel:
                if(mode == 3 || mode == 1){
                    finish();
                }else {
                    showProfilesList();
                }
                break;
            case R.id.btn_login:
                login();
                break;
            case R.id.btn_login_cancel:
                if(mode == 3 || mode == 1){
                    finish();
                }else {
                    showProfilesList();
                }
                break;
            case R.id.btn_forgot_password:
                showForgotPassword();
                break;
            case R.id.btn_forgot_password_ok:
                resetPassword();
                break;
            case R.id.btn_forgot_password_cancel:
                // The reset panel was opened directly for one user in mode 2, so cancelling closes
                // the activity; from a normal login it returns to the password prompt.
                if(mode == 2){
                    finish();
                }else {
                    showProfileLogin();
                }
                break;
            case R.id.avatar_1:
                // showCreateProfile runs first because in mode 3 it resets the avatar to the
                // edited profile's own avatar; setting the key afterwards keeps the tile just
                // chosen.
                showCreateProfile();
                selectedAvatarKey = "man";
                avatarImage.setImageResource(R.drawable.avatar_man);
                break;
            case R.id.avatar_2:
                showCreateProfile();
                selectedAvatarKey = "woman";
                avatarImage.setImageResource(R.drawable.avatar_woman);
                break;
            case R.id.avatar_3:
                showCreateProfile();
                selectedAvatarKey = "kids";
                avatarImage.setImageResource(R.drawable.avatar_kids);
                break;
            case R.id.avatar_4:
                showCreateProfile();
                selectedAvatarKey = "avatar_4";
                avatarImage.setImageResource(R.drawable.avatar_caucasian);
                break;
            case R.id.avatar_5:
                showCreateProfile();
                selectedAvatarKey = "avatar_5";
                avatarImage.setImageResource(R.drawable.avatar_female);
                break;
            case R.id.avatar_6:
                showCreateProfile();
                selectedAvatarKey = "avatar_6";
                avatarImage.setImageResource(R.drawable.avatar_engineer);
                break;
            case R.id.avatar_7:
                showCreateProfile();
                selectedAvatarKey = "avatar_7";
                avatarImage.setImageResource(R.drawable.avatar_asian);
                break;
            case R.id.avatar_8:
                showCreateProfile();
                selectedAvatarKey = "avatar_8";
                avatarImage.setImageResource(R.drawable.avatar_african);
                break;
            case R.id.avatar_9:
                showCreateProfile();
                selectedAvatarKey = "avatar_9";
                avatarImage.setImageResource(R.drawable.avatar_manager);
                break;
        }
    }

    /**
     * Binds every view, registers this activity as the click listener, and wires the two radio
     * groups. It then either trims the screen down for the settings entry point or attempts a
     * silent sign-in from saved preferences. onStart runs after this and may fill the list or sign
     * in as well.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile);

        activationCodeItem = findViewById(R.id.item_activation_code);
        activationCodeItem.setOnClickListener(this);
        userPassItem = findViewById(R.id.item_user_pass);
        userPassItem.setOnClickListener(this);
        accountsItem = findViewById(R.id.item_accounts);
        accountsItem.setOnClickListener(this);

        accountsTab = findViewById(R.id.tab_accounts);
        loginCodeTab = findViewById(R.id.tab_login_code);
        loginUserPassTab = findViewById(R.id.tab_login_user_pass);

        loginCodeInput = findViewById(R.id.etxt_login_code);
        loginCodeButton = findViewById(R.id.btn_login_code);
        loginCodeButton.setOnClickListener(this);
        loginUsernameInput = findViewById(R.id.etxt_login_userpass_username);
        loginUserPasswordInput = findViewById(R.id.etxt_login_userpass_password);
        loginUserPassButton = findViewById(R.id.btn_login_userpass);
        loginUserPassButton.setOnClickListener(this);
        loginCodeProgress = findViewById(R.id.pbar_login);
        loginUserPassProgress = findViewById(R.id.pbar_login_userpass);

        createProfileFrame = findViewById(R.id.frame_create_profile);
        editAvatarFrame = findViewById(R.id.btn_edit_avatar);
        avatarImage = findViewById(R.id.img_avatar);
        profileNameInput = findViewById(R.id.etxt_profile_name);
        profilePasswordInput = findViewById(R.id.etxt_profile_password);
        profileCodeInput = findViewById(R.id.etxt_profile_code);
        activationUsernameInput = findViewById(R.id.etxt_profile_activation_username);
        activationPasswordInput = findViewById(R.id.etxt_profile_activation_password);
        createButtonsLayout = findViewById(R.id.frame_create_profile_buttons);
        userTypeGroup = findViewById(R.id.rbtng_user_type);
        loginTypeGroup = findViewById(R.id.rbtng_login_type);
        createProfileButton = findViewById(R.id.btn_create_profile);
        cancelButton = findViewById(R.id.btn_cancel);
        // Only the regular radio button gives type 2; any other checked id, including one left by
        // a cleared group, gives type 1.
        userTypeGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                if(checkedId == R.id.rbtn_user_type_regular){
                    userType = 2;
                }else {
                    userType = 1;
                }
            }
        });
        // Picking a login type also reveals the name, password and button rows of the create form,
        // so they stay hidden until the user chooses code or username/password.
        loginTypeGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                if(checkedId == R.id.rbtn_login_type_code){
                    activationMode = false;
                    if(!activationMode){
                        profileCodeInput.setVisibility(View.VISIBLE);
                        activationUsernameInput.setVisibility(View.GONE);
                        activationPasswordInput.setVisibility(View.GONE);
                    }else {
                        profileCodeInput.setVisibility(View.GONE);
                        activationUsernameInput.setVisibility(View.VISIBLE);
                        activationPasswordInput.setVisibility(View.VISIBLE);
                    }
                }else {
                    activationMode = true;
                    if(!activationMode){
                        profileCodeInput.setVisibility(View.VISIBLE);
                        activationUsernameInput.setVisibility(View.GONE);
                        activationPasswordInput.setVisibility(View.GONE);
                    }else {
                        profileCodeInput.setVisibility(View.GONE);
                        activationUsernameInput.setVisibility(View.VISIBLE);
                        activationPasswordInput.setVisibility(View.VISIBLE);
                    }
                }
                profileNameInput.setVisibility(View.VISIBLE);
                profilePasswordInput.setVisibility(View.VISIBLE);
                createButtonsLayout.setVisibility(View.VISIBLE);
            }
        });
        editAvatarFrame.setOnClickListener(this);
        createProfileButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);

        profilesListFrame = findViewById(R.id.frame_profiles_list);
        profilesRecycler = findViewById(R.id.rv_profiles);
        // Three columns, so for example four stored profiles plus the Add entry fill one full row
        // and two cells of the next.
        profilesRecycler.setLayoutManager(new GridLayoutManager(this, 3));
        profiles = new ArrayList<>();
        profilesAdapter = new ProfileAdapter();
        profilesRecycler.setAdapter(profilesAdapter);

        aboutBox = findViewById(R.id.about_box);

        profileLoginFrame = findViewById(R.id.frame_profile_login);
        loginAvatar = findViewById(R.id.img_login_avatar);
        loginPasswordInput = findViewById(R.id.etxt_login_password);
        loginButton = findViewById(R.id.btn_login);
        loginCancelButton = findViewById(R.id.btn_login_cancel);
        loginProfileName = findViewById(R.id.txt_profile_name);
        forgotPasswordLink = findViewById(R.id.btn_forgot_password);
        loginButton.setOnClickListener(this);
        loginCancelButton.setOnClickListener(this);
        forgotPasswordLink.setOnClickListener(this);

        progressFrame = findViewById(R.id.frame_progress);

        avatarListFrame = findViewById(R.id.frame_avatar_list);
        avatarOption1 = findViewById(R.id.avatar_1);
        avatarOption2 = findViewById(R.id.avatar_2);
        avatarOption3 = findViewById(R.id.avatar_3);
        avatarOption4 = findViewById(R.id.avatar_4);
        avatarOption5 = findViewById(R.id.avatar_5);
        avatarOption6 = findViewById(R.id.avatar_6);
        avatarOption7 = findViewById(R.id.avatar_7);
        avatarOption8 = findViewById(R.id.avatar_8);
        avatarOption9 = findViewById(R.id.avatar_9);
        avatarOption1.setOnClickListener(this);
        avatarOption2.setOnClickListener(this);
        avatarOption3.setOnClickListener(this);
        avatarOption4.setOnClickListener(this);
        avatarOption5.setOnClickListener(this);
        avatarOption6.setOnClickListener(this);
        avatarOption7.setOnClickListener(this);
        avatarOption8.setOnClickListener(this);
        avatarOption9.setOnClickListener(this);

        forgotPasswordFrame = findViewById(R.id.frame_forgot_password);
        forgotPasswordCodeInput = findViewById(R.id.etxt_forgot_password_profile_code);
        forgotPasswordNewPasswordInput = findViewById(R.id.etxt_forgot_password_new_password);
        forgotPasswordOkButton = findViewById(R.id.btn_forgot_password_ok);
        forgotPasswordCancelButton = findViewById(R.id.btn_forgot_password_cancel);
        forgotPasswordOkButton.setOnClickListener(this);
        forgotPasswordCancelButton.setOnClickListener(this);

        // Opened from settings: only the accounts tab stays reachable and no automatic sign-in is
        // tried.
        if(getIntent().getBooleanExtra("FROM_SETTINGS", false)){
            aboutBox.setVisibility(View.GONE);
            activationCodeItem.setVisibility(View.GONE);
            userPassItem.setVisibility(View.GONE);
            showAccountsTab();
        }else {
            savedActivationCode = AppHelper.getPreferences(this).getString("SP_VAR_ACTIVATION_CODE", "").trim();
            savedLoginUsername = AppHelper.getPreferences(this).getString("SP_VAR_LOGIN_USERNAME", "").trim();
            savedLoginPassword = AppHelper.getPreferences(this).getString("SP_VAR_LOGIN_PASSWORD", "").trim();
            loginType = AppHelper.getPreferences(this).getInt("SP_VAR_LOGIN_TYPE", 0);

            if(loginType == 2){
                // Either a saved code or a full username and password pair is enough. For example,
                // a stored code with an empty username still signs in, while a username with no
                // password and no code does nothing.
                if((savedActivationCode.length() > 0) || ((savedLoginUsername.length() > 0) && (savedLoginPassword.length() > 0))){
                    selectedProfile = new Profile();
                    selectedProfile.id = -1;
                    // Both the code and the credentials are copied, so a saved username/password
                    // login keeps its all-zeros code and login() again sends mode "login".
                    selectedProfile.code = savedActivationCode;
                    selectedProfile.username = savedLoginUsername;
                    selectedProfile.password = savedLoginPassword;
                    selectedProfile.avatar = "default";
                    login();
                }
            }
        }
    }

    /**
     * The three tab helpers show exactly one of the accounts, username/password and
     * activation-code tabs and hide the other two.
     */
    private void showAccountsTab() {
        accountsTab.setVisibility(View.VISIBLE);
        loginUserPassTab.setVisibility(View.GONE);
        loginCodeTab.setVisibility(View.GONE);
    }

    private void showUserPassTab() {
        accountsTab.setVisibility(View.GONE);
        loginUserPassTab.setVisibility(View.VISIBLE);
        loginCodeTab.setVisibility(View.GONE);
    }

    private void showActivationCodeTab() {
        accountsTab.setVisibility(View.GONE);
        loginUserPassTab.setVisibility(View.GONE);
        loginCodeTab.setVisibility(View.VISIBLE);
    }

    /**
     * One grid cell; it remembers the adapter position it was last bound to so its click can find
     * the matching entry in profiles.
     */
    private class ProfileViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener{

        private LinearLayout container;
        private ImageView avatarImage;
        private TextView nameText;

        private int position;

        public ProfileViewHolder(View itemView) {
            super(itemView);
            container = itemView.findViewById(R.id.holder);
            avatarImage = itemView.findViewById(R.id.img_profile_avatar);
            nameText = itemView.findViewById(R.id.txt_profile_name);
            container.setOnClickListener(this);
        }

        private void bind(int position) {
            this.position = position;
            Profile profile = profiles.get(position);
            // Appending an empty string turns a null name into the text "null" instead of passing
            // null to setText.
            nameText.setText(profile.name + "");
            avatarImage.setImageResource(getAvatarResId(profile.avatar));
        }

        @Override
        public void onClick(View v) {
            switch (v.getId()){
                case R.id.holder:
                    // The id -1 entry is the synthetic Add Profile tile added by loadProfiles, so
                    // clicking it opens the create form instead of signing in.
                    if(profiles.get(position).id == -1){
                        showCreateProfile();
                    }else {
                        loginType = 1;
                        AppHelper.getPreferences(ProfileActivityTV.this).edit().putInt("SP_VAR_LOGIN_TYPE", 1).apply();
                        selectedProfile = profiles.get(position);
                        // Profiles without a profile password sign in right away; others first
                        // show the password prompt, whose login button then calls login().
                        if(selectedProfile.profilePassword.trim().length() == 0){
                            login();
                        }else {
                            showProfileLogin();
                        }
                    }
                    break;
            }
        }
    }

    /**
     * Inflates list_item_profile for each cell and binds by position against the outer profiles
     * field; notifyDataSetChanged in loadProfiles is what refreshes it.
     */
    private class ProfileAdapter extends RecyclerView.Adapter<ProfileViewHolder> {

        @Override
        public ProfileViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            LayoutInflater layoutInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View view = layoutInflater.inflate(R.layout.list_item_profile, parent, false);
            return new ProfileViewHolder(view);
        }

        @Override
        public void onBindViewHolder(ProfileViewHolder holder, int position) {
            holder.bind(position);
        }

        @Override
        public int getItemCount() {
            return profiles.size();
        }
    }

    /**
     * The show* helpers each make one of the six full-screen frames visible and hide the rest, so
     * only one panel is ever on screen.
     */
    private void showProfilesList(){
        profilesListFrame.setVisibility(View.VISIBLE);
        createProfileFrame.setVisibility(View.GONE);
        profileLoginFrame.setVisibility(View.GONE);
        forgotPasswordFrame.setVisibility(View.GONE);
        progressFrame.setVisibility(View.GONE);
        avatarListFrame.setVisibility(View.GONE);
    }

    private void showProfileLogin(){
        loginProfileName.setText(selectedProfile.name);
        loginAvatar.setImageResource(getAvatarResId(selectedProfile.avatar));
        // Clears any earlier entry so login() compares only what is typed for this profile.
        loginPasswordInput.setText("");

        profilesListFrame.setVisibility(View.GONE);
        createProfileFrame.setVisibility(View.GONE);
        profileLoginFrame.setVisibility(View.VISIBLE);
        progressFrame.setVisibility(View.GONE);
        forgotPasswordFrame.setVisibility(View.GONE);
        avatarListFrame.setVisibility(View.GONE);
    }

    private void showCreateProfile(){
        // In edit mode the form is prefilled from selectedProfile and the button reads "Edit";
        // other modes keep whatever the fields already hold.
        if(mode == 3){
            avatarImage.setImageResource(getAvatarResId(selectedProfile.avatar));
            selectedAvatarKey = selectedProfile.avatar;
            profileNameInput.setText(selectedProfile.name);
            profileCodeInput.setText(selectedProfile.code);
            activationUsernameInput.setText(selectedProfile.username);
            activationPasswordInput.setText(selectedProfile.password);
            createProfileButton.setText("Edit");
        }

        profilesListFrame.setVisibility(View.GONE);
        createProfileFrame.setVisibility(View.VISIBLE);
        profileLoginFrame.setVisibility(View.GONE);
        progressFrame.setVisibility(View.GONE);
        avatarListFrame.setVisibility(View.GONE);
        forgotPasswordFrame.setVisibility(View.GONE);
    }

    private void showProgress() {
        profilesListFrame.setVisibility(View.GONE);
        createProfileFrame.setVisibility(View.GONE);
        profileLoginFrame.setVisibility(View.GONE);
        forgotPasswordFrame.setVisibility(View.GONE);
        avatarListFrame.setVisibility(View.GONE);
        progressFrame.setVisibility(View.VISIBLE);
    }

    private void showForgotPassword() {
        profilesListFrame.setVisibility(View.GONE);
        createProfileFrame.setVisibility(View.GONE);
        profileLoginFrame.setVisibility(View.GONE);
        progressFrame.setVisibility(View.GONE);
        avatarListFrame.setVisibility(View.GONE);
        forgotPasswordFrame.setVisibility(View.VISIBLE);
    }

    private void showAvatarList(){
        profilesListFrame.setVisibility(View.GONE);
        createProfileFrame.setVisibility(View.GONE);
        profileLoginFrame.setVisibility(View.GONE);
        progressFrame.setVisibility(View.GONE);
        forgotPasswordFrame.setVisibility(View.GONE);
        avatarListFrame.setVisibility(View.VISIBLE);
    }

    /**
     * Checks the create form, asks the server to accept the code or credentials with remember_me
     * "false", and only stores the profile locally when the reply status is 100 or 101. Any other
     * status, an unreadable reply or a network error returns to the create form with the typed
     * values still in place.
     */
    private void activateProfile() {
        final String profileName = profileNameInput.getText().toString().trim();

        if(profileName.length() == 0){
            Toast.makeText(ProfileActivityTV.this, "Enter your profile name please", Toast.LENGTH_SHORT).show();
            return;
        }

        // A code of all zeros marks a username/password login
        final String code;
        if(activationMode){
            code = "0000000000";
        }else {
            code = profileCodeInput.getText().toString().trim();
        }

        final String username = activationUsernameInput.getText().toString().trim();
        final String password = activationPasswordInput.getText().toString().trim();

        // Each check applies to only one mode: code mode needs a non-empty code, while
        // username/password mode needs both fields, so in code mode empty username and password
        // fields are still passed on to saveProfile.
        if((!activationMode) && code.length() == 0){
            Toast.makeText(ProfileActivityTV.this, "Please enter the activation code", Toast.LENGTH_SHORT).show();
            return;
        }

        if(activationMode && username.length() == 0){
            Toast.makeText(ProfileActivityTV.this, "Please enter the activation username", Toast.LENGTH_SHORT).show();
            return;
        }

        if(activationMode && password.length() == 0){
            Toast.makeText(ProfileActivityTV.this, "Please enter the activation password", Toast.LENGTH_SHORT).show();
            return;
        }

        showProgress();

        // Falls back to an empty version string if the package lookup fails, and the request is
        // sent anyway.
        String thisAppVersion = "";
        try {
            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            thisAppVersion = pInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        JSONObject params = new JSONObject();
        try {
            // "mode" is first set to "active" and then overwritten with "login" in
            // username/password mode, because put replaces the earlier value for the same key.
            params.put("mode", "active");
            params.put("code", code);
            if(activationMode){
                params.put("mode", "login");
                params.put("user", username);
                params.put("pass", password);
            }
            params.put("app_ver", thisAppVersion);
            params.put("remember_me", "false");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        ApiClient.getInstance().sendRequest(params, new ApiClient.ApiObjectCallback() {
            @Override
            public void onError(com.androidnetworking.error.ANError error) {
                Toast.makeText(ProfileActivityTV.this, "Failed to verify the activation code, please try again later", Toast.LENGTH_SHORT).show();
                showCreateProfile();
            }

            @Override
            public void onSuccess(JSONObject response) {

                try {
                    int status = response.getInt("status");
                    // Status 100 and 101 are treated alike here; saveProfile then writes to the
                    // database and decides where the screen goes next.
                    if(status == 100 || status == 101){
                        saveProfile(code, username, password);
                    }else {
                        Toast.makeText(ProfileActivityTV.this, "Wrong activation code", Toast.LENGTH_SHORT).show();
                        showCreateProfile();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    showCreateProfile();
                }
            }
        });
    }

    /**
     * Builds a Profile from the form plus the server-checked code and credentials, then updates
     * the edited row in mode 3 or inserts a new one with id 0 otherwise. A count of zero or less
     * is treated as failure and keeps the form open.
     */
    private void saveProfile(String code, String username, String password) {
        String profileAvatar = selectedAvatarKey.length() !=0 ? selectedAvatarKey : "default";
        String profileName = profileNameInput.getText().toString().trim();
        String profilePassword = profilePasswordInput.getText().toString().trim();

        if(profileName.length() == 0){
            Toast.makeText(ProfileActivityTV.this, "Enter your profile name please", Toast.LENGTH_SHORT).show();
            return;
        }

        DatabaseHelper db = new DatabaseHelper(this);
        Profile user = new Profile();
        // Reusing the edited profile's id is what lets updateUser find the existing row; any other
        // mode uses 0 for a new row.
        if(mode == 3){
            user.id = selectedProfile.id;
        }else {
            user.id = 0;
        }
        user.code = code;
        user.username = username;
        user.password = password;
        user.name = profileName;
        user.profilePassword = profilePassword;
        user.avatar = profileAvatar;
        user.type = userType;

        int inserted;
        if(mode == 3){
            inserted = db.updateUser(user);
        }else {
            inserted = db.insertUser(user);
        }
        // insertUser gives -1 or 0 when nothing was stored, updateUser 0
        if(inserted <= 0){
            Toast.makeText(ProfileActivityTV.this, "Failed to create profile", Toast.LENGTH_SHORT).show();
            showCreateProfile();
        }else {
            Toast.makeText(ProfileActivityTV.this, mode == 3 ? "Profile has been edited successfully" : "Profile has been created successfully", Toast.LENGTH_SHORT).show();
            // finish() does not return, so the list is still reloaded and shown on the way out; in
            // modes 2 and 4 and the default mode the user simply stays on this screen.
            if(mode == 1 || mode == 3){
                finish();
            }
            loadProfiles(false);
            showProfilesList();
        }
    }

    /**
     * Maps a stored avatar key to a drawable; "default" shares the man image, "add" is used only
     * by the Add Profile tile, and any unknown key gives -1.
     */
    private int getAvatarResId(String avatarKey) {
        switch (avatarKey){
            case "man":
            case "default":
                return R.drawable.avatar_man;
            case "woman":
                return R.drawable.avatar_woman;
            case "add":
                return R.drawable.ic_add_black_24dp;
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
     * Runs on every start, after onCreate on the first launch, and re-reads MODE from the intent.
     * Mode 2 opens the reset panel and mode 3 the edit form, each for a user id taken from an
     * extra (-1 when absent). Modes 1, 4 and the default mode fill the profile list.
     */
    @Override
    protected void onStart() {
        super.onStart();
        mode = getIntent().getIntExtra("MODE", -1);
        switch (mode){
            case 1:
                loadProfiles(false);
                break;
            case 2:
                selectedProfile = new DatabaseHelper(this).getUser(getIntent().getIntExtra("RESET_PASSWORD_USER_ID", -1));
                showForgotPassword();
                break;
            case 3:
                selectedProfile = new DatabaseHelper(this).getUser(getIntent().getIntExtra("USER_ID", -1));
                showCreateProfile();
                break;
            case 4:
                loadProfiles(false);
                showProfilesList();
                break;
            default:
                // the only profile signs in by itself unless a sign-in (onCreate's saved login) was started already
                loadProfiles(!getIntent().getBooleanExtra("IS_RESTARTED", false) && selectedProfile == null);
                break;
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    /**
     * Fills the grid by mode: mode 1 shows only an Add Profile tile, mode 4 shows only stored
     * profiles, and any other mode shows stored profiles with Add Profile last. When
     * tryToAutoLogin is true and exactly one stored profile has no profile password, that profile
     * is signed in at once.
     */
    private void loadProfiles(boolean tryToAutoLogin){
        profiles.clear();
        if(mode == 1){
            Profile profile = new Profile();
            profile.id = -1;
            profile.name = "Add Profile";
            profile.avatar = "add";
            profiles.add(profile);
            profilesAdapter.notifyDataSetChanged();
        }else if(mode == 4){
            DatabaseHelper database = new DatabaseHelper(this);
            profiles = database.getUsers();

            if(tryToAutoLogin){
                // For example, one stored profile with a blank password triggers login(), while
                // two stored profiles, or one with a password, leave the choice to the user.
                if(profiles.size() == 1 && profiles.get(0).profilePassword.trim().length() == 0){
                    loginType = 1;
                    selectedProfile = profiles.get(0);
                    // The login panel is filled first so that, if the request fails, login() falls
                    // back to a screen showing this profile.
                    showProfileLogin();
                    login();
                }
            }
            profilesAdapter.notifyDataSetChanged();
        }else {
            DatabaseHelper database = new DatabaseHelper(this);
            profiles = database.getUsers();

            if(tryToAutoLogin){
                if(profiles.size() == 1 && profiles.get(0).profilePassword.trim().length() == 0){
                    loginType = 1;
                    selectedProfile = profiles.get(0);
                    showProfileLogin();
                    login();
                }
            }

            // The Add tile is appended only after the auto-login check, so the size test counts
            // stored profiles alone.
            Profile profile = new Profile();
            profile.id = -1;
            profile.name = "Add Profile";
            profile.avatar = "add";
            profiles.add(profile);
            profilesAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Checks the local profile password when one is set, then sends a sign-in request with
     * remember_me "true". While it waits, both tab spinners replace their buttons, and both
     * outcomes restore them. Errors return to the password prompt, and a success is handed to
     * saveActivationData.
     */
    private void login(){
        showProgress();

        String enteredPassword = loginPasswordInput.getText().toString().trim();
        // A null or blank profile password skips the check; otherwise the trimmed entry must match
        // the stored value exactly, so "abc" does not match "abc " because only the typed side is
        // trimmed.
        if(selectedProfile.profilePassword != null && selectedProfile.profilePassword.trim().length() > 0 && !enteredPassword.equals(selectedProfile.profilePassword)) {
            Toast.makeText(ProfileActivityTV.this, "Wrong Password", Toast.LENGTH_SHORT).show();
            showProfileLogin();
            return;
        }

        String thisAppVersion = "";
        try {
            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            thisAppVersion = pInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        JSONObject params = new JSONObject();
        try {
            params.put("mode", "active");
            params.put("code", selectedProfile.code);
            // Sends user and pass only for profiles that carry the all-zeros code; any other code
            // is sent as an activation with mode "active".
            if(selectedProfile.code.equals("0000000000")){
                params.put("mode", "login");
                params.put("user", selectedProfile.username);
                params.put("pass", selectedProfile.password);
            }
            params.put("app_ver", thisAppVersion);
            params.put("remember_me", "true");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        loginCodeProgress.setVisibility(View.VISIBLE);
        loginUserPassProgress.setVisibility(View.VISIBLE);
        loginCodeButton.setVisibility(View.GONE);
        loginUserPassButton.setVisibility(View.GONE);

        ApiClient.getInstance().sendRequest(params, new ApiClient.ApiObjectCallback() {
            @Override
            public void onError(com.androidnetworking.error.ANError error) {
                loginCodeProgress.setVisibility(View.GONE);
                loginUserPassProgress.setVisibility(View.GONE);
                loginCodeButton.setVisibility(View.VISIBLE);
                loginUserPassButton.setVisibility(View.VISIBLE);
                Toast.makeText(ProfileActivityTV.this, "Login failed, please try again later", Toast.LENGTH_SHORT).show();
                showProfileLogin();
            }

            @Override
            public void onSuccess(JSONObject response) {
                loginCodeProgress.setVisibility(View.GONE);
                loginUserPassProgress.setVisibility(View.GONE);
                loginCodeButton.setVisibility(View.VISIBLE);
                loginUserPassButton.setVisibility(View.VISIBLE);
                saveActivationData(response);
            }
        });
    }

    /**
     * Lets the user set a new profile password after proving they know the profile's activation
     * code. The database row is looked up by that code, and the in-memory profile is updated too,
     * so the next login() check uses the new value.
     */
    private void resetPassword() {
        String code = forgotPasswordCodeInput.getText().toString().trim();
        String newPassword = forgotPasswordNewPasswordInput.getText().toString().trim();
        // Only an exact match of the trimmed entry continues; an empty new password is accepted,
        // which clears the profile password so later sign-ins skip the prompt.
        if(!code.equals(selectedProfile.code)){
            Toast.makeText(ProfileActivityTV.this, "Wrong activation code", Toast.LENGTH_SHORT).show();
            return;
        }
        DatabaseHelper database = new DatabaseHelper(this);
        database.updatePassword(code, newPassword);
        selectedProfile.profilePassword = newPassword;
        
        Toast.makeText(ProfileActivityTV.this, "Profile password has been updated successfully", Toast.LENGTH_SHORT).show();
        if(mode == 2){
            finish();
        }else {
            showProfileLogin();
        }
    }

    //Starts	------------------------------ Save Activation Info Starts		//
    private void saveActivationData(JSONObject data) {
        try {
            int status = data.getInt("status");
            String message = data.getString("message") + "";

            // getString throws when a key is missing, so a reply without any of these fields goes
            // to the catch block. The preferences written before that key stay saved.
            AppHelper.getPreferences(this).edit().putString("SP_VAR_ACTIVATION_USERNAME", data.getString("username")).apply();
            AppHelper.getPreferences(this).edit().putString("SP_VAR_ACTIVATION_PASSWORD", data.getString("password")).apply();
            AppHelper.getPreferences(this).edit().putString("SP_VAR_SUBSCRIPTION_EXPIRE_DATE", data.getString("expire")).apply();
            AppHelper.getPreferences(this).edit().putString("SP_VAR_ACTIVATION_CODE_ID", data.getString("code_id")).apply();
            AppHelper.getPreferences(this).edit().putString("SP_VAR_APP_UPDATE_URL", data.getString("update_url")).apply();
            AppHelper.getPreferences(this).edit().putString("SP_VAR_APP_APK_URL", data.getString("apk_page")).apply();
            AppHelper.getPreferences(this).edit().putString("SP_VAR_FORCE_UPDATE_CONTENT", data.getString("force_update")).apply();
            AppHelper.getPreferences(this).edit().putString("SP_VAR_VIDEO_HOST", data.getString("host")).apply();
            AppHelper.getPreferences(this).edit().putString("SP_USER_AGENT", data.getString("user_agent")).apply();
            AppHelper.getPreferences(this).edit().putString("SP_OSD_MESSAGE", data.getString("osd_msg")).apply();
            AppHelper.getPreferences(this).edit().putString("SP_OSD_MESSAGE_GLOBAL", data.getString("osd_msg_global")).apply();
            AppHelper.getPreferences(this).edit().putString("SP_USER_AGENT", data.getString("user_agent")).apply();
            AppHelper.getPreferences(this).edit().putString("SP_CODE_ID", data.getString("code_id")).apply();
            // Stores the selected profile's id, which is -1 for code or username/password sign-ins
            // that did not come from a stored profile.
            AppHelper.getPreferences(this).edit().putInt("SP_USER_ID", selectedProfile.id).apply();
            AppHelper.getPreferences(this).edit().putString("SP_PROFILE_NAME", selectedProfile.name).apply();

            if (status == 100) {
                AppHelper.getPreferences(this).edit().putString("SP_VAR_ACTIVATION_CODE", selectedProfile.code).apply();
                AppHelper.getPreferences(this).edit().putString("SP_VAR_LOGIN_USERNAME", selectedProfile.username).apply();
                AppHelper.getPreferences(this).edit().putString("SP_VAR_LOGIN_PASSWORD", selectedProfile.password).apply();
            } else if (status == 101) {
                AppHelper.getPreferences(this).edit().putString("SP_VAR_ACTIVATION_CODE", selectedProfile.code).apply();
                AppHelper.getPreferences(this).edit().putString("SP_VAR_LOGIN_USERNAME", selectedProfile.username).apply();
                AppHelper.getPreferences(this).edit().putString("SP_VAR_LOGIN_PASSWORD", selectedProfile.password).apply();
            } else {
                showError(message);
                return;
            }

            navigateToMaster();
        } catch (Exception e) {
            Log.e("VERIFY_USER", e.getMessage() + "");
            // Prefers the server's own message and falls back to a generic text, then returns to
            // the password prompt so the user can retry.
            showError(data.optString("message", "Login failed, please try again later"));
            showProfileLogin();
        }
    }
    //Ends		------------------------------ Save Activation Info Ends 		//


    // Starts	-------------------------- Show Error and Navigation	Starts	///
    private void showError(String message) {
        // Shows the message in a dialog titled with the txt_error string instead of a toast, so it
        // stays until dismissed.
        AppHelper.showMessageDialog(this, getResources().getString(R.string.txt_error), message);
    }

    /**
     * Opens MasterActivity and finishes this one, so going back from the master screen does not
     * return to profile selection.
     */
    private void navigateToMaster() {
        Intent masterActivity = new Intent(this, MasterActivity.class);
        startActivity(masterActivity);
        finish();
    }
    // Ends		-------------------------- Show Error and Navigation  Ends		/////
}
