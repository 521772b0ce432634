// Stand-in for the host program's plug-in description; no registry serves the host.
package devplugin;

public class PluginInfo {

    private String mName;
    private String mDescription;
    private String mAuthor;

    public PluginInfo(Class<?> pluginClass, String name, String description, String author) {
        mName = name;
        mDescription = description;
        mAuthor = author;
    }

    public String getName() {
        return mName;
    }

    public String getDescription() {
        return mDescription;
    }

    public String getAuthor() {
        return mAuthor;
    }
}
