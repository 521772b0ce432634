/*
 * Holds a channel's per-day update times, keyed by the date string from EPGplusTools: when data
 * was last fetched locally and when the source last changed it. shouldUpdate compares the two for
 * a given day. Local times can be saved as text and restored, dropping days before yesterday.
 */
package obtabex;

import devplugin.AbstractTvDataService;
import devplugin.Channel;
import devplugin.ChannelGroup;
import devplugin.Date;

import java.util.Hashtable;
import java.util.Map;
import java.util.TimeZone;

/**
 * A channel that supports the EPGplus feature.
 */

public class EPGplusChannel extends Channel {
	private String mIconUrl;
	private String mLanguage;

  public EPGplusChannel(
    final AbstractTvDataService dataService, String name, String id,
    TimeZone timeZone, String country, String language, String copyrightNotice,
    String webpage, ChannelGroup group, String iconUrl, int categories)
  {
    super(dataService, name, id, timeZone, country,
    	copyrightNotice == null ? "\u00A9 "+name : copyrightNotice,
    	webpage, group, ((ObtaBex) dataService).getIcon(id, iconUrl), categories);
    mIconUrl = iconUrl;
    mLanguage = language;
  }
  
  private Hashtable<String, Long> lastLocalUpdate = new Hashtable<String, Long>();
  private Hashtable<String, Long> lastRemoteUpdate = new Hashtable<String, Long>();
  
  public String getIconUrl() {
	  return mIconUrl;
  }
  
  public String getLanguage() {
	  return mLanguage;
  }
  
  public Long getLastLocalUpdate(Date date) {
	  return lastLocalUpdate.get(EPGplusTools.dateToString(date));
  }

  public void setLastLocalUpdate(Date date, Long update) {
	  lastLocalUpdate.put(EPGplusTools.dateToString(date), update);
  }
  
  /**
   * Writes "key,value;" pairs in hash-table order and gives "" when the table is empty.
   */
  public String getAllLocalUpdates() {
	  String retval = "";
	  for (Map.Entry<String, Long> entry : lastLocalUpdate.entrySet()) {
		  retval += entry.getKey() + "," + entry.getValue() + ";";
	  }	  
	  return retval;
  }
  
  /**
   * Entries that do not split into exactly two parts are skipped, and a non-numeric time throws
   * NumberFormatException. Entries already in the table stay, and restored ones replace those for
   * the same day.
   */
  public void setAllLocalUpdates(String values) {
	  Date yesterday = new Date().addDays(-1);
	  for (String value : values.split(";")) {
		  String[] valueArr = value.split(",");
		  if (valueArr.length == 2) {
			  String date = valueArr[0];
			  long update = Long.parseLong(valueArr[1]);
			  if (EPGplusTools.stringToDate(date).compareTo(yesterday) >= 0)  {
				  lastLocalUpdate.put(date, update);
			  }
		  }
	  }
  }
  
  public void clearAllLocalUpdates() {
	  lastLocalUpdate = new Hashtable<String, Long>();
  }
  
  public Long getLastRemoteUpdate(Date date) {
	  return lastRemoteUpdate.get(EPGplusTools.dateToString(date));
  }
  
  public void setLastRemoteUpdate(Date date, Long update) {
	  lastRemoteUpdate.put(EPGplusTools.dateToString(date), update);
  }
  
  public boolean dataAvailable(Date date) {
	  return getLastRemoteUpdate(date) != null;
  }
  
  /**
   * If the remote time is 200, a local time of 100 or no local time gives true. A local time of
   * 200 gives false, and so does a missing remote time.
   */
  public boolean shouldUpdate(Date date) {
	  if (! dataAvailable(date)) {
		  return false;
	  }
	  if (getLastLocalUpdate(date) == null) {
		  return true;
	  }
	  return getLastLocalUpdate(date) < getLastRemoteUpdate(date);
  }
  
}
