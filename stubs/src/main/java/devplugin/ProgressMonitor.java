// Stand-in for the host program's progress monitor; no registry serves the host.
package devplugin;

public interface ProgressMonitor {

    void setMaximum(int maximum);

    void setValue(int value);

    void setMessage(String message);
}
