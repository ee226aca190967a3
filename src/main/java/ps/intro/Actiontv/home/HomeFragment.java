/*
 * Builds a home screen of three horizontal rows (trending titles, latest movies and latest
 * series), each a RecyclerView whose adapter reads a list owned by the fragment. onCreateView
 * creates the lists, adapters and layout managers, and onResume then starts the asynchronous
 * loads: movies and series through ChannelRepository, trending through a JSON request to
 * ApiClient. Each load callback replaces its list's contents and calls notifyDataSetChanged, so
 * onCreateView must have run before any callback arrives. Holders record the position they were
 * bound to and use it on click to open the movie or series details activity.
 */
package ps.intro.Actiontv.home;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.androidnetworking.error.ANError;
import com.bumptech.glide.Glide;
import ps.intro.Actiontv.ApiClient;
import ps.intro.Actiontv.R;
import ps.intro.Actiontv.database.ChannelRepository;
import ps.intro.Actiontv.model.SeriesItem;
import ps.intro.Actiontv.model.VodItem;
import ps.intro.Actiontv.ui.activity.MovieDetailsActivity;
import ps.intro.Actiontv.ui.activity.SeriesDetailsActivity;

/**
 * The adapters and holders are inner classes so they can read the fragment's lists and call
 * openMovieDetails and openSeriesDetails directly.
 */
public class HomeFragment extends Fragment {

    /**
     * Each row is a view, an adapter and a backing list, and the adapter reads the list through
     * this field at call time.
     */
    private RecyclerView trendingView;
    private TrendAdapter trendingAdapter;
    private List<Trend> trendingItems;

    private RecyclerView latestMoviesView;
    private MovieAdapter latestMoviesAdapter;
    private List<VodItem> latestMovies;

    private RecyclerView latestSeriesView;
    private SeriesAdapter latestSeriesAdapter;
    private List<SeriesItem> latestSeries;

    /**
     * onResume starts a row's loader only while that row's flag is false.
     */
    private boolean trendsLoaded;
    private boolean moviesLoaded;
    private boolean seriesLoaded;

    /**
     * getItemCount reads trendingItems on every call, so refilling the list and notifying is
     * enough to redraw the row.
     */
    class TrendAdapter extends RecyclerView.Adapter<TrendHolder> {

        public TrendAdapter() {
        }

        @NonNull @Override public TrendHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            // Inflating through getActivity() means view holders can only be created while the
            // fragment is attached to an activity.
            LayoutInflater inflater =
                    (LayoutInflater) getActivity().getSystemService(
                            Context.LAYOUT_INFLATER_SERVICE);
            View view = inflater.inflate(R.layout.list_item_vod, parent, false);
            return new TrendHolder(view);
        }

        @Override public void onBindViewHolder(@NonNull TrendHolder holder, int position) {
            holder.bind(position);
        }

