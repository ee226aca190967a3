/*
 * Drives the home screen of MasterActivity against the panel: the trending, latest movies and
 * latest series rows must fill with the titles the panel serves, and each tapped tile must start
 * the matching details screen with that item's id. A second test stops the panel before the screen
 * is built and checks that all three rows end with no items.
 */
package ps.intro.Actiontv.home;

import android.content.Intent;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.robolectric.Robolectric;

import ps.intro.Actiontv.R;
import ps.intro.Actiontv.ui.activity.MasterActivity;
import ps.intro.Actiontv.ui.activity.MovieDetailsActivity;
import ps.intro.Actiontv.ui.activity.SeriesDetailsActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The home rows. */
public class HomeFragmentTest extends BrowseBase {

    @Test
    public void rowsFillWithTrendsAndTheLatest_andTapsOpenTheDetails() throws Exception {
        MasterActivity home = Robolectric.buildActivity(MasterActivity.class).setup().get();
        RecyclerView trending = home.findViewById(R.id.rv_trending);
        RecyclerView movies = home.findViewById(R.id.rv_latest_movies);
        RecyclerView series = home.findViewById(R.id.rv_latest_series);

        awaitTitles(trending, "The Long Letter", "Harbor Files", "Wrong Wedding", "Home Again");
        awaitTitles(movies, "Wrong Wedding", "Night Harbor", "The Long Letter", "Desert Run", "Olive Grove");
        awaitTitles(series, "Home Again", "Harbor Files");
        // Index 0 is the first movies request and the first series request the screen made, and
        // both row loads must carry category -2.
        assertEquals(-2, requests("movies").get(0).getInt("category_id"));
        assertEquals(-2, requests("series").get(0).getInt("category_id"));
        // A poster tile, not a sliver: width = 0.22 x the tile's measured height.
        assertTrue(trending.getChildAt(0).getWidth() / home.getResources().getDisplayMetrics().density >= 90);

        // Each tap is checked before the next one, so every started(...) reads the intent of the
        // tap just made. The trending row mixes both kinds: a movie tile opens
        // MovieDetailsActivity and a series tile opens SeriesDetailsActivity.
        tap(trending, "The Long Letter");
        assertDetails(started(home, MovieDetailsActivity.class), "MOVIE", 3);
        tap(trending, "Harbor Files");
        assertDetails(started(home, SeriesDetailsActivity.class), "SERIES", 1);
        tap(movies, "Night Harbor");
        assertDetails(started(home, MovieDetailsActivity.class), "MOVIE", 2);
        tap(series, "Home Again");
        assertDetails(started(home, SeriesDetailsActivity.class), "SERIES", 2);
    }

    @Test
    public void rowsStayEmptyWhenThePanelIsDown() {
        // Stopping the panel before the activity is built makes every row load fail from the
        // start.
        panel.stop();
        MasterActivity home = Robolectric.buildActivity(MasterActivity.class).setup().get();
        // No view changes when the loads fail, so the test lets half a second pass for the failed
        // answers to arrive before counting.
        long end = System.currentTimeMillis() + 500;
        await(() -> System.currentTimeMillis() > end);
        assertEquals(0, ((RecyclerView) home.findViewById(R.id.rv_trending)).getAdapter().getItemCount());
        assertEquals(0, ((RecyclerView) home.findViewById(R.id.rv_latest_movies)).getAdapter().getItemCount());
        assertEquals(0, ((RecyclerView) home.findViewById(R.id.rv_latest_series)).getAdapter().getItemCount());
    }

    /**
     * Movie and series intents share one key pattern, kind + "_ID" and kind + "_CATEGORY_ID". A
     * missing extra reads as 0, so it can never pass for an id or for -2.
     */
    private static void assertDetails(Intent intent, String kind, int id) {
        assertEquals(id, intent.getIntExtra(kind + "_ID", 0));
        assertEquals(-2, intent.getIntExtra(kind + "_CATEGORY_ID", 0));
    }
}
