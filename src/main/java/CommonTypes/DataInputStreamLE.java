/*
 * Adds little-endian readers, least significant byte first, next to DataInputStream's big-endian
 * methods, all reading from the same wrapped stream.
 */
package CommonTypes;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

public class DataInputStreamLE extends DataInputStream
{
	public int readByteLE() throws IOException
	{
		return in.read();
	}

	public int readWordLE() throws IOException
	{
		int ch1 = in.read();
		int ch2 = in.read();
		
		return ((ch2<<8) + (ch1<<0));
	}

	public long readDWordLE() throws IOException
	{
		int ch1 = in.read();
		int ch2 = in.read();
		int ch3 = in.read();
		int ch4 = in.read();
		
		// The cast to long keeps the top byte unsigned, so the bytes FF FF FF FF give 4294967295
		// here but -1 from readIntLE.
		return (((long)ch4<<24) + (ch3<<16) + (ch2<<8) + (ch1<<0));
	}

	public int readIntLE() throws IOException
	{
		int ch1 = in.read();
		int ch2 = in.read();
		int ch3 = in.read();
		int ch4 = in.read();
		
		// Only this reader checks for the end of the stream: read returns -1 there, which makes
		// the OR negative.
		if ((ch1 | ch2 | ch3 | ch4) < 0) throw new EOFException();
		return ((ch4<<24) + (ch3<<16) + (ch2<<8) + (ch1<<0));
	}

	public long readCardinalLE() throws IOException
	{
		return readDWordLE();
	}

	public DataInputStreamLE(InputStream in)
	{
		super(in);
	}
}
