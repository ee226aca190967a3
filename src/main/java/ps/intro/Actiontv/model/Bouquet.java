/*
 * Plain data holder pairing a name with its list of genres.
 */
package ps.intro.Actiontv.model;

import java.util.List;

public class Bouquet {
    public String name;
    public List<Genre> genres;
}
