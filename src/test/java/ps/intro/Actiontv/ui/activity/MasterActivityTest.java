/*
 * Tests the home screen, MasterActivity, which start() builds fresh, against the panel and
 * preferences from BrowseBase. The tests cover the OSD dialog and banner and the read reports sent
 * to the panel, and the tiles that start players or swap fragments in fragment_holder. Back
 * returns to HomeFragment and finishes the activity from there. They also check that the package
 * refresh replaces or keeps the local database, and that every DatabaseHelper reader closes the
 * cursor it opens.
 */
package ps.intro.Actiontv.ui.activity;

import android.database.Cursor;
import android.database.sqlite.SQLiteCursor;
import android.database.sqlite.SQLiteDatabase;
import android.view.KeyEvent;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import ps.intro.Actiontv.R;
import ps.intro.Actiontv.database.DatabaseHelper;
import ps.intro.Actiontv.home.BrowseBase;
import ps.intro.Actiontv.home.HomeFragment;
import ps.intro.Actiontv.home.VodListFragment;
import ps.intro.Actiontv.model.PackageInfo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The home screen. */
public class MasterActivityTest extends BrowseBase {

    private static MasterActivity start() {
        return Robolectric.buildActivity(MasterActivity.class).setup().get();
    }

    @Test
    public void showsOsdDialogBannerAndExpiry_andEachOkReportsTheRead() throws Exception {
        // The code must be subscribed on the panel, and the OSD and expiry values stored, before
        // the home screen is built.
        panel.subscribe("1234567890");
        prefs().edit().putString("SP_OSD_MESSAGE", "Welcome to Action TV.")
                .putString("SP_OSD_MESSAGE_GLOBAL", "Maintenance on Sunday.")
                .putString("SP_VAR_SUBSCRIPTION_EXPIRE_DATE", "2030-01-31").putString("SP_CODE_ID", "1").apply();

        MasterActivity home = start();
        TextView banner = home.findViewById(R.id.txt_osd_message);
        assertTrue(banner.isShown());
        assertEquals("Maintenance on Sunday.", banner.getText().toString());
        assertEquals("2030-01-31", ((TextView) home.findViewById(R.id.txt_expire)).getText().toString());
        // The personal message appears in the dialog and the global one in the banner. Pressing OK
        // sends one osd_read request carrying SP_CODE_ID.
        assertEquals("Welcome to Action TV.", pressOk());
        await(() -> requests("osd_read").size() == 1);
        assertEquals("1", requests("osd_read").get(0).getString("code_id"));

        // A second start waits until two trends requests, one per start, have been made. It then
        // shows the same message again and reports a second read.
        start();
        await(() -> requests("trends").size() == 2);
        assertEquals("Welcome to Action TV.", pressOk());
        await(() -> requests("osd_read").size() == 2);
    }

    @Test
    public void tilesOpenThePlayerThePagesAndSettings_andBackReturnsHome() {
        MasterActivity home = start();
        home.findViewById(R.id.main_menu_item_live_tv).performClick();
        started(home, PlayerActivity.class);
        // With SP_APPLICATION_PLAYER set to 1, the live TV tile starts ExoPlayerActivity instead
        // of PlayerActivity.
        prefs().edit().putInt("SP_APPLICATION_PLAYER", 1).apply();
        home.findViewById(R.id.main_menu_item_live_tv).performClick();
        started(home, ExoPlayerActivity.class);
        home.findViewById(R.id.navbar_item_settings).performClick();
        started(home, SettingsActivity.class);

        int[] tiles = {R.id.main_menu_item_movies, R.id.main_menu_item_series, R.id.main_menu_item_kids};
        // type runs from 1 to 3 and picks tiles[type - 1]. The fragment shown must carry that same
        // number as its content-type argument.
        for (int type = 1; type <= 3; type++) {
            home.findViewById(tiles[type - 1]).performClick();
            await(() -> shown(home) instanceof VodListFragment);
            assertEquals(type, shown(home).getArguments().getInt(VodListFragment.ARG_CONTENT_TYPE));
            back(home);
            await(() -> shown(home) instanceof HomeFragment);
        }
        // Back from a content page only returns home; only back from home finishes the activity.
        assertFalse(home.isFinishing());
        back(home);
        assertTrue(home.isFinishing());
    }

    @Test
    public void refreshReplacesTheLocalPackagesAndToasts_orToastsTheFailure() {
        DatabaseHelper db = new DatabaseHelper(RuntimeEnvironment.getApplication());
        // A stale package with id 99 is stored first, so the refresh must replace the table, not
        // add to it.
        db.insertCategory(new PackageInfo(99, "Old", "", 1, 1, 1, null));
        MasterActivity home = start();

        home.findViewById(R.id.navbar_item_refresh).performClick();
        assertEquals(home.getString(R.string.txt_refresh_packages_desc), pressOk());
        await(() -> home.getString(R.string.txt_packages_updated_successfully).equals(ShadowToast.getTextOfLatestToast()));
        List<Integer> ids = new ArrayList<>();
        for (PackageInfo info : db.getCategories()) {
            ids.add(info.id);
        }
        // Sorting with null uses natural order, so the check does not depend on the order the
        // database returns rows in.
        ids.sort(null);
        assertEquals(List.of(1, 2, 3), ids);
        assertEquals(5, db.getChannels().size());

        panel.stop();
        home.findViewById(R.id.navbar_item_refresh).performClick();
        pressOk();
        await(() -> home.getString(R.string.txt_packages_updated_failed).equals(ShadowToast.getTextOfLatestToast()));
        // The failed refresh keeps what the last one stored.
        assertEquals(3, db.getCategories().size());
        assertEquals(5, db.getChannels().size());
    }

    @Test
    public void databaseReadersCloseTheirCursors_onEmptyTablesAndAMissingUser() {
        String path = RuntimeEnvironment.getApplication().getDatabasePath("sys_db").getPath();
        // Every reader's cursor is made by this factory, so each one can be checked for close().
        List<Cursor> opened = new ArrayList<>();
        // getReadableDatabase is overridden: the super call creates the tables, and then a second
        // connection is opened with a cursor factory that records every cursor made. Seven readers
        // are called once each, on empty tables and with user 5 missing, so exactly 7 cursors must
        // exist and all must be closed.
        DatabaseHelper db = new DatabaseHelper(RuntimeEnvironment.getApplication()) {
            @Override
            public SQLiteDatabase getReadableDatabase() {
                super.getReadableDatabase(); // creates the tables
                return SQLiteDatabase.openDatabase(path, (d, driver, table, query) -> {
                    opened.add(new SQLiteCursor(driver, table, query));
                    return opened.get(opened.size() - 1);
                }, SQLiteDatabase.OPEN_READWRITE);
            }
        };
        db.getChannels();
        db.getChannelsByCategory(1);
        db.getCategories();
        db.getFavorites(1);
        db.isFavorite(1, 1);
        db.getUser(5);
        db.getUsers();
        assertEquals(7, opened.size());
        for (Cursor cursor : opened) {
            assertTrue(cursor.isClosed());
        }
    }

    private static Fragment shown(MasterActivity home) {
        return home.getSupportFragmentManager().findFragmentById(R.id.fragment_holder);
    }

    /**
     * Both the down and the up event are sent, since key handling may act on either.
     */
    private static void back(MasterActivity home) {
        home.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        home.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    }
}
