// Stand-in for the host program's settings panel; no registry serves the host.
package tvdataservice;

import javax.swing.JPanel;

public abstract class SettingsPanel extends JPanel {

    /** Called by the host when its settings dialog is confirmed. */
    public abstract void ok();
}
