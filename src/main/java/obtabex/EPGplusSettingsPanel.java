/*
 * Shows the service's token and image flag in a one-column grid and writes both back in ok, which
 * first checks a non-blank token with the service's getDateFromToken; the fields are
 * package-visible so tests can fill them.
 */
package obtabex;

import java.awt.GridLayout;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JTextField;

import tvdataservice.SettingsPanel;

/**
 * The settings of the EPG-plus data service: the token and whether images are loaded.
 */
public class EPGplusSettingsPanel extends SettingsPanel {

    private ObtaBex mService;
    JTextField mTokenField;
    JCheckBox mLoadImagesBox;

    public EPGplusSettingsPanel(ObtaBex service) {
        mService = service;
        // A null token shows as an empty field.
        mTokenField = new JTextField(service.getToken() == null ? "" : service.getToken(), 40);
        mLoadImagesBox = new JCheckBox(ObtaBex.LOCALIZER.msg("LoadImages", "Load images"), service.getLoadImages());
        setLayout(new GridLayout(0, 1));
        add(new JLabel(ObtaBex.LOCALIZER.msg("Token", "Token")));
        add(mTokenField);
        add(mLoadImagesBox);
    }

    /**
     * A blank field clears the token. A token that getDateFromToken does not accept changes
     * nothing and shows the error.
     */
    public void ok() {
        String token = mTokenField.getText().trim();
        if (!token.isEmpty() && !isAccepted(token)) {
            JOptionPane.showMessageDialog(this,
                    ObtaBex.LOCALIZER.msg("TokenFailure", "This token could not been added because it is invalid:\n{0}\nPlease contact EPG-plus.com", token),
                    ObtaBex.LOCALIZER.msg("PluginName", "EPG-plus"),
                    JOptionPane.ERROR_MESSAGE);
            // Returning here also drops a changed check box, so nothing at all is saved.
            return;
        }
        mService.setToken(token);
        mService.setLoadImages(mLoadImagesBox.isSelected());
    }

    private boolean isAccepted(String token) {
        try {
            // An expired token still counts, since only a non-null date is asked for; malformed
            // ones give null or, like "a!.b.c", throw.
            return mService.getDateFromToken(token) != null;
        } catch (IllegalArgumentException e) {
            return false;
        }
    }
}
