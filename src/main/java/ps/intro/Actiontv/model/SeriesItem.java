/*
 * Holds one series as public fields copied from its constructor; ChannelRepository.parseSeriesItem
 * fills it from the panel's JSON, and favorite lists build it with zero rating and empty strings.
 */
package ps.intro.Actiontv.model;

import java.util.List;

/**
 * A series. seasons is null in category lists; only the single series of fetchSeries carries its
 * seasons and their episodes. The category id passed to the constructor is not kept.
 */
public class SeriesItem {
    public int id;
    public String title;
    public double rating;
    public String posterUrl, releaseDate, overview, cast;
    public List<Bouquet> seasons;

    /**
     * The argument order differs from VodItem's: releaseDate and overview come before categoryId,
     * and cast after it.
     */
    public SeriesItem(int id, String title, double rating, String posterUrl, String releaseDate, String overview, int categoryId, String cast, List<Bouquet> seasons) {
        this.id = id;
        this.title = title;
        this.rating = rating;
        this.posterUrl = posterUrl;
        this.releaseDate = releaseDate;
        this.overview = overview;
        this.cast = cast;
        this.seasons = seasons;
    }
}
