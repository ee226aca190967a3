/*
 * Runs a full-screen live TV player: category and channel lists in two RecyclerViews over an
 * ExoPlayer surface, with an info bar showing the playing channel's logo, number and guide.
 * onCreate binds views, builds the player and calls toggleMenu; onStart reads saved positions and
 * either loads categories then channels (when the channel list is empty) or replays channelPos;
 * onStop saves positions and stops the stream. The lists and the indexes categoryPos, channelPos
 * and the two focused positions are shared by adapters, row listeners and onKeyUp, and
 * playChannelAt is the common path for start-up, row clicks and channel keys.
 */
package ps.intro.Actiontv.ui.activity;

import android.content.Context;
import android.graphics.Color;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.format.DateFormat;
import android.text.format.Time;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.androidnetworking.error.ANError;
import com.bumptech.glide.Glide;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.extractor.DefaultExtractorsFactory;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSourceFactory;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ps.intro.Actiontv.Application;
import ps.intro.Actiontv.ApiClient;
import ps.intro.Actiontv.AppHelper;
import ps.intro.Actiontv.ClockTicker;
import ps.intro.Actiontv.R;
import ps.intro.Actiontv.database.ChannelRepository;
import ps.intro.Actiontv.database.DatabaseHelper;
import ps.intro.Actiontv.model.Channel;
import ps.intro.Actiontv.model.Favorite;
import ps.intro.Actiontv.model.PackageInfo;
import ps.intro.Actiontv.demand.ItemPickerDialog;

/**
 * Serves as the click listener for the four colored action buttons, both player surfaces and the
 * favorites button, dispatched by view id in onClick; the list rows have their own listeners in
 * the holder classes below.
 */
public class ExoPlayerActivity extends AppCompatActivity implements View.OnClickListener {
    /**
     * A cancelled Timer cannot schedule again, so showInfoBar cancels this one and replaces it on
     * each call; onDestroy cancels whichever is current.
     */
    private Timer infoBarTimer = new Timer();
    /**
     * Set by a category click or the favorites button so that the next channel click plays the
     * channel. Without it, a click on the row matching channelPos would only toggle the menu.
     */
    private boolean categoryClicked = false;
    private AudioManager audioManager;
    private LinearLayout redActionButton;
    private LinearLayout blueActionButton;
    private LinearLayout yellowActionButton;
    private LinearLayout greenActionButton;
    private LinearLayoutManager categoryLayoutManager;
    private LinearLayoutManager channelLayoutManager;
    private CategoryAdapter categoryAdapter;
    private ChannelAdapter channelAdapter;
    private LinearLayout playerMenu;
    private TextView channelNameView;
    private TextView expireDateView;
    /**
     * Row views given the highlight by toggleMenu's delayed runnable and by row clicks; a click
     * resets the old view's look before taking the new one, and toggleMenu leaves null here when
     * the row view was not found.
     */
    private View selectedCategoryView;
    private View selectedChannelView;
    private List<PackageInfo> categories;
    /**
     * Index of the category row that last gained focus, set by CategoryViewHolder's focus listener
     * and compared in onKeyUp's Down handling.
     */
    private int focusedCategoryPos;
    private List<Channel> channels;
    /**
     * Index of the channel row that last gained focus. The yellow button and the yellow, F3 and F
     * keys toggle the favorite of this row, which can differ from the playing channelPos.
     */
    private int focusedChannelPos;
    /**
     * Index in categories of the selected category; index 0 is the favorites entry added by
     * loadCategories. Saved in onStop and read back in onStart.
     */
    private int categoryPos;
    /**
     * Index in channels of the playing channel, set by playChannelAt, the Up and Down keys and the
     * start-up restore; the channel adapter highlights the row with this index.
     */
    private int channelPos;
    /**
     * Id of the category whose channels the first load fetches: from the CATEGORY_ID extra when
     * present, else from preferences, or taken from categories at categoryPos once they arrive.
     */
    private int categoryId;
    private int channelId;
    private RecyclerView channelRecycler;
    private RecyclerView categoryRecycler;
    private FrameLayout infoBar;
    private ImageView infoBarImage;
    private TextView infoBarNumber;
    private TextView infoBarName;
    private TimerTask infoBarTimerTask;
    private ProgressBar progressBar;
    /**
     * When true, bindChannel colors the row whose index equals channelPos. A category click clears
     * it because channelPos still indexes the previous list; a channel click sets it again.
     */
    private boolean channelHighlightEnabled = true;
    private SimpleExoPlayer player;
    private SurfaceView playerSurface;
    private SurfaceView miniPlayerSurface;
    private Button favoritesButton;
    /**
     * Guide rows of the last requested channel, read by EpgAdapter; loadEpg clears and refills
     * this same list object.
     */
    private List<EpgEntry> epgEntries;
    private EpgAdapter epgAdapter;
    private RecyclerView epgRecycler;
    private LinearLayout epgLayout;
    /**
     * The latest guide request. An answer to an earlier one, for a channel left since, is dropped.
     */
    private JSONObject epgRequest;

    /**
     * Reports v's size once, just before its next draw, when layout has given it a width and
     * height: the listener removes itself on the first pre-draw and passes the size to
     * onVideoSizeMeasured.
     */
    private void runAfterPreDraw(View v) {
        PreDrawListener preDrawListener = new PreDrawListener(this, v);
        v.getViewTreeObserver().addOnPreDrawListener(preDrawListener);
    }

    /*
     * Receives the measured size of the mini player surface
     */
    final void onVideoSizeMeasured(int videoWidth, int videoHeight) {
    }


    /*
     * Show account info dialog
     */
    private void showAccountInfo() {
        // Each value falls back to an empty string when its key is missing from the preferences
        // AppHelper returns.
        String code = AppHelper.getPreferences(this).getString("SP_VAR_ACTIVATION_CODE", "");
        String startDate = AppHelper.getPreferences(this).getString("SP_VAR_SUBSCRIPTION_EXPIRE_DATE", "");
        String expireDate = AppHelper.getPreferences(this).getString("SP_VAR_SUBSCRIPTION_EXPIRE_DATE", "");
        String macAddress = AppHelper.getMacAddress(this);
        String message = String.format("Code                 : %s\n" +
                "Start Date         : %s\n" +
                "Expire Date       : %s\n" +
                "Mac Address   : %s", code, startDate, expireDate, macAddress);

        AppHelper.showMessageDialog(this, getResources().getString(R.string.txt_account_info), message);
    }

