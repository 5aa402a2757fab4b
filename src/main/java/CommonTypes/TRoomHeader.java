/*
 * Room description decoded from a stream: identity, texts, creator and supervisor, capacity,
 * times, current state, feature flags and codec defaults. Nothing here initializes the fields, so
 * they hold Java defaults until readFromStream runs.
 */
package CommonTypes;

import java.io.IOException;

public class TRoomHeader {

    public int ID;
    public String Name, Topic, Description, InstructorName, SecretCode, WelcomeURL, Reserved3;
    public int CreatorID, SupervisorID;
    public int Capacity, ServerBias, CurrentSpeakerID;
    public int AccessTypeID, DefaultVideoCodecID, DefaultAudioCodecID;
    public int MikesCount, RoomStatusID, BoardControlIn, AppShareIn, VideoIn;
    public double CreateDateTime, ExpireDateTime;
    public int _CountNow;
    public int Reserved1;
    public int Reserved2;
    public int CompanyID;
    public boolean AllowAppShare;
    public boolean AllowFullDupAudio;
    public boolean AllowGraphCalculator;
    public boolean AllowInvitations;
    public boolean AllowOnlineExams;
    public boolean AllowRecordings;
    public boolean AllowVideo;

    public void readFromStream(LEDataInputStream ds) throws IOException{
        // Fields are read in wire order, which mixes strings, dates, ints and flags quite
        // differently from the declarations. A new field must go at its exact wire position, or
        // all later fields shift.
        ID = ds.readInt();
        Name = ds.readDelphiString(200);
        Topic = ds.readDelphiString(250);
        Description = ds.readDelphiString(250);
        // Dates arrive as Delphi-style doubles and are kept as doubles.
        CreateDateTime = ds.readDelphiDate();
        CreatorID = ds.readInt();
        SupervisorID = ds.readInt();
        Capacity = ds.readInt();
        AccessTypeID = ds.readInt();
        ExpireDateTime = ds.readDelphiDate();
        RoomStatusID = ds.readInt();
        _CountNow = ds.readInt();
        ServerBias = ds.readInt();
        InstructorName = ds.readDelphiString(128);
        CurrentSpeakerID = ds.readInt();
        BoardControlIn = ds.readInt();
        AppShareIn = ds.readInt();
        VideoIn = ds.readInt();
        SecretCode = ds.readDelphiString(200);
        AllowRecordings = ds.readBoolean();
        AllowInvitations = ds.readBoolean();
        AllowAppShare = ds.readBoolean();
        AllowFullDupAudio = ds.readBoolean();
        WelcomeURL = ds.readDelphiString(250);
        AllowGraphCalculator = ds.readBoolean();
        AllowOnlineExams = ds.readBoolean();
        AllowVideo = ds.readBoolean();
        DefaultAudioCodecID = ds.readInt();
        DefaultVideoCodecID = ds.readInt();
        MikesCount = ds.readInt();
        Reserved1 = ds.readInt();
        Reserved2 = ds.readInt();
        // Reserved1, Reserved2 and Reserved3 are still read so that CompanyID, the last field,
        // lines up.
        Reserved3 = ds.readDelphiString(50);
        CompanyID = ds.readInt();
    }
}
