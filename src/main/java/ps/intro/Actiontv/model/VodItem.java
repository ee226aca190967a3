/*
 * Holds one movie or kids item as public fields copied from its constructor, filled by
 * ChannelRepository.parseVodItem from the panel's JSON.
 */
package ps.intro.Actiontv.model;

/**
 * A movie or kids item. The rating is on the panel's 0 to 10 scale. The category id passed to
 * the constructor is not kept.
 */
public class VodItem {
    public int id;
    public String title;
    public double rating;
    public String posterUrl, streamUrl, date, overview, cast, genre;

    /**
     * Favorite lists build it with rating 0 and an empty date, overview, cast and genre.
     */
    public VodItem(int id, String title, double rating, String posterUrl, String streamUrl, String date, String overview, String cast, int categoryId, String genre) {
        this.id = id;
        this.title = title;
        this.rating = rating;
        this.posterUrl = posterUrl;
        this.streamUrl = streamUrl;
        this.date = date;
        this.overview = overview;
        this.cast = cast;
        this.genre = genre;
    }
}
