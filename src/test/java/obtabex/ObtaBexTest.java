/*
 * Runs ObtaBex end to end against a local ServerStandIn that serves a per-test copy of the sample
 * data, then checks the token, channel and datalist rules directly. The base URI property is set
 * once for the class; each test builds its service through service(), fetches two days through
 * update() and compares sorted day names. Dialogs cannot open in a headless run, so a
 * HeadlessException is taken as the sign that the service showed one.
 */
package obtabex;

import static org.junit.jupiter.api.Assertions.*;

import devplugin.Channel;
import devplugin.Date;
import devplugin.ProgramFieldType;
import devplugin.Version;
import host.ExampleHost;
import host.ServerStandIn;

import java.awt.HeadlessException;
import java.io.File;
import java.io.StringReader;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Hashtable;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Stream;

import javax.xml.parsers.SAXParserFactory;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.xml.sax.InputSource;

import tvdataservice.MutableChannelDayProgram;
import tvdataservice.MutableProgram;
import util.exc.TvBrowserException;

/**
 * ObtaBex as the host runs it, against the server stand-in serving a copy of stubs/data, then
 * the rules that it rests on.
 */
class ObtaBexTest {

    /**
     * The first of the two sample days that update() asks for.
     */
    static final Date DAY = new Date(2026, 12, 15);
    /** Well-formed, but expired in 2001. */
    static final String EXPIRED = token("{\"typ\":\"JWT\",\"alg\":\"HS256\"}",
            "{\"id\":1,\"iat\":1,\"iss\":\"epg-plus.com\",\"exp\":1000000000}");
    /**
     * One patch level above 4.22.50, the host version that tokenByMessage shows ignoring tokens
     * from protocol messages.
     */
    static final ExampleHost HOST = new ExampleHost(new Version(4, 22, 51, true));

    /**
     * Static, so one folder serves every test of the class; work below is new for each test.
     */
    @TempDir
    static File data;
    static ServerStandIn server;
    @TempDir
    File work;

    @BeforeAll
    static void startServer() throws Exception {
        // The port read back from getPort goes into the base URI and into the copied XML.
        server = new ServerStandIn(data, 0);
        System.setProperty("obtabex.baseUri", "http://127.0.0.1:" + server.getPort() + "/");
    }

    /** A fresh copy of the sample data, its URLs pointed at the server. */
    @BeforeEach
    void copyData() throws Exception {
        // Files.write makes no folders, so the images folder is created before copying.
        Files.createDirectories(data.toPath().resolve("standard/images"));
        try (Stream<Path> files = Files.walk(Paths.get("stubs/data/standard"))) {
            // The cast lets a for loop run over the stream's iterator, so IOExceptions need no
            // wrapping.
            for (Path file : (Iterable<Path>) files.filter(Files::isRegularFile)::iterator) {
                Path target = data.toPath().resolve("standard").resolve(Paths.get("stubs/data/standard").relativize(file));
                Files.write(target, file.toString().endsWith(".xml")
                        ? read(file).replace("127.0.0.1:8090", "127.0.0.1:" + server.getPort()).getBytes(StandardCharsets.UTF_8)
                        : Files.readAllBytes(file));
            }
        }
        // Request checks then see only this test's calls.
        server.requests.clear();
    }

    static String token(String header, String payload) {
        // JWT-shaped: standard Base64 header and payload, with padding, and a fixed "sig", which
        // getDateFromToken accepts, as EXPIRED parses in tokenRejections.
        return Base64.getEncoder().encodeToString(header.getBytes()) + "." + Base64.getEncoder().encodeToString(payload.getBytes()) + ".sig";
    }

    static String read(Path file) throws Exception {
        return new String(Files.readAllBytes(file), StandardCharsets.UTF_8);
    }

