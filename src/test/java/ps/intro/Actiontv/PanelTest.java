/*
 * Shared base for tests that need a running StandInPanel: one is started before each test and
 * stopped after it. Because ApiClient answers through main-looper posts, tests call await to run
 * those posts until their condition holds.
 */
package ps.intro.Actiontv;

import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.function.BooleanSupplier;

import panel.StandInPanel;

import static org.robolectric.Shadows.shadowOf;

/**
 * Base of the job tests: the stand-in panel runs for each test, and await() lets the panel's
 * answers reach the main thread.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class PanelTest {
    protected StandInPanel panel;

    @Before
    public void startPanel() throws Exception {
        panel = StandInPanel.start();
    }

    @After
    public void stopPanel() {
        panel.stop();
    }

    /** Runs the main looper until the condition holds, or fails after ten seconds. */
    protected static void await(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            // Running the queued main-looper tasks is what delivers ApiClient's answers to their
            // callbacks.
            shadowOf(Looper.getMainLooper()).idle();
            // Checked right after the looper is idled, so an answer that was already posted is
            // seen without any sleep.
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for the panel's answer");
            }
            try {
                // The short pause lets the background request thread make progress between rounds.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
