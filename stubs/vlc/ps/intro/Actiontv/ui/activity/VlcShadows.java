/*
 * Getters return only what setters last stored: time and position stay 0 until set and never
 * advance during playback, unlike LibVLC.
 */
package ps.intro.Actiontv.ui.activity;

import android.graphics.SurfaceTexture;
import android.view.Surface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers.ClassParameter;
import org.videolan.libvlc.MediaPlayer;

/**
 * Stand-in for LibVLC's native player and video output, which can't run here (no Android ABI, no
 * Surface under Robolectric). LibVLC's natives are no-ops under Robolectric. These shadows keep the
 * state the native player would report back (playing, time, position, scale, aspect), and give the
 * video view a Surface.
 */
public class VlcShadows {

    @Implements(value = MediaPlayer.class, isInAndroidSdk = false)
    public static class Player {
        public boolean playing;
        public long time;
        public float position;
        public float scale;
        public String aspect;

        @Implementation protected void nativePlay() { playing = true; }
        @Implementation protected void nativeStop() { playing = false; }
        @Implementation protected void pause() { playing = false; }
        @Implementation protected boolean isPlaying() { return playing; }
        @Implementation protected long getTime() { return time; }
        @Implementation protected long nativeSetTime(long t, boolean fast) { return time = t; }
        @Implementation protected float getPosition() { return position; }
        @Implementation protected void nativeSetPosition(float p, boolean fast) { position = p; }
        @Implementation protected void nativeSetScale(float s) { scale = s; }
        @Implementation protected void nativeSetAspectRatio(String a) { aspect = a; }
    }

    @Implements(className = "org.videolan.libvlc.AWindow$SurfaceHelper", isInAndroidSdk = false)
    public static class SurfaceHelper {
        @RealObject Object helper;

        /** Robolectric's SurfaceView holder has no Surface: hand libVLC a valid one. */
        @Implementation
        protected void setSurface(Surface surface) {
            // The given surface is ignored and a fresh texture-backed one reaches the real method.
            Shadow.directlyOn(helper, "org.videolan.libvlc.AWindow$SurfaceHelper", "setSurface",
                    ClassParameter.from(Surface.class, new Surface(new SurfaceTexture(0))));
        }
    }
}
