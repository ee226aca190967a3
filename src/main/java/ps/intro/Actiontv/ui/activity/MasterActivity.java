/*
 * Runs the main screen: four menu tiles, a settings and refresh bar, an OSD banner and dialog, and
 * the subscription expiry text. initViews routes every menu view to the one onClick, shows any
 * stored messages, and adds the first of four fragments held in a list. Three of the tiles swap
 * fragment_holder to another fragment and clear showingMain, which onBackPressed reads to return
 * to the first fragment before leaving. Refresh asks for confirmation, deletes the stored packages
 * and channels, and reloads them through ChannelRepository, putting the old rows back if the load
 * fails. Confirming the OSD dialog reports the read through ApiClient.
 */
package ps.intro.Actiontv.ui.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import ps.intro.Actiontv.AppHelper;
import ps.intro.Actiontv.ApiClient;
import ps.intro.Actiontv.R;
import ps.intro.Actiontv.database.ChannelRepository;
import ps.intro.Actiontv.database.DatabaseHelper;
import ps.intro.Actiontv.model.Channel;
import ps.intro.Actiontv.model.PackageInfo;
import ps.intro.Actiontv.home.HomeFragment;
import ps.intro.Actiontv.home.VodListFragment;

public class MasterActivity extends AppCompatActivity implements View.OnClickListener {

    private TextView osdMessageView;

    private FrameLayout liveTvItem;
    private FrameLayout moviesItem;
    private FrameLayout seriesItem;
    private FrameLayout kidsItem;

    private LinearLayout settingsItem;
    private LinearLayout refreshItem;

    private TextView expireView;

    /**
     * Index 0 is HomeFragment and 1 to 3 are list fragments built with 1, 2 and 3; the same
     * instances are reused on every switch.
     */
    private List<Fragment> fragments;

    /**
     * True while the first fragment fills the holder; the three fragment tiles set it false and
     * back resets it.
     */
    private boolean showingMain = true;

    @Override
    public void onBackPressed() {
        // From the first fragment, back leaves as usual; from any other it swaps the first
        // fragment back in and stays on this screen.
        if (showingMain) {
            super.onBackPressed();
        } else {
            showingMain = true;

            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            ft.replace(R.id.fragment_holder, fragments.get(0));
            ft.commit();
        }
    }

    @Override
    public void onClick(View v) {
        Intent intent = null;
        FragmentTransaction ts = null;
        // One listener serves all six menu and navbar views and dispatches on the view id.
        switch (v.getId()) {
            case R.id.main_menu_item_live_tv:
                // The player comes from preferences and defaults to 2: 1 opens ExoPlayerActivity,
                // and 2 or 3 open PlayerActivity.
                int type = AppHelper.getPreferences(this).getInt("SP_APPLICATION_PLAYER", 2);
                if (type == 1) {
                    intent = new Intent(this, ExoPlayerActivity.class);
                } else if (type == 2 || type == 3) {
                    intent = new Intent(this, PlayerActivity.class);
                }

                startActivity(intent);

                break;
            case R.id.main_menu_item_movies:
                // Only these three branches clear showingMain; live TV and settings open
                // activities and leave the fragment as it is.
                showingMain = false;

                ts = getSupportFragmentManager().beginTransaction();
                ts.replace(R.id.fragment_holder, fragments.get(1));
                ts.commit();

                break;
            case R.id.main_menu_item_series:
                showingMain = false;

                ts = getSupportFragmentManager().beginTransaction();
                ts.replace(R.id.fragment_holder, fragments.get(2));
                ts.commit();

                break;
            case R.id.main_menu_item_kids:
                showingMain = false;

                ts = getSupportFragmentManager().beginTransaction();
                ts.replace(R.id.fragment_holder, fragments.get(3));
                ts.commit();

                break;
            case R.id.navbar_item_settings:
                startActivity(new Intent(MasterActivity.this, SettingsActivity.class));

                break;
            case R.id.navbar_item_refresh:
                refreshPackages();

                break;
        }
    }

