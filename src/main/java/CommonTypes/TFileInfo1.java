/*
 * Extended file metadata record: the TFileInfo layout followed by a room ID and a group name, read
 * and written in one shared order.
 */
package CommonTypes;

import java.io.IOException;

public class TFileInfo1 {

    public int ID;
    public String FileName, OriginalName, FileType, Comment, UploadUser;
    public int FileSize;
    public double UploadDateTime;
    public int CustomData;
    public int RoomID;
    public String GroupName;

    public TFileInfo1() {
    }

    /**
     * The field order must match readFromStream and the peer's layout exactly; a change on one
     * side shifts every later field.
     */
    public void writeToStream(LEDataOutputStream ds) throws IOException {
        ds.writeInt(ID);
        ds.writeDelphiString(FileName, 200);
        ds.writeDelphiString(OriginalName, 200);
        ds.writeInt(FileSize);
        ds.writeDelphiString(FileType, 20);
        ds.writeDelphiString(Comment, 200);
        ds.writeDelphiString(UploadUser, 128);
        ds.writeDelphiDate(UploadDateTime);
        ds.writeInt(CustomData);
        ds.writeInt(RoomID);
        ds.writeDelphiString(GroupName, 250);

    }

    public void readFromStream(LEDataInputStream ds) throws IOException {
        ID = ds.readInt();
        FileName = ds.readDelphiString(200);
        OriginalName = ds.readDelphiString(200);
        FileSize = ds.readInt();
        FileType = ds.readDelphiString(20);
        Comment = ds.readDelphiString(200);
        UploadUser = ds.readDelphiString(128);
        UploadDateTime = ds.readDelphiDate();
        CustomData = ds.readInt();
        RoomID = ds.readInt();
        GroupName = ds.readDelphiString(250);

    }

    public int getSize() {
        // 1028 is TFileInfo's 773 bytes plus 4 for RoomID and 251 for GroupName, counting each
        // string as its width plus one.
        return 1028;
    }
}
