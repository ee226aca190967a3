/*
 * Tests CategoriesActivity and ItemsActivity started by intent, and holds the static helpers
 * DetailsActivitiesTest reuses. open builds a resumed activity from int extras. texts forces a
 * fixed layout so rows exist as child views. tap lays out the list, clicks one row and returns the
 * intent that click started, and grid reads every row's title. Rows are read from laid-out
 * children, so only rows that fit the 1920 by 4000 pixel layout are seen.
 */
package ps.intro.Actiontv.ui.activity;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import ps.intro.Actiontv.PanelTest;
import ps.intro.Actiontv.R;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 13 and 14: CategoriesActivity and ItemsActivity, started by the host with their extras. */
public class GridActivitiesTest extends PanelTest {

    /** Starts the activity with int extras given as name, value pairs. */
    static <T extends Activity> T open(Class<T> type, Object... extras) {
        // Extras come in name, value pairs. An odd count fails with an index error, and a value
        // that is not an Integer fails the cast.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), type);
        for (int i = 0; i < extras.length; i += 2) {
            intent.putExtra((String) extras[i], (Integer) extras[i + 1]);
        }
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** Lays the list out and gives the text of each row's view with that id. */
    static List<String> texts(RecyclerView list, int id) {
        // An explicit exact measure and layout makes the RecyclerView bind and attach its rows as
        // children. The row count then depends on this fixed size, not on the screen size.
        list.measure(View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1920, 4000);
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            texts.add(((TextView) list.getChildAt(i).findViewById(id)).getText().toString());
        }
        return texts;
    }

    /** Taps row i (its "holder" view) and gives the intent it started. */
    static Intent tap(Activity activity, RecyclerView list, int i) {
        // Laying out first makes sure the view holder for position i exists, since
        // findViewHolderForAdapterPosition gives null for rows that are not laid out.
        texts(list, R.id.txt_title);
        // The click goes to the row's view with id holder, not to the row root.
        list.findViewHolderForAdapterPosition(i).itemView.findViewById(R.id.holder).performClick();
        return shadowOf(activity).getNextStartedActivity();
    }

    static List<String> grid(Activity activity, int listId) {
        return texts((RecyclerView) activity.findViewById(listId), R.id.txt_title);
    }

    private static void assertStarted(Intent intent, Class<?> type, String extra, int value) {
        assertEquals(type.getName(), intent.getComponent().getClassName());
        assertEquals(value, intent.getIntExtra(extra, 0));
    }

    @Test
    public void categoriesOpenThePlayerOrTheItems() {
        CategoriesActivity live = open(CategoriesActivity.class, "CATEGORIES_TYPE", 1);
        await(() -> grid(live, R.id.rv_categories).size() == 5);
        assertEquals(Arrays.asList("All Channels", "Favorite Channels", "Sports", "News", "Documentary"),
                grid(live, R.id.rv_categories));
        RecyclerView rv = live.findViewById(R.id.rv_categories);
        // Expected CATEGORY_ID for the first three live rows: -1 for All Channels, -5 for Favorite
        // Channels, then the panel's id 2 for Sports.
        int[] ids = {-1, -5, 2};
        for (int i = 0; i < ids.length; i++) {
            assertStarted(tap(live, rv, i), PlayerActivity.class, "CATEGORY_ID", ids[i]);
        }

        CategoriesActivity movies = open(CategoriesActivity.class, "CATEGORIES_TYPE", 2);
        await(() -> grid(movies, R.id.rv_categories).size() == 4);
        assertEquals(Arrays.asList("Favorites", "Action", "Drama", "Comedy"), grid(movies, R.id.rv_categories));
        // CATEGORIES_TYPE 2 leads to ItemsActivity with CONTENT_TYPE 1. Index 2 is Drama, whose id
        // is 2.
        Intent intent = tap(movies, movies.findViewById(R.id.rv_categories), 2);
        assertStarted(intent, ItemsActivity.class, "CATEGORY_ID", 2);
        assertEquals(1, intent.getIntExtra("CONTENT_TYPE", 0));

        CategoriesActivity series = open(CategoriesActivity.class, "CATEGORIES_TYPE", 3);
        await(() -> grid(series, R.id.rv_categories).size() == 4);
        assertEquals(Arrays.asList("Favorites", "Crime", "Family", "History"), grid(series, R.id.rv_categories));
        // CATEGORIES_TYPE 3 leads to CONTENT_TYPE 2. Index 1 is Crime, whose id is 21.
        intent = tap(series, series.findViewById(R.id.rv_categories), 1);
        assertStarted(intent, ItemsActivity.class, "CATEGORY_ID", 21);
        assertEquals(2, intent.getIntExtra("CONTENT_TYPE", 0));
    }

