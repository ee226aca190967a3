/*
 * Exercises the movies, series and kids pages that MasterActivity shows when a home tile is
 * clicked: category lists, item lists, search filtering, favorites and panel failures. open()
 * builds a new activity each time and resets the home, categories and items fields, so every
 * helper that reads them must run after it. The panel field is shared with the base class. Tests
 * that stop it start a new one before returning, so later steps see a running panel.
 */
package ps.intro.Actiontv.home;

import android.content.Intent;
import android.view.View;

import androidx.appcompat.widget.SearchView;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import panel.StandInPanel;
import ps.intro.Actiontv.R;
import ps.intro.Actiontv.database.ChannelRepository;
import ps.intro.Actiontv.model.Favorite;
import ps.intro.Actiontv.ui.activity.MasterActivity;
import ps.intro.Actiontv.ui.activity.MovieDetailsActivity;
import ps.intro.Actiontv.ui.activity.SeriesDetailsActivity;
import ps.intro.Actiontv.ui.activity.VodPlayerActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** Jobs 9 to 11: the movies, series and kids pages that the home tiles open. */
public class VodListFragmentTest extends BrowseBase {

    /**
     * Reset by every open(), these fields only ever point at the views of the latest
     * MasterActivity.
     */
    private MasterActivity home;
    private RecyclerView categories;
    private RecyclerView items;

    private void open(int tile) {
        home = Robolectric.buildActivity(MasterActivity.class).setup().get();
        home.findViewById(tile).performClick();
        // The page arrives through a fragment transaction after the click, so its category list
        // can still be null right after performClick. The wait holds until it is attached.
        await(() -> home.findViewById(R.id.rv_categories_vod) != null);
        categories = home.findViewById(R.id.rv_categories_vod);
        items = home.findViewById(R.id.rv_items_vod);
    }

    /**
     * The search is done with submit set to false, so the filtering the tests assert must follow
     * from the text change alone.
     */
    private void search(String text) {
        ((SearchView) home.findViewById(R.id.etxt_search)).setQuery(text, false);
    }

    /** Presses back while the page loads a category, and waits until that load has ended. */
    private void leaveWhileLoading() {
        View loading = home.findViewById(R.id.preloader);
        // The preloader view is captured before back is pressed, so the wait still has a reference
        // once the page is removed. Running the pending transactions removes the page at once,
        // which makes the load end with the fragment already gone.
        home.onBackPressed();
        home.getSupportFragmentManager().executePendingTransactions();
        await(() -> loading.getVisibility() == View.GONE);
    }

    @Test
    public void moviesPageOpensTheSecondEntry_loadsATappedCategory_searches_andOpensDetails() throws Exception {
        open(R.id.main_menu_item_movies);
        awaitTitles(categories, "Favorites", "Action", "Drama", "Comedy");
        awaitTitles(items, "Desert Run", "Night Harbor");
        // Request 0 is the home screen's own movies load. Request 1 is the page's first load, and
        // it must ask for Action (id 1), the entry after Favorites.
        assertEquals(1, requests("movies").get(1).getInt("category_id"));

        tap(categories, "Drama");
        awaitTitles(items, "The Long Letter", "Olive Grove");
        // The query is trimmed and matched case-insensitively: "  lETTer " keeps only The Long
        // Letter, and a blank query brings both Drama titles back.
        search("  lETTer ");
        awaitTitles(items, "The Long Letter");
        search(" ");
        awaitTitles(items, "The Long Letter", "Olive Grove");

        tap(items, "Olive Grove");
        Intent details = started(home, MovieDetailsActivity.class);
        assertEquals(4, details.getIntExtra("MOVIE_ID", 0));
        assertEquals(2, details.getIntExtra("MOVIE_CATEGORY_ID", 0));
    }

    @Test
    public void seriesPageOpensTheSecondEntry_loadsATappedCategory_searches_andOpensDetails() throws Exception {
        open(R.id.main_menu_item_series);
        awaitTitles(categories, "Favorites", "Crime", "Family", "History");
        awaitTitles(items, "Harbor Files");

        tap(categories, "Family");
        awaitTitles(items, "Home Again");
        // Search only filters the loaded category. HARBOR matches nothing in Family, so the list
        // goes empty even though Harbor Files exists under Crime.
        search("HARBOR");
        awaitTitles(items);
        search("");
        awaitTitles(items, "Home Again");

        tap(items, "Home Again");
        Intent details = started(home, SeriesDetailsActivity.class);
        assertEquals(2, details.getIntExtra("SERIES_ID", 0));
        // The category extra is the tapped category's id (22 for Family), not -2 as with the home
        // rows.
        assertEquals(22, details.getIntExtra("SERIES_CATEGORY_ID", 0));
    }

