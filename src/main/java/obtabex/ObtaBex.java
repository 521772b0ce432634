/*
 * Data service that downloads TV program data from the EPG-plus server. Settings load and store
 * the channel list, per-channel local update records, some flags and an encoded token, and whether
 * a token is present switches requests between the standard and plus URIs. Before each update the
 * datalist is downloaded when it is stale, then parsed into the channels' remote last-modified
 * times, and each requested channel is then passed to EPGplusParser. Token expiry is read from the
 * token payload and raises warning dialogs, at most once per hour, on a separate thread.
 */
package obtabex;

import devplugin.AbstractTvDataService;
import devplugin.Channel;
import devplugin.ChannelGroup;
import devplugin.ChannelGroupImpl;
import devplugin.Date;
import devplugin.PluginInfo;
import devplugin.ProgressMonitor;
import devplugin.TvBrowserSettings;
import devplugin.Version;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.temporal.ChronoUnit;
import java.util.Base64;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Hashtable;
import java.util.Map;
import java.util.Properties;
import java.util.TimeZone;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.Icon;
import javax.swing.JCheckBox;
import javax.swing.JOptionPane;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

import tvdataservice.SettingsPanel;
import tvdataservice.TvDataUpdateManager;

import util.exc.TvBrowserException;
import util.io.IOUtilities;
import util.tvdataservice.IconLoader;
import util.ui.Localizer;
import util.ui.UiUtilities;

/**
 * The EPG-plus data service.
 */
public class ObtaBex extends AbstractTvDataService {

    private static final Version VERSION = new Version(2, 1, 0, true);
    static final Localizer LOCALIZER = Localizer.getLocalizerFor(ObtaBex.class);
    private static final Logger mLog = Logger.getLogger(ObtaBex.class.getName());
    /**
     * The base URI can be replaced through the obtabex.baseUri system property. Both derived URIs
     * are fixed when the class loads, so the property must be set before that.
     */
    protected static final String BASE_URI = System.getProperty("obtabex.baseUri", "https://epg-plus.com/");
    protected static final String STANDARD_URI = BASE_URI + "standard/";
    protected static final String PLUS_URI = BASE_URI + "plus/";
    /**
     * Key for IOUtilities.xorEncode and xorDecode. storeSettings and loadSettings both use it for
     * the TKN entry.
     */
    private static final int SEED = 2048570357;
    /**
     * Restored channels and token expiry calendars use UTC.
     */
    protected static final TimeZone TIMEZONE = TimeZone.getTimeZone("UTC");
	static final int HOUR_IN_MILLISECONDS = 60*60*1000;
	static final int DAY_IN_MILLISECONDS = 24*HOUR_IN_MILLISECONDS;
	static final int EXPIRATION_WARNING_DAYS = 5;

	/**
	 * Literal JSON fragments searched in the decoded token header and payload. The typ, exp and
	 * iss patterns allow no whitespace around the colon.
	 */
	private static final Pattern TYP_PATTERN = Pattern.compile("\"typ\":\"JWT\"");
	private static final Pattern ALG_PATTERN = Pattern.compile("\"alg\":");
	private static final Pattern ID_PATTERN = Pattern.compile("\"id\":");
	private static final Pattern IAT_PATTERN = Pattern.compile("\"iat\":");
	private static final Pattern EXP_PATTERN = Pattern.compile("\"exp\":(\\d+)");
	private static final Pattern ISS_PATTERN = Pattern.compile("\"iss\":\"(.+?)\"");

	private static final String TYP = "JWT";
	/**
	 * The iss claim must equal this exactly, or getDateFromToken rejects the token.
	 */
	private static final String ISS = "epg-plus.com";

	/**
	 * Key for the icon cache this service opens through getIconLoader.
	 */
	private static final String GROUP_ID = "EPG-plus";

