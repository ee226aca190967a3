/*
 * Plays one video from an intent URL through libVLC on a SurfaceView, under a control overlay that
 * hides itself 8 seconds after it is shown. onCreate binds the views and builds the player. It
 * then installs the event listener that drives the spinner, seek bar, time labels and play/pause
 * icon, and starts playback. Video sizing runs through updateVideoLayout, which the new-layout
 * callback, frame layout changes and the aspect menu all trigger, using the static aspectMode and
 * the last reported video geometry. onStop saves the position under the video's id and stops
 * playback; onRestart reattaches, and the first Playing event seeks back to it.
 */
package ps.intro.Actiontv.ui.activity;

import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.bumptech.glide.Glide;
import com.github.florent37.shapeofview.shapes.RoundRectView;

import java.util.ArrayList;

import org.videolan.libvlc.LibVLC;
import org.videolan.libvlc.Media;
import org.videolan.libvlc.MediaPlayer;
import org.videolan.libvlc.interfaces.IMedia;
import org.videolan.libvlc.interfaces.IVLCVout;

import ps.intro.Actiontv.AppHelper;
import ps.intro.Actiontv.R;

public class VodPlayerActivity extends AppCompatActivity implements View.OnClickListener, IVLCVout.OnNewVideoLayoutListener {

    /**
     * Static, so the chosen mode is shared by every instance of this activity and kept while the
     * process lives; the menu sets it to 0, 2, 3 or 4.
     */
    private static int aspectMode = 0;
    private ImageView posterImage;
    private SurfaceView surfaceView;
    private FrameLayout playerFrame;
    private ProgressBar progressBar;
    private RoundRectView controller;
    private TextView titleText;
    private ImageView playPauseIcon;
    private FrameLayout playPauseButton;
    private FrameLayout backwardButton;
    private FrameLayout forwardButton;
    private FrameLayout aspectRatioButton;
    private SeekBar seekBar;
    private TextView progressText;
    private TextView durationText;
    private PopupMenu aspectMenu;
    private LibVLC libVlc;
    private MediaPlayer mediaPlayer;
    /**
     * Runs hideControlsTask 8 seconds after the controls are shown; toggleControls removes the
     * pending post before posting again, so each showing restarts the countdown.
     */
    private Handler hideControlsHandler;
    private Runnable hideControlsTask;
    /**
     * Cleared on the first Playing event, so later Playing events (after a pause or buffering) do
     * not jump back to the saved spot. Set again when the player restarts after a stop.
     */
    private boolean resumePending = true;
    /**
     * Set when a Buffering event paused the player, so only that pause, not the user's, ends with
     * play() at 100 %.
     */
    private boolean heldForBuffering;

    private View.OnLayoutChangeListener layoutChangeListener;
    /**
     * Buffer size, visible size and sample aspect ratio from the last onNewVideoLayout call; they
     * stay zero until then, which updateVideoLayout treats as unknown geometry.
     */
    private int videoHeight = 0;
    private int videoWidth = 0;
    private int visibleHeight = 0;
    private int visibleWidth = 0;
    private int sarNum = 0;
    private int sarDen = 0;
    private FrameLayout doubleClickBackwardView;
    private FrameLayout doubleClickForwardView;
    /**
     * Shared by both double-tap zones: a first tap sets it, and either the second tap or
     * doubleClickResetTask 200 ms later clears it.
     */
    private boolean doubleClickArmed;
    private Handler doubleClickResetHandler;
    private Runnable doubleClickResetTask;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        AppHelper.initialize(getBaseContext());
        setContentView(R.layout.activity_vod_player);

        // Order matters: bindViews creates the buttons and handlers the later steps use, the
        // aspect menu anchors to aspectRatioButton, and setupPlayerEvents needs the player that
        // initLibVlc builds.
        bindViews();
        setupAspectMenu();
        initLibVlc();
        setupPlayerEvents();
        playUrl(getIntent().getStringExtra("VIDEO_URL"));

