// Stand-in for the host program's data service base class; no registry serves the host.
package devplugin;

import java.awt.Frame;
import java.io.File;
import java.io.IOException;

import util.tvdataservice.IconLoader;

public abstract class AbstractTvDataService {

    private PluginManager mPluginManager;

    /** The host hands in its plugin manager before it calls the service. */
    public void setPluginManager(PluginManager pluginManager) {
        mPluginManager = pluginManager;
    }

    public PluginManager getPluginManager() {
        return mPluginManager;
    }

    /** The stand-in host has no main window, so dialogs get none as their parent. */
    public Frame getParentFrame() {
        return null;
    }

    public IconLoader getIconLoader(String groupId, File workingDirectory) throws IOException {
        return new IconLoader();
    }

    /** Called by the host once it has started. */
    public void handleTvBrowserStartFinished() {
    }
}
