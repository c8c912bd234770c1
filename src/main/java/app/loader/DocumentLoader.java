/*
 * Loads document data for a MIDlet, keeping a record-store cache and a table of named string
 * variables, and passes input, paint and message calls on to other loaders held in static fields.
 * loadBytes is the core path. On its first call it decides once whether the "data" and "urls"
 * record stores are still valid. It then looks the full url up in them and, if the url is absent,
 * fetches it over HTTP and, when a rebuild is pending, stores it. Variables live in a static table
 * built by the first construction and by initialize: getVariable computes time, page and memory
 * values on demand, setVariable writes names listed in variableKeys to the "variables" store, and
 * expandVariables substitutes $(name) references through getVariable. The first construction must
 * come before initialize, which needs loadMonitor already set and sets midlet, which getVariable
 * and readAll then rely on.
 */
package app.loader;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

import x.Reader;

public class DocumentLoader
{
    /**
     * Default hint texts; resetDefaults copies these back into the matching current* fields below.
     */
    public static String       statusOpeningDocument   = "Opening Maxdox Document";
    public static String       statusLoadingNetwork    = "Loading data from network";
    public static String       statusOpeningConnection = "Opening network connection";
    public static String       statusCaching           = "Caching";
    public static String       statusLoadingCache      = "Loading data from cache";

    // Properties
    public static String       baseUrl;
    /**
     * Set to false by loadBytes when opening a connection raises SecurityException; after that,
     * loadBytes returns only cached data, or null for urls that are not cached.
     */
    public static boolean      networkAllowed = true;
    public static String       currentOpeningText = statusOpeningDocument;
    public static String       currentLoadingText = statusLoadingNetwork;
    public static String       currentConnectingText = statusOpeningConnection;
    public static String       currentCachingText = statusCaching;
    public static String       currentCacheLoadText = statusLoadingCache;
    public static int          mode = 0;
    public static int          backgroundColor = 0xffffff;
    public static String       startUrl = null;
    public static String       defaultBaseUrl = null;
    /**
     * Milliseconds added to the "data" store's last-modified time in refreshMode 0; the cache is
     * cleared once that sum is at or before the current time, so with the default 0 any existing
     * store counts as expired on the first loadBytes call.
     */
    public static long         expiryOffset = 0;
    /**
     * 0 expires the cache by expiryOffset, 1 by the calendar period named in refreshPeriod; any
     * other value never clears an existing cache.
     */
    public static int          refreshMode = 0;
    /**
     * Compared exactly against "DAILY", "HOURLY", "MONTHLY" and "WEEKLY" in refreshMode 1; any
     * other text never clears the cache.
     */
    public static String       refreshPeriod = "";
    /**
     * detectFeatures appends a short token for each capability it finds.
     */
    public static String       debugLog = "";
    // The overlay page shows until a command dismisses it.
    public static boolean      overlayEnabled = true;
    /**
     * getVariable reads the page number and selected page through this, and initialize reads the
     * screen size, so it must be set before either runs.
     */
    public static ReaderCanvas loadMonitor = null;
    public static Canvas       canvas = null;
    public static String       lastError = null;
    public static Display      display = null;
    public static MIDlet       midlet  = null;
    public static Reader       reader  = null;
    public static int          deviceType = 0;
    public static int          mediaLevel = 0;
    /**
     * Created from images on the first loadNextImage call and kept across calls; loadNextImage
     * does not create it again once it is exhausted.
     */
    public static Enumeration  cacheKeys = null;
    public static InputHandler inputHandler = null;

    /**
     * Static links shared by all instances: in this class parentLoader receives pauseLoader,
     * notifyRecord and onPointer, fallbackLoader receives stopLoader, hasFeature and messages not
     * handled here, and delegate receives paint.
     */
    public static DocumentLoader parentLoader = null;
    public static DocumentLoader auxLoader = null;
    public static DocumentLoader fallbackLoader = null;
    public static DocumentLoader spareLoader = null;
    public static DocumentLoader delegate = null;

    public Hashtable styles = null;

    /**
     * Keyed by Page.name through putPage and getPage.
     */
    public Hashtable pages = null;

    /**
     * Keyed by image address; a value is the placeholder String "x" until loadNextImage replaces
     * it with an Image, or removes the key when loading fails.
     */
    public static Hashtable images = new Hashtable();
    /**
     * Set when any image load in loadNextImage fails; nothing in this file clears it.
     */
    public boolean          imageError = false;
    public boolean          videoShowing = false;
    private static DocumentLoader instance = null;
    private static boolean fullScreen = false;
    /**
     * Opened and closed again within each setVariable call for a persistent name.
     */
    private static RecordStore dataStore = null;
    private static String variablesStoreName = "variables";

    // Variables
    public static Hashtable variableKeys = null;
    private static Hashtable variables = null;

