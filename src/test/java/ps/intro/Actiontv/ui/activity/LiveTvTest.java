/*
 * Holds the live TV tests shared by two player activities. A subclass passes in the activity class
 * and implements playing(), which reports the URL its player was told to play. Before each test,
 * login credentials are committed to preferences. start builds the activity and waits until the
 * channel list has rows and playing() returns a URL. The test then taps rows, sends keys and reads
 * views, and close tears down any controller still held. Expected names, ids and URLs come from
 * the panel data file, with the {user} and {pass} placeholders replaced by the stored credentials.
 */
package ps.intro.Actiontv.ui.activity;

import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import ps.intro.Actiontv.AppHelper;
import ps.intro.Actiontv.PanelTest;
import ps.intro.Actiontv.R;
import ps.intro.Actiontv.database.DatabaseHelper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Jobs 17 and 18: live TV, the same rules on LibVLC (PlayerActivity) and ExoPlayer
 * (ExoPlayerActivity). A subclass names the activity and reads what its player was told to play.
 */
public abstract class LiveTvTest<A extends AppCompatActivity> extends PanelTest {
    /**
     * type is the class every build uses. controller and activity are replaced by each start, by
     * direct builds and by recreate, and close reads controller at the end.
     */
    private final Class<A> type;
    protected ActivityController<A> controller;
    protected A activity;

    protected LiveTvTest(Class<A> type) {
        this.type = type;
    }

    /** The URL the player holds, when it was told to play; null otherwise. */
    protected abstract String playing();

    /**
     * commit writes synchronously, so the credentials are in place before any activity reads them;
     * user7 and pw7 reappear in every expected URL through url().
     */
    @Before
    public void credentials() {
        prefs().putString("SP_VAR_ACTIVATION_USERNAME", "user7").putString("SP_VAR_ACTIVATION_PASSWORD", "pw7")
                .putString("SP_VAR_ACTIVATION_CODE", "1234567890").putString("SP_VAR_SUBSCRIPTION_EXPIRE_DATE", "2030-01-31")
                .commit();
    }

    /**
     * The null check covers tests that destroy the activity themselves and clear controller, so
     * teardown is never run twice.
     */
    @After
    public void close() {
        if (controller != null) {
            controller.pause().stop().destroy();
        }
    }

