// Stand-in for the host program's day programme; no registry serves the host.
package tvdataservice;

import java.util.ArrayList;
import java.util.List;

import devplugin.Channel;
import devplugin.Date;

public class MutableChannelDayProgram {

    private Date mDate;
    private Channel mChannel;
    private List<MutableProgram> mPrograms = new ArrayList<MutableProgram>();

    public MutableChannelDayProgram(Date date, Channel channel) {
        mDate = date;
        mChannel = channel;
    }

    public void addProgram(MutableProgram program) {
        mPrograms.add(program);
    }

    public Date getDate() {
        return mDate;
    }

    public Channel getChannel() {
        return mChannel;
    }

    public List<MutableProgram> getPrograms() {
        return mPrograms;
    }
}