    /*
     * Toggle player menu
     */
    private void toggleMenu() {

        // The loading indicator is hidden on every toggle, whether the menu opens or closes.
        progressBar.setVisibility(View.GONE);

        if (playerMenu.getVisibility() == View.VISIBLE) {
            playerMenu.setVisibility(View.GONE);
        } else {

            playerMenu.setVisibility(View.VISIBLE);

            final LinearLayoutManager categoryManager =
                    (LinearLayoutManager) categoryRecycler.getLayoutManager();
            // Target row is categoryPos plus the visible span minus 1. LinearLayoutManager scrolls
            // only as far as needed, so a target below the view lands on the bottom row. Example:
            // rows 0-7 visible and categoryPos 10 give target 16; rows 9-16 then show and 10 is
            // the second row.
            int firstVisible = categoryManager.findFirstVisibleItemPosition();
            int lastVisible = categoryManager.findLastVisibleItemPosition();
            categoryRecycler.scrollToPosition(categoryPos + (lastVisible - firstVisible) - 1);

            // Same placement for the channel list around channelPos.
            final LinearLayoutManager channelManager =
                    (LinearLayoutManager) channelRecycler.getLayoutManager();
            firstVisible = channelManager.findFirstVisibleItemPosition();
            lastVisible = channelManager.findLastVisibleItemPosition();
            channelRecycler.scrollToPosition(channelPos + (lastVisible - firstVisible) - 1);

            // The 100 ms delay lets the scrolls lay out their rows first; findViewByPosition
            // returns null for a row that is not laid out, and such a row gets no focus or
            // highlight.
            new Handler(getMainLooper()).postDelayed(
                    new Runnable() {
                        @Override
                        public void run() {
                            //do categories request focus
                            selectedCategoryView = categoryManager.findViewByPosition(categoryPos);
                            if (selectedCategoryView != null) {
                                selectedCategoryView.setFocusable(true);
                                selectedCategoryView.requestFocus();
                                // Same highlight color bindCategory uses for the row at
                                // categoryPos.
                                selectedCategoryView.setBackgroundColor(Color.parseColor("#B2F44336"));
                            }
                            //do channels
                            selectedChannelView = channelManager.findViewByPosition(channelPos);
                            if (selectedChannelView != null) {
                                selectedChannelView.setFocusable(true);
                                // The channel row asks for focus after the category row, so when
                                // both are found the focus ends on the playing channel.
                                selectedChannelView.requestFocus();
                                TextView channelName = selectedChannelView.findViewById(R.id.txt_channel_name);
                                // Black text matches what the channel row's own focus listener
                                // sets when it gains focus.
                                channelName.setTextColor(Color.parseColor("#000000"));
                            }
                        }
                    }, 100);
        }
    }