    /**
     * isRealDevice reports an emulator when the platform property contains one of these strings.
     */
    private static String emulatorPlatforms[] =
    {
      "3100",
      "3200",
      "3300",
      "3510",
      "3530",
      "3595",
      "5100",
      "6100",
      "6108",
      "6200",
      "6220",
      "6610",
      "6650",
      "6800",
      "7210",
      "7250"
    };

    // system variables
    private static String screenWidthVar   = "env.screenwidth";
    /**
     * Names beginning "env." are served by getVariable; width and height are filled in by
     * initialize, and the capability flags by the constructor and detectFeatures.
     */
    private static String screenHeightVar  = "env.screenheight";
    private static String languageVar      = "env.language";
    private static String platformVar      = "env.platform";
    private static String maxMemVar        = "env.maxmem";
    private static String freeMemVar       = "env.memfree";
    private static String hasSmsVar        = "env.hasSMS";
    private static String hasMidiVar       = "env.hasMIDI";
    private static String hasMp3Var        = "env.hasMP3";
    private static String hasWavVar        = "env.hasWAV";
    private static String hasMmfVar        = "env.hasMMF";
    private static String hasBluetoothVar  = "env.hasBluetooth";
    private static String pageNumberVar    = "env.pagenumber";
    private static String screenPageNameVar = "env.screenpagename";

    /**
     * Time names are computed from the clock on every getVariable call and are never stored in
     * variables.
     */
    private static String timeVar          = "env.time";
    private static String timeHourVar      = "env.timehour";
    private static String timeDateVar      = "env.timedate";
    private static String timeMinVar       = "env.timemin";
    private static String timeMonthVar     = "env.timemonth";
    private static String timeSecVar       = "env.timesec";
    private static String timeDayVar       = "env.timeday";

    // caching
    private static boolean storeChecked       = false;
    /**
     * storeChecked limits the cache validity check to one completed run; clearCache skips the
     * cache lookup; storeRebuild lets freshly fetched data be written; cacheDisabled makes
     * loadBytes return null before any cache or network step.
     */
    private static boolean clearCache         = false;
    private static boolean storeRebuild       = false;
    private static boolean cacheDisabled      = false;

    /**
     * Raw bytes behind the last loadString call.
     */
    private static byte [] lastBytes = null;

    /**
     * The first construction builds the shared static tables; the subclasses that detectFeatures
     * creates keep them. Capability flags start at "0" so lookups never fall through to
     * application properties; detectFeatures switches them to "1".
     */
    public DocumentLoader()
    {
      styles = new Hashtable();
      pages = new Hashtable();
      // Later constructions get only their own styles and pages; the shared tables and flags set
      // by detectFeatures are left untouched.
      if (variables != null)
      {
        return;
      }
      variables = new Hashtable ();
      variableKeys = new Hashtable();
      variables.put (hasSmsVar, "0");
      variables.put (hasMidiVar, "0");
      variables.put (hasMp3Var, "0");
      variables.put (hasWavVar, "0");
      variables.put (hasBluetoothVar, "0");
      variables.put (hasMmfVar, "0");
      variables.put (languageVar, getLocale ());

      try
      {
        // String concatenation turns a null property into the text "null".
        variables.put (platformVar, ""+System.getProperty ("microedition.platform"));
      }
      catch (Exception ex)
      {
        variables.put (platformVar, "applet");
      }

      // Recorded in kilobytes: a total of 2097152 bytes is stored as "2048".
      variables.put (maxMemVar, ""+Runtime.getRuntime ().totalMemory ()/1024);
    }

    /**
     * Restores only the colour, mode and hint texts; baseUrl, refresh settings and variables are
     * not changed.
     */
    public static final void resetDefaults ()
    {
      backgroundColor = 0xffffff;
      mode = 0;
      currentOpeningText = statusOpeningDocument;
      currentLoadingText = statusLoadingNetwork;
      currentConnectingText = statusOpeningConnection;
      currentCachingText = statusCaching;
      currentCacheLoadText = statusLoadingCache;
    }

    public Page getPage (String pageName)
    {
      // Returns null for a name never put.
      return (Page) pages.get (pageName);
    }

    public void putPage (Page page)
    {
      // A page with the same name replaces the earlier one.
      pages.put (page.name, page);
    }

