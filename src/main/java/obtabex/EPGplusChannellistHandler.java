package obtabex;

import devplugin.AbstractTvDataService;
import devplugin.ChannelGroup;

import java.util.Hashtable;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * A channellist-file parser.
 */
public class EPGplusChannellistHandler extends DefaultHandler {

  /**
   * This buffer is emptied at every start tag, so it holds only the text since the most recent
   * opening element.
   */
  private StringBuffer mText = new StringBuffer();
  private Hashtable<String, EPGplusChannel> mChannels;
  AbstractTvDataService mDataService;
  ChannelGroup mGroup;

  public EPGplusChannellistHandler(AbstractTvDataService dataService, ChannelGroup group,
      Hashtable<String, EPGplusChannel> channels) {
    mDataService = dataService;
    mGroup = group;
    mChannels = channels;
  }

  @Override
  public void characters(char[] ch, int start, int length) throws SAXException {
    mText.append(ch, start, length);
  }

  /**
   * These fields carry values from a channel's child elements until its end tag builds the
   * channel. Each channel's start tag clears them.
   */
  private String mId;
  private String mType;
  private String mDisplayName;
  private String mLanguage;
  private String mUrl;
  private String mIconSrc;

  @Override
  public void startElement(String uri, String localName, String qName, Attributes attributes)
          throws SAXException {

    mText.delete(0, mText.length());

    if (qName.equals("channel")) {
      mId = attributes.getValue("id");
      mType = attributes.getValue("type");
      mDisplayName = null;
      mLanguage = null;
      mIconSrc = null;
    }
    else
      if (qName.equals("display-name")) {
        mLanguage = attributes.getValue("lang");
      }
      else
        if (qName.equals("base-url")) {
          // base-url elements are ignored
        }
        else
          if (qName.equals("icon")) {
            mIconSrc = attributes.getValue("src");
          }
  }

  @Override
  public void endElement(String uri, String localName, String qName) throws SAXException {

    if (qName.equals("channel")) {
      // category 1 = TV, 2 = radio
      int chType = 1;
      if (mType.equals("radio")) {
        chType = 2;
      }
      String country = getCountry(mId);

      EPGplusChannel ch =
          new EPGplusChannel(mDataService, mDisplayName, mId, ObtaBex.TIMEZONE,
              country, mLanguage, null, "", mGroup, mIconSrc, chType);
      // A later channel with the same id replaces the earlier one.
      mChannels.put(mId, ch);

    }
    else
      if (qName.equals("display-name")) {
        mDisplayName = mText.toString();
      }
  }

  /**
   * The country is the last dot-separated part of the id, so "xyz.de" gives "de". An id without a
   * dot is used whole. Channels restored from the settings get their country here too.
   */
  static String getCountry(String id) {
    String[] idParts = id.split("\\.");
    return idParts[idParts.length-1];
  }
}
