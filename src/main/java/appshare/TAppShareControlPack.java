/*
 * Holds one control event with seven integer parameters and writes or reads it in a fixed field
 * order. EventType, Param6 and Param7 travel as single bytes and the other five as ints, so a pack
 * is 1 + 5×4 + 2 = 23 bytes, the value getSize returns.
 */
package appshare;

import CommonTypes.LEDataInputStream;
import CommonTypes.LEDataOutputStream;

import java.io.IOException;

public class TAppShareControlPack {

    public int EventType = 0;
    public int Param1 = 0, Param2 = 0, Param3 = 0;
    public int Param4 = 0, Param5 = 0, Param6 = 0, Param7 = 0;

    public void writeToStream(LEDataOutputStream stream) throws IOException {

        stream.writeByte(EventType);
        stream.writeInt(Param1);
        stream.writeInt(Param2);
        stream.writeInt(Param3);
        stream.writeInt(Param4);
        stream.writeInt(Param5);
        stream.writeByte(Param6);
        stream.writeByte(Param7);

    }

    /**
     * Reads in exactly the order writeToStream writes, so the two methods must change together.
     */
    public void readFromStream(LEDataInputStream stream) throws IOException {

        EventType = stream.readByte();
        Param1 = stream.readInt();
        Param2 = stream.readInt();
        Param3 = stream.readInt();
        Param4 = stream.readInt();
        Param5 = stream.readInt();
        Param6 = stream.readByte();
        Param7 = stream.readByte();
        
    }
    
    public int getSize() {
        return 23;
    }
}
