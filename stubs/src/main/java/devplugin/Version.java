// Stand-in for the host program's version number; no registry serves the host.
package devplugin;

public class Version implements Comparable<Version> {

    private int[] mNumbers;
    private boolean mStable;

    public Version(int major, int minor, int subMinor, boolean stable) {
        mNumbers = new int[] { major, minor, subMinor };
        mStable = stable;
    }

    /** Compares the numbers only. */
    public int compareTo(Version other) {
        for (int i = 0; i < mNumbers.length; i++) {
            if (mNumbers[i] != other.mNumbers[i]) {
                return Integer.compare(mNumbers[i], other.mNumbers[i]);
            }
        }
        return 0;
    }

    @Override
    public String toString() {
        return mNumbers[0] + "." + mNumbers[1] + "." + mNumbers[2] + (mStable ? "" : " beta");
    }
}
