package CommonTypes;

/**
 * Result codes held as int constants. res_OK is 0; the others run without gaps from 1 to 56, then
 * jump to 500 and 501. Each value is distinct, so changing one changes what every comparison
 * against that number means.
 */
public class Results {

    /**
     * All members are static constants, so an instance carries no state.
     */
    public Results() {
        super();
    }
    /**
     * Zero is the only success value. Every other code reports a failure or a status such as a new
     * room or a skipped frame.
     */
    public static final int res_OK = 0; //No Errors
    public static final int res_InvalidUserID = 1; //Invalid User ID
    public static final int res_InvalidPass = 2; //Invalid User Password
    public static final int res_InvalidEnrollment = 3; //Invalid Enroll Session ID
    public static final int res_EnrollStatus_Unverified = 4; //Unverified Enrollment Status
    public static final int res_EnrollStatus_Forbidden = 5; //Forbidden Enrollment Status
    public static final int res_EnrollStatus_Expired = 6; //Expired Enrollment Status
    public static final int res_RoomStatus_New = 7; //New Room
    public static final int res_RoomStatus_Forbidden = 8; //Forbidden Room Status
    public static final int res_RoomStatus_Expired = 9; //Expired Room Status
    public static final int res_User_Forbidden = 10; //User is forbidden
    public static final int res_UDPSettingsFailed = 11; //Error on UDP Settings exchange
    public static final int res_UDPTestFailed = 12; //UDP Settings test failed after exchange
    public static final int res_TCPConnectionError = 13; //Can't establish TCP connection
    public static final int res_UDPLocalActivateErr = 14; //UDP Local port settings error
    public static final int res_AlreadyLoggedIn = 15; //Already Logged In
    public static final int res_FileAlreadyExists = 16; //File Already Exists
    public static final int res_FileDoesNotExist = 17; //File Does Not Exist
    public static final int res_InvalidRoomID = 18; //Invalid Room ID
    public static final int res_EmptyQueue = 19; //Empty Queue
    public static final int res_WrongSessionID = 20; //Wrong Session ID
    public static final int res_InvalidVersion = 21; //Invalid Version
    public static final int res_FileUploadError = 22; //File Upload Error
    public static final int res_FileDeleteError = 23; //File Delete Error
    public static final int res_FileDoesNotExistInDB = 24; //File Does Not Exist In DB
    public static final int res_FileDeleteDBError = 25; //File Delete DB Error
    public static final int res_VoiceNotAllowed = 26; //Voice Not Allowed
    public static final int res_BoardNotAllowed = 27; //Shared Whiteboard Not Allowed
    public static final int res_AccountExpired = 28; //Account Expired
    public static final int res_NoInternetLinks = 29; //No Internet Links to be passed
    public static final int res_FileOpenError = 30; //Can not open file
    public static final int res_OperationNotAllowed = 31; //Operation not allowed
    public static final int res_NoPFEntries = 32; //No Past/Future Entries
    public static final int res_AnyError = 33; //AnyError
    public static final int res_NoEntries = 34; //No Entries
    public static final int res_InitAudioError = 35; //Error on Audio Initialization
    public static final int res_ErrorJoinRoom = 36; //Can't Join Room
    public static final int res_EndOfFile = 37; //End of file
    public static final int res_PlaybackDisabled = 38; //Playback disabled
    public static final int res_RecorderLibraryNotFound = 39; //Recorder Lib not found
    public static final int res_AppShareFailToStart = 40; //AppShare can't start
    public static final int res_AppShareFailToUpdate = 41; //AppShare can't update
    public static final int res_RecorderAlreadyStarted = 42; //Recorder has already been started
    public static final int res_AppShareAlreadyRunning = 43; //AppShare has already been started
    public static final int res_AppShareStopped = 44; //AppShare has been stopped
    public static final int res_RecorderAlreadyStopped = 45; //Recorder has already been stopped
    public static final int res_InvalidParam = 46; //Invalid parameter
    public static final int res_VideoNotAvailable = 47; //Video is not available
    public static final int res_VideoFrameNotAvailable = 48; //Video frame is not available
    public static final int res_VideoNotAllowed = 49; //Share Video is not allowed
    public static final int res_FrameSkipped = 50; //Frame skipped
    public static final int res_RoomCapacityExceeded = 51; //Room's capacity exceeded
    public static final int res_CompanyCapacityExceeded = 52; //Company's Room's capacity exceeded
    public static final int res_ServerCapacityExceeded = 53; //Server's Rooms capacity exceeded
    public static final int res_UnableToAlocateAudioBufer = 54; //Unable to allocate audio buffer
    public static final int res_CompanyAccountExpired = 55; //Company's Account expired
    public static final int res_CompanyAccountOnHold = 56; //Company's Account On Hold
    /**
     * These two begin a separate block well above 56, so a new code added after 56 can take 57
     * without colliding with them.
     */
    public static final int res_ConnectionFailed = 500; // Connection failed
    public static final int res_IO_EXCEPTION = 501; // IO_Exception
}
