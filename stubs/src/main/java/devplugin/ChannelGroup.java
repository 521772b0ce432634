// Stand-in for the host program's channel group; no registry serves the host.
package devplugin;

public interface ChannelGroup {

    String getId();

    String getName();
}
