package CommonTypes;

import java.io.IOException;

/**
 * Field declaration order is not the wire order. For example, SYS_SessionID is declared early but
 * read near the end; readFromStream alone defines the layout.
 */
public class TClientRecord {

    public int UID; // as per stream
    public int RoomIndex; // as per stream
    public String DisplayName; // as per stream
    public String FullName; // as per stream
    public String Email; // as per stream
    public String Address; // as per stream
    public int CityId; // as per stream
    public String CityName; // as per stream
    public int CountryID; // as per stream
    public String ZipCode; // as per stream
    public String Phones; // as per stream
    public double CreateDateTime; // as per stream
    public String CreateIP; // as per stream
    public String LoginIP; // as per stream
    public int UserTypeID; // as per stream
    public String SexID; // as per stream
    public double BirthDate; // as per stream
    public String Password; // as per stream
    public int PersonalityID; // as per stream
    public String Profession; // as per stream
    public String Languages; // as per stream
    public int SeatID; // as per stream
    public int Age; // as per stream
    public String SYS_SessionID; // as per stream
    public String PeerIP; // as per stream
    public int PeerPort; // as per stream
    public double LastAct; // as per stream
    public byte OnlineStatus; // as per stream
    public int E_RoomID; // as per stream
    public double E_EnrollDateTime; // as per stream
    public String E_EnrollIP; // as per stream
    public int E_EnrollStatusID; // as per stream
    public int E_UserStatusID; // as per stream
    public String E_LastLoginIP; // as per stream
    public double E_LastLoginDateTime; // as per stream
    public double LocalLoginDateTime; // as per stream
    public int TimeBias; // as per stream
    public String UserName; // as per stream

    public TClientRecord() {
    }
    /**
     * Reads must keep this exact order and these sizes. Each readDelphiString(n) consumes n+1
     * bytes whatever the text length, so any change shifts every later field.
     */
    public void readFromStream(LEDataInputStream aDataStream) throws IOException {
        UID = aDataStream.readInt(); // as per stream
        RoomIndex = aDataStream.readInt(); // as per stream
        DisplayName = aDataStream.readDelphiString(20); // as per stream
        FullName = aDataStream.readDelphiString(128); // as per stream
        Email = aDataStream.readDelphiString(128); // as per stream
        Address = aDataStream.readDelphiString(128); // as per stream
        CityId = aDataStream.readInt(); // as per stream
        CityName = aDataStream.readDelphiString(50); // as per stream
        CountryID = aDataStream.readInt(); // as per stream
        ZipCode = aDataStream.readDelphiString(20); // as per stream
        Phones = aDataStream.readDelphiString(100); // as per stream
        // Dates are kept as the raw stored doubles, not as Java times.
        CreateDateTime = aDataStream.readDelphiDate(); // as per stream
        CreateIP = aDataStream.readDelphiString(20); // as per stream
        LoginIP = aDataStream.readDelphiString(20); // as per stream
        UserTypeID = aDataStream.readInt(); // as per stream
        SexID = aDataStream.readDelphiString(3); // as per stream
        BirthDate = aDataStream.readDelphiDate(); // as per stream
        Password = aDataStream.readDelphiString(50); // as per stream
        PersonalityID = aDataStream.readInt(); // as per stream
        Profession = aDataStream.readDelphiString(100); // as per stream
        Languages = aDataStream.readDelphiString(100); // as per stream
        SeatID = aDataStream.readInt(); // as per stream
        Age = aDataStream.readInt(); // as per stream
        PeerIP = aDataStream.readDelphiString(15); // as per stream
        PeerPort = aDataStream.readInt(); // as per stream
        LastAct = aDataStream.readDelphiDate(); // as per stream
        // Only two bytes unsigned, unlike the four-byte ints around it, so the range is 0 to
        // 65535.
        E_RoomID = aDataStream.readUnsignedShort(); // as per stream
        E_EnrollDateTime = aDataStream.readDelphiDate(); // as per stream
        E_EnrollIP = aDataStream.readDelphiString(20); // as per stream
        E_EnrollStatusID = aDataStream.readInt(); // as per stream
        E_UserStatusID = aDataStream.readInt(); // as per stream
        E_LastLoginIP = aDataStream.readDelphiString(20); // as per stream
        E_LastLoginDateTime = aDataStream.readDelphiDate(); // as per stream
        LocalLoginDateTime = aDataStream.readDelphiDate(); // as per stream
        TimeBias = aDataStream.readInt(); // as per stream
        SYS_SessionID = aDataStream.readDelphiString(30); // as per stream
        // Stored in a signed byte, so a wire value of 200 becomes -56.
        OnlineStatus = (byte)aDataStream.readUnsignedByte(); // as per stream
        UserName = aDataStream.readDelphiString(50); // as per stream
    }
}
