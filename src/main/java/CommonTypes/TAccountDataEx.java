/*
 * Holds an account record that ReadFromStream decodes from a little-endian stream. It must read
 * the fields in the same order and widths the writer used, because nothing in the stream marks
 * where one field ends. Strings are length-prefixed fixed-size fields read through
 * readDelphiString.
 */
package CommonTypes;

import java.io.IOException;

public class TAccountDataEx {

    public void WriteToStream(LEDataOutputStream aDataStream) {
    }
    public int CID;
    public String CompanyName;
    public int ProdId;
    public int ModeratorsCount;
    public String CompanyLangCode;
    public String UserLangCode;
    public int HDDLimit;
    public int CompanyDefTimeZone;
    public int UserDefTimeZone;
    public int ServerTimeZone;
    public String SubDomain;
    public String AccountURL;   
    public int Reserved1, Reserved2, Reserved3, Reserved4, Reserved5;

    public TAccountDataEx() {
    }
    public int getSize() {
        return 0;
    }
    /**
     * Reads twelve ints (48 bytes) and five string fields of 255, 20, 20, 128 and 128 bytes, each
     * with its length byte (556 bytes). A record therefore takes 604 bytes when every length fits
     * its field.
     */
    public void ReadFromStream(LEDataInputStream aDataStream) throws IOException {
        CID = aDataStream.readInt();        
        CompanyName = aDataStream.readDelphiString(255);
        
        ProdId = aDataStream.readInt();
        ModeratorsCount = aDataStream.readInt(); 
                
        CompanyLangCode = aDataStream.readDelphiString(20);
        UserLangCode = aDataStream.readDelphiString(20);
                
        HDDLimit  = aDataStream.readInt();
        CompanyDefTimeZone = aDataStream.readInt();
        UserDefTimeZone = aDataStream.readInt();
        ServerTimeZone = aDataStream.readInt(); 
                       
        SubDomain = aDataStream.readDelphiString(128);
        AccountURL = aDataStream.readDelphiString(128);
                        
        Reserved1 = aDataStream.readInt(); 
        Reserved2 = aDataStream.readInt(); 
        Reserved3 = aDataStream.readInt(); 
        Reserved4 = aDataStream.readInt(); 
        Reserved5 = aDataStream.readInt(); 
    }
    
    
}
