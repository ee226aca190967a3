/*
 * Shows one movie's details: the launching intent supplies a movie id and category id, and each
 * time the activity starts the channel repository is asked for the movie, whose fields then fill
 * the text views, rating bar and poster before its comments are fetched. All three buttons go
 * through one click handler: play opens the player with the loaded movie, favorite toggles a
 * repository entry stored with type code 2, and rate opens a rating dialog whose submitted text is
 * posted as a comment. The field movie stays null until the repository callback runs, so play,
 * rate and adding a favorite do nothing before then. The comments list is shared between the
 * network callback that fills it and the adapter that reads it by position.
 */
package ps.intro.Actiontv.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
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
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatRatingBar;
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

import ps.intro.Actiontv.ApiClient;
import ps.intro.Actiontv.AppHelper;
import ps.intro.Actiontv.ClockTicker;
import ps.intro.Actiontv.R;
import ps.intro.Actiontv.database.ChannelRepository;
import ps.intro.Actiontv.model.Favorite;
import ps.intro.Actiontv.model.VodItem;
import ps.intro.Actiontv.demand.NameDialog;

public class MovieDetailsActivity extends AppCompatActivity implements View.OnClickListener {

    private Button playButton, rateButton, favoriteButton;
    private ImageView posterView;
    private TextView titleView, navbarTitleView, dateView, overviewView, castView, genresView, ratingView ;
    /**
     * Both ids default to -1 when the intent lacks the extra, and are passed to the repository
     * unchanged.
     */
    private int movieId, categoryId;
    /**
     * Null until the repository's onLoaded callback assigns it; click handlers check it before
     * use.
     */
    private VodItem movie;
    /**
     * Re-read from the repository in each onStart and flipped locally in onClick, so the button
     * label follows it.
     */
    private boolean isFavorite;

    private RatingBar movieRatingBar;

    private TextView genreView;

    @Override
    public void onClick(View view) {
        switch (view.getId())
        {
            case R.id.btn_play:
                if(movie!=null)
                {
                    Intent intent = new Intent(this, VodPlayerActivity.class);
                    intent.putExtra("VIDEO_ID", movie.id);
                    intent.putExtra("VIDEO_TITLE", movie.title);
                    intent.putExtra("VIDEO_POSTER_URL", movie.posterUrl);
                    // The player receives the stream URL of the loaded item, not a value from this
                    // activity's own intent.
                    intent.putExtra("VIDEO_URL", movie.streamUrl);
                    startActivity(intent);
                }
                break;

            case R.id.btn_favorite:
                // Removal keys on movieId from the intent, while adding uses movie.id from the
                // loaded item; both use the same type code 2 that onStart queries.
                if(isFavorite)
                {
                    isFavorite = false;
                    ChannelRepository.getInstance().removeFavorite(movieId, 2);
                    favoriteButton.setText(R.string.txt_add_favorite);
                }
                else
                {
                    // details not loaded yet, nothing to store
                    if(movie==null)
                    {
                        break;
                    }
                    isFavorite = true;
                    ChannelRepository.getInstance().addFavorite(new Favorite(0, movie.id, movie.title, movie.posterUrl, movie.streamUrl, 2));
                    favoriteButton.setText(R.string.txt_remove_from_favorites);
                }
                break;

            case R.id.btn_rate:
                if(movie!=null)
                {
                    showRatingDialog();
                }
                break;
        }
    }

    private void showError(String message) {
    }

    /**
     * Created empty in initCommentList, refilled by loadComments, and read by index in
     * CommentViewHolder.bind.
     */
    private List<CommentItem> comments;

    /**
     * One comment parsed from an entry of the server's "comments" array; rating is kept as a
     * double and cast to float when bound.
     */
    class CommentItem
    {
        public String name;
        public String comment;
        public String date;
        public double rating;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        AppHelper.initialize(getBaseContext());

        setContentView(R.layout.activity_movie_details);

        setImmersiveMode();

        playButton = findViewById(R.id.btn_play);
        rateButton = findViewById(R.id.btn_rate);
        favoriteButton = findViewById(R.id.btn_favorite);
        posterView = findViewById(R.id.img_poster);
        titleView = findViewById(R.id.txt_title);
        navbarTitleView = findViewById(R.id.txt_navbar_title);
        dateView = findViewById(R.id.txt_date);
        overviewView = findViewById(R.id.txt_overview);
        castView = findViewById(R.id.txt_cast);
        genresView = findViewById(R.id.txt_genres);
        ratingView = findViewById(R.id.txt_rating);

        movieId = getIntent().getIntExtra("MOVIE_ID", -1);
        categoryId = getIntent().getIntExtra("MOVIE_CATEGORY_ID", -1);

        playButton.setOnClickListener(this);
        rateButton.setOnClickListener(this);
        favoriteButton.setOnClickListener(this);

        genreView = findViewById(R.id.txt_genre);

        movieRatingBar = findViewById(R.id.movie_rating_bar);
        // The loaded item's rating is applied with setRating in onStart.
        movieRatingBar.setMax(10);