    @Test
    public void kidsPageOpensTheFirstCategory_searches_andPlaysAnItem() {
        // Unlike movies and series, the kids page has no Favorites entry and opens on its first
        // category.
        open(R.id.main_menu_item_kids);
        awaitTitles(categories, "Cartoons", "Learning");
        awaitTitles(items, "Little Rocket", "Cat and Kite");
        search("KITE");
        awaitTitles(items, "Cat and Kite");
        search("");
        awaitTitles(items, "Little Rocket", "Cat and Kite");

        // A kids item starts the player directly with its id, title, poster and stream, with no
        // details screen in between.
        tap(items, "Cat and Kite");
        Intent play = started(home, VodPlayerActivity.class);
        assertEquals(52, play.getIntExtra("VIDEO_ID", 0));
        assertEquals("Cat and Kite", play.getStringExtra("VIDEO_TITLE"));
        assertEquals("http://127.0.0.1:8765/posters/kids52.jpg", play.getStringExtra("VIDEO_POSTER_URL"));
        assertEquals("http://127.0.0.1:8765/kids/52.mp4", play.getStringExtra("VIDEO_URL"));
    }

    @Test
    public void favoritesEntryListsTheFavoritesOfItsType() {
        ChannelRepository repository = ChannelRepository.getInstance();
        // Favorites of three types are stored (last argument 2, 3 and 1). Each page's Favorites
        // entry must list only its own type, so News One never shows.
        repository.addFavorite(new Favorite(0, 4, "Olive Grove", "", "http://127.0.0.1:8765/movies/4.mp4", 2));
        repository.addFavorite(new Favorite(0, 2, "Home Again", "", "", 3));
        repository.addFavorite(new Favorite(0, 101, "News One", "", "", 1));

        open(R.id.main_menu_item_movies);
        awaitTitles(items, "Desert Run", "Night Harbor");
        tap(categories, "Favorites");
        awaitTitles(items, "Olive Grove");
        tap(items, "Olive Grove");
        assertEquals(4, started(home, MovieDetailsActivity.class).getIntExtra("MOVIE_ID", 0));
        // Removing by id and type, then tapping Favorites again, reloads the entry, which must now
        // be empty.
        repository.removeFavorite(4, 2);
        tap(categories, "Favorites");
        awaitTitles(items);

        open(R.id.main_menu_item_series);
        awaitTitles(items, "Harbor Files");
        tap(categories, "Favorites");
        awaitTitles(items, "Home Again");
        tap(items, "Home Again");
        assertEquals(2, started(home, SeriesDetailsActivity.class).getIntExtra("SERIES_ID", 0));
    }

    @Test
    public void eachLoadShowsThePanelError() throws Exception {
        int[] tiles = {R.id.main_menu_item_movies, R.id.main_menu_item_series, R.id.main_menu_item_kids};
        String[] other = {"Drama", "Family", "Learning"};
        String[] messages = {"No movies in this category", "No series in this category", "No content in this category"};
        for (int i = 0; i < 3; i++) {
            open(tiles[i]);
            // Waiting for rows proves the first load succeeded before the panel stops, so only the
            // next tapped category fails.
            await(() -> items.getChildCount() > 0);
            panel.stop();
            tap(categories, other[i]);
            // A failed category load shows a message that differs per page, and pressOk gives that
            // message back.
            assertEquals(messages[i], pressOk());

            // Reopening the page with the panel still down fails its very first load, which
            // reports a message starting with connectionError rather than the per-page text.
            open(tiles[i]);
            assertTrue(pressOk().startsWith("connectionError"));
            // The stopped panel is replaced by a newly started one for the next tile and for later
            // tests.
            panel = StandInPanel.start();
        }
    }

    /** A category that loads empty, or fails, after back was pressed: no toast, no error, no crash. */
    @Test
    public void aLoadEndingAfterBackShowsNothing() throws Exception {
        open(R.id.main_menu_item_series);
        awaitTitles(items, "Harbor Files");
        // History is tapped so that its load, which comes back empty, is still running when back
        // is pressed.
        tap(categories, "History");
        leaveWhileLoading();

        open(R.id.main_menu_item_movies);
        awaitTitles(items, "Desert Run", "Night Harbor");
        panel.stop();
        // With the panel stopped, the Drama load fails instead, again after the page has left.
        tap(categories, "Drama");
        leaveWhileLoading();
        // Neither the empty load nor the failed one may show a toast or a dialog once the page is
        // gone.
        assertNull(ShadowToast.getLatestToast());
        assertNull(ShadowDialog.getLatestDialog());
        panel = StandInPanel.start();
    }
}
