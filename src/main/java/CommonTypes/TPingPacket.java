/*
 * Ping message between users, with sender, target, type, reply flags, an answer mask and up to 200
 * characters of text; both stream methods share one field order.
 */
package CommonTypes;

import java.io.IOException;

public class TPingPacket {

    public int ID;
    public int FromID;
    public int ToID;
    public int PingType;
    public boolean MustReply;
    public boolean MultipleAns;
    public int AnswerMask;
    public String Text;

    public void readFromStream(LEDataInputStream ds) throws IOException {
        ID = ds.readInt();
        FromID = ds.readInt();
        ToID = ds.readInt();
        PingType = ds.readUnsignedShort();
        MustReply = ds.readBoolean();
        MultipleAns = ds.readBoolean();
        AnswerMask = ds.readInt();
        Text = ds.readDelphiString(200);
    }

    public void writeToStream(LEDataOutputStream ds) throws IOException {
        ds.writeInt(ID);
        ds.writeInt(FromID);
        ds.writeInt(ToID);
        ds.writeShort(PingType);
        ds.writeBoolean(MustReply);
        ds.writeBoolean(MultipleAns);
        ds.writeInt(AnswerMask);
        ds.writeDelphiString(Text, 200);
    }

    public int getSize() {
        // 221 bytes: three ints, a 16-bit type, two one-byte flags, the mask int, and the text as
        // 200 bytes plus one.
        return (4 + 4 + 4 + 2 + 1 + 1 + 4 + 200 + 1);
    }
}
