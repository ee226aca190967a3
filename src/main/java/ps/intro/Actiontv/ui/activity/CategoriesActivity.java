/*
 * Shows a searchable three-column grid of categories and opens the one the user picks. onCreate
 * builds the views and the clock. The CATEGORIES_TYPE extra then picks one of three repository
 * loads, and each load wraps its results as CategoryEntry objects in allCategories.
 * filterCategories rebuilds visibleCategories from that list, both after a load and on every edit
 * of the search box. The adapter and holders read only visibleCategories. A click sends the entry
 * id to PlayerActivity for type 1, or to ItemsActivity for types 2 and 3 with a CONTENT_TYPE that
 * ItemsActivity maps back to its movie or series load.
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
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import ps.intro.Actiontv.AppHelper;
import ps.intro.Actiontv.ClockTicker;
import ps.intro.Actiontv.R;
import ps.intro.Actiontv.database.ChannelRepository;
import ps.intro.Actiontv.model.Category;
import ps.intro.Actiontv.model.PackageInfo;
import ps.intro.Actiontv.model.Section;

public class CategoriesActivity extends AppCompatActivity {

    private EditText searchInput;
    private RecyclerView recyclerView;
    private ProgressBar progressBar;

    /**
     * Full result of the last load; filtering only reads it.
     */
    private List<CategoryEntry> allCategories;
    /**
     * Subset the grid shows, holding the same entry objects as allCategories; it is cleared and
     * refilled on every filter.
     */
    private List<CategoryEntry> visibleCategories;

    private CategoryAdapter categoryAdapter;

    /**
     * Set by loadCategories and read again in CategoryHolder.onClick, so the click target follows
     * the kind of list that was loaded.
     */
    private int categoriesType;

    /**
     * Matches the trimmed, lower-cased query as a substring of each lower-cased name; names
     * themselves are not trimmed. An empty or all-space query shows every entry. Example: " SPO"
     * becomes "spo", which matches "Sports" but not "News".
     */
    private void filterCategories(String name) {
        visibleCategories.clear();
        if (name.trim().length() > 0) {
            for (CategoryEntry entry : allCategories) {
                if (entry.name.toLowerCase().contains(name.trim().toLowerCase())) {
                    visibleCategories.add(entry);
                }
            }
        } else {
            visibleCategories.addAll(allCategories);
        }
        // A full refresh is used because the list is rebuilt from scratch and positions can shift
        // in any way.
        categoryAdapter.notifyDataSetChanged();
    }

    private void initViews() {
        searchInput = findViewById(R.id.etxt_navbar_search);
        recyclerView = findViewById(R.id.rv_categories);
        progressBar = findViewById(R.id.progress_bar);

        // The lists and adapter must exist before any load or text change, since both the load
        // callbacks and the text watcher write into them.
        allCategories = new ArrayList<>();
        visibleCategories = new ArrayList<>();

        categoryAdapter = new CategoryAdapter();

        recyclerView.setLayoutManager(new GridLayoutManager(this, 3));
        recyclerView.setAdapter(categoryAdapter);

        searchInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Runs on every keystroke, so the grid narrows as the user types.
                filterCategories(s.toString());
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
                // "hh" is the 12-hour field with no AM/PM marker, so 14:05 shows as "02:05"; both
                // views are rewritten on every tick.
                txtClock.setText(DateFormat.format("hh:mm", time.toMillis(true)).toString());
                txtToday.setText(DateFormat.format("dd/MM/yyyy", time.toMillis(true)).toString());
            }
        });
    }

    private void loadCategories() {
        // A missing extra defaults to 1. A value outside 1 to 3 starts no load and leaves the grid
        // empty.
        categoriesType = getIntent().getIntExtra("CATEGORIES_TYPE", 1);
        switch (categoriesType) {
            case 1:
                loadLiveCategories();

                break;
            case 2:
                loadMovieCategories();

                break;
            case 3:
                loadSeriesCategories();

                break;
        }
    }

    private void loadMovieCategories() {
        // The grid stays hidden behind the spinner until a callback answers; both callbacks swap
        // them back.
        recyclerView.setVisibility(View.GONE);
        progressBar.setVisibility(View.VISIBLE);

        // Clearing before the request means a failed load leaves an empty grid rather than older
        // entries.
        visibleCategories.clear();
        allCategories.clear();

        ChannelRepository.getInstance().getMovieCategories(new ChannelRepository.VodCategoriesCallback() {
            @Override
            public void onSuccess(List<Category> categories) {
                for (Category category : categories) {
                    // The Category is kept in data, and onClick tests it with instanceof to send
                    // CONTENT_TYPE 1.
                    CategoryEntry entry = new CategoryEntry();
                    entry.name = category.name;
                    entry.id = category.id;
                    entry.data = category;
                    visibleCategories.add(entry);
                    allCategories.add(entry);
                }
                // Text typed while the list loaded filters it now.
                filterCategories(searchInput.getText().toString());
                recyclerView.setVisibility(View.VISIBLE);
                progressBar.setVisibility(View.GONE);
            }

            // On failure only the spinner is removed; both lists stay as they were cleared above.
            @Override
            public void onError(Exception exc) {
                recyclerView.setVisibility(View.VISIBLE);
                progressBar.setVisibility(View.GONE);
            }
        });
    }

    private void loadSeriesCategories() {
        recyclerView.setVisibility(View.GONE);
        progressBar.setVisibility(View.VISIBLE);

        visibleCategories.clear();
        allCategories.clear();

        ChannelRepository.getInstance().getSeriesCategories(new ChannelRepository.SeriesCategoriesCallback() {
            @Override
            public void onSuccess(List<Section> sections) {
                for (Section section : sections) {
                    // Sections supply their title as the name, and keeping the Section in data
                    // makes onClick send CONTENT_TYPE 2.
                    CategoryEntry entry = new CategoryEntry();
                    entry.name = section.title;
                    entry.id = section.id;
                    entry.data = section;
                    visibleCategories.add(entry);
                    allCategories.add(entry);
                }
                // Text typed while the list loaded filters it now.
                filterCategories(searchInput.getText().toString());
                recyclerView.setVisibility(View.VISIBLE);
                progressBar.setVisibility(View.GONE);
            }

            @Override
            public void onError(Exception exc) {
                recyclerView.setVisibility(View.VISIBLE);
                progressBar.setVisibility(View.GONE);
            }
        });
    }

    private void loadLiveCategories() {
        recyclerView.setVisibility(View.GONE);
        progressBar.setVisibility(View.VISIBLE);

        visibleCategories.clear();
        allCategories.clear();

        ChannelRepository.getInstance().loadCategories(new ChannelRepository.CategoriesCallback() {
            @Override
            public void onSuccess(List<PackageInfo> packages) {
                for (PackageInfo packageInfo : packages) {
                    CategoryEntry entry = new CategoryEntry();
                    entry.name = packageInfo.name;
                    entry.id = packageInfo.id;
                    entry.data = packageInfo;
                    visibleCategories.add(entry);
                    allCategories.add(entry);
                }

                // Two extra packages with ids -1 and -5 join the repository's list, and their ids
                // reach PlayerActivity as CATEGORY_ID like any other package.
                PackageInfo pkgAll = new PackageInfo();
                pkgAll.id = -1;
                pkgAll.name = "All Channels";

                PackageInfo pkgFav = new PackageInfo();
                pkgFav.id = -5;
                pkgFav.name = "Favorite Channels";

                CategoryEntry entryAll = new CategoryEntry();
                entryAll.id = -1;
                entryAll.name = "All Channels";
                entryAll.data = pkgAll;

                CategoryEntry entryFav = new CategoryEntry();
                entryFav.id = -5;
                entryFav.name = "Favorite Channels";
                entryFav.data = pkgFav;

                // "All" and "Favorite" entries are pinned to the top
                visibleCategories.add(0, entryFav);
                // Inserting Favorite at 0 and then All at 0 gives the order All, Favorite, then
                // the loaded packages: [A, B] becomes [Fav, A, B] and then [All, Fav, A, B].
                visibleCategories.add(0, entryAll);

                allCategories.add(0, entryFav);
                allCategories.add(0, entryAll);

                // Text typed while the list loaded filters it now.
                filterCategories(searchInput.getText().toString());
                recyclerView.setVisibility(View.VISIBLE);
                progressBar.setVisibility(View.GONE);
            }

            @Override
            public void onError(Exception exc) {
                recyclerView.setVisibility(View.VISIBLE);
                progressBar.setVisibility(View.GONE);
            }
        }, false);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // AppHelper is initialized before the layout is set and before any load starts.
        AppHelper.initialize(getBaseContext());

        setContentView(R.layout.activity_categories);

        // initViews must run before loadCategories, which hides the grid and writes the lists and
        // adapter that initViews creates.
        initViews();
        initClock();
        loadCategories();
    }

    class CategoryHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        /**
         * Set in bind and read in onClick, so it indexes visibleCategories as it was when this
         * holder was last bound.
         */
        private int position;

        private LinearLayout holderLayout;
        private TextView title;

        public CategoryHolder(View itemView) {
            super(itemView);

            holderLayout = itemView.findViewById(R.id.holder);
            ImageView image = itemView.findViewById(R.id.image);
            title = itemView.findViewById(R.id.txt_title);

            holderLayout.setOnClickListener(this);
        }

        public void bind(int position) {
            this.position = position;
            CategoryEntry entry = visibleCategories.get(position);
            // A null or empty name gives a blank title, so a reused holder does not keep the text
            // of an earlier entry.
            if (entry.name != null && entry.name.length() > 0) {
                title.setText(entry.name);
            } else {
                title.setText("");
            }
        }

        @Override
        public void onClick(View v) {
            CategoryEntry entry = visibleCategories.get(position);

            Intent intent = null;

            // The branch follows the screen's type, not the entry's class, so the entries with ids
            // -1 and -5 also go to the player.
            switch (categoriesType) {
                case 1:
                    intent = new Intent(CategoriesActivity.this, PlayerActivity.class);
                    intent.putExtra("CATEGORY_ID", entry.id);

                    break;
                case 2:
                case 3:
                    intent = new Intent(CategoriesActivity.this, ItemsActivity.class);
                    intent.putExtra("CATEGORY_ID", entry.id);

                    // ItemsActivity reads CONTENT_TYPE 1 as a movie load and 2 as a series load,
                    // and falls back to 1 when the extra is absent.
                    if (entry.data instanceof Category) {
                        intent.putExtra("CONTENT_TYPE", 1);
                    } else if (entry.data instanceof Section) {
                        intent.putExtra("CONTENT_TYPE", 2);
                    }

                    break;
                default:
                    return;
            }

            startActivity(intent);
        }
    }

    class CategoryAdapter extends RecyclerView.Adapter<CategoryHolder> {

        @Override
        public CategoryHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // attachToRoot is false because RecyclerView attaches the item view itself.
            View view = ((LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE))
                    .inflate(R.layout.list_item_categories_activity, parent, false);
            return new CategoryHolder(view);
        }

        @Override
        public void onBindViewHolder(CategoryHolder holder, int position) {
            holder.bind(position);
        }

        @Override
        public int getItemCount() {
            // The count comes from visibleCategories, the list that bind and onClick index.
            return visibleCategories.size();
        }
    }

    /**
     * One wrapper for all three source types, so search and the grid treat them alike; data keeps
     * the source object for onClick.
     */
    class CategoryEntry {
        public String name;
        public int id;
        public Object data;
    }
}