    static void write(File file, String text) throws Exception {
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    File served(String name) {
        return new File(data, "standard/" + name);
    }

    /** Adds a TV channel without icon or language to the end of the served channel list. */
    void addChannel(String id) throws Exception {
        // Inserted before the closing tag, so the channel comes last and has no icon URL.
        write(served("channels.xml"), read(served("channels.xml").toPath()).replace("</channels>",
                "<channel id=\"" + id + "\" type=\"tv\"><display-name>Extra</display-name></channel></channels>"));
    }

    ObtaBex service() throws Exception {
        ObtaBex service = new ObtaBex();
        service.setPluginManager(HOST);
        service.setWorkingDirectory(work);
        // Loads the channels of the first and only group from the served channels.xml before any
        // update.
        service.checkForAvailableChannels(service.checkForAvailableChannelGroups(HOST)[0], HOST);
        return service;
    }

    static EPGplusChannel channel(ObtaBex service, String id) {
        for (Channel channel : service.getAvailableChannels(null)) {
            if (channel.getId().equals(id)) {
                return (EPGplusChannel) channel;
            }
        }
        return null;
    }

    static List<MutableChannelDayProgram> update(ObtaBex service) throws Exception {
        List<MutableChannelDayProgram> days = new ArrayList<MutableChannelDayProgram>();
        // days::add takes the place of the update manager, so the list holds every day handed
        // over, and an empty list means nothing was due.
        service.updateTvData(days::add, service.getAvailableChannels(null), DAY, 2, HOST);
        return days;
    }

    static String name(MutableChannelDayProgram day) {
        return day.getChannel().getId() + " " + day.getDate();
    }

    static List<String> names(List<MutableChannelDayProgram> days) {
        List<String> names = new ArrayList<String>();
        for (MutableChannelDayProgram day : days) {
            names.add(name(day));
        }
        // Sorted so the order in which days are handed over does not matter.
        Collections.sort(names);
        return names;
    }

    static MutableProgram firstProgram(List<MutableChannelDayProgram> days, String name) {
        for (MutableChannelDayProgram day : days) {
            if (name(day).equals(name)) {
                return day.getPrograms().get(0);
            }
        }
        return null;
    }

    @Test
    void pluginInfoAndGroups() throws Exception {
        ObtaBex service = service();
        assertEquals("EPG-plus", service.getInfo().getName());
        assertEquals("Sam Sample", service.getInfo().getAuthor());
        assertEquals("2.1.0", ObtaBex.getVersion().toString());
        assertEquals("EPG-plus", service.getAvailableGroups()[0].getId());
        // Exactly one group is offered.
        assertEquals(1, service.checkForAvailableChannelGroups(HOST).length);
    }

    @Test
    void settingsAreStoredAndRestored() throws Exception {
        // An id with a country part and no language, to check what survives storing.
        addChannel("one.two.ch");
        ObtaBex service = service();
        service.setToken("abc.def.ghi");
        service.setLoadImages(true);
        channel(service, "first.de").setLastLocalUpdate(new Date(), 42L);
        StringWriter file = new StringWriter();
        service.storeSettings().store(file, null);
        // The token must not appear in the stored text as written, yet the restored service below
        // still gets it back.
        assertFalse(file.toString().contains("abc.def.ghi"));

        Properties settings = new Properties();
        settings.load(new StringReader(file.toString()));
        ObtaBex restored = new ObtaBex();
        // No plugin manager and no channel check: the channels below come only from the stored
        // settings.
        restored.setWorkingDirectory(work);
        restored.loadSettings(settings);
        assertEquals("abc.def.ghi", restored.getToken());
        assertTrue(restored.getLoadImages());
        // first.de, wave.at and the added one.two.ch.
        assertEquals(3, restored.getAvailableChannels(null).length);
        // The country is expected from the id's last dot part.
        assertEquals("ch", channel(restored, "one.two.ch").getCountry());
        EPGplusChannel first = channel(restored, "first.de");
        assertEquals("First", first.getName());
        assertEquals("de", first.getLanguage());
        assertEquals(channel(service, "first.de").getIconUrl(), first.getIconUrl());
        assertEquals(2, channel(restored, "wave.at").getCategories());
        // Local update times survive storing and loading.
        assertEquals(42L, first.getLastLocalUpdate(new Date()));
    }

    @Test
    void channelList() throws Exception {
        ObtaBex service = service();
        EPGplusChannel first = channel(service, "first.de");
        EPGplusChannel wave = channel(service, "wave.at");
        assertEquals(1, first.getCategories());
        // Categories are 1 for TV and 2 for radio; wave.at has country at but language de.
        assertEquals(2, wave.getCategories());
        assertEquals("at", wave.getCountry());
        assertEquals("de", wave.getLanguage());
        assertTrue(first.getIconUrl().endsWith("/standard/images/first.png"));

        first.setLastLocalUpdate(DAY, 5L);
        // Reading the list again builds new channel objects but keeps their local update times.
        service.checkForAvailableChannels(null, HOST);
        assertNotSame(first, channel(service, "first.de"));
        assertEquals(5L, channel(service, "first.de").getLastLocalUpdate(DAY));

        addChannel("one.two.ch");
        service.checkForAvailableChannels(null, HOST);
        assertNull(channel(service, "one.two.ch").getIconUrl());

        served("channels.xml").delete();
        // Without channels.xml the check fails and the channels already known stay.
        assertThrows(TvBrowserException.class, () -> service.checkForAvailableChannels(null, HOST));
        assertEquals(3, service.getAvailableChannels(null).length);
    }

    @Test
    void programmeUpdate() throws Exception {
        ObtaBex service = service();
        List<MutableChannelDayProgram> days = update(service);
        // Two days for each of the two sample channels.
        assertEquals(java.util.Arrays.asList("first.de 2026-12-15", "first.de 2026-12-16", "wave.at 2026-12-15", "wave.at 2026-12-16"), names(days));
        MutableProgram show = firstProgram(days, "first.de 2026-12-15");
        assertEquals("Morning Show", show.getTitle());
        assertEquals(6, show.getHours());
        assertEquals(8 * 60, show.getField(ProgramFieldType.END_TIME_TYPE));
        assertEquals("Guests and weather.", show.getField(ProgramFieldType.DESCRIPTION_TYPE));
        // Images are off by default, so there is no picture.
        assertNull(show.getField(ProgramFieldType.PICTURE_TYPE));
        // A second run finds every day current and hands over nothing.
        assertTrue(update(service).isEmpty());

        File dayFile = served("first.de_2026-12-16.xml");
        // A changed day file alone is not fetched again; the datalist entry and its file time
        // change as well.
        write(dayFile, read(dayFile.toPath()).replace("Music and talk.", "Changed"));
        File datalist = served("datalist.xml");
        // replaceFirst touches the first 2026-12-16 entry, which the next assertion shows is
        // first.de's.
        write(datalist, read(datalist.toPath()).replaceFirst("20261201060000 \\+0000\">2026-12-16", "20261202060000 +0000\">2026-12-16"));
        // A minute ahead, so the datalist's time is later than any the service saw before.
        datalist.setLastModified(System.currentTimeMillis() + 60000);
        days = update(service);
        assertEquals(Collections.singletonList("first.de 2026-12-16"), names(days));
        assertEquals("Changed", firstProgram(days, "first.de 2026-12-16").getField(ProgramFieldType.DESCRIPTION_TYPE));

        File stray = new File(work, "images/stray.png");
        stray.getParentFile().mkdirs();
        // An unused file in the picture cache, which the next run with images must delete.
        write(stray, "old");
        // Turning images on clears the local times, so all four days come again.
        service.setLoadImages(true);
        days = update(service);
        assertEquals(4, days.size());
        assertArrayEquals(Files.readAllBytes(served("images/picture.png").toPath()),
                (byte[]) firstProgram(days, "first.de 2026-12-15").getField(ProgramFieldType.PICTURE_TYPE));
        assertFalse(stray.exists());
        service.setLoadImages(false);
        // Off and on again forces all days once more, yet the picture is downloaded only once: the
        // second run reads it from the cache.
        service.setLoadImages(true);
        days = update(service);
        assertNotNull(firstProgram(days, "first.de 2026-12-15").getField(ProgramFieldType.PICTURE_TYPE));
        assertEquals(1, Collections.frequency(server.requests, "GET /standard/images/picture.png"));
    }

    @Test
    void updateErrors() throws Exception {
        ObtaBex service = service();
        File dayFile = served("first.de_2026-12-16.xml");
        String day = read(dayFile.toPath());
        // A broken day file loses only that day; its local time stays unset, so the next run
        // fetches just it.
        write(dayFile, "<tv>");
        assertEquals(3, update(service).size());
        write(dayFile, day);
        assertEquals(Collections.singletonList("first.de 2026-12-16"), names(update(service)));

        File datalist = served("datalist.xml");
        File moved = new File(data, "datalist.xml");
        assertTrue(datalist.renameTo(moved));
        // With the datalist gone the service shows a dialog, which fails headless.
        assertThrows(HeadlessException.class, () -> update(service));
        assertTrue(moved.renameTo(datalist));
        server.requests.clear();
        update(service);
        // Once it is back, the next run asks for the datalist again.
        assertTrue(server.requests.contains("GET /standard/datalist.xml"));

        // A broken local copy of the datalist in the working folder makes the service download it
        // again.
        write(new File(work, "datalist.xml"), "<datalist");
        server.requests.clear();
        update(service);
        assertTrue(server.requests.contains("GET /standard/datalist.xml"));
    }

    @Test
    void tokenByMessage() throws Exception {
        ObtaBex service = service();
        // Neither a token without dots nor one with bad Base64 is taken; the second throws inside
        // getDateFromToken but not out of here.
        service.receiveProtocolMessage(new String[] { "token=abc" });
        service.receiveProtocolMessage(new String[] { "token=a!.b.c" });
        assertNull(service.getToken());
        ObtaBex oldHost = service();
        // Host 4.22.50 ignores a token sent by message.
        oldHost.setPluginManager(new ExampleHost(new Version(4, 22, 50, true)));
        oldHost.receiveProtocolMessage(new String[] { "token=" + EXPIRED });
        assertNull(oldHost.getToken());

        // An expired token is still taken; the next update shows a dialog and starts with HEAD on
        // the plus folder, not the standard one.
        service.receiveProtocolMessage(new String[] { "token=" + EXPIRED });
        assertEquals(EXPIRED, service.getToken());
        server.requests.clear();
        assertThrows(HeadlessException.class, () -> update(service));
        assertEquals("HEAD /plus/datalist.xml", server.requests.get(0));
    }

    @Test
    void expiryWarningAtMostHourly() throws Exception {
        List<Throwable> shown = new CopyOnWriteArrayList<Throwable>();
        ObtaBex service = service();
        // only dialog threads of this test count, not those left over from others
        long first = new Thread().getId();
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> {
            if (thread.getId() > first) {
                shown.add(e);
            }
        });
        service.setToken(EXPIRED);
        service.handleTvBrowserStartFinished();
        // Two calls, but only one warning dialog may appear.
        service.handleTvBrowserStartFinished();
        // Waits up to 5 s, 100 times 50 ms, for the first dialog, then half a second more for any
        // second one.
        for (int i = 0; i < 100 && shown.isEmpty(); i++) {
            Thread.sleep(50);
        }
        Thread.sleep(500);
        Thread.setDefaultUncaughtExceptionHandler(null);
        assertEquals(1, shown.size());
        assertTrue(shown.get(0) instanceof HeadlessException);
    }

