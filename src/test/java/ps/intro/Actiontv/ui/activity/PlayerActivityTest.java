package ps.intro.Actiontv.ui.activity;

import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;
import org.videolan.libvlc.MediaPlayer;

/** Job 17: live TV on LibVLC. */
@Config(shadows = {VlcShadows.Player.class, VlcShadows.SurfaceHelper.class})
public class PlayerActivityTest extends LiveTvTest<PlayerActivity> {
    public PlayerActivityTest() {
        super(PlayerActivity.class);
    }

    @Override
    protected String playing() {
        MediaPlayer player = ReflectionHelpers.getField(activity, "mediaPlayer");
        return player.isPlaying() && player.getMedia() != null ? player.getMedia().getUri().toString() : null;
    }
}
