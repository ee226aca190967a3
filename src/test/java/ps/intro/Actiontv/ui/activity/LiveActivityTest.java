/*
 * Drives LiveActivity under Robolectric against the panel provided by BrowseBase, in each browse
 * mode, and checks the category list, the item list, search, the navbar, favorites and load
 * errors. Every test first calls open, which builds a new activity from an intent carrying an
 * ACTIVITY_MODE extra and rebinds the screen and list fields to it. Later lookups therefore always
 * reach the newest screen. Checks then go through the BrowseBase helpers awaitTitles, tap, started
 * and pressOk; awaitTitles(items) with no titles is used where the list is expected to be empty.
 */
package ps.intro.Actiontv.ui.activity;

import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import panel.StandInPanel;
import ps.intro.Actiontv.R;
import ps.intro.Actiontv.database.ChannelRepository;
import ps.intro.Actiontv.home.BrowseBase;
import ps.intro.Actiontv.model.Favorite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The browse screen (ACTIVITY_MODE 2 movies, 3 series, 7 kids) and its navbar. */
public class LiveActivityTest extends BrowseBase {

    /**
     * The activity built by the latest open call, and its category and item lists; each open
     * replaces all three, so a test that reopens must not keep older references.
     */
    private LiveActivity screen;
    private RecyclerView categories;
    private RecyclerView items;