        @Override public int getItemCount() {
            return trendingItems.size();
        }
    }

    /**
     * Same pattern as TrendAdapter but backed by latestMovies, and it uses the same list_item_vod
     * layout.
     */
    class MovieAdapter extends RecyclerView.Adapter<MovieHolder> {

        public MovieAdapter() {
        }

        @NonNull @Override public MovieHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            LayoutInflater inflater =
                    (LayoutInflater) getActivity().getSystemService(
                            Context.LAYOUT_INFLATER_SERVICE);
            View view = inflater.inflate(R.layout.list_item_vod, parent, false);
            return new MovieHolder(view);
        }

        @Override public void onBindViewHolder(@NonNull MovieHolder holder, int position) {
            holder.bind(position);
        }

        @Override public int getItemCount() {
            return latestMovies.size();
        }
    }

    /**
     * Same pattern as TrendAdapter but backed by latestSeries.
     */
    class SeriesAdapter extends RecyclerView.Adapter<SeriesHolder> {

        public SeriesAdapter() {
        }

        @NonNull @Override public SeriesHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            LayoutInflater inflater =
                    (LayoutInflater) getActivity().getSystemService(
                            Context.LAYOUT_INFLATER_SERVICE);
            View view = inflater.inflate(R.layout.list_item_vod, parent, false);
            return new SeriesHolder(view);
        }

        @Override public void onBindViewHolder(@NonNull SeriesHolder holder, int position) {
            holder.bind(position);
        }

        @Override public int getItemCount() {
            return latestSeries.size();
        }
    }

    /**
     * All three holder classes share the same lookups and sizing, and differ only in which list
     * they index and which details screen they open.
     */
    class TrendHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        FrameLayout holder;
        ImageView image;
        ImageView favicon;
        TextView titleView;
        RatingBar ratingBar;

        /**
         * Set in bind and read in onClick, so a click always refers to the item most recently
         * bound to this holder.
         */
        private int position;

        public TrendHolder(View itemView) {
            super(itemView);
            holder = itemView.findViewById(R.id.holder);
            image = itemView.findViewById(R.id.image);
            favicon = itemView.findViewById(R.id.img_fav);
            titleView = itemView.findViewById(R.id.txt_title);
            ratingBar = itemView.findViewById(R.id.rating_bar);

            // Only the FrameLayout gets the click listener, which is why onClick checks for
            // R.id.holder.
            holder.setOnClickListener(this);
            holder.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                // The focus callback does nothing, so focus changes have no visual effect beyond
                // the layout's own.
                @Override public void onFocusChange(View v, boolean hasFocus) {

                }
            });

            // Item width is derived from the item's measured height
            itemView.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
            int height = itemView.getMeasuredHeight();
            ViewGroup.LayoutParams params = itemView.getLayoutParams();
            // The cast truncates toward zero; for example, a measured height of 500 px gives 500 *
            // 0.22 = 110 px wide, and 333 px gives 73.26, so 73.
            params.width = (int) (height * 0.22);
        }

        public void bind(int pos) {
            position = pos;

            Trend trend = trendingItems.get(pos);

            // Concatenating with "" turns a null title into the text "null" instead of throwing.
            titleView.setText("" + trend.title);

            // A null or empty icon clears the image, so a recycled holder does not keep showing
            // the previous item's picture.
            if (trend.icon != null && trend.icon.length() > 0) {
                Glide.with(getActivity()).load(trend.icon).into(image);
            } else {
                image.setImageResource(0);
            }
            // Any exception from setRating is swallowed, so a bad rating does not stop the row
            // from binding.
            try {
                ratingBar.setRating((float) trend.rating);
            } catch (Exception ex) {
            }
        }

        @Override public void onClick(View v) {
            int id = v.getId();
            if (id == R.id.holder) {
                Trend trend = trendingItems.get(position);
                // Only Trend.MOVIE (1) goes to the movie screen; every other type value, SERIES
                // included, opens series details.
                if (trend.type == Trend.MOVIE) {
                    openMovieDetails(trend.id);
                } else {
                    openSeriesDetails(trend.id);
                }
            }
        }
    }

    class MovieHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        FrameLayout holder;
        ImageView image;
        ImageView favicon;
        TextView titleView;
        RatingBar ratingBar;

        private int position;

        public MovieHolder(View itemView) {
            super(itemView);
            holder = itemView.findViewById(R.id.holder);
            image = itemView.findViewById(R.id.image);
            titleView = itemView.findViewById(R.id.txt_title);
            ratingBar = itemView.findViewById(R.id.rating_bar);
            favicon = itemView.findViewById(R.id.img_fav);

            holder.setOnClickListener(this);
            holder.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override public void onFocusChange(View v, boolean hasFocus) {

                }
            });

            // Item width is derived from the item's measured height
            itemView.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
            int height = itemView.getMeasuredHeight();
            ViewGroup.LayoutParams params = itemView.getLayoutParams();
            params.width = (int) (height * 0.22);
        }

        /**
         * Same steps as TrendHolder.bind, using the VodItem's posterUrl and rating.
         */
        public void bind(int pos) {
            position = pos;

            VodItem item = latestMovies.get(pos);

            titleView.setText("" + item.title);

            if (item.posterUrl != null && item.posterUrl.length() > 0) {
                Glide.with(getActivity()).load(item.posterUrl).into(image);
            } else {
                image.setImageResource(0);
            }
            try {
                ratingBar.setRating((float) item.rating);
            } catch (Exception ex) {
            }
        }

        @Override public void onClick(View v) {
            int id = v.getId();
            if (id == R.id.holder) {
                VodItem item = latestMovies.get(position);
                // Movie rows always open movie details, with no type check.
                openMovieDetails(item.id);
            }
        }
    }

    class SeriesHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        FrameLayout holder;
        ImageView image;
        ImageView favicon;
        TextView titleView;
        RatingBar ratingBar;

        private int position;

        public SeriesHolder(View itemView) {
            super(itemView);
            holder = itemView.findViewById(R.id.holder);
            image = itemView.findViewById(R.id.image);
            favicon = itemView.findViewById(R.id.img_fav);
            titleView = itemView.findViewById(R.id.txt_title);
            ratingBar = itemView.findViewById(R.id.rating_bar);

            holder.setOnClickListener(this);
            holder.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override public void onFocusChange(View v, boolean hasFocus) {

                }
            });

            // Item width is derived from the item's measured height
            itemView.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
            int height = itemView.getMeasuredHeight();
            ViewGroup.LayoutParams params = itemView.getLayoutParams();
            params.width = (int) (height * 0.22);
        }

        /**
         * Same steps as TrendHolder.bind, using the SeriesItem's posterUrl and rating.
         */
        public void bind(int pos) {
            position = pos;

            SeriesItem item = latestSeries.get(pos);

            titleView.setText("" + item.title);

            if (item.posterUrl != null && item.posterUrl.length() > 0) {
                Glide.with(getActivity()).load(item.posterUrl).into(image);
            } else {
                image.setImageResource(0);
            }
            try {
                ratingBar.setRating((float) item.rating);
            } catch (Exception ex) {
            }
        }

        @Override public void onClick(View v) {
            int id = v.getId();
            if (id == R.id.holder) {
                SeriesItem item = latestSeries.get(position);
                openSeriesDetails(item.id);
            }
        }
    }

    /**
     * Passes the movie id along with the category value -2, the same value loadLatestMovies asks
     * ChannelRepository for.
     */
    private void openMovieDetails(int id) {
        Intent intent = new Intent(getActivity(), MovieDetailsActivity.class);
        intent.putExtra("MOVIE_ID", id);
        intent.putExtra("MOVIE_CATEGORY_ID", -2);
        startActivity(intent);
    }

    /**
     * Mirrors openMovieDetails with series keys, again passing category -2 as loadLatestSeries
     * does.
     */
    private void openSeriesDetails(int id) {
        Intent intent = new Intent(getActivity(), SeriesDetailsActivity.class);
        intent.putExtra("SERIES_ID", id);
        intent.putExtra("SERIES_CATEGORY_ID", -2);
        startActivity(intent);
    }

    private void loadLatestMovies() {
        // Requests movies for category -2; the callback clears and refills latestMovies before
        // notifying, so results are not appended to stale entries.
        ChannelRepository.getInstance().getMovies(-2, new ChannelRepository.MovieListCallback() {
            @Override public void onSuccess(List<VodItem> movies) {

                latestMovies.clear();
                latestMovies.addAll(movies);
                latestMoviesAdapter.notifyDataSetChanged();
            }

            // A failure is ignored, so the row keeps whatever it showed before.
            @Override public void onError(Exception err) {

            }
        });
    }

    private void loadLatestSeries() {
        // Same flow as loadLatestMovies for series, using category -2.
        ChannelRepository.getInstance().getSeries(-2, new ChannelRepository.SeriesItemCallback() {
            @Override public void onSuccess(List<SeriesItem> series) {

                latestSeries.clear();
                latestSeries.addAll(series);
                latestSeriesAdapter.notifyDataSetChanged();
            }

            @Override public void onError(Exception err) {

            }
        });
    }

    /**
     * Sends a JSON body {"mode":"trends"}, and the response is expected to be an array of objects
     * with id, catid, title, icon, ratting, views and type fields.
     */
    private void loadTrending() {
        JSONObject data = new JSONObject();
        try {
            // put with a literal key and string value is not expected to throw, and if it did, the
            // request would go out with an empty object.
            data.put("mode", "trends");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        ApiClient.getInstance().request(data, new ApiClient.ApiCallback() {
            @Override public void onResponse(JSONArray arr) {
                // Clearing first means the row shows only this response, with nothing appended to
                // earlier results.
                trendingItems.clear();

                Log.e("TREND", arr.toString());
                for (int i = 0; i < arr.length(); i ++) {
                    // Each element has its own try, so an entry with a missing or mistyped field
                    // is skipped while the rest are still added; for example, if element 2 of 5
                    // lacks "ratting", 4 trends are shown.
                    try {
                        JSONObject obj = arr.getJSONObject(i);
                        Trend trend = new Trend();
                        trend.id = obj.getInt("id");
                        trend.type = obj.getInt("catid");
                        trend.title = obj.getString("title");
                        trend.icon = obj.getString("icon");
                        trend.rating = obj.getDouble("ratting");
                        int views = obj.getInt("views");
                        // A "type" of exactly "series" gives SERIES, and any other string gives
                        // MOVIE.
                        if (obj.getString("type").equals("series")) {
                            trend.type = Trend.SERIES;
                        } else {
                            trend.type = Trend.MOVIE;
                        }
                        trendingItems.add(trend);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                // One notifyDataSetChanged is issued after the whole array is parsed, not once per
                // item.
                trendingAdapter.notifyDataSetChanged();
            }

            // On error only the error body is logged, and trendingItems is left as it was.
            @Override public void onError(ANError err) {
                Log.i("Movies Err: ", "" + err.getErrorBody());
            }
        });
    }

    /**
     * Takes no arguments, so the fragment needs no Bundle.
     */
    public static HomeFragment newInstance() {
        HomeFragment fragment = new HomeFragment();
        return fragment;
    }

    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Nullable @Override public View onCreateView(LayoutInflater inflater,
                                                 @Nullable ViewGroup container,
                                                 @Nullable Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_main, container, false);
        trendingView = root.findViewById(R.id.rv_trending);
        trendingView.setLayoutManager(
                new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false));
        trendingAdapter = new TrendAdapter();
        // The adapter is built before its list, which works because getItemCount reads the field
        // only when the RecyclerView asks. The list must be assigned before setAdapter triggers
        // layout.
        trendingItems = new ArrayList<>();
        trendingView.setAdapter(trendingAdapter);

        latestMoviesView = root.findViewById(R.id.rv_latest_movies);
        latestMoviesView.setLayoutManager(
                new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false));
        latestMoviesAdapter = new MovieAdapter();
        latestMovies = new ArrayList<>();
        latestMoviesView.setAdapter(latestMoviesAdapter);

        latestSeriesView = root.findViewById(R.id.rv_latest_series);
        latestSeriesView.setLayoutManager(
                new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false));
        latestSeriesAdapter = new SeriesAdapter();
        latestSeries = new ArrayList<>();
        latestSeriesView.setAdapter(latestSeriesAdapter);

        return root;
    }

    /**
     * Loading runs in onResume, after onCreateView has created the lists and adapters the
     * callbacks write to.
     */
    @Override public void onResume() {
        super.onResume();
        if (!moviesLoaded) loadLatestMovies();
        if (!seriesLoaded) loadLatestSeries();
        if (!trendsLoaded) loadTrending();
    }

    /**
     * MOVIE and SERIES are the values compared in TrendHolder.onClick, and loadTrending sets type
     * to one of them from the "type" string.
     */
    class Trend {
        public static final int MOVIE = 1;
        public static final int SERIES = 2;

        public int id;
        public int type;
        public String title;
        public String icon;
        public double rating;
    }
}
