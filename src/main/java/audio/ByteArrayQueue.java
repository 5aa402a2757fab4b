package audio;

import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;

/**
 * FIFO byte buffer. The live bytes are array[offset .. offset+length), and there is no locking
 * here, so callers on several threads must synchronize.
 */
public class ByteArrayQueue {
	// Buffer
	private byte[] array;
	// Offset
	private int offset = 0;
	// Length
	private int length = 0;
	// Get the buffer
	public byte[] array() { return array; }
	// Get the offset
	public int offset() { return offset; }
	// Get the length
	public int length() { return length; }
	/**
	 * Constructor
	 */
	public ByteArrayQueue(int initialCapacity) {
		// A capacity of 0 is allowed, because the first add grows the array to exactly the added
		// size.
		array = new byte[initialCapacity];
	}
	/**
	 * Clear queue
	 */
	public void clear() {
		// Only resets the indices. The array keeps its current capacity.
		length = offset = 0;
	}
	/**
	 * Set capacity
	 */
	public void setCapacity(int size) {
		// Create internal buffer
		byte newArray[] = new byte[Math.max(size, length)];
		// Copy in buffer
		System.arraycopy(array, offset, newArray, 0, length);
		// Store
		this.array = newArray;
		// Restart offset
		this.offset = 0;
	}
	/**
	 * Add data at the end of the byte array
	 */
	public void add(byte[] buffer) {
		add(buffer, 0, buffer.length);
	}
	/**
	 * Add data at the end of the byte array
	 */
	public void add(byte[] buffer, int initindex, int len) {
		// Grows to double the capacity or to the needed size, whichever is larger. For example,
		// capacity 32 with 30 queued plus 10 added gives sum 40, so the new capacity is 64. If the
		// total fits but the tail would run past the end, the live bytes are first moved to the
		// front.
		int sum = length + len;
		// If the data is larger
		if (sum > array.length) {
			// Increase array size
			setCapacity(Math.max(array.length << 1, sum));
		} else if ((offset + sum) > array.length) {
			// If we have run out of space
			System.arraycopy(array, offset, array, 0, length);
			// No more offset
			offset = 0;
		}
		// Append at the end
		System.arraycopy(buffer, initindex, array, offset + length, len);
		// Inc size
		length = sum;
	}
	/**
	 * Return an output stream
	 */
	public OutputStream getOutputStream() {
		//  Return
		return new OutputStream() {
			@Override
			public void write(int b) {
				write(new byte[]{(byte)b}, 0, 1);
			}
			@Override
			public void write(byte[] b, int off, int len) {
				// Every write goes straight into the queue, so the queue grows without limit.
				add(b,off,len);
			}
		};
	}
	/**
	 * Extract data from the byte array
	 */
	public void remove(byte[] b) {
		// Remove data from byte
		remove(b, 0, b.length);
	}
	/**
	 * Remove data from byte array
	 */
	public void remove(byte[] b, int off, int len) {
		// Copy to user buffer
		System.arraycopy(array, offset, b, off, len);
		// Remove it
		remove(len);
	}
	/**
	 * Remove data from byte array
	 */
	public void remove(int len) {
		// Inc offset
		offset += len;
		// Remove length
		length -= len;
		// If it is zero
		if (length == 0) {
			// If the buffer has grown large
			if (array.length>1024) {
				// Set initial capacity
				array = new byte[32];
				// Reset offset anyway
				offset = 0;
			}
		}
	}
	/**
	 * Get an input stream
	 */
	public InputStream getInputStream() {
		// Return
		return new InputStream() {
			@Override
			public int read() {
				// Create one sized data
				byte b[] = new byte[1];
				// Read from buffer
				if (read(b, 0, 1) <= 0)
					//No byte readed
					return -1;
				// Convert utnsignd char
				return ((int)b[0])&0xFF;
			}
			// On an empty queue this returns 0, not -1. The single-byte read() turns that into -1.
			@Override
			public int read(byte[] b, int off, int len) {
				// Calculate number of bytes
				int readed = Math.min(len, length());
				// Remove them from buffer
				remove(b, off, readed);
				// Return number of bytes readed
				return readed;
			}
		};
	}
	/**
	 * Convert to string
	 */
	@Override
	public String toString() {
		// Return byte string
		return new String(array, offset, length);
	}
	/**
	 * To string
	 */
	public String toString(String charset) throws UnsupportedEncodingException {
		// Return byte string
		return new String(array, offset, length, charset);
	}
}