    /**
     * setup() takes the activity through create, start and resume, so both RecyclerViews can be
     * looked up as soon as it returns.
     */
    private void open(int mode) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), LiveActivity.class).putExtra("ACTIVITY_MODE", mode);
        screen = Robolectric.buildActivity(LiveActivity.class, intent).setup().get();
        categories = screen.findViewById(R.id.rv_categories_vod);
        items = screen.findViewById(R.id.rv_items_vod);
    }

    /**
     * Text goes straight into the navbar field. The tests expect matching to ignore case and
     * surrounding spaces, and blank text to bring back the category's full list.
     */
    private void search(String text) {
        ((EditText) screen.findViewById(R.id.etxt_navbar_search)).setText(text);
    }

    @Test
    public void moviesModeOpensTheSecondEntry_loadsATappedCategory_searches_andOpensDetails() {
        // Movies mode lists Favorites first, yet the items loaded at start are those of the second
        // entry, Action.
        open(2);
        awaitTitles(categories, "Favorites", "Action", "Drama", "Comedy");
        awaitTitles(items, "Desert Run", "Night Harbor");
        assertFalse(screen.findViewById(R.id.vod_loader).isShown());

        // " HARBOR " still finds Night Harbor, so the query is trimmed and compared without case;
        // "  " then restores both titles.
        search(" HARBOR ");
        awaitTitles(items, "Night Harbor");
        search("  ");
        awaitTitles(items, "Desert Run", "Night Harbor");
        tap(categories, "Comedy");
        awaitTitles(items, "Wrong Wedding");

        // The details intent carries the movie's id, 5, and the id of the category it was listed
        // under, 3 for Comedy.
        tap(items, "Wrong Wedding");
        Intent details = started(screen, MovieDetailsActivity.class);
        assertEquals(5, details.getIntExtra("MOVIE_ID", 0));
        assertEquals(3, details.getIntExtra("MOVIE_CATEGORY_ID", 0));
    }

    @Test
    public void seriesModeOpensTheSecondEntry_loadsATappedCategory_searches_andOpensDetails() {
        // Series mode also starts on the second entry, here Crime.
        open(3);
        awaitTitles(categories, "Favorites", "Crime", "Family", "History");
        awaitTitles(items, "Harbor Files");
        tap(categories, "Family");
        awaitTitles(items, "Home Again");
        search("home");
        awaitTitles(items, "Home Again");
        // Searching "files" while Family is shown finds nothing, even though Harbor Files exists
        // under Crime: search only filters the category on screen.
        search("files");
        awaitTitles(items);
        search("");
        awaitTitles(items, "Home Again");

        tap(items, "Home Again");
        Intent details = started(screen, SeriesDetailsActivity.class);
        assertEquals(2, details.getIntExtra("SERIES_ID", 0));
        assertEquals(22, details.getIntExtra("SERIES_CATEGORY_ID", 0));
    }

    @Test
    public void kidsModeOpensTheFirstCategory_searches_andPlaysAnItem() {
        // Kids mode has no Favorites entry and opens the first category, Cartoons.
        open(7);
        awaitTitles(categories, "Cartoons", "Learning");
        awaitTitles(items, "Little Rocket", "Cat and Kite");
        search("rOCKET");
        awaitTitles(items, "Little Rocket");
        search("");
        awaitTitles(items, "Little Rocket", "Cat and Kite");
        tap(categories, "Learning");
        awaitTitles(items, "Counting Stars");

        tap(items, "Counting Stars");
        // A kids item skips the details screen: VodPlayerActivity is started directly with the
        // item's id, title, poster URL and stream URL.
        Intent play = started(screen, VodPlayerActivity.class);
        assertEquals(53, play.getIntExtra("VIDEO_ID", 0));
        assertEquals("Counting Stars", play.getStringExtra("VIDEO_TITLE"));
        assertEquals("http://127.0.0.1:8765/posters/kids53.jpg", play.getStringExtra("VIDEO_POSTER_URL"));
        assertEquals("http://127.0.0.1:8765/kids/53.mp4", play.getStringExtra("VIDEO_URL"));
    }

    @Test
    public void navbarSwitchesModesAndOpensSettingsAndTv_andShowsTheClock() {
        open(2);
        // The clock shows two-digit hours and minutes separated by a colon.
        assertTrue(((TextView) screen.findViewById(R.id.txt_clock)).getText().toString().matches("\\d\\d:\\d\\d"));
        screen.findViewById(R.id.navbar_item_settings).performClick();
        started(screen, SettingsActivity.class);
        // Opening settings or TV leaves this screen running, unlike the mode buttons below.
        screen.findViewById(R.id.content_item_tv).performClick();
        started(screen, PlayerActivity.class);
        assertFalse(screen.isFinishing());

        // The two arrays are parallel: button i must start a LiveActivity in mode i.
        int[] buttons = {R.id.content_item_movies, R.id.content_item_series, R.id.content_item_kids};
        int[] modes = {2, 3, 7};
        for (int i = 0; i < 3; i++) {
            // The screen is reopened on every pass because each mode button finishes it.
            open(2);
            screen.findViewById(buttons[i]).performClick();
            assertEquals(modes[i], started(screen, LiveActivity.class).getIntExtra("ACTIVITY_MODE", 0));
            assertTrue(screen.isFinishing());
        }
        open(3);
        // The latest button, pressed from series mode, only finishes the screen.
        screen.findViewById(R.id.content_item_latest).performClick();
        assertTrue(screen.isFinishing());
    }

    @Test
    public void favoritesEntryListsTheFavoritesOfItsType() {
        // The last Favorite argument is the mode whose Favorites entry lists it: 2 shows under
        // movies, 3 under series.
        ChannelRepository repository = ChannelRepository.getInstance();
        repository.addFavorite(new Favorite(0, 5, "Wrong Wedding", "", "http://127.0.0.1:8765/movies/5.mp4", 2));
        repository.addFavorite(new Favorite(0, 1, "Harbor Files", "", "", 3));

        open(2);
        awaitTitles(items, "Desert Run", "Night Harbor");
        tap(categories, "Favorites");
        awaitTitles(items, "Wrong Wedding");
        tap(items, "Wrong Wedding");
        assertEquals(5, started(screen, MovieDetailsActivity.class).getIntExtra("MOVIE_ID", 0));

        open(3);
        awaitTitles(items, "Harbor Files");
        // The favorite is removed after the series screen has loaded. Tapping Favorites must
        // re-read the repository, so the list comes out empty.
        repository.removeFavorite(1, 3);
        tap(categories, "Favorites");
        awaitTitles(items);
    }

    @Test
    public void eachLoadShowsThePanelError() throws Exception {
        // The three arrays are parallel per mode: the category to tap, and the message expected
        // when that tap's load fails.
        int[] modes = {2, 3, 7};
        String[] other = {"Drama", "Family", "Learning"};
        String[] messages = {"No movies in this category", "No series in this category", "No content in this category"};
        for (int i = 0; i < 3; i++) {
            open(modes[i]);
            // The first load must finish before the panel stops, so that the failure comes from
            // the category tap and not from the start.
            await(() -> items.getChildCount() > 0);
            panel.stop();
            tap(categories, other[i]);
            assertEquals(messages[i], pressOk());

            // Reopening while the panel is down fails the initial load: the dialog text begins
            // with connectionError, and the loader is hidden again.
            open(modes[i]);
            assertTrue(pressOk().startsWith("connectionError"));
            assertFalse(screen.findViewById(R.id.vod_loader).isShown());
            // A new panel is started before the next mode and assigned to the inherited field,
            // which later calls use.
            panel = StandInPanel.start();
        }
    }
}
