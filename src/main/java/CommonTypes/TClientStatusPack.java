/*
 * Holds one client's status flags decoded from a little-endian stream, and has motion helpers that
 * compare MotionStatus with gesture codes from constants. readFromStream fills the fields in wire
 * order, and getSize reports the 15 bytes it reads. AppShareStatus and motionIndex are not part of
 * that layout.
 */
package CommonTypes;

import java.io.IOException;

public class TClientStatusPack {

    public int UID;
    public int OnlineStatus;
    public int Mike_Status;
    public int Video_Status;
    public boolean Board_BoardAllowed;
    public boolean Board_NowDrawing;
    public int MotionStatus;
    public boolean AppShare_Allowed;
    public boolean AppShare_NowSharing;
    public int AppShareStatus;
    /**
     * Kept outside the wire fields; both of its accessors synchronize on this instance.
     */
    int motionIndex = 0;

    public synchronized int getMotionIndex() {
        return motionIndex;
    }

    public synchronized void setMotionIndex(int motionIndex) {
        this.motionIndex = motionIndex;
    }

    public boolean Smile() {
        return MotionStatus == constants.motionSmile;
    }

    public boolean Yes() {
        return MotionStatus == constants.motionYes;
    }

    public boolean No() {
        return MotionStatus == constants.motionNo;
    }

    public boolean Clap() {
        return MotionStatus == constants.motionClap;
    }

    public boolean Hand() {
        // Any MotionStatus above 1000 also counts as a raised hand; the non-short-circuit | still
        // gives a plain OR.
        return (MotionStatus > 1000) | (MotionStatus == constants.motionHand);
    }

    public void readFromStream(LEDataInputStream ds) throws IOException {
        UID = ds.readInt();
        OnlineStatus = ds.readByte();
        Mike_Status = ds.readByte();
        Video_Status = ds.readByte();
        Board_BoardAllowed = ds.readBoolean();
        Board_NowDrawing = ds.readBoolean();
        MotionStatus = ds.readInt();
        AppShare_Allowed = ds.readBoolean();
        AppShare_NowSharing = ds.readBoolean();
    }

    public int getSize() {
        return 4 + 1 + 1 + 1 + 1 + 1 + 4 + 1 + 1;
    }
}