    @Test
    void settingsScreen() throws Exception {
        ObtaBex service = service();
        service.setToken(EXPIRED);
        EPGplusSettingsPanel panel = (EPGplusSettingsPanel) service.getSettingsPanel();
        // The panel shows the token as set and images off.
        assertEquals(EXPIRED, panel.mTokenField.getText());
        assertFalse(panel.mLoadImagesBox.isSelected());
        panel.mTokenField.setText("mistyped");
        panel.mLoadImagesBox.setSelected(true);
        // "mistyped" is refused with an error dialog, and the checked box is not saved either.
        assertThrows(HeadlessException.class, panel::ok);
        assertEquals(EXPIRED, service.getToken());
        assertFalse(service.getLoadImages());

        panel.mTokenField.setText(" ");
        panel.mLoadImagesBox.setSelected(false);
        // A blank field clears the token; the first run then fetches all four days and a second
        // finds none due.
        panel.ok();
        assertNull(service.getToken());
        assertEquals(4, update(service).size());
        assertTrue(update(service).isEmpty());

        panel = (EPGplusSettingsPanel) service.getSettingsPanel();
        panel.mLoadImagesBox.setSelected(true);
        // Turning images on in a new panel saves it and clears the local times, so all four days
        // come again.
        panel.ok();
        assertTrue(service.getLoadImages());
        assertEquals(4, update(service).size());
    }

