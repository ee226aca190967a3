/*
 * Shows one series' details screen with its seasons, episodes and viewer comments. Each time the
 * screen starts, it reads the favorite state from ChannelRepository and fetches the series by
 * category and id. It then fills the header views, lists seasons in a grid with the selected
 * season's episodes below, and requests comments. Picking a season replaces the shared episodes
 * list and selectedSeason, which both the episode rows and the player title read; tapping an
 * episode opens VodPlayerActivity. The rate button opens a rating dialog whose submitted text is
 * posted as a comment with the last chosen rating. A clock ticker keeps time and date labels
 * current.
 */
package ps.intro.Actiontv.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.text.format.Time;
import android.util.Base64;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatRatingBar;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.androidnetworking.error.ANError;
import com.bumptech.glide.Glide;
import com.codemybrainsout.ratingdialog.RatingDialog;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ps.intro.Actiontv.AppHelper;
import ps.intro.Actiontv.ApiClient;
import ps.intro.Actiontv.ClockTicker;
import ps.intro.Actiontv.R;
import ps.intro.Actiontv.demand.NameDialog;
import ps.intro.Actiontv.database.ChannelRepository;
import ps.intro.Actiontv.model.Bouquet;
import ps.intro.Actiontv.model.Favorite;
import ps.intro.Actiontv.model.Genre;
import ps.intro.Actiontv.model.SeriesItem;

/**
 * The activity is its own click listener, so the favorite and rate buttons share onClick, which
 * tells them apart by view id.
 */
public class SeriesDetailsActivity extends AppCompatActivity implements View.OnClickListener {
    private RecyclerView seasonsRecycler;
    private RecyclerView episodesRecycler;
    private SeasonAdapter seasonAdapter;
    private EpisodeAdapter episodeAdapter;
    /**
     * Replaced by the fetched series' own season list (a null list becomes an empty one), so it is
     * never null once onStart's fetch succeeds.
     */
    private List<Bouquet> seasons;
    /**
     * Holds a reference to the selected season's genres list, not a copy; every reassignment must
     * be followed by episodeAdapter.notifyDataSetChanged().
     */
    private List<Genre> episodes;
    /**
     * Defaults to -1 when the launching intent carries no SERIES_ID extra, and that value is then
     * passed to the repository as is.
     */
    private int seriesId;
    private int categoryId;
    /**
     * Null until fetchSeries succeeds; onClick and the rating flow check it, and loadComments and
     * the episode rows dereference it.
     */
    private SeriesItem series;
    private Button favoriteButton, rateButton;
    /**
     * Mirrors the repository's favorite flag; it is set in onStart and flipped in onClick so the
     * button label matches.
     */
    private boolean isFavorite;
    private ImageView posterView;
    private TextView titleView;
    private TextView navbarTitleView;
    private TextView dateView;
    private TextView overviewView;
    private TextView castText;
    /**
     * Index into seasons; read by every episode row label and by the player title, and reset to 0
     * after each fetch.
     */
    private int selectedSeason;
    private RatingBar ratingBar;

//////COMMENTS///////
    float userRating = 0;
    private List<SeriesComment> comments;
    private CommentAdapter commentAdapter;
    private RecyclerView commentsRecycler;



