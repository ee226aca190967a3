/*
 * Keeps channels, categories, favorites and user profiles in a local SQLite database named
 * "sys_db", whose four tables are all created in onCreate. Each public method gets its own
 * database handle from getWritableDatabase or getReadableDatabase and runs one insert, query,
 * update or delete. Rows are mapped to and from the model objects by column position, so the
 * column order in each CREATE TABLE string must match the cursor indexes the readers use. Channel
 * inserts run in a single transaction per call, and every other write is a single statement.
 * Several methods catch exceptions and return an empty list, null, -1 or 0, while the delete
 * methods, isFavorite and updatePassword let exceptions propagate.
 */
package ps.intro.Actiontv.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import ps.intro.Actiontv.model.Channel;
import ps.intro.Actiontv.model.Favorite;
import ps.intro.Actiontv.model.PackageInfo;
import ps.intro.Actiontv.model.Profile;

public class DatabaseHelper extends SQLiteOpenHelper {

    //Variables
    private static final int DATABASE_VERSION = 1;
    private static final String DATABASE_NAME = "sys_db";

    //Channel Table
    private static final String CHANNEL_TABLE = "CHANNEL";

    /**
     * CHANNEL columns; getChannels reads them as indexes 0 to 7 in this same order, because the
     * table is created in this order.
     */
    private static final String C_ID = "ID";
    private static final String C_TITLE = "TITLE";
    private static final String C_IMAGE = "IMAGE";
    private static final String C_CATEGORY_ID = "CATEGORY_ID";
    private static final String C_STREAM_URL = "STREAM_URL";
    private static final String C_STATUS = "STATUS";
    private static final String C_VIEW_ORDER = "VIEW_ORDER";
    /**
     * Stored as 1 or 0 by insertChannelChunk and read back as true only when the value is exactly
     * 1.
     */
    private static final String C_FAVORITE = "FAVORITE";

    //Category Table
    private static final String CATEGORY_TABLE = "CATEGORY";

    /**
     * CATEGORY columns; CA_ID is the primary key, so inserting a category whose id already exists
     * fails and SQLiteDatabase.insert returns -1.
     */
    private static final String CA_ID = "ID";
    private static final String CA_TITLE = "TITLE";
    private static final String CA_IMAGE = "IMAGE";
    private static final String CA_PARENT = "PARENT";
    private static final String CA_STATUS = "STATUS";
    private static final String CA_VIEW_ORDER = "VIEW_ORDER";

    //Favorite Table
    private static final String FAVORITE_TABLE = "FAVORITE";

    /**
     * F_ID is generated by AUTOINCREMENT, and getFavorites starts reading at index 1, so it never
     * reaches a Favorite object.
     */
    private static final String F_ID = "ID";
    private static final String F_ITEM_ID = "ITEM_ID";
    private static final String F_ITEM_TYPE = "ITEM_TYPE";
    private static final String F_TITLE = "TITLE";
    private static final String F_IMAGE = "IMAGE";
    private static final String F_STREAM_URL = "STREAM_URL";

    //User Table
    private static final String USER_TABLE = "USER";

    /**
     * U_ID is the key used by getUser and updateUser, while updatePassword selects rows by U_CODE
     * instead.
     */
    private static final String U_ID = "ID";
    private static final String U_CODE = "USER_CODE";
    private static final String U_ACTIVATION_USERNAME = "USER_ACTIVATION_USERNAME";
    private static final String U_ACTIVATION_PASSWORD = "USER_ACTIVATION_PASSWORD";
    private static final String U_TITLE = "USER_NAME";
    private static final String U_PASSWORD = "USER_PASSWORD";
    private static final String U_IMAGE = "USER_AVATAR";
    private static final String U_TYPE = "USER_TYPE";