        showClock();
        // onCreate runs before onStart, so the list and adapter exist before loadComments can
        // touch them.
        initCommentList();
    }

    private RecyclerView commentList;
    private CommentAdapter commentAdapter;

    private void showClock() {
        final TextView clockView = findViewById(R.id.txt_clock);
        final TextView todayView = findViewById(R.id.txt_today);

        new ClockTicker(this).start(new ClockTicker.ClockListener() {

            @Override
            public void onTick(Time time) {
                // "hh" is a 12-hour field with no AM/PM marker, so 14:05 is shown as 02:05.
                clockView.setText(DateFormat.format("hh:mm", time.toMillis(true)).toString());
                todayView.setText(DateFormat.format("dd/MM/yyyy", time.toMillis(true)).toString());
            }

            @Override
            public void onStart(Time time) {}
        });
    }

    private void initCommentList()
    {
        commentList = findViewById(R.id.rv_comments);
        // Scrolling is left to the enclosing layout; loadComments sets the list's height
        // explicitly instead.
        commentList.setNestedScrollingEnabled(false);

        comments = new ArrayList<>();

        commentAdapter = new CommentAdapter();
        commentList.setLayoutManager(new LinearLayoutManager(this));

        commentList.setAdapter(commentAdapter);
    }

    class CommentViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener
    {
        private TextView nameView, commentView, dateView;
        private AppCompatRatingBar ratingBar;

        public CommentViewHolder(View itemView)
        {
            super(itemView);

            nameView = itemView.findViewById(R.id.txt_name);
            commentView = itemView.findViewById(R.id.txt_comment);
            dateView = itemView.findViewById(R.id.txt_date);
            ratingBar = itemView.findViewById(R.id.rating_bar);

        }


        @Override
        public void onClick(View v)
        {

        }

        /**
         * Reads the shared comments list directly, so pos must be below its current size.
         */
        public void bind(final int pos)
        {
            nameView.setText(comments.get(pos).name);
            commentView.setText(comments.get(pos).comment);
            dateView.setText(comments.get(pos).date);
            ratingBar.setRating((float) comments.get(pos).rating);
        }
    }

    class CommentAdapter extends RecyclerView.Adapter<CommentViewHolder>
    {
        @Override
        public int getItemCount()
        {
            return comments.size();
        }

        @Override
        public void onBindViewHolder(CommentViewHolder holder, int position)
        {
            holder.bind(position);
        }

        @Override
        public CommentViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
        {
            LayoutInflater inflater = (LayoutInflater)MovieDetailsActivity.this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            View listItemLayout = inflater.inflate(R.layout.vod_details_activity_comment_list_item, parent, false);
            return new CommentViewHolder(listItemLayout);
        }
    }

    /**
     * Updated by the dialog's rating listener and read by sendComment; it keeps the last value
     * across dialogs.
     */
    float userRating = 0;

    private void sendComment(String comment)
    {
        // The default "unknown" applies only when the key is absent; only spaces are encoded, so
        // "a b" is sent as "a%20b".
        String userName = AppHelper.getPreferences(this).getString("SP_COMMENT_USER_NAME", "unknown").replaceAll(" ", "%20");

        JSONObject params = new JSONObject();
        try
        {
            params.put("mode", "comment_add");
            params.put("for", "movie");
            // movie is non-null here because the rate button only opens the dialog once details
            // have loaded.
            params.put("movie_id", movie.id);
            params.put("name", userName);
            // The "base64:" prefix marks the encoded text. Base64.DEFAULT wraps
            // lines every 76 characters.
            params.put("comment", "base64:"+ Base64.encodeToString(comment.getBytes(), Base64.DEFAULT));
            // The float rating is truncated, so 4.5 is sent as 4.
            params.put("ratingPoints", (int) userRating);
        }
        catch (JSONException e)
        {
            // On a JSON failure the request is still sent with whatever keys were already added.
            e.printStackTrace();
        }

        ApiClient.getInstance().sendRequest(params, new ApiClient.ApiObjectCallback()
        {
            @Override
            public void onError(ANError error)
            {
                Log.e("SEND_COMMENT_ERR", ""+error.getErrorDetail());
            }

            @Override
            public void onSuccess(JSONObject response)
            {
                try
                {
                    // The server's "message" text is shown to the user as-is; a missing key only
                    // prints a stack trace.
                    Toast.makeText(MovieDetailsActivity.this, ""+ response.getString("message"), Toast.LENGTH_LONG).show();
                } catch (JSONException e)
                {
                    e.printStackTrace();
                }
            }
        });
    }