    // loads data from the record store cache or from the network and caches it
    public static byte[] loadBytes (String url) throws IOException
    {
      // Returns the url's bytes from the cache or the network. It returns null when caching is
      // disabled, when the url is not cached and network use is not allowed or is refused, and it
      // throws IOException for other network failures.
      if (cacheDisabled)
      {
        return null;
      }

      InputStream    is     = null;
      HttpConnection con    = null;
      byte[]         data   = null;
      int            length = 0;
      long           timeStamp = 0;

      // Runs until one check completes. When openRecordStore("data", false) throws because the
      // store is missing, the exception is swallowed, storeChecked stays false and storeRebuild
      // stays false, so nothing fetched is cached and the check repeats on the next call.
      if (storeChecked == false)
      {
        // check if there are any store elements at all
        if (RecordStore.listRecordStores () == null)
        {
          storeRebuild = clearCache = true;
          storeChecked = true;
        }
        else
        {
          // check for expired states
          try
          {
            RecordStore rs = RecordStore.openRecordStore ("data", false);
            if (rs == null)
            {
              clearCache = storeRebuild = true;
              storeChecked = true; 
            }
            else
            {
              timeStamp = rs.getLastModified ();
              // The store is closed before the expiry test because a record store cannot be
              // deleted while it is open.
              rs.closeRecordStore ();
              storeChecked = true;
              // Example: written at 10:00 with expiryOffset 3600000 and read at 11:00 gives 0, so
              // the cache is cleared. Both stores are deleted together so url entries never point
              // at missing data records.
              if ((refreshMode == 0) && 
                 ((timeStamp + expiryOffset - System.currentTimeMillis ()) <= 0))
              {
                clearCache = true;
                RecordStore.deleteRecordStore ("data");
                RecordStore.deleteRecordStore ("urls");
                storeRebuild = true;
              }
              else if (refreshMode == 1)
              {
                // Mode 1 compares calendar fields of the last write and now; DAILY clears when the
                // date differs, for example stored on the 3rd and read on the 4th, or on the 3rd of
                // the next month.
                Calendar cal = Calendar.getInstance ();
                Calendar cal2 = Calendar.getInstance ();
                cal.setTime (new Date (timeStamp));
                cal2.setTime (new Date (System.currentTimeMillis ()));
                if (refreshPeriod.equals ("DAILY"))
                {
                  if (cal2.get (Calendar.DAY_OF_MONTH) != cal.get (Calendar.DAY_OF_MONTH) ||
                      cal2.get (Calendar.MONTH) != cal.get (Calendar.MONTH) ||
                      cal2.get (Calendar.YEAR) != cal.get (Calendar.YEAR))
                  {
                    clearCache = true;
                    RecordStore.deleteRecordStore ("data");
                    RecordStore.deleteRecordStore ("urls");
                    storeRebuild = true;
                  }
                }
                else if (refreshPeriod.equals ("HOURLY"))
                {
                  // Only the day of month and the hour are compared, so a store written at 14:xx
                  // on the 3rd still counts as current at 14:yy on the 3rd of a later month.
                  if (cal2.get (Calendar.DAY_OF_MONTH) != cal.get (Calendar.DAY_OF_MONTH) ||
                      cal2.get (Calendar.HOUR_OF_DAY) != cal.get (Calendar.HOUR_OF_DAY))
                  {
                    clearCache = true;
                    RecordStore.deleteRecordStore ("data");
                    RecordStore.deleteRecordStore ("urls");
                    storeRebuild = true;
                  }
                }
                else if (refreshPeriod.equals ("MONTHLY"))
                {
                  // Only the month field is compared, so a store from the same month of an earlier
                  // year is kept.
                  if (cal2.get (Calendar.MONTH) != cal.get (Calendar.MONTH))
                  {
                    clearCache = true;
                    RecordStore.deleteRecordStore ("data");
                    RecordStore.deleteRecordStore ("urls");
                    storeRebuild = true;
                  }
                }
                else if (refreshPeriod.equals ("WEEKLY"))
                {
                  // Both dates are set to day-of-week 1 (Calendar.SUNDAY) before month and day are
                  // compared, so two dates that move to the same day count as the same week.
                  cal2.set (Calendar.DAY_OF_WEEK, 1);
                  cal.set (Calendar.DAY_OF_WEEK, 1);
                  if (cal2.get (Calendar.MONTH) != cal.get (Calendar.MONTH) ||
                      cal2.get (Calendar.DAY_OF_MONTH) != cal.get (Calendar.DAY_OF_MONTH))
                  {
                    clearCache = true;
                    RecordStore.deleteRecordStore ("data");
                    RecordStore.deleteRecordStore ("urls");
                    storeRebuild = true;
                  }
                }
              }
            }
          }
          catch (Exception e)
          {
          }
        }
      }

      if (!url.toLowerCase ().startsWith ("http:"))
      {
        // Anything not starting with "http:", in any case, is treated as relative to
        // baseUrl. The cache is looked up and written under the full url.
        url = baseUrl+url;
      }

      if (clearCache == false)
      {
        // The cache-load hint shows while the stores are searched; dismissHints below clears it
        // whether or not the url was found.
        ReaderCanvas.presentCacheLoadHint ();
        // check if page is stored in recordset
        try
        {
          int recordId = -1;
          RecordStore rs = RecordStore.openRecordStore ("data", true);
          RecordStore rs2 = RecordStore.openRecordStore ("urls", true);
          // Record IDs are taken as next-1 down to next-numRecords, newest first; with IDs 1 to 3,
          // next is 4 and IDs 3, 2 and 1 are read. A missing ID in that range throws, the catch
          // leaves data null, and the url is fetched from the network.
          int next = rs2.getNextRecordID ();
          for (int i = 1; i <= rs2.getNumRecords (); i++)
          {
            String s = new String (rs2.getRecord (next-i));
            // Each entry is "url;recordId". Every match overwrites recordId, so when a url appears
            // twice, the entry with the lowest ID is the one used.
            if (s.substring (0, s.indexOf (';')).compareTo (url) == 0)
            {
              recordId = Integer.parseInt (s.substring (s.indexOf (';')+1));
            }
          }

          if (recordId != -1)
          {
            data = rs.getRecord (recordId);
          }

          rs.closeRecordStore ();
          rs2.closeRecordStore ();
        }
        catch (Exception e)
        {
        } 
      } 
      ReaderCanvas.dismissHints ();

      // from net if not in store
      if (data == null)
      {
        // With network use not allowed and no cached copy, data stays null and null is returned.
        if (networkAllowed)
        {
          try
          {
            // load from network
            ReaderCanvas.presentConnectingHint ();

            con = (HttpConnection) Connector.open (url);
            con.setRequestMethod ("GET");
            is = con.openInputStream ();
            // HttpConnection.getLength gives -1 when no length is declared, which selects the
            // read-to-end branch below.
            length = (int) con.getLength ();

            int idx = 0;

            // With a declared length exactly that many bytes are read; a stream that ends early
            // throws EOFException from readByte, which propagates to the caller after finally
            // closes the stream and connection.
            if (length > 0)
            {
              data = new byte [length];
              // The first byte is read on its own so the loading hint appears only once data has
              // started to arrive.
              data[idx++] = readByte (is);

              ReaderCanvas.presentLoadingHint ();
              while (idx < length)
              {
                data[idx++] = readByte (is);
              }
            }
            else
            {
              // No length known: bytes are collected as chars 0-255 until DataInputStream reports
              // end of stream, and the EOFException handler turns them into the result.
              DataInputStream dis = new DataInputStream (is);

              StringBuffer sb = new StringBuffer ();
              for (;;idx++)
              {
                try
                {
                  int tmp = dis.readUnsignedByte ();
                  if (idx == 0)
                  {
                    ReaderCanvas.presentLoadingHint ();
                  }
                  sb.append ((char) tmp);
                }
                catch (EOFException e)
                {
                  // DataInputStream hit the end before any byte arrived; the underlying stream is
                  // read once more and, if it yields a byte, read to its end.
                  if (sb.length () <= 0)
                  {
                    // check if we got some from start anyway
                    int tmp = is.read ();
                    if (tmp != -1)
                    {
                      ReaderCanvas.presentLoadingHint ();
                      sb.append ((char) tmp);
                      while ((tmp = is.read ()) != -1)
                      { 
                        sb.append ((char) tmp);
                      }
                    }
                  }

                  // ISO8859_1 turns each char back into the one byte it was read as.
                  data = sb.toString ().getBytes ("ISO8859_1");
                  length = sb.length ();
                  sb = null;
                  dis.close ();
                  dis = null;
                  break;
                }
              }
            }

            is.close ();
            is = null;

            con.close ();
            con = null;

            // cache for next time
            if (storeRebuild)
            {
              int recordId = -1;
              ReaderCanvas.presentCachingHint ();
              try
              {
                RecordStore rs = RecordStore.openRecordStore ("data", true);
                RecordStore rs2 = RecordStore.openRecordStore ("urls", true);
                if ((rs != null) && (rs2 != null))
                {
                  recordId = rs.addRecord (data, 0, data.length);
                  // Written in the same "url;recordId" form, with the same default encoding, that
                  // the lookup above parses.
                  String s = url + ";" + recordId; 
                  rs2.addRecord (s.getBytes (), 0, s.getBytes ().length);
                  rs.closeRecordStore ();
                  rs2.closeRecordStore ();
                }
              }
              catch (Exception e)
              {
              }
            }
            ReaderCanvas.dismissHints ();

          }
          catch (SecurityException e)
          {
            // network access refused, don't try again
            networkAllowed = false;
            return null;
          }
          finally
          {
            // A read that throws leaves the stream and the connection open; they close here.
            if (is != null)
            {
              is.close ();
            }
            if (con != null)
            {
              con.close ();
            }
          }
        }
      }

      return data;
    }

