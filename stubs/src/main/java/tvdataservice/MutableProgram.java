// Stand-in for the host program's programme; no registry serves the host.
package tvdataservice;

import java.util.EnumMap;
import java.util.Map;

import devplugin.Channel;
import devplugin.Date;
import devplugin.ProgramFieldType;

public class MutableProgram {

    private int mHours;
    private int mMinutes;
    private String mTitle;
    private Map<ProgramFieldType, Object> mFields = new EnumMap<ProgramFieldType, Object>(ProgramFieldType.class);

    /**
     * The channel, date and isNew arguments are dropped in this stub, unlike the host's
     * MutableProgram, which keeps channel and date.
     */
    public MutableProgram(Channel channel, Date date, int hours, int minutes, boolean isNew) {
        mHours = hours;
        mMinutes = minutes;
    }

    public void setTitle(String title) {
        mTitle = title;
    }

    public void setTextField(ProgramFieldType type, String value) {
        mFields.put(type, value);
    }

    /** value: minutes after midnight. */
    public void setTimeField(ProgramFieldType type, int value) {
        mFields.put(type, value);
    }

    public void setBinaryField(ProgramFieldType type, byte[] value) {
        mFields.put(type, value);
    }

    public int getHours() {
        return mHours;
    }

    public int getMinutes() {
        return mMinutes;
    }

    public String getTitle() {
        return mTitle;
    }

    public Object getField(ProgramFieldType type) {
        return mFields.get(type);
    }
}
