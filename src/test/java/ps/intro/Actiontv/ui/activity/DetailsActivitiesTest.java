/*
 * Drives MovieDetailsActivity and SeriesDetailsActivity through ActivityController against the
 * panel: the shown fields, comments, rating through the name and rating dialogs, play and episode
 * intents, favorites, and a failed load. Panel requests are read back by their mode field, either
 * counted or taking the newest, to prove what each screen asked for. comeBack replays leaving and
 * returning so a screen loads again, which is how new comments and the reset season appear. The
 * list helpers come from GridActivitiesTest, which lays out each RecyclerView before reading its
 * rows.
 */
package ps.intro.Actiontv.ui.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.codemybrainsout.ratingdialog.RatingDialog;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.List;

import ps.intro.Actiontv.AppHelper;
import ps.intro.Actiontv.PanelTest;
import ps.intro.Actiontv.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;
import static ps.intro.Actiontv.ui.activity.GridActivitiesTest.grid;
import static ps.intro.Actiontv.ui.activity.GridActivitiesTest.open;
import static ps.intro.Actiontv.ui.activity.GridActivitiesTest.tap;
import static ps.intro.Actiontv.ui.activity.GridActivitiesTest.texts;

/** Jobs 15 and 16: MovieDetailsActivity and SeriesDetailsActivity, opened with the extras ItemsActivity passes. */
public class DetailsActivitiesTest extends PanelTest {

