/*
 * Chat text message with sender, recipient, room and type, carrying its text as UTF-16LE.
 * writeToStream sends an 18-byte header whose size field comes from getMsgSize, then the text
 * bytes and some zero bytes. readFromStream reads the header, then uses MessageSize to read and
 * decode the text.
 */
package CommonTypes;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.logging.Level;
import java.util.logging.Logger;

public class TTextMessage {
    public String Message;
    public int FromUID, ToUID;
    public String NameToUse;
    public int RoomID;
    public int MessageType;
    public int MessageSize;
    public TTextMessage() {
    }

    public int getMsgSize() throws UnsupportedEncodingException {
        // Text bytes plus 2; "Hi" gives 4 + 2 = 6.
        return (Message.getBytes("UTF-16LE").length) + 2;
    }

    public int getStructureSize() {
        // Header bytes: two ints, three 16-bit fields and the extra int, 4+4+2+2+2+4 = 18.
        return 18;
    }

    public int getSize() {
        int ms = 0;
        int ss = 0;
        ss = getStructureSize();

        try {
            ms = getMsgSize();
        } catch (UnsupportedEncodingException ex) {
            Logger.getLogger(TTextMessage.class.getName()).log(Level.SEVERE, null, ex);
        }

        return (ss + ms);

    }

    public void readFromStream(LEDataInputStream ds) throws IOException {
        FromUID = ds.readInt();
        ToUID = ds.readInt();
        RoomID = ds.readUnsignedShort();
        MessageType = ds.readUnsignedShort();
        MessageSize = ds.readUnsignedShort();
        ds.readInt(); // Extra
        Message = readTextMessage(ds, MessageSize);
        NameToUse = null;
    }

    public void writeToStream(LEDataOutputStream ds) throws IOException {
        ds.writeInt(FromUID);
        ds.writeInt(ToUID);
        ds.writeShort(RoomID);
        ds.writeShort(MessageType);
        ds.writeShort(getMsgSize());
        ds.writeInt(0); // Extra
        writeTextMessage(ds);
    }

    private String readTextMessage(LEDataInputStream ls, int size) throws IOException {
        int charCount = size / 2 - 1;
        // Reads MessageSize + 1 bytes, which matches the writer's text plus three zero bytes: for
        // "Hi", 6 + 1 = 7. Only size / 2 - 1 characters are decoded, here 2, which drops the
        // zeros.
        byte[] b = new byte[size + 1];
        ls.readFully(b);
        return new String(b, 0, charCount * 2, "UTF-16LE");
    }

    private void writeTextMessage(LEDataOutputStream ls) throws UnsupportedEncodingException, IOException {
        byte[] b = Message.getBytes("UTF-16LE");
        ls.write(b);
        ls.writeByte(0);
        ls.writeByte(0);
        ls.writeByte(0);
    }
}
