/*
 * Lists movie, series or plain VOD items in a four-column grid beside a vertical list of
 * categories, for the content type passed to newInstance. setupViews creates the lists and
 * adapters and calls one page loader, which fetches categories from ChannelRepository and then
 * loads the items of a starting category. Tapping a category reloads the grid, and the search box
 * filters the items already loaded. The adapters read the fragment's list fields directly, so each
 * loader fills those lists and then notifies its adapter. Movie and VOD pages share categories,
 * movies, allMovies and their adapters, while the series page uses its own set.
 */
package ps.intro.Actiontv.home;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import com.bumptech.glide.Glide;
import ps.intro.Actiontv.AppHelper;
import ps.intro.Actiontv.R;
import ps.intro.Actiontv.database.ChannelRepository;
import ps.intro.Actiontv.model.Category;
import ps.intro.Actiontv.model.Favorite;
import ps.intro.Actiontv.model.Section;
import ps.intro.Actiontv.model.SeriesItem;
import ps.intro.Actiontv.model.VodItem;
import ps.intro.Actiontv.ui.activity.MovieDetailsActivity;
import ps.intro.Actiontv.ui.activity.SeriesDetailsActivity;
import ps.intro.Actiontv.ui.activity.VodPlayerActivity;

/**
 * A simple {@link Fragment} subclass.
 * Use the {@link VodListFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class VodListFragment extends Fragment{

    /**
     * Key under which newInstance stores the content type and onCreate reads it back.
     */
    public static final String ARG_CONTENT_TYPE = "ARG_CONTENT_TYPE";

    private RecyclerView categoriesView;
    private RecyclerView itemsView;

    private CategoryAdapter categoryAdapter;
    private MovieAdapter movieAdapter;

    private SeriesCategoryAdapter seriesCategoryAdapter;
    private SeriesAdapter seriesAdapter;

    private ProgressBar progressBar;
    private SearchView searchView;

    private List<Category> categories;
    /**
     * movies is what the grid shows; allMovies holds the whole last loaded set so filterItems can
     * rebuild movies from it.
     */
    private List<VodItem> movies;
    private List<VodItem> allMovies;

    private List<Section> seriesCategories;
    /**
     * Same pairing as movies and allMovies: series is shown, allSeries is the source for
     * filtering.
     */
    private List<SeriesItem> series;
    private List<SeriesItem> allSeries;

    // 1 = movies, 2 = series, 3 = VOD
    private int contentType;

    /**
     * Id of the last non-favorites category whose items loaded successfully, passed to the details
     * screens; opening favorites leaves it naming the previous category.
     */
    private int movieCategoryId = 0;
    private int seriesCategoryId = 0;

    /**
     * Empties every list in place, so the adapters keep reading the same list objects.
     */
    private void clearLists(){
        categories.clear();
        movies.clear();
        seriesCategories.clear();
        series.clear();
        allMovies.clear();
        allSeries.clear();
    }

    /**
     * Rebuilds the visible list from the full one. A keyword that is blank after trimming restores
     * everything; otherwise only items whose trimmed, lower-cased title contains the lower-cased
     * keyword are kept, so "bat" matches "The Batman". Content type 0 matches no case and changes
     * nothing.
     */
    private void filterItems(String keyword){

        switch(contentType){
            case 3:
            case 1:
                movies.clear();
                if(keyword.trim().length() > 0){
                    for(VodItem movie : allMovies){
                        if(movie.title.trim().toLowerCase().contains(keyword.toLowerCase())){
                            movies.add(movie);
                        }
                    }
                }else{
                    movies.addAll(allMovies);
                }
                movieAdapter.notifyDataSetChanged();
                break;
            case 2:
                series.clear();
                if(keyword.trim().length() > 0){
                    for(SeriesItem item : allSeries){
                        if(item.title.trim().toLowerCase().contains(keyword.toLowerCase())){
                            series.add(item);
                        }
                    }
                }else{
                    series.addAll(allSeries);
                }
                seriesAdapter.notifyDataSetChanged();
                break;
        }
    }

    /**
     * Must run before any loader, since it creates the lists and adapters that clearLists,
     * filterItems and the callbacks use; it runs from onCreateView, so each new view starts with
     * fresh lists.
     */
    private void setupViews(View rootView){
        // This is the layout for Video on Demand Pages

        progressBar = rootView.findViewById(R.id.preloader);
        categoriesView = rootView.findViewById(R.id.rv_categories_vod);
        itemsView = rootView.findViewById(R.id.rv_items_vod);
        searchView = rootView.findViewById(R.id.etxt_search);
        // Filtering runs on every keystroke as well as on submit; returning true marks the query
        // as handled.
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener(){
            @Override
            public boolean onQueryTextSubmit(String s){
                filterItems(s.trim());
                return true;
            }

            @Override
            public boolean onQueryTextChange(String s){
                filterItems(s.trim());
                return true;
            }
        });
        // Tapping the collapsed search icon expands the field for typing.
        searchView.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                searchView.setIconified(false);
            }
        });

        categories = new ArrayList<>();

        movies = new ArrayList<>();
        allMovies = new ArrayList<>();

        seriesCategories = new ArrayList<>();
        series = new ArrayList<>();
        allSeries = new ArrayList<>();

        categoryAdapter = new CategoryAdapter();
        movieAdapter = new MovieAdapter();

        seriesCategoryAdapter = new SeriesCategoryAdapter();
        seriesAdapter = new SeriesAdapter();

        categoriesView.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false));
        // Four columns; with each cell set to 17% of the screen width, a full row takes about 68%
        // of it.
        itemsView.setLayoutManager(new GridLayoutManager(getActivity(), 4));

        // Content type 0, which stays when the fragment has no arguments, matches no case and
        // leaves the page empty.
        switch(contentType){
            case 3:
                loadVodPage();
                break;
            case 1:
                loadMoviePage();
                break;
            case 2:
                loadSeriesPage();
                break;
        }
    }

    /**
     * Loads the grid for one category of the VOD page: id -5 builds items from stored favorites,
     * any other id goes to getKidsItems.
     */
    private void loadVodItems(int catId){

        progressBar.setVisibility(View.VISIBLE);

        // -5 is the favorites category
        if(catId == -5){
            // Cleared before the asynchronous call because the success callback appends to movies
            // instead of replacing it.
            movies.clear();
            // The number passed to loadFavorites differs per page: 6 here, 2 on the movie page, 3
            // on the series page.
            ChannelRepository.getInstance().loadFavorites(6, new ChannelRepository.FavoriteChannelsCallback(){
                @Override
                public void onError(final Exception e){
                    progressBar.setVisibility(View.GONE);
                }

                @Override
                public void onSuccess(List<Favorite> favorites){
                    progressBar.setVisibility(View.GONE);

                    for(Favorite fav : favorites){
                        // Only id, title, image and stream URL come from the favorite; rating and
                        // the text fields are zero or blank.
                        movies.add(new VodItem(fav.itemId,fav.title,0,fav.image,fav.streamUrl,"", "", "",0, ""));
                    }
                    allMovies.clear();
                    allMovies.addAll(movies);
                    movieAdapter.notifyDataSetChanged();
                }
            });
        }else{

            ChannelRepository.getInstance().getKidsItems(catId, new ChannelRepository.MovieListCallback(){
                @Override
                public void onError(final Exception exception){

                    progressBar.setVisibility(View.GONE);

                    // An item load failure shows an error dialog, while a favorites failure only
                    // hides the spinner.
                    showError("No content in this category");
                }

                @Override
                public void onSuccess(List<VodItem> list){

                    progressBar.setVisibility(View.GONE);

                    // movies now refers to the returned list itself, while allMovies gets its own
                    // copy for filtering; the adapter reads the field, so it sees the new list.
                    movies = list;
                    // isAdded guards the toast because the reply can arrive after the fragment has
                    // left its activity.
                    if(list.size() == 0 && isAdded()){
                        Toast.makeText(getActivity(), "This category is empty.", Toast.LENGTH_SHORT).show();
                    }
                    allMovies.clear();
                    allMovies.addAll(list);
                    movieAdapter.notifyDataSetChanged();
                    // Recorded only after success, so a failed load keeps the id of the last
                    // category that loaded.
                    movieCategoryId = catId;
                }
            });
        }
    }

    /**
     * Same flow as loadVodItems for the movie page, but fetches with getMovies and copies the
     * result into the existing movies list rather than taking the returned list.
     */
    private void loadMovies(int catId){

        progressBar.setVisibility(View.VISIBLE);

        // -5 is the favorites category
        if(catId == -5){
            movies.clear();
            ChannelRepository.getInstance().loadFavorites(2, new ChannelRepository.FavoriteChannelsCallback(){
                @Override
                public void onError(final Exception e){
                    progressBar.setVisibility(View.GONE);
                }

                @Override
                public void onSuccess(List<Favorite> favorites){
                    progressBar.setVisibility(View.GONE);

                    for(Favorite fav : favorites){
                        movies.add(new VodItem(fav.itemId,fav.title,0,fav.image,fav.streamUrl,"", "", "",0, ""));
                    }
                    allMovies.clear();
                    allMovies.addAll(movies);
                    movieAdapter.notifyDataSetChanged();
                }
            });
        }else{

            ChannelRepository.getInstance().getMovies(catId, new ChannelRepository.MovieListCallback(){
                @Override
                public void onError(final Exception exception){

                    progressBar.setVisibility(View.GONE);

                    showError("No movies in this category");
                }

                @Override
                public void onSuccess(List<VodItem> list){

                    progressBar.setVisibility(View.GONE);

                    movies.clear();
                    movies.addAll(list);
                    if(list.size() == 0 && isAdded()){
                        Toast.makeText(getActivity(), "This category is empty.", Toast.LENGTH_SHORT).show();
                    }
                    allMovies.clear();
                    allMovies.addAll(list);
                    movieAdapter.notifyDataSetChanged();
                    movieCategoryId = catId;
                }
            });
        }
    }

    /**
     * Series version of the same flow. The parameter shadows the field of the same name, which is
     * why the success callback writes the field through VodListFragment.this.
     */
    private void loadSeries(int seriesCategoryId){

        progressBar.setVisibility(View.VISIBLE);

        // -5 is the favorites category
        if(seriesCategoryId == -5){
            series.clear();
            ChannelRepository.getInstance().loadFavorites(3, new ChannelRepository.FavoriteChannelsCallback(){
                @Override
                public void onError(final Exception e){
                    progressBar.setVisibility(View.GONE);
                }

                @Override
                public void onSuccess(List<Favorite> favorites){
                    progressBar.setVisibility(View.GONE);

                    for(Favorite fav : favorites){
                        // A favorite series carries only id, title and image; the other SeriesItem
                        // values are blank, zero or null.
                        series.add(new SeriesItem(fav.itemId, fav.title, 0, fav.image, "", "", 0, "", null));
                    }
                    allSeries.clear();
                    allSeries.addAll(series);
                    seriesAdapter.notifyDataSetChanged();
                }
            });
        }else{

            ChannelRepository.getInstance().getSeries(seriesCategoryId, new ChannelRepository.SeriesItemCallback(){
                @Override
                public void onError(final Exception exception){

                    progressBar.setVisibility(View.GONE);

                    showError("No series in this category");
                }

                @Override
                public void onSuccess(List<SeriesItem> list){

                    progressBar.setVisibility(View.GONE);

                    series.clear();
                    series.addAll(list);
                    if(list.size() == 0 && isAdded()){
                        Toast.makeText(getActivity(), "This category is empty.", Toast.LENGTH_SHORT).show();
                    }
                    allSeries.clear();
                    allSeries.addAll(list);
                    seriesAdapter.notifyDataSetChanged();
                    VodListFragment.this.seriesCategoryId = seriesCategoryId;
                }
            });
        }
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param type Content type
     * @return A new instance of fragment VodListFragment.
     */
    public static VodListFragment newInstance(int type){
        // The type goes into the fragment arguments, which Android keeps when it recreates the
        // fragment, rather than into a field.
        VodListFragment fragment = new VodListFragment();
        Bundle bundle = new Bundle();
        bundle.putInt(ARG_CONTENT_TYPE, type);
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * Data holder base classes
     */
    public abstract class BaseHolder extends RecyclerView.ViewHolder{

        /**
         * Shared base of MovieHolder and SeriesHolder; the category holders extend
         * RecyclerView.ViewHolder directly.
         */
        public BaseHolder(View view){
            super(view);
        }
    }

    /**
     * VOD page: attaches the movie adapters and, once categories arrive, loads index 0, whereas
     * the movie and series pages start at index 1.
     */
    private void loadVodPage(){

        // Clearing before attaching the adapters keeps items from another page from showing.
        clearLists();

        categoriesView.setAdapter(categoryAdapter);
        itemsView.setAdapter(movieAdapter);

        ChannelRepository.getInstance().getKidsCategories(new ChannelRepository.VodCategoriesCallback(){
            @Override
            public void onError(Exception e){
                showError("" + e.getMessage());
            }

            @Override
            public void onSuccess(List<Category> categories){

                // Copied into the existing field list because the adapter reads that list; the
                // parameter named categories shadows the field.
                VodListFragment.this.categories.clear();
                VodListFragment.this.categories.addAll(categories);

                categoryAdapter.notifyDataSetChanged();
                // An empty category list leaves the grid empty with no message.
                if(categories.size() > 0){
                    loadVodItems(categories.get(0).id);
                }
            }
        });
    }

    private void loadMoviePage(){

        clearLists();

        categoriesView.setAdapter(categoryAdapter);
        itemsView.setAdapter(movieAdapter);

        ChannelRepository.getInstance().getMovieCategories(new ChannelRepository.VodCategoriesCallback(){
            @Override
            public void onError(Exception e){
                showError("" + e.getMessage());
            }

            @Override
            public void onSuccess(List<Category> categories){

                VodListFragment.this.categories.clear();
                VodListFragment.this.categories.addAll(categories);

                categoryAdapter.notifyDataSetChanged();

                // The movie page opens on the second category, the first after Favorites, whenever
                // one exists.
                if(categories.size() > 1){
                    loadMovies(categories.get(1).id);
                }
            }
        });
    }

    /**
     * Attaches the series adapters to the same two RecyclerViews, so from here on the category
     * list and grid read seriesCategories and series.
     */
    private void loadSeriesPage(){

        clearLists();

        categoriesView.setAdapter(seriesCategoryAdapter);
        itemsView.setAdapter(seriesAdapter);

        ChannelRepository.getInstance().getSeriesCategories(new ChannelRepository.SeriesCategoriesCallback(){
            @Override
            public void onError(Exception e){
                showError("" + e.getMessage());
            }

            @Override
            public void onSuccess(List<Section> categories){

                seriesCategories.clear();
                seriesCategories.addAll(categories);

                seriesCategoryAdapter.notifyDataSetChanged();
                // Same rule as the movie page: index 1, whenever it exists.
                if(categories.size() > 1){
                    loadSeries(categories.get(1).id);
                }
            }
        });
    }

    private void showError(String errorMessage){
        // A load that ends after the page was left has no screen to show its error on.
        if(!isAdded()){
            return;
        }
        AppHelper.showMessageDialog(getActivity(), getResources().getString(R.string.txt_error), errorMessage);
    }

    /**
     * Sends movieCategoryId along with the movie id, so the details screen gets the last
     * non-favorites category that loaded, not necessarily the one the tapped movie came from.
     */
    private void openMovieDetails(int movieId){
        Intent intent = new Intent(getActivity(), MovieDetailsActivity.class);
        intent.putExtra("MOVIE_ID", movieId);
        intent.putExtra("MOVIE_CATEGORY_ID", movieCategoryId);
        startActivity(intent);
    }

    /**
     * Same as openMovieDetails, with the last loaded series category id.
     */
    private void openSeriesDetails(int seriesId){
        Intent intent = new Intent(getActivity(), SeriesDetailsActivity.class);
        intent.putExtra("SERIES_ID", seriesId);
        intent.putExtra("SERIES_CATEGORY_ID", seriesCategoryId);
        startActivity(intent);
    }

    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        if(getArguments() != null){
            contentType = getArguments().getInt(ARG_CONTENT_TYPE);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
        // Inflate the layout for Video on Demand Pages
        View view = inflater.inflate(R.layout.fragment_items, container, false);
        // setupViews starts a page load here, so a load begins each time the view is created.
        setupViews(view);
        return view;
    }

    /**
     * Inner classes
     */

    class MovieAdapter extends RecyclerView.Adapter<MovieHolder>{

        @Override
        public int getItemCount(){
            // Reads the field at call time, so the list that loadVodItems assigns to movies is
            // still what the adapter counts.
            return movies.size();
        }

        @Override
        public void onBindViewHolder(MovieHolder holder, int position){
            holder.bind(position);
        }

        @Override
        public MovieHolder onCreateViewHolder(ViewGroup parent, int viewType){
            LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Movies and series share this cell layout; the holder resizes each cell after
            // inflation.
            View view = inflater.inflate(R.layout.list_item_vod, parent, false);
            return new MovieHolder(view);
        }
    }

    class SeriesAdapter extends RecyclerView.Adapter<SeriesHolder>{

        @Override
        public int getItemCount(){
            return series.size();
        }

        @Override
        public void onBindViewHolder(SeriesHolder holder, int position){
            holder.bind(position);
        }

        @Override
        public SeriesHolder onCreateViewHolder(ViewGroup parent, int viewType){
            LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View view = inflater.inflate(R.layout.list_item_vod, parent, false);
            return new SeriesHolder(view);
        }
    }

    class SeriesCategoryAdapter extends RecyclerView.Adapter<SeriesCategoryHolder>{

        @Override
        public int getItemCount(){
            return seriesCategories.size();
        }

        @Override
        public void onBindViewHolder(SeriesCategoryHolder holder, int position){
            holder.bind(position);
        }

        @Override
        public SeriesCategoryHolder onCreateViewHolder(ViewGroup parent, int viewType){
            LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Series categories use the same row layout as movie categories.
            View view = inflater.inflate(R.layout.list_item_vod_category, parent, false);
            return new SeriesCategoryHolder(view);
        }
    }

    /**
     * Binds one grid cell to movies by position and opens the item on tap; onClick reads the
     * position stored by the latest bind, so a rebind after filtering points the cell at its new
     * entry.
     */
    class MovieHolder extends BaseHolder implements View.OnClickListener{

        private final RatingBar ratingBar;
        private FrameLayout holder;
        private ImageView image;
        private ImageView favoriteIcon;
        private TextView title;
        private int position;

        public MovieHolder(View view){
            super(view);

            holder = view.findViewById(R.id.holder);
            image = view.findViewById(R.id.image);
            title = view.findViewById(R.id.txt_title);
            favoriteIcon = view.findViewById(R.id.img_fav);
            ratingBar = view.findViewById(R.id.rating_bar);

            holder.setOnClickListener(this);

            // Size the item relative to the screen width
            DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
            RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) view.getLayoutParams();
            // Width is 17% of the screen width and height is 1.5 times that: on a 1920-pixel-wide
            // screen, 1920 × 0.17 = 326.4 gives 326, and 326 × 1.5 = 489. view.getLayoutParams()
            // returns this same params object, so the height reads the width just set.
            params.width = (int) (displayMetrics.widthPixels * .17);
            params.height = (int) (view.getLayoutParams().width * 1.5);

            params.bottomMargin = 20;
            view.setLayoutParams(params);
        }

        public void bind(int position){

            this.position = position;

            VodItem item = movies.get(position);
            title.setText(item.title + "");

            // Cells are recycled, so a missing or empty poster URL must clear the image, or the
            // previous item's poster would remain.
            if(item.posterUrl != null && item.posterUrl.length() > 0){
                Glide.with(getActivity()).load(item.posterUrl).into(image);
            }else{
                image.setImageResource(0);
            }
            // Any exception from setting the rating is swallowed so the rest of the cell still
            // binds.
            try{
                ratingBar.setRating((float) item.rating);
            }catch(Exception e){

            }
        }

        @Override
        public void onClick(View v){

            if(v.getId() == R.id.holder){
                VodItem item = movies.get(position);
                // Opening the VOD player directly if this is a VOD page
                if(contentType == 3){
                    // On the VOD page the player gets id, title, poster and stream URL directly;
                    // the movie page opens the details screen with just the id.
                    Intent intent = new Intent(getActivity(), VodPlayerActivity.class);
                    intent.putExtra("VIDEO_ID", item.id);
                    intent.putExtra("VIDEO_TITLE", item.title);
                    intent.putExtra("VIDEO_POSTER_URL", item.posterUrl);
                    intent.putExtra("VIDEO_URL", item.streamUrl);
                    startActivity(intent);
                }else{
                    openMovieDetails(item.id);
                }
            }
        }
    }

    /**
     * Series counterpart of MovieHolder, reading from series; a tap opens the series details
     * screen.
     */
    class SeriesHolder extends BaseHolder implements View.OnClickListener{

        private final RatingBar ratingBar;
        private FrameLayout holder;
        private ImageView image;
        private ImageView favoriteIcon;
        private TextView title;
        private int position;

        public SeriesHolder(View view){
            super(view);

            holder = view.findViewById(R.id.holder);
            image = view.findViewById(R.id.image);
            favoriteIcon = view.findViewById(R.id.img_fav);
            title = view.findViewById(R.id.txt_title);
            ratingBar = view.findViewById(R.id.rating_bar);

            holder.setOnClickListener(this);

            // Size the item relative to the screen width
            DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
            RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) view.getLayoutParams();
            params.width = (int) (displayMetrics.widthPixels * .17);
            params.height = (int) (view.getLayoutParams().width * 1.5);

            params.bottomMargin = 20;
            view.setLayoutParams(params);
        }

        public void bind(int position){

            this.position = position;

            SeriesItem item = series.get(position);
            title.setText(item.title + "");

            if(item.posterUrl != null && item.posterUrl.length() > 0){
                Glide.with(getActivity()).load(item.posterUrl).into(image);
            }else{
                image.setImageResource(0);
            }
            try{
                // Same rating handling as MovieHolder: any exception is swallowed.
                ratingBar.setRating((float) item.rating);
            }catch(Exception e){

            }
        }

        @Override
        public void onClick(View v){

            if(v.getId() == R.id.holder){
                openSeriesDetails(series.get(position).id);
            }
        }
    }

    class CategoryAdapter extends RecyclerView.Adapter<CategoryHolder>{

        @Override
        public int getItemCount(){
            return categories.size();
        }

        @Override
        public void onBindViewHolder(CategoryHolder holder, int position){
            holder.bind(position);
        }

        @Override
        public CategoryHolder onCreateViewHolder(ViewGroup parent, int viewType){
            LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View view = inflater.inflate(R.layout.list_item_vod_category, parent, false);
            return new CategoryHolder(view);
        }
    }

    /**
     * Category rows for the movie and VOD pages; tapping one reloads the grid with the loader that
     * matches contentType.
     */
    class CategoryHolder extends RecyclerView.ViewHolder implements View.OnClickListener{

        private TextView titleView;
        private TextView numberView;
        private LinearLayout holder;
        private int position;

        public CategoryHolder(View view){
            super(view);

            holder = view.findViewById(R.id.item_holder);
            titleView = view.findViewById(R.id.txt_title);
            numberView = view.findViewById(R.id.txt_number);

            holder.setOnClickListener(this);
        }

        public void bind(int position){

            this.position = position;

            // Shows a 1-based, three-digit number: position 0 reads 001, position 11 reads 012.
            numberView.setText(String.format("%03d", position + 1));
            Category cat = categories.get(position);
            // Recycled rows are reset to empty text when the name is null or empty.
            if(cat.name != null && cat.name.length() > 0){
                titleView.setText(cat.name);
            }else{
                titleView.setText("");
            }
        }

        @Override
        public void onClick(View v){

            // Content type 2 has no case because the series page binds SeriesCategoryHolder
            // instead.
            switch(contentType){
                case 3:
                    loadVodItems(categories.get(position).id);
                    break;
                case 1:
                    loadMovies(categories.get(position).id);
                    break;
            }
        }
    }

    /**
     * Series category rows, numbered and blanked the same way as CategoryHolder but reading
     * seriesCategories.
     */
    class SeriesCategoryHolder extends RecyclerView.ViewHolder implements View.OnClickListener{

        private TextView titleView;
        private TextView numberView;
        private LinearLayout holder;
        private int position;

        public SeriesCategoryHolder(View view){
            super(view);

            holder = view.findViewById(R.id.item_holder);
            titleView = view.findViewById(R.id.txt_title);
            numberView = view.findViewById(R.id.txt_number);

            holder.setOnClickListener(this);
        }

        public void bind(int position){

            this.position = position;

            numberView.setText(String.format("%03d", position + 1));
            Section cat = seriesCategories.get(position);
            if(cat.title != null && cat.title.length() > 0){
                titleView.setText(cat.title);
            }else{
                titleView.setText("");
            }
        }

        @Override
        public void onClick(View v){
            // Loads the tapped section into the grid; the series category id is recorded only when
            // that load succeeds.
            loadSeries(seriesCategories.get(position).id);
        }
    }
}
