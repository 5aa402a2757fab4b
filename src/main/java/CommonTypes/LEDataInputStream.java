/*
 * Reads binary data stored in little-endian order by wrapping an InputStream in a DataInputStream
 * and rebuilding multi-byte values from an 8-byte scratch array. Single bytes, booleans,
 * modified-UTF strings and lines go straight to the DataInputStream, while chars, shorts, ints,
 * longs, floats and doubles have their byte order reversed. On top of these it decodes colors,
 * length-prefixed strings in fixed-size fields, int-prefixed UTF-8 and UTF-16LE strings, and raw
 * date doubles.
 */
package CommonTypes;

import android.graphics.Color;

import java.io.ByteArrayOutputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.logging.Level;
import java.util.logging.Logger;

public final class LEDataInputStream implements DataInput{
    private int BytesRead = 0;

    
    public synchronized int getBytesRead() {return BytesRead;}

    /**
     * Delegates to DataInputStream.readUTF, so the two-byte length prefix is read big-endian,
     * unlike the little-endian values elsewhere in this class.
     */
    public static String readUTF(DataInput in) throws IOException {
        return DataInputStream.readUTF(in);
    }
    protected final InputStream is;
    protected final DataInputStream dis;
    /**
     * Scratch buffer shared by every multi-byte read, so calls on one instance must not overlap.
     */
    protected final byte[] work;

    public static long msDelphiEpochTo1970 = 2209161600000L;
    /**
     * 60 * 60 * 24 * 1000 gives 86,400,000 milliseconds in a day.
     */
    public static final long ONE_DAY = 60L * 60L * 24L * 1000;
    
    /**
     * Creates a new instance of LEDataInputStream
     */
    public LEDataInputStream(InputStream in) {
        is = in;
        dis = new DataInputStream(in);
        work = new byte[8];
    }

    public final void close() throws IOException {
        dis.close();
    }

    /**
     * Reads the raw InputStream instead of dis, which wraps the same stream; DataInputStream does
     * not buffer, so the read position stays the same for both.
     */
    public final int read(byte[] b, int n, int x) throws IOException {
        return is.read(b, n, x);
    }

    public final boolean readBoolean() throws IOException {
        return dis.readBoolean();
    }

    public final byte readByte() throws IOException {
        return dis.readByte();
    }

    public final char readChar() throws IOException {
        dis.readFully(work, 0, 2);
        // The low byte comes first, so bytes 0x41 0x00 give 'A'.
        return (char) ((work[1] & 0xff) << 8 | (work[0] & 0xff));
    }
    
    public int readColor() throws IOException {
        int r = readUnsignedByte();
        int g = readUnsignedByte();
        int b = readUnsignedByte();
        readUnsignedByte(); // fourth byte is skipped, alpha is always opaque
        // Bytes 0x10 0x20 0x30 0x00 give 0xFF102030.
        return Color.argb(0xff, r, g, b);
    }

    public final double readDouble() throws IOException {
        return Double.longBitsToDouble(readLong());
    }

    public final float readFloat() throws IOException {
        return Float.intBitsToFloat(readInt());
    }

    public final void readFully(byte b[]) throws IOException {
        dis.readFully(b, 0, b.length);
    }

    public final void readFully(byte b[], int n, int x) throws IOException {
        dis.readFully(b, n, x);
    }

    public final int readInt() throws IOException {
        dis.readFully(work, 0, 4);
        // The top byte is left unmasked so that its sign extends into the result: bytes FF FF FF
        // FF give -1, and 01 00 00 00 give 1.
        return (work[3] << 24) | (work[2] & 0xff) << 16 | (work[1] & 0xff) << 8 | (work[0] & 0xff);
    }

    public final String readLine() throws IOException {
        return dis.readLine();
    }

    public final long readLong() throws IOException {
        dis.readFully(work, 0, 8);
        // Same order as readInt, over eight bytes; only the most significant byte keeps its sign.
        return ((long) work[7]) << 56L
                | ((long) (work[6] & 0xff)) << 48L
                | ((long) (work[5] & 0xff)) << 40L
                | ((long) (work[4] & 0xff)) << 32L
                | ((long) (work[3] & 0xff)) << 24L
                | ((long) (work[2] & 0xff)) << 16L
                | ((long) (work[1] & 0xff)) << 8L
                | ((long) (work[0] & 0xff));
    }