    private ChannelGroup mChannelGroup = new ChannelGroupImpl("EPG-plus", "EPG-plus", "EPG-plus", "EPG-plus");
    private Hashtable<String, EPGplusChannel> mChannels = new Hashtable<String, EPGplusChannel>();
    /**
     * Null means no token, which selects STANDARD_URI in getUri.
     */
    private String mToken = null;
    private Base64.Decoder mDekoder = Base64.getDecoder();

    /**
     * Server last-modified time of the datalist as of the last successful save. Zero forces the
     * next update to download it again.
     */
    private long mLastUpdate;
    private boolean mLoadImages;
	private boolean mShowExpireWarning;
	private boolean mExpireWarningShown;
	/**
	 * Kept only in memory, so after a restart the first warning is never held back.
	 */
	private	long mLastExpireWarningShown = 0;
    private File mWorkingDirectory;
    private IconLoader mIconLoader;

    public void setWorkingDirectory(File dataDir) {
        mWorkingDirectory = dataDir;
    }

    public ChannelGroup[] getAvailableGroups() {
        return new ChannelGroup[] { mChannelGroup };
    }

    /** {@inheritDoc} */
    public void updateTvData(TvDataUpdateManager updateManager, Channel[] channelArr, Date startDate, int dateCount, ProgressMonitor monitor)
            throws TvBrowserException {
        
        // Expiry is checked again at each update until the user has acknowledged a warning.
        if (!mExpireWarningShown) {
        	checkTokenExpiration();
        }
        
        try {
            getRemoteLastModifiedInfos(false);
        } catch (ResponseException e) {
            if (e.toString().indexOf("Unauthorized") > 0) {
                String msg = LOCALIZER.msg("AuthorizationErrorMessage", "The server did not accept your authorization. Maybe your token is wrong or expired.");
                displayErrorMessage(msg, e);
            } else {
                displayErrorMessage(e);
            }
        } catch (IOException e) {
        	displayErrorMessage(e);
        } catch (ParserConfigurationException e) {
        	displayErrorMessage(e);
        } catch (SAXException e) {
        	// The local datalist may be broken, so enforce a new download
        	try {
        		getRemoteLastModifiedInfos(true);
        	} catch (Exception e1) {
        		displayErrorMessage(e1);
        	}
        }

        mLog.info("Starting EPG-plus update");
        // Progress counts channels. Each channel is set as current before it is parsed.
        monitor.setMaximum(channelArr.length);
        monitor.setMessage(LOCALIZER.msg("DataUpdateMessage", "Updating EPG-Plus program data"));
        int i = 0;
        for (Channel ch : channelArr) {
            monitor.setValue(i++);
            // Channels are looked up by id in the current table, so the array must hold channels
            // this service created.
            EPGplusChannel channel = mChannels.get(ch.getId());
            EPGplusParser.parse(channel, startDate, dateCount, updateManager, mWorkingDirectory, getUri(), mToken, mLoadImages);
        }
        // Image cache cleanup runs once, after every channel has been parsed.
        ImageGetter.cleanupImageCache(mWorkingDirectory);
        mLog.info("Finished EPG-plus update");
    }

    private void displayErrorMessage(Exception e) {
    	displayErrorMessage(null, e);
    }

    private void displayErrorMessage(String msg, Exception e) {
        /// Update needed next time
        mLastUpdate = 0;
    	mLog.warning("Couldnt get modified info " + e.toString());
    	e.printStackTrace();
    	if (msg == null) {
    		msg = LOCALIZER.msg("ResponseErrorMessage", "An error occured while trying to connect to the server: ");
    	}
    	JOptionPane.showMessageDialog(getParentFrame(),
    			msg + "\n" + e.toString(),
    			LOCALIZER.msg("ErrorMessageTitle", "EPG-plus connection error"), JOptionPane.ERROR_MESSAGE);
    }

