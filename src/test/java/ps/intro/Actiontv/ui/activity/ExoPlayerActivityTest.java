/*
 * Runs LiveTvTest's checks against ExoPlayerActivity, reporting as playing the current item's URI
 * when the activity's "player" field is set to play when ready, and null otherwise.
 */
package ps.intro.Actiontv.ui.activity;

import com.google.android.exoplayer2.SimpleExoPlayer;

import org.robolectric.util.ReflectionHelpers;

/** Live TV on ExoPlayer. */
public class ExoPlayerActivityTest extends LiveTvTest<ExoPlayerActivity> {
    public ExoPlayerActivityTest() {
        super(ExoPlayerActivity.class);
    }

    @Override
    protected String playing() {
        SimpleExoPlayer player = ReflectionHelpers.getField(activity, "player");
        return player.getPlayWhenReady() && player.getCurrentMediaItem() != null
                ? player.getCurrentMediaItem().playbackProperties.uri.toString() : null;
    }
}
