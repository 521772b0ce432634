// Stand-in for the host program's UI helpers; no registry serves the host.
package util.ui;

import javax.swing.JEditorPane;

public class UiUtilities {

    public static JEditorPane createHtmlHelpTextArea(String html) {
        JEditorPane pane = new JEditorPane("text/html", html);
        pane.setEditable(false);
        pane.setOpaque(false);
        return pane;
    }
}