    /*
     * Show info bar for 5 seconds
     */
    private void showInfoBar() {
        // While the menu is open the bar is not shown at all, so it never covers the lists.
        if (playerMenu.getVisibility() == View.VISIBLE) return;
        infoBar.setVisibility(View.VISIBLE);

        //stop current timer
        infoBarTimer.cancel();

        //start new timer
        infoBarTimer = new Timer();
        // A fresh task on a fresh timer restarts the 5 second countdown, so fast zapping keeps the
        // bar up until 5 s after the last change.
        infoBarTimerTask = new TimerTask() {
            @Override
            public void run() {
                // TimerTask runs on the timer's background thread; the view change is posted back
                // to the UI thread.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        infoBar.setVisibility(View.GONE);
                    }
                });
            }
        };
        infoBarTimer.schedule(infoBarTimerTask, 5000);
    }

    /*
     * Show channel list dialog
     */
    private void showChannelList() {
        // Picking a channel from the dialog plays it through playChannel, which leaves channels
        // and channelPos as they are.
        ItemPickerDialog picker = new ItemPickerDialog();
        picker.setOnItemSelectedListener(new ItemPickerDialog.PickerListener() {
            @Override
            public void onItemSelected(int position, Object item) {
                toggleMenu();
                Channel selectedChannel = (Channel) item;
                playChannel(selectedChannel);
            }
        });

        // Fetched with category id -1; the dialog appears only after the list arrives, and on
        // error nothing is shown.
        ChannelRepository.getInstance().loadChannels(-1, new ChannelRepository.ChannelsCallback() {
            @Override
            public void onSuccess(List<Channel> allChannels) {
                picker.setItems(allChannels);
                picker.show(getSupportFragmentManager(), "channels_list");
            }

            @Override
            public void onError(Exception e) {

            }
        });
    }

    /*
     * Measure the mini player surface once it is laid out
     */
    private void setupMiniPlayer() {
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getRealMetrics(metrics);
        // The measured size reaches onVideoSizeMeasured on the mini surface's next pre-draw, after
        // layout.
        runAfterPreDraw(miniPlayerSurface);
    }

    /*
     * Stop current playing media stream
     */
    private void stopPlayback() {
        // stop keeps the player instance, so onStart can prepare a new source on it; only
        // onDestroy releases it.
        player.stop();
    }

    /*
     * Add channel to favorites or remove it from them
     */
    private void toggleFavorite(Channel channel) {
        DatabaseHelper databaseHelper = new DatabaseHelper(this);
        String txtMessage;

        //favorite type 1 is a channel
        if (!databaseHelper.isFavorite(channel.id, 1)) {
            //add to favorites
            Favorite favorite = new Favorite();
            // The stored copy keeps id, name, logo and stream URL, which is all loadChannels(-5)
            // uses to rebuild a Channel for the favorites list.
            favorite.itemId = channel.id;
            favorite.title = channel.name;
            favorite.image = channel.logo;
            favorite.itemType = 1;
            favorite.streamUrl = channel.url;
            databaseHelper.insertFavorite(favorite);

            txtMessage = "Channel has been added to the favorites list";
        } else {
            //remove from favorites
            databaseHelper.deleteFavorite(channel.id, 1);
            txtMessage = "Channel has been removed from the favorites list";
        }

        Toast.makeText(this, txtMessage, Toast.LENGTH_SHORT).show();
    }

    /*
     * Load EPG entries of a channel
     */
    private void loadEpg(int channelId) {
        // The device's default time zone id is sent as text along with the channel id.
        TimeZone tz = TimeZone.getDefault();
        // The old guide is dropped from the list here; only the reply to this request refills it.
        epgEntries.clear();
        JSONObject requestObject = new JSONObject();
        try {
            requestObject.put("mode", "epg");
            requestObject.put("channel_id", channelId);
            requestObject.put("timezone", "" + tz.getID());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Stored by reference; onSuccess compares identity with it.
        epgRequest = requestObject;
        ApiClient.getInstance().sendRequest(requestObject, new ApiClient.ApiObjectCallback() {
            @Override
            public void onSuccess(JSONObject responseObject) {
                // Drops a reply that is not for the latest request. Example: zapping from channel
                // A to B sends two requests; if A's reply arrives after B's request was sent,
                // epgRequest is B's object and A's entries are not added.
                if (requestObject != epgRequest) {
                    return;
                }
                Log.e("EPG", responseObject.toString() + "RES");
                JSONArray epgArray = null;
                try {
                    // A reply without an "all" array leaves epgArray null, so the loop below adds
                    // nothing, and hides the guide layout when epgLayout is set.
                    epgArray = responseObject.getJSONArray("all");

                } catch (JSONException e) {
                    if (epgLayout != null) {
                        epgLayout.setVisibility(View.GONE);
                    }
                    Log.e("EPG Error", "" + e.getMessage());
                }
                for (int i = 0; epgArray != null && i < epgArray.length(); i++) {
                    EpgEntry epg = new EpgEntry();
                    // An entry missing title, description, start or end throws at that get and is
                    // skipped; the other entries are still added.
                    try {
                        JSONObject epgObject = epgArray.getJSONObject(i);
                        epg.title = epgObject.getString("title");
                        epgObject.getString("description");
                        epg.start = epgObject.getString("start");
                        epg.end = epgObject.getString("end");

                        epgEntries.add(epg);
                    } catch (JSONException e) {
                        e.printStackTrace();
                        Log.e("EPG Error", "" + e.getMessage());
                    }
                }
                Log.e("EPG List", epgEntries.size() + "RES");
                // One notify after the loop redraws the whole list with every entry that parsed.
                epgAdapter.notifyDataSetChanged();
            }

            @Override
            public void onError(ANError error) {

            }
        });

    }

    /*
     * Start and display clock
     */
    private void startClock() {

        // The date is written once here and not refreshed by the ticker; only the clock text
        // changes on each tick.
        SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy", Locale.getDefault());
        String currentDate = dateFormat.format(new Date());
        TextView date = findViewById(R.id.txt_info_bar_date);
        date.setText("" + currentDate);

        TextView clock = findViewById(R.id.txt_info_bar_clock);
        ClockTicker ticker = new ClockTicker(this);
        ticker.start(new ClockTicker.ClockListener() {
            @Override
            public void onTick(Time currentTime) {
                // "h:mm" gives 12-hour time without an AM/PM mark: 14:05 shows as 2:05.
                clock.setText(DateFormat.format("h:mm", currentTime.toMillis(true)).toString());
            }

            @Override
            public void onStart(Time currentTime) {

            }
        });
    }

    private void initPlayer() {
        // One player serves every channel; each play call prepares a new source on it, and its
        // video goes to playerSurface, not the mini surface.
        player = new SimpleExoPlayer.Builder(this).build();
        player.setVideoSurfaceView(playerSurface);
        // playWhenReady makes playback start as soon as a prepared source has buffered enough.
        player.setPlayWhenReady(true);
        player.addListener(new Player.EventListener() {
            @Override
            public void onIsLoadingChanged(boolean isLoading) {

            }

            @Override
            public void onIsPlayingChanged(boolean isPlaying) {

            }

            @Override
            public void onPlaybackStateChanged(int state) {

            }

            @Override
            public void onPlayerError(ExoPlaybackException error) {

            }

            @Override
            public void onTimelineChanged(Timeline timeline, int reason) {

            }
        });
    }

    /*
     * Bind views
     */
    private void bindViews() {
        channelNameView = findViewById(R.id.txt_channel_name);
        expireDateView = findViewById(R.id.txt_expire_date);

        playerMenu = findViewById(R.id.player_menu);
        playerSurface = findViewById(R.id.player_surface_view);
        // A tap on the video toggles the menu through onClick.
        playerSurface.setOnClickListener(this);
        miniPlayerSurface = findViewById(R.id.player_surface_view_mini);
        progressBar = findViewById(R.id.pbar_player);
        blueActionButton = findViewById(R.id.oval_blue_action);
        blueActionButton.setOnClickListener(this);
        redActionButton = findViewById(R.id.oval_red_action);
        redActionButton.setOnClickListener(this);
        yellowActionButton = findViewById(R.id.oval_yellow_action);
        yellowActionButton.setOnClickListener(this);
        greenActionButton = findViewById(R.id.oval_green_action);
        greenActionButton.setOnClickListener(this);

        categoryRecycler = findViewById(R.id.rv_categories);
        channelRecycler = findViewById(R.id.rv_channels);

        // The layout managers stay in fields so loadChannels and onKeyUp can scroll the lists
        // directly.
        categoryLayoutManager = new LinearLayoutManager(this);
        categoryRecycler.setLayoutManager(categoryLayoutManager);
        channelLayoutManager = new LinearLayoutManager(this);
        channelRecycler.setLayoutManager(channelLayoutManager);

        // The adapters read these same list objects, so later loads clear and refill them rather
        // than assigning new lists.
        categories = new ArrayList<>();
        channels = new ArrayList<>();

        categoryAdapter = new CategoryAdapter();
        channelAdapter = new ChannelAdapter();

        categoryRecycler.setAdapter(categoryAdapter);
        channelRecycler.setAdapter(channelAdapter);

        // Read once when views are bound; the text does not change while the activity lives.
        expireDateView.setText("Expires on: " + AppHelper.getPreferences(this).getString("SP_VAR_SUBSCRIPTION_EXPIRE_DATE", ""));

        infoBar = findViewById(R.id.info_bar);
        infoBarImage = findViewById(R.id.img_info_bar_channel_image);
        infoBarNumber = findViewById(R.id.txt_info_bar_channel_num);
        infoBarName = findViewById(R.id.txt_info_bar_channel_name);
        TextView txtResolution = findViewById(R.id.txt_resolution);
        TextView txtCodecH264 = findViewById(R.id.txt_h264);
        TextView txtCodecH265 = findViewById(R.id.txt_h265);

        miniPlayerSurface.setOnClickListener(this);
        epgEntries = new ArrayList<>();
        epgAdapter = new EpgAdapter();
        epgRecycler = findViewById(R.id.rv_epg);
        epgRecycler.setLayoutManager(new LinearLayoutManager(this));
        epgRecycler.setAdapter(epgAdapter);
        favoritesButton = findViewById(R.id.btn_favorite_channels);
        favoritesButton.setOnClickListener(this);
    }

    /*
     * Check if package is locked
     */
    private boolean isLocked(int packageId) {
        Set<String> lockedPackages;
        // Locked ids are stored as strings, so packageId is compared as decimal text: id 12
        // matches "12". A missing set gives an empty one and nothing is locked.
        lockedPackages = AppHelper.getPreferences(this).getStringSet("SP_VAR_LOCKED_PACKAGES_SET", new HashSet<String>());
        for (String entry : lockedPackages) {
            if (entry.equals("" + packageId)) {
                return true;
            }
        }
        return false;
    }

    /*
     * Load available categories
     */
    private void loadCategories() {
        ChannelRepository.getInstance().loadCategories(new ChannelRepository.CategoriesCallback() {
            @Override
            public void onSuccess(List<PackageInfo> allCategories) {
                // Insertion by sortOrder. A package goes before the first entry with a strictly
                // larger sortOrder, so equal values keep arrival order. Example: existing orders
                // [1, 3, 3] and a new 3 gives index 3, the end. Locked packages are left out. The
                // list is rebuilt, as a later start loads again while the channel list is empty.
                categories.clear();
                for (PackageInfo packageInfo : allCategories) {
                    if (isLocked(packageInfo.id)) continue;
                    int index = categories.size();
                    for (int i = 0; i < categories.size(); i++) {
                        if (packageInfo.sortOrder < categories.get(i).sortOrder) {
                            index = i;
                            break;
                        }
                    }
                    categories.add(index, packageInfo);
                }

                //add favorites
                PackageInfo favoriteCategory = new PackageInfo(-5,
                        getResources().getString(R.string.txt_favorites),
                        "",
                        0, 0, 0, null);
                // The favorites entry, id -5, always goes to index 0 after sorting, so real
                // packages start at index 1.
                categories.add(0, favoriteCategory);

                // Without a CATEGORY_ID extra, categoryId follows categoryPos. With one,
                // categoryPos is found by id; if no category has that id, categoryPos keeps its
                // restored value while categoryId stays as given.
                if (categories.size() > 0 && !getIntent().hasExtra("CATEGORY_ID")) {
                    // A restored position past the end (packages locked since, or fewer sent)
                    // falls back to the first package and its first channel, or to favorites.
                    if (categoryPos >= categories.size()) {
                        categoryPos = categories.size() > 1 ? 1 : 0;
                        channelPos = 0;
                    }
                    categoryId = categories.get(categoryPos).id;
                } else {
                    for (int i = 0; i < categories.size(); i++) {
                        if (categories.get(i).id == categoryId) {
                            categoryPos = i;
                            break;
                        }
                    }
                }

                // Rebinding marks the row at categoryPos with the highlight.
                categoryAdapter.notifyDataSetChanged();

                // Fetches channels for categoryId; addAll appends, and loadCategories is called
                // only when onStart finds the channel list empty.
                ChannelRepository.getInstance().loadChannels(categoryId, new ChannelRepository.ChannelsCallback() {
                    @Override
                    public void onSuccess(List<Channel> allChannels) {
                        channels.addAll(allChannels);
                        channelAdapter.notifyDataSetChanged();
                        if (channels.size() > 0) {

                            // Plays the restored channelPos once the first channel list arrives,
                            // or the first channel when channelPos is past the end of the list.
                            playChannelAt(channelPos < channels.size() ? channelPos : 0);
                            // playChannelAt stores the index it got in channelPos, so after the
                            // fallback to 0 this lookup stays in range.
                            channelNameView.setText(channels.get(channelPos).name);
                            showInfoBar();
                        } else {
                            // Reached when the first load returns an empty list; nothing is
                            // played.
                            Toast.makeText(ExoPlayerActivity.this, "Failed to load channels, please try again", Toast.LENGTH_SHORT).show();
                        }
                    }

                    @Override
                    public void onError(Exception e) {
                        Toast.makeText(ExoPlayerActivity.this, "Failed to load channels, please try again", Toast.LENGTH_SHORT).show();
                    }
                });
            }

            @Override
            public void onError(Exception e) {
                Toast.makeText(ExoPlayerActivity.this, "Failed to load channels, please try again", Toast.LENGTH_SHORT).show();
            }
        }, false);
    }

    private void loadChannels(int categoryId) {

        // The channel list jumps to its top before the new category's rows arrive.
        channelLayoutManager.scrollToPositionWithOffset(0, 0);
        //category -5 holds the favorite channels
        if (categoryId == -5) {
            ChannelRepository.getInstance().loadFavorites(1, new ChannelRepository.FavoriteChannelsCallback() {
                @Override
                public void onSuccess(List<Favorite> allFavorites) {
                    List<Channel> favoriteChannels = new ArrayList<>();
                    for (Favorite favorite : allFavorites) {
                        // Rebuilds each Channel from the favorite's itemId, title, image and
                        // streamUrl.
                        Channel channel = new Channel(favorite.itemId, favorite.title, favorite.image, -1, favorite.streamUrl, 0, true);
                        favoriteChannels.add(channel);
                    }

                    // channelPos is left unchanged, so after the swap it indexes a row of the new
                    // list; the playing stream is not touched.
                    channels.clear();
                    channels.addAll(favoriteChannels);
                    channelAdapter.notifyDataSetChanged();
                    if (channels.size() == 0) {
                        Toast.makeText(ExoPlayerActivity.this, "Failed to load channels, please try again", Toast.LENGTH_SHORT).show();
                    }
                }

                @Override
                public void onError(Exception e) {

                }
            });
        } else {
            // Same refill for a normal category; an empty reply or an error shows the failure
            // toast.
            ChannelRepository.getInstance().loadChannels(categoryId, new ChannelRepository.ChannelsCallback() {
                @Override
                public void onSuccess(List<Channel> allChannels) {
                    channels.clear();
                    channels.addAll(allChannels);
                    channelAdapter.notifyDataSetChanged();
                    if (channels.size() == 0) {
                        Toast.makeText(ExoPlayerActivity.this, "Failed to load channels, please try again", Toast.LENGTH_SHORT).show();
                    }
                }

                @Override
                public void onError(Exception e) {
                    Toast.makeText(ExoPlayerActivity.this, "Failed to load channels, please try again", Toast.LENGTH_SHORT).show();
                }
            });
        }
    }

    /**
     * Reads playback positions from the private preferences file "SP", the same file and keys
     * savePreferences writes.
     */
    private void restorePreferences() {
        //get channels by id and position from preferences
        channelId = getSharedPreferences("SP", MODE_PRIVATE).getInt("SP_PLAYER_CHANNEL_ID", 0);
        channelPos = getSharedPreferences("SP", MODE_PRIVATE).getInt("SP_PLAYER_CHANNEL_POS", 0);

        //get categories by position and id from preferences
        categoryPos = getSharedPreferences("SP", MODE_PRIVATE).getInt("SP_PLAYER_CATEGORY_POS", 1);
        // Default 1 is the first real category, since index 0 is the favorites entry; a saved
        // position on favorites is moved to the first real category and its first channel, so
        // start-up never resumes on favorites.
        if (categoryPos == 0) {
            categoryPos = 1;
            channelPos = 0;
        }

        // An intent extra wins: categoryId keeps the value onCreate read from CATEGORY_ID.
        if (getIntent().hasExtra("CATEGORY_ID")) return;
        categoryId = getSharedPreferences("SP", MODE_PRIVATE).getInt("SP_PLAYER_CATEGORY_ID", 0);
    }

    private void playChannelAt(int index) {

        this.channelPos = index;
        //stop playback
        if (player.isPlaying()) {
            player.stop();
        }

        // A playing stream was stopped just above, so an empty list or an index past the end
        // leaves nothing playing and the info bar as it was.
        if (channels.size() == 0 || index >= channels.size()) {
            //invalid channel position
            return;
        }

        //get channel to play
        Channel channel = channels.get(index);

        //get epg
        loadEpg(channel.id);

        //display channel name and number
        infoBarName.setText("" + channel.name);
        // The number is the 1-based place in the current list, zero-padded to four digits: index 4
        // shows as 0005.
        infoBarNumber.setText(String.format("%04d", index + 1));

        //load channel logo into image view
        infoBarImage.setImageResource(R.drawable.placeholder);
        // A null or blank logo keeps the placeholder set above, which also keeps the previous
        // channel's logo from showing while Glide loads.
        if (channel.logo != null && channel.logo.trim().length() > 0) {
            // Loading with the application context keeps the request from being tied to this
            // activity's lifecycle.
            Glide.with(Application.getContext()).load(channel.logo).into(infoBarImage);
        }

        //build stream source from channel url
        Uri uri = Uri.parse(channel.resolveUrl());
        // Each play builds a new HTTP data source that sends the user agent stored in preferences,
        // with a fixed fallback.
        DefaultHttpDataSourceFactory dataSourceFactory = new DefaultHttpDataSourceFactory(AppHelper.getPreferences(this).getString("SP_USER_AGENT", "example_iptv"));
        DefaultExtractorsFactory extractorsFactory = new DefaultExtractorsFactory();
        ProgressiveMediaSource mediaSource = new ProgressiveMediaSource.Factory(dataSourceFactory, extractorsFactory).createMediaSource(MediaItem.fromUri(uri));

        // Prepare the player with the source.
        player.prepare(mediaSource);
        player.play();
    }

    /**
     * Plays a channel that may not belong to channels, such as a picker choice: it does the same
     * steps as playChannelAt but leaves channelPos unchanged and shows 0000 as the number.
     */
    private void playChannel(Channel channel) {
        //stop playback
        if (player.isPlaying()) {
            player.stop();
        }

        //get epg
        loadEpg(channel.id);

        //display channel name and number
        infoBarName.setText("" + channel.name);
        infoBarNumber.setText(String.format("%04d", 0));

        //load channel logo into image view
        infoBarImage.setImageResource(R.drawable.placeholder);
        if (channel.logo != null && channel.logo.trim().length() > 0) {
            Glide.with(Application.getContext()).load(channel.logo).into(infoBarImage);
        }

        //build stream source from channel url
        Uri uri = Uri.parse(channel.resolveUrl());
        DefaultHttpDataSourceFactory dataSourceFactory = new DefaultHttpDataSourceFactory(AppHelper.getPreferences(this).getString("SP_USER_AGENT", "example_iptv"));
        DefaultExtractorsFactory extractorsFactory = new DefaultExtractorsFactory();
        ProgressiveMediaSource mediaSource = new ProgressiveMediaSource.Factory(dataSourceFactory, extractorsFactory).createMediaSource(MediaItem.fromUri(uri));

        // Prepare the player with the source.
        player.prepare(mediaSource);
        player.play();
    }

    /**
     * player is built in onCreate, so this runs once from onDestroy.
     */
    private void releasePlayer() {
        if (player != null) {
            player.release();
        }
    }

    /**
     * Four separate edits, each applied in the background; the keys match those read in
     * restorePreferences.
     */
    private void savePreferences() {
        getSharedPreferences("SP", MODE_PRIVATE).edit().putInt("SP_PLAYER_CATEGORY_ID", categoryId).apply();
        getSharedPreferences("SP", MODE_PRIVATE).edit().putInt("SP_PLAYER_CHANNEL_ID", channelId).apply();
        getSharedPreferences("SP", MODE_PRIVATE).edit().putInt("SP_PLAYER_CHANNEL_POS", channelPos).apply();
        getSharedPreferences("SP", MODE_PRIVATE).edit().putInt("SP_PLAYER_CATEGORY_POS", categoryPos).apply();
    }

    @Override
    public void onClick(View view) {
        // Each id was registered in bindViews; the two surfaces share one branch.
        switch (view.getId()) {
            case R.id.oval_green_action:
                showAccountInfo();
                break;

            case R.id.oval_blue_action:
                showChannelList();
                break;

            case R.id.player_surface_view:
            case R.id.player_surface_view_mini:
                toggleMenu();
                break;

            case R.id.oval_yellow_action:
                // Toggles the focused row, not the playing channel; nothing when the list now ends
                // before that row.
                if (focusedChannelPos < channels.size()) {
                    Channel channel = channels.get(focusedChannelPos);
                    toggleFavorite(channel);
                }
                break;
            case R.id.btn_favorite_channels:
                // Loads favorites without changing categoryPos; the next channel click plays.
                categoryClicked = true;
                loadChannels(-5);
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON); // Screen Always on
        AppHelper.initialize(getBaseContext());

        setContentView(R.layout.activity_player);

        setFullscreen();

        // bindViews must come first: initPlayer and setupMiniPlayer use the surfaces it finds, and
        // toggleMenu below uses the menu and list views.
        bindViews();
        startClock();
        initPlayer();
        setupMiniPlayer();

        //get channels by id and position from intent
        categoryId = getIntent().getIntExtra("CATEGORY_ID", 0);
        // onStart runs after this and restorePreferences sets channelPos again from preferences;
        // categoryId from the extra is kept because restorePreferences returns early when
        // CATEGORY_ID exists.
        channelPos = getIntent().getIntExtra("CHANNEL_ID", 0);

        //audio
        audioManager = (AudioManager) getApplicationContext().getSystemService(Context.AUDIO_SERVICE);

        //start
        toggleMenu();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Cancels a pending hide task so it does not run against a destroyed activity.
        infoBarTimer.cancel();
        releasePlayer();
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {

        // Center or Enter opens a hidden menu; with the menu open the key goes to default
        // handling.
        if (event.getKeyCode() == KeyEvent.KEYCODE_DPAD_CENTER
                || event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
            if (playerMenu.getVisibility() != View.VISIBLE) {
                toggleMenu();
                return true;
            }
            return super.onKeyUp(keyCode, event);
        }

        // Back closes an open menu first; a second Back, with the menu hidden, goes to default
        // handling.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            if (playerMenu.getVisibility() == View.VISIBLE) {
                toggleMenu();
                return true;
            }
            return super.onKeyUp(keyCode, event);
        }

        // Up plays the next channel (channelPos + 1) only while the menu is hidden. Example: 10
        // channels and channelPos 9, the last, leaves everything as it is and returns false.
        if (event.getKeyCode() == KeyEvent.KEYCODE_DPAD_UP) { //moving up
            if (playerMenu.getVisibility() == View.VISIBLE || channelPos >= channels.size() - 1) {
                return false;
            }
            channelPos++;
            playChannelAt(channelPos);
            showInfoBar();
            return true;
        }

        // Down plays the previous channel while the menu is hidden and channelPos is above 0.
        // Otherwise each list whose focused row is its first fully visible row is scrolled to put
        // that row exactly at the top edge.
        if (event.getKeyCode() == KeyEvent.KEYCODE_DPAD_DOWN) { //moving down
            if (playerMenu.getVisibility() == View.VISIBLE || channelPos == 0) {
                //keep the focused item in view while the menu is browsed
                int firstVisible = channelLayoutManager.findFirstCompletelyVisibleItemPosition();
                if (focusedChannelPos == firstVisible) {
                    channelLayoutManager.scrollToPositionWithOffset(firstVisible, 0);
                }
                firstVisible = categoryLayoutManager.findFirstCompletelyVisibleItemPosition();
                if (focusedCategoryPos == firstVisible) {
                    categoryLayoutManager.scrollToPositionWithOffset(firstVisible, 0);
                }
                return false;
            }
            channelPos--;
            playChannelAt(channelPos);
            showInfoBar();
            return true;
        }

        // Left and Rewind lower the volume only while the menu is hidden; with the menu open the
        // key goes to default handling.
        if (event.getKeyCode() == KeyEvent.KEYCODE_MEDIA_REWIND || event.getKeyCode() == KeyEvent.KEYCODE_DPAD_LEFT) { // Down key
            try {
                if (playerMenu.getVisibility() == View.VISIBLE) {
                    return super.onKeyUp(keyCode, event);
                }
                // The flags show the system volume bar and play the feedback sound.
                audioManager.adjustVolume(AudioManager.ADJUST_LOWER, AudioManager.FLAG_SHOW_UI | AudioManager.FLAG_PLAY_SOUND);

            } catch (Exception e) {
                // volume changes are best effort
            }
            return super.onKeyUp(keyCode, event);
        }

        // Right and Fast-forward raise the volume under the same rules.
        if (event.getKeyCode() == KeyEvent.KEYCODE_MEDIA_FAST_FORWARD || event.getKeyCode() == KeyEvent.KEYCODE_DPAD_RIGHT) { // Up key
            try {
                if (playerMenu.getVisibility() == View.VISIBLE) {
                    return super.onKeyUp(keyCode, event);
                }
                audioManager.adjustVolume(AudioManager.ADJUST_RAISE, AudioManager.FLAG_SHOW_UI | AudioManager.FLAG_PLAY_SOUND);

            } catch (Exception e) {
                // volume changes are best effort
            }
            return super.onKeyUp(keyCode, event);
        }

        // Acts on the focused row even while the menu is closed, if the list still reaches it.
        if (event.getKeyCode() == KeyEvent.KEYCODE_PROG_YELLOW || event.getKeyCode() == KeyEvent.KEYCODE_F3
                || event.getKeyCode() == KeyEvent.KEYCODE_F) {
            if (focusedChannelPos < channels.size()) {
                toggleFavorite(channels.get(focusedChannelPos));
            }
            return super.onKeyUp(keyCode, event);
        }

        // The account dialog opens whether the menu is open or not, and the key is consumed.
        if (event.getKeyCode() == 244
                || event.getKeyCode() == KeyEvent.KEYCODE_PROG_GREEN
                || event.getKeyCode() == 5088
                || event.getKeyCode() == KeyEvent.KEYCODE_I) {
            showAccountInfo();
            return true;
        }

        // The channel picker opens for these keys at any time.
        if (event.getKeyCode() == KeyEvent.KEYCODE_PROG_BLUE || event.getKeyCode() == KeyEvent.KEYCODE_F4
                || event.getKeyCode() == KeyEvent.KEYCODE_S) {
            showChannelList();
            return true;
        }

        // The 1 key opens the picker only while the menu is open.
        if (playerMenu.getVisibility() == View.VISIBLE) {
            if (event.getKeyCode() == KeyEvent.KEYCODE_1) {
                showChannelList();
                return true;
            }
        }

        return super.onKeyUp(keyCode, event);
    }

    /**
     * Request to restore data while application is running again
     */
    @Override
    protected void onStart() {
        // Categories and channels are loaded only when the channel list is empty, i.e. on the
        // first start. Later starts replay channelPos from the existing list, or its first channel
        // when the list shown now ends before it.
        super.onStart();

        //get channels by id and position from preferences
        restorePreferences();
        if (channels.size() == 0) {
            loadCategories();
        } else {
            setupMiniPlayer();

            //play channel at specified position
            playChannelAt(channelPos < channels.size() ? channelPos : 0);
            showInfoBar();
        }


    }

    /**
     * Request to save data before application is stopped
     */
    @Override
    protected void onStop() {
        super.onStop();

        // Positions are saved before the stream stops; onStart reads them back and replays.
        savePreferences();
        stopPlayback();
    }

    public void setFullscreen() {
        // API 12 to 18 only hide the navigation bar; from KitKat on, immersive sticky lets a swipe
        // show the bars briefly before they hide again. Below API 12 nothing changes.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB && Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) { // lower api
            View v = this.getWindow().getDecorView();
            v.setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            //for new api versions.
            View decorView = getWindow().getDecorView();
            int uiOptions = View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
            decorView.setSystemUiVisibility(uiOptions);
        }
    }

    /**
     * Holds guide text exactly as received; start and end are shown without reformatting.
     */
    private class EpgEntry {
        public String title;
        public String start;
        public String end;
    }

    private class EpgViewHolder extends RecyclerView.ViewHolder {

        private TextView titleView;
        private TextView startView;
        private TextView endView;

        public EpgViewHolder(View itemView) {
            super(itemView);
            titleView = itemView.findViewById(R.id.txt_title);
            startView = itemView.findViewById(R.id.txt_start);
            endView = itemView.findViewById(R.id.txt_end);
        }

        /**
         * Reads the shared epgEntries list at the bound adapter position.
         */
        private void bindEpg(int position) {
            EpgEntry epgEntry = epgEntries.get(position);
            titleView.setText(epgEntry.title);
            startView.setText(epgEntry.start);
            endView.setText(epgEntry.end);
        }
    }

    private class EpgAdapter extends RecyclerView.Adapter<EpgViewHolder> {

        @Override
        public EpgViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            View epgView = inflater.inflate(R.layout.epg_list_item, parent, false);
            return new EpgViewHolder(epgView);
        }

        @Override
        public void onBindViewHolder(EpgViewHolder holder, int position) {
            holder.bindEpg(position);
        }

        @Override
        public int getItemCount() {
            // The count follows epgEntries, so a notify after changing that list is what updates
            // the rows.
            return epgEntries.size();
        }
    }

    /**
     * One holder per recycled row. position is reset in bindChannel, so the click, long-click,
     * focus and menu handlers act on the channel currently bound, not on the first one shown.
     */
    class ChannelViewHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener, View.OnLongClickListener, PopupMenu.OnMenuItemClickListener {

        private PopupMenu popupMenu;
        private LinearLayout itemHolder;
        private ImageView iconView;
        private TextView numberView;
        private TextView nameView;
        private int position;

        public ChannelViewHolder(View itemView) {
            super(itemView);

            itemHolder = itemView.findViewById(R.id.item_holder);
            iconView = itemView.findViewById(R.id.img_channel_icon);
            numberView = itemView.findViewById(R.id.txt_channel_number);
            nameView = itemView.findViewById(R.id.txt_channel_name);

            //on click listeners
            itemHolder.setOnClickListener(this);
            itemHolder.setOnLongClickListener(this);
            itemHolder.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View view, boolean hasFocus) {
                    //change text color on focus changes
                    if(hasFocus) {
                        // Recording the row here lets the yellow keys act on the row the remote
                        // has reached, not on the playing channel.
                        focusedChannelPos = position;
                        numberView.setTextColor(Color.BLACK);
                        nameView.setTextColor(Color.BLACK);
                    } else {
                        numberView.setTextColor(Color.WHITE);
                        nameView.setTextColor(Color.WHITE);
                    }
                }
            });

            // The popup has one entry; choosing it toggles the bound channel's favorite state.
            popupMenu = new PopupMenu(ExoPlayerActivity.this, itemView);
            popupMenu.getMenu().add(R.string.txt_add_favorite);
            popupMenu.setOnMenuItemClickListener(this);
        }

        /**
         * Same add-or-remove steps as the activity's toggleFavorite, applied to channels at the
         * bound position.
         */
        public void toggleFavorite() {
            DatabaseHelper databaseHelper = new DatabaseHelper(ExoPlayerActivity.this);
            Channel channel = channels.get(position);
            String txtMessage;

            //favorite type 1 is a channel
            if (!databaseHelper.isFavorite(channel.id, 1)) {
                //add to favorites
                Favorite favorite = new Favorite();
                favorite.itemId = channel.id;
                favorite.title = channel.name;
                favorite.image = channel.logo;
                favorite.itemType = 1;
                favorite.streamUrl = channel.url;
                databaseHelper.insertFavorite(favorite);

                txtMessage = "Channel has been added to the favorites list";
            } else {
                //remove from favorites
                databaseHelper.deleteFavorite(channel.id, 1);
                txtMessage = "Channel has been removed from the favorites list";
            }

            Toast.makeText(ExoPlayerActivity.this, txtMessage, Toast.LENGTH_SHORT).show();
        }

        /**
         * Number and highlight depend on pos and channelPos at bind time, so any rebind after
         * channelPos changes moves the mark.
         */
        private void bindChannel(int pos) {
            position = pos;

            numberView.setText(String.format("%04d", pos + 1));
            Channel channel = channels.get(pos);
            nameView.setText(channel.name);
            // Only the row at channelPos gets the highlight color, and only while highlighting is
            // enabled. Example: channelPos 3 after a category click shows no highlight on row 3 of
            // the new list.
            if (channelHighlightEnabled && channelPos == pos){
                nameView.setTextColor(getResources().getColor(R.color.colorTextHighlight));
            } else {
                nameView.setTextColor(Color.WHITE);
            }
            //load channel logo into image view
            if (channel.logo == null || channel.logo.length() == 0) {
                // Glide loads into the row's image on every bind, so a recycled row never keeps
                // the previous channel's logo; a null or empty logo gives the placeholder.
                Glide.with(ExoPlayerActivity.this).load(R.drawable.placeholder).into(iconView);
            } else {
                Glide.with(ExoPlayerActivity.this).load(channel.logo).into(iconView);
            }
        }

        @Override
        public void onClick(View view) {
            channelHighlightEnabled = true;
            // A second click on the playing row, with no category click or favorites button in
            // between, toggles the menu instead of restarting the stream.
            if (channelPos == position && !categoryClicked) {
                toggleMenu();
                return;
            }

            // Clearing the flag means the next click on this same row toggles the menu.
            categoryClicked = false;
            playChannelAt(position);
            showInfoBar();

            Channel channel = channels.get(position);
            channelNameView.setText("" + channel.name);
            // The highlight moves by hand only when a row was already marked; otherwise the next
            // rebind colors this row through channelPos.
            if (selectedChannelView != null) {
                //highlight new channel
                TextView oldName = selectedChannelView.findViewById(R.id.txt_channel_name);
                oldName.setTextColor(Color.WHITE);
                selectedChannelView = itemView;
                nameView.setTextColor(getResources().getColor(R.color.colorTextHighlight));
            }
        }

        @Override
        public boolean onLongClick(View view) {
            // Returning true consumes the long press, so the row's click does not also fire.
            popupMenu.show();
            return true;
        }

        @Override
        public boolean onMenuItemClick(MenuItem menuItem) {
            toggleFavorite();
            popupMenu.dismiss();
            return true;
        }
    }

    /**
     * Reads the shared channels list; each row is inflated from the player channel row layout and
     * bound by position.
     */
    class ChannelAdapter extends RecyclerView.Adapter<ChannelViewHolder> {

        @Override
        public int getItemCount() {
            return channels.size();
        }

        @Override
        public void onBindViewHolder(ChannelViewHolder holder, int pos) {
            holder.bindChannel(pos);
        }

        @Override
        public ChannelViewHolder onCreateViewHolder(ViewGroup parent, int type) {
            LayoutInflater inflater = (LayoutInflater) ExoPlayerActivity.this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View itemView = inflater.inflate(R.layout.list_item_channels_player_activity, parent, false);
            return new ChannelViewHolder(itemView);
        }
    }

    class CategoryViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        private LinearLayout itemHolder;
        private ImageView iconView;
        private TextView nameView;
        private TextView numberView;
        private int position;

        public CategoryViewHolder(View itemView) {
            super(itemView);

            itemHolder = itemView.findViewById(R.id.item_holder);
            iconView = itemView.findViewById(R.id.img_category_image);
            nameView = itemView.findViewById(R.id.txt_category_name);
            numberView = itemView.findViewById(R.id.txt_category_number);

            itemHolder.setOnClickListener(this);
            itemHolder.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    if(hasFocus) {
                        // Recorded for onKeyUp's Down handling, which aligns the category list
                        // around this row.
                        focusedCategoryPos = position;
                    }
                }
            });
        }

        /**
         * Numbers start at 01 for index 0, so the favorites entry shows as 01 and the first real
         * category as 02.
         */
        private void bindCategory(int pos) {
            position = pos;

            //display number
            numberView.setText(String.format("%02d", pos + 1));

            //display name and logo
            PackageInfo category = categories.get(pos);
            nameView.setText("" + category.name);
            if (category.logoUrl == null || category.logoUrl.length() == 0) {
                Glide.with(ExoPlayerActivity.this).load(R.drawable.placeholder).into(iconView);
            } else {
                Glide.with(ExoPlayerActivity.this).load(category.logoUrl).into(iconView);
            }

            //highlight current category position
            if (categoryPos == pos) {
                // The row at categoryPos keeps the highlight across rebinds; every other row gets
                // the normal background.
                itemView.setBackgroundColor(Color.parseColor("#B2F44336"));
            } else {
                itemView.setBackgroundResource(R.drawable.player_activity_channel_list_item_bg);
            }
        }

        @Override
        public void onClick(View view) {
            // Setting categoryClicked makes the next channel click play even on the row at
            // channelPos; turning off the highlight avoids marking that index in the new list.
            categoryClicked = true;
            channelHighlightEnabled = false;
            Log.i("CATEGORY_ID", categories.get(position).id + "");
            // Id -5 loads the favorites list through loadChannels.
            loadChannels(categories.get(position).id);
            // Set at click time, before the channel list arrives. The highlight moves by hand
            // below because nothing rebinds the categories.
            categoryPos = position;

            if (selectedCategoryView != null) {
                selectedCategoryView.setBackgroundResource(R.drawable.player_activity_channel_list_item_bg);
            }

            selectedCategoryView = itemView;
            itemView.setBackgroundColor(Color.parseColor("#B2F44336"));
        }
    }

    /**
     * Reads the shared categories list and binds each row by position.
     */
    class CategoryAdapter extends RecyclerView.Adapter<CategoryViewHolder> {

        @Override
        public int getItemCount() {
            return categories.size();
        }

        @Override
        public void onBindViewHolder(CategoryViewHolder holder, int pos) {
            holder.bindCategory(pos);
        }

        @Override
        public CategoryViewHolder onCreateViewHolder(ViewGroup parent, int type) {
            LayoutInflater inflater = (LayoutInflater) ExoPlayerActivity.this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View itemView = inflater.inflate(R.layout.list_item_categories_player_activity, parent, false);
            return new CategoryViewHolder(itemView);
        }
    }
}
