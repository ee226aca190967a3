/*
 * Drives one browse screen that shows movies, series or kids content, chosen by the ACTIVITY_MODE
 * intent extra that onCreate reads. Each mode first clears the shared lists and attaches the
 * matching category and item adapters. It then asks ChannelRepository for categories and loads one
 * category's items into the grid. Clicking a category reloads the grid, and clicking an item opens
 * a details or player screen. Each shown list (items, seriesItems) has a full copy beside it
 * (allItems, allSeries), so the search field can filter in place and later restore everything.
 */
package ps.intro.Actiontv.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.format.DateFormat;
import android.text.format.Time;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import com.bumptech.glide.Glide;

import ps.intro.Actiontv.AppHelper;
import ps.intro.Actiontv.ClockTicker;
import ps.intro.Actiontv.R;
import ps.intro.Actiontv.database.ChannelRepository;
import ps.intro.Actiontv.model.Category;
import ps.intro.Actiontv.model.Favorite;
import ps.intro.Actiontv.model.Section;
import ps.intro.Actiontv.model.SeriesItem;
import ps.intro.Actiontv.model.VodItem;

/**
 * Implements View.OnClickListener so that the six nav-bar views registered in initViews all go to
 * onClick, which dispatches by view id.
 */
public class LiveActivity extends AppCompatActivity implements View.OnClickListener {

	// 2 movies, 3 series, 7 kids
	private int mode = 1;
	/**
	 * Backs CategoryAdapter in modes 2 and 7 and holds the categories from the last successful
	 * fetch.
	 */
	private List<Category> categories;
	/**
	 * Rows currently shown by ItemAdapter, which filterList rebuilds from allItems. getItemCount
	 * reads this field on every call, so a reassignment of the field, as in loadItemsForCategory,
	 * is also picked up.
	 */
	private List<VodItem> items;
	/**
	 * Unfiltered copy of the last loaded movie or kids category, which filterList searches.
	 */
	private List<VodItem> allItems;
	/**
	 * Series categories shown by SeriesCategoryAdapter in mode 3.
	 */
	private List<Section> seriesCategories;
	/**
	 * Series rows currently shown, rebuilt from allSeries by filterList.
	 */
	private List<SeriesItem> seriesItems;
	/**
	 * Unfiltered copy of the last loaded series category.
	 */
	private List<SeriesItem> allSeries;
	private CategoryAdapter categoryAdapter;
	private ItemAdapter itemAdapter;
	private SeriesCategoryAdapter seriesCategoryAdapter;
	private SeriesAdapter seriesAdapter;
	private FrameLayout vodLoader;
	private FrameLayout itemsLoader;
	private RecyclerView categoriesView;
	private RecyclerView itemsView;
	private LinearLayout categoryHolder;
	private EditText searchField;
	/**
	 * Category of the last successful non-favorites movie or kids load, sent to
	 * MovieDetailsActivity. The favorites branch (-5) never sets it, so a favorite opens with the
	 * previously loaded category, or 0 if none was loaded.
	 */
	private int movieCategoryId = 0;
	/**
	 * Category of the last successful non-favorites series load, sent to SeriesDetailsActivity.
	 * Like movieCategoryId, it stays 0 until such a load succeeds.
	 */
	private int seriesCategoryId = 0;
	private FrameLayout settingsButton;
	private FrameLayout latestButton;
	private FrameLayout moviesButton;
	private FrameLayout seriesButton;
	private FrameLayout kidsButton;
	private FrameLayout tvButton;


 	/**
 	 * Empties all six lists in place, so the adapters keep pointing at the same objects. It must
 	 * only run after onCreate has created the lists, or it throws on null.
 	 */
 	private void clearLists() {
		categories.clear();
		items.clear();
		seriesCategories.clear();
		seriesItems.clear();
		allItems.clear();
		allSeries.clear();
	}