    @Test
    public void itemsOpenTheirDetails() {
        ItemsActivity movies = open(ItemsActivity.class, "CONTENT_TYPE", 1, "CATEGORY_ID", 1);
        await(() -> grid(movies, R.id.rv_items).size() == 2);
        assertEquals(Arrays.asList("Desert Run", "Night Harbor"), grid(movies, R.id.rv_items));
        // Row 1 of Action is Night Harbor, so its tap must carry MOVIE_ID 2.
        assertStarted(tap(movies, movies.findViewById(R.id.rv_items), 1), MovieDetailsActivity.class, "MOVIE_ID", 2);

        ItemsActivity series = open(ItemsActivity.class, "CONTENT_TYPE", 2, "CATEGORY_ID", 21);
        await(() -> grid(series, R.id.rv_items).size() == 1);
        assertEquals(Arrays.asList("Harbor Files"), grid(series, R.id.rv_items));
        Intent intent = tap(series, series.findViewById(R.id.rv_items), 0);
        assertStarted(intent, SeriesDetailsActivity.class, "SERIES_ID", 1);
        // The category the list was opened with is passed on to the details screen as
        // SERIES_CATEGORY_ID.
        assertEquals(21, intent.getIntExtra("SERIES_CATEGORY_ID", 0));
    }

    /** Both searches: trimmed, case-insensitive, a blank query restores all, taps follow the filter. */
    @Test
    public void searchFiltersAndBlankRestoresAll() {
        CategoriesActivity live = open(CategoriesActivity.class, "CATEGORIES_TYPE", 1);
        await(() -> grid(live, R.id.rv_categories).size() == 5);
        EditText search = live.findViewById(R.id.etxt_navbar_search);
        // " CHANNELS " is trimmed and matched case-insensitively anywhere in the name, so both
        // names containing Channels remain.
        search.setText(" CHANNELS ");
        assertEquals(Arrays.asList("All Channels", "Favorite Channels"), grid(live, R.id.rv_categories));
        search.setText("nEws");
        assertEquals(Arrays.asList("News"), grid(live, R.id.rv_categories));
        // After filtering, row 0 is News, and its tap must carry News's id 1 rather than -1, the
        // id of the unfiltered first row.
        assertStarted(tap(live, live.findViewById(R.id.rv_categories), 0), PlayerActivity.class, "CATEGORY_ID", 1);
        // Whitespace alone trims to an empty query and restores all five rows.
        search.setText("  ");
        assertEquals(5, grid(live, R.id.rv_categories).size());

        // Category -2 gives five movies here, the same five as the home screen's latest movies
        // row.
        ItemsActivity latest = open(ItemsActivity.class, "CONTENT_TYPE", 1, "CATEGORY_ID", -2);
        await(() -> grid(latest, R.id.rv_items).size() == 5);
        search = latest.findViewById(R.id.etxt_navbar_search);
        search.setText("HARBOR");
        assertEquals(Arrays.asList("Night Harbor"), grid(latest, R.id.rv_items));
        assertStarted(tap(latest, latest.findViewById(R.id.rv_items), 0), MovieDetailsActivity.class, "MOVIE_ID", 2);
        search.setText("");
        assertEquals(5, grid(latest, R.id.rv_items).size());
    }

    /** Text typed while the list loads filters it once it comes. */
    @Test
    public void searchTypedWhileLoadingFiltersTheLoadedList() {
        Activity movies, series, categories;
        // The block must end before the wait below, because no list can arrive while this monitor
        // is held.
        synchronized (panel) { // the panel answers only once the text is typed
            movies = open(ItemsActivity.class, "CONTENT_TYPE", 1, "CATEGORY_ID", -2);
            ((EditText) movies.findViewById(R.id.etxt_navbar_search)).setText("harbor");
            series = open(ItemsActivity.class, "CONTENT_TYPE", 2, "CATEGORY_ID", -2);
            ((EditText) series.findViewById(R.id.etxt_navbar_search)).setText("HOME");
            categories = open(CategoriesActivity.class, "CATEGORIES_TYPE", 2);
            ((EditText) categories.findViewById(R.id.etxt_navbar_search)).setText("dra");
        }
        // The test waits until rows exist in all three lists, then asserts the exact lists. This
        // shows the typed text was applied to the data that arrived later, not only to the empty
        // list that was present when it was typed.
        await(() -> grid(movies, R.id.rv_items).size() > 0 && grid(series, R.id.rv_items).size() > 0
                && grid(categories, R.id.rv_categories).size() > 0);
        assertEquals(Arrays.asList("Night Harbor"), grid(movies, R.id.rv_items));
        assertEquals(Arrays.asList("Home Again"), grid(series, R.id.rv_items));
        assertEquals(Arrays.asList("Drama"), grid(categories, R.id.rv_categories));
    }
}