    /** {@inheritDoc} */
    public void loadSettings(Properties settings) {
        // getIcon uses mIconLoader, which is open only between here and closeIconLoader below.
        initializeIconLoader();

        // Entries are read with indices 0 to NumberOfChannels minus 1, matching the numbering
        // storeSettings writes. A missing count restores no channels.
        int numberOfChannels = Integer.parseInt(settings.getProperty("NumberOfChannels", "0"));

        for (int i = 0; i < numberOfChannels; i++) {
            EPGplusChannel channel = createChannelFromProperties(i, settings);
            String updates = settings.getProperty("ChLastUpdate-" + i);
            channel.setAllLocalUpdates(updates);
            mChannels.put(channel.getId(), channel);
        }
        closeIconLoader();

        mLastUpdate = Long.parseLong(settings.getProperty("LastUpdate", "0"));
        mLoadImages = Boolean.parseBoolean(settings.getProperty("LoadImages", "true"));
		mShowExpireWarning = Boolean.parseBoolean(settings.getProperty("ShowExpireWarning", "true"));
		mExpireWarningShown = Boolean.parseBoolean(settings.getProperty("ExpireWarningShown", "false"));

		String token = settings.getProperty("TKN");
        if (token != null && token.length() > 0) {
        	 // The token is stored encoded. A missing or empty TKN leaves mToken null, which means
        	 // standard access.
        	 mToken = IOUtilities.xorDecode(token, SEED);
        }
    }

	@Override
    public void handleTvBrowserStartFinished() {
		checkTokenExpiration();
	}

	/**
	 * exactDiff, in milliseconds, decides whether the token has already expired. days counts
	 * calendar dates in the default zone. For example, an expiry tomorrow at 01:00 checked today
	 * at 23:00 gives days 1 ("tomorrow") and a positive exactDiff, so the expiring warning is
	 * shown. A token that expires later today gives days 0 and the text "today". Nothing is shown
	 * when no token is set or the user has turned warnings off.
	 */
	private void checkTokenExpiration() {
		if (mToken != null && mShowExpireWarning) {
			Calendar c = GregorianCalendar.getInstance(TimeZone.getDefault());
			Calendar tokenDate = getDateFromToken(mToken);
			long exactDiff = tokenDate.getTime().getTime() - c.getTime().getTime();
			LocalDate valid = convertToLocalDate(tokenDate.getTime());
			LocalDate now = LocalDate.now();
			int days = (int)ChronoUnit.DAYS.between(now, valid);
			String daysText = LOCALIZER.msg("InDays", "in {0} days", days);
			if (days == 0) daysText = LOCALIZER.msg("Today", "today");
			else if (days == 1) daysText = LOCALIZER.msg("Tomorrow", "tomorrow");
			if (exactDiff < 0) {
				mLog.warning("EPG-plus token expired");
				prepareExpireMessageDialog(
						LOCALIZER.msg("ExpiredMessageText", "Your EPG-plus token expired, donate at https://epg-plus.com/ to get a new one."),
						LOCALIZER.msg("ExpiredMessageTitle", "EPG-plus token expired"));
			} else if (days <= EXPIRATION_WARNING_DAYS) {
				mLog.warning("EPG-plus token expiring soon");
				prepareExpireMessageDialog(
						LOCALIZER.msg("ExpiringMessageText", "Your EPG-plus token expires {0}, donate at https://epg-plus.com/ to get a new one.", daysText),
						LOCALIZER.msg("ExpiringMessageTitle", "EPG-plus token expires soon"));
			}
		}
	}

	public LocalDate convertToLocalDate(java.util.Date dateToConvert) {
	    return dateToConvert.toInstant()
	      .atZone(ZoneId.systemDefault())
	      .toLocalDate();
	}

