/*
 * Minimal login record holding a user ID, a password and a username, read and written in that
 * order.
 */
package CommonTypes;

import java.io.IOException;

public class TSimpleLogin {
    
    /**
     * 106 = 4 for UID plus 51 for each 50-wide string.
     */
    public static final int Size=106;

    // Fields
    public int UID;
    public String Password;
    public String Username;
    
    public TSimpleLogin() {

    }


    @SuppressWarnings("NonPublicExported")
    public void readFromStream(LEDataInputStream ds) throws IOException {
        UID = ds.readInt();
        // Password comes before Username on the wire, unlike the declaration order.
        Password = ds.readDelphiString(50);
        Username = ds.readDelphiString(50);
    }

    @SuppressWarnings("NonPublicExported")
    public void writeToStream(LEDataOutputStream ds) throws IOException {
        ds.writeInt(UID);
        ds.writeDelphiString(Password, 50);
        ds.writeDelphiString(Username, 50);
    }
    
    public long getSize(){
        return Size;
    }
}
