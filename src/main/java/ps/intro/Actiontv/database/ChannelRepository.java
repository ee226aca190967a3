/*
 * Builds panel requests with request, sends them through ask, which runs a Reader over the JSON
 * answer and maps parse failures through failure, and delivers the result to one of the
 * Answer-shaped callbacks. Live packages are fetched in two chained requests, and only once both
 * parse do they replace the DatabaseHelper tables. Favorite-based lists and local channel lists
 * are read synchronously, so their callback runs before the method returns, on the caller's
 * thread.
 */
package ps.intro.Actiontv.database;

import com.androidnetworking.error.ANError;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

import ps.intro.Actiontv.ApiClient;
import ps.intro.Actiontv.Application;
import ps.intro.Actiontv.R;
import ps.intro.Actiontv.model.Bouquet;
import ps.intro.Actiontv.model.Category;
import ps.intro.Actiontv.model.Channel;
import ps.intro.Actiontv.model.Favorite;
import ps.intro.Actiontv.model.Genre;
import ps.intro.Actiontv.model.PackageInfo;
import ps.intro.Actiontv.model.Section;
import ps.intro.Actiontv.model.SeriesItem;
import ps.intro.Actiontv.model.VodItem;

/**
 * One place for the content the screens show. Live packages and their channels come from the
 * panel once and are then kept in DatabaseHelper; movies, kids items and series are asked of the
 * panel each time; favorites live only in DatabaseHelper. Panel answers arrive on the main thread
 * through ApiClient, and so do the callbacks.
 * Category ids: -1 all channels, -2 latest, -5 favorites.
 */
public class ChannelRepository {

    private static ChannelRepository instance;

    /**
     * Lazily created and synchronized; the repository holds no data of its own, so one instance is
     * enough.
     */
    public static synchronized ChannelRepository getInstance() {
        if (instance == null) {
            instance = new ChannelRepository();
        }
        return instance;
    }

    private static DatabaseHelper database() {
        // Opens a new helper on every call, over the context stored by Application.onCreate.
        return new DatabaseHelper(Application.getContext());
    }

