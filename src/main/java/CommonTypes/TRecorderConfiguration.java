/*
 * Settings written for a recorder: a display name, visibility, a video source and ten option ints.
 * By default all are zero or empty, with Visible true. The class only writes to a stream and has
 * no read method.
 */
package CommonTypes;

import java.io.IOException;

public class TRecorderConfiguration {

    public String DisplayName;
    public boolean Visible;
    public int RecordVideoFrom;
    public int Option1, Option2, Option3, Option4, Option5, Option6, Option7, Option8, Option9, Option10;

    public TRecorderConfiguration() {
        DisplayName = "";
        Visible = true;
        RecordVideoFrom = 0;
        Option1 = 0;
        Option2 = 0;
        Option3 = 0;
        Option4 = 0;
        Option5 = 0;
        Option6 = 0;
        Option7 = 0;
        Option8 = 0;
        Option9 = 0;
        Option10 = 0;
    }

    public void writeToStream(LEDataOutputStream ds) throws IOException {
        ds.writeDelphiString(DisplayName, 250);
        ds.writeBoolean(Visible);
        ds.writeInt(RecordVideoFrom);
        ds.writeInt(Option1);
        ds.writeInt(Option2);
        ds.writeInt(Option3);
        ds.writeInt(Option4);
        ds.writeInt(Option5);
        ds.writeInt(Option6);
        ds.writeInt(Option7);
        ds.writeInt(Option8);
        ds.writeInt(Option9);
        ds.writeInt(Option10);
    }

    public int getSize() {
        // 296 = 251 for the 250-wide name, 1 for Visible, and 11 ints of 4 bytes each.
        return 296;
    }
}
