/*
 * Shows a searchable six-column poster grid of movies or series for one category and opens the
 * chosen title's details screen. onCreate sets up the views and the clock. The CONTENT_TYPE extra
 * then picks a movie or series request for the CATEGORY_ID extra. Results become ItemEntry
 * wrappers in allItems, and filterItems, which the search box also calls, rebuilds visibleItems
 * for the adapter and holders. On a click, the class of the wrapped source picks the details
 * screen and the extras sent to it.
 */
package ps.intro.Actiontv.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.format.DateFormat;
import android.text.format.Time;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;

import java.util.ArrayList;
import java.util.List;

import ps.intro.Actiontv.AppHelper;
import ps.intro.Actiontv.ClockTicker;
import ps.intro.Actiontv.R;
import ps.intro.Actiontv.database.ChannelRepository;
import ps.intro.Actiontv.model.SeriesItem;
import ps.intro.Actiontv.model.VodItem;

public class ItemsActivity extends AppCompatActivity {

    private EditText searchInput;
    private RecyclerView recyclerView;
    private ProgressBar progressBar;

    /**
     * Complete result of the last load; only the load callbacks write it.
     */
    private List<ItemEntry> allItems;
    /**
     * Subset shown in the grid, sharing entry objects with allItems; it is rebuilt on every
     * filter.
     */
    private List<ItemEntry> visibleItems;
    private ItemAdapter itemAdapter;

    /**
     * Used both as the grid's column count and in each cell's height, so the two stay in step when
     * it changes.
     */
    private int columnCount = 6;

    /**
     * Kept from the load so that a series click can pass it on as SERIES_CATEGORY_ID.
     */
    private int categoryId;

    /**
     * Matches the trimmed, lower-cased query as a substring of each lower-cased title. An empty or
     * blank query restores every item. Example: "bat" matches "The Batman".
     */
    private void filterItems(String name) {
        visibleItems.clear();

        if (name.trim().length() > 0) {
            for (ItemEntry entry : allItems) {
                if (entry.title.toLowerCase().contains(name.trim().toLowerCase())) {
                    visibleItems.add(entry);
                }
            }
        } else {
            visibleItems.addAll(allItems);
        }

        itemAdapter.notifyDataSetChanged();
    }

    private void initViews() {
        searchInput = findViewById(R.id.etxt_navbar_search);
        recyclerView = findViewById(R.id.rv_items);
        progressBar = findViewById(R.id.progress_bar);

        allItems = new ArrayList<>();
        visibleItems = new ArrayList<>();

        itemAdapter = new ItemAdapter();

        recyclerView.setLayoutManager(new GridLayoutManager(this, columnCount));
        recyclerView.setAdapter(itemAdapter);

        searchInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Runs on every keystroke, refiltering the whole list each time.
                filterItems(s.toString());
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
    }

    private void initClock() {
        final TextView txtClock = findViewById(R.id.txt_clock);
        final TextView txtToday = findViewById(R.id.txt_today);

        new ClockTicker(this).start(new ClockTicker.ClockListener() {
            @Override
            public void onStart(Time time) {

            }

            @Override
            public void onTick(Time time) {
                // "hh" is the 12-hour field without an AM/PM marker, so 14:05 reads "02:05".
                txtClock.setText(DateFormat.format("hh:mm", time.toMillis(true)).toString());
                txtToday.setText(DateFormat.format("dd/MM/yyyy", time.toMillis(true)).toString());
            }
        });
    }

    private void loadContent() {
        // Defaults to 1 when the extra is absent. Values other than 1 and 2 load nothing and leave
        // the grid empty.
        int contentType = getIntent().getIntExtra("CONTENT_TYPE", 1);

        switch (contentType) {
            case 1:
                loadVodItems();

                break;
            case 2:
                loadSeriesItems();

                break;
        }
    }

    private void loadVodItems() {
        // A missing CATEGORY_ID falls back to 0, which is passed to the repository unchanged.
        categoryId = getIntent().getIntExtra("CATEGORY_ID", 0);

        // Cleared before the request, so a failed load shows an empty grid rather than older
        // items.
        visibleItems.clear();
        allItems.clear();

        recyclerView.setVisibility(View.GONE);
        progressBar.setVisibility(View.VISIBLE);

        ChannelRepository.getInstance().getMovies(categoryId, new ChannelRepository.MovieListCallback() {
            @Override
            public void onSuccess(List<VodItem> items) {
                for (VodItem item : items) {
                    ItemEntry entry = new ItemEntry();
                    entry.id = item.id;
                    entry.title = item.title;
                    entry.posterUrl = item.posterUrl;
                    // The VodItem is kept so onClick can recognise a movie and read its streamUrl.
                    entry.source = item;
                    visibleItems.add(entry);
                    allItems.add(entry);
                }

                recyclerView.setVisibility(View.VISIBLE);
                progressBar.setVisibility(View.GONE);
                // Text typed while the list loaded filters it now.
                filterItems(searchInput.getText().toString());
            }

            // Only the spinner is removed; nothing is retried and the lists stay empty.
            @Override
            public void onError(Exception exc) {
                recyclerView.setVisibility(View.VISIBLE);
                progressBar.setVisibility(View.GONE);
            }
        });
    }

