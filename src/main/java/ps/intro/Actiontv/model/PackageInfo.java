/*
 * Data holder for a channel package; the full constructor stores the logo argument as logoUrl and
 * does not keep the channels list.
 */
package ps.intro.Actiontv.model;

import java.util.List;

public class PackageInfo {
    public int id, sortOrder, type, status;
    public String name, logoUrl;

    public PackageInfo(int id, String name, String logo, int sortOrder, int type, int status, List<Channel> channels) {
        this.id = id;
        this.name = name;
        this.logoUrl = logo;
        this.sortOrder = sortOrder;
        this.type = type;
        this.status = status;
    }

    public PackageInfo() {
    }
}
