/*
 * Metadata for one stored file in a fixed-width record. writeToStream and readFromStream use the
 * same field order. The copy constructor takes the shared fields from a TFileInfo1 and leaves out
 * its RoomID and GroupName.
 */
package CommonTypes;

import java.io.IOException;

public class TFileInfo {

    public int ID;
    public String FileName, OriginalName, FileType, Comment, UploadUser;
    public int FileSize;
    public double UploadDateTime;
    public int CustomData;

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

    }

    public TFileInfo(TFileInfo1 finfo) {
        ID = finfo.ID;
        Comment = finfo.Comment;
        CustomData = finfo.CustomData;
        FileName = finfo.FileName;
        FileSize = finfo.FileSize;
        FileType = finfo.FileType;
        OriginalName = finfo.OriginalName;
        UploadDateTime = finfo.UploadDateTime;
        UploadUser = finfo.UploadUser;

    }

    public TFileInfo() {
    }

    public int getSize() {
        // 773 matches the layout when each string takes its width plus one byte, as
        // TPingPacket.getSize counts it: three ints make 12, the strings make 201+201+21+201+129 =
        // 753, and the double date makes 8.
        return 773;
    }

}