    /**
     * One byte of a response of declared length; a stream that ends before it throws.
     */
    private static byte readByte (InputStream is) throws IOException
    {
      int c = is.read ();
      if (c == -1)
      {
        throw new EOFException ();
      }
      return (byte) c;
    }

    /**
     * Reads the stream to its end and closes it. midlet must be set, since the Is-Emulator
     * property picks the conversion: ISO8859_1 returns each byte unchanged, while the platform
     * default encoding may change bytes above 127.
     */
    public static byte[] readAll (InputStream is) throws IOException, SecurityException
    {
      int c = 0;
      byte [] b = null;

      StringBuffer sb = new StringBuffer ();

      while ((c = is.read ()) != -1)
      {
         sb.append((char) c);
      }

      String si = midlet.getAppProperty ("Is-Emulator");
      if ((si != null) && (si.equals ("true")))
      {
        b = sb.toString ().getBytes ("ISO8859_1");
      }
      else
      {
        b = sb.toString ().getBytes ();
      }

      sb = null;
      is.close ();
      is = null;

      return b;
    }

    public static String loadString (String url, String enc)
      throws IOException, SecurityException
    {
      String s = null;

      // Any exception from loadBytes propagates to the caller.
      lastBytes = loadBytes (url);

      try
      {
        if (enc != null)
        {
          s = new String (lastBytes, enc);
        } 
      }
      catch (UnsupportedEncodingException e)
      {
        DocumentLoader.lastError = e.toString ();
        enc = null;
      }

      if (enc == null)
      {
        s = new String (lastBytes);
      }

      return s;
    }

