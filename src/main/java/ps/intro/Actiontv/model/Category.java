/*
 * Data holder for a named category and its list of VOD items; the full constructor keeps only id,
 * name and the given items list, which replaces the default empty one.
 */
package ps.intro.Actiontv.model;

import java.util.ArrayList;
import java.util.List;

public class Category {
    public int id;
    public String name;
    public List<VodItem> items = new ArrayList<>();

    public Category(int id, String name, String logo, int sortOrder, int status, List<VodItem> items) {
        this.id = id;
        this.name = name;
        this.items = items;
    }

    public Category() {
    }
}
