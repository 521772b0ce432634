/*
 * SAX handler that reads a datalist document and records, per known channel and day, when the
 * server last changed that day's data. A channel element selects the target channel from the map
 * shared with the caller. A datafor element supplies a lastmodified attribute, and its text is the
 * day. Each closing datafor writes that pair into the selected channel.
 */
package obtabex;

import devplugin.Date;

import java.text.ParseException;
import java.util.Calendar;
import java.util.Hashtable;
import java.util.logging.Logger;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class EPGplusDatalistHandler extends DefaultHandler {

	private static final Logger mLog = Logger.getLogger(EPGplusDatalistHandler.class.getName());

	/**
	 * Collects character data between tags, because SAX may deliver one text node in several
	 * characters calls.
	 */
	private StringBuffer mText;
	private Hashtable<String, EPGplusChannel> mChannels = new Hashtable<String, EPGplusChannel>();
	private EPGplusChannel mCurrentChannel;
    private String mCurrentLastModified;

    public EPGplusDatalistHandler(Hashtable<String, EPGplusChannel> channels) {
        super();
        mText = new StringBuffer();
        // The passed table replaces the initial empty one, so the updates go into the caller's
        // channel objects.
        mChannels = channels;
    }

    public void characters(char[] ch, int start, int length) throws SAXException
    {
      mText.append(ch, start, length);
    }

    public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException
    {
      // Each start tag clears the buffer, so at a closing tag it holds only the text since the
      // last opening tag.
      mText.delete(0, mText.length());

      if(qName.equals("channel")) {
    	  // new channel -> extract info
    	  String id = attributes.getValue("id");
    	  // An id missing from the map leaves the current channel null, so the datafor entries
    	  // that follow are skipped until the next channel element.
    	  mCurrentChannel = mChannels.get(id);
      }
      else if(qName.equals("datafor")) {
    	  // last modified date of the data for one day
    	  mCurrentLastModified = attributes.getValue("lastmodified");
      }
    }

    public void endElement(String uri, String localName, String qName) throws SAXException
    {
        if (mCurrentChannel == null) {
        } else if(qName.equals("datafor"))
        {
        	Date date = EPGplusTools.stringToDate(mText.toString());
    		try {
    			Calendar lastModified = EPGplusTools.parseDateTime(mCurrentLastModified);
				mCurrentChannel.setLastRemoteUpdate(date, lastModified.getTimeInMillis());
			} catch (ParseException e) {
		        mLog.warning("Could not read last modified date in datalist");
		        e.printStackTrace();
			}
        }
    }

}