    public static final DocumentLoader getInstance ()
    {
      // The first call constructs an instance, which builds the shared tables if no earlier
      // construction has.
      if (instance == null)
      {
        instance = new DocumentLoader ();
      }
      return instance;
    }

    public static boolean isFullScreen ()
    {
      return fullScreen;
    }

    public final boolean isBackLightOn ()
    {
        // A missing property means on; otherwise the trimmed value must start with T or t, so "
        // true" gives true and "false" or "1" gives false.
        String result = DocumentLoader.midlet.getAppProperty ("Back-Light");
        if (result == null)
        {
          return true;
        }
        else
        {
          if ((result != null) && (result.trim ().toUpperCase ().startsWith ("T")))
          {
            return true;
          }
        }
      return false;
    }

    public static final String getBinaryUrl ()
    {
        // Null when the application property is absent.
        return midlet.getAppProperty ("Maxdox-Binary-URL");
    }

    public final Image getImage (String id)
    {
      if (id == null)
      {
        return null;
      }
      if (images.containsKey (id) == false)
      {
        return null;
      }
      // Ids not yet loaded still map to the placeholder String, so they give null like unknown
      // ids.
      if (images.get (id) instanceof Image)
      {
        return (Image) images.get (id);
      }
      return null;
    }

    // the locale property may be missing
    public final String getLocale ()
    {
      String result = null;
      try
      {
        result = System.getProperty ("microedition.locale");
      }
      catch (Exception ex)
      {
      }

      if (result == null)
      {
        return "default";
      }
      // "en-US" becomes "en", and "EN" becomes "en"; a missing property gives "default".
      if (result.indexOf ("-") != -1)
      {
        result = result.substring (0, result.indexOf ("-"));
      }
      result = result.toLowerCase ();
      return result;
    }

    public final void setDelegate (DocumentLoader loader)
    {
      // delegate is static, so this changes the paint target for every instance.
      delegate = loader;
    }

    public final String getVariable (String var)
    {
      // Lookup order: computed time values, page values through loadMonitor, free memory, the
      // variables table, then application properties; null if none match. An "env.time" name not
      // listed below falls through to the later lookups.
      if (var.startsWith ("env.time"))
      {
        Calendar cal = Calendar.getInstance ();
        if (var.equals (timeDateVar))
        {
          return ""+cal.get (Calendar.DAY_OF_MONTH);
        }
        else if (var.equals (timeMonthVar))
        {
          // Calendar.MONTH is zero-based, hence the +1.
          return ""+(cal.get (Calendar.MONTH) + 1);
        }
        else if (var.equals (timeHourVar))
        {
          return ""+cal.get (Calendar.HOUR_OF_DAY);
        }
        else if (var.equals (timeMinVar))
        {
          return ""+cal.get (Calendar.MINUTE); 
        }
        else if (var.equals (timeSecVar))
        {
          return ""+cal.get (Calendar.SECOND);
        }
        else if (var.equals (timeVar))
        {
          // Day.month.year hour:minute with only the minute padded; day 5, month index 2, hour 9
          // and minute 7 give "5.3.<year> 9:07".
          String result = ""+cal.get (Calendar.DAY_OF_MONTH);
          result += "." + (cal.get (Calendar.MONTH) + 1);
          result += "." + cal.get (Calendar.YEAR) + " ";
          result += cal.get (Calendar.HOUR_OF_DAY) +":";
          if (cal.get (Calendar.MINUTE) < 10)
          {
            result += "0";
          }
          result += cal.get (Calendar.MINUTE);
          return result;
        }
        else if (var.equals (timeDayVar))
        {
          switch (cal.get (Calendar.DAY_OF_WEEK))
          {
              case Calendar.MONDAY:
                 return "Monday";
              case Calendar.TUESDAY:
                 return "Tuesday";
              case Calendar.WEDNESDAY:
                 return "Wednesday";
              case Calendar.THURSDAY:
                 return "Thursday";
              case Calendar.FRIDAY:
                 return "Friday";
              case Calendar.SATURDAY:
                 return "Saturday";
              case Calendar.SUNDAY:
                 return "Sunday";
              default:
                 return "";
          }
        }
      }

      if (var.equals (pageNumberVar))
      {
        return "" + loadMonitor.getBook ().getPageNumber ();
      }
      else if (var.equals (screenPageNameVar))
      {
        if (loadMonitor.getBook ().getSelectedPage () != null)
        {
          return loadMonitor.getBook ().getSelectedPage ().name;
        }
        else
        {
          return "";
        }
      }
      else if (var.equals (freeMemVar))
      {
        // Reported in kilobytes, like env.maxmem.
        return ""+Runtime.getRuntime ().freeMemory ()/1024;
      }
      else if (variables.containsKey (var))
      {
        return (String) variables.get (var);
      }
      else if (midlet.getAppProperty (var) != null)
      {
        return midlet.getAppProperty (var);
      }

      return null;
    }

