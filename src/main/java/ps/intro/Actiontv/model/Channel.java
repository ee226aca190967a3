/*
 * Data holder for one channel, whose resolveUrl fills the stored activation credentials into the
 * stream address.
 */
package ps.intro.Actiontv.model;

import android.util.Log;

import ps.intro.Actiontv.AppHelper;
import ps.intro.Actiontv.Application;

public class Channel {
    public int id, categoryId, epgId, index;
    public String name, logo, url;
    public boolean favorite;

    public Channel(int id, String name, String logo, int categoryId, String url, int epgId, boolean favorite) {
        this.id = id;
        this.name = name;
        this.logo = logo;
        this.categoryId = categoryId;
        this.url = url;
        this.epgId = epgId;
        this.favorite = favorite;
    }

    public Channel() {
    }

    // Replaces the {user} and {pass} placeholders with the stored activation credentials
    public String resolveUrl() {
        Log.i("STREAM URL", "" + url);
        // Credentials are read from preferences on every call and default to empty strings, and
        // each replace swaps every occurrence: "/live/{user}/{pass}/5" with username "a" and
        // password "b" becomes "/live/a/b/5", or "/live///5" with nothing stored.
        String finalUrl = url.replace("{user}",
                AppHelper.getPreferences(Application.getContext()).getString("SP_VAR_ACTIVATION_USERNAME", ""))
                .replace("{pass}", AppHelper.getPreferences(Application.getContext()).getString("SP_VAR_ACTIVATION_PASSWORD", ""));

        return finalUrl;
    }
}
