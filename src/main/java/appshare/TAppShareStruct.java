/*
 * Describes a screen-sharing session: the sharer's id and name, a title, the pixel format, the
 * source rectangle, the target bitmap size, scaling, compression and frame settings.
 * readFromStream and writeToStream use the same field order, which differs from the declaration
 * order, so the two must change together. AppShareView and TAppShareFrame size the paint surface
 * from TargetWidth and TargetHeight and pick the pixel decoder from PixelFormat.
 */
package appshare;

import CommonTypes.LEDataInputStream;
import CommonTypes.LEDataOutputStream;

import java.io.IOException;

public class TAppShareStruct {

    public int ShareType;
    public int ShareUserId;
    public String ShareUsername;
    public String ShareTitle;
    public byte PixelFormat;    
    public int SourceWidth, SourceHeight;
    public int SourceX, SourceY;
    public double ScaleFactorX, ScaleFactorY;
    public int TargetWidth, TargetHeight;
    public int CompressionLevel;
    public int PiecesPerLine;
    public int FrameInterval;
    public boolean CaptureCursor;    

    public TAppShareStruct() {
    }

    public void readFromStream(LEDataInputStream stream) throws IOException {
        ShareType = stream.readInt();
        ShareUserId = stream.readInt();
        PixelFormat = stream.readByte();
        SourceX = stream.readInt();
        SourceY = stream.readInt();
        SourceWidth = stream.readInt();
        SourceHeight = stream.readInt();
        TargetWidth = stream.readInt();
        TargetHeight = stream.readInt();
        ScaleFactorX = stream.readDouble();
        ScaleFactorY = stream.readDouble();
        CompressionLevel = stream.readInt();
        PiecesPerLine = stream.readInt();
        CaptureCursor = stream.readBoolean();
        FrameInterval = stream.readInt();
        // The strings come last, with limits of 200 and 255 respectively.
        ShareUsername = stream.readDelphiString(200);
        ShareTitle = stream.readDelphiString(255);
    }

    public void writeToStream(LEDataOutputStream stream) throws IOException {
        stream.writeInt(ShareType);
        stream.writeInt(ShareUserId);
        stream.writeByte(PixelFormat);
        stream.writeInt(SourceX);
        stream.writeInt(SourceY);
        stream.writeInt(SourceWidth);
        stream.writeInt(SourceHeight);
        stream.writeInt(TargetWidth);
        stream.writeInt(TargetHeight);
        stream.writeDouble(ScaleFactorX);
        stream.writeDouble(ScaleFactorY);
        stream.writeInt(CompressionLevel);
        stream.writeInt(PiecesPerLine);
        stream.writeBoolean(CaptureCursor);
        stream.writeInt(FrameInterval);
        stream.writeUtf8ToDelphiStr(ShareUsername, 200);
        stream.writeUtf8ToDelphiStr(ShareTitle, 255);
    }

    // get current size of structure
    public int getSize(){
        // A constant, not computed from the fields. The numeric fields take 62 bytes, counting one
        // byte each for PixelFormat and the boolean, and the remaining 457 equal 201 + 256, one
        // more than each string limit.
        return 519;
    }
}
