/*
 * Plain data holder for one saved favorite, filled either through the full constructor or field by
 * field after the empty one.
 */
package ps.intro.Actiontv.model;

/**
 * A saved favorite. itemType is 1 channel, 2 movie, 3 series, 6 kids item; itemId is the id of
 * that item. DatabaseHelper.getFavorites leaves id at zero.
 */
public class Favorite {
    public int id, itemId, itemType;
    public String title, image, streamUrl;

    public Favorite(int id, int itemId, String title, String image, String streamUrl, int itemType) {
        this.id = id;
        this.itemId = itemId;
        this.title = title;
        this.image = image;
        this.streamUrl = streamUrl;
        this.itemType = itemType;
    }

    public Favorite() {
    }
}