    /**
     * Example: request("movies", "category_id", -2) gives {"mode":"movies","category_id":-2}; with
     * a null key only the mode is sent. If put fails, the trace is printed and the object built so
     * far is sent.
     */
    private static JSONObject request(String mode, String key, int value) {
        JSONObject request = new JSONObject();
        try {
            request.put("mode", mode);
            if (key != null) {
                request.put(key, value);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return request;
    }

    /**
     * The panel's own message, when its answer has one, says more than the parse error.
     */
    private static Exception failure(JSONObject response, JSONException e) {
        // Example: an answer {"message":"expired"} that has no "packages" makes the reader throw,
        // and the callback gets Exception("expired") instead of the missing-key error.
        return response.has("message") ? new Exception(response.optString("message")) : e;
    }

    /**
     * Reads what the caller wants out of the panel's answer.
     */
    private interface Reader<T> {
        T read(JSONObject response) throws JSONException;
    }

    /**
     * Asks the panel; what the reader makes of the answer, or the failure, reaches the callback on
     * the main thread.
     */
    private static <T> void ask(JSONObject request, final Reader<T> reader, final Answer<T> cb) {
        ApiClient.getInstance().sendRequest(request, new ApiClient.ApiObjectCallback() {
            @Override
            public void onSuccess(JSONObject response) {
                T value;
                try {
                    // The whole answer is read before the callback is called, so a callback gets
                    // either a complete list or an error, never a partly parsed one.
                    value = reader.read(response);
                } catch (JSONException e) {
                    cb.onError(failure(response, e));
                    return;
                }
                cb.onSuccess(value);
            }

            @Override
            public void onError(ANError error) {
                // Network and HTTP failures reach the callback as the ANError itself.
                cb.onError(error);
            }
        });
    }

    /********************************   LIVE   ********************************************/

    /**
     * The local packages when there are some and fromServer is false; otherwise packages and all
     * channels are fetched from the panel, stored in place of the local copy, and the packages
     * answered.
     */
    public void loadCategories(final CategoriesCallback cb, boolean fromServer) {
        // Read even when fromServer is true, because the size check needs it. With fromServer
        // false and three stored packages, the answer comes at once and nothing is sent.
        List<PackageInfo> local = database().getCategories();
        if (!fromServer && local.size() > 0) {
            cb.onSuccess(local);
            return;
        }
        // The channels request starts only after the packages answer has parsed; a failure of
        // either reaches cb.onError and the stored tables stay untouched.
        ask(request("packages", null, 0), response -> {
            List<PackageInfo> packages = new ArrayList<>();
            JSONArray array = response.getJSONArray("packages");
            for (int i = 0; i < array.length(); i++) {
                JSONObject o = array.getJSONObject(i);
                // Every field is required, so one package missing a field fails the whole list.
                packages.add(new PackageInfo(o.getInt("id"), o.getString("name"), o.getString("logo"),
                        o.getInt("sort_order"), o.getInt("type"), o.getInt("status"), null));
            }
            return packages;
        }, new CategoriesCallback() {
            @Override
            public void onSuccess(final List<PackageInfo> packages) {
                ask(request("channels", null, 0), response -> {
                    List<Channel> channels = new ArrayList<>();
                    JSONArray array = response.getJSONArray("channels");
                    for (int i = 0; i < array.length(); i++) {
                        JSONObject o = array.getJSONObject(i);
                        // categoryId carries the package id, as getChannelsByCategory matches it
                        Channel channel = new Channel(o.getInt("id"), o.getString("name"), o.getString("logo"),
                                o.getInt("package_id"), o.getString("url"), o.getInt("epg_id"), false);
                        channel.index = o.getInt("view_order");
                        channels.add(channel);
                    }
                    return channels;
                }, new ChannelsCallback() {
                    @Override
                    public void onSuccess(List<Channel> channels) {
                        // Runs on the main thread. The old rows are deleted and the new ones
                        // inserted only after both answers have parsed, and the callback gets the
                        // parsed packages rather than a fresh read from the database.
                        DatabaseHelper db = database();
                        db.deleteCategories();
                        db.deleteChannels();
                        for (PackageInfo packageInfo : packages) {
                            db.insertCategory(packageInfo);
                        }
                        db.insertChannels(channels);
                        cb.onSuccess(packages);
                    }

                    @Override
                    public void onError(Exception e) {
                        cb.onError(e);
                    }
                });
            }

            @Override
            public void onError(Exception e) {
                cb.onError(e);
            }
        });
    }

    /**
     * Channels of a package from the local copy; -1 gives all channels and -5 the favorite
     * channels (favorites of type 1).
     */
    public void loadChannels(int categoryId, ChannelsCallback cb) {
        if (categoryId == -5) {
            List<Channel> channels = new ArrayList<>();
            for (Favorite f : database().getFavorites(1)) {
                // Each favorite becomes a channel with package -1 and epg id 0, built from the
                // saved title, image and stream URL.
                channels.add(new Channel(f.itemId, f.title, f.image, -1, f.streamUrl, 0, true));
            }
            cb.onSuccess(channels);
        } else if (categoryId == -1) {
            cb.onSuccess(database().getChannels());
        } else {
            cb.onSuccess(database().getChannelsByCategory(categoryId));
        }
    }

    /********************************   FAVORITES   ********************************************/

    public void loadFavorites(int type, FavoriteChannelsCallback cb) {
        cb.onSuccess(database().getFavorites(type));
    }

    public void addFavorite(Favorite f) {
        database().insertFavorite(f);
    }

    public void removeFavorite(int itemId, int type) {
        database().deleteFavorite(itemId, type);
    }

    public boolean isFavorite(int itemId, int type) {
        return database().isFavorite(itemId, type);
    }

    /********************************   CATEGORIES   ********************************************/

    /**
     * Movie categories, led by the favorites entry (-5).
     */
    public void getMovieCategories(VodCategoriesCallback cb) {
        loadVodCategories("movie_categories", true, cb);
    }

    /**
     * Kids categories. No favorites entry: nothing adds kids favorites.
     */
    public void getKidsCategories(VodCategoriesCallback cb) {
        loadVodCategories("kids_categories", false, cb);
    }

    private void loadVodCategories(String mode, final boolean withFavorites, final VodCategoriesCallback cb) {
        ask(request(mode, null, 0), response -> {
            List<Category> categories = new ArrayList<>();
            if (withFavorites) {
                // Added inside the reader, so the favorites entry appears at index 0 only when the
                // panel's answer parses; on failure the callback gets only the error.
                categories.add(new Category(-5, Application.getContext().getString(R.string.txt_favorites), "", 0, 0, new ArrayList<>()));
            }
            JSONArray array = response.getJSONArray("categories");
            for (int i = 0; i < array.length(); i++) {
                JSONObject o = array.getJSONObject(i);
                categories.add(new Category(o.getInt("id"), o.getString("name"), o.getString("logo"),
                        o.getInt("sort_order"), o.getInt("status"), new ArrayList<>()));
            }
            return categories;
        }, cb);
    }

    /**
     * Series categories, led by the favorites entry (-5).
     */
    public void getSeriesCategories(final SeriesCategoriesCallback cb) {
        ask(request("series_categories", null, 0), response -> {
            List<Section> sections = new ArrayList<>();
            sections.add(new Section(-5, Application.getContext().getString(R.string.txt_favorites), "", 0, 0, null));
            JSONArray array = response.getJSONArray("categories");
            for (int i = 0; i < array.length(); i++) {
                JSONObject o = array.getJSONObject(i);
                sections.add(new Section(o.getInt("id"), o.getString("name"), o.getString("logo"),
                        o.getInt("sort_order"), o.getInt("status"), null));
            }
            return sections;
        }, cb);
    }

    /********************************   ITEMS   ********************************************/

    /**
     * Movies of a category; -2 the latest, -5 the favorite movies (ItemsActivity passes -5 here).
     */
    public void getMovies(int categoryId, MovieListCallback cb) {
        if (categoryId == -5) {
            List<VodItem> items = new ArrayList<>();
            for (Favorite f : database().getFavorites(2)) {
                // Answered from type-2 favorites without a request; rating and category are 0 and
                // date, overview, cast and genre are empty. Every other id, -2 included, is sent
                // to the panel as category_id.
                items.add(new VodItem(f.itemId, f.title, 0, f.image, f.streamUrl, "", "", "", 0, ""));
            }
            cb.onSuccess(items);
            return;
        }
        loadVodItems("movies", categoryId, cb);
    }

    /**
     * Kids items of a category; -2 the latest.
     */
    public void getKidsItems(int categoryId, MovieListCallback cb) {
        // There is no -5 branch here, so every id, -5 included, is sent to the panel.
        loadVodItems("kids", categoryId, cb);
    }

    private void loadVodItems(String mode, int categoryId, final MovieListCallback cb) {
        ask(request(mode, "category_id", categoryId), response -> {
            List<VodItem> items = new ArrayList<>();
            JSONArray array = response.getJSONArray("items");
            for (int i = 0; i < array.length(); i++) {
                items.add(parseVodItem(array.getJSONObject(i)));
            }
            return items;
        }, cb);
    }

    /**
     * Series of a category; -2 the latest, -5 the favorite series (ItemsActivity passes -5 here).
     */
    public void getSeries(int categoryId, final SeriesItemCallback cb) {
        if (categoryId == -5) {
            List<SeriesItem> items = new ArrayList<>();
            for (Favorite f : database().getFavorites(3)) {
                // Type-3 favorites are turned into series with rating 0, empty strings and null
                // seasons.
                items.add(new SeriesItem(f.itemId, f.title, 0, f.image, "", "", 0, "", null));
            }
            cb.onSuccess(items);
            return;
        }
        ask(request("series", "category_id", categoryId), response -> {
            List<SeriesItem> items = new ArrayList<>();
            JSONArray array = response.getJSONArray("items");
            for (int i = 0; i < array.length(); i++) {
                items.add(parseSeriesItem(array.getJSONObject(i)));
            }
            return items;
        }, cb);
    }

    /**
     * One movie, found by its id whatever the category.
     */
    public void loadMovie(int categoryId, int movieId, boolean isNetflix, final MovieDetailsCallback cb) {
        // Only movie_id is sent, and the answer is read from its "movie" object; the adapter maps
        // the Answer shape onto MovieDetailsCallback's onLoaded.
        ask(request("movie", "movie_id", movieId), response -> parseVodItem(response.getJSONObject("movie")), new Answer<VodItem>() {
            @Override
            public void onSuccess(VodItem movie) {
                cb.onLoaded(movie);
            }

            @Override
            public void onError(Exception e) {
                cb.onError(e);
            }
        });
    }

    /**
     * One series with its seasons (Bouquet) and their episodes (Genre: name, value = stream URL),
     * found by its id whatever the category.
     */
    public void fetchSeries(int categoryId, int seriesId, final DetailsCallback cb) {
        // Only series_id is sent; the answer's "series" object carries seasons, so parseSeriesItem
        // fills them in.
        ask(request("series_info", "series_id", seriesId), response -> parseSeriesItem(response.getJSONObject("series")), cb);
    }

    private static VodItem parseVodItem(JSONObject o) throws JSONException {
        // Every field is required; one missing key throws, and ask passes that to failure.
        return new VodItem(o.getInt("id"), o.getString("title"), o.getDouble("rating"), o.getString("poster"),
                o.getString("url"), o.getString("date"), o.getString("overview"), o.getString("cast"),
                o.getInt("category_id"), o.getString("genre"));
    }

    /**
     * seasons stays null when the answer has none, as in category lists.
     */
    private static SeriesItem parseSeriesItem(JSONObject o) throws JSONException {
        // Example: "seasons":[{"name":"S1","episodes":[{"id":7,"name":"E1","url":"u"}]}] gives one
        // Bouquet named S1 holding one Genre with id 7 and value "u". An empty array gives an
        // empty list, not null.
        List<Bouquet> seasons = null;
        JSONArray seasonArray = o.optJSONArray("seasons");
        if (seasonArray != null) {
            seasons = new ArrayList<>();
            for (int i = 0; i < seasonArray.length(); i++) {
                JSONObject s = seasonArray.getJSONObject(i);
                Bouquet season = new Bouquet();
                season.name = s.getString("name");
                season.genres = new ArrayList<>();
                JSONArray episodes = s.getJSONArray("episodes");
                for (int j = 0; j < episodes.length(); j++) {
                    JSONObject e = episodes.getJSONObject(j);
                    Genre episode = new Genre();
                    episode.id = e.getInt("id");
                    episode.name = e.getString("name");
                    episode.value = e.getString("url");
                    season.genres.add(episode);
                }
                seasons.add(season);
            }
        }
        return new SeriesItem(o.getInt("id"), o.getString("title"), o.getDouble("rating"), o.getString("poster"),
                o.getString("date"), o.getString("overview"), o.getInt("category_id"), o.getString("cast"), seasons);
    }

    /********************************   CALLBACKS   ********************************************/

    /**
     * The shape every callback below shares.
     */
    interface Answer<T> {
        void onSuccess(T value);

        void onError(Exception e);
    }

    public interface CategoriesCallback extends Answer<List<PackageInfo>> {
    }

    public interface VodCategoriesCallback extends Answer<List<Category>> {
    }

    public interface SeriesCategoriesCallback extends Answer<List<Section>> {
    }

    public interface ChannelsCallback extends Answer<List<Channel>> {
    }

    public interface FavoriteChannelsCallback extends Answer<List<Favorite>> {
    }

    public interface MovieListCallback extends Answer<List<VodItem>> {
    }

    public interface SeriesItemCallback extends Answer<List<SeriesItem>> {
    }

    public interface DetailsCallback extends Answer<SeriesItem> {
    }

    /**
     * Does not extend Answer, so loadMovie wraps it in an adapter.
     */
    public interface MovieDetailsCallback {
        void onLoaded(VodItem movie);

        void onError(Exception e);
    }
}
