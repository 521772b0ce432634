// Stand-in for the host TV-guide program, which no registry serves: does the host's part in
// loading ObtaBex, and prints what the plug-in hands over.
// Arguments: <working folder> [start date yyyy-MM-dd] [days] [token=...] [settings]
package host;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.time.LocalDate;
import java.util.Properties;

import javax.swing.JOptionPane;

import devplugin.Channel;
import devplugin.ChannelGroup;
import devplugin.Date;
import devplugin.PluginInfo;
import devplugin.PluginManager;
import devplugin.ProgramFieldType;
import devplugin.ProgressMonitor;
import devplugin.TvBrowserSettings;
import devplugin.Version;
import obtabex.ObtaBex;
import tvdataservice.MutableChannelDayProgram;
import tvdataservice.MutableProgram;
import tvdataservice.SettingsPanel;
import tvdataservice.TvDataUpdateManager;
import util.exc.TvBrowserException;

public class ExampleHost implements PluginManager, TvBrowserSettings, ProgressMonitor, TvDataUpdateManager {

    private Version mVersion;

    public ExampleHost(Version version) {
        mVersion = version;
    }

    public Version getTVBrowserVersion() {
        return mVersion;
    }

    public TvBrowserSettings getTvBrowserSettings() {
        return this;
    }

    /** The host's settings allow protocol messages. */
    public boolean getCanReceiveProtocolMessages() {
        return true;
    }

    /**
     * Progress counts are dropped in this stub, unlike the host, which shows them in its progress
     * bar.
     */
    public void setMaximum(int maximum) {
    }

    public void setValue(int value) {
    }

    public void setMessage(String message) {
        System.out.println(message);
    }

    public void updateDayProgram(MutableChannelDayProgram day) {
        for (MutableProgram program : day.getPrograms()) {
            Integer end = (Integer) program.getField(ProgramFieldType.END_TIME_TYPE);
            System.out.printf("%s %s %02d:%02d-%s %s%s%n", day.getChannel().getId(), day.getDate(),
                    program.getHours(), program.getMinutes(),
                    end == null ? "" : String.format("%02d:%02d", end / 60, end % 60), program.getTitle(),
                    program.getField(ProgramFieldType.PICTURE_TYPE) == null ? "" : " [picture]");
        }
    }

    public static void main(String[] args) throws Exception {
        File folder = new File(args[0]);
        folder.mkdirs();
        File settingsFile = new File(folder, "settings.properties");
        Date start = new Date();
        int days = 1;
        String token = null;
        boolean showSettings = false;
        for (int i = 1; i < args.length; i++) {
            if (args[i].startsWith("token=")) {
                token = args[i];
            } else if (args[i].equals("settings")) {
                showSettings = true;
            } else if (args[i].contains("-")) {
                LocalDate date = LocalDate.parse(args[i]);
                start = new Date(date.getYear(), date.getMonthValue(), date.getDayOfMonth());
            } else {
                days = Integer.parseInt(args[i]);
            }
        }

        ExampleHost host = new ExampleHost(new Version(4, 22, 51, true));
        ObtaBex service = new ObtaBex();
        service.setPluginManager(host);
        service.setWorkingDirectory(folder);
        if (settingsFile.exists()) {
            Properties settings = new Properties();
            try (InputStream in = new FileInputStream(settingsFile)) {
                settings.load(in);
            }
            service.loadSettings(settings);
        }
        service.handleTvBrowserStartFinished();

        PluginInfo info = service.getInfo();
        System.out.println(info.getName() + " " + ObtaBex.getVersion() + ": " + info.getDescription() + ", by " + info.getAuthor());
        ChannelGroup[] groups = service.checkForAvailableChannelGroups(host);
        for (ChannelGroup group : groups) {
            System.out.println("Group " + group.getId() + ": " + group.getName());
        }
        if (token != null) {
            service.receiveProtocolMessage(new String[] { token });
        }
        if (showSettings) {
            SettingsPanel panel = service.getSettingsPanel();
            if (JOptionPane.showConfirmDialog(null, panel, "Settings", JOptionPane.OK_CANCEL_OPTION) == JOptionPane.OK_OPTION) {
                panel.ok();
            }
        }
        Channel[] channels;
        try {
            channels = service.checkForAvailableChannels(groups[0], host);
        } catch (TvBrowserException e) {
            System.out.println("No new channel list, the known channels stay: " + e.getCause());
            channels = service.getAvailableChannels(groups[0]);
        }
        for (Channel channel : channels) {
            System.out.println(channel.getId() + " " + channel.getName() + " " + channel.getCountry() + " "
                    + (channel.getCategories() == 2 ? "radio" : "TV"));
        }
        service.updateTvData(host, channels, start, days, host);
        try (OutputStream out = new FileOutputStream(settingsFile)) {
            service.storeSettings().store(out, null);
        }
    }
}
