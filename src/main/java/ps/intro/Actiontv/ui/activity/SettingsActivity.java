/*
 * Builds a settings screen as a three-column grid of tappable entries, showing the stored
 * subscription expiry date, the device MAC address, today's date and a ticking clock. setupContent
 * creates each entry as an anonymous MenuItem whose execute opens a dialog, asks for confirmation
 * or starts ProfileActivity, then fills the shared menuItems list. Profile-management entries are
 * added only when the stored user's profile type is 1 or 2. MenuAdapter and MenuViewHolder read
 * that same list by position, so list order is display order and a tap runs the entry at the
 * holder's last bound position.
 */
package ps.intro.Actiontv.ui.activity;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.text.format.Time;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import ps.intro.Actiontv.AppHelper;
import ps.intro.Actiontv.Application;
import ps.intro.Actiontv.ClockTicker;
import ps.intro.Actiontv.R;
import ps.intro.Actiontv.database.ChannelRepository;
import ps.intro.Actiontv.database.DatabaseHelper;
import ps.intro.Actiontv.model.Channel;
import ps.intro.Actiontv.model.PackageInfo;
import ps.intro.Actiontv.model.Profile;
import ps.intro.Actiontv.demand.LanguageDialog;
import ps.intro.Actiontv.demand.LockPackagesDialog;
import ps.intro.Actiontv.demand.PasswordDialog;
import ps.intro.Actiontv.demand.PlayerDialog;
import ps.intro.Actiontv.demand.UserDemandDialog;

public class SettingsActivity extends AppCompatActivity {

    private RecyclerView menuView;
    private RecyclerView.LayoutManager layoutManager;
    private MenuAdapter adapter;
    /**
     * Shared by the adapter and every view holder; it is filled once in setupContent and never
     * changed afterwards, so the adapter is never notified of changes.
     */
    private List<MenuItem> menuItems;
    private TextView expireDateView;
    private TextView macAddressView;

