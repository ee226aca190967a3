/*
 * Data holder for a series section; the full constructor keeps only id and title.
 */
package ps.intro.Actiontv.model;

import java.util.List;

public class Section {
    public int id;
    public String title;

    public Section(int id, String title, String logo, int sortOrder, int status, List<SeriesItem> items) {
        this.id = id;
        this.title = title;
    }

    public Section() {
    }
}
