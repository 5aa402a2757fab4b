/*
 * One user entry: profile fields decoded from a stream, plus client-side state such as the hand
 * number, a typing flag and a status pack behind synchronized accessors. readFromStream fills the
 * profile in wire order and sets the voice and video flags, and toString returns FullName.
 */
package CommonTypes;

import java.io.IOException;

public class TUserItem {

    public int UID;
    public String UserName, FullName, Email, CityName, Gender, Profession,
            ShortAddress, Languages, DisplayName;
    public int CountryID, UserTypeId, PersonalityId, SeatId, Age;
    public double BirthDate, LocalLoginDateTime;
    public int TimeBias;
    public int OnlineStatus;
    public boolean VoiceAllowed, VideoAllowed, BoardAllowed;
    /**
     * Starts as an empty pack and can be replaced whole through setStatusPack.
     */
    private TClientStatusPack statusPack = new TClientStatusPack();
    /**
     * В списке становится цифра показывающая по порядку поднятые руки
     */
    public int HandNumber = 0;
    public boolean TypingStatus = false;
    public boolean TickVisible = false;

    public TUserItem() {
    }

    public TUserItem(LEDataInputStream ds) throws IOException {
        readFromStream(ds);
    }

    @Override
    public String toString() {
        return FullName;
    }

    public void readFromStream(LEDataInputStream ds) throws IOException {
        UID = ds.readInt();
        // Wire order differs from declaration order; UserName comes last, after OnlineStatus.
        DisplayName = ds.readDelphiString(20);
        FullName = ds.readDelphiString(128);
        Email = ds.readDelphiString(128);
        CityName = ds.readDelphiString(50);
        CountryID = ds.readInt();
        UserTypeId = ds.readInt();
        Gender = ds.readDelphiString(3);
        PersonalityId = ds.readInt();
        SeatId = ds.readInt();
        Profession = ds.readDelphiString(100);
        ShortAddress = ds.readDelphiString(128);
        Languages = ds.readDelphiString(100);
        BirthDate = ds.readDelphiDate();
        Age = ds.readInt();
        LocalLoginDateTime = ds.readDelphiDate();
        TimeBias = ds.readInt();
        OnlineStatus = ds.readByte();

        UserName = ds.readDelphiString(50);
        // VoiceAllowed is true when the user type is positive, and VideoAllowed is reset to false
        // on every read, while BoardAllowed is left unchanged.
        VoiceAllowed = UserTypeId > 0;
        VideoAllowed = false;
    }

    public static final String MinutesToHours(int minutes) {
        // For example, 125 minutes gives 2 hours with 5 left over, padded to "2:05".
        int hours = minutes / 60;
        int balance = minutes % 60;
        return "" + hours + ":" + (balance < 10 ? "0" : "") + balance;
    }

    public synchronized TClientStatusPack getStatusPack() {
        return statusPack;
    }

    public synchronized void setStatusPack(TClientStatusPack statusPack) {
        this.statusPack = statusPack;
    }
}