    private void loadSeriesItems() {
        categoryId = getIntent().getIntExtra("CATEGORY_ID", 0);

        visibleItems.clear();
        allItems.clear();

        recyclerView.setVisibility(View.GONE);
        progressBar.setVisibility(View.VISIBLE);

        ChannelRepository.getInstance().getSeries(categoryId, new ChannelRepository.SeriesItemCallback() {
            @Override
            public void onSuccess(List<SeriesItem> items) {
                for (SeriesItem item : items) {
                    ItemEntry entry = new ItemEntry();
                    entry.id = item.id;
                    entry.title = item.title;
                    entry.posterUrl = item.posterUrl;
                    // Keeping the SeriesItem sends a click on this entry to the series details
                    // screen.
                    entry.source = item;
                    visibleItems.add(entry);
                    allItems.add(entry);
                }

                recyclerView.setVisibility(View.VISIBLE);
                progressBar.setVisibility(View.GONE);
                // Text typed while the list loaded filters it now.
                filterItems(searchInput.getText().toString());
            }

            @Override
            public void onError(Exception exc) {
                recyclerView.setVisibility(View.VISIBLE);
                progressBar.setVisibility(View.GONE);
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // AppHelper is initialized before the layout is set and the load starts.
        AppHelper.initialize(getBaseContext());

        setContentView(R.layout.activity_items);

        initViews();
        initClock();
        loadContent();
    }

    class ItemHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private int position;

        private FrameLayout holderLayout;
        private ImageView poster;
        private TextView title;

        public ItemHolder(View itemView) {
            super(itemView);

            holderLayout = itemView.findViewById(R.id.holder);
            poster = itemView.findViewById(R.id.image);
            title = itemView.findViewById(R.id.txt_title);

            // Clicks go to the holder, which looks up its entry from the stored position.
            holderLayout.setOnClickListener(this);

            // set height: 1.7 times the width of a grid column
            ViewGroup.LayoutParams params = itemView.getLayoutParams();
            // The integer division happens before the widening to double. A 1280-pixel-wide screen
            // gives 1280 / 6 = 213 and a height of (int)(213 × 1.7) = 362 pixels. The width used
            // is the full screen's, not the RecyclerView's.
            double columnWidth = getResources().getDisplayMetrics().widthPixels / columnCount;
            params.height = (int) (columnWidth * 1.7);
            itemView.setLayoutParams(params);
        }

        public void bind(int position) {
            this.position = position;

            ItemEntry entry = visibleItems.get(position);

            // A null or empty title gives blank text, so a reused holder does not show an earlier
            // title.
            if (entry.title != null && entry.title.length() > 0) {
                title.setText(entry.title);
            } else {
                title.setText("");
            }

            // get poster
            if (entry.posterUrl != null && entry.posterUrl.length() > 0) {
                Glide.with(ItemsActivity.this).load(entry.posterUrl).into(poster);
            } else {
                // Every bind sets the poster, either through Glide or from the placeholder,
                // because each holder is reused for other positions.
                poster.setImageResource(R.drawable.placeholder);
            }
        }

        @Override
        public void onClick(View v) {
            Intent intent = null;

            // position is the slot set by the last bind, so it indexes the current visibleItems.
            ItemEntry entry = visibleItems.get(position);

            if (entry.source instanceof VodItem) {
                intent = new Intent(ItemsActivity.this, MovieDetailsActivity.class);
                // Movies pass id, title, poster URL and stream URL as separate extras.
                intent.putExtra("MOVIE_ID", entry.id);
                intent.putExtra("VIDEO_TITLE", entry.title);
                intent.putExtra("POSTER_URL", entry.posterUrl);

                intent.putExtra("MOVIE_URL", ((VodItem) entry.source).streamUrl);
            } else if (entry.source instanceof SeriesItem) {
                intent = new Intent(ItemsActivity.this, SeriesDetailsActivity.class);
                intent.putExtra("SERIES_ID", entry.id);
                // categoryId is the CATEGORY_ID this screen loaded with, not a field of the series
                // item.
                intent.putExtra("SERIES_CATEGORY_ID", categoryId);
            }

            startActivity(intent);
        }
    }

    class ItemAdapter extends RecyclerView.Adapter<ItemHolder> {

        @Override
        public ItemHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // attachToRoot is false; RecyclerView attaches the view, and the holder then changes
            // its layout params for the height.
            View view = ((LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE))
                    .inflate(R.layout.list_item_vod_items_activity, parent, false);
            return new ItemHolder(view);
        }

        @Override
        public void onBindViewHolder(ItemHolder holder, int position) {
            holder.bind(position);
        }

        @Override
        public int getItemCount() {
            // The count comes from visibleItems, the list that bind and onClick index.
            return visibleItems.size();
        }
    }

    /**
     * One wrapper for movies and series, so search and display treat them alike; source keeps the
     * original item for onClick.
     */
    class ItemEntry {
        public String title;
        public int id;
        public String posterUrl;
        public Object source;
    }
}
