// Stand-in for the host program's settings; no registry serves the host.
package devplugin;

public interface TvBrowserSettings {
}
