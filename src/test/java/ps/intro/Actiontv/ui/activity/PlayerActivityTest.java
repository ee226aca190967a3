/*
 * Runs the shared LiveTvTest tests against PlayerActivity, with LibVLC's player and surface helper
 * replaced by shadows. playing() reads the activity's private mediaPlayer field and returns the
 * media URI only while the player is playing and has media. One extra test checks that a Buffering
 * event leaves the media's native reference count where it was.
 */
package ps.intro.Actiontv.ui.activity;

import android.content.Intent;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;
import org.videolan.libvlc.MediaPlayer;
import org.videolan.libvlc.interfaces.IMedia;

import static org.junit.Assert.assertEquals;

/** Live TV on LibVLC. */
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

    @Test
    public void bufferingKeepsNoMediaReference() {
        start(new Intent());
        MediaPlayer player = ReflectionHelpers.getField(activity, "mediaPlayer");
        IMedia media = player.getMedia();
        // The count is read before a full 100% Buffering event is delivered to the player's
        // listener, and it must be unchanged afterwards.
        int references = ReflectionHelpers.getField(media, "mNativeRefCount");
        MediaPlayer.EventListener listener = ReflectionHelpers.getField(player, "mEventListener");
        listener.onEvent(ReflectionHelpers.callConstructor(MediaPlayer.Event.class,
                ClassParameter.from(int.class, MediaPlayer.Event.Buffering), ClassParameter.from(float.class, 100f)));
        assertEquals(references, (int) ReflectionHelpers.getField(media, "mNativeRefCount"));
    }
}