    @Test
    public void startPlaysSavedChannelWithInfoBarAndEpgThenTapsPlayAndToggleMenu() throws Exception {
        start(new Intent());
        // Package position 1 (the first after Favorites) loads, its channel 0 plays, with the
        // credentials in its URL.
        List<String> channels = rows(R.id.rv_channels);
        // Index 1 is the first package after Favorites, and the channels shown must be exactly
        // that package's channels in the panel data.
        assertEquals(channelsOf(rows(R.id.rv_categories).get(1)), channels);
        String first = channels.get(0);
        assertEquals(url(first), playing());
        // The info bar number is the channel's list position plus one, padded to four digits: the
        // first row shows 0001 and the second shows 0002.
        assertEquals("0001", text(R.id.txt_info_bar_channel_num));
        assertEquals(first, text(R.id.txt_info_bar_channel_name));
        RecyclerView epg = activity.findViewById(R.id.rv_epg);
        await(() -> epg.getAdapter().getItemCount() > 0);
        // The newest request the panel logged must be the guide request, with the id of the
        // channel now playing.
        JSONObject asked = panel.requests().get(panel.requests().size() - 1);
        assertEquals("epg", asked.getString("mode"));
        assertEquals(id(first), asked.getInt("channel_id"));

        tap(R.id.rv_categories, "Documentary");
        assertEquals(Collections.singletonList("Nature"), rows(R.id.rv_channels));
        // The selected package row is highlighted with the background colour checked below.
        View documentary = row(activity.findViewById(R.id.rv_categories), R.id.txt_category_name, "Documentary");
        assertEquals(Color.parseColor("#B2F44336"), ((ColorDrawable) documentary.getBackground()).getColor());
        // The first tap on a channel plays it and shows the player menu. Tapping the playing
        // channel again only hides the menu and keeps the same URL.
        tap(R.id.rv_channels, "Nature");
        assertEquals(url("Nature"), playing());
        assertEquals("Nature", text(R.id.txt_info_bar_channel_name));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.player_menu).getVisibility());
        tap(R.id.rv_channels, "Nature");
        assertEquals(View.GONE, activity.findViewById(R.id.player_menu).getVisibility());
        assertEquals(url("Nature"), playing());
    }

    @Test
    public void lockedPackagesAreLeftOutAndFavoritesComeFirst() {
        // With package id 2 locked, Sports drops out while Favorites stays first.
        prefs().putStringSet("SP_VAR_LOCKED_PACKAGES_SET", Collections.singleton("2")).commit();
        start(new Intent());
        assertEquals(Arrays.asList("Favorites", "News", "Documentary"), rows(R.id.rv_categories));
    }

    @Test
    public void upAndDownChangeChannelAndStopAtBothEnds() {
        start(new Intent().putExtra("CATEGORY_ID", 1));
        activity.findViewById(R.id.player_surface_view).performClick();
        assertEquals(url("News One"), playing());
        // Down on the first channel is not handled and playback is unchanged. Up moves to the next
        // row, which updates the number to 0002 and shows the info bar. Up on the last row is
        // refused in the same way.
        assertFalse(key(KeyEvent.KEYCODE_DPAD_DOWN));
        assertEquals(url("News One"), playing());
        assertTrue(key(KeyEvent.KEYCODE_DPAD_UP));
        assertEquals(url("World News"), playing());
        assertEquals("0002", text(R.id.txt_info_bar_channel_num));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.info_bar).getVisibility());
        assertFalse(key(KeyEvent.KEYCODE_DPAD_UP));
        assertEquals(url("World News"), playing());
        assertTrue(key(KeyEvent.KEYCODE_DPAD_DOWN));
        assertEquals(url("News One"), playing());
    }

    @Test
    public void quickChannelChangesShowOnlyTheLastChannelsGuide() throws Exception {
        start(new Intent().putExtra("CATEGORY_ID", 1));
        activity.findViewById(R.id.player_surface_view).performClick();
        RecyclerView epg = activity.findViewById(R.id.rv_epg);
        // The first step waits for News One's guide, which has two programmes.
        await(() -> epg.getAdapter().getItemCount() == 2);
        // World News (one programme) then back to News One (two), both answers still on their way
        for (int code : new int[] {KeyEvent.KEYCODE_DPAD_UP, KeyEvent.KEYCODE_DPAD_DOWN}) {
            activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
        }
        Thread.sleep(500);
        await(() -> true);
        assertEquals(url("News One"), playing());
        assertEquals(2, epg.getAdapter().getItemCount());
    }

    @Test
    public void favoriteToggleAndFavoritesPlayTheChannelUrl() {
        start(new Intent().putExtra("CATEGORY_ID", 2));
        key(KeyEvent.KEYCODE_PROG_YELLOW); // the first row, Sport Plus
        assertEquals("Channel has been added to the favorites list", ShadowToast.getTextOfLatestToast());
        favoriteByLongPress("Football HD");
        // The second argument, 1, is the same favorites type that getFavorites(1) reads in another
        // test.
        assertTrue(new DatabaseHelper(activity).isFavorite(202, 1));

        tap(R.id.rv_categories, "Favorites");
        // Favorites are listed in the order they were added.
        assertEquals(Arrays.asList("Sport Plus", "Football HD"), rows(R.id.rv_channels));
        tap(R.id.rv_channels, "Football HD");
        assertEquals(url("Football HD"), playing());

        // The same popup item toggles: on a channel that is already a favorite it removes it. The
        // favorites button then reloads the list, which shrinks to one row.
        favoriteByLongPress("Football HD");
        assertEquals("Channel has been removed from the favorites list", ShadowToast.getTextOfLatestToast());
        activity.findViewById(R.id.btn_favorite_channels).performClick();
        await(() -> rows(R.id.rv_channels).size() == 1);
        assertEquals(Collections.singletonList("Sport Plus"), rows(R.id.rv_channels));
    }

    @Test
    public void favoritesButtonThenAFavoriteAtThePlayingIndexPlaysIt() {
        start(new Intent().putExtra("CATEGORY_ID", 2));
        // Sport Plus plays at index 0, and the favorites list also shows Football HD at index 0.
        // Tapping it must still start playback, not just toggle the menu as a tap on the playing
        // row would.
        favoriteByLongPress("Football HD");
        activity.findViewById(R.id.btn_favorite_channels).performClick();
        await(() -> rows(R.id.rv_channels).equals(Collections.singletonList("Football HD")));
        tap(R.id.rv_channels, "Football HD");
        assertEquals(url("Football HD"), playing());
    }

    @Test
    public void yellowWithAnEmptyChannelListDoesNothing() {
        // Favorites is empty on a fresh start, so neither the yellow key nor the yellow button may
        // add anything.
        start(new Intent());
        tap(R.id.rv_categories, "Favorites");
        key(KeyEvent.KEYCODE_PROG_YELLOW);
        activity.findViewById(R.id.oval_yellow_action).performClick();
        assertTrue(new DatabaseHelper(activity).getFavorites(1).isEmpty());
    }

    @Test
    public void greenShowsAccountAndBluePicksASearchedChannel() {
        start(new Intent());
        activity.findViewById(R.id.oval_green_action).performClick();
        await(() -> latestDialog() != null);
        // The account dialog must contain the activation code, the expiry date and this device's
        // MAC address line.
        String info = ((TextView) latestDialog().findViewById(android.R.id.message)).getText().toString();
        assertTrue(info, info.contains("1234567890") && info.contains("2030-01-31")
                && info.contains("Mac Address   : " + AppHelper.getMacAddress(activity)));

        activity.findViewById(R.id.oval_blue_action).performClick();
        await(() -> picker() != null && picker().getDialog() != null);
        Dialog dialog = picker().getDialog();
        ((SearchView) dialog.findViewById(R.id.search_view)).setQuery("NEWS", false);
        RecyclerView items = dialog.findViewById(R.id.rv_items);
        await(() -> names(items, R.id.txt_name).equals(Arrays.asList("News One", "World News")));
        row(items, R.id.txt_name, "World News").findViewById(R.id.holder).performClick();
        await(() -> !dialog.isShowing());
        assertEquals(url("World News"), playing());
        assertEquals("World News", text(R.id.txt_info_bar_channel_name));
    }

    @Test
    public void pickerRecreatedWithTheScreenShowsAnEmptyList() {
        start(new Intent());
        activity.findViewById(R.id.oval_blue_action).performClick();
        await(() -> picker() != null && picker().getDialog() != null);
        // The fragment manager restores the picker dialog after the rebuild, but with an empty
        // list.
        activity = controller.recreate().get(); // e.g. rotated
        await(() -> picker() != null && picker().getDialog() != null);
        assertEquals(0, ((RecyclerView) picker().getDialog().findViewById(R.id.rv_items)).getAdapter().getItemCount());
    }

    @Test
    public void stopSavesPackageAndChannelAndNextStartRestoresThem() {
        start(new Intent());
        tap(R.id.rv_categories, "Sports");
        tap(R.id.rv_channels, "Football HD");
        int sportsPos = rows(R.id.rv_categories).indexOf("Sports");
        // Stopping saves the package position, counted in a list that includes Favorites, and the
        // channel position, 1 for Football HD.
        controller.pause().stop();
        assertEquals(sportsPos, prefs("SP_PLAYER_CATEGORY_POS"));
        assertEquals(1, prefs("SP_PLAYER_CHANNEL_POS"));

        // Resuming the same activity keeps the channel. A new build must restore both saved
        // positions from preferences.
        controller.start().resume();
        assertEquals(url("Football HD"), playing());
        controller.pause().stop().destroy();
        start(new Intent());
        assertEquals(url("Football HD"), playing());
        assertEquals("0002", text(R.id.txt_info_bar_channel_num));
        assertEquals(Arrays.asList("Sport Plus", "Football HD"), rows(R.id.rv_channels));
    }

    @Test
    public void savedChannelPastTheEndOfTheSavedPackagePlaysItsFirstChannel() {
        start(new Intent());
        tap(R.id.rv_categories, "Sports");
        tap(R.id.rv_channels, "Football HD");
        tap(R.id.rv_categories, "Documentary");
        // After Sports and Football HD are chosen, Documentary is selected, and its only channel
        // is Nature. The saved channel position 1 is past the end of that list, so position 0,
        // Nature, plays both on resume and on a new start.
        controller.pause().stop().start().resume();
        assertEquals(url("Nature"), playing());
        controller.pause().stop().destroy();
        start(new Intent());
        assertEquals(url("Nature"), playing());
        assertEquals("Nature", text(R.id.txt_info_bar_channel_name));
    }

    @Test
    public void savedPackagePastTheEndOfThePackagesPlaysTheFirstPackage() {
        // With one package locked, the list holds Favorites plus two packages, positions 0 to 2.
        // Saved position 3 is past the end, so the first real package, News, plays its first
        // channel.
        prefs().putInt("SP_PLAYER_CATEGORY_POS", 3).putInt("SP_PLAYER_CHANNEL_POS", 1)
                .putStringSet("SP_VAR_LOCKED_PACKAGES_SET", Collections.singleton("2")).commit();
        start(new Intent());
        assertEquals(url("News One"), playing());
    }

    @Test
    public void aFailedPackageLoadSaysSo() {
        panel.stop();
        // start() is not used here because it would wait for channels that never load.
        controller = Robolectric.buildActivity(type, new Intent()).setup();
        activity = controller.get();
        await(() -> "Failed to load channels, please try again".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void restartAfterAnEmptyChannelListKeepsOneCopyOfThePackages() {
        // CATEGORY_ID -5 matches no package, so the channel list stays empty and start() could not
        // be used. After a stop and a restart, the package list must still have 4 entries
        // (Favorites plus three packages), with no duplicates.
        controller = Robolectric.buildActivity(type, new Intent().putExtra("CATEGORY_ID", -5)).setup();
        activity = controller.get();
        await(() -> rows(R.id.rv_categories).size() > 0);
        controller.pause().stop().start().resume();
        await(() -> true);
        assertEquals(4, ((RecyclerView) activity.findViewById(R.id.rv_categories)).getAdapter().getItemCount());
    }

    @Test
    public void destroyCancelsTheInfoBarTimer() {
        start(new Intent());
        // The timer is read from a private field. Once destroy has cancelled it, java.util.Timer
        // rejects schedule with IllegalStateException. controller is cleared so that close does
        // not destroy the activity a second time.
        Timer timer = ReflectionHelpers.getField(activity, "infoBarTimer");
        controller.pause().stop().destroy();
        controller = null;
        assertThrows(IllegalStateException.class, () -> timer.schedule(new TimerTask() {
            @Override
            public void run() {
            }
        }, 0));
    }

    // ---- helpers ----

    protected void start(Intent intent) {
        controller = Robolectric.buildActivity(type, intent).setup();
        activity = controller.get();
        // Both conditions are needed: rows alone can appear before the player has been given a
        // URL.
        await(() -> rows(R.id.rv_channels).size() > 0 && playing() != null);
    }

    /**
     * The editor works on the application's preferences, so values committed before a build are
     * what the activity reads.
     */
    private static SharedPreferences.Editor prefs() {
        return AppHelper.getPreferences(RuntimeEnvironment.getApplication()).edit();
    }

    /**
     * Returns -1 when the key was never saved, so a missing save fails the equality checks.
     */
    private int prefs(String key) {
        return AppHelper.getPreferences(activity).getInt(key, -1);
    }

    /** The channel's URL in the panel's data, with the stored credentials in it. */
    private static String url(String name) {
        // find throws AssertionError for an unknown name, so a misspelt channel fails loudly
        // instead of yielding an empty URL.
        return find("channels", name).optString("url").replace("{user}", "user7").replace("{pass}", "pw7");
    }

    private static int id(String name) {
        return find("channels", name).optInt("id");
    }

    /** The names of a package's channels in the panel's data. */
    private static List<String> channelsOf(String packageName) {
        // The package id is looked up by name, and then every channel with a matching package_id
        // is collected in file order.
        int id = find("packages", packageName).optInt("id");
        List<String> names = new ArrayList<>();
        for (JSONObject channel : data("channels")) {
            if (channel.optInt("package_id") == id) {
                names.add(channel.optString("name"));
            }
        }
        return names;
    }

    private static JSONObject find(String kind, String name) {
        for (JSONObject o : data(kind)) {
            if (o.optString("name").equals(name)) {
                return o;
            }
        }
        throw new AssertionError("no " + name + " in " + kind);
    }

    private static List<JSONObject> data(String kind) {
        try {
            // The file is read again on every call, from the stubs folder relative to the working
            // directory. Any read or parse failure becomes an AssertionError.
            JSONArray array = new JSONObject(new String(Files.readAllBytes(Paths.get("stubs", "panel-data.json")), "UTF-8"))
                    .getJSONArray(kind);
            List<JSONObject> list = new ArrayList<>();
            for (int i = 0; i < array.length(); i++) {
                list.add(array.getJSONObject(i));
            }
            return list;
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private List<String> rows(int recycler) {
        // The text view is chosen by the list: channel rows show txt_channel_name, and every other
        // list is read through txt_category_name.
        return names(activity.findViewById(recycler), recycler == R.id.rv_channels ? R.id.txt_channel_name : R.id.txt_category_name);
    }

    private static List<String> names(RecyclerView list, int textId) {
        List<String> names = new ArrayList<>();
        // Only the children currently laid out are read, not the adapter's whole data set.
        for (int i = 0; i < list.getChildCount(); i++) {
            names.add(((TextView) list.getChildAt(i).findViewById(textId)).getText().toString());
        }
        return names;
    }

    private static View row(RecyclerView list, int textId, String name) {
        for (int i = 0; i < list.getChildCount(); i++) {
            if (((TextView) list.getChildAt(i).findViewById(textId)).getText().toString().equals(name)) {
                return list.getChildAt(i);
            }
        }
        throw new AssertionError("no row " + name + " in " + names(list, textId));
    }

    /** Taps a package or channel row, then lets the list it loads arrive. */
    private void tap(int recycler, String name) {
        // The click goes to the row's item_holder, and the await with an always-true condition
        // gives the resulting load its turn.
        row(activity.findViewById(recycler), recycler == R.id.rv_channels ? R.id.txt_channel_name : R.id.txt_category_name, name)
                .findViewById(R.id.item_holder).performClick();
        await(() -> true);
    }

    private void favoriteByLongPress(String name) {
        // The long press opens a popup, and its first item is invoked through the popup's own
        // listener; the same item adds or removes depending on the current state.
        row(activity.findViewById(R.id.rv_channels), R.id.txt_channel_name, name).findViewById(R.id.item_holder).performLongClick();
        ShadowPopupMenu popup = shadowOf(ShadowPopupMenu.getLatestPopupMenu());
        popup.getOnMenuItemClickListener().onMenuItemClick(ShadowPopupMenu.getLatestPopupMenu().getMenu().getItem(0));
    }

    /**
     * Sends a full down and up press and returns whether the up event was handled, which is what
     * the boundary tests check.
     */
    private boolean key(int code) {
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
        boolean handled = activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
        await(() -> true);
        return handled;
    }

    private DialogFragment picker() {
        return (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("channels_list");
    }

    private static Dialog latestDialog() {
        return org.robolectric.shadows.ShadowDialog.getLatestDialog();
    }
}