	private void prepareExpireMessageDialog(String message, String title) {
		long now = Calendar.getInstance().getTimeInMillis();
		// Throttles warnings. If one was shown at time T, a call at T plus 30 minutes returns,
		// while a call at T plus 61 minutes shows again. The initial value 0 lets the first call
		// through.
		if (now < mLastExpireWarningShown + HOUR_IN_MILLISECONDS) {
			return;
		}
		mLastExpireWarningShown = now;
		// A separate thread shows the modal dialog, so the caller, such as an update run, is not
		// blocked waiting for the user.
		Thread warning = new Thread() {
			public void run() {
	    		showExpireMessageDialog(message, title);
			}
		};
		warning.start();
	}

    private void showExpireMessageDialog(String message, String title) {
		JCheckBox dontAskAgain = new JCheckBox(LOCALIZER.msg("DontShowMessageAgain", "Don't show this message again"));
		int clickedOption = JOptionPane.showOptionDialog(getParentFrame(),
				new Object[] {
					UiUtilities.createHtmlHelpTextArea(message),
				    dontAskAgain },
				title,
				JOptionPane.DEFAULT_OPTION, JOptionPane.WARNING_MESSAGE,
				null, null, null);
		// Confirming or closing the dialog stops the per-update checks. Ticking the box stops all
		// further warnings until setToken re-enables them. Both flags are saved in settings.
		if (clickedOption == JOptionPane.OK_OPTION || clickedOption == JOptionPane.CLOSED_OPTION) {
			mExpireWarningShown = true;
		}
		if (dontAskAgain.isSelected()) {
			mShowExpireWarning = false;
		}
    }

    public Properties storeSettings() {
        Properties settings = new Properties();

        // With no token, no TKN entry is written, so loadSettings later leaves mToken null.
        if (mToken != null) {
        	settings.setProperty("TKN", IOUtilities.xorEncode(mToken, SEED));
        }
        settings.setProperty("NumberOfChannels", Integer.toString(mChannels.size()));
        // Indices follow the Hashtable's iteration order. Only the per-index keys matter on
        // reload, not which channel gets which number.
        int i = 0;
        for (String key: mChannels.keySet()) {
        	EPGplusChannel channel = mChannels.get(key);
            ChannelToProperties(channel, i, settings);
            settings.setProperty("ChLastUpdate-" + i, channel.getAllLocalUpdates());
            i++;
        }

        settings.setProperty("LastUpdate", Long.toString(mLastUpdate));
        settings.setProperty("LoadImages", Boolean.toString(mLoadImages));
        settings.setProperty("ShowExpireWarning", Boolean.toString(mShowExpireWarning));
        settings.setProperty("ExpireWarningShown", Boolean.toString(mExpireWarningShown));

        return settings;
    }

    public boolean hasSettingsPanel() {
        return true;
    }

    public SettingsPanel getSettingsPanel() {
        return new EPGplusSettingsPanel(this);
    }

    public Channel[] getAvailableChannels(ChannelGroup group) {
        if (mChannels != null) {
            return mChannels.values().toArray(new Channel[mChannels.size()]);
        }
        return null;
    }

    public boolean hasRightToDownloadIcons() {
        return true;
    }

    /**
     * The fresh table is filled from the server's channel list. If that fails, the loader is
     * closed, the error is wrapped, and mChannels is left unchanged.
     */
    public Channel[] checkForAvailableChannels(ChannelGroup group, ProgressMonitor monitor) throws TvBrowserException {
    	Hashtable<String, EPGplusChannel> newChannels = new Hashtable<String, EPGplusChannel>();
        try {
            initializeIconLoader();
        	getChannellist(group, newChannels);
            closeIconLoader();
        } catch (Exception e) {
        	mLog.warning("Couldnt load available channels " + e.toString());
        	e.printStackTrace();
        	closeIconLoader();
			throw new TvBrowserException(ObtaBex.class, "An error occurred in updateTvData", "Please report this to the developer", e);
        }
        // Local update records move over by channel id, so a channel already known keeps its
        // history. Channels no longer listed by the server are dropped when the table is replaced.
        if (newChannels != null) {
        	// "Copy over" updated information about each channel
			for (Map.Entry<String, EPGplusChannel> ch : newChannels.entrySet()) {
				EPGplusChannel oldCh = mChannels.get(ch.getKey());
				if (oldCh != null) {
					ch.getValue().setAllLocalUpdates(oldCh.getAllLocalUpdates());
				}
			}
        	mChannels = newChannels;
        }
		return mChannels.values().toArray(new Channel[mChannels.size()]);
    }

