/*
 * Connection and login settings, built either from explicit arguments or from a string array.
 */
package CommonTypes;

public class TLoginRecord {

    public String Host;
    public int Port1;
    public int Port2;
    public int Port3;
    public String Username, Password;
    public int RoomId;

    public TLoginRecord(String Host, int Port1, String Username, String Password, int RoomId, int Port2, int Port3) {
        this.Host = "";
        this.Port1 = 0;
        // Port2 and Port3 default to 3301 and 443 and are replaced only by positive arguments.
        this.Port2 = 3301;
        this.Port3 = 443;
        this.Host = Host;
        this.Port1 = Port1;
        this.Username = Username;
        this.Password = Password;
        this.RoomId = RoomId;
        if (Port2 > 0) {
            this.Port2 = Port2;
        }
        if (Port3 > 0) {
            this.Port3 = Port3;
        }
    }

    public TLoginRecord(String[] values) {
        this.Host = "";
        this.Port1 = 0;
        this.Port2 = 3301;
        this.Port3 = 443;
        Host = values[0].trim();
        Port1 = Integer.parseInt(values[1]);
        Username = values[2].trim();
        Password = values[3].trim();
        RoomId = Integer.parseInt(values[4]);
        // Index 5 is never read. Port2 needs at least 7 values and Port3 at least 8; otherwise the
        // defaults stay. Numbers are parsed untrimmed, so surrounding spaces raise
        // NumberFormatException.
        if (values.length - 1 >= 6) {
            Port2 = Integer.parseInt(values[6]);
        }
        if (values.length - 1 >= 7) {
            Port3 = Integer.parseInt(values[7]);
        }
    }
}