    public final void setVariable (String var, String value)
    {
       // persistent variable: keep it in the record store
       if (variableKeys.containsKey (var))
       {
         // Each store call has its own try, so a failure at one step does not stop the later ones;
         // a failed open leaves dataStore as it was.
         try
         {
           dataStore = RecordStore.openRecordStore (variablesStoreName, true);
         }
         catch (Exception ex)
         {
         }

         int dataRecord = 0;
         if (((String)variableKeys.get (var)).equals ("null") == false)
         {
           dataRecord = Integer.parseInt ((String)variableKeys.get (var)); 
           try
           {
             // The old record is removed first so each persistent name keeps a single "name;value"
             // record.
             dataStore.deleteRecord (dataRecord); // delete existing record first 
           }
           catch (Exception ex)
           {
           }
         }
         value = expandVariables (value);

         try
         {
             // The ID is read before addRecord and saved in variableKeys so the next call can
             // delete this record.
             dataRecord = dataStore.getNextRecordID ();
             variableKeys.put (var, ""+dataRecord);
             String str = var + ";" + value;
             dataStore.addRecord (str.getBytes (), 0, str.getBytes ().length);
         }
         catch (Exception ex)
         {
             // Marks that no record exists, so the next call does not try to delete one.
             variableKeys.put (var, "null");
         }

         try
         {
           dataStore.closeRecordStore ();
         }
         catch (Exception ex)
         {
         }

         variables.put (var, value);
       }

       String s = expandVariables (value);
       variables.put (var, s);
    }

    public final void addToVariable (String var, String value)
    {
      String old_value = getVariable (var);
      
      // A missing or empty variable counts as 0.
      if (old_value  == null)
       old_value = "0";
      if ("".equals (old_value))
       old_value = "0";
     
      value = expandVariables (value);
      
      int sum = 0;
      
      try
      {
        // If either side does not parse as an int, sum stays 0: "abc" plus "5" stores "0", while
        // "3" plus "$(step)" with step set to "2" stores "5". Large sums wrap around as int
        // arithmetic does.
        int inc_int = Integer.parseInt (value);
        sum = Integer.parseInt (old_value) + inc_int;
       }
       catch (Exception ignore)
       {
       }
       
       String new_value = "" + sum;
       // Written through setVariable, so persistent names are saved to the record store as well.
       setVariable (var, new_value);
    }


    public final void preloadImage (String address)
    {
      if (address == null)
      {
        return;
      }

      // only put non existing keys
      if (images.get (address) == null)
      {
        images.put (address, "x");
      }
    }

