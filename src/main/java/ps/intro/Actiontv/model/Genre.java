/*
 * Plain data holder for a genre's id, name and value.
 */
package ps.intro.Actiontv.model;

public class Genre {
    public int id;
    public String name, value;

    public Genre() {
    }
}