    @Test
    void tokenRejections() {
        ObtaBex service = new ObtaBex();
        String header = "{\"typ\":\"JWT\",\"alg\":\"HS256\"}";
        String payload = "{\"id\":1,\"iat\":1,\"iss\":\"epg-plus.com\",\"exp\":1000000000}";
        // exp is in seconds: 1000000000 gives 1000000000000 ms.
        assertEquals(1000000000000L, service.getDateFromToken(EXPIRED).getTimeInMillis());
        assertNull(service.getDateFromToken("nodots"));
        // A trailing space and a fourth part are rejected, not trimmed or ignored.
        assertNull(service.getDateFromToken(EXPIRED + " "));
        assertNull(service.getDateFromToken(EXPIRED + ".more"));
        // So are a header without typ, a payload without iat, another issuer and a non-numeric
        // exp.
        assertNull(service.getDateFromToken(token("{\"alg\":\"HS256\"}", payload)));
        assertNull(service.getDateFromToken(token(header, payload.replace("\"iat\":1,", ""))));
        assertNull(service.getDateFromToken(token(header, payload.replace("epg-plus.com", "other.com"))));
        assertNull(service.getDateFromToken(token(header, payload.replace("1000000000", "\"soon\""))));
        // Bad Base64 throws instead of giving null.
        assertThrows(IllegalArgumentException.class, () -> service.getDateFromToken("a!.b.c"));
    }

