package CommonTypes;

import android.graphics.Color;

import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Multi-byte values are written low byte first, matching LEDataInputStream. writeBEInt and
 * writeUTF are the exceptions: they go out big-endian through DataOutputStream.
 */
public final class LEDataOutputStream implements DataOutput {

    protected final DataOutputStream dos;
    /**
     * Overwritten by each multi-byte write, so one instance must not be written from two threads
     * at once.
     */
    protected final byte[] work;
    /**
     * 86,400,000 milliseconds in a day.
     */
    public final static long ONE_DAY = 60L * 60L * 24L * 1000;
    public static long msDelphiEpochTo1970 = 2209161600000L;

    /**
     * Creates a new instance of LEDataOutputStream
     */
    public LEDataOutputStream(OutputStream out) {
        this.dos = new DataOutputStream(out);
        work = new byte[8];
    }

    public final void close() throws IOException {
        dos.close();
    }

    public void flush() throws IOException {
        dos.flush();
    }

    /**
     * Counts bytes passed through dos. As DataOutputStream does, it stops at Integer.MAX_VALUE
     * instead of wrapping.
     */
    public final int size() {
        return dos.size();
    }

    //**************************************************************************
    //                                      w r i t e
    //**************************************************************************
    public final synchronized void write(int b) throws IOException {
        dos.write(b);
    }

    public final void write(byte[] b) throws IOException {
        dos.write(b, 0, b.length);
    }

    public final synchronized void write(byte[] b, int n, int x) throws IOException {
        dos.write(b, n, x);
    }

    //**************************************************************************
    //                              w r i t e B o o l e a n
    //**************************************************************************
    public final void writeBoolean(boolean v) throws IOException {
        dos.writeBoolean(v);
    }

    //**************************************************************************
    //                              w r i t e B y t e
    //**************************************************************************
    public final void writeByte(int v) throws IOException {
        dos.writeByte(v);
    }

    //**************************************************************************
    //                              w r i t e B y t e s
    //**************************************************************************
    public final void writeBytes(String s) throws IOException {
        dos.writeBytes(s);
    }

    /**
     * 'A' is written as 41 00.
     */
    public final void writeChar(int v) throws IOException {
        work[0] = (byte) (v);
        work[1] = (byte) (v >> 8);
        dos.write(work, 0, 2);
    }

    /**
     * Two bytes per char with no length prefix, so the reader must already know the count.
     */
    public final void writeChars(String s) throws IOException {
        final int len = s.length();
        for (int i = 0; i < len; i++) {
            this.writeChar(s.charAt(i));
        }
    }
    
    /**
     * The fourth byte is always 0. readColor ignores it and forces the colour to opaque.
     */
    public void writeColor(int aColor) throws IOException {
        int r = Color.red(aColor);
        int g = Color.green(aColor);
        int b = Color.blue(aColor);
        
        writeByte(r);
        writeByte(g);
        writeByte(b);
        writeByte(0x00);
    }

    /**
     * The length is capped at 255 because it must fit in one byte: a 300-char string writes FF and
     * then its first 255 chars. Only the low 8 bits of each char are kept.
     */
    public final void writeDelphiString(String aStr) throws IOException {
        int aStrSize_Int = aStr.length();
        if (aStrSize_Int > 255) {
            aStrSize_Int = 255;
        }
        this.writeByte(aStrSize_Int);
        for (int i = 0; i < aStrSize_Int; ++i) {
            this.write((byte) aStr.charAt(i));
        }
    }

    /**
     * The prefix is the byte count, twice the char count: "AB" gives 4.
     */
    public final void writeUTF16IntString(String str) throws IOException {
        byte[] strBytes = str.getBytes("UTF-16LE");
        this.writeInt(strBytes.length);
        this.write(strBytes);
    }

    //**************************************************************************
    //                                      w r i t e U T F 8 I n t S t r i n g
    //**************************************************************************
    public final void writeUTF8IntString(String str) throws IOException {
        byte[] strBytes = str.getBytes("UTF-8");
        this.writeInt(strBytes.length);
        this.write(strBytes);
    }