    public void receiveProtocolMessage(String[] values) {
		// This code does not work with TV-Browser versions lower than 4.22.51
		if (values != null && values.length > 0 &&
				getPluginManager().getTVBrowserVersion().compareTo(new Version(4,22,51, false)) >= 0) {
			try {
				Class<? extends TvBrowserSettings> clazz = getPluginManager().getTvBrowserSettings().getClass();

				// The settings method is looked up by reflection and only called on versions from
				// 4.22.51 on, per the check above.
				Method m = clazz.getDeclaredMethod("getCanReceiveProtocolMessages");
				
				if(m != null && (boolean)m.invoke(getPluginManager().getTvBrowserSettings())) {
					// The first value must look like key=value. For "token=a.b.c", sepPos is 5,
					// the key is "token" and the token is "a.b.c". A leading "=" gives sepPos 0,
					// and the message is ignored.
					int sepPos = values[0].indexOf("=");
					if (sepPos > 0) {
						String key = values[0].substring(0, sepPos);
						if (key.equals("token")) {
							String sentToken = values[0].substring(sepPos + 1);
							// A token is accepted only if getDateFromToken can read an expiry from
							// it. An empty string is shown as [empty] so the error dialog is
							// readable.
							if (getDateFromToken(sentToken) != null) {
								setToken(sentToken);
								JOptionPane.showMessageDialog(getParentFrame(),
										LOCALIZER.msg("TokenSuccess", "The token has been added successfully."),
										LOCALIZER.msg("PluginName", "EPG-plus"),
										JOptionPane.INFORMATION_MESSAGE);
							} else {
								if (sentToken.length() == 0) {
									sentToken = "[empty]"; 
								}
								mLog.warning("Received token is invalid.");
								JOptionPane.showMessageDialog(getParentFrame(),
										LOCALIZER.msg("TokenFailure", "This token could not been added because it is invalid:\n{0}\nPlease contact EPG-plus.com", sentToken),
										LOCALIZER.msg("PluginName", "EPG-plus"),
										JOptionPane.ERROR_MESSAGE);
							}
						}
					}
				}
			} catch (Exception e) {
	        	mLog.warning("Couldnt establish message receiving " + e.toString());
	        	e.printStackTrace();
			}
		}
    }

    /**
     * The presence of a token alone selects the plus URI. Its validity is not checked here.
     */
    protected String getUri() {
        if (mToken == null) {
            return STANDARD_URI;
        } else {
            return PLUS_URI;
        }
    }

    protected void setToken(String token) {
    	// Input is trimmed, so blank text clears the token. Any other new value resets the
    	// datalist time, the expiry warning flags and every channel's local update records, so all
    	// data is downloaded again with the new access. Setting the same token again changes
    	// nothing.
    	token = token.trim();
    	if (token.isEmpty()) {
    		mToken = null;
    	} else {
    		if (mToken == null || !mToken.equals(token)) {
        		mToken = token;
        		// By changing the token the last update of all channels gets invalid
        		mLastUpdate = 0;
        		mShowExpireWarning = true;
        		mExpireWarningShown = false;
                for (EPGplusChannel ch : mChannels.values()) {
                    ch.clearAllLocalUpdates();
                }
    		}
    	}
    }

    protected String getToken() {
        return mToken;
    }

    protected  void setLoadImages(boolean value) {
        // Only switching images on invalidates earlier updates, since data loaded before lacks
        // images. Switching them off just stores the flag.
        if (value  && value != mLoadImages) {
            // By enabling loading images the validity of the last update of all channels gets invalid
            mLastUpdate = 0;
            for (EPGplusChannel ch : mChannels.values()) {
                ch.clearAllLocalUpdates();
            }
        }
        mLoadImages = value;
    }

