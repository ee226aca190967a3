/*
 * Reports the current time to a listener, first once at start and then on each minute change.
 * start hands the same Time object to onStart and then onTick, and afterwards registers a receiver
 * for the system's ACTION_TIME_TICK broadcast, which builds a fresh Time for every tick.
 */
package ps.intro.Actiontv;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.text.format.Time;

import androidx.core.content.ContextCompat;

/**
 * Tells its listener the time at start and on every minute, so the screens' clocks stay current.
 */
public class ClockTicker {
    private final Context context;

    public ClockTicker(Context context) {
        this.context = context;
    }

    public void start(final ClockListener listener) {
        Time time = new Time();
        time.setToNow();
        listener.onStart(time);
        listener.onTick(time);
        // Each call to start registers one more receiver, so the listener gets one extra tick per
        // minute for every additional call.
        ContextCompat.registerReceiver(context, new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Time now = new Time();
                now.setToNow();
                listener.onTick(now);
            }
        }, new IntentFilter(Intent.ACTION_TIME_TICK), ContextCompat.RECEIVER_NOT_EXPORTED);
    }

    public interface ClockListener {
        void onStart(Time time);

        void onTick(Time time);
    }
}