    public final void detectFeatures ()
    {
      int level = 0;

      // Each probe loads a platform API class and then instantiates a helper class from package x;
      // a flag is set only when both steps succeed.
      debugLog += "sup: " + isRealDevice ();

      // look for MMA and WMA
      if (isRealDevice ())
      {
        try
        {
          Class.forName ("javax.microedition.media.Manager");
          (Class.forName ("x.MediaApi")).newInstance ();
          debugLog += "mma ";

          // A null fallbackLoader throws here, and the catch leaves the audio flags at "0".
          if (fallbackLoader.hasFeature ("audio/x-wav"))
          {
            variables.put (hasWavVar, "1");
          }
          if (fallbackLoader.hasFeature ("audio/mpeg"))
          {
            variables.put (hasMp3Var, "1");
          }
          if (fallbackLoader.hasFeature ("audio/midi"))
          {
            variables.put (hasMidiVar, "1");
          }
        }
        catch (Exception e)
        {
          System.out.println ("load failed: " + e);
        }
        try
        {
          Class.forName ("javax.wireless.messaging.MessageConnection");
          (Class.forName ("x.SMSMessaging")).newInstance ();
          debugLog += "wma ";
          variables.put (hasSmsVar, "1");
        }
        catch (Exception e)
        {
        }

        // MIDP 2 detection
        if (level == 0)
        {
          try
          {
            Class.forName ("javax.microedition.lcdui.game.GameCanvas");
            debugLog += "M2P ";

            (Class.forName ("x.MIDP")).newInstance ();
            mediaLevel = 3;
            debugLog += "M2C ";
          }
          catch (Exception e)
          {
          }
        }
      }

      if (level == 0)
      {
        try
        {
          Class.forName ("com.nokia.mid.ui.FullCanvas");
          level = 1;
          debugLog += "nfs ";
        }
        catch (Exception e)
        {
        }
      }

      // The Samsung probe runs only when the Nokia probe failed; on success it sets the MMF and
      // SMS flags and level 4.
      if ((level == 0) || (level == 3))
      {
        try
        {
          Class.forName ("com.samsung.util.AudioClip");
          (Class.forName ("x.Sam")).newInstance ();
          level = 4;
          debugLog += "sac ";
          variables.put (hasMmfVar, "1");
          variables.put (hasSmsVar, "1");
        }
        catch (Exception e)
        {
        }
      }
      

      // look for bluetooth
      try
      {
        Class.forName ("javax.bluetooth.DiscoveryAgent");
        (Class.forName ("x.BluetoothClient")).newInstance ();
        debugLog += "blt ";
        variables.put (hasBluetoothVar, "1");
      }
      catch (Exception e)
      {
      }

      // deviceType ends as 0, 1 or 4 here; updateFullScreen checks it.
      deviceType = level;
    }

    /**
     * Handles one images key per call and returns true while keys remain, including keys that
     * already hold an Image, so callers can repeat it until it returns false.
     */
    public final boolean loadNextImage ()
    {
      boolean loaded = false;

      // init keys first time
      if (cacheKeys == null)
      {
        cacheKeys = images.keys ();
      }

      if (cacheKeys.hasMoreElements ())
      {
        // get next image key
        String key = (String) cacheKeys.nextElement ();
        if (images.get (key) instanceof Image)
        {
          return true;
        }
        
        // try to get this image
        Image img = null;

        // Keys not starting with "/" go through loadBytes, so they use the cache, the network and
        // baseUrl; a null result throws on b.length and counts as a failed load.
        if (key.toLowerCase ().startsWith ("/") == false)  // loaded through loadBytes
        {
          try
          {
            byte [] b = loadBytes (key);
            img = Image.createImage (b, 0, b.length);
          }
          catch (Exception e)
          {
            img = null;
            imageError = true;
          }
        }
        else  // resource path
        { 
          try
          {
            // Keys starting with "/" are loaded as application resources.
            img = Image.createImage (key);
          }
          catch (IOException e)
          {
            img = null;
            imageError = true;
          }
          catch (IllegalArgumentException e)
          {
            img = null;
            imageError = true;
          }
        }

        // handle image status
        if (img != null)
        {
          images.put (key, img);
        }
        else
        {
          // A failed key is dropped, so getImage returns null for it afterwards.
          images.remove (key);
        }

        loaded = true;
     }

     return loaded;
    }

    /**
     *  Replaces references to the form $(XYZ) to variables.
     */
    public final String expandVariables (String value)
    {
      int start = 0;
      String varName = null;
      String varValue = null;
      
      while (start >= 0)
      {
        // Example: "$(a)-$(b)" with a set to "1" and b unknown gives "1-$(b)". The first match is
        // replaced and scanning resumes one past its start; the "$(b)" then found at index 2 stays
        // unchanged, and no further "$(" ends the loop.
        start = value.indexOf ("$(", start);
        // A "$(" with no ")" after it stays as text and ends the scan.
        if (start >= 0 && value.indexOf (')', start) < 0)
        {
          start = -1;
        }

        // found an expression
        if (start >= 0)
        {
          varName = value.substring (start + 2, value.indexOf (')',start));
          varValue = getVariable (varName);

          if (varValue != null)
          {
            value = value.substring(0, start) + varValue
              + value.substring(value.indexOf (')', start) + 1);
          }
          // Advancing past start prevents an unresolved reference from being found again at the
          // same position.
          start++;
        }
      }

      return value;
    }

    public final boolean isRealDevice()
    {
      String platform = null;

      // A property that throws or is null counts as a real device.
      try
      {
        platform = System.getProperty ("microedition.platform");
      }
      catch (Exception ex)
      {
        return true;
      }

      int len = emulatorPlatforms.length;
      
      if (platform == null)
      {
        return true; 
      }

      for (int i = 0; i < len; i++)
      {
        // The match must begin after the first character: "XX3100/1.0" gives false, while "3100"
        // on its own gives true.
        if (platform.indexOf (emulatorPlatforms[i]) > 0) 
        {
          return false;
        }
      }
      return true;
    }

