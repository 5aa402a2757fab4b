/*
 * Fixed header for a command, holding the command, user, room, a Delphi-style timestamp, the
 * payload size and a result code. readFromStream and writeToStream use the same field order, which
 * differs from the declaration order.
 */
package CommonTypes;

import java.io.IOException;

public class TCommand {

    public int CommandID;
    public int Result;
    public int UserID;
    public int RoomIndex;
    public double TimeStamp;
    public long DataSize;

    /**
     * DataSize is not set here and keeps its default of 0.
     */
    public TCommand() {
        Result = 0;
        CommandID = 0;
        UserID = 0;
        RoomIndex = 0;
        TimeStamp = 0;
    }

    public TCommand(int CommandID, int UserID, int RoomIndex) {
        this.CommandID = CommandID;
        this.Result = 0;
        this.UserID = UserID;
        this.RoomIndex = RoomIndex;
        TimeStamp = 0;
        DataSize = 0;
    }

    public TCommand(int CommandID, TClientRecord client) {
        this.CommandID = CommandID;
        this.Result = 0;
        this.UserID = client.UID;
        this.RoomIndex = client.RoomIndex;
        TimeStamp = 0;
        DataSize = 0;
    }

    public TCommand(int CommandID, TClientRecord client, int _DataSize) {
        this.CommandID = CommandID;
        this.Result = 0;
        this.UserID = client.UID;
        this.RoomIndex = client.RoomIndex;
        TimeStamp = 0;
        this.DataSize = _DataSize;
    }

    public void readFromStream(LEDataInputStream ds) throws IOException {
        // Command, room and result are 16-bit unsigned on the wire, giving 0 to 65535.
        CommandID = ds.readUnsignedShort();
        UserID = ds.readInt();
        RoomIndex = ds.readUnsignedShort();
        TimeStamp = ds.readDelphiDate();
        DataSize = ds.readInt();
        Result = ds.readUnsignedShort();
    }

    public void writeToStream(LEDataOutputStream ds) throws IOException {
        ds.writeShort(CommandID);
        ds.writeInt(UserID);
        ds.writeShort(RoomIndex);
        ds.writeDelphiDate(TimeStamp);
        // The cast keeps only the low 32 bits of DataSize, and writeShort likewise keeps the low
        // 16 bits of the short fields.
        ds.writeInt((int)DataSize);
        ds.writeShort(Result);
    }
}