    private void showOsdMessage() {
        // A missing preference gives an empty string, and a blank message shows no dialog.
        final String message = AppHelper.getPreferences(MasterActivity.this).getString("SP_OSD_MESSAGE", "");

        if (message.trim().length() == 0) {
            return;
        }

        AppHelper.showDialog(
                MasterActivity.this,
                getResources().getString(R.string.txt_user_msg),
                message,
                getResources().getString(R.string.txt_ok),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Every OK reports the read, so the panel stops sending the message. The
                        // SP_OSD_DISMISS flag still flips on every OK.
                        boolean dismiss = AppHelper.getPreferences(MasterActivity.this).getBoolean("SP_OSD_DISMISS", false);

                        markOsdRead();

                        AppHelper.getPreferences(MasterActivity.this).edit().putBoolean("SP_OSD_DISMISS", !dismiss).apply();

                        dialog.dismiss();
                    }
                });
    }

    private void initViews() {
        osdMessageView = findViewById(R.id.txt_osd_message);

        expireView = (TextView) findViewById(R.id.txt_expire);

        liveTvItem = findViewById(R.id.main_menu_item_live_tv);
        moviesItem = findViewById(R.id.main_menu_item_movies);
        seriesItem = findViewById(R.id.main_menu_item_series);
        kidsItem = findViewById(R.id.main_menu_item_kids);

        settingsItem = findViewById(R.id.navbar_item_settings);
        refreshItem = findViewById(R.id.navbar_item_refresh);

        liveTvItem.setOnClickListener(this);
        moviesItem.setOnClickListener(this);
        seriesItem.setOnClickListener(this);
        kidsItem.setOnClickListener(this);

        settingsItem.setOnClickListener(this);
        refreshItem.setOnClickListener(this);

        // global osd message
        String osdMessageGlobal = AppHelper.getPreferences(MasterActivity.this).getString("SP_OSD_MESSAGE_GLOBAL", "");

        // The banner is shown only for a non-blank message; otherwise it keeps the visibility the
        // layout gives it.
        if (osdMessageGlobal.trim().length() > 0) {
            osdMessageView.setText(osdMessageGlobal);
            osdMessageView.setVisibility(View.VISIBLE);
        }

        // check user osd message
        showOsdMessage();

        fragments = new ArrayList<>();

        fragments.add(HomeFragment.newInstance());
        fragments.add(VodListFragment.newInstance(1));
        fragments.add(VodListFragment.newInstance(2));
        fragments.add(VodListFragment.newInstance(3));

        // The first fragment is added rather than replaced because the holder starts empty; later
        // switches use replace.
        FragmentTransaction ts = getSupportFragmentManager().beginTransaction();
        ts.add(R.id.fragment_holder, fragments.get(0));
        ts.commit();

        // exp date
        expireView.setText(AppHelper.getPreferences(MasterActivity.this).getString("SP_VAR_SUBSCRIPTION_EXPIRE_DATE", ""));
    }

    private void refreshPackages() {
        AppHelper.showConfirmDialog(
                MasterActivity.this,
                getResources().getString(R.string.txt_refresh_packages),
                getResources().getString(R.string.txt_refresh_packages_desc),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Local categories and channels are deleted before the fetch starts, and a
                        // failed fetch stores the copies taken here again. The dialog closes at
                        // once, and the result arrives only as a toast.
                        final DatabaseHelper dbHelper = new DatabaseHelper(MasterActivity.this);
                        // The copies are read before the deletes below, because the failure path
                        // inserts them again.
                        final List<PackageInfo> keptPackages = dbHelper.getCategories();
                        final List<Channel> keptChannels = dbHelper.getChannels();
                        dbHelper.deleteCategories();
                        dbHelper.deleteChannels();

                        ChannelRepository.getInstance().loadCategories(new ChannelRepository.CategoriesCallback() {
                            @Override
                            public void onSuccess(List<PackageInfo> packages) {
                                // Success only shows a toast here; nothing is written back to the
                                // database in this callback.
                                Toast.makeText(MasterActivity.this, R.string.txt_packages_updated_successfully, Toast.LENGTH_SHORT).show();
                            }

                            @Override
                            public void onError(Exception exc) {
                                // Categories go back one row at a time and channels as a single
                                // list.
                                for (PackageInfo packageInfo : keptPackages) {
                                    dbHelper.insertCategory(packageInfo);
                                }
                                dbHelper.insertChannels(keptChannels);
                                Toast.makeText(MasterActivity.this, R.string.txt_packages_updated_failed, Toast.LENGTH_SHORT).show();
                            }
                        }, true);

                        dialog.dismiss();
                    }
                }, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Cancel closes the dialog and changes nothing.
                        dialog.dismiss();
                    }
                }
        );
    }

    private void markOsdRead() {
        // The request body carries mode osd_read and code_id from SP_CODE_ID, which is empty when
        // not stored.
        JSONObject params = new JSONObject();
        try {
            params.put("mode", "osd_read");
            params.put("code_id", AppHelper.getPreferences(MasterActivity.this).getString("SP_CODE_ID", ""));

            Log.i("OSD", params.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        ApiClient.getInstance().sendRequest(params, new ApiClient.ApiObjectCallback() {
            @Override
            public void onSuccess(JSONObject response) {
                // The reply is only logged, so neither success nor failure changes the UI or
                // preferences.
                Log.i("OSD_ACK", response.toString());
            }

            @Override
            public void onError(com.androidnetworking.error.ANError error) {
                Log.i("OSD_ACK", "Error," + error.getErrorDetail());
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // AppHelper is initialized before initViews reads preferences through it.
        AppHelper.initialize(getBaseContext());

        setContentView(R.layout.activity_master);

        initViews();
    }

    @Override
    protected void onStart() {
        // Adds nothing beyond the superclass.
        super.onStart();
    }
}