    protected boolean getLoadImages() {
        return mLoadImages;
    }


    /**
     * The country is taken from ChId as the channel list takes it.
     * A missing ChType makes parseInt throw NumberFormatException. A missing ChIconUrl gives a
     * null icon URL.
     */
    private EPGplusChannel createChannelFromProperties(int index, Properties properties) {
        String chName = properties.getProperty("ChName-" + index);
        String chId =  properties.getProperty("ChId-" + index);
        String chCountry = EPGplusChannellistHandler.getCountry(chId);
        String chLng =  properties.getProperty("ChLng-" + index);
        String chIconURL = properties.getProperty("ChIconUrl-" + index);
        int chType = Integer.parseInt(properties.getProperty("ChType-" + index));
        // Restored channels get the UTC time zone and the shared group. Country comes from the id
        // instead of being stored.
        return new EPGplusChannel(this, chName, chId, TIMEZONE, chCountry, chLng, null, "", mChannelGroup, chIconURL, chType);
    }


    private void ChannelToProperties(EPGplusChannel channel, int index, Properties properties) {
        properties.setProperty("ChName-" + index, channel.getName());
        properties.setProperty("ChId-" + index, channel.getId());
        // Language and icon URL are written only when present, so createChannelFromProperties
        // reads null for them otherwise. ChType stores the channel's categories.
        if (channel.getLanguage() != null) {
        	properties.setProperty("ChLng-" + index, channel.getLanguage());
        }
        if (channel.getIconUrl() != null && channel.getIconUrl().length() > 0) {
            properties.setProperty("ChIconUrl-" + index, channel.getIconUrl());
        }
        properties.setProperty("ChType-" + index, Integer.toString(channel.getCategories()));
    }


    public ChannelGroup[] checkForAvailableChannelGroups(ProgressMonitor monitor) throws TvBrowserException {
    	return new ChannelGroup[] {mChannelGroup};
    }

    public static Version getVersion() {
        return VERSION;
    }

    public boolean supportsDynamicChannelList() {
        return true;
    }

    public boolean supportsDynamicChannelGroups() {
      return false;
    }

    public PluginInfo getInfo() {
        return new PluginInfo(ObtaBex.class, LOCALIZER.msg("PluginName", "EPG-plus"), LOCALIZER.msg("PluginDescription", "Fetches schedules from EPG-plus.com"), "Sam Sample");
    }

    protected Calendar getDateFromToken(String token) {
	    // simple but good enough validation whether the "token" string might be correct
	    if (token.contains(".") && !token.contains(" ")) {
	    	String[] tokenParts = token.split("\\.");
	    	if (tokenParts.length != 3) return null;

	    	String tokenHeader = tokenParts[0];
	    	String tokenPayload = tokenParts[1];

	    	String header = new String(mDekoder.decode(tokenHeader));
	    	String payload= new String(mDekoder.decode(tokenPayload));

	    	Matcher matcher = TYP_PATTERN.matcher(header);
	    	if (!matcher.find()) return null;
	    	matcher = ALG_PATTERN.matcher(header);
	    	if (!matcher.find()) return null;
	    	matcher = ID_PATTERN.matcher(payload);
	    	if (!matcher.find()) return null;
	    	matcher = IAT_PATTERN.matcher(payload);
	    	if (!matcher.find()) return null;

	    	matcher = ISS_PATTERN.matcher(payload);
	    	if (!matcher.find() || !matcher.group(1).equals(ISS)) return null;

	    	matcher = EXP_PATTERN.matcher(payload);
	    	if (matcher.find()) {
	    		// exp is in seconds, so a value of 90 becomes 90000 milliseconds on the UTC
	    		// calendar.
	    		Long exp = Long.parseLong(matcher.group(1));
	    		Calendar cal = GregorianCalendar.getInstance(TIMEZONE);
	    		cal.setTimeInMillis(exp * 1000);
		    	return cal;
	    	} else {
	    		return null;
	    	}
	    } else {
	    	return null;
	    }
    }

