/*
 * Runs a full-screen LibVLC player for live channels, with a menu of packages and their channels,
 * an info bar, a programme guide and favorites. onCreate builds the views and the player. Each
 * onStart restores the saved positions from the "SP" preferences. It then either loads the
 * packages followed by the chosen package's channels, or replays the channel list already loaded.
 * Row clicks, colored action ovals and remote keys act on shared indexes: categoryPos, channelPos,
 * selectedChannelPos and the categoryChanged flag. onStop saves those indexes and stops playback,
 * and onDestroy releases LibVLC.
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
import org.videolan.libvlc.LibVLC;
import org.videolan.libvlc.Media;
import org.videolan.libvlc.MediaPlayer;
import org.videolan.libvlc.interfaces.IMedia;
import org.videolan.libvlc.interfaces.IVLCVout;

import ps.intro.Actiontv.ApiClient;
import ps.intro.Actiontv.AppHelper;
import ps.intro.Actiontv.Application;
import ps.intro.Actiontv.ClockTicker;
import ps.intro.Actiontv.R;
import ps.intro.Actiontv.database.ChannelRepository;
import ps.intro.Actiontv.database.DatabaseHelper;
import ps.intro.Actiontv.model.Channel;
import ps.intro.Actiontv.model.Favorite;
import ps.intro.Actiontv.model.PackageInfo;
import ps.intro.Actiontv.demand.ItemPickerDialog;

/**
 * Also serves as the click listener for both video surfaces, the four colored action ovals and the
 * favorites button, all registered in initViews.
 */
public class PlayerActivity extends AppCompatActivity implements View.OnClickListener {

    /**
     * Package id whose channels loadCategories fetches at start. It comes from the CATEGORY_ID
     * extra or, without it, from saved preferences. The value -5 names the favorites row that
     * loadCategories puts first.
     */
    private int categoryId;
    /**
     * Written to and read from the "SP" preferences by saveState and restoreState.
     */
    private int channelId;

    private TextView expireDateText;
    private FrameLayout infoBar;
    private TextView infoChannelNumber;
    private TextView infoChannelName;
    private ImageView infoChannelImage;
    /**
     * Filled by the video layout listener set in attachVideoView, for example "1280 * 720".
     */
    private TextView resolutionText;
    private ProgressBar progressBar;
    /**
     * h264Text and h265Text are recolored from the first video track's codec each time a Buffering
     * event arrives.
     */
    private TextView h264Text;
    private TextView h265Text;

    /**
     * Main LibVLC output, attached in setupPlayer and sized once after layout through
     * WindowSizeListener.
     */
    private SurfaceView videoSurface;
    private SurfaceView miniVideoSurface;

    /**
     * Its visibility decides what remote keys do and whether the info bar may appear.
     */
    private LinearLayout menuLayout;
    private TextView channelNameText;

    private RecyclerView categoriesRecycler;
    private LinearLayoutManager categoriesLayoutManager;
    private CategoryAdapter categoryAdapter;
    /**
     * After loadCategories, index 0 is the favorites entry with id -5, and the packages that
     * follow are ordered by status.
     */
    private List<PackageInfo> categories;

    private RecyclerView channelsRecycler;
    private LinearLayoutManager channelsLayoutManager;
    private ChannelAdapter channelAdapter;
    /**
     * Shared by ChannelAdapter, playChannelAt and the key handlers. It is cleared and refilled in
     * place, so the adapter keeps reading the same list object.
     */
    private List<Channel> channels;
    private Button favoritesButton;

    /**
     * When true, ChannelViewHolder.bind paints the channelPos row in the highlight color. A
     * category click sets it false so rows bound from the new list stay white.
     */
    private boolean channelListFocused = true;

    private Timer infoBarTimer = new Timer();
    private TimerTask infoBarTimerTask;

    /**
     * Index into categories of the highlighted package, saved across stops. restoreState maps a
     * saved 0 (favorites) to 1.
     */
    private int categoryPos;
    /**
     * Index into channels of the channel last passed to playChannelAt. Up and down keys step it,
     * and onStart resumes at it.
     */
    private int channelPos;
    /**
     * Index of the channel row that last gained focus. The yellow action and yellow keys toggle
     * the favorite of this row.
     */
    private int selectedChannelPos;

    /**
     * Row view currently painted as the playing channel. It is set by toggleMenu's delayed step
     * and by channel clicks.
     */
    private View channelView;

    private AudioManager mAudioManager;

    private int focusedCategoryPos;

    private LinearLayout redActionLayout;
    private LinearLayout yellowActionLayout;
    private LinearLayout greenActionLayout;
    private LinearLayout blueActionLayout;

    private LinearLayout epgLayout;
    private RecyclerView epgRecycler;
    private List<EpgItem> epgItems;
    private EpgAdapter epgAdapter;
    /**
     * The latest guide request. An answer to an earlier one, for a channel left since, is dropped.
     */
    private JSONObject epgRequest;

    /**
     * Category row currently painted red, so the next category click can reset its background.
     */
    private View categoryView;
    /**
     * Set by a category click or the favorites button so that the next channel click plays, even
     * when its index equals channelPos of the old list.
     */
    private boolean categoryChanged;

    /**
     * Both are created in initVlc before setupPlayer runs. Every playback method dereferences
     * mediaPlayer without a null check.
     */
    private LibVLC libVlc = null;
    private MediaPlayer mediaPlayer = null;