        // Controls start visible and hide after 8 seconds unless toggleControls restarts the
        // timer.
        hideControlsHandler.postDelayed(hideControlsTask, 8000);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // releasePlayer returns early if libVlc was never built.
        releasePlayer();
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {

        // Center or Enter only opens hidden controls; while they are shown the key falls through
        // to super, so the focused button handles it.
        if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER) {
            if (controller.getVisibility() == View.GONE) {
                toggleControls();
                return true;
            }
        } else if (keyCode == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE) {
            // Play/pause works whether or not the controls are shown.
            playPauseButton.performClick();
            return true;
        } else if (keyCode == KeyEvent.KEYCODE_MEDIA_FAST_FORWARD ||
                keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
            // Right and Left seek 60 seconds only while the controls are hidden; when the controls
            // are shown these keys go to super for focus movement.
            if (controller.getVisibility() == View.GONE) {
                forwardButton.performClick();
                return true;
            }
        } else if (keyCode == KeyEvent.KEYCODE_MEDIA_REWIND ||
                keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
            if (controller.getVisibility() == View.GONE) {
                backwardButton.performClick();
                return true;
            }
        }

        return super.onKeyUp(keyCode, event);
    }

    @Override
    protected void onStop() {
        super.onStop();
        try {
            // Saves libVLC's position, a fraction of the length from 0 to 1, under lsp_ plus
            // VIDEO_ID (0 if the extra is absent); the Playing handler reads the same key back.
            AppHelper.getPreferences(VodPlayerActivity.this).edit().
                    putFloat("lsp_" + getIntent().getIntExtra("VIDEO_ID", 0), mediaPlayer.getPosition()).
                    apply();
            // Stops playback and detaches the views so nothing renders or fires events while
            // stopped; any exception from saving or stopping is swallowed, so onStop still
            // completes.
            stopPlayback();
        } catch (Exception ignored) { }
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Back from a stop: the listener and views come back and playback resumes from the
        // position onStop saved.
        resumePending = true;
        setupPlayerEvents();
        mediaPlayer.play();
    }

    private void bindViews() {
        playerFrame = findViewById(R.id.player_surface_view_frame);
        surfaceView = findViewById(R.id.player_surface_view);
        progressBar = findViewById(R.id.progress_bar);
        controller = findViewById(R.id.media_controller);
        posterImage = findViewById(R.id.img_poster);
        titleText = findViewById(R.id.txt_title);
        backwardButton = findViewById(R.id.backward);
        playPauseButton = findViewById(R.id.play_pause);
        forwardButton = findViewById(R.id.forward);
        aspectRatioButton = findViewById(R.id.aspect_ratio);

        playPauseIcon = findViewById(R.id.img_play_pause);
        seekBar = findViewById(R.id.video_seek_bar);
        durationText = findViewById(R.id.txt_video_duration);
        progressText = findViewById(R.id.txt_video_progress);

        // One listener serves every click; onClick dispatches on the view id.
        surfaceView.setOnClickListener(this);
        backwardButton.setOnClickListener(this);
        playPauseButton.setOnClickListener(this);
        forwardButton.setOnClickListener(this);
        aspectRatioButton.setOnClickListener(this);

        titleText.setText(getIntent().getStringExtra("VIDEO_TITLE"));
        Glide.with(this).
                load(getIntent().getStringExtra("VIDEO_POSTER_URL"))
                .into(posterImage);

        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) { }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) { }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Progress is in milliseconds because the Playing handler sets the max to the
                // length in ms, so the released value goes straight to setTime.
                mediaPlayer.setTime(seekBar.getProgress());
            }
        });

        hideControlsHandler = new Handler(getMainLooper());
        hideControlsTask = new Runnable() {
            @Override
            public void run() {
                controller.setVisibility(View.GONE);
            }
        };
        doubleClickBackwardView = findViewById(R.id.double_click_backward);
        doubleClickBackwardView.setOnClickListener(this);
        doubleClickForwardView = findViewById(R.id.double_click_forward);
        doubleClickForwardView.setOnClickListener(this);
        doubleClickResetHandler = new Handler(getMainLooper());
        doubleClickResetTask = new Runnable() {
            @Override
            public void run() {
                doubleClickArmed = false;
            }
        };
    }

    private void setupAspectMenu() {
        aspectMenu = new PopupMenu(this, aspectRatioButton);
        aspectMenu.getMenu().add(0, 0, 0, "Fit Screen");
        aspectMenu.getMenu().add(0, 1, 1, "Fill Screen");
        aspectMenu.getMenu().add(0, 2, 2, "Aspect Ratio 16:9");
        aspectMenu.getMenu().add(0, 3, 3, "Aspect Ratio 4:3");

        aspectMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                // Maps menu id to mode: Fit (0) gives 0, Fill (1) gives 2, 16:9 (2) gives 3 and
                // 4:3 (3) gives 4; updateVideoLayout applies the new mode at once.
                int id = item.getItemId();
                if (id == 0) {
                    aspectMode = 0;
                } else if (id == 1) {
                    aspectMode = 2;
                } else if (id == 2) {
                    aspectMode = 3;
                } else if (id == 3) {
                    aspectMode = 4;
                }
                updateVideoLayout();
                return true;
            }
        });
    }

    private void initLibVlc() {
        ArrayList<String> options = new ArrayList<>();
        // -vvv turns on verbose libVLC logging, and --vout selects the Android display output.
        options.add("-vvv");
        options.add("--vout=android-display");

        libVlc = new LibVLC(this, options);
        // Both user agent arguments come from the same SP_USER_AGENT preference.
        libVlc.setUserAgent(
                AppHelper.getPreferences(VodPlayerActivity.this).getString("SP_USER_AGENT", ""),
                AppHelper.getPreferences(VodPlayerActivity.this).getString("SP_USER_AGENT", "")
        );
        mediaPlayer = new MediaPlayer(libVlc);
    }

    private void playUrl(String url) {
        // Any exception while building or starting the media shows a toast and hides the spinner
        // instead of ending the activity.
        try {
            Media media = new Media(libVlc, Uri.parse(url));
            mediaPlayer.setMedia(media);
            // Hardware decoding is enabled but not forced.
            media.setHWDecoderEnabled(true, false);
            // Releases this local reference once the media has been handed to the player.
            media.release();
            mediaPlayer.play();
        } catch (Exception e) {
            Toast.makeText(this, "Failed to play media", Toast.LENGTH_SHORT).show();
            progressBar.setVisibility(View.GONE);
        }
    }

    private void releasePlayer() {
        // libVlc stays null until initLibVlc has run; after that, the player is released before
        // the library.
        if (libVlc == null)
            return;
        mediaPlayer.release();
        libVlc.release();
    }

    private void attachVideoView(SurfaceView surfaceView) {
        IVLCVout vout = mediaPlayer.getVLCVout();
        // Detaches any views left from an earlier attach so that setVideoView can bind the surface
        // again.
        if (vout.areViewsAttached())
            vout.detachViews();

        vout.setVideoView(surfaceView);
        // Registers this activity for onNewVideoLayout callbacks.
        vout.attachViews(this);
        if(layoutChangeListener == null) {
            // Built once and kept in the field, so later attaches reuse the same listener object.
            layoutChangeListener = new View.OnLayoutChangeListener() {
                private Handler mainHandler = new Handler(getMainLooper());
                private final Runnable applyLayoutRunnable = new Runnable() {
                    @Override
                    public void run() {
                        updateVideoLayout();
                    }
                };

                @Override
                public void onLayoutChange(View v, int left, int top, int right, int bottom,
                                           int oldLeft, int oldTop, int oldRight, int oldBottom) {
                    // Reacts only when the bounds really change; removing before posting merges
                    // several changes into one updateVideoLayout run on the main thread, after the
                    // current layout pass.
                    if (left != oldLeft || top != oldTop || right != oldRight || bottom != oldBottom) {
                        mainHandler.removeCallbacks(applyLayoutRunnable);
                        mainHandler.post(applyLayoutRunnable);
                    }
                }
            };
        }
        playerFrame.addOnLayoutChangeListener(layoutChangeListener);
    }

    final void setVoutWindowSize(int width, int height)
    {
        // Called by SurfaceSizeTask with the surface's measured size; a scale of 0 makes libVLC
        // fit the video to that window.
        mediaPlayer.getVLCVout().setWindowSize(width, height);
        mediaPlayer.setScale(0);
    }

    private void watchSurfaceSize(View surfaceView) {
        // A one-shot listener: on the first pre-draw, when the surface has a measured size, it
        // removes itself and sends that size to setVoutWindowSize.
        SurfaceSizeListener preDrawListener = new SurfaceSizeListener(this, surfaceView);
        ViewTreeObserver observer = surfaceView.getViewTreeObserver();
        observer.addOnPreDrawListener(preDrawListener);
    }

    private void toggleControls() {
        if (controller.getVisibility() == View.VISIBLE) {
            controller.setVisibility(View.GONE);
        } else {
            // Focus moves to play/pause so D-pad users land on the controls, and the pending hide
            // is replaced so the controls stay up for 8 seconds from now.
            playPauseButton.requestFocus();
            controller.setVisibility(View.VISIBLE);
            hideControlsHandler.removeCallbacks(hideControlsTask);
            hideControlsHandler.postDelayed(hideControlsTask, 8000);
        }
    }

    private void setupPlayerEvents() {
        mediaPlayer.setEventListener(new MediaPlayer.EventListener() {
            @Override
            public void onEvent(MediaPlayer.Event event) {
                switch(event.type) {
                    case MediaPlayer.Event.Paused:
                    case MediaPlayer.Event.Stopped:
                    case MediaPlayer.Event.EncounteredError:
                        playPauseIcon.setImageResource(R.drawable.ic_baseline_play_arrow_24);
                        break;

                    case MediaPlayer.Event.TimeChanged:
                        // getTime is in ms, which matches the seek bar max set on Playing.
                        seekBar.setProgress((int) mediaPlayer.getTime());

                        long currentTime = mediaPlayer.getTime();
                        // Labels use H:M:S without zero padding, and the current time reads 0:0:0
                        // up to one second. Example: 3,725,000 ms gives 3725 s, which is 62 min
                        // and 5 s, then 1 h and 2 min, so the label reads 1:2:5.
                        String currentProgressText = "0:0:0";
                        if (currentTime > 1000) {
                            long totalSeconds = currentTime / 1000;
                            if (totalSeconds > 59) {
                                long minutes = totalSeconds / 60;
                                long seconds = totalSeconds - minutes * 60;
                                if (minutes > 59) {
                                    long hours = minutes / 60;
                                    minutes = minutes - hours * 60;
                                    currentProgressText = hours + ":" + minutes + ":" + seconds;
                                } else {
                                    currentProgressText = "0:" + minutes + ":" + seconds;
                                }
                            } else {
                                currentProgressText = "0:0:" + totalSeconds;
                            }
                        }

                        // The duration uses the same format at any length: 125,000 ms gives 125 s,
                        // 2 min and 0 h, then 125 - 120 = 5 s, so it reads 0:2:5.
                        long totalSeconds = mediaPlayer.getLength() / 1000;
                        long minutes = totalSeconds / 60;
                        long hours = minutes / 60;
                        minutes = minutes - hours * 60;
                        long seconds = totalSeconds - minutes * 60 - hours * 3600;
                        String duration = hours + ":" + minutes + ":" + seconds;

                        durationText.setText(duration);
                        progressText.setText(currentProgressText);
                        break;

                    case MediaPlayer.Event.Buffering:
                        // Playback is held paused while buffering is below 100 % and resumed with
                        // play() once it reaches 100, unless the user had paused it.
                        if (mediaPlayer.isPlaying() && event.getBuffering() < 100.0) {
                            mediaPlayer.pause();
                            heldForBuffering = true;
                        }
                        if (event.getBuffering() >= 100.0) {
                            progressBar.setVisibility(View.GONE);
                            if (heldForBuffering)
                                mediaPlayer.play();
                            heldForBuffering = false;
                        } else {
                            progressBar.setVisibility(View.VISIBLE);
                        }
                        break;

                    case MediaPlayer.Event.Playing:
                        progressBar.setVisibility(View.GONE);
                        playPauseIcon.setImageResource(R.drawable.ic_baseline_pause_24);
                        // The length is read here, once playback has started, and sets the seek
                        // bar range in ms.
                        seekBar.setMax((int) (mediaPlayer.getLength()));

                        // Resume from the last saved position once per start
                        if (resumePending) {
                            resumePending = false;
                            // Restores the fraction that onStop saved; with nothing saved it seeks
                            // to 0, the start.
                            mediaPlayer.setPosition(
                                    AppHelper.getPreferences(VodPlayerActivity.this).getFloat(
                                            "lsp_" + getIntent().getIntExtra("VIDEO_ID", 0),
                                            0f
                                    )
                            );
                        }
                        break;

                    default:
                        break;
                }
            }
        });

        // Attaching here means onRestart also binds the surface again after stopPlayback detached
        // it.
        attachVideoView(surfaceView);
        watchSurfaceSize(surfaceView);
    }

    private void stopPlayback() {
        mediaPlayer.stop();
        mediaPlayer.getVLCVout().detachViews();
        // With the listener cleared, no events update views while stopped; onRestart installs a
        // new one through setupPlayerEvents.
        mediaPlayer.setEventListener(null);
    }

    /**
     * Called only by updateVideoLayout while the video size is unknown; it sizes the picture
     * through libVLC's scale and aspect ratio instead of the surface's layout params.
     */
    private void applyAspectRatio(int layoutWidth, int layoutHeight) {
        if (aspectMode == 0) {
            mediaPlayer.setAspectRatio(null);
            mediaPlayer.setScale(0);
        } else if (aspectMode == 1 || aspectMode == 2) {
            IMedia.VideoTrack track = mediaPlayer.getCurrentVideoTrack();
            if (track == null)
                return;
            // Orientations 5 and 6 are rotated by 90 degrees, so width and height swap
            boolean videoSwap = track.orientation == 5 ||
                    track.orientation == 6;
            if (aspectMode == 1) {
                int videoWidth = videoSwap ? track.height : track.width;
                int videoHeight = videoSwap ? track.width : track.height;
                if (track.sarNum != track.sarDen)
                    videoWidth = videoWidth * track.sarNum / track.sarDen;

                // Taking the larger scale makes the picture cover the layout and crops the other
                // axis. Example: a 1920x1080 layout and a 1440x1080 track with sample ratio 4:3
                // give width 1920, both scales 1, so the scale is 1.
                float scaleX = (float) layoutWidth / videoWidth;
                float scaleY = (float) layoutHeight / videoHeight;
                float scale = scaleX >= scaleY ? scaleX : scaleY;
                mediaPlayer.setScale(scale);
                mediaPlayer.setAspectRatio(null);
            } else {
                mediaPlayer.setScale(0);
                // Forces the layout's own ratio onto the picture, swapped for rotated video, so it
                // stretches to fill.
                mediaPlayer.setAspectRatio(!videoSwap ? "" + layoutWidth + ":" + layoutHeight
                        : "" + layoutHeight + ":" + layoutWidth);
            }
        } else if (aspectMode == 3) {
            mediaPlayer.setAspectRatio("16:9");
            mediaPlayer.setScale(0);
        } else if (aspectMode == 4) {
            mediaPlayer.setAspectRatio("4:3");
            mediaPlayer.setScale(0);
        } else if (aspectMode == 5) {
            mediaPlayer.setAspectRatio(null);
            mediaPlayer.setScale(1);
        }
    }

    private void updateVideoLayout() {
        // Uses the whole decor view, so sizes follow the window, not the player frame.
        int currentWindowWidth = getWindow().getDecorView().getWidth();
        int currentWindowHeight = getWindow().getDecorView().getHeight();
        // A zero width or height means the window has no size yet; the method then changes nothing
        // and waits for a later call.
        if ((currentWindowWidth * currentWindowHeight == 0)) {
            Log.e("video_surface_update", "Invalid surface size");
            return;
        }


        mediaPlayer.getVLCVout().setWindowSize(currentWindowWidth, currentWindowHeight);

        ViewGroup.LayoutParams layoutParams = surfaceView.getLayoutParams();

        // Until onNewVideoLayout reports a size, the surface and frame fill their parent and
        // libVLC does the scaling.
        if (videoWidth * videoHeight == 0) {
            layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
            layoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
            surfaceView.setLayoutParams(layoutParams);

            ViewGroup.LayoutParams parent = playerFrame.getLayoutParams();
            parent.width = ViewGroup.LayoutParams.MATCH_PARENT;
            parent.height = ViewGroup.LayoutParams.MATCH_PARENT;
            playerFrame.setLayoutParams(parent);

            applyAspectRatio(currentWindowWidth, currentWindowHeight);
            return;
        }

        // The surface is still at match-parent from the branch above, so any ratio or scale that
        // applyAspectRatio set is cleared; from here on, the size comes from layout params.
        if (layoutParams.width == layoutParams.height &&
                layoutParams.width == ViewGroup.LayoutParams.MATCH_PARENT) {
            mediaPlayer.setAspectRatio(null);
            mediaPlayer.setScale(0);
        }

        double currentDisplayWidth = currentWindowWidth;
        double currentDisplayHeight = currentWindowHeight;
        boolean isPortrait = getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
        // When the window's shape disagrees with the configured orientation, width and height are
        // swapped to follow the orientation.
        if ((currentWindowWidth > currentWindowHeight && isPortrait) || (currentWindowWidth < currentWindowHeight && !isPortrait)) {
            double previousWidth = currentDisplayWidth;
            currentDisplayWidth = currentDisplayHeight;
            currentDisplayHeight = previousWidth;
        }

        // Visible width corrected by the sample aspect ratio
        double visibleDisplayWidth;
        double videoAspectRatio;
        // Equal numerator and denominator mean square pixels. Example: visible 720x576 with sample
        // ratio 16:15 gives a display width of 768 and a ratio of 768/576 = 1.333.
        if (sarDen == sarNum) {
            visibleDisplayWidth = visibleWidth;
            videoAspectRatio = visibleWidth / (double) visibleHeight;
        } else {
            visibleDisplayWidth = visibleWidth * (double) sarNum / sarDen;
            videoAspectRatio = visibleDisplayWidth / visibleHeight;
        }

        double displayAspectRatio = currentDisplayWidth / currentDisplayHeight;

        // Mode 2 has no case here, so the display size stays the full window and the picture
        // stretches to it.
        switch (aspectMode) {
            case 0:
                // Fit keeps the whole picture by shrinking one side. Example: a 1920x1080 display
                // (1.78) with a 1.33 video keeps height 1080 and sets width to 1080 x 1.33 = 1440.
                if (displayAspectRatio < videoAspectRatio) {
                    currentDisplayHeight = currentDisplayWidth / videoAspectRatio;
                } else {
                    currentDisplayWidth = currentDisplayHeight * videoAspectRatio;
                }
                break;

            case 1:
                // The opposite test enlarges one side, so the picture covers the display and the
                // surface overflows it.
                if (displayAspectRatio >= videoAspectRatio) {
                    currentDisplayHeight = currentDisplayWidth / videoAspectRatio;
                } else {
                    currentDisplayWidth = currentDisplayHeight * videoAspectRatio;
                }
                break;

            case 3:
                // Fixed ratios ignore the video's own ratio and fit 16:9 or 4:3 inside the display
                // the same way mode 0 does.
                videoAspectRatio = 16 / 9.0;
                if (displayAspectRatio < videoAspectRatio) {
                    currentDisplayHeight = currentDisplayWidth / videoAspectRatio;
                } else {
                    currentDisplayWidth = currentDisplayHeight * videoAspectRatio;
                }
                break;

            case 4:
                videoAspectRatio = 4 / 3.0;
                if (displayAspectRatio < videoAspectRatio) {
                    currentDisplayHeight = currentDisplayWidth / videoAspectRatio;
                } else {
                    currentDisplayWidth = currentDisplayHeight * videoAspectRatio;
                }
                break;

            case 5:
                currentDisplayWidth = visibleDisplayWidth;
                currentDisplayHeight = visibleHeight;
                break;
        }

        // Scales from the visible size up to the buffer size so the hidden padding falls outside
        // the target area. Example: buffer height 1088, visible height 1080 and a target of 1080
        // give ceil(1080 x 1088 / 1080) = 1088.
        layoutParams.width = (int) Math.ceil(currentDisplayWidth * videoWidth / visibleWidth);
        layoutParams.height = (int) Math.ceil(currentDisplayHeight * videoHeight / visibleHeight);
        surfaceView.setLayoutParams(layoutParams);
        surfaceView.invalidate();
    }

    @Override
    public void onNewVideoLayout(IVLCVout vlcVout, int width, int height,
                                 int visibleWidth, int visibleHeight, int sarNum, int sarDen) {
        // Keeps the geometry libVLC reported, so later updates from layout changes or the aspect
        // menu can reuse it.
        this.videoWidth = width;
        this.videoHeight = height;
        this.visibleWidth = visibleWidth;
        this.visibleHeight = visibleHeight;
        this.sarNum = sarNum;
        this.sarDen = sarDen;
        updateVideoLayout();
    }


    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.play_pause:
                if (mediaPlayer.isPlaying()) {
                    mediaPlayer.pause();
                } else {
                    mediaPlayer.play();
                }
                break;

            case R.id.backward:
                // Seeks 60 seconds back by time in ms; forward adds the same amount.
                mediaPlayer.setTime(mediaPlayer.getTime() - 60 * 1000);
                break;

            case R.id.forward:
                mediaPlayer.setTime(mediaPlayer.getTime() + 60 * 1000);
                break;

            case R.id.aspect_ratio:
                aspectMenu.show();
                break;

            case R.id.player_surface_view:
                toggleControls();
                break;
            case R.id.double_click_backward:
                handleBackwardDoubleClick();
                break;
            case R.id.double_click_forward:
                handleForwardDoubleClick();
                break;
        }
    }

    // A second tap within 200 ms seeks backward; the first one only arms the gesture
    private void handleBackwardDoubleClick() {
        if (!doubleClickArmed) {
            doubleClickArmed = true;
            doubleClickResetHandler.postDelayed(doubleClickResetTask, 200);
        } else {
            doubleClickArmed = false;
            // Toggles the controls through the surface's click handling, fades this zone's overlay
            // from opaque to clear over 1.5 s, then seeks back.
            surfaceView.performClick();
            doubleClickBackwardView.setAlpha(1.0f);
            doubleClickBackwardView.animate().alpha(0.0f).setDuration(1500).start();
            backwardButton.performClick();
        }
    }

    // A second tap within 200 ms seeks forward; the first one only arms the gesture
    private void handleForwardDoubleClick() {
        if (!doubleClickArmed) {
            doubleClickArmed = true;
            doubleClickResetHandler.postDelayed(doubleClickResetTask, 200);
        } else {
            // Same steps as the backward gesture: toggle the controls, flash the overlay, then
            // seek 60 seconds forward.
            surfaceView.performClick();
            doubleClickArmed = false;
            doubleClickForwardView.setAlpha(1.0f);
            doubleClickForwardView.animate().alpha(0.0f).setDuration(1500).start();
            forwardButton.performClick();
        }
    }
}