    /**
     * Requests this series' comments and rebuilds the shared comments list. It reads series.id, so
     * it must run only after the fetch has set series, as onStart's success callback does.
     */
    private void loadComments() {
        JSONObject request = new JSONObject();
        try {
            request.put("mode", "comment_get");
            request.put("for", "series");
            request.put("series_id", series.id);

        } catch (JSONException e) {
            e.printStackTrace();
        }

        ApiClient.getInstance().sendRequest(request, new ApiClient.ApiObjectCallback() {
            @Override
            public void onSuccess(JSONObject response) {
                // Clearing first makes each reload (one per onStart) replace the list instead of
                // appending duplicates.
                comments.clear();
                try {
                    JSONArray array = response.getJSONArray("comments");
                    for (int i = 0; i < array.length(); i++) {
                        try {
                            JSONObject comment = array.getJSONObject(i);
                            SeriesComment item = new SeriesComment();
                            item.name = comment.getString("name");
                            item.comment = comment.getString("comment");
                            item.date = comment.getString("dtime");
                            item.rating = comment.getDouble("rating");
                            comments.add(item);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        // Sizes the recycler at 300 pixels per returned entry, including skipped
                        // ones; for example, 4 entries give a height of 1200.
                        commentsRecycler.getLayoutParams().height = array.length() * 300;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // Runs even when the array is missing, so the cleared, empty list is shown.
                commentAdapter.notifyDataSetChanged();
            }

            @Override
            public void onError(ANError error) {
                // On failure the list is not cleared, so comments from an earlier load stay on
                // screen.
                Log.e("COMMENTS_ERR", "" + error.getErrorBody());
            }
        });
    }

    /**
     * Binds a ClockTicker to the time and date labels. Each tick formats the same instant twice;
     * "hh" is 12-hour without AM/PM, so 14:05 shows as 02:05.
     */
    private void setupClock() {
        final TextView currentTimeView = findViewById(R.id.txt_clock);
        final TextView todayView = findViewById(R.id.txt_today);
        final ClockTicker clockTicker = new ClockTicker(this);

        clockTicker.start(new ClockTicker.ClockListener() {
            @Override
            public void onStart(Time time) {

            }

            @Override
            public void onTick(Time time) {
                currentTimeView.setText(DateFormat.format("hh:mm", time.toMillis(true)).toString());
                todayView.setText(DateFormat.format("dd/MM/yyyy", time.toMillis(true)).toString());

            }
        });
    }

    /**
     * Creates comments and commentAdapter, which loadComments needs. onCreate calls this before
     * onStart can start a load.
     */
    private void setupCommentList() {
        commentsRecycler = findViewById(R.id.rv_comments);
        commentsRecycler.setNestedScrollingEnabled(false);
        comments = new ArrayList<>();
        commentAdapter = new CommentAdapter();
        commentsRecycler.setLayoutManager(new LinearLayoutManager(this));
        commentsRecycler.setAdapter(commentAdapter);
    }


    /**
     * Posts the dialog's text as a comment on this series. The stored user name has its spaces
     * replaced by %20 ("A B" becomes "A%20B"), and "unknown" is used when no name is stored.
     * Success shows the server's message but does not reload the comment list.
     */
    private void postComment(final String comment) {
        String name = AppHelper.getPreferences(SeriesDetailsActivity.this).getString("SP_COMMENT_USER_NAME", "unknown").replaceAll(" ", "%20");


        JSONObject request = new JSONObject();
        try {
            request.put("mode", "comment_add");
            request.put("for", "series");
            request.put("series_id", series.id);
            request.put("name", name);
            // The text is sent with a "base64:" prefix. Base64.DEFAULT inserts
            // line breaks into long output, and getBytes() uses the platform default charset.
            request.put("comment", "base64:" + Base64.encodeToString(comment.getBytes(), Base64.DEFAULT));
            // The cast truncates the float rating, so 4.5 stars is sent as 4.
            request.put("ratingPoints", (int) userRating);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        ApiClient.getInstance().sendRequest(request, new ApiClient.ApiObjectCallback() {
            @Override
            public void onSuccess(JSONObject response) {
                try {
                    // If the response has no "message", getString throws and no toast is shown.
                    Toast.makeText(SeriesDetailsActivity.this, "" + response.getString("message"), Toast.LENGTH_LONG).show();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(ANError error) {
                Log.e("SEND_COMMENT_ERR", "" + error.getErrorDetail());
            }
        });
    }

    private void showError(String msg) {

    }

    /**
     * Builds and shows the rating dialog. When no user name is stored, a NameDialog is shown
     * first, but the rating dialog is still built and shown in the same call.
     */
    private void showRatingDialog() {
        String name = AppHelper.getPreferences(SeriesDetailsActivity.this).getString("SP_COMMENT_USER_NAME", "");

        if (name.length() == 0) {
            NameDialog nameDialog = new NameDialog();
            nameDialog.show(getSupportFragmentManager(), "name");
        }

        RatingDialog.Builder builder = new RatingDialog.Builder(this);
        // The library's star bar tops out at five, so a threshold of 6 is never reached and every
        // rating leads to the feedback form, whose submit posts the comment.
        builder.threshold(6);
        builder.title(getResources().getString(R.string.txt_what_do_think_sereis) // Title of dialog
        );
// Hint of editText
        builder.formHint(getResources().getString(R.string.txt_type_comment));
        builder.ratingBarColor(R.color.colorPrimary);

        builder.ratingBarBackgroundColor(R.color.colorPrimaryDark);
        builder.feedbackTextColor(R.color.colorPrimaryDark);
        builder.onRatingChanged(new RatingDialog.Builder.RatingDialogListener() {
            @Override
            public void onRatingSelected(float rating, boolean fromUser) {
                // Only the latest rating is kept; postComment reads it when the form is submitted.
                userRating = rating;
            }
        });

        builder.onRatingBarFormSumbit(new RatingDialog.Builder.RatingDialogFormListener() {
            @Override
            public void onFormSubmitted(String comment) {
                // Surrounding whitespace is removed before posting; an empty result is still
                // posted.
                comment = comment.trim();
                postComment(comment);
            }
        });

// Show dialog
        builder.build().show();

    }

    /**
     * One parsed comment. The date is the raw "dtime" string from the server, and the rating is
     * later cast to float for the row's RatingBar.
     */
    class SeriesComment {
        public String name;
        public String comment;
        public String date;
        public double rating;
    }


    @Override
    public void onClick(View view) {
        // Dispatches by the clicked view's id; the btn_rate case falls into an empty default,
        // which has no further effect.
        switch (view.getId()) {
            case R.id.btn_favorite:
                if (isFavorite) {
                    // The type argument 3 is used in every favorite call here (isFavorite,
                    // addFavorite, removeFavorite), so all of them must agree for the toggle to
                    // find its own entry.
                    ChannelRepository.getInstance().removeFavorite(seriesId, 3);
                    favoriteButton.setText(R.string.txt_add_favorite);
                    isFavorite = false;
                } else {
                    // details not loaded yet, nothing to store
                    if (series == null) {
                        break;
                    }
                    ChannelRepository.getInstance().addFavorite(new Favorite(0, this.seriesId, series.title, series.posterUrl, "", 3));
                    // The label and flag change only after the repository call, and only when
                    // series is loaded, so the button never claims a favorite that was not stored.
                    favoriteButton.setText(R.string.txt_remove_from_favorites);
                    isFavorite = true;
                }
                break;
            case R.id.btn_rate:
                // Rating needs the loaded series, whose id the comment is posted under.
                if (series != null) {
                    showRatingDialog();
                }
            default:
        }
    }


    /**
     * Calls initialize before anything reads preferences and sets the layout before looking up
     * views. Adapters are attached with empty lists so their item counts are valid before the
     * fetch returns. The clock and comment list are set up here once; data loading is left to
     * onStart.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        AppHelper.initialize(getBaseContext());
        setContentView(R.layout.activity_series_details);
        hideSystemUi();
        favoriteButton = findViewById(R.id.btn_favorite);
        rateButton = findViewById(R.id.btn_rate);
        posterView = findViewById(R.id.img_poster);
        titleView = findViewById(R.id.txt_title);
        navbarTitleView = findViewById(R.id.txt_navbar_title);
        dateView = findViewById(R.id.txt_date);
        overviewView = findViewById(R.id.txt_overview);
        castText = findViewById(R.id.txt_cast);
        seasonsRecycler = findViewById(R.id.rv_seasons);
        episodesRecycler = findViewById(R.id.rv_episodes);

        seasons = new ArrayList<>();
        episodes = new ArrayList<>();

        this.seriesId = getIntent().getIntExtra("SERIES_ID", -1);
        // Like seriesId, this falls back to -1 when the extra is missing.
        this.categoryId = getIntent().getIntExtra("SERIES_CATEGORY_ID", -1);

        seasonAdapter = new SeasonAdapter();
        episodeAdapter = new EpisodeAdapter();

        // Seasons appear three per row; episodes appear in a single vertical column.
        seasonsRecycler.setLayoutManager(new GridLayoutManager(this, 3));
        seasonsRecycler.setAdapter(seasonAdapter);
        episodesRecycler.setLayoutManager(new LinearLayoutManager(this));
        episodesRecycler.setAdapter(episodeAdapter);

        TextView genreText = findViewById(R.id.txt_genre);

        favoriteButton.setOnClickListener(this);
        rateButton.setOnClickListener(this);
////////ratings//////

        ratingBar = findViewById(R.id.movie_rating_bar);
        ratingBar.setMax(10);

///clock//////////
        setupClock();
///comment list
        setupCommentList();
    }

    // make full screen
    public void hideSystemUi() {
        // API levels 12 to 18 only hide the navigation bar; level 11 and below match neither
        // branch and keep the system bars.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB && Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) { // lower api
            View v = this.getWindow().getDecorView();
            v.setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            //for new api versions.
            View decorView = getWindow().getDecorView();
            // Sticky immersive mode lets a swipe reveal the bars briefly, after which they hide
            // again without further code here.
            int uiOptions = View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY |
                    View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
            decorView.setSystemUiVisibility(uiOptions);
        }
    }

    /**
     * The back key is handled on release and routed to onBackPressed; every other key returns
     * false without reaching the superclass.
     */
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            onBackPressed();
            return true;
        }
        return false;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The toolbar's home action closes this screen directly instead of going through
            // onBackPressed.
            case android.R.id.home:
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Runs on every return to the screen, for example after the player closes, so the favorite
     * state, the series and the comments are all loaded again.
     */
    @Override
    protected void onStart() {
        super.onStart();
        this.isFavorite = ChannelRepository.getInstance().isFavorite(seriesId, 3);
        this.favoriteButton.setText(isFavorite ? R.string.txt_remove_from_favorites : R.string.txt_add_favorite);

        ChannelRepository.getInstance().fetchSeries(categoryId, seriesId, new ChannelRepository.DetailsCallback() {
            @Override
            public void onSuccess(SeriesItem series) {
                SeriesDetailsActivity.this.series = series;
                // The seasons field now refers to the same list as series.seasons, which the
                // player title reads; the two differ only when the fetched list was null and an
                // empty one is used instead.
                SeriesDetailsActivity.this.seasons = series.seasons;
                if (SeriesDetailsActivity.this.seasons == null) {
                    SeriesDetailsActivity.this.seasons = new ArrayList<>();
                }
                titleView.setText(series.title);
                navbarTitleView.setText(series.title);
                dateView.setText(series.releaseDate);
                overviewView.setText(series.overview);
                castText.setText(series.cast);
                // The poster is requested only for a non-empty URL; otherwise posterView keeps its
                // previous image.
                if (series.posterUrl != null && series.posterUrl.length() > 0)
                    Glide.with(SeriesDetailsActivity.this).load(series.posterUrl).into(posterView);

                if (episodes == null) {
                    episodes = new ArrayList<>();
                }

                // The first season's episodes are shown by default, so selectedSeason goes back to 0
                // for the labels and the player title. A season without episodes shows an empty list.
                if (seasons.size() != 0) {
                    selectedSeason = 0;
                    episodes = seasons.get(0).genres;
                    if (episodes == null) {
                        episodes = new ArrayList<>();
                    }
                    episodeAdapter.notifyDataSetChanged();
                }
                // The season grid is refreshed even when the series has no seasons, which clears
                // any rows left from a previous fetch.
                seasonAdapter.notifyDataSetChanged();

                // Called last because loadComments reads series.id, which is only set above.
                loadComments();
            }

            @Override
            public void onError(Exception e) {
                showError(e.getMessage() + "");
            }
        });
    }



    /**
     * Reads its item count from the activity's current comments list, so it shows whatever list
     * loadComments last built.
     */
    class CommentAdapter extends RecyclerView.Adapter<CommentHolder> {

        @Override
        public CommentHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // attachToRoot is false because the RecyclerView attaches the row itself; the parent
            // is passed only to resolve layout parameters.
            LayoutInflater layoutInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View view = layoutInflater.inflate(R.layout.vod_details_activity_comment_list_item, parent, false);
            return new CommentHolder(view);

        }

        @Override
        public void onBindViewHolder(CommentHolder holder, int position) {
            holder.bind(position);
        }

        @Override
        public int getItemCount() {
            return SeriesDetailsActivity.this.comments.size();
        }
    }

    /**
     * Rows read their fields from the shared comments list at bind time rather than holding their
     * own copy.
     */
    class CommentHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private TextView nameView;
        private TextView commentView;
        private TextView dateView;
        private AppCompatRatingBar ratingBar;

        public CommentHolder(View itemView) {
            super(itemView);
            nameView = itemView.findViewById(R.id.txt_name);
            commentView = itemView.findViewById(R.id.txt_comment);
            dateView = itemView.findViewById(R.id.txt_date);
            ratingBar = itemView.findViewById(R.id.rating_bar);
        }

        /**
         * Each call looks up the same position again, so the list must not shrink between the
         * adapter's notify and the bind.
         */
        public void bind(int position) {
            nameView.setText(comments.get(position).name);
            commentView.setText(comments.get(position).comment);
            dateView.setText(comments.get(position).date);
            ratingBar.setRating((float) comments.get(position).rating);
        }

        @Override
        public void onClick(View view) {

        }
    }

    ////////////////// SEASONS

    class SeasonAdapter extends RecyclerView.Adapter<SeasonHolder> {

        @Override
        public SeasonHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            LayoutInflater layoutInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View view = layoutInflater.inflate(R.layout.list_item_side_series, parent, false);
            return new SeasonHolder(view);
        }

        @Override
        public void onBindViewHolder(SeasonHolder holder, int position) {
            holder.bind(position);
        }

        @Override
        public int getItemCount() {
            return SeriesDetailsActivity.this.seasons.size();
        }
    }

    /**
     * Stores the bound position so that a tap on the row knows which season to open.
     */
    class SeasonHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private TextView titleView;
        private int position;
        private LinearLayout holderView;

        public SeasonHolder(View itemView) {
            super(itemView);
            holderView = itemView.findViewById(R.id.holder);
            titleView = itemView.findViewById(R.id.txt_title);
            holderView.setOnClickListener(this);
        }

        public void bind(int position) {
            this.position = position;
            Bouquet season = seasons.get(position);
            // Joins the localized season label and the season name with a space, for example label
            // plus "2".
            titleView.setText(getResources().getString(R.string.txt_season) + " "+season.name);
        }

        @Override
        public void onClick(View v) {
            // Sets selectedSeason before refreshing the episodes, because the rebound rows read it
            // for their season label. The season grid itself is not refreshed.
            selectedSeason = position;
            episodes = seasons.get(position).genres;
            if (episodes == null) {
                episodes = new ArrayList<>();
            }
            episodeAdapter.notifyDataSetChanged();
        }
    }


    /**
     * Counts the current episodes reference, so replacing that field and calling
     * notifyDataSetChanged is enough to show another season.
     */
    class EpisodeAdapter extends RecyclerView.Adapter<EpisodeHolder> {

        @Override
        public EpisodeHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            LayoutInflater layoutInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View view = layoutInflater.inflate(R.layout.list_item_episodes_series_details_activity, parent, false);
            return new EpisodeHolder(view);
        }

        @Override
        public void onBindViewHolder(EpisodeHolder holder, int position) {
            holder.bind(position);
        }

        @Override
        public int getItemCount() {
            return SeriesDetailsActivity.this.episodes.size();
        }
    }

