// Stand-in for the host program's translations; no registry serves the host, so it gives the defaults.
package util.ui;

import java.text.MessageFormat;

public class Localizer {

    public static Localizer getLocalizerFor(Class<?> clazz) {
        return new Localizer();
    }

    /** The default text, put through MessageFormat only when args are given. */
    public String msg(String key, String defaultText, Object... args) {
        return args.length == 0 ? defaultText : MessageFormat.format(defaultText, args);
    }
}
