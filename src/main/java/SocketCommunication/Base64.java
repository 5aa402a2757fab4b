/*
 * Encodes the UTF-8 bytes of a string as standard Base64 text, using java.util.Base64.
 */
package SocketCommunication;

import java.nio.charset.StandardCharsets;

/** Base64 for the proxy's Basic authorization header. */
public class Base64 {
	public static String encode(String s) {
		return java.util.Base64.getEncoder().encodeToString(s.getBytes(StandardCharsets.UTF_8));
	}
}
