/*
 * Robolectric tests that drive VodPlayerActivity against the shadowed LibVLC player, checking the
 * values the player shadow records: playing, time, position, aspect and scale. Each test calls
 * open(), which builds the activity with the four extras its callers pass and returns the shadow
 * of the activity's private mediaPlayer. LibVLC events reach the activity through event(), which
 * calls the player's native dispatch method by reflection. close() runs after every test, so a
 * test that destroys the activity part-way must reopen it before it ends.
 */
package ps.intro.Actiontv.ui.activity;

import android.content.Intent;
import android.view.View;
import android.widget.PopupMenu;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;
import org.videolan.libvlc.MediaPlayer;

import java.time.Duration;

import ps.intro.Actiontv.AppHelper;
import ps.intro.Actiontv.PanelTest;
import ps.intro.Actiontv.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The VOD player on LibVLC, opened with the extras its callers pass. */
@Config(shadows = {VlcShadows.Player.class, VlcShadows.SurfaceHelper.class})
public class VodPlayerActivityTest extends PanelTest {
    // Same host and port as StandInPanel's ADDRESS.
    private static final String URL = "http://127.0.0.1:8765/movies/1.mp4";
    private static final String POSTER = "http://127.0.0.1:8765/posters/movie1.jpg";

    private ActivityController<VodPlayerActivity> controller;
    private VodPlayerActivity activity;

    @After
    public void close() {
        // This destroys only the controller that the last open() left; an earlier controller must
        // already be destroyed by the test.
        controller.pause().stop().destroy();
    }

    @Test
    public void playsWithTitleAndPosterAndTheControlsWork() {
        VlcShadows.Player vlc = open(1);
        assertEquals(URL, player().getMedia().getUri().toString());
        assertTrue(vlc.playing);
        assertEquals("Desert Run", ((TextView) activity.findViewById(R.id.txt_title)).getText().toString());
        // This tag holds the Glide request for the poster view, and its model field is what was
        // passed to load.
        Object posterRequest = activity.findViewById(R.id.img_poster).getTag(com.bumptech.glide.R.id.glide_custom_view_target_tag);
        assertEquals(POSTER, ReflectionHelpers.getField(posterRequest, "model"));

        click(R.id.play_pause);
        assertFalse(vlc.playing);
        click(R.id.play_pause);
        assertTrue(vlc.playing);

        // Each skip moves 60 s: 300 000 + 60 000 = 360 000, then 360 000 − 2 × 60 000 = 240 000.
        vlc.time = 300_000;
        click(R.id.forward);
        assertEquals(360_000, vlc.time);
        click(R.id.backward);
        click(R.id.backward);
        assertEquals(240_000, vlc.time);

        pickAspect("Aspect Ratio 16:9");
        assertEquals("16:9", vlc.aspect);
        // LibVLC treats a scale of 0 as automatic, so choosing a ratio must not leave a fixed
        // scale behind.
        assertEquals(0f, vlc.scale, 0f);
        pickAspect("Aspect Ratio 4:3");
        assertEquals("4:3", vlc.aspect);
        pickAspect("Fit Screen");
        assertNull(vlc.aspect);

        View controls = activity.findViewById(R.id.media_controller);
        assertEquals(View.VISIBLE, controls.getVisibility());
        click(R.id.player_surface_view);
        assertEquals(View.GONE, controls.getVisibility());
        click(R.id.player_surface_view);
        assertEquals(View.VISIBLE, controls.getVisibility());
        // Idling 8 s runs the pending hide, so the auto-hide delay must be no longer than that.
        ShadowLooper.idleMainLooper(8, java.util.concurrent.TimeUnit.SECONDS);
        assertEquals(View.GONE, controls.getVisibility());
    }

    @Test
    public void positionIsSavedPerVideoAndTheNextOpenResumesOnce() {
        // Destroying the activity stores the position under "lsp_" plus the video id, which here
        // is "lsp_7".
        open(7).position = 0.4f;
        controller.pause().stop().destroy();
        assertEquals(0.4f, AppHelper.getPreferences(activity).getFloat("lsp_7", -1), 0f);

        VlcShadows.Player vlc = open(7);
        // The saved position is applied on the Playing event, not when the activity opens.
        playingEvent();
        assertEquals(0.4f, vlc.position, 0f);
        vlc.position = 0.6f; // playing on, then paused and playing again
        // A second Playing event must leave 0.6 unchanged: the resume happens once per open.
        playingEvent();
        assertEquals(0.6f, vlc.position, 0f);
        controller.pause().stop().destroy();

        vlc = open(8);
        // Video 8 has no saved entry, so it starts from 0.
        playingEvent();
        assertEquals(0f, vlc.position, 0f);
    }

    @Test
    public void returningAfterStopPlaysOnFromTheSavedPosition() {
        VlcShadows.Player vlc = open(3);
        vlc.position = 0.5f;
        controller.pause().stop();
        assertFalse(vlc.playing);
        // This test sets the rewind by hand, so the 0.5 restored later can only come from the
        // value saved at stop.
        vlc.position = 0f; // stopping rewinds
        controller.restart().resume();
        assertTrue(vlc.playing);
        assertTrue(player().getVLCVout().areViewsAttached());
        playingEvent();
        assertEquals(0.5f, vlc.position, 0f);
    }

    @Test
    public void bufferingHoldsPlaybackButKeepsTheUsersPause() {
        VlcShadows.Player vlc = open(1);
        // Buffering below 100 % holds playback, and 100 % restarts it only if the user had not
        // paused.
        event(MediaPlayer.Event.Buffering, 50f);
        assertFalse(vlc.playing);
        event(MediaPlayer.Event.Buffering, 100f);
        assertTrue(vlc.playing);
        click(R.id.play_pause); // paused, then a seek buffers
        event(MediaPlayer.Event.Buffering, 50f);
        event(MediaPlayer.Event.Buffering, 100f);
        assertFalse(vlc.playing);
    }

    private VlcShadows.Player open(int videoId) {
        controller = Robolectric.buildActivity(VodPlayerActivity.class, new Intent()
                .putExtra("VIDEO_ID", videoId).putExtra("VIDEO_TITLE", "Desert Run")
                .putExtra("VIDEO_POSTER_URL", POSTER).putExtra("VIDEO_URL", URL)).setup();
        activity = controller.get();
        return Shadow.extract(player());
    }

    private MediaPlayer player() {
        // The tests depend on this private field name; renaming it in the activity breaks every
        // test.
        return ReflectionHelpers.getField(activity, "mediaPlayer");
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        await(() -> true);
    }

    private void pickAspect(String title) {
        click(R.id.aspect_ratio);
        // A title that matches no item does nothing here, so only the assertion that follows
        // fails.
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        for (int i = 0; i < menu.getMenu().size(); i++) {
            if (menu.getMenu().getItem(i).getTitle().toString().equals(title)) {
                shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().getItem(i));
            }
        }
    }

    private void playingEvent() {
        event(MediaPlayer.Event.Playing, 0f);
    }

    /** A libVLC event, as its native side hands it to the player (value: buffering percent). */
    private void event(int type, float value) {
        // The argument types must match LibVLC's private method exactly, or the reflective call
        // fails; the value is 0 for Playing.
        ReflectionHelpers.callInstanceMethod(player(), "dispatchEventFromNative",
                ClassParameter.from(int.class, type), ClassParameter.from(long.class, 0L),
                ClassParameter.from(long.class, 0L), ClassParameter.from(float.class, value),
                ClassParameter.from(String.class, null));
        await(() -> true);
    }
}
