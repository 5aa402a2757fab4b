/*
 * Fixed-layout record that goes before a paint object's data: user, update type, board index,
 * local index, image flag and object size, read and written in the same order.
 */
package whiteboard;

import CommonTypes.LEDataInputStream;
import CommonTypes.LEDataOutputStream;

import java.io.IOException;

public class TPaintObjectHeader {
    public int UserId;
    public int UpdateType;
    public int LocalIndex;
    public int ObjectSize;
    public int BoardIndex;
    public boolean IsImage;

    public void LoadFromStream(LEDataInputStream stream) throws IOException {
        UserId= stream.readInt();
        UpdateType = stream.readInt();
        BoardIndex = stream.readInt();
        LocalIndex = stream.readInt();
        IsImage = stream.readBoolean();
        ObjectSize = stream.readInt();
    }

    public void SaveToStream(LEDataOutputStream myDOS) throws IOException {
        myDOS.writeInt(UserId);
        myDOS.writeInt(UpdateType);
        myDOS.writeInt(BoardIndex);
        myDOS.writeInt(LocalIndex);
        myDOS.writeBoolean(IsImage);
        myDOS.writeInt(ObjectSize);
    }

    /**
     * Counts five ints at 4 bytes and the boolean at 1 byte, 21 bytes in all; it must change
     * whenever a field is added to the two methods above.
     */
    public int getSize() {
        return 4+4+4+4+1+4;
    }
}
