// Stand-in for the host program's channel icon loader; no registry serves the host.
package util.tvdataservice;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.net.URL;

import javax.imageio.ImageIO;
import javax.swing.Icon;
import javax.swing.ImageIcon;

public class IconLoader {

    /** Loads the image at url; null when it is no image. */
    public Icon getIcon(String channelId, String url) throws IOException {
        BufferedImage image = ImageIO.read(new URL(url));
        return image == null ? null : new ImageIcon(image);
    }

    public void close() throws IOException {
    }
}
