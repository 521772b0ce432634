// Stand-in for the host program's plugin manager; no registry serves the host.
package devplugin;

public interface PluginManager {

    Version getTVBrowserVersion();

    TvBrowserSettings getTvBrowserSettings();
}
