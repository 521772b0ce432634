// Stand-in for the host program's update manager; no registry serves the host.
package tvdataservice;

public interface TvDataUpdateManager {

    /** Takes the programmes of one channel and day. */
    void updateDayProgram(MutableChannelDayProgram program);
}
