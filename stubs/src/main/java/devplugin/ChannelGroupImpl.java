// Stand-in for the host program's channel group; no registry serves the host.
package devplugin;

public class ChannelGroupImpl implements ChannelGroup {

    private String mId;
    private String mName;

    /**
     * Ignores description and provider, unlike the host's class.
     */
    public ChannelGroupImpl(String id, String name, String description, String provider) {
        mId = id;
        mName = name;
    }

    public String getId() {
        return mId;
    }

    public String getName() {
        return mName;
    }
}
