/*
 * Static helpers that split integers into bytes, nibbles and 16-bit words and rebuild them.
 * LITTLE_BIG chains them to reverse the byte order of an int.
 */
package CommonTypes;

public class ByteFx
{
	public static final byte HIBYTE(short value)
	{
		// Shifting a short right sign-extends, but LOWBYTE's mask keeps only the former bits 8 to
		// 15, so 0x8012 gives the byte 0x80.
		return LOWBYTE((short) (value >> 8));
	}

	public static final short HIWORD(int value)
	{
		return LOWWORD(value >> 16);
	}

	public static final byte HINIBBLE(byte value)
	{
		return LOWNIBBLE((byte) (value >> 4));
	}

	public static int LITTLE_BIG(int value)
	{
		// The bytes inside each word are swapped, then MAKEINT takes the old high word as its low
		// half, so 0x11223344 becomes 0x44332211.
		short loword = LOWWORD(value);
		short hiword = HIWORD(value);

		loword = MAKESHORT(HIBYTE(loword), LOWBYTE(loword));
		hiword = MAKESHORT(HIBYTE(hiword), LOWBYTE(hiword));

		value = MAKEINT(hiword, loword);
		return value;
	}

	public static final byte LOWBYTE(short value)
	{
		return (byte) (value & 0xFF);
	}

	public static final byte LOWNIBBLE(byte value)
	{
		return (byte) (value & 0xF);
	}

	public static final short LOWWORD(int value)
	{
		return (short) (value & 0xFFFF);
	}

	public static final byte MAKEBYTE(byte loNibble, byte hiNibble)
	{
		// Bits of loNibble above the low four are ORed in as they are, so loNibble is expected to
		// be in 0 to 15.
		return (byte) (loNibble | (byte) (hiNibble << 4));
	}

	public static final int MAKEINT(short lo, short hi)
	{
		return (lo & 0xFFFF) | (hi << 16);
	}

	public static final short MAKESHORT(byte lo, byte hi)
	{
		return (short) ((lo & 0xFF) | (short) (hi << 8));
	}
}