	/**
	 * Rebuilds the shown list from its full copy, keeping items whose trimmed, lower-cased title
	 * contains the lower-cased query. Example: query "bat" keeps " Batman " because "batman"
	 * contains "bat". A blank query restores every item. Mode 1, or any mode other than 2, 3 and
	 * 7, leaves the lists untouched.
	 */
	private void filterList(String query) {

		switch (mode) {
			case 2:
			case 7:
				items.clear();
				if (query.trim().length() > 0) {
					for (VodItem item : allItems) {
						if (item.title.trim().toLowerCase().contains(query.toLowerCase())) {
							items.add(item);
						}
					}
				} else {
					items.addAll(allItems);
				}
				// The whole grid is rebound because filtering can remove or restore rows anywhere
				// in the list.
				itemAdapter.notifyDataSetChanged();
				break;
			case 3:
				seriesItems.clear();
				if (query.trim().length() > 0) {
					for (SeriesItem item : allSeries) {
						if (item.title.trim().toLowerCase().contains(query.toLowerCase())) {
							seriesItems.add(item);
						}
					}
				} else {
					seriesItems.addAll(allSeries);
				}
				seriesAdapter.notifyDataSetChanged();
				break;
		}

	}

	/**
	 * Starts a ClockTicker whose ticks rewrite the clock and date views. The views are final
	 * locals so the anonymous listener can capture them.
	 */
	private void setupClock() {

		// Get hour text view and date text view
		final TextView clockView = findViewById(R.id.txt_clock);
		final TextView dateView = findViewById(R.id.txt_today);

		// Set up clock
		ClockTicker clock = new ClockTicker(this);

		// Start clock
		clock.start(new ClockTicker.ClockListener() {
			// "hh" is a 12-hour field with no AM/PM marker, so 14:05 shows as 02:05. The date is
			// day/month/year, so the fifth of March shows as 05/03 followed by the year.
			@Override
			public void onTick(Time time) {

				// Set Time
				clockView.setText(DateFormat.format("hh:mm", time.toMillis(true)).toString());

				// Set Date
				dateView.setText(DateFormat.format("dd/MM/yyyy", time.toMillis(true)).toString());

			}

			// Nothing is drawn on start; both text views change only in onTick.
			@Override
			public void onStart(Time time) {

			}
		});

	}