    /**
     * Row for one package. bind stores the adapter position so that focus and click handlers know
     * which package the row shows.
     */
    class CategoryViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private ImageView iconView;
        private TextView nameView;
        private TextView numberView;
        private LinearLayout itemHolder;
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
                    if (hasFocus) {
                        focusedCategoryPos = position;
                    }
                }
            });
        }

        /**
         * Numbers rows with two digits from 1, so position 0 shows "01" and position 11 shows
         * "12". A null or empty logo URL loads the placeholder instead.
         */
        private void bind(int position) {
            this.position = position;
            numberView.setText(String.format("%02d", position + 1));
            PackageInfo category = categories.get(position);
            nameView.setText("" + category.name);

            (category.logoUrl == null || category.logoUrl.length() == 0
                    ? Glide.with(PlayerActivity.this).load(R.drawable.placeholder)
                    : Glide.with(PlayerActivity.this).load(category.logoUrl))
                    .into(iconView);

            // Both branches set a background, because a recycled holder would otherwise keep the
            // red of the row it showed before.
            if (categoryPos == position) {
                itemView.setBackgroundColor(Color.parseColor("#B2F44336"));
            } else {
                itemView.setBackgroundResource(R.drawable.player_activity_channel_list_item_bg);
            }
        }

        /**
         * Loading is asynchronous, so the channel list changes later. Setting categoryChanged
         * makes the next channel click play even if its index matches channelPos from the old
         * list.
         */
        @Override
        public void onClick(View v) {
            categoryChanged = true;
            channelListFocused = false;
            Log.i("CATEGORY_ID", categories.get(position).id + "");
            loadChannels(categories.get(position).id);
            categoryPos = position;

            // The previously clicked category row is reset and the new row highlighted, as bind
            // does for categoryPos.
            if (categoryView != null) {
                categoryView.setBackgroundResource(R.drawable.player_activity_channel_list_item_bg);
            }

            categoryView = itemView;
            itemView.setBackgroundColor(Color.parseColor("#B2F44336"));
        }
    }

    /**
     * Reads the activity's categories list directly, so each change to that list needs
     * notifyDataSetChanged.
     */
    class CategoryAdapter extends RecyclerView.Adapter<CategoryViewHolder> {

        @Override
        public int getItemCount() {
            return categories.size();
        }

        @Override
        public CategoryViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
            LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            return new CategoryViewHolder(inflater.inflate(R.layout.list_item_categories_player_activity, viewGroup, false));
        }

        @Override
        public void onBindViewHolder(CategoryViewHolder viewHolder, int position) {
            viewHolder.bind(position);
        }
    }


    /**
     * Row for one channel. A click plays the channel or toggles the menu, and a long press opens a
     * one-item popup that toggles the channel as a favorite.
     */
    class ChannelViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener, PopupMenu.OnMenuItemClickListener {
        private ImageView iconView;
        private TextView nameView;
        private TextView numberView;
        private LinearLayout itemHolder;
        private int position;
        private PopupMenu favoriteMenu;

        public ChannelViewHolder(View itemView) {
            super(itemView);
            itemHolder = itemView.findViewById(R.id.item_holder);
            iconView = itemView.findViewById(R.id.img_channel_icon);
            numberView = itemView.findViewById(R.id.txt_channel_number);
            nameView = itemView.findViewById(R.id.txt_channel_name);
            itemHolder.setOnClickListener(this);
            itemHolder.setOnLongClickListener(this);

            // Focused rows get black text and record their index in selectedChannelPos, which the
            // yellow action uses. Rows that lose focus turn white again.
            itemHolder.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    if (hasFocus) {
                        selectedChannelPos = position;
                        numberView.setTextColor(Color.BLACK);
                        nameView.setTextColor(Color.BLACK);
                    } else {
                        numberView.setTextColor(Color.WHITE);
                        nameView.setTextColor(Color.WHITE);
                    }
                }
            });

            // One popup per holder, anchored to its row. Its single item, and any item clicked,
            // calls toggleFavorite.
            favoriteMenu = new PopupMenu(PlayerActivity.this, itemView);
            favoriteMenu.getMenu().add(R.string.txt_add_favorite);
            favoriteMenu.setOnMenuItemClickListener(this);
        }

        /**
         * Four-digit numbering from 1, so position 0 shows "0001". The playing row is highlighted
         * only while channelListFocused is true.
         */
        private void bind(int position) {
            this.position = position;
            numberView.setText(String.format("%04d", position + 1));
            Channel channel = channels.get(position);
            this.nameView.setText(channel.name);
            if (channelListFocused) {
                if (channelPos == position) {
                    nameView.setTextColor(getResources().getColor(R.color.colorTextHighlight));
                } else {
                    nameView.setTextColor(Color.WHITE);
                }
            } else {
                nameView.setTextColor(Color.WHITE);
            }

            (channel.logo == null || channel.logo.length() == 0
                    ? Glide.with(PlayerActivity.this).load(R.drawable.placeholder)
                    : Glide.with(PlayerActivity.this).load(channel.logo))
                    .into(iconView);
        }

        @Override
        public void onClick(View v) {
            channelListFocused = true;

            // Clicking the row already playing, with no category change since, only toggles the
            // menu. Otherwise the stream would restart.
            if (channelPos == position && !categoryChanged) {
                toggleMenu();
            } else {
                categoryChanged = false;
                playChannelAt(position);
                showInfoBarTemporarily();

                Channel channel = channels.get(position);
                channelNameText.setText(channel.name + "");

                // The highlight moves to this row only when an earlier highlighted row view is
                // known. While channelView is null, neither row is repainted here.
                if (channelView != null) {
                    TextView nameText = channelView.findViewById(R.id.txt_channel_name);
                    nameText.setTextColor(Color.WHITE);
                    channelView = itemView;
                    nameView.setTextColor(getResources().getColor(R.color.colorTextHighlight));
                }
            }
        }

        /**
         * Returning true consumes the long press, so no click follows it.
         */
        @Override
        public boolean onLongClick(View v) {
            favoriteMenu.show();
            return true;
        }

        @Override
        public boolean onMenuItemClick(MenuItem item) {
            toggleFavorite();
            favoriteMenu.dismiss();
            return true;
        }

        /**
         * Favorites of type 1 are channels. The existing state is checked first, so repeated calls
         * alternate between insert and delete.
         */
        public void toggleFavorite() {
            DatabaseHelper helper = new DatabaseHelper(PlayerActivity.this);
            Channel channel = channels.get(position);
            String messageToShow = "";

            if (!helper.isFavorite(channel.id, 1)) {
                Favorite favorite = new Favorite();
                favorite.itemId = channel.id;
                favorite.title = channel.name;
                favorite.image = channel.logo;
                favorite.itemType = 1;
                favorite.streamUrl = channel.url;
                helper.insertFavorite(favorite);

                messageToShow = "Channel has been added to the favorites list";

            } else {
                helper.deleteFavorite(channel.id, 1);
                messageToShow = "Channel has been removed from the favorites list";
            }

            Toast.makeText(PlayerActivity.this, messageToShow, Toast.LENGTH_SHORT).show();
        }
    }

    class ChannelAdapter extends RecyclerView.Adapter<ChannelViewHolder> {

        @Override
        public int getItemCount() {
            return channels.size();
        }

        @Override
        public ChannelViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
            LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            return new ChannelViewHolder(inflater.inflate(R.layout.list_item_channels_player_activity, viewGroup, false));
        }

        @Override
        public void onBindViewHolder(ChannelViewHolder viewHolder, int position) {
            viewHolder.bind(position);
        }
    }

    /**
     * Showing the menu scrolls each list to an index one screenful past the selection, minus one.
     * For example, with rows 0 to 7 visible and categoryPos 3, it scrolls to 3 + 7 - 1 = 9. The
     * progress bar is hidden whichever way the menu toggles.
     */
    private void toggleMenu() {
        progressBar.setVisibility(View.GONE);

        if (menuLayout.getVisibility() == View.VISIBLE) {
            menuLayout.setVisibility(View.GONE);
        } else {
            menuLayout.setVisibility(View.VISIBLE);

            final LinearLayoutManager categoryLayoutManager = (LinearLayoutManager) categoriesRecycler.getLayoutManager();
            int firstVisiblePosition = categoryLayoutManager.findFirstVisibleItemPosition();
            int lastVisiblePosition = categoryLayoutManager.findLastVisibleItemPosition();
            categoriesRecycler.scrollToPosition(categoryPos + (lastVisiblePosition - firstVisiblePosition) - 1);

            final LinearLayoutManager channelLayoutManager = (LinearLayoutManager) channelsRecycler.getLayoutManager();
            firstVisiblePosition = channelLayoutManager.findFirstVisibleItemPosition();
            lastVisiblePosition = channelLayoutManager.findLastVisibleItemPosition();
            channelsRecycler.scrollToPosition(channelPos + (lastVisiblePosition - firstVisiblePosition) - 1);

            Handler handler = new Handler(getMainLooper());
            // The 100 ms delay lets the scrolled rows be laid out, since findViewByPosition
            // returns null for a row that is not laid out. The channel row asks for focus after
            // the category row, so it ends up holding focus when both exist.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    categoryView = categoryLayoutManager.findViewByPosition(categoryPos);

                    if (categoryView != null) {
                        categoryView.setFocusable(true);
                        categoryView.requestFocus();
                        categoryView.setBackgroundColor(Color.parseColor("#B2F44336"));
                    }

                    channelView = channelLayoutManager.findViewByPosition(channelPos);
                    if (channelView != null) {
                        channelView.setFocusable(true);
                        channelView.requestFocus();
                        TextView viewNameText = channelView.findViewById(R.id.txt_channel_name);
                        viewNameText.setTextColor(getResources().getColor(R.color.colorTextHighlight));
                    }
                }
            }, 100);
        }
    }

    /**
     * Does nothing while the menu is visible. Each call restarts the five-second countdown, so
     * rapid channel changes keep the bar up until 5000 ms after the last one.
     */
    private void showInfoBarTemporarily() {
        if (menuLayout.getVisibility() == View.VISIBLE) {
            return;
        }

        infoBar.setVisibility(View.VISIBLE);

        // A cancelled java.util.Timer cannot schedule again, so a fresh Timer replaces it each
        // time.
        infoBarTimer.cancel();
        infoBarTimer = new Timer();
        infoBarTimerTask = new TimerTask() {
            @Override
            public void run() {
                // TimerTask runs on the Timer's own thread, so the view change is posted to the UI
                // thread.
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

    /**
     * The picker appears only after the repository answers, with the list it returns for -1. On
     * error nothing is shown. Choosing an item toggles the menu and plays that channel through
     * playChannel.
     */
    private void showChannelListDialog() {
        ItemPickerDialog picker = new ItemPickerDialog();
        picker.setOnItemSelectedListener(new ItemPickerDialog.PickerListener() {
            @Override
            public void onItemSelected(int position, Object item) {
                Channel channel = (Channel) item;
                // Play the channel
                toggleMenu();
                playChannel(channel);
            }
        });

        ChannelRepository.getInstance().loadChannels(-1, new ChannelRepository.ChannelsCallback() {
            @Override
            public void onError(Exception ex) {

            }

            @Override
            public void onSuccess(List<Channel> channels) {
                picker.setItems(channels);
                picker.show(getSupportFragmentManager(), "channels_list");
            }
        });
    }

    /**
     * Plays a channel that need not be in channels. channelPos is left unchanged and the info bar
     * number shows "0000".
     */
    private void playChannel(Channel channel) {
        if (mediaPlayer.isPlaying()) {
            mediaPlayer.stop();
        }

        loadEpg(channel.id);

        infoChannelName.setText("" + channel.name);
        infoChannelNumber.setText(String.format("%04d", 0));
        infoChannelImage.setImageResource(R.drawable.placeholder);
        if (channel.logo != null && channel.logo.trim().length() > 0) {
            Glide.with(Application.getContext()).load(channel.logo).into(infoChannelImage);
        }

        Media media = new Media(libVlc, Uri.parse(channel.resolveUrl()));
        media.setHWDecoderEnabled(true, false);
        mediaPlayer.setMedia(media);
        // The player holds the media after setMedia, so the local reference is released at once.
        media.release();
        mediaPlayer.play();
    }

    /**
     * Installs a listener that reacts only to Buffering events, then attaches the main surface and
     * sizes it on its next pre-draw. onStart calls this again after onStop has removed the
     * listener and detached the views.
     */
    private void setupPlayer() {
        mediaPlayer.setEventListener(new MediaPlayer.EventListener() {
            @Override
            public void onEvent(MediaPlayer.Event event) {
                if (event.type == MediaPlayer.Event.Buffering) {
                    try {
                        // Any failure while reading tracks is only logged, so buffering handling
                        // below still runs. getMedia hands out a reference of its own, released
                        // once the tracks are read.
                        IMedia media = mediaPlayer.getMedia();
                        int nbTracks = media.getTrackCount();

                        for (int trackId = 0; trackId < nbTracks; trackId++) {
                            IMedia.Track track = media.getTrack(trackId);
                            if (track.type == IMedia.Track.Type.Video) {
                                // Only the H264 and H265 labels are recolored. A codec naming
                                // neither leaves both colors as they were.
                                if (((IMedia.VideoTrack) track).codec.contains("H264")) {
                                    h264Text.setTextColor(getResources().getColor(R.color.colorAccent));
                                    h265Text.setTextColor(getResources().getColor(R.color.colorTextGray));
                                } else if (((IMedia.VideoTrack) track).codec.contains("H265")) {
                                    h264Text.setTextColor(getResources().getColor(R.color.colorTextGray));
                                    h265Text.setTextColor(getResources().getColor(R.color.colorAccent));
                                }
                                // Only the first video track is inspected
                                break;
                            }
                        }
                        media.release();
                    } catch (Exception e) {
                        Log.e("META", e.getMessage() + "");
                    }

                    // While buffering is below 100 percent the player is paused and the spinner
                    // shown. Reaching 100.0 hides the spinner and resumes play.
                    if (mediaPlayer.isPlaying()) {
                        mediaPlayer.pause();
                    }

                    if (event.getBuffering() >= 100.0) {
                        progressBar.setVisibility(View.GONE);
                        mediaPlayer.play();
                    } else {
                        progressBar.setVisibility(View.VISIBLE);
                    }
                }
            }
        });

        DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getRealMetrics(displayMetrics);
        attachVideoView(videoSurface);

        addPreDrawListener(videoSurface);
    }

    /**
     * Views already attached are detached first, so the surface can be set again on a later
     * setupPlayer call. A reported width of 0 shows "-- * --".
     */
    private void attachVideoView(SurfaceView surface) {
        IVLCVout vout = mediaPlayer.getVLCVout();
        if (vout.areViewsAttached()) {
            vout.detachViews();
        }
        vout.setVideoView(surface);
        vout.attachViews(new IVLCVout.OnNewVideoLayoutListener() {
            @Override
            public void onNewVideoLayout(IVLCVout vout, int width, int height, int visibleWidth, int visibleHeight, int sarNum, int sarDen) {
                resolutionText.setText((width == 0) ? "-- * --" : (width + " * " + height));
            }
        });
    }

    /**
     * Besides stopping, it detaches the views and drops the event listener. onStart's setupPlayer
     * restores both before playing again.
     */
    private void stopPlayback() {
        mediaPlayer.stop();
        mediaPlayer.getVLCVout().detachViews();
        mediaPlayer.setEventListener(null);
    }

    /**
     * The player is released before the LibVLC instance that created it. Nothing is released when
     * initVlc never ran.
     */
    private void releaseVlc() {
        if (libVlc != null) {
            mediaPlayer.release();
            libVlc.release();
        }
    }

    /**
     * Sets the output window to the view size with scale 0, so LibVLC fits the video. The aspect
     * ratio is forced to the view's own; for example a 1920 by 1080 view gives "1920:1080",
     * stretching the picture to fill it.
     */
    final void setVideoSize(int width, int height) {
        mediaPlayer.getVLCVout().setWindowSize(width, height);

        mediaPlayer.setScale(0);
        mediaPlayer.setAspectRatio(width + ":" + height);
    }

    /**
     * The listener unregisters itself on its first pre-draw, so each call sizes the video once.
     */
    private void addPreDrawListener(View view) {
        view.getViewTreeObserver().addOnPreDrawListener(new WindowSizeListener(this, view));
    }

    /**
     * Locked ids are kept as strings, so the id is compared as decimal text: 12 matches "12". A
     * missing set gives an empty default, so nothing is locked.
     */
    private boolean isChannelLocked(int packageId) {
        Set<String> lockedPackages = AppHelper.getPreferences(PlayerActivity.this)
                .getStringSet("SP_VAR_LOCKED_PACKAGES_SET", new HashSet<String>());

        boolean locked = false;

        for (String id : lockedPackages) {
            if (id.equals(packageId + "")) {
                locked = true;
                break;
            }
        }

        return locked;
    }

    /**
     * Fetches packages, drops locked ones, adds the favorites row, picks the starting package,
     * then loads and plays its channels.
     */
    private void loadCategories() {
        ChannelRepository.getInstance().loadCategories(new ChannelRepository.CategoriesCallback() {
            @Override
            public void onError(Exception ex) {
                Toast.makeText(PlayerActivity.this, "Failed to load channels, please try again", Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onSuccess(List<PackageInfo> categories) {
                // A later start loads again while the channel list is empty, so the list is
                // rebuilt rather than added to.
                PlayerActivity.this.categories.clear();
                // Each package is inserted before the first one with a strictly greater status, so
                // equal statuses keep server order. For example, statuses 2, 1, 2 become [2], then
                // [1, 2], then [1, 2, 2].
                for (PackageInfo category : categories) {
                    if (!isChannelLocked(category.id)) {
                        int index = PlayerActivity.this.categories.size();

                        for (int i = 0; i < PlayerActivity.this.categories.size(); i++) {
                            if (category.status < PlayerActivity.this.categories.get(i).status) {
                                index = i;
                                break;
                            }
                        }

                        PlayerActivity.this.categories.add(index, category);
                    }
                }

                // The id -5 makes loadChannels read stored favorites instead of asking for a
                // package.
                PlayerActivity.this.categories.add(0, new PackageInfo(-5, getResources().getString(R.string.txt_favorites), "", 0, 0, 0, null));

                if (PlayerActivity.this.categories.size() > 0 && !getIntent().hasExtra("CATEGORY_ID")) {
                    // A restored position past the end (packages locked since, or fewer sent)
                    // falls back to the first package and its first channel, or to favorites.
                    if (categoryPos >= PlayerActivity.this.categories.size()) {
                        categoryPos = PlayerActivity.this.categories.size() > 1 ? 1 : 0;
                        channelPos = 0;
                    }
                    categoryId = PlayerActivity.this.categories.get(categoryPos).id;
                } else {
                    // With a CATEGORY_ID extra, the row with that id becomes categoryPos. If no
                    // row matches, the restored categoryPos stays.
                    for (int i = 0; i < PlayerActivity.this.categories.size(); i++) {
                        if (PlayerActivity.this.categories.get(i).id == categoryId) {
                            categoryPos = i;
                            break;
                        }
                    }
                }

                PlayerActivity.this.categoryAdapter.notifyDataSetChanged();

                ChannelRepository.getInstance().loadChannels(PlayerActivity.this.categoryId, new ChannelRepository.ChannelsCallback() {
                    @Override
                    public void onError(Exception ex) {
                        Toast.makeText(PlayerActivity.this, "Failed to load channels, please try again", Toast.LENGTH_SHORT).show();
                    }

                    @Override
                    public void onSuccess(List<Channel> channels) {
                        // Appended rather than replaced. onStart calls loadCategories only while
                        // channels is empty.
                        PlayerActivity.this.channels.addAll(channels);
                        PlayerActivity.this.channelAdapter.notifyDataSetChanged();

                        if (PlayerActivity.this.channels.size() > 0) {
                            // Plays the restored position, or the package's first channel when
                            // that position is past the end of the list.
                            playChannelAt(channelPos < PlayerActivity.this.channels.size() ? channelPos : 0);
                            // playChannelAt stores the index it gets in channelPos, so after a
                            // fallback to 0 the name shown is the first channel's.
                            channelNameText.setText(PlayerActivity.this.channels.get(channelPos).name);
                            showInfoBarTemporarily();
                        } else {
                            Toast.makeText(PlayerActivity.this, "Failed to load channels, please try again", Toast.LENGTH_SHORT).show();
                        }
                    }
                });
            }
        }, false);
    }

    /**
     * Replaces the channel list without playing anything. Playback waits for a channel click,
     * which categoryChanged lets through. The list is scrolled to the top before the answer
     * arrives.
     */
    private void loadChannels(int categoryId) {
        channelsLayoutManager.scrollToPositionWithOffset(0, 0);

        if (categoryId == -5) {
            ChannelRepository.getInstance().loadFavorites(1, new ChannelRepository.FavoriteChannelsCallback() {
                @Override
                public void onError(Exception ex) {

                }

                @Override
                public void onSuccess(List<Favorite> favorites) {
                    List<Channel> channels = new ArrayList<>();
                    for (Favorite favorite : favorites) {
                        // Favorites are turned into Channel objects from their stored id, title,
                        // image and stream URL. A favorites load error is ignored and leaves the
                        // old list.
                        channels.add(new Channel(favorite.itemId, favorite.title, favorite.image, -1, favorite.streamUrl, 0, true));
                    }

                    PlayerActivity.this.channels.clear();
                    PlayerActivity.this.channels.addAll(channels);
                    PlayerActivity.this.channelAdapter.notifyDataSetChanged();

                    if (PlayerActivity.this.channels.size() == 0) {
                        Toast.makeText(PlayerActivity.this, "Failed to load channels, please try again", Toast.LENGTH_SHORT).show();
                    }
                }
            });
        } else {
            ChannelRepository.getInstance().loadChannels(categoryId, new ChannelRepository.ChannelsCallback() {
                @Override
                public void onError(Exception ex) {
                    Toast.makeText(PlayerActivity.this, "Failed to load channels, please try again", Toast.LENGTH_SHORT).show();
                }

                @Override
                public void onSuccess(List<Channel> channels) {
                    PlayerActivity.this.channels.clear();
                    PlayerActivity.this.channels.addAll(channels);
                    PlayerActivity.this.channelAdapter.notifyDataSetChanged();

                    if (PlayerActivity.this.channels.size() == 0) {
                        Toast.makeText(PlayerActivity.this, "Failed to load channels, please try again", Toast.LENGTH_SHORT).show();
                    }
                }
            });
        }
    }

    /**
     * Defaults are channel 0 in package 1. A saved categoryPos of 0 (favorites) is moved to
     * package 1, channel 0, so a start never resumes on the favorites row.
     */
    private void restoreState() {
        channelId = getSharedPreferences("SP", MODE_PRIVATE).getInt("SP_PLAYER_CHANNEL_ID", 0);
        channelPos = getSharedPreferences("SP", MODE_PRIVATE).getInt("SP_PLAYER_CHANNEL_POS", 0);
        categoryPos = getSharedPreferences("SP", MODE_PRIVATE).getInt("SP_PLAYER_CATEGORY_POS", 1);

        if (categoryPos == 0) {
            categoryPos = 1;
            channelPos = 0;
        }

        // With the extra, the categoryId read from it in onCreate is kept.
        if (getIntent().hasExtra("CATEGORY_ID")) {
            return;
        } else {
            categoryId = getSharedPreferences("SP", MODE_PRIVATE).getInt("SP_PLAYER_CATEGORY_ID", 0);
        }
    }

    /**
     * Each value is written with its own editor and apply, so the writes are asynchronous.
     */
    private void saveState() {
        getSharedPreferences("SP", MODE_PRIVATE).edit().putInt("SP_PLAYER_CATEGORY_ID", categoryId).apply();
        getSharedPreferences("SP", MODE_PRIVATE).edit().putInt("SP_PLAYER_CHANNEL_ID", channelId).apply();
        getSharedPreferences("SP", MODE_PRIVATE).edit().putInt("SP_PLAYER_CHANNEL_POS", channelPos).apply();
        getSharedPreferences("SP", MODE_PRIVATE).edit().putInt("SP_PLAYER_CATEGORY_POS", categoryPos).apply();
    }

    /**
     * channelPos is set before the bounds check, so even an index past the end is stored. The
     * current stream is stopped first, and an empty list or an out-of-range index leaves nothing
     * playing.
     */
    private void playChannelAt(int position) {
        channelPos = position;

        if (mediaPlayer.isPlaying()) {
            mediaPlayer.stop();
        }

        if (channels.size() == 0 || position >= channels.size()) {
            return;
        }

        Channel channel = channels.get(position);

        loadEpg(channel.id);

        infoChannelName.setText("" + channel.name);
        infoChannelNumber.setText(String.format("%04d", position + 1));
        infoChannelImage.setImageResource(R.drawable.placeholder);
        if (channel.logo != null && channel.logo.trim().length() > 0) {
            Glide.with(Application.getContext()).load(channel.logo).into(infoChannelImage);
        }

        Media media = new Media(libVlc, Uri.parse(channel.resolveUrl()));
        media.setHWDecoderEnabled(true, false);
        mediaPlayer.setMedia(media);
        media.release();
        mediaPlayer.play();
    }

    /**
     * API 12 to 18 only hides the navigation bar. API 19 and up adds immersive sticky mode, where
     * a swipe shows the bars briefly and they hide again.
     */
    public void hideSystemUi() {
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
     * Creates the lists and adapters before any load can fill them, and registers this activity as
     * click listener on the surfaces, the ovals and the favorites button.
     */
    private void initViews() {
        channelNameText = findViewById(R.id.txt_channel_name);
        expireDateText = findViewById(R.id.txt_expire_date);
        menuLayout = findViewById(R.id.player_menu);

        videoSurface = findViewById(R.id.player_surface_view);
        videoSurface.setOnClickListener(this);
        miniVideoSurface = findViewById(R.id.player_surface_view_mini);

        progressBar = findViewById(R.id.pbar_player);

        blueActionLayout = findViewById(R.id.oval_blue_action);
        blueActionLayout.setOnClickListener(this);

        redActionLayout = findViewById(R.id.oval_red_action);
        redActionLayout.setOnClickListener(this);

        yellowActionLayout = findViewById(R.id.oval_yellow_action);
        yellowActionLayout.setOnClickListener(this);

        greenActionLayout = findViewById(R.id.oval_green_action);
        greenActionLayout.setOnClickListener(this);

        categoriesRecycler = findViewById(R.id.rv_categories);
        channelsRecycler = findViewById(R.id.rv_channels);

        categoriesLayoutManager = new LinearLayoutManager(this);
        categoriesRecycler.setLayoutManager(categoriesLayoutManager);

        channelsLayoutManager = new LinearLayoutManager(this);
        channelsRecycler.setLayoutManager(channelsLayoutManager);

        categories = new ArrayList<>();
        channels = new ArrayList<>();

        categoryAdapter = new CategoryAdapter();
        channelAdapter = new ChannelAdapter();

        categoriesRecycler.setAdapter(categoryAdapter);
        channelsRecycler.setAdapter(channelAdapter);

        expireDateText.setText("Expires on: " + AppHelper.getPreferences(this).getString("SP_VAR_SUBSCRIPTION_EXPIRE_DATE", ""));

        infoBar = findViewById(R.id.info_bar);
        infoChannelImage = findViewById(R.id.img_info_bar_channel_image);
        infoChannelNumber = findViewById(R.id.txt_info_bar_channel_num);
        infoChannelName = findViewById(R.id.txt_info_bar_channel_name);
        resolutionText = findViewById(R.id.txt_resolution);
        h264Text = findViewById(R.id.txt_h264);
        h265Text = findViewById(R.id.txt_h265);

        miniVideoSurface.setOnClickListener(this);

        epgItems = new ArrayList<>();
        epgAdapter = new EpgAdapter();
        epgRecycler = findViewById(R.id.rv_epg);
        epgRecycler.setLayoutManager(new LinearLayoutManager(this));
        epgRecycler.setAdapter(epgAdapter);

        favoritesButton = findViewById(R.id.btn_favorite_channels);
        favoritesButton.setOnClickListener(this);
    }

    /**
     * "-vvv" turns on verbose LibVLC logging. The same stored user agent string is passed for both
     * of setUserAgent's arguments.
     */
    private void initVlc() {
        ArrayList<String> options = new ArrayList<String>();
        options.add("-vvv");
        options.add("--vout=android-display");

        libVlc = new LibVLC(this, options);
        libVlc.setUserAgent(AppHelper.getPreferences(this).getString("SP_USER_AGENT", ""), AppHelper.getPreferences(this).getString("SP_USER_AGENT", ""));
        mediaPlayer = new MediaPlayer(libVlc);
    }

    /**
     * Order matters here: initViews must come before setupPlayer, which touches the surfaces and
     * labels, and initVlc must come before setupPlayer, which uses mediaPlayer.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        AppHelper.initialize(getBaseContext());

        setContentView(R.layout.activity_player);

        hideSystemUi();
        initViews();
        setupClock();
        initVlc();
        setupPlayer();

        // onStart runs after this. Its restoreState replaces channelPos with the saved value, and
        // replaces categoryId too unless the CATEGORY_ID extra is present.
        categoryId = getIntent().getIntExtra("CATEGORY_ID", 0);
        channelPos = getIntent().getIntExtra("CHANNEL_ID", 0);

        mAudioManager = (AudioManager) getApplicationContext().getSystemService(Context.AUDIO_SERVICE);

        toggleMenu();
    }

    /**
     * The date is set once, at creation, as for example "05/03/2024". Each tick shows a 12-hour
     * "h:mm" time, so 13:05 shows "1:05".
     */
    private void setupClock() {
        String strDate = new SimpleDateFormat("dd/MM/yyyy", Locale.getDefault()).format(new Date());
        ((TextView) findViewById(R.id.txt_info_bar_date)).setText(strDate + "");

        final TextView clockView = findViewById(R.id.txt_info_bar_clock);
        ClockTicker clockTicker = new ClockTicker(this);
        clockTicker.start(new ClockTicker.ClockListener() {
            @Override
            public void onStart(Time time) {
            }

            @Override
            public void onTick(Time time) {
                clockView.setText(DateFormat.format("h:mm", time.toMillis(true)).toString());
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancelling the timer drops any pending info bar hide before the player is released.
        infoBarTimer.cancel();
        releaseVlc();
    }

    /**
     * The first start loads everything. Later starts keep the loaded lists, re-register the
     * listener and views that onStop removed, and resume at channelPos, or at the first channel
     * when the list shown now ends before it.
     */
    @Override
    protected void onStart() {
        super.onStart();
        restoreState();
        if (channels.size() == 0) {
            loadCategories();
        } else {
            setupPlayer();
            playChannelAt(channelPos < channels.size() ? channelPos : 0);
            showInfoBarTemporarily();
        }
    }

    /**
     * State is saved before playback stops, so the positions stored are those of the channel that
     * was playing.
     */
    @Override
    protected void onStop() {
        super.onStop();
        saveState();
        stopPlayback();
    }

    /**
     * Shows the activation code, two preference dates and the device MAC address in a message
     * dialog.
     */
    private void showAccountInfo() {
        String code = AppHelper.getPreferences(this).getString("SP_VAR_ACTIVATION_CODE", "");
        String expires = AppHelper.getPreferences(this).getString("SP_VAR_SUBSCRIPTION_EXPIRE_DATE", "");

        String accountInfo = String.format("Code                 : %s\n" +
                        "Start Date         : %s\n" +
                        "Expire Date       : %s\n" +
                        "Mac Address   : %s",
                code,
                AppHelper.getPreferences(this).getString("SP_VAR_SUBSCRIPTION_EXPIRE_DATE", ""),
                expires, AppHelper.getMacAddress(this));

        AppHelper.showMessageDialog(this, getResources().getString(R.string.txt_account_info), accountInfo);
    }

    /**
     * The surface and mini surface toggle the menu. Yellow acts on the last focused row, index 0
     * if none has been focused, and does nothing when the list now ends before that row. Red has
     * no action.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.player_surface_view:
            case R.id.player_surface_view_mini:
                toggleMenu();
                break;
            case R.id.oval_blue_action:
                showChannelListDialog();
                break;
            case R.id.oval_green_action:
                showAccountInfo();
                break;
            case R.id.oval_yellow_action:
                // Guards the case where selectedChannelPos points past a shorter list loaded since
                // it was focused.
                if (selectedChannelPos < channels.size()) {
                    toggleFavorite(channels.get(selectedChannelPos));
                }
                break;
            case R.id.oval_red_action:
                break;

            case R.id.btn_favorite_channels:
                // Marks the list as changed, so the next channel click plays even at the old
                // channelPos.
                categoryChanged = true;
                loadChannels(-5);
                break;
        }
    }

    /**
     * Back is consumed only while the menu is open. Up and down change channel only while it is
     * hidden, and left and right change volume only while it is hidden. With the menu open, these
     * keys go to the default handling so focus can move through the lists.
     */
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && menuLayout.getVisibility() == View.VISIBLE) {
            toggleMenu();
            return true;
        } else if (event.getKeyCode() == KeyEvent.KEYCODE_DPAD_CENTER || event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
            // Show the menu if it's hidden
            if (menuLayout.getVisibility() != View.VISIBLE) {
                toggleMenu();
                return true;
            }
        } else if (event.getKeyCode() == KeyEvent.KEYCODE_DPAD_UP) {
            // Moves to next channel if menu is hidden
            if (menuLayout.getVisibility() == View.VISIBLE) {
                return false;
            } else if (channelPos < channels.size() - 1) {
                // Up moves to the next index. For example, at channelPos 4 of 10 it plays 5, and
                // at 9 it returns false so the key is not consumed.
                playChannelAt(++channelPos);
                showInfoBarTemporarily();
                return true;
            } else {
                return false;
            }
        } else if (event.getKeyCode() == KeyEvent.KEYCODE_DPAD_DOWN) {
            // Moves to previous channel if menu is hidden
            if (menuLayout.getVisibility() == View.VISIBLE) {
                return false;
            } else if (channelPos != 0) {
                playChannelAt(--channelPos);
                showInfoBarTemporarily();
                return true;
            } else {
                return false;
            }
        } else if (event.getKeyCode() == KeyEvent.KEYCODE_MEDIA_REWIND || event.getKeyCode() == KeyEvent.KEYCODE_DPAD_LEFT) {
            // Minus volume
            try {
                if (menuLayout.getVisibility() == View.VISIBLE) {
                    return super.onKeyUp(keyCode, event);
                }
                // Any exception from the volume change is swallowed, and the key then falls
                // through to the default handling at the end.
                mAudioManager.adjustVolume(AudioManager.ADJUST_LOWER, AudioManager.FLAG_SHOW_UI | AudioManager.FLAG_PLAY_SOUND);
            } catch (Exception ex) {

            }
        } else if (event.getKeyCode() == KeyEvent.KEYCODE_MEDIA_FAST_FORWARD || event.getKeyCode() == KeyEvent.KEYCODE_DPAD_RIGHT) {
            // Add volume
            try {
                if (menuLayout.getVisibility() == View.VISIBLE) {
                    return super.onKeyUp(keyCode, event);
                }
                mAudioManager.adjustVolume(AudioManager.ADJUST_RAISE, AudioManager.FLAG_SHOW_UI | AudioManager.FLAG_PLAY_SOUND);
            } catch (Exception ex) {

            }
        } else if (event.getKeyCode() == KeyEvent.KEYCODE_PROG_YELLOW || event.getKeyCode() == KeyEvent.KEYCODE_F3 ||
                event.getKeyCode() == KeyEvent.KEYCODE_F) {
            // Favorite keys act on the last focused row, not the playing one, and then still fall
            // through to the default handling.
            if (selectedChannelPos < channels.size()) {
                toggleFavorite(channels.get(selectedChannelPos));
            }
        } else if (event.getKeyCode() == 244 || event.getKeyCode() == KeyEvent.KEYCODE_PROG_GREEN ||
                event.getKeyCode() == 5088 || event.getKeyCode() == KeyEvent.KEYCODE_I) {
            showAccountInfo();
            return true;
        } else if (event.getKeyCode() == KeyEvent.KEYCODE_PROG_BLUE || event.getKeyCode() == KeyEvent.KEYCODE_F4 ||
                event.getKeyCode() == KeyEvent.KEYCODE_S) {
            showChannelListDialog();
            return true;
        } else if (menuLayout.getVisibility() == View.VISIBLE && event.getKeyCode() == KeyEvent.KEYCODE_1) {
            showChannelListDialog();
            return true;
        }

        return super.onKeyUp(keyCode, event);
    }

    /**
     * Same insert-or-delete toggle as the row popup's, for any channel passed in. Type 1 marks
     * channel favorites.
     */
    private void toggleFavorite(Channel channel) {
        String messageToShow = "";
        DatabaseHelper helper = new DatabaseHelper(this);
        int packageType = 1;

        if (!helper.isFavorite(channel.id, packageType)) {
            Favorite favorite = new Favorite();
            favorite.itemId = channel.id;
            favorite.title = channel.name;
            favorite.image = channel.logo;
            favorite.itemType = packageType;
            favorite.streamUrl = channel.url;
            helper.insertFavorite(favorite);

            messageToShow = "Channel has been added to the favorites list";

        } else {
            helper.deleteFavorite(channel.id, packageType);
            messageToShow = "Channel has been removed from the favorites list";
        }

        Toast.makeText(PlayerActivity.this, messageToShow, Toast.LENGTH_SHORT).show();
    }

    /**
     * Guide entry holding title, start and end exactly as the server sends them, with no parsing.
     */
    private class EpgItem {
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

        private void bindEpg(int position) {
            EpgItem epg = epgItems.get(position);
            titleView.setText(epg.title);
            startView.setText(epg.start);
            endView.setText(epg.end);
        }
    }

    private class EpgAdapter extends RecyclerView.Adapter<EpgViewHolder> {
        @Override
        public EpgViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(parent.getContext()).
                    inflate(R.layout.epg_list_item, parent, false);
            return new EpgViewHolder(v);
        }

        @Override
        public void onBindViewHolder(EpgViewHolder holder, int position) {
            holder.bindEpg(position);
        }

        @Override
        public int getItemCount() {
            return epgItems.size();
        }
    }

    /**
     * Clears the guide and asks for the channel's programmes in the device time zone, sent as its
     * ID, for example "UTC". The adapter is notified only when the response to the latest request
     * arrives.
     */
    private void loadEpg(int channelId) {
        TimeZone tz = TimeZone.getDefault();
        epgItems.clear();

        JSONObject params = new JSONObject();
        try {
            params.put("mode", "epg");
            params.put("channel_id", channelId);
            params.put("timezone", tz.getID() + "");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Answers are matched by object identity against this field, so only the latest request
        // updates the guide.
        epgRequest = params;

        ApiClient.getInstance().sendRequest(params, new ApiClient.ApiObjectCallback() {
            @Override
            public void onSuccess(JSONObject json) {
                if (params != epgRequest) {
                    return;
                }
                Log.e("EPG", json.toString() + "RES");
                JSONArray epgs = null;

                try {
                    // A response without "all" hides the guide layout when one is set. The list
                    // stays empty, but the adapter is still notified below.
                    epgs = json.getJSONArray("all");
                } catch (JSONException e) {
                    if (epgLayout != null) {
                        epgLayout.setVisibility(View.GONE);
                    }
                    Log.e("EPG Error", e.getMessage() + "");
                }

                for (int i = 0; epgs != null && i < epgs.length(); i++) {
                    EpgItem newItem = new EpgItem();
                    JSONObject epgObject;
                    try {
                        epgObject = epgs.getJSONObject(i);
                        newItem.title = epgObject.getString("title");
                        // getString throws when a key is missing, so an entry lacking title,
                        // description, start or end is logged and left out.
                        epgObject.getString("description");
                        newItem.start = epgObject.getString("start");
                        newItem.end = epgObject.getString("end");
                        epgItems.add(newItem);
                    } catch (JSONException e) {
                        e.printStackTrace();
                        Log.e("EPG Error", e.getMessage() + "");
                    }
                }

                Log.e("EPG List", epgItems.size() + "RES");
                epgAdapter.notifyDataSetChanged();
            }

            @Override
            public void onError(ANError error) {

            }
        });
    }
}