    // (3 main_menu_item in the same row)

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs before the layout is set and before any of the preference reads that follow in
        // setupContent.
        AppHelper.initialize(getBaseContext());
        setContentView(R.layout.activity_settings);
        // Both setup calls look up views by id, so they must come after setContentView; calling
        // them earlier would give null views.
        setupContent();
        setupClock();
    }

    private void setupContent() {
        expireDateView = (TextView) findViewById(R.id.txt_expire_date);
        // The stored expiry string is shown exactly as saved, with no parsing or reformatting.
        expireDateView
                .setText("Expires on: " + AppHelper.getPreferences(this).getString("SP_VAR_SUBSCRIPTION_EXPIRE_DATE", ""));
        macAddressView = findViewById(R.id.txt_mac_address);
        macAddressView.setText("MAC: " + AppHelper.getMacAddress(Application.getContext()));
        menuItems = new ArrayList<>();
        // Both branches build the same password-then-lock flow; they differ only in the MODE
        // argument and the failure toast. MODE 3 is sent when the lock password preference is
        // absent or has zero length, and MODE 0 when one is stored.
        MenuItem passwordItem = new MenuItem() {
            @Override
            public void execute() {
                if (AppHelper.getPreferences(SettingsActivity.this)
                        .getString("SP_VAR_PACKAGES_LOCK_PASSWORD", "").length() == 0) {
                    PasswordDialog passwordDialog = new PasswordDialog();
                    Bundle bundle = new Bundle();
                    bundle.putInt("MODE", 3);
                    passwordDialog.setArguments(bundle);
                    passwordDialog.setListener(new PasswordDialog.PasswordListener() {
                        @Override
                        public void onResult(boolean result) {
                            if (result) {
                                // The dismiss listener is empty, so nothing on this screen is
                                // refreshed after the lock dialog closes.
                                LockPackagesDialog lockPackagesDialog = new LockPackagesDialog();
                                lockPackagesDialog.setOnDismissListener(new LockPackagesDialog.LockDismissListener() {
                                    @Override
                                    public void onDismiss() {
                                    }
                                });
                                lockPackagesDialog.show(SettingsActivity.this.getSupportFragmentManager(), "lock_packages");
                            } else {
                                Toast.makeText(SettingsActivity.this, R.string.txt_enter_valid_password, Toast.LENGTH_SHORT).show();
                            }
                        }
                    });
                    passwordDialog.show(getSupportFragmentManager(), "password_fragment");
                } else {
                    PasswordDialog passwordDialog = new PasswordDialog();
                    Bundle bundle = new Bundle();
                    bundle.putInt("MODE", 0);
                    passwordDialog.setArguments(bundle);
                    passwordDialog.setListener(new PasswordDialog.PasswordListener() {
                        @Override
                        public void onResult(boolean result) {
                            if (result) {
                                LockPackagesDialog lockPackagesDialog = new LockPackagesDialog();
                                lockPackagesDialog.setOnDismissListener(new LockPackagesDialog.LockDismissListener() {
                                    @Override
                                    public void onDismiss() {
                                    }
                                });
                                lockPackagesDialog.show(SettingsActivity.this.getSupportFragmentManager(), "lock_packages");
                            } else {
                                // This branch shows a fixed long toast through the application
                                // context, while the other branch uses a string resource and a
                                // short toast.
                                Toast.makeText(getApplicationContext(), "Wrong Password", Toast.LENGTH_LONG).show();
                            }
                        }
                    });
                    passwordDialog.show(getSupportFragmentManager(), "password_fragment");
                }
            }
        };
        passwordItem.title = getResources().getString(R.string.txt_lock_packages);
        passwordItem.iconRes = R.drawable.ic_baseline_lock_24;
        // Resetting wipes preferences and local tables, then replaces this screen with
        // ProfileActivity.
        MenuItem resetItem = new MenuItem() {
            @Override
            public void execute() {
                AppHelper.showConfirmDialog(SettingsActivity.this, getResources().getString(R.string.txt_reset_application), getResources().getString(R.string.txt_reset_application_desc), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // clear removes every key first; the three login and activation keys are
                        // then written back as empty strings, each through its own editor and
                        // apply.
                        AppHelper.getPreferences(SettingsActivity.this).edit().clear().apply();
                        AppHelper.getPreferences(SettingsActivity.this).edit()
                                .putString("SP_VAR_ACTIVATION_CODE", "").apply();
                        AppHelper.getPreferences(SettingsActivity.this).edit()
                                .putString("SP_VAR_LOGIN_USERNAME", "").apply();
                        AppHelper.getPreferences(SettingsActivity.this).edit()
                                .putString("SP_VAR_LOGIN_PASSWORD", "").apply();
                        // Categories, channels and users are deleted in that order before
                        // ProfileActivity is started with no extras; finish then removes this
                        // activity, so Back does not return to it.
                        DatabaseHelper databaseHelper = new DatabaseHelper(SettingsActivity.this);
                        databaseHelper.deleteCategories();
                        databaseHelper.deleteChannels();
                        databaseHelper.deleteUsers();
                        Intent intent = new Intent(SettingsActivity.this, ProfileActivity.class);
                        startActivity(intent);
                        finish();
                        dialog.dismiss();
                    }
                }, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
            }
        };
        resetItem.title = getResources().getString(R.string.txt_reset);
        resetItem.iconRes = R.drawable.ic_autorenew_black_24dp;

        MenuItem refreshItem = new MenuItem() {
            @Override
            public void execute() {
                AppHelper.showConfirmDialog(SettingsActivity.this, getResources().getString(R.string.txt_refresh_packages), getResources().getString(R.string.txt_refresh_packages_desc), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Local categories and channels are deleted before the reload is
                        // requested, and a failed load stores the copies taken here again. The
                        // dialog is dismissed right after the load call, not from the callbacks,
                        // and the result arrives only as a toast.
                        final DatabaseHelper databaseHelper = new DatabaseHelper(SettingsActivity.this);
                        // The lists must be read before the deletes below; once the tables are
                        // emptied, nothing would be left to copy.
                        final List<PackageInfo> keptPackages = databaseHelper.getCategories();
                        final List<Channel> keptChannels = databaseHelper.getChannels();
                        databaseHelper.deleteCategories();
                        databaseHelper.deleteChannels();
                        ChannelRepository.getInstance().loadCategories(new ChannelRepository.CategoriesCallback() {
                            @Override
                            public void onError(Exception e) {
                                // Categories are restored one insert at a time, while channels go
                                // back in one batch call.
                                for (PackageInfo packageInfo : keptPackages) {
                                    databaseHelper.insertCategory(packageInfo);
                                }
                                databaseHelper.insertChannels(keptChannels);
                                Toast.makeText(SettingsActivity.this, R.string.txt_packages_updated_failed, Toast.LENGTH_SHORT).show();
                            }

                            @Override
                            public void onSuccess(List<PackageInfo> list) {
                                Toast.makeText(SettingsActivity.this, R.string.txt_packages_updated_successfully, Toast.LENGTH_SHORT).show();
                            }
                        }, true);
                        dialog.dismiss();
                    }
                }, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });

            }
        };
        refreshItem.title = getResources().getString(R.string.txt_refresh_packages);
        refreshItem.iconRes = R.drawable.ic_autorenew_black_24dp;

        MenuItem demandItem = new MenuItem() {
            @Override
            public void execute() {
                // The dialog is shown with no arguments or listener, so this activity gets nothing
                // back from it.
                UserDemandDialog userDemandDialog = new UserDemandDialog();
                userDemandDialog.show(getSupportFragmentManager(), "user_demand");
            }
        };
        demandItem.title = getResources().getString(R.string.txt_user_demands);
        demandItem.iconRes = R.drawable.ic_baseline_group_24;

        MenuItem profilesListItem = new MenuItem() {
            @Override
            public void execute() {
                // Unlike the add, reset-password and edit entries, this one finishes the settings
                // screen, so Back from the profile list does not return here.
                Intent intent = new Intent(SettingsActivity.this, ProfileActivity.class);
                intent.putExtra("FROM_SETTINGS", true);
                intent.putExtra("MODE", 4);
                startActivity(intent);
                finish();
            }
        };
        profilesListItem.title = getResources().getString(R.string.txt_profiles_list);
        profilesListItem.iconRes = R.drawable.ic_baseline_supervised_user_circle_24;

        MenuItem addProfileItem = new MenuItem() {
            @Override
            public void execute() {
                Intent intent = new Intent(SettingsActivity.this, ProfileActivity.class);
                intent.putExtra("FROM_SETTINGS", true);
                intent.putExtra("MODE", 1);
                startActivity(intent);
            }
        };
        addProfileItem.title = getResources().getString(R.string.txt_add_new_profile);
        addProfileItem.iconRes = R.drawable.ic_add_black_24dp;

        MenuItem resetPasswordItem = new MenuItem() {
            @Override
            public void execute() {
                Intent intent = new Intent(SettingsActivity.this, ProfileActivity.class);
                intent.putExtra("FROM_SETTINGS", true);
                intent.putExtra("MODE", 2);
                // The user id comes from SP_USER_ID, and -1 is sent when no id is stored.
                intent.putExtra("RESET_PASSWORD_USER_ID", AppHelper.getPreferences(SettingsActivity.this).getInt("SP_USER_ID", -1));
                startActivity(intent);
            }
        };
        resetPasswordItem.title = getResources().getString(R.string.txt_reset_password);
        resetPasswordItem.iconRes = R.drawable.ic_vpn_key_black_24dp;

        MenuItem editProfileItem = new MenuItem() {
            @Override
            public void execute() {
                Intent intent = new Intent(SettingsActivity.this, ProfileActivity.class);
                intent.putExtra("FROM_SETTINGS", true);
                intent.putExtra("MODE", 3);
                // Edit mode passes the same stored id, but under the USER_ID key instead of
                // RESET_PASSWORD_USER_ID.
                intent.putExtra("USER_ID", AppHelper.getPreferences(SettingsActivity.this).getInt("SP_USER_ID", -1));
                startActivity(intent);
            }
        };
        editProfileItem.title = getResources().getString(R.string.txt_edit_profile);
        editProfileItem.iconRes = R.drawable.ic_edit_black_24dp;

        MenuItem playerItem = new MenuItem() {
            @Override
            public void execute() {
                PlayerDialog fragment = new PlayerDialog();
                // Both callbacks are empty, so this screen does nothing with the player choice.
                fragment.setListener(new PlayerDialog.PlayerListener() {
                    @Override
                    public void onConfirm(int which) {

                    }

                    @Override
                    public void onCancel() {

                    }
                });
                fragment.show(getSupportFragmentManager(), "player_fragment");
            }
        };
        playerItem.title = getResources().getString(R.string.txt_set_video_player);
        playerItem.iconRes = R.drawable.ic_baseline_play_circle_outline_24;

        MenuItem languageItem = new MenuItem() {
            @Override
            public void execute() {
                LanguageDialog languageDialog = new LanguageDialog();
                // As with the player dialog, the callbacks do nothing here.
                languageDialog.setListener(new LanguageDialog.LanguageListener() {
                    @Override
                    public void onConfirm(int which) {

                    }

                    @Override
                    public void onCancel() {

                    }
                });
                languageDialog.show(getSupportFragmentManager(), "language_fragment");
            }
        };
        languageItem.title = getResources().getString(R.string.txt_language);
        languageItem.iconRes = R.drawable.ic_baseline_language_24;

        MenuItem activationCodeItem = new MenuItem() {
            private void copyCode(String code, DialogInterface dialogInterface, int i) {
                ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                ClipData clip = ClipData.newPlainText("activation code", code);
                clipboard.setPrimaryClip(clip);
                Toast.makeText(SettingsActivity.this, "Code has been copied to clipboard",
                        Toast.LENGTH_SHORT).show();
            }

            @Override
            public void execute() {
                // The code is read once per tap; the positive button copies it to the clipboard
                // under the label "activation code", and the negative button only dismisses the
                // dialog.
                String code = AppHelper.getPreferences(SettingsActivity.this).getString("SP_VAR_ACTIVATION_CODE", "");
                AppHelper.showConfirmDialog(SettingsActivity.this, "Activation Code", "Copy activation code: " + code,(dialogInterface, i) -> copyCode(code,dialogInterface, i), (dialogInterface, i) -> dialogInterface.dismiss());
            }
        };
        activationCodeItem.title = getResources().getString(R.string.txt_activation_code);
        activationCodeItem.iconRes = R.drawable.ic_baseline_vpn_key_24;

        // These seven entries appear for every user, in this order, ahead of any profile entries.
        menuItems.add(playerItem);
        menuItems.add(passwordItem);
        menuItems.add(resetItem);
        menuItems.add(refreshItem);
        menuItems.add(demandItem);
        menuItems.add(languageItem);
        menuItems.add(activationCodeItem);

        // Profile management entries depend on the current user's role
        int userId = AppHelper.getPreferences(SettingsActivity.this).getInt("SP_USER_ID", -1);
        Profile profile = new DatabaseHelper(SettingsActivity.this).getUser(userId);
        // Type 1 gets four profile entries (list, add, reset password, edit), type 2 gets two
        // (list, reset password), and any other type gets none.
        if (profile != null && profile.type == 1) {
            menuItems.add(profilesListItem);
            menuItems.add(addProfileItem);
            menuItems.add(resetPasswordItem);
            menuItems.add(editProfileItem);
        } else if (profile != null && profile.type == 2) {
            menuItems.add(profilesListItem);
            menuItems.add(resetPasswordItem);
        }

        menuView = findViewById(R.id.rv_menu);
        // Three cells per row; with 7 base entries plus type 1's four there are 11 items, laid out
        // as rows of 3, 3, 3 and 2.
        layoutManager = new GridLayoutManager(this, 3);
        adapter = new MenuAdapter();
        menuView.setLayoutManager(layoutManager);
        menuView.setAdapter(adapter);
    }

    private void setupClock() {
        // The date is formatted once when the screen is built, and only the clock text is updated
        // on each tick.
        String today = new SimpleDateFormat("dd/MM/yyyy", Locale.getDefault()).format(new Date());
        TextView dateView = findViewById(R.id.txt_today);
        dateView.setText("" + today);
        TextView clockView = findViewById(R.id.txt_clock);
        // onStart is empty, so the clock view stays blank until the first tick arrives.
        new ClockTicker(this).start(new ClockTicker.ClockListener() {
            @Override
            public void onStart(Time time) {

            }

            @Override
            public void onTick(Time time) {
                // "h:mm" gives 12-hour time without an AM/PM marker, so 14:05 shows as "2:05".
                clockView.setText(DateFormat.format("h:mm", time.toMillis(true)).toString());
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(android.view.MenuItem item) {
        int itemId = item.getItemId();
        // The toolbar home button closes this screen; any other item goes to the default handling.
        if (itemId == android.R.id.home) {
            finish();
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Reads menuItems from the enclosing activity directly rather than holding its own copy.
     */
    class MenuAdapter extends RecyclerView.Adapter<MenuViewHolder> {

        @Override
        public int getItemCount() {
            return menuItems.size();
        }

        @Override
        public void onBindViewHolder(MenuViewHolder holder, int position) {
            holder.bind(position);
        }

        @Override
        public MenuViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // The layout is inflated with attachToRoot false, because the RecyclerView attaches
            // the row itself.
            LayoutInflater layoutInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View view = layoutInflater.inflate(R.layout.main_menu_item, parent, false);
            return new MenuViewHolder(view);
        }
    }

    /**
     * Each menu entry is an anonymous subclass whose execute runs on tap; title and iconRes are
     * set after construction and before the entry is added to the list.
     */
    abstract class MenuItem {

        public String title;
        public int iconRes;

        public abstract void execute();
    }

    class MenuViewHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener {

        private LinearLayout holder;
        private ImageView iconView;
        private TextView titleView;
        /**
         * Overwritten on every bind, so a recycled holder always runs the entry it currently
         * shows.
         */
        private int position;

        public MenuViewHolder(View itemView) {
            super(itemView);
            holder = (LinearLayout) itemView.findViewById(R.id.holder);
            iconView = itemView.findViewById(R.id.img_item);
            titleView = itemView.findViewById(R.id.txt_title);
            // The listener is set once per holder here instead of on every bind, since onClick
            // looks up the entry through the stored position.
            holder.setOnClickListener(this);
        }

        public void bind(int position) {
            this.position = position;
            iconView.setImageResource(menuItems.get(position).iconRes);
            titleView.setText(menuItems.get(position).title);
        }

        @Override
        public void onClick(View v) {
            // With 11 entries, a tap on the cell bound at position 10 runs editProfileItem, the
            // last one added.
            menuItems.get(position).execute();
        }
    }
}