	/**
	 * Must run after setContentView, since every lookup searches the activity layout.
	 */
	private void initViews() {

		// Get find fields
		searchField = findViewById(R.id.etxt_navbar_search);
		settingsButton = findViewById(R.id.navbar_item_settings);
		latestButton = findViewById(R.id.content_item_latest);
		moviesButton = findViewById(R.id.content_item_movies);
		seriesButton = findViewById(R.id.content_item_series);
		kidsButton = findViewById(R.id.content_item_kids);
		tvButton = findViewById(R.id.content_item_tv);

		// Set Onclick Listeners
		settingsButton.setOnClickListener(this);
		latestButton.setOnClickListener(this);
		moviesButton.setOnClickListener(this);
		seriesButton.setOnClickListener(this);
		kidsButton.setOnClickListener(this);
		tvButton.setOnClickListener(this);

		// On Search Bar Changed
		searchField.addTextChangedListener(new TextWatcher() {
			@Override
			public void afterTextChanged(Editable s) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Filters on every keystroke. Trimming first means spaces typed before or after
				// the words do not block a match.
				filterList(s.toString().trim());
			}
		});

	}

	/**
	 * Loads the kids grid for one category. Category -5 loads saved favorites (requested with 6)
	 * and wraps each one as a VodItem built from its id, title, image and stream URL, with the
	 * rest empty or zero. Any other id goes to getKidsItems. The loader is shown first and hidden
	 * in every callback.
	 */
	private void loadItemsForCategory(int categoryId) {

		// Show loader
		itemsLoader.setVisibility(View.VISIBLE);

		// -5 is the favorites category
		if (categoryId == -5) {

			// Local variables
			ChannelRepository repo = ChannelRepository.getInstance();
			// Cleared first so favorites are appended to an empty list. The grid is not notified
			// until onSuccess.
			items.clear();

			// Load saved favorites
			repo.loadFavorites(6, new ChannelRepository.FavoriteChannelsCallback() {
				@Override
				public void onError(Exception error) {

					// Hide loading
					itemsLoader.setVisibility(View.GONE);
				}

				@Override
				public void onSuccess(List<Favorite> favoriteList) {

					for (Favorite f : favoriteList) {
						items.add(new VodItem(f.itemId, f.title, 0, f.image, f.streamUrl, "", "", "", 0, ""));
					}

					// Set all items in the filter store
					allItems.clear();
					// Copying favorites into allItems lets search work over them too.
					allItems.addAll(items);

					// Update adapter
					itemAdapter.notifyDataSetChanged();

					// Hide loading
					itemsLoader.setVisibility(View.GONE);

				}
			});

		} else {

			ChannelRepository.getInstance().getKidsItems(categoryId, new ChannelRepository.MovieListCallback() {
				@Override
				public void onError(Exception error) {

					// Show error
					itemsLoader.setVisibility(View.GONE);
					// On failure the loader hides and a dialog appears. items, allItems and
					// movieCategoryId keep the previous category's values.
					showError("No content in this category");

				}

				// Unlike the movie path, the shown list becomes the callback's own list object
				// rather than a copy. allItems still gets a separate copy for filtering.
				@Override
				public void onSuccess(List<VodItem> vodList) {

					// Load movie list
					items = vodList;

					// An empty category still carries on: the grid is cleared, the toast appears
					// and movieCategoryId is updated.
					if (vodList.size() == 0) {

						// Show message Empty Category
						Toast.makeText(LiveActivity.this, "This category is empty.", Toast.LENGTH_SHORT).show();

					}

					// Set all items in the filter store
					allItems.clear();
					allItems.addAll(vodList);

					// Update adapter
					itemAdapter.notifyDataSetChanged();

					// Set movie category id
					movieCategoryId = categoryId;

					// Hide loading
					itemsLoader.setVisibility(View.GONE);
				}
			});

		}

	}

	/**
	 * Same flow as loadItemsForCategory but for movie mode. Favorites are requested with 2, other
	 * ids go to getMovies, and results are copied into the existing items list.
	 */
	private void loadMoviesForCategory(int categoryId) {

		// Show loader
		itemsLoader.setVisibility(View.VISIBLE);

		if (categoryId == -5) {

			// Local variables
			ChannelRepository repo = ChannelRepository.getInstance();
			// Cleared before the request, so the grid reads an empty list until favorites arrive
			// or the request fails.
			items.clear();

			// Load saved favorites
			repo.loadFavorites(2, new ChannelRepository.FavoriteChannelsCallback() {
				@Override
				public void onError(Exception error) {

					// Hide loading
					itemsLoader.setVisibility(View.GONE);
				}

				@Override
				public void onSuccess(List<Favorite> favoriteList) {

					for (Favorite f : favoriteList) {
						items.add(new VodItem(f.itemId, f.title, 0, f.image, f.streamUrl, "", "", "", 0, ""));
					}

					// Set all items in the filter store
					allItems.clear();
					allItems.addAll(items);

					// Update adapter
					itemAdapter.notifyDataSetChanged();

					// Hide loading
					itemsLoader.setVisibility(View.GONE);

				}
			});

		} else {

			ChannelRepository.getInstance().getMovies(categoryId, new ChannelRepository.MovieListCallback() {
				@Override
				public void onError(Exception error) {

					// Show error
					itemsLoader.setVisibility(View.GONE);
					// On failure the grid keeps the earlier category's movies and movieCategoryId
					// stays unchanged.
					showError("No movies in this category");

				}

				@Override
				public void onSuccess(List<VodItem> vodList) {

					// Load movie list
					items.clear();
					items.addAll(vodList);

					// An empty result shows a toast but still replaces both lists and records the
					// category id.
					if (vodList.size() == 0) {

						// Show message Empty Category
						Toast.makeText(LiveActivity.this, "This category is empty.", Toast.LENGTH_SHORT).show();

					}

					// Set all items in the filter store
					allItems.clear();
					allItems.addAll(vodList);

					// Update adapter
					itemAdapter.notifyDataSetChanged();

					// Set movie category id
					movieCategoryId = categoryId;

					// Hide loading
					itemsLoader.setVisibility(View.GONE);
				}
			});

		}

	}

	/**
	 * Series version of the category loader. It writes seriesItems, allSeries and
	 * seriesCategoryId. Favorites are requested with 3, and each one becomes a SeriesItem built
	 * from its id, title and image.
	 */
	private void loadSeriesForCategory(int categoryId) {

		// Toggle status
		itemsLoader.setVisibility(View.VISIBLE);

		// Load seires list
		if (categoryId == -5) {

			// Local variables
			ChannelRepository repo = ChannelRepository.getInstance();
			// Cleared up front so favorites fill an empty list.
			seriesItems.clear();

			// Load saved favorites
			repo.loadFavorites(3, new ChannelRepository.FavoriteChannelsCallback() {
				@Override
				public void onError(Exception error) {

					// Hide loading
					itemsLoader.setVisibility(View.GONE);
				}

				@Override
				public void onSuccess(List<Favorite> favoriteList) {

					for (Favorite f : favoriteList) {
						seriesItems.add(new SeriesItem(f.itemId, f.title, 0, f.image, "", "", 0, "", null));
					}

					// Set all items in the filter store
					allSeries.clear();
					allSeries.addAll(seriesItems);

					// Update adapter
					seriesAdapter.notifyDataSetChanged();

					// Hide loading
					itemsLoader.setVisibility(View.GONE);

				}
			});

		} else {

			ChannelRepository.getInstance().getSeries(categoryId, new ChannelRepository.SeriesItemCallback() {
				@Override
				public void onError(Exception error) {

					// Show error
					itemsLoader.setVisibility(View.GONE);
					// On failure seriesItems and seriesCategoryId keep their previous values.
					showError("No series in this category");

				}

				@Override
				public void onSuccess(List<SeriesItem> seriesList) {

					// Load series list
					seriesItems.clear();
					seriesItems.addAll(seriesList);

					// An empty series category still updates the lists and seriesCategoryId, after
					// the toast.
					if (seriesList.size() == 0) {

						// Show message Empty Category
						Toast.makeText(LiveActivity.this, "This category is empty.", Toast.LENGTH_SHORT).show();

					}

					// Set all items in the filter store
					allSeries.clear();
					allSeries.addAll(seriesList);

					// Update adapter
					seriesAdapter.notifyDataSetChanged();

					// Series category Id
					seriesCategoryId = categoryId;

					// Hide loading
					itemsLoader.setVisibility(View.GONE);

				}
			});

		}

	}

	/**
	 * Highlights the kids nav button and puts in the shared category and item adapters. It then
	 * fetches kids categories and loads the first one (index 0) if there is one.
	 */
	private void showKidsMode() {

		// Update nave bar
		kidsButton.setBackgroundColor(Color.parseColor("#222222"));

		// Show category holder
		categoryHolder.setVisibility(View.VISIBLE);

		// Clear all lists
		clearLists();

		// Update Adapters
		categoriesView.setAdapter(categoryAdapter);
		// Adapters are attached before the fetch so the callback's notifyDataSetChanged reaches a
		// bound RecyclerView.
		itemsView.setAdapter(itemAdapter);

		// Local variables
		ChannelRepository repo = ChannelRepository.getInstance();

		// Only vodLoader is hidden here. The item grid's own loader is handled by
		// loadItemsForCategory.
		repo.getKidsCategories(new ChannelRepository.VodCategoriesCallback() {
			@Override
			public void onError(Exception error) {

				// Hide loading
				vodLoader.setVisibility(View.GONE);

				// Appending "" turns a null message into the text "null" instead of passing null
				// to the dialog.
				showError(error.getMessage() + "");

			}

			@Override
			public void onSuccess(List<Category> categoryList) {

				// Pass loaded items to list
				categories.clear();
				categories.addAll(categoryList);

				// Update adapter
				categoryAdapter.notifyDataSetChanged();

				// Hide loading
				vodLoader.setVisibility(View.GONE);

				// Automatically select first category
				if (categoryList.size() > 0) {

					// Fetch first category
					int firstCategoryId = categoryList.get(0).id;

					// Load items
					loadItemsForCategory(firstCategoryId);

				}

			}
		});


	}

	/**
	 * Movie mode setup. It loads the second category (index 1), so with exactly one category the
	 * grid stays empty until that row is clicked.
	 */
	private void showMoviesMode() {

		// Update nave bar
		moviesButton.setBackgroundColor(Color.parseColor("#222222"));

		// Show category holder
		categoryHolder.setVisibility(View.VISIBLE);

		// Clear all lists
		clearLists();

		// Update Adapters
		categoriesView.setAdapter(categoryAdapter);
		itemsView.setAdapter(itemAdapter);

		// Local variables
		ChannelRepository repo = ChannelRepository.getInstance();

		repo.getMovieCategories(new ChannelRepository.VodCategoriesCallback() {
			@Override
			public void onError(Exception error) {

				// Hide loading
				vodLoader.setVisibility(View.GONE);

				// Same null-message handling as in kids mode.
				showError(error.getMessage() + "");

			}

			@Override
			public void onSuccess(List<Category> categoryList) {

				// Pass loaded items to list
				categories.clear();
				categories.addAll(categoryList);

				// Update adapter
				categoryAdapter.notifyDataSetChanged();

				// Hide loading
				vodLoader.setVisibility(View.GONE);

				// Automatically select second category
				if (categoryList.size() > 1) {

					// Fetch second category
					int secondCategoryId = categoryList.get(1).id;

					// Load items
					loadMoviesForCategory(secondCategoryId);
				}

			}
		});

	}

	/**
	 * Series mode setup. It uses the series adapters and the same second-category rule as movie
	 * mode.
	 */
	private void showSeriesMode() {

		// Update nave bar
		seriesButton.setBackgroundColor(Color.parseColor("#222222"));

		// Show category holder
		categoryHolder.setVisibility(View.VISIBLE);

		// Clear all lists
		clearLists();

		// Update Adapters
		categoriesView.setAdapter(seriesCategoryAdapter);
		// Both RecyclerViews switch to the series adapters, whose holders read seriesCategories
		// and seriesItems instead of the movie lists.
		itemsView.setAdapter(seriesAdapter);

		// Local variables
		ChannelRepository repo = ChannelRepository.getInstance();

		repo.getSeriesCategories(new ChannelRepository.SeriesCategoriesCallback() {

			@Override
			public void onError(Exception error) {

				// Hide loading
				vodLoader.setVisibility(View.GONE);

				showError(error.getMessage() + "");

			}

			@Override
			public void onSuccess(List<Section> categoryList) {

				// Set series categories
				seriesCategories.clear();
				seriesCategories.addAll(categoryList);

				// Update adapter
				seriesCategoryAdapter.notifyDataSetChanged();

				// Hide loading
				vodLoader.setVisibility(View.GONE);

				// Automatically select second category
				if (categoryList.size() > 1) {

					// Fetch second category
					int secondCategoryId = categoryList.get(1).id;

					// Load items
					loadSeriesForCategory(secondCategoryId);

				}

			}

		});

	}

	/**
	 * All load failures end here. The dialog title comes from the txt_error string resource.
	 */
	private void showError(String msg) {
		AppHelper.showMessageDialog(LiveActivity.this, getResources().getString(R.string.txt_error), msg);
	}

	/**
	 * Used for every item click outside kids mode. The category extra is whatever movieCategoryId
	 * holds at click time, which after a favorites load is the earlier category.
	 */
	private void openMovieDetails(int movieId) {

		// Open movie details activity
		Intent intent = new Intent(LiveActivity.this, MovieDetailsActivity.class);
		intent.putExtra("MOVIE_ID", movieId);
		intent.putExtra("MOVIE_CATEGORY_ID", movieCategoryId);
		startActivity(intent);

	}

	/**
	 * The category extra is seriesCategoryId at click time, not looked up from the clicked item.
	 */
	private void openSeriesDetails(int seriesId) {

		// Open series details activity
		Intent intent = new Intent(LiveActivity.this, SeriesDetailsActivity.class);
		intent.putExtra("SERIES_ID", seriesId);
		intent.putExtra("SERIES_CATEGORY_ID", seriesCategoryId);
		startActivity(intent);

	}

	/**
	 * API levels 12 to 18 hide only the navigation bar. From API 19, IMMERSIVE_STICKY is added, so
	 * a swipe shows the bars briefly and they hide again. API 11 and below are left as they are.
	 */
	public void hideSystemUi() {
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB && Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
			View v = this.getWindow().getDecorView();
			v.setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
		} else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			//for new api versions.
			View decorView = getWindow().getDecorView();
			int uiOptions = View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
			decorView.setSystemUiVisibility(uiOptions);
		}
	}

	/**
	 * Movies, series and kids each start a fresh LiveActivity with the new ACTIVITY_MODE and
	 * finish this one. So mode is set only in onCreate, and these screens do not pile up. Latest
	 * just finishes, going back to the previous screen. Settings and TV open on top without
	 * finishing.
	 */
	@Override
	public void onClick(View v) {
		int id = v.getId();
		Intent intent;
		switch (id) {
			case R.id.navbar_item_settings:
				intent = new Intent(LiveActivity.this, SettingsActivity.class);
				startActivity(intent);
				break;
			case R.id.content_item_latest:
				this.finish();
				break;
			case R.id.content_item_movies:
				intent = new Intent(LiveActivity.this, LiveActivity.class);
				intent.putExtra("ACTIVITY_MODE", 2);
				startActivity(intent);
				this.finish();
				break;
			case R.id.content_item_series:
				intent = new Intent(LiveActivity.this, LiveActivity.class);
				intent.putExtra("ACTIVITY_MODE", 3);
				startActivity(intent);
				this.finish();
				break;
			case R.id.content_item_kids:
				intent = new Intent(LiveActivity.this, LiveActivity.class);
				intent.putExtra("ACTIVITY_MODE", 7);
				startActivity(intent);
				this.finish();
				break;
			case R.id.content_item_tv:
				intent = new Intent(LiveActivity.this, PlayerActivity.class);
				startActivity(intent);
				break;
		}
	}

	/**
	 * Category row for modes 2 and 7. It stores its adapter position at bind time so a click can
	 * look up the category.
	 */
	class CategoryHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

		private TextView title;
		private TextView number;
		private int position;
		private LinearLayout holderLayout;

		public CategoryHolder(View itemView) {
			super(itemView);

			// Find Fields
			holderLayout = itemView.findViewById(R.id.item_holder);

			title = itemView.findViewById(R.id.txt_title);
			number = itemView.findViewById(R.id.txt_number);

			// Set onclick listener
			holderLayout.setOnClickListener(this);

		}

		/**
		 * The number column is 1-based and zero-padded to three digits: position 4 shows "005",
		 * and position 1000 shows "1001". A null or empty name gives blank text, so a recycled row
		 * does not keep an old title.
		 */
		public void bind(int position) {

			// Remember position
			this.position = position;

			// Set the position of the category
			number.setText(String.format("%03d", position + 1));

			// Local variables
			Category category = categories.get(position);
			String categoryName = category.name;

			if (categoryName != null && categoryName.length() > 0) {
				title.setText(category.name);
			} else {
				title.setText("");
			}


		}

		/**
		 * Position 2 loads movies and 7 loads kids items. Other modes ignore the click, since
		 * series rows use SeriesCategoryHolder.
		 */
		@Override
		public void onClick(View view) {

			switch (mode) {
				case 2:

					// Load movies for this category
					loadMoviesForCategory(categories.get(position).id);

					break;
				case 7:

					// Load items for this category
					loadItemsForCategory(categories.get(position).id);

					break;
			}


		}
	}

	/**
	 * Row count follows categories, so the list must be changed in place or followed by
	 * notifyDataSetChanged.
	 */
	class CategoryAdapter extends RecyclerView.Adapter<CategoryHolder> {

		@NonNull
		@Override
		public CategoryHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {

			LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			return new CategoryHolder(inflater.inflate(R.layout.list_item_vod_category, parent, false));

		}

		@Override
		public void onBindViewHolder(@NonNull CategoryHolder holder, int position) {
			holder.bind(position);
		}

		//Returning the size of array
		@Override
		public int getItemCount() {
			return categories.size();
		}
	}

	/**
	 * Shared parent of the two poster holders. It adds nothing beyond ViewHolder.
	 */
	public abstract class BaseHolder extends RecyclerView.ViewHolder {

		public BaseHolder(View itemView) {
			super(itemView);
		}

	}

	/**
	 * Poster tile for the movie and kids grids. The constructor sizes the tile from the screen
	 * width.
	 */
	class ItemHolder extends BaseHolder implements View.OnClickListener {

		private ImageView image;
		private TextView title;
		private int position;
		private FrameLayout holderLayout;

		public ItemHolder(View itemView) {
			super(itemView);

			holderLayout = itemView.findViewById(R.id.holder);
			image = itemView.findViewById(R.id.image);
			title = itemView.findViewById(R.id.txt_title);

			holderLayout.setOnClickListener(this);

			DisplayMetrics dm = getResources().getDisplayMetrics();
			// The cast works because ItemAdapter inflates with the RecyclerView as parent, which
			// gives the row RecyclerView layout params.
			RecyclerView.LayoutParams lp = (RecyclerView.LayoutParams) itemView.getLayoutParams();

			int scrWidth = dm.widthPixels;
			// Width is 17% of the screen width and height is 1.5 times that. On a 1920-pixel-wide
			// screen a tile is 326 px wide (326.4 truncated) and 489 px tall.
			lp.width = (int) (scrWidth * 0.17);

			// lp is the object getLayoutParams returns, so this reads the width just set above.
			int childWidth = itemView.getLayoutParams().width;
			lp.height = (int) (childWidth * 1.5);

			// The margin is in raw pixels, not density-independent units.
			lp.bottomMargin = 20;

			itemView.setLayoutParams(lp);

		}

		public void bind(int position) {

			// Remember position
			this.position = position;

			// Get item
			VodItem item = items.get(position);

			title.setText(item.title + "");

			// Clearing the image when there is no poster keeps a recycled tile from showing the
			// previous item's poster.
			if (item.posterUrl != null && item.posterUrl.length() > 0) {

				Glide
						.with(LiveActivity.this)
						.load(item.posterUrl)
						.into(image);

			} else {

				// Remove image
				image.setImageResource(0);

			}


		}

		@Override
		public void onClick(View view) {

			// Uses the position saved at the last bind to find the item.
			if (view.getId() == R.id.holder) {

				// Item details
				VodItem item = items.get(position);

				// Handle based on mode
				switch (mode) {
					// Kids items play straight away in VodPlayerActivity with id, title, poster
					// and stream URL extras. Every other mode opens movie details.
					case 7:

						Intent intent = new Intent(LiveActivity.this, VodPlayerActivity.class);
						intent.putExtra("VIDEO_ID", item.id);
						intent.putExtra("VIDEO_TITLE", item.title);
						intent.putExtra("VIDEO_POSTER_URL", item.posterUrl);
						intent.putExtra("VIDEO_URL", item.streamUrl);
						Log.i("PATH: ", item.streamUrl + " url");
						startActivity(intent);
						break;
					default:
						openMovieDetails(item.id);
						break;
				}

			}

		}
	}

	class ItemAdapter extends RecyclerView.Adapter<ItemHolder> {

		@NonNull
		@Override
		public ItemHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {

			// Inflating against parent without attaching it is what gives ItemHolder the
			// RecyclerView layout params it casts.
			LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			return new ItemHolder(inflater.inflate(R.layout.list_item_vod, parent, false));

		}

		@Override
		public void onBindViewHolder(@NonNull ItemHolder holder, int position) {
			holder.bind(position);
		}

		//Returning the size of array
		@Override
		public int getItemCount() {
			return items.size();
		}
	}

	/**
	 * Series version of CategoryHolder, reading Section.title from seriesCategories. A click
	 * always loads series, since this holder is only attached in mode 3.
	 */
	class SeriesCategoryHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

		private TextView title;
		private TextView number;
		private int position;
		private LinearLayout holderLayout;

		public SeriesCategoryHolder(View itemView) {
			super(itemView);

			// Find Fields
			holderLayout = itemView.findViewById(R.id.item_holder);

			title = itemView.findViewById(R.id.txt_title);
			number = itemView.findViewById(R.id.txt_number);

			// Set onclick listener
			holderLayout.setOnClickListener(this);

		}

		public void bind(int position) {

			// Remember position
			this.position = position;

			// Set the position of the category
			number.setText(String.format("%03d", position + 1));

			// Local variables
			Section category = seriesCategories.get(position);
			String categoryName = category.title;

			if (categoryName != null && categoryName.length() > 0) {
				title.setText(category.title);
			} else {
				title.setText("");
			}


		}

		@Override
		public void onClick(View view) {

			// Uses the position stored at bind time, so the row loads the category it currently
			// shows.
			loadSeriesForCategory(seriesCategories.get(position).id);

		}

	}

	class SeriesCategoryAdapter extends RecyclerView.Adapter<SeriesCategoryHolder> {

		@NonNull
		@Override
		public SeriesCategoryHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {

			LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			return new SeriesCategoryHolder(inflater.inflate(R.layout.list_item_vod_category, parent, false));

		}

		@Override
		public void onBindViewHolder(@NonNull SeriesCategoryHolder holder, int position) {
			holder.bind(position);
		}

		//Returning the size of array
		@Override
		public int getItemCount() {
			return seriesCategories.size();
		}
	}

	/**
	 * Same sizing and poster logic as ItemHolder, but over seriesItems. A click opens series
	 * details.
	 */
	class SeriesHolder extends BaseHolder implements View.OnClickListener {

		private ImageView image;
		private TextView title;
		private int position;
		private FrameLayout holderLayout;

		public SeriesHolder(View itemView) {
			super(itemView);

			holderLayout = itemView.findViewById(R.id.holder);
			image = itemView.findViewById(R.id.image);
			title = itemView.findViewById(R.id.txt_title);

			holderLayout.setOnClickListener(this);

			DisplayMetrics dm = getResources().getDisplayMetrics();
			RecyclerView.LayoutParams lp = (RecyclerView.LayoutParams) itemView.getLayoutParams();

			int scrWidth = dm.widthPixels;
			lp.width = (int) (scrWidth * 0.17);

			int childWidth = itemView.getLayoutParams().width;
			lp.height = (int) (childWidth * 1.5);

			lp.bottomMargin = 20;

			itemView.setLayoutParams(lp);

		}

		public void bind(int position) {

			// Remember position
			this.position = position;

			// Get item
			SeriesItem item = seriesItems.get(position);

			title.setText(item.title + "");

			if (item.posterUrl != null && item.posterUrl.length() > 0) {

				Glide
						.with(LiveActivity.this)
						.load(item.posterUrl)
						.into(image);

			} else {

				// Remove image
				image.setImageResource(0);

			}


		}

		@Override
		public void onClick(View view) {

			if (view.getId() == R.id.holder) {

				// Item details
				openSeriesDetails(seriesItems.get(position).id);

			}

		}
	}

	class SeriesAdapter extends RecyclerView.Adapter<SeriesHolder> {

		@NonNull
		@Override
		public SeriesHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {

			LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// Same parent-aware inflation as ItemAdapter, needed for the layout-params cast in
			// SeriesHolder.
			return new SeriesHolder(inflater.inflate(R.layout.list_item_vod, parent, false));

		}

		@Override
		public void onBindViewHolder(@NonNull SeriesHolder holder, int position) {
			holder.bind(position);
		}

		//Returning the size of array
		@Override
		public int getItemCount() {
			return seriesItems.size();
		}
	}

	/**
	 * Order matters here. Views are found first. Lists and adapters must exist before any
	 * show*Mode call, because clearLists and the callbacks use them. Layout managers are set
	 * before adapters are attached.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {

		// Call parent on create
		super.onCreate(savedInstanceState);

		// Init App Helper
		AppHelper.initialize(getBaseContext());

		// Set Content
		setContentView(R.layout.activity_live);


		// Find main views
		initViews();
		vodLoader = findViewById(R.id.vod_loader);
		itemsLoader = findViewById(R.id.vod_items_loader);
		categoryHolder = findViewById(R.id.vod_holder);
		categoriesView = findViewById(R.id.rv_categories_vod);
		itemsView = findViewById(R.id.rv_items_vod);


		//Hide system ui
		hideSystemUi();

		// Initialize Datasets
		categories = new ArrayList<>();
		items = new ArrayList<>();
		allItems = new ArrayList<>();
		seriesCategories = new ArrayList<>();
		seriesItems = new ArrayList<>();
		allSeries = new ArrayList<>();

		// Initalize Adapters
		categoryAdapter = new CategoryAdapter();
		itemAdapter = new ItemAdapter();
		seriesCategoryAdapter = new SeriesCategoryAdapter();
		seriesAdapter = new SeriesAdapter();

		// Set layout managers to lists
		categoriesView.setLayoutManager(new LinearLayoutManager(LiveActivity.this, LinearLayoutManager.VERTICAL, false));
		// Four-column poster grid. Each tile sets its own size from the screen width.
		itemsView.setLayoutManager(new GridLayoutManager(LiveActivity.this, 4));

		// Get based on intent
		mode = getIntent().getIntExtra("ACTIVITY_MODE", 2);

		// Show proper mode
		switch (mode) {
			case 2:
				showMoviesMode();
				break;
			case 3:
				showSeriesMode();
				break;
			case 7:
				showKidsMode();
				break;
		}

		//Begin ClockTicker
		setupClock();
	}

	/**
	 * Back is handled on key release and consumed. Every other key returns false without calling
	 * super.
	 */
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {

			onBackPressed();

			return true;

		}

		return false;
	}

	/**
	 * The first home press sets mode to 1 without changing any view. From then on, search and
	 * category clicks do nothing, and the next home press goes to the default handling.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		switch (item.getItemId()) {
			case android.R.id.home:
				if (mode != 1) {

					// Switch to home mode
					mode = 1;

					return true;

				} else {
					return super.onOptionsItemSelected(item);
				}
			default:
				return super.onOptionsItemSelected(item);
		}

	}
}
