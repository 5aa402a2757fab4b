/*
 * Keeps application settings in a Java properties file whose path is given to the constructor,
 * layered over built-in defaults. The constructor fills the defaults, creates the file if it is
 * absent and loads it. Reads then return the file's value and fall back to the default for keys
 * the file lacks. Writes change only memory until saveProperties rewrites the whole file. Every
 * value is stored as text, so the typed Read methods parse it and throw when the key has no value
 * anywhere or the text does not parse.
 */
package CommonTypes;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class syviRiaLiveProperties
{

    /**
     * defProps is the fallback table; appProps is built over it in the constructor and holds the
     * loaded and written values.
     */
    Properties defProps = new Properties();
    Properties appProps = null;
    private File file;
    private String fileLocation;

    public syviRiaLiveProperties(String filePath)
    {
        System.out.println(filePath);
        initDefaultProperties();
        appProps = new Properties(defProps);

        this.fileLocation = filePath;
        file = new File(fileLocation);
        // A missing file is created empty so the load below can open it; if creation fails, the
        // load fails too, both failures are logged, and only the defaults remain.
        if (!file.exists())
        {
            try
            {
                file.createNewFile();
            }
            catch (IOException ex)
            {
                Logger.getLogger(syviRiaLiveProperties.class.getName()).log(Level.SEVERE, null, ex);

            }
        }
        // Loaded keys override defaults of the same name; a load error is logged, not thrown, so
        // the object still works from the defaults.
        FileInputStream in;
        try
        {
            in = new FileInputStream(file);
            appProps.load(in);
            in.close();
        }
        catch (IOException ex)
        {
            Logger.getLogger(syviRiaLiveProperties.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    /**
     * Colors are stored as plain decimal ints, so WriteColor and ReadColor behave exactly like
     * WriteInt and ReadInt.
     */
    public void WriteColor(String theKey, int theValue)
    {
        WriteInt(theKey, theValue);
    }

    /**
     * Returns the live table itself, so changes made through it show in later reads and are saved
     * by saveProperties.
     */
    public Properties getProperties()
    {
        return appProps;
    }

    /**
     * Accepts the digits 0 and 1, as the defaults use, and the words WriteBool stores; other text
     * such as yes gives false through Boolean.parseBoolean, and a key with no value throws
     * NullPointerException.
     */
    public Boolean ReadBool(String theKey)
    {
        String value = appProps.getProperty(theKey);
        if ((value.equals("0")) | (value.equals("1")))
        {
            return value.equals("1");
        }
        else
        {
            return Boolean.parseBoolean(value);
        }
    }

    public int ReadColor(String theKey)
    {
        return ReadInt(theKey);
    }

    public String ReadString(String theKey)
    {
        return appProps.getProperty(theKey);
    }

    /**
     * Reads the unsigned hex that WriteHexInt stores, so "ffffff00" gives -256.
     */
    public int ReadHexInt(String theKey)
    {
        String str = appProps.getProperty(theKey);
        // Parsing as a long lets eight-digit values above 7fffffff through, and the cast keeps
        // their low 32 bits.
        return (int) Long.parseLong(str, 16);
    }

    public int ReadInt(String theKey)
    {
        // Parses decimal only, so a value from WriteHexInt must go through ReadHexInt; a missing
        // key or text like 1.5 throws NumberFormatException.
        String str = appProps.getProperty(theKey);
        return Integer.parseInt(str);
    }

    public double ReadDouble(String theKey)
    {
        // A missing key throws NullPointerException from Double.parseDouble.
        return Double.parseDouble(appProps.getProperty(theKey));
    }

    public void saveProperties()
    {
        FileOutputStream out;
        // A write error is logged and not thrown, so the caller cannot tell whether the save
        // succeeded.
        try
        {
            out = new FileOutputStream(file);
            // store writes only the entries held in appProps, not the defaults, so a default-only
            // key stays out of the file; the file is rewritten whole with this text as a comment
            // line.
            appProps.store(out, "syviRia Live User Properties");
            out.close();
        }
        catch (IOException ex)
        {
            Logger.getLogger(syviRiaLiveProperties.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    public void WriteString(String theKey, String theValue)
    {
        appProps.setProperty(theKey, theValue);
    }

    public void WriteHexInt(String theKey, int theValue)
    {
        // Writes lowercase hex with no prefix or leading zeros, so 255 is stored as ff.
        appProps.setProperty(theKey, Integer.toHexString(theValue));
    }

    public void WriteInt(String theKey, int theValue)
    {
        appProps.setProperty(theKey, String.valueOf(theValue));
    }

    public void WriteBool(String theKey, boolean theValue)
    {
        // Writes true or false, which ReadBool accepts through parseBoolean.
        appProps.setProperty(theKey, String.valueOf(theValue));
    }

    public void WriteDouble(String theKey, double theValue)
    {
        appProps.setProperty(theKey, String.valueOf(theValue));
    }

    private void initDefaultProperties()
    {
        // These numbers are decimal text, so keys such as XBoardColor and DefBrushColor must be
        // read with ReadInt or ReadColor; ReadHexInt would parse the same digits as hex.
        defProps.setProperty("ShowWelcomeTips", "1");
        defProps.setProperty("ConnectionType", "0");
        defProps.setProperty("ProxyHost", "");
        defProps.setProperty("ProxyPort", "1080");
        defProps.setProperty("ProxyUsername", "");
        defProps.setProperty("ProxyPassword", "");
        defProps.setProperty("ProxyAuthenticate", "0");
        defProps.setProperty("AppShare_QualityLevel", "1");
        defProps.setProperty("AudioInDeviceID", "-1");
        defProps.setProperty("AudioOutDeviceID", "-1");
        defProps.setProperty("AutomaticMicAdjustment", "1");
        defProps.setProperty("BeepOnNewMessage", "0");
        defProps.setProperty("BeepOnUserConnect", "0");
        defProps.setProperty("BeepOnUserDisconnect", "0");
        defProps.setProperty("BeepOnUserMotions", "0");
        defProps.setProperty("BlockPopups", "1");
        defProps.setProperty("ColorTheme", "");
        defProps.setProperty("DefaultVideoCaptureDriver", "0");
        defProps.setProperty("DefaultVideoCompressor", "861293911");
        defProps.setProperty("DefBrushColor", "-256");
        defProps.setProperty("DefBrushWidth", "15");
        defProps.setProperty("DefPenColor", "0");
        defProps.setProperty("DefPenWidth", "3");
        defProps.setProperty("SuppressSilence", "1");
        defProps.setProperty("DonPopUpChatMessages", "0");
        defProps.setProperty("FlashOnActions", "0");
        defProps.setProperty("ImageObjectCompression", "16777215");
        defProps.setProperty("LastClipArt", "");
        defProps.setProperty("LastWBOption", "0");
        defProps.setProperty("LastWBTemplate", "Lined Notebook 1.png");
        defProps.setProperty("InputAudioQueueSizeEx", "3");
        defProps.setProperty("NoPopUpsOnPostIt", "0");
        defProps.setProperty("PushToTalkKey", "CTRL");
        defProps.setProperty("RecorderUserName", "Session Recorder (Robot)");
        defProps.setProperty("ShowMe", "1");
        defProps.setProperty("ShowModeratorTips", "1");
        defProps.setProperty("ShowRecReminder", "0");
        defProps.setProperty("SilenceSuppressionLevel", "3");
        defProps.setProperty("ScreenCaptureHideeLecta", "1");
        defProps.setProperty("ScreenCaptureQuality", "60");
        defProps.setProperty("ScreenCaptureType", "0");
        defProps.setProperty("ScreenCaptureUseSameBoard", "0");
        defProps.setProperty("ScreenCaptureWait10Secs", "0");
        defProps.setProperty("StoredMicVolume", "1");
        defProps.setProperty("StoredWavVolume", "1");
        defProps.setProperty("TextBoxFont", "Arial");
        defProps.setProperty("TextBoxFontColor", "0");
        defProps.setProperty("TextBoxFontSize", "12");
        defProps.setProperty("WBScaleState", "0");
        defProps.setProperty("XBoardColor", "16777215");
        defProps.setProperty("XBoardSizeH", "768");
        defProps.setProperty("XBoardSizeW", "1024");
        defProps.setProperty("XBoardSizeIndex", "1");
        // This second setProperty for WBScaleState replaces the 0 set above, so its default is 1.
        defProps.setProperty("WBScaleState", "1");
        defProps.setProperty("ConnectionSpeed", "0");
    }
}