    @Test
    void tokenAndImageSettingsReset() throws Exception {
        ObtaBex service = service();
        EPGplusChannel first = channel(service, "first.de");
        first.setLastLocalUpdate(DAY, 1L);
        // setToken trims, and a new token clears the local update times.
        service.setToken(" " + EXPIRED + " ");
        assertEquals(EXPIRED, service.getToken());
        assertNull(first.getLastLocalUpdate(DAY));

        first.setLastLocalUpdate(DAY, 1L);
        service.setToken(EXPIRED);
        service.setToken("");
        assertNull(service.getToken());
        service.setLoadImages(false);
        // Setting the same token, clearing it and leaving images off keep the time; only turning
        // images on clears it here.
        assertEquals(1L, first.getLastLocalUpdate(DAY));
        service.setLoadImages(true);
        assertNull(first.getLastLocalUpdate(DAY));
    }

    @Test
    void channelUpdateTimes() {
        EPGplusChannel channel = new EPGplusChannel(new ObtaBex(), "First", "first.de", ObtaBex.TIMEZONE, "de", "de", null, "", null, null, 1);
        Date today = new Date();
        // With no remote time a day is never due.
        assertFalse(channel.shouldUpdate(today));
        channel.setLastRemoteUpdate(today, 10L);
        // Due while the local time is unset or, like 9 against 10, not equal.
        assertTrue(channel.shouldUpdate(today));
        channel.setLastLocalUpdate(today, 10L);
        assertFalse(channel.shouldUpdate(today));
        channel.setLastLocalUpdate(today, 9L);
        assertTrue(channel.shouldUpdate(today));

        channel.clearAllLocalUpdates();
        Date yesterday = today.addDays(-1);
        // Entries are "day,time;"; the malformed "bad" is skipped without losing the rest.
        channel.setAllLocalUpdates(EPGplusTools.dateToString(today.addDays(-2)) + ",5;bad;"
                + EPGplusTools.dateToString(yesterday) + ",6;" + EPGplusTools.dateToString(today) + ",7,8;");
        // The entry two days back is not kept, though yesterday's is.
        assertNull(channel.getLastLocalUpdate(today.addDays(-2)));
        assertEquals(6L, channel.getLastLocalUpdate(yesterday));
        // Today's entry has a third field and is dropped.
        assertNull(channel.getLastLocalUpdate(today));
    }

    @Test
    void datalistSkipsUnknownChannelsAndBadDays() throws Exception {
        EPGplusChannel channel = new EPGplusChannel(new ObtaBex(), "First", "first.de", ObtaBex.TIMEZONE, "de", "de", null, "", null, null, 1);
        Hashtable<String, EPGplusChannel> channels = new Hashtable<String, EPGplusChannel>();
        channels.put("first.de", channel);
        String xml = "<datalist><channel id=\"unknown.de\"><datafor lastmodified=\"20261201060000 +0000\">2026-12-15</datafor></channel>"
                + "<channel id=\"first.de\"><datafor lastmodified=\"bad\">2026-12-15</datafor>"
                + "<datafor lastmodified=\"20261201060000 +0000\">2026-12-16</datafor></channel></datalist>";
        SAXParserFactory.newInstance().newSAXParser().parse(new InputSource(new StringReader(xml)), new EPGplusDatalistHandler(channels));
        // The unknown channel is not added to the table.
        assertEquals(1, channels.size());
        // A bad lastmodified leaves that day without a remote time, while the next day's entry is
        // read.
        assertNull(channel.getLastRemoteUpdate(DAY));
        assertEquals(EPGplusTools.parseDateTime("20261201060000 +0000").getTimeInMillis(), channel.getLastRemoteUpdate(DAY.addDays(1)));
    }
}
