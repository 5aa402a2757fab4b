/*
 * Describes the device for sending: Build strings for brand, model and OS, plus screen size, DPI
 * and a proxy flag. Field initializers fix the strings at construction. writeToStream sends the
 * strings and then the four ints, and getSize predicts how many bytes that output takes.
 */
package CommonTypes;

import android.os.Build;

import java.io.IOException;
import java.io.UnsupportedEncodingException;

public class TClientSystemRecord {

    public int HRes; //Clients Screen Horizontal  Size
    public int VRes; //Clients Screen Vertial Size
    public int DPI; //Clients Screen DPI Size
    public int Proxy; // is Using Proxy?
    public String DeviceModel =
            Build.BRAND + " / "
            + Build.MANUFACTURER + " / "
            + Build.DEVICE + " / "
            + Build.MODEL;
    public String OSVersion = Build.VERSION.CODENAME + " / "
            + Build.VERSION.RELEASE + " / "
            + Build.VERSION.SDK_INT;
    public String OSName =
            "A" + Integer.toString(17) + "/" +
            Integer.toString(Build.VERSION.SDK_INT);

    public int getSize() {
        int tmp = 0;
        try {
            // Each string counts as its UTF-8 byte length plus 4, and the 16 covers the four ints;
            // a 10-byte model string adds 14.
            tmp = DeviceModel.getBytes("UTF-8").length + 4;
            tmp += OSName.getBytes("UTF-8").length + 4;
            tmp += OSVersion.getBytes("UTF-8").length + 4;
            tmp += 16;
        } catch (UnsupportedEncodingException ex) {
            ex.printStackTrace();
        }
        return tmp;
    }

    public TClientSystemRecord(int HRes1, int VRes1, int DPI1) {
        HRes = HRes1;
        VRes = VRes1;
        DPI = DPI1;
        Proxy = 0;
    }

    public void writeToStream(LEDataOutputStream dos) {
        try {
            dos.writeStringIntSize(DeviceModel);
            dos.writeStringIntSize(OSName);
            dos.writeStringIntSize(OSVersion);
            dos.writeInt(HRes);
            dos.writeInt(VRes);
            dos.writeInt(DPI);
            dos.writeInt(Proxy);

        } catch (IOException ex) {
            ex.printStackTrace();
        }
    }
}