    private void closeIconLoader() {
    	try {
    		if (mIconLoader != null)
    			mIconLoader.close();
    	} catch (IOException e) {
    		mLog.severe("Unable to close IconLoader");
    	}
    	// The field is cleared even if close fails, so a later initializeIconLoader always opens a
    	// new loader.
    	mIconLoader = null;
    }

    private void initializeIconLoader() {
        // Any loader still open is closed first. On IOException only a log entry is written and
        // mIconLoader stays null.
        closeIconLoader();

        try {
			mIconLoader = getIconLoader(GROUP_ID, mWorkingDirectory);
		} catch (IOException e) {
    		mLog.severe("Unable to initialize IconLoader");
		}
    }

    protected Icon getIcon(String id, String iconUrl) {
        // Returns null when the id or URL is null, or when loading the icon fails.
        if (id != null && iconUrl != null) {
            try {
                return mIconLoader.getIcon(id, iconUrl);
            } catch (IOException e) {
                mLog.severe("Unable to get icon " + iconUrl);
                e.printStackTrace();
                return null;
            }
        } else {
            return null;
        }
    }


    static SAXParser newSAXParser() throws ParserConfigurationException, SAXException {
        SAXParserFactory saxParserFactory = SAXParserFactory.newInstance();
        // External general and parameter entities are turned off for every parser this service
        // creates, so XML from the server cannot pull in outside resources.
        saxParserFactory.setValidating(false);
        saxParserFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
        saxParserFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        return saxParserFactory.newSAXParser();
    }

    private void getChannellist(ChannelGroup group, Hashtable<String, EPGplusChannel> channels) throws IOException, ResponseException, ParserConfigurationException, SAXException {
        // The channel list comes from the URI for the current token state, and the handler fills
        // the passed table.
        InputStream inputStream = EPGplusIOUtilities.getInputStreamFromUri(getUri() + "channels.xml", getToken());

        SAXParser saxParser = newSAXParser();
        InputSource input = new InputSource(inputStream);
        saxParser.parse(input, new EPGplusChannellistHandler(this, group, channels));
    }


    /**
     * Loads the datalist (from the server if needed) and reads the last modified info of all channels from it
     */
    private void getRemoteLastModifiedInfos(boolean enforceUpdate) throws IOException, ResponseException, ParserConfigurationException, SAXException {
		String remoteFile = getUri() + "datalist.xml";
        File localFile = new File(mWorkingDirectory + "/datalist.xml");
        long remoteLastModified = EPGplusIOUtilities.getLastModified(remoteFile, getToken());
        // The server's last-modified time is always requested first. The file is downloaded when
        // forced, after a reset to zero, when no local copy exists, or when the server is newer.
        // For example, a stored value of 1000 and a remote value of 2000 trigger a download. A
        // failed save keeps the old mLastUpdate, so the next run tries again.
        boolean doUpdate = enforceUpdate || (mLastUpdate == 0) || !localFile.exists() || (remoteLastModified > mLastUpdate);

        if (doUpdate) {
	        mLog.info("Getting new datallist");
	        InputStream inputStream = EPGplusIOUtilities.getInputStreamFromUri(remoteFile, getToken());
	        if (IOUtilities.saveStream(inputStream, localFile)) {
	        	mLastUpdate = remoteLastModified;
	        }
        }
        // The local copy is always parsed, fresh or not. If it was never saved, opening it throws
        // an IOException to the caller.
        InputStream inputStream = new FileInputStream(localFile);
        SAXParser saxParser = newSAXParser();
        InputSource input = new InputSource(inputStream);
        saxParser.parse(input, new EPGplusDatalistHandler(mChannels));
    }
}