    class EpisodeHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private TextView titleView;
        private ImageView imageView;
        private int position;
        private TextView seasonView;
        private LinearLayout holderView;

        public EpisodeHolder(View itemView) {
            super(itemView);
            holderView = itemView.findViewById(R.id.holder);
            imageView = itemView.findViewById(R.id.image);
            titleView = itemView.findViewById(R.id.txt_title);
            seasonView = itemView.findViewById(R.id.txt_season);

            holderView.setOnClickListener(this);
        }

        /**
         * Shows the last dot-separated part of the episode name followed by " Episode"; "S01.E02"
         * becomes "E02 Episode". A name without dots shows in full with the suffix. A name made
         * only of dots splits into an empty array, so the full name set just before stays.
         */
        public void bind(int position) {
            this.position = position;
            Genre episode = episodes.get(position);
            String[] splited = episode.name.split("\\.");

            titleView.setText(episode.name);

            // The label uses selectedSeason, not any field of the episode, which is correct only
            // because episodes always comes from that same season.
            seasonView.setText("Season "+ seasons.get(selectedSeason).name);
            if(splited.length > 0){
                titleView.setText(splited[splited.length-1] + " Episode");
            }

            // Every episode row shows the series poster; episodes have no image of their own here.
            if (series.posterUrl != null && series.posterUrl.length() > 0)
                Glide.with(SeriesDetailsActivity.this).load(series.posterUrl).into(imageView);

        }

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.holder:
                    Genre episode = episodes.get(position);
                    Intent i = new Intent(SeriesDetailsActivity.this, VodPlayerActivity.class);
                    // Combines the two ids as series id times 1000 plus episode id, so series 12,
                    // episode 7 gives 12007; the result is distinct within a series only while
                    // episode ids stay below 1000.
                    i.putExtra("VIDEO_ID", series.id * 1000 + episode.id);
                    // Uses the full episode name, not the shortened row label, for example "Title
                    // | Season 1 | Episode S01.E02".
                    i.putExtra("VIDEO_TITLE",
                            series.title +
                                    " | Season " +series.seasons.get(selectedSeason).name+
                                    " | Episode " + episode.name);
                    i.putExtra("VIDEO_POSTER_URL", series.posterUrl);
                    // The episode's value field is passed to the player as the stream URL.
                    i.putExtra("VIDEO_URL", episode.value);
                    startActivity(i);
                    break;
                default:
            }
        }
    }
}