    /**
     * When the text fits, the field is one length byte plus aFixedSize bytes. For example, "héllo"
     * is 6 UTF-8 bytes; with aFixedSize 20 this writes 06, the 6 bytes, and 14 zeros, which is 21
     * bytes. That is exactly what readDelphiString(20) consumes.
     */
    public final void writeUtf8ToDelphiStr(String aUtf8Str, int aFixedSize) throws IOException {
        byte[] bytes = aUtf8Str.getBytes("UTF-8");
        int len = bytes.length;
        // Both are capped at 255 because the length must fit in a single byte, and the text at
        // aFixedSize so that it stays inside its field.
        if (aFixedSize > 255) aFixedSize = 255;
        if (len>aFixedSize) len = aFixedSize;
        writeByte(len);
        for (int i = 0; i < len; i++) {
            this.write(bytes[i]);
        }
        // Zero padding keeps the field at aFixedSize bytes after the length byte.
        if (len < aFixedSize) {
            for (int i = len; i < aFixedSize; ++i) {
                this.write(0);
            }
        }
    }

    /**
     * Same field layout as writeUtf8ToDelphiStr: a length byte, the text, then zero padding up to
     * aFixedSize. The length byte counts the UTF-8 bytes written, at most aFixedSize and 255.
     */
    public final void writeDelphiString(String aStr, int aFixedSize) throws IOException {
        byte[] bytes = aStr.getBytes("UTF-8");
        if (aFixedSize > 255) aFixedSize = 255;
        int aStrSize_Int = Math.min(bytes.length, aFixedSize);
        writeByte(aStrSize_Int);
        this.write(bytes, 0, aStrSize_Int);
        if (aStrSize_Int < aFixedSize) {
            for (int i = aStrSize_Int; i < aFixedSize; ++i) {
                this.write(0);
            }
        }
    }

    public final void writeDouble(double v) throws IOException {
        this.writeLong(Double.doubleToLongBits(v));
    }

    //**************************************************************************
    //                              w r i t e F l o a t
    //**************************************************************************
    public final void writeFloat(float v) throws IOException {
        this.writeInt(Float.floatToIntBits(v));
    }

    /**
     * Big-endian: 1 is written as 00 00 00 01, not 01 00 00 00 as writeInt does.
     */
    public final void writeBEInt(int v) throws IOException {
        this.dos.writeInt(v);
    }

    //**************************************************************************
    //                              w r i t e I n t
    //**************************************************************************
    public final void writeInt(int v) throws IOException {
        // 1 is written as 01 00 00 00; -1 as FF FF FF FF.
        work[0] = (byte) (v);
        work[1] = (byte) (v >> 8);
        work[2] = (byte) (v >> 16);
        work[3] = (byte) (v >> 24);
        dos.write(work, 0, 4);
    }

    //**************************************************************************
    //                                  w r i t e L o n g
    //**************************************************************************
    public final void writeLong(long v) throws IOException {
        work[0] = (byte) (v);
        work[1] = (byte) (v >> 8);
        work[2] = (byte) (v >> 16);
        work[3] = (byte) (v >> 24);
        work[4] = (byte) (v >> 32);
        work[5] = (byte) (v >> 40);
        work[6] = (byte) (v >> 48);
        work[7] = (byte) (v >> 56);
        dos.write(work, 0, 8);
    }

    //**************************************************************************
    //                              w r i t e S h o r t
    //**************************************************************************
    public final void writeShort(int v) throws IOException {
        // Only the low 16 bits are kept: 0x12345 is written as 45 23.
        work[0] = (byte) (v);
        work[1] = (byte) (v >> 8);
        dos.write(work, 0, 2);
    }

    /**
     * The prefix is the char count, and each char is cut to its low byte. readStringIntSize
     * decodes the result as UTF-8, which gives the same text only when every char is below 0x80.
     */
    public final void writeStringIntSize(String str) throws IOException {
        int strLenght = str.length();
        this.writeInt(strLenght);
        for (int i = 0; i < strLenght; i++) {
            this.write((byte) str.charAt(i));
        }
    }

    //**************************************************************************
    //                                  w r i t e U T F
    //**************************************************************************
    public final void writeUTF(String str) throws IOException {
        dos.writeUTF(str);
    }

    /**
     * Writes a Delphi date in double format
     * @throws IOException
     */
    public final void writeDelphiDate(double aDateOTime) throws IOException {
        // Written as the raw 8-byte double, low byte first, with no conversion.
        this.writeDouble(aDateOTime);
    }


 

}