    private void loadComments()
    {
        JSONObject params = new JSONObject();
        try
        {
            params.put("mode", "comment_get");
            params.put("for", "movie");
            params.put("movie_id", movie.id);
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }

        ApiClient.getInstance().sendRequest(params, new ApiClient.ApiObjectCallback()
        {
            @Override
            public void onError(ANError error)
            {
                Log.e("COMMENTS_ERR", ""+error.getErrorBody());
            }

            @Override
            public void onSuccess(JSONObject response)
            {
                // Clearing first keeps repeated onStart calls from piling up duplicates; if
                // "comments" is missing, the list stays empty.
                comments.clear();

                try
                {
                    JSONArray arr = response.getJSONArray("comments");

                    for (int i = 0; i<arr.length(); i++)
                    {
                        // Each entry has its own try, so a malformed entry is skipped and the rest
                        // are still added.
                        try
                        {
                            JSONObject obj = arr.getJSONObject(i);
                            CommentItem item = new CommentItem();
                            item.name = obj.getString("name");
                            item.comment = obj.getString("comment");
                            item.date = obj.getString("dtime");
                            item.rating = obj.getDouble("rating");

                            comments.add(item);
                        }
                        catch (JSONException e)
                        {
                            e.printStackTrace();
                        }

                        // The height counts every array entry, including skipped ones: four
                        // entries give 4 * 300 = 1200 pixels.
                        commentList.getLayoutParams().height = arr.length()*300;
                    }

                }
                catch (JSONException e)
                {
                    e.printStackTrace();
                }

                // Runs even after a parse failure, so a cleared list is redrawn empty.
                commentAdapter.notifyDataSetChanged();
            }
        });
    }

    private void showRatingDialog()
    {
        SharedPreferences preferences = AppHelper.getPreferences(this);
        String userName = preferences.getString("SP_COMMENT_USER_NAME", "");

        // The name dialog is shown, but the rating dialog below is still built and shown in the
        // same call.
        if(userName.length()==0)
        {
            new NameDialog().show(getSupportFragmentManager(), "name");
        }

        RatingDialog.Builder builder = new RatingDialog.Builder(this);

        builder.threshold(6f);
        builder.title(getResources().getString(R.string.txt_what_do_think_movie));
        builder.formHint(getResources().getString(R.string.txt_type_comment));
        builder.ratingBarColor(R.color.colorPrimary);
        builder.ratingBarBackgroundColor(R.color.colorPrimaryDark);
        builder.feedbackTextColor(R.color.colorPrimaryDark);
        builder.onRatingChanged(new RatingDialog.Builder.RatingDialogListener()
        {
            @Override
            public void onRatingSelected(float rating, boolean fromUser)
            {
                // Stores every change, so the last rating before submit is the one sent.
                userRating = rating;
            }
        });

        builder.onRatingBarFormSumbit(new RatingDialog.Builder.RatingDialogFormListener()
        {
            @Override
            public void onFormSubmitted(String comment)
            {
                // Surrounding whitespace is trimmed before the text is base64-encoded in
                // sendComment.
                sendComment(comment.trim());
            }
        });

        builder.build().show();
    }

    public void setImmersiveMode()
    {
        // Versions above Honeycomb and below KitKat only hide the navigation bar; KitKat and later
        // add sticky immersive mode; Honeycomb and older get neither.
        if(Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB && Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT)
        {
            View v = this.getWindow().getDecorView();
            v.setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
        }
        else if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
        {
            //for new api versions.
            View decorView = getWindow().getDecorView();
            int uiOptions = View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
            decorView.setSystemUiVisibility(uiOptions);
        }
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {

        // Back is handled on key release and consumed; every other key returns false so it is not
        // consumed here.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            onBackPressed();
            return true;
        }

        return false;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
            // The toolbar's up arrow closes this screen.
            case android.R.id.home :
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Checked on every start, so a favorite changed elsewhere is reflected when the user
        // returns.
        isFavorite = ChannelRepository.getInstance().isFavorite(movieId, 2);

        if(isFavorite)
        {
            favoriteButton.setText(R.string.txt_remove_from_favorites);
        }
        else
        {
            favoriteButton.setText(R.string.txt_add_favorite);
        }

        // The IS_NETFLIX extra defaults to false and is passed through to the repository.
        ChannelRepository.getInstance().loadMovie(categoryId, movieId, getIntent().getBooleanExtra("IS_NETFLIX", false), new ChannelRepository.MovieDetailsCallback() {
            @Override
            public void onLoaded(VodItem item) {
                // Assigned before the views are filled so the click handlers and loadComments can
                // use it.
                movie = item;
                titleView.setText(item.title);
                navbarTitleView.setText(item.title);
                dateView.setText(item.date);
                overviewView.setText(item.overview);
                castView.setText(item.cast);
                genresView.setText(item.genre);

                // String concatenation turns a null genre into the text "null"; genresView and
                // genreView show the same value.
                genreView.setText(""+item.genre);

                ratingView.setText(""+item.rating);

                try
                {
                    // Any exception from setting the rating is ignored, leaving the bar at its
                    // previous value.
                    movieRatingBar.setRating((float) item.rating);
                }
                catch (Exception e)
                {
                }


                // With a null or empty poster URL the image view keeps its layout default.
                if(item.posterUrl!=null && item.posterUrl.length()>0) {
                    Glide.with(MovieDetailsActivity.this).load(item.posterUrl).into(posterView);
                }

                // Must follow the movie assignment, since loadComments reads movie.id.
                loadComments();
            }

            @Override
            public void onError(Exception e) {
                // Concatenation yields "null" when the exception has no message.
                showError(""+e.getMessage());
            }
        });


    }
}