    /**
     * Does nothing without a delegate; otherwise the delegate paints and then the full-screen
     * state is updated.
     */
    public void paint (Canvas canvas, boolean fullscreen)
    {
      if (delegate != null)
      {
        delegate.paint (canvas, fullscreen);
        updateFullScreen (canvas, fullscreen);
      }
    }

    public static void updateFullScreen (Canvas canvas, boolean fullscreen)
    {
      // Stays non-null if getProperty throws, so the size check below runs only when the property
      // returns null.
      String platform = "Alex&Robin-platform";
      try
      {
        platform = System.getProperty ("microedition.platform");
      }
      catch (Exception ex)
      {
      }

      // Device types 1, 2 and 4, or any non-null platform property, take the request as given.
      if ((deviceType == 4) ||
          (deviceType == 1) ||
          (deviceType == 2) ||
          (platform != null))
      {
        fullScreen = fullscreen;
      }
      else 
      {
        // screen sizes where the fullscreen request is not trusted
        if ((canvas.getWidth () == 176) && (canvas.getHeight () == 182) ||
            (canvas.getWidth () == 176) && (canvas.getHeight () == 204))
        {
          fullScreen = false;
        }
        else
        {
          fullScreen = fullscreen;
        }
      }
    }

    public void pauseLoader ()
    {
      // This class's version only forwards; with no parentLoader the call does nothing.
      if (parentLoader != null)
      {
        parentLoader.pauseLoader ();
      }
    }

    public void notifyRecord (String text, int idx)
    {
      if (parentLoader != null)
      {
        parentLoader.notifyRecord (text, idx);
      }        
    }

    public void onPointer (int x, int y)
    {
      // An inputHandler takes priority; parentLoader gets the pointer only when there is none.
      if (inputHandler != null)
      {
        inputHandler.onPointer (x, y);
      }
      else
      if (parentLoader != null)
      {
        parentLoader.onPointer (x, y);
      }        
    }

    /**
     * Needs a constructed DocumentLoader and loadMonitor set beforehand, since it writes the
     * screen size into variables.
     */
    public static void initialize (MIDlet app)
    {
      midlet = app;

      baseUrl = midlet.getAppProperty ("Ref-URL");
      if (baseUrl != null)
      {
        // Ref-URL is trimmed and given a trailing slash, so "B" becomes "B/"; defaultBaseUrl is
        // used as set, and an empty base leaves relative urls unchanged.
        baseUrl = baseUrl.trim ();
        if (baseUrl.endsWith ("/") == false)
        {
          baseUrl = baseUrl+"/";
        }
      }
      else if (defaultBaseUrl != null)
      {
        baseUrl = defaultBaseUrl;
      }
      else
      {
        baseUrl = "";
      }

      // put screen dimensions as variables
      variables.put (screenWidthVar, "" + loadMonitor.screenWidth ());
      variables.put (screenHeightVar, "" + loadMonitor.screenHeight ());
    }

    /**
     * Stops the fallback chain first, then pauses the parent loader.
     */
    public void stopLoader ()
    {
      if (fallbackLoader != null)
      {
        fallbackLoader.stopLoader ();
      }

      if (parentLoader != null)
      {
        parentLoader.pauseLoader ();
      }
    }

    /**
     * Element 0 is a Character kind and element 1 a Character type. 'T' reads Integers at 4 and 5,
     * while 'R' and 'F' read a String at 3 and an Integer at 6. Other messages go to
     * fallbackLoader, and a 'T' or 'R' with no inputHandler is dropped.
     */
    public void dispatchMessage (Vector e)
    {
      if (((Character) e.elementAt (0)).charValue () == 'M')  // message
      {
        char type = ((Character) e.elementAt (1)).charValue ();
        if (type == 'T')
        {
          if (inputHandler != null)
          {
            inputHandler.handlePointer (((Integer)e.elementAt (4)).intValue (),
                                  ((Integer)e.elementAt (5)).intValue ());
          }
        }
        else
        if (type == 'R')
        {
          if (inputHandler != null)
          {
            inputHandler.handleRecord ((String)e.elementAt (3),
                                    ((Integer)e.elementAt (6)).intValue ());
          }
        }
        else
        if (type == 'F')
        {
          if (parentLoader != null)
          {
            parentLoader.notifyRecord ((String)e.elementAt (3),
                                      ((Integer)e.elementAt (6)).intValue ());
          }
        }
        else
        {
          if (fallbackLoader != null)
          {
            fallbackLoader.dispatchMessage (e);
          }
        }
      }
      else
      {
        if (fallbackLoader != null)
        {
          fallbackLoader.dispatchMessage (e);
        }
      }
    }

    /**
     * This class's version answers only through fallbackLoader and reports false when there is
     * none.
     */
    public boolean hasFeature (String feature)
    {
      if (fallbackLoader != null)
      {
        return fallbackLoader.hasFeature (feature);
      }
      else
      {
        return false;
      }
    }
}