    public final short readShort() throws IOException {
        dis.readFully(work, 0, 2);
        int s = ((work[1] & 0xff) << 8 | (work[0] & 0xff));
        // The cast to short keeps the sign, so bytes FF 7F give 32767 and 00 80 give -32768.
        return (short) s;
    }

    public final String readUTF() throws IOException {
        return dis.readUTF();
    }

    public final int readUnsignedByte() throws IOException {
        return dis.readUnsignedByte();
    }
    public final int readUnsignedShort() throws IOException {
        dis.readFully(work, 0, 2);
        // Unlike readShort, the result stays in 0..65535, so bytes 00 80 give 32768.
        int i = (work[1] & 0xff) << 8;
        i |= (work[0] & 0xff);
        return i;
    }

    public final int skipBytes(int n) throws IOException {
        return dis.skipBytes(n);
    }

    public InputStream getIS(){
        return is;
    }

    

    public final String readDelphiString() throws IOException {
        String Result = "";
        // One length byte from 0 to 255 is followed by that many bytes, and each byte becomes a
        // char of the same value with no charset decoding.
        int size = readUnsignedByte();
        for (int i = 0; i < size; ++i) {
            Result = Result + (char) readUnsignedByte();
        }
        return Result;
    }

    public final String readDelphiString(int aFixedSize) throws IOException {
        
        int aSize = readUnsignedByte();        
        byte[] bytes = new byte[aSize];
        this.readFully(bytes);
        
        // The length byte counts UTF-8 bytes, not characters, so multi-byte text fits fewer
        // characters than the field size.
        String Result = new String(bytes,"UTF-8");
        // skip the unused rest of the fixed-size field
        for (int i = ++aSize; i <= aFixedSize; ++i) {
            // The loop runs aFixedSize minus length times. With aFixedSize 20 and length 5, i goes
            // from 6 to 20 and skips 15 bytes, so the field takes 21 bytes in all. A length above
            // aFixedSize skips nothing.
            this.readByte();
        }
        return Result;
    }

    public static final Date StrToDate(String aMMDDYYYY) {
        DateFormat df = new SimpleDateFormat("MM/dd/yyyy");
        // After a ParseException is logged, this value is returned, so an unparseable string gives
        // the 1970 epoch instead of an exception.
        Date aDate = new Date(0);
        try {
            aDate = df.parse(aMMDDYYYY);
        } catch (ParseException ex) {
            Logger.getLogger(LEDataInputStream.class.getName()).log(Level.SEVERE, null, ex);
        }
        return aDate;
    }

    /**
     *
     * @return Delphi date in double format
     * @throws IOException
     */
    public final double readDelphiDate() throws IOException {
        // The stored double is returned as is, with no conversion to epoch milliseconds.
        return this.readDouble();
    }

    //------------- w c h a r _ t s t r i n g --------------
    public final String readUTF16IntString() throws IOException {
        // The int prefix counts bytes, not characters, so "AB" arrives as 4 followed by four
        // bytes.
        final int size = this.readInt();
        byte[] bytes = readSizedBytes(size);
        return new String(bytes, 0, size, "UTF-16LE");
    }

    public final String readStringIntSize() throws IOException {
        final int size = this.readInt();
        byte[] bytes = readSizedBytes(size);
        return new String(bytes, "UTF-8");
    }

    private byte[] readSizedBytes(int size) throws IOException {
        // A negative prefix is rejected before any buffer is allocated.
        if (size < 0) {
            throw new IOException("Invalid string length: " + size);
        }
        // Memory grows with the bytes actually read instead of the declared size, so a huge
        // corrupt prefix ends in EOFException instead of a large allocation up front. A size of
        // 20000 is read as 8192, 8192 and 3616 bytes, and a size of 0 gives an empty array.
        final int chunk = Math.min(size, 8192);
        ByteArrayOutputStream out = new ByteArrayOutputStream(chunk);
        byte[] buf = new byte[chunk];
        int remaining = size;
        while (remaining > 0) {
            int n = Math.min(remaining, buf.length);
            dis.readFully(buf, 0, n);
            out.write(buf, 0, n);
            remaining -= n;
        }
        return out.toByteArray();
    }

    
    
}
