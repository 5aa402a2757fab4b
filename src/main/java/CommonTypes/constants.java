/*
 * Shared integer and string codes for view tabs, message types, connection kinds, online states,
 * motions, clear types and the ms, cam and apps states, all read statically.
 */
package CommonTypes;

/**
 * Class constants - shared application constants
 */
public class constants {

  /**
   * Constants - view tabs constants
   */
  public static final int view_Whiteboard = 0;
  public static final int view_WebBrowser = 1;
  public static final int view_AppShare = 2;
  public static final int view_UsersAndChat = 3;
  public static final int view_SessionNotes = 4;
  public static final int msgTypePublic = 0;
  public static final int msgTypePrivate = 1;
  public static final int msgTypeNote = 5;
  /**
   * These four, like the ms, cam and apps groups below, are not final, so they can be reassigned
   * at run time and cannot serve as switch case labels.
   */
  public static int cConnectionType_Client = 250;
  public static int cConnectionType_Audio = 251;
  public static int cConnectionType_Video = 252;
  public static int cConnectionType_File = 253;
  public static final int osOnline = 0;
  public static final int osAway = 1;
  public static final int osBusy = 2;
  /**
   * Apart from motionNone these are distinct powers of two, but TUserList.setMotionStatus compares
   * them by equality, so one status holds one motion at a time.
   */
  public static final int motionNone = 0;
  public static final int motionHand = 1;
  public static final int motionSmile = 2;
  public static final int motionClap = 4;
  public static final int motionYes = 8;
  public static final int motionNo = 16;
  public static final String strOsAway = "Away";
  public static final String strOsBusy = "In Audio Test";

  public static final int ClearType_HideMarkup=0;
  public static final int ClearType_ShowMarkup=1;
  public static final int ClearType_EarasMarkup=2;

  


  /**
   * msDefault is -1, outside the 0 to 4 range of the other ms values.
   */
  public static int msNone = 0;
  public static int msRequesting = 1;
  public static int msGranted = 2;
  public static int msForbidden = 3;
  public static int msSpeaking = 4;
  public static int msDefault = -1;

  public static int camNone = 0;
  public static int camRequesting = 1;
  public static int camGranted = 2;
  public static int camForbidden = 3;
  public static int camBroadcasting = 4;

  public static int appsNone = 0;
  public static int appsSharing = 1;
  public static int appsControlling = 2;
}
