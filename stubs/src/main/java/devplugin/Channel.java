// Stand-in for the host program's channel; no registry serves the host.
package devplugin;

import java.util.TimeZone;

import javax.swing.Icon;

public class Channel {

    private String mName;
    private String mId;
    private String mCountry;
    private int mCategories;

    /**
     * Drops time zone, notice, webpage, group and icon, which the host's Channel keeps and
     * returns.
     */
    public Channel(AbstractTvDataService dataService, String name, String id, TimeZone timeZone,
            String country, String copyrightNotice, String webpage, ChannelGroup group, Icon icon,
            int categories) {
        mName = name;
        mId = id;
        mCountry = country;
        mCategories = categories;
    }

    public String getId() {
        return mId;
    }

    public String getName() {
        return mName;
    }

    public String getCountry() {
        return mCountry;
    }

    /** 1 for TV, 2 for radio. */
    public int getCategories() {
        return mCategories;
    }
}
