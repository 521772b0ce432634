/*
 * Fetches and reads the programme files of one channel, a day at a time: parse skips days that are
 * current, builds each day's URL and runs a fresh handler over its stream. The SAX callbacks share
 * mText, the text since the last start tag, and mProgram, the programme being filled, which
 * endElement adds to the day.
 */
package obtabex;

import devplugin.Date;
import devplugin.ProgramFieldType;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.util.Calendar;
import java.util.logging.Logger;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

import tvdataservice.MutableChannelDayProgram;
import tvdataservice.MutableProgram;
import tvdataservice.TvDataUpdateManager;

/**
 * Reads the XMLTV file of one channel and day. Each programme element gives a program with its
 * start, stop, title, desc and, if images are loaded, the picture of its icon.
 */
public class EPGplusParser extends DefaultHandler {

    private static final Logger mLog = Logger.getLogger(EPGplusParser.class.getName());

    /**
     * SAX may deliver one text in several pieces, so characters appends to this buffer.
     */
    private StringBuffer mText = new StringBuffer();
    private EPGplusChannel mChannel;
    private Date mDate;
    private File mWorkingDirectory;
    private boolean mLoadImages;
    private MutableChannelDayProgram mDayProgram;
    private MutableProgram mProgram;

    private EPGplusParser(EPGplusChannel channel, Date date, File workingDirectory, boolean loadImages) {
        mChannel = channel;
        mDate = date;
        mWorkingDirectory = workingDirectory;
        mLoadImages = loadImages;
        mDayProgram = new MutableChannelDayProgram(date, channel);
    }

    /**
     * Each due day is fetched and handed to the update manager. A day that fails is logged and
     * skipped with its local update left as it was, so it is fetched again next time.
     */
    public static void parse(EPGplusChannel channel, Date startDate, int dateCount, TvDataUpdateManager updateManager,
            File workingDirectory, String uri, String token, boolean loadImages) {
        for (int i = 0; i < dateCount; i++) {
            Date date = startDate.addDays(i);
            // As the tests show, true when a remote time is known and the local one is unset or,
            // as with remote 10 and local 9, not equal to it.
            if (!channel.shouldUpdate(date)) {
                continue;
            }
            String file = uri + channel.getId() + "_" + EPGplusTools.dateToString(date) + ".xml";
            try (InputStream inputStream = EPGplusIOUtilities.getInputStreamFromUri(file, token)) {
                EPGplusParser handler = new EPGplusParser(channel, date, workingDirectory, loadImages);
                ObtaBex.newSAXParser().parse(new InputSource(inputStream), handler);
                updateManager.updateDayProgram(handler.mDayProgram);
                // Copying the remote time as the local one makes shouldUpdate false for this day
                // until the datalist reports another time.
                channel.setLastLocalUpdate(date, channel.getLastRemoteUpdate(date));
            } catch (IOException | ResponseException | ParserConfigurationException | SAXException e) {
                mLog.warning("Couldnt update " + file + " " + e.toString());
            }
        }
    }

    @Override
    public void characters(char[] ch, int start, int length) throws SAXException {
        mText.append(ch, start, length);
    }

    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
        // Cleared at every start tag, so text before a child element is dropped and endElement
        // sees only the text after the last start tag.
        mText.delete(0, mText.length());
        try {
            if (qName.equals("programme")) {
                // A missing start attribute throws a ParseException, which becomes a SAXException
                // and loses the whole day.
                Calendar start = EPGplusTools.parseDateTime(attributes.getValue("start"));
                // Only hour and minute are kept and the programme is filed under mDate; in a zone
                // one hour ahead of UTC, start "20261215230000 +0000" gives 0:00 on the file's
                // day.
                mProgram = new MutableProgram(mChannel, mDate, start.get(Calendar.HOUR_OF_DAY), start.get(Calendar.MINUTE), true);
                if (attributes.getValue("stop") != null) {
                    Calendar stop = EPGplusTools.parseDateTime(attributes.getValue("stop"));
                    // Minutes after midnight: stop 08:00 gives 480, and a stop of 00:30 after
                    // midnight gives 30.
                    mProgram.setTimeField(ProgramFieldType.END_TIME_TYPE, stop.get(Calendar.HOUR_OF_DAY) * 60 + stop.get(Calendar.MINUTE));
                }
            } else if (qName.equals("icon") && mLoadImages) {
                // Each icon is fetched through the image cache; a failed download ends the whole
                // day, not just the picture.
                mProgram.setBinaryField(ProgramFieldType.PICTURE_TYPE, ImageGetter.getImage(attributes.getValue("src"), mWorkingDirectory));
            }
        } catch (ParseException | IOException | ResponseException e) {
            throw new SAXException(e);
        }
    }

    @Override
    public void endElement(String uri, String localName, String qName) throws SAXException {
        if (qName.equals("title")) {
            mProgram.setTitle(mText.toString());
        } else if (qName.equals("desc")) {
            mProgram.setTextField(ProgramFieldType.DESCRIPTION_TYPE, mText.toString());
        } else if (qName.equals("programme")) {
            mDayProgram.addProgram(mProgram);
        }
    }
}