    /**
     * SQLiteOpenHelper does not open or create the file here; that happens on the first
     * getWritableDatabase or getReadableDatabase call.
     */
    public DatabaseHelper(Context context) {
            super(context,DATABASE_NAME,null,DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // CHANNEL has no primary key or unique constraint, so inserting the same list twice stores
        // every channel twice; deleteChannels is the only way to clear it.
        String CREATE_CHANNEL_TABLE = "CREATE TABLE " + CHANNEL_TABLE + "("
                + C_ID + " INTEGER, "
                + C_TITLE + " TEXT, "
                + C_IMAGE + " TEXT, "
                + C_CATEGORY_ID + " INTEGER, "
                + C_STREAM_URL + " TEXT, "
                + C_STATUS + " INTEGER, "
                + C_VIEW_ORDER + " INTEGER, "
                + C_FAVORITE + " INTEGER "
                + ")";

        String CREATE_CATEGORY_TABLE = "CREATE TABLE " + CATEGORY_TABLE + "("
                + CA_ID + " INTEGER PRIMARY KEY, "
                + CA_TITLE + " TEXT, "
                + CA_IMAGE + " TEXT, "
                + CA_PARENT + " INTEGER, "
                + CA_STATUS + " INTEGER, "
                + CA_VIEW_ORDER + " INTEGER "
                + ")";

        // FAVORITE has no unique constraint on ITEM_ID and ITEM_TYPE together; isFavorite is the
        // check that can be done before insertFavorite to avoid duplicate pairs.
        String CREATE_FAVORITE_TABLE = "CREATE TABLE " + FAVORITE_TABLE + "("
                + F_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                + F_ITEM_ID + " INTEGER, "
                + F_TITLE + " TEXT, "
                + F_IMAGE + " TEXT, "
                + F_ITEM_TYPE + " INTEGER, "
                + F_STREAM_URL + " TEXT "
                + ")";

        String CREATE_USER_TABLE = "CREATE TABLE " + USER_TABLE + "("
                + U_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                + U_CODE + " TEXT, "
                + U_ACTIVATION_USERNAME + " TEXT, "
                + U_ACTIVATION_PASSWORD + " TEXT, "
                + U_TITLE + " TEXT, "
                + U_PASSWORD + " TEXT, "
                + U_IMAGE + " TEXT, "
                + U_TYPE + " INTEGER"
                + ")";
        // SQLiteOpenHelper runs onCreate once, when the database file does not exist yet; the
        // tables have no foreign keys, so their creation order does not matter.
        db.execSQL(CREATE_CHANNEL_TABLE);
        db.execSQL(CREATE_CATEGORY_TABLE);
        db.execSQL(CREATE_FAVORITE_TABLE);
        db.execSQL(CREATE_USER_TABLE);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }
    /**
     * Writes every channel inside one transaction, so the rows are committed together instead of
     * once per insert. SQLiteDatabase.insert returns -1 for a row that fails rather than throwing,
     * and those rows are skipped without notice.
     */
    private void insertChannelChunk(List<Channel> channelList) {

        Log.e("INSERT CHUNK","Size: " +  channelList.size());

        SQLiteDatabase db = this.getWritableDatabase();

        db.beginTransaction();

        for (int i  = 0; i < channelList.size(); i++) {

            Channel channel = channelList.get(i);

            ContentValues values = new ContentValues();
            values.put(C_ID, channel.id);
            values.put(C_TITLE, channel.name);
            values.put(C_IMAGE, channel.logo);
            values.put(C_CATEGORY_ID, channel.categoryId);
            values.put(C_STREAM_URL, channel.url);
            // epgId goes into the STATUS column and index into VIEW_ORDER; getChannels reads them
            // back from positions 5 and 6, so each field survives the round trip.
            values.put(C_STATUS, channel.epgId);
            values.put(C_VIEW_ORDER,channel.index);
            values.put(C_FAVORITE, channel.favorite ? 1 : 0);

            db.insert(CHANNEL_TABLE,null,values);
        }
        // Without this mark, endTransaction would roll back every row inserted in the loop.
        db.setTransactionSuccessful();
        db.endTransaction();
        // Closing here means the next caller gets a fresh handle from getWritableDatabase or
        // getReadableDatabase.
        db.close();

        Log.e("INSERT CHUNK","End");
    }


    /********************************   CHANNEL   ********************************************/

    /**
     * Inserting New Channels
     * */
    public void insertChannels(List<Channel> channelList){

        // The whole list goes through in one call; an empty list gives an empty transaction that
        // commits nothing.
        insertChannelChunk(channelList);

    }
    /**
     * Get All Channels
     * */
    public List<Channel> getChannels() {
        List<Channel> channelList = new ArrayList<Channel>();

        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = null;

        try {
            // A null projection returns all columns in table order, which is what the fixed
            // indexes below depend on.
            cursor = db.query(CHANNEL_TABLE,null,null,null,null,null,null);

            // The count check avoids reading from an empty cursor; moveToFirst then positions it
            // on row 0, so the do-while can read before it advances.
            if (cursor.getCount() != 0) {
                cursor.moveToFirst();

                do {
                    Channel channel = new Channel();
                    channel.id = cursor.getInt(0);
                    channel.name = cursor.getString(1);
                    channel.logo = cursor.getString(2);
                    channel.categoryId = cursor.getInt(3);
                    channel.url = cursor.getString(4);
                    channel.epgId = cursor.getInt(5);
                    channel.index = cursor.getInt(6);
                    // Example: a stored 1 gives true, and 0 or any other number gives false.
                    channel.favorite = cursor.getInt(7) == 1;

                    channelList.add(channel);

                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            // The list is still returned, holding the channels read before the exception and
            // nothing after it.
            Log.e("Get Channels Error",""+e.getMessage());
        } finally {
            if (cursor != null) cursor.close();
            db.close();
        }

        return channelList;
    }
    /**
     * Get All Channels by Category
     * */
    public List<Channel> getChannelsByCategory(int categoryId) {
        List<Channel> channelList = new ArrayList<Channel>();

        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = null;

        try {
            // Matches against the CATEGORY_ID column, which insertChannelChunk fills from
            // channel.categoryId.
            cursor = db.query(CHANNEL_TABLE,null,C_CATEGORY_ID + "=?" ,new String[]{categoryId +""},null,null,null);

            // Example: categoryId 5 is bound as the string "5"; SQLite applies the column's
            // INTEGER affinity before comparing, so it matches rows stored with 5.
            if (cursor.getCount() != 0) {
                cursor.moveToFirst();

                do {
                    Channel channel = new Channel();
                    channel.id = cursor.getInt(0);
                    channel.name = cursor.getString(1);
                    channel.logo = cursor.getString(2);
                    channel.categoryId = cursor.getInt(3);
                    channel.url = cursor.getString(4);
                    channel.epgId = cursor.getInt(5);
                    channel.index = cursor.getInt(6);
                    channel.favorite = cursor.getInt(7) == 1;

                    channelList.add(channel);

                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            Log.e("Get Channels Error",""+e.getMessage());
        } finally {
            if (cursor != null) cursor.close();
            db.close();
        }

        return channelList;
    }
    /**
     * Delete All Channels
     * */
    public int deleteChannels() {
        // A null where clause deletes every row, and the return value is the number of rows
        // removed.
        return this.getWritableDatabase().delete(CHANNEL_TABLE,null,null);
    }


    /********************************   CATEGORY   ********************************************/

    /**
     * Inserting New Category
     * */
    public long insertCategory(PackageInfo packageInfo){

        // Stays -1 when an exception is thrown before the insert finishes; the insert itself also
        // returns -1 on a conflict such as a duplicate ID.
        long rowId = -1;

        try {

            SQLiteDatabase db = this.getWritableDatabase();

            ContentValues values = new ContentValues();
            values.put(CA_ID, packageInfo.id);
            values.put(CA_TITLE, packageInfo.name);
            values.put(CA_IMAGE, packageInfo.logoUrl);
            // sortOrder is stored in PARENT, type in STATUS and status in VIEW_ORDER;
            // getCategories reads positions 3, 4 and 5 into the same fields, so each value comes
            // back where it started.
            values.put(CA_PARENT,packageInfo.sortOrder);
            values.put(CA_STATUS,packageInfo.type);
            values.put(CA_VIEW_ORDER,packageInfo.status);

            rowId  = db.insert(CATEGORY_TABLE,null,values);
            db.close();

        } catch (Exception e) {
            Log.e("Insert Category Error",""+e.getMessage());
        }
        return rowId;
    }
    /**
     * Get All Category
     * */
    public List<PackageInfo> getCategories() {
        List<PackageInfo> categoryList = new ArrayList<>();

        PackageInfo categoryInfo;
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = null;

        try {
            // Reads every category with no filter or ordering, so rows come back in whatever order
            // SQLite returns them.
            cursor = db.query(CATEGORY_TABLE,null,null,null,null,null,null);

            Log.e("CATSiz","" + cursor.getCount());



            if (cursor.getCount() != 0) {
                cursor.moveToFirst();

                do {

                    categoryInfo = new PackageInfo();
                    categoryInfo.id = cursor.getInt(0);
                    categoryInfo.name = cursor.getString(1);
                    categoryInfo.logoUrl = cursor.getString(2);
                    // Position 3 is the PARENT column, which holds the sortOrder written by
                    // insertCategory.
                    categoryInfo.sortOrder = cursor.getInt(3);
                    categoryInfo.type = cursor.getInt(4);
                    categoryInfo.status = cursor.getInt(5);

                    categoryList.add(categoryInfo);

                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            // A failure part way through still returns the categories already added to the list.
            Log.e("Get Categories Error",""+e.getMessage());
        } finally {
            if (cursor != null) cursor.close();
            db.close();
        }

        return categoryList;
    }
    /**
     * Delete All Category
     * */
    public int deleteCategories() {
        // Removes every category and returns how many rows were deleted.
        return this.getWritableDatabase().delete(CATEGORY_TABLE,null,null);
    }


    /********************************   FAVORITE   ********************************************/

    /**
     * Inserting New Favorite
     * */
    public long insertFavorite(Favorite favorite){

        // The handle is opened outside the try, so the finally block can close it both after a
        // successful return and after an exception.
        SQLiteDatabase db = this.getWritableDatabase();

        try {
            ContentValues values = new ContentValues();
            values.put(F_ITEM_ID,favorite.itemId);
            values.put(F_TITLE, favorite.title);
            values.put(F_IMAGE,favorite.image);
            values.put(F_ITEM_TYPE,favorite.itemType);
            values.put(F_STREAM_URL,favorite.streamUrl);

            // Returns the new row's generated F_ID; the finally block closes the database after
            // this value is computed and before the caller receives it.
            return db.insert(FAVORITE_TABLE,null,values);
        } catch (Exception e) {
            Log.e("Insert Favorite Error",""+e.getMessage());
        }finally {
            db.close();
        }
        // Reached only when an exception was caught above.
        return -1;
    }
    /**
     * Get All Favorite
     * */
    public List<Favorite> getFavorites(int forType) {
        List<Favorite> favoriteList = new ArrayList<Favorite>();

        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = null;

        try {
            // Filters on ITEM_TYPE, so favorites of one type never appear in another type's list.
            cursor = db.query(FAVORITE_TABLE,null,F_ITEM_TYPE + "=?" ,new String[]{forType +""},null,null,null);

            if (cursor.getCount() != 0) {
                cursor.moveToFirst();

                do {
                    Favorite favorite = new Favorite();
                    // Index 0 (F_ID) is skipped, so each Favorite carries the item id, not the
                    // table's row id.
                    favorite.itemId = cursor.getInt(1);
                    favorite.title = cursor.getString(2);
                    favorite.image = cursor.getString(3);
                    favorite.itemType = cursor.getInt(4);
                    favorite.streamUrl = cursor.getString(5);

                    favoriteList.add(favorite);

                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            Log.e("Get Favorites Error",""+e.getMessage());
        } finally {
            if (cursor != null) cursor.close();
            db.close();
        }

        return favoriteList;
    }
    /**
     * Delete Favorite
     * */
    public int deleteFavorite(int itemId,int type) {
        // Deletes every row matching both the item id and the type, including duplicates, and
        // returns the number removed.
        return this.getWritableDatabase().delete(FAVORITE_TABLE,F_ITEM_ID + "=? AND " + F_ITEM_TYPE + "=?",new String[]{itemId + "",type + ""});
    }
    /**
     * Favorite Check
     * */
    public boolean isFavorite(int itemId,int itemType) {

        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.query(FAVORITE_TABLE,null,F_ITEM_ID + "=? AND " + F_ITEM_TYPE + "=?",new String[]{itemId + "",itemType + ""},null,null,null);

        // True when at least one row has this item id and type.
        boolean favorite = cursor.getCount() != 0;
        cursor.close();
        return favorite;
    }


    /********************************   USER   ********************************************/

    /**
     * Inserting New User
     * */
    public int insertUser(Profile userProfile) {
        // Returns the new U_ID cast to int. That value is -1 if the insert fails without throwing,
        // and 0 if an exception is caught.
        try {
            //Create DB
            SQLiteDatabase db = this.getWritableDatabase();

            //Content
            ContentValues values = new ContentValues();

            // U_ID is left out so AUTOINCREMENT assigns it.
            values.put(U_CODE, userProfile.code);
            values.put(U_ACTIVATION_USERNAME, userProfile.username);
            values.put(U_ACTIVATION_PASSWORD, userProfile.password);
            values.put(U_TITLE, userProfile.name);
            values.put(U_PASSWORD, userProfile.profilePassword);
            values.put(U_IMAGE, userProfile.avatar);
            values.put(U_TYPE, userProfile.type);

            // Inserting Row
            long id = db.insert(USER_TABLE, null, values);
            return (int) id;
        }
        catch (Exception e){
            return 0;
        }
    }
    /**
     * Update User
     * */
    public int updateUser(Profile userProfile) {
        try {
            //Create DB
            SQLiteDatabase db = this.getWritableDatabase();

            //Content
            ContentValues values = new ContentValues();

            values.put(U_CODE, userProfile.code);
            values.put(U_ACTIVATION_USERNAME, userProfile.username);
            values.put(U_ACTIVATION_PASSWORD, userProfile.password);
            values.put(U_TITLE, userProfile.name);
            values.put(U_PASSWORD, userProfile.profilePassword);
            values.put(U_IMAGE, userProfile.avatar);
            values.put(U_TYPE, userProfile.type);

            // Updating Row
            return db.update(USER_TABLE, values, U_ID + "=?",new String[]{userProfile.id +""});
        }
        catch (Exception e){
            return 0;
        }
    }
    /**
     * Get User
     * */
    public Profile getUser(int id) {
        Cursor cursor = null;
        try {

            // id is an int, so the concatenated SQL can only contain digits and a possible minus
            // sign.
            String selectQuery = "SELECT * FROM " + USER_TABLE + " WHERE " + U_ID + " = " + String.valueOf(id);

            SQLiteDatabase db = this.getReadableDatabase();
            cursor = db.rawQuery(selectQuery, null);
            // When no row matches, moveToFirst returns false and the first getInt throws, which
            // the catch turns into a null result.
            cursor.moveToFirst();

            Profile userProfile = new Profile();

            userProfile.id = cursor.getInt(0);
            userProfile.code = cursor.getString(1);
            userProfile.username = cursor.getString(2);
            userProfile.password = cursor.getString(3);
            userProfile.name = cursor.getString(4);
            userProfile.profilePassword = cursor.getString(5);
            userProfile.avatar = cursor.getString(6);
            userProfile.type = cursor.getInt(7);

            return userProfile;
        } catch (Exception  e) {
            return null;
        } finally {
            if (cursor != null) cursor.close();
        }
    }
    /**
     * Get All Users
     * */
    public List<Profile> getUsers() {
        // Stays null only if an exception happens before the list is created. With an empty table,
        // the first getInt throws after the list exists, so an empty list is returned.
        List<Profile> userProfileList = null;
        Cursor cursor = null;
        try {
            String selectQuery = "SELECT * FROM " + USER_TABLE ;

            SQLiteDatabase db = this.getReadableDatabase();
            cursor = db.rawQuery(selectQuery, null);
            // The result of moveToFirst is not checked; an empty result is handled only through
            // the exception path.
            cursor.moveToFirst();

            userProfileList = new ArrayList<>();

            do{

                Profile userProfile = new Profile();
                userProfile.id = cursor.getInt(0);
                userProfile.code = cursor.getString(1);
                userProfile.username = cursor.getString(2);
                userProfile.password = cursor.getString(3);
                userProfile.name = cursor.getString(4);
                userProfile.profilePassword = cursor.getString(5);
                userProfile.avatar = cursor.getString(6);
                userProfile.type = cursor.getInt(7);

                userProfileList.add(userProfile);

            }while (cursor.moveToNext());
        } catch (Exception  e) {
            // keeps whatever was read before the failure
        } finally {
            if (cursor != null) cursor.close();
        }
        return userProfileList;
    }
    /**
     * Delete All Users
     * */
    public int deleteUsers() {
        // Removes every stored profile and returns the count deleted.
        return this.getWritableDatabase().delete(USER_TABLE,null,null);
    }
    /**
     * Update User Password
     * */
    public void updatePassword(String userCode, String newPassword) {
        SQLiteDatabase db = this.getWritableDatabase();
        // The values are bound as arguments rather than concatenated into the SQL. Every row with
        // this user code gets the new password, and no count of changed rows is returned.
        db.execSQL("UPDATE " + USER_TABLE + " SET " + U_PASSWORD + " = ? WHERE " + U_CODE + " = ?", new Object[]{newPassword, userCode});
    }
}