    /**
     * setup() runs create, start and resume, so the screen has already begun its panel loads when
     * this returns. The controller is returned so a test can drive later lifecycle steps.
     */
    private static <T extends Activity> ActivityController<T> details(Class<T> type, String idExtra, int id,
                                                                      String categoryExtra, int categoryId) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), type)
                .putExtra(idExtra, id).putExtra(categoryExtra, categoryId);
        return Robolectric.buildActivity(type, intent).setup();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Counts every request so far with that mode. A request without a mode reads as an empty
     * string and never matches.
     */
    private long requests(String mode) {
        return panel.requests().stream().filter(r -> mode.equals(r.optString("mode"))).count();
    }

    /**
     * Walks backward so the newest matching request wins, which matters once several comments have
     * been added. Returns null when no request has that mode.
     */
    private JSONObject last(String mode) {
        List<JSONObject> requests = panel.requests();
        for (int i = requests.size() - 1; i >= 0; i--) {
            if (mode.equals(requests.get(i).optString("mode"))) {
                return requests.get(i);
            }
        }
        return null;
    }

    /** Taps rate, types a name in NameDialog when it comes, then rates and writes in the rating dialog. */
    private static void rate(FragmentActivity activity, String name, float stars, String comment) {
        // The await on a condition that is already true is used to let the work queued by the
        // click run before the dialogs are looked up.
        activity.findViewById(R.id.btn_rate).performClick();
        await(() -> true);
        // The name dialog appears only when no name is saved, so passing null for name asserts
        // that it never appeared.
        DialogFragment nameDialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("name");
        if (name != null) {
            AlertDialog dialog = (AlertDialog) nameDialog.getDialog();
            ((EditText) dialog.findViewById(R.id.txt_name)).setText(name);
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            await(() -> true);
        } else {
            assertNull(nameDialog);
        }
        // Several dialogs may have been shown during a test, so the last RatingDialog still
        // showing is taken. If none is showing, rating stays null and the lines below throw.
        RatingDialog rating = null;
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog instanceof RatingDialog && dialog.isShowing()) {
                rating = (RatingDialog) dialog;
            }
        }
        ((RatingBar) rating.findViewById(com.codemybrainsout.ratingdialog.R.id.dialog_rating_rating_bar)).setRating(stars);
        ((EditText) rating.findViewById(com.codemybrainsout.ratingdialog.R.id.dialog_rating_feedback)).setText(comment);
        rating.findViewById(com.codemybrainsout.ratingdialog.R.id.dialog_rating_button_feedback_submit).performClick();
    }

    /** Leaves the screen and comes back to it, as after the player: onStart loads again. */
    private static void comeBack(ActivityController<?> controller) {
        // Pause, stop, restart, start, resume is the order Android runs when returning to an
        // activity; the start step is what reloads the screen.
        controller.pause().stop().restart().start().resume();
    }

    private static List<String> comments(Activity activity) {
        return texts(activity.findViewById(R.id.rv_comments), R.id.txt_comment);
    }

    @Test
    public void movieDetailsRateAndPlay() throws Exception {
        ActivityController<MovieDetailsActivity> controller = details(MovieDetailsActivity.class, "MOVIE_ID", 3, "MOVIE_CATEGORY_ID", 2);
        MovieDetailsActivity movie = controller.get();
        // comment_get is only asked after the details have loaded, so one such request marks the
        // screen as filled.
        await(() -> requests("comment_get") == 1);
        assertEquals("The Long Letter", text(movie, R.id.txt_title));
        assertEquals("2022-11-20", text(movie, R.id.txt_date));
        assertEquals("Two sisters meet again after twenty years.", text(movie, R.id.txt_overview));
        assertEquals("Maya Salem, Rana Aziz", text(movie, R.id.txt_cast));
        assertEquals("Drama", text(movie, R.id.txt_genres));
        assertEquals("8.1", text(movie, R.id.txt_rating));
        // The check allows 0.5 either way, since the bar can hold 8.1 only as closely as its steps
        // allow.
        assertEquals(8.1f, ((RatingBar) movie.findViewById(R.id.movie_rating_bar)).getRating(), 0.5f);
        assertEquals(3, last("comment_get").getInt("movie_id"));

        // No name is saved yet, so the name dialog appears. The padded comment later shows trimmed
        // in the list.
        rate(movie, "Jo Ann", 4, " Worth every minute ");
        await(() -> "Thank you, your comment has been added".equals(ShadowToast.getTextOfLatestToast()));
        JSONObject add = last("comment_add");
        assertEquals("movie", add.getString("for"));
        assertEquals(3, add.getInt("movie_id"));
        // The name travels URL-encoded, with the space becoming %20, while the list shows it
        // decoded as Jo Ann.
        assertEquals("Jo%20Ann", add.getString("name"));
        assertEquals(4, add.getInt("ratingPoints"));

        comeBack(controller);
        // The new comment is expected only after comeBack reloads the comment list.
        await(() -> comments(movie).size() == 1);
        assertEquals(Arrays.asList("Worth every minute"), comments(movie));
        assertEquals(Arrays.asList("Jo Ann"), texts(movie.findViewById(R.id.rv_comments), R.id.txt_name));

        movie.findViewById(R.id.btn_play).performClick();
        Intent play = shadowOf(movie).getNextStartedActivity();
        assertEquals(VodPlayerActivity.class.getName(), play.getComponent().getClassName());
        assertEquals("http://127.0.0.1:8765/movies/3.mp4", play.getStringExtra("VIDEO_URL"));
        assertEquals(3, play.getIntExtra("VIDEO_ID", 0));
    }

    @Test
    public void seriesDetailsSeasonsEpisodesAndRate() throws Exception {
        ActivityController<SeriesDetailsActivity> controller = details(SeriesDetailsActivity.class, "SERIES_ID", 1, "SERIES_CATEGORY_ID", 21);
        SeriesDetailsActivity series = controller.get();
        await(() -> requests("comment_get") == 1);
        assertEquals("Harbor Files", text(series, R.id.txt_title));
        assertEquals("2022-09-15", text(series, R.id.txt_date));
        assertEquals("Detectives of a port city.", text(series, R.id.txt_overview));
        assertEquals("Omar Nasser, Dana Khoury", text(series, R.id.txt_cast));
        // Both seasons show at start, with the first season's two episodes below them.
        assertEquals(Arrays.asList("Season 1", "Season 2"), grid(series, R.id.rv_seasons));
        assertEquals(Arrays.asList("1 Episode", "2 Episode"), grid(series, R.id.rv_episodes));

        // tap returns the intent its click started. Picking season index 1 only swaps the episode
        // list, here to that season's single episode.
        tap(series, series.findViewById(R.id.rv_seasons), 1);
        assertEquals(Arrays.asList("1 Episode"), grid(series, R.id.rv_episodes));
        Intent play = tap(series, series.findViewById(R.id.rv_episodes), 0);
        assertEquals(VodPlayerActivity.class.getName(), play.getComponent().getClassName());
        assertEquals("http://127.0.0.1:8765/series/1/2/3.mp4", play.getStringExtra("VIDEO_URL"));
        // The player title joins series, season and episode with " | ", and the episode part comes
        // out as 2.1 for season 2.
        assertEquals("Harbor Files | Season 2 | Episode 2.1", play.getStringExtra("VIDEO_TITLE"));
        // Back from the player the reload lists the first season, and its labels and title say so.
        comeBack(controller);
        // A second comment_get marks the reload after coming back as done.
        await(() -> requests("comment_get") > 1);
        // After the reload the episode list is back on season 1, and each row's season label must
        // follow it, not keep the last tapped season.
        assertEquals(Arrays.asList("Season 1", "Season 1"), texts(series.findViewById(R.id.rv_episodes), R.id.txt_season));
        play = tap(series, series.findViewById(R.id.rv_episodes), 0);
        assertEquals("Harbor Files | Season 1 | Episode 1.1", play.getStringExtra("VIDEO_TITLE"));

        // A saved name: no NameDialog, the comment goes out under it.
        AppHelper.getPreferences(series).edit().putString("SP_COMMENT_USER_NAME", "Rami").apply();
        // With the name read from preferences, rate passes null and expects no name dialog; Rami
        // has no space, so it arrives unchanged.
        rate(series, null, 5, "Great cast");
        await(() -> "Thank you, your comment has been added".equals(ShadowToast.getTextOfLatestToast()));
        JSONObject add = last("comment_add");
        assertEquals("series", add.getString("for"));
        assertEquals(1, add.getInt("series_id"));
        assertEquals("Rami", add.getString("name"));
        assertEquals(5, add.getInt("ratingPoints"));
        comeBack(controller);
        await(() -> comments(series).size() == 1);
        assertEquals(Arrays.asList("Great cast"), comments(series));
    }

    /** Type 2 and 3 favorites: the label follows, a new visit shows the stored state, -5 lists them by type. */
    @Test
    public void favoritesAddAndRemoveByType() {
        MovieDetailsActivity movie = details(MovieDetailsActivity.class, "MOVIE_ID", 3, "MOVIE_CATEGORY_ID", 2).get();
        SeriesDetailsActivity series = details(SeriesDetailsActivity.class, "SERIES_ID", 2, "SERIES_CATEGORY_ID", 22).get();
        // Two comment_get requests mean both screens have loaded, which the favorite buttons need
        // in order to act.
        await(() -> requests("comment_get") == 2);
        assertEquals("Add to favorites", text(movie, R.id.btn_favorite));
        // The labels are checked right after the clicks with no wait, so the toggle must update
        // both the stored state and the label synchronously.
        movie.findViewById(R.id.btn_favorite).performClick();
        series.findViewById(R.id.btn_favorite).performClick();
        assertEquals("Remove from favorites", text(movie, R.id.btn_favorite));
        assertEquals("Remove from favorites", text(series, R.id.btn_favorite));
        // A new movie 3 screen, even with category -5, must read the stored favorite state when it
        // opens.
        MovieDetailsActivity again = details(MovieDetailsActivity.class, "MOVIE_ID", 3, "MOVIE_CATEGORY_ID", -5).get();
        assertEquals("Remove from favorites", text(again, R.id.btn_favorite));

        // ItemsActivity with -5 lists the favorites of the given CONTENT_TYPE: type 1 shows only
        // movie 3, and type 2 shows only series 2.
        ItemsActivity movies = open(ItemsActivity.class, "CONTENT_TYPE", 1, "CATEGORY_ID", -5);
        assertEquals(Arrays.asList("The Long Letter"), grid(movies, R.id.rv_items));
        assertEquals(3, tap(movies, movies.findViewById(R.id.rv_items), 0).getIntExtra("MOVIE_ID", 0));
        ItemsActivity seriesList = open(ItemsActivity.class, "CONTENT_TYPE", 2, "CATEGORY_ID", -5);
        assertEquals(Arrays.asList("Home Again"), grid(seriesList, R.id.rv_items));
        assertEquals(2, tap(seriesList, seriesList.findViewById(R.id.rv_items), 0).getIntExtra("SERIES_ID", 0));

        // Clicking again removes both favorites, so freshly opened -5 lists must be empty.
        movie.findViewById(R.id.btn_favorite).performClick();
        series.findViewById(R.id.btn_favorite).performClick();
        assertEquals("Add to favorites", text(movie, R.id.btn_favorite));
        assertEquals("Add to favorites", text(series, R.id.btn_favorite));
        assertEquals(0, grid(open(ItemsActivity.class, "CONTENT_TYPE", 1, "CATEGORY_ID", -5), R.id.rv_items).size());
        assertEquals(0, grid(open(ItemsActivity.class, "CONTENT_TYPE", 2, "CATEGORY_ID", -5), R.id.rv_items).size());
    }

    /** The panel has no such movie or series: the screens stay empty, and play, rate and favorite do nothing. */
    @Test
    public void panelErrorOnDetailsLoad() {
        MovieDetailsActivity movie = details(MovieDetailsActivity.class, "MOVIE_ID", 99, "MOVIE_CATEGORY_ID", 2).get();
        SeriesDetailsActivity series = details(SeriesDetailsActivity.class, "SERIES_ID", 99, "SERIES_CATEGORY_ID", 21).get();
        // The panel knows no movie or series 99, so both detail requests get an error answer.
        await(() -> requests("movie") == 1 && requests("series_info") == 1);
        // Nothing on screen tells that the error arrived: let its answer reach the main thread.
        long until = System.currentTimeMillis() + 500;
        await(() -> System.currentTimeMillis() > until);

        assertEquals("", text(movie, R.id.txt_title));
        assertEquals("", text(series, R.id.txt_title));
        assertEquals(0, grid(series, R.id.rv_seasons).size());
        // No comment_get at all: comments are only requested after the details load succeeds.
        assertEquals(0, requests("comment_get"));
        // With no item loaded, play, rate and favorite must all ignore the click: no activity
        // starts, no dialog opens and the labels stay unchanged.
        movie.findViewById(R.id.btn_play).performClick();
        movie.findViewById(R.id.btn_rate).performClick();
        movie.findViewById(R.id.btn_favorite).performClick();
        series.findViewById(R.id.btn_rate).performClick();
        series.findViewById(R.id.btn_favorite).performClick();
        assertNull(shadowOf(movie).getNextStartedActivity());
        assertNull(ShadowDialog.getLatestDialog());
        assertEquals("Add to favorites", text(movie, R.id.btn_favorite));
        assertEquals("Add to favorites", text(series, R.id.btn_favorite));
    }
}
