package SocketCommunication;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.Socket;
import java.net.UnknownHostException;

/**
 * This class encapsulates "static" methods specific to syviRia but not belonging
 * to a specific class.
 */

public class syviRiaSocketTools {

	/**
	 * This function creates a socket and raises all the different types of
	 * exceptions it encounters along the way.
	 *
	 * @param SocketType
	 * @param ProxyAddress
	 * @param ProxyPort
	 * @return the new socket connection created
	 * @throws UnknownHostException
	 * @throws IOException
	 */
	public static Socket createSocket(int SocketType, String ProxyAddress, int ProxyPort) throws UnknownHostException, IOException {
		Socket formSocket;

		// SocketType picks the socket kind: 1 bypasses any proxy, 2 routes through the SOCKS proxy
		// at ProxyAddress:ProxyPort, 3 connects right away to that address, and any other value
		// gives a plain socket. Only case 3 returns a connected socket; the others still need
		// connect().
		switch (SocketType) {
			case 1: // direct
				formSocket = new Socket(Proxy.NO_PROXY);
				break;
			case 2: // socks
				final InetSocketAddress proxyAddress = new InetSocketAddress(ProxyAddress, ProxyPort);
				final Proxy proxy = new Proxy(Proxy.Type.SOCKS, proxyAddress);
				formSocket = new Socket(proxy);
				break;
			case 3: // connected to the given address
				formSocket = new Socket(ProxyAddress, ProxyPort);
				break;
			default: // other
				formSocket = new Socket();
		}
		return formSocket;
	}

	/**
	 * Sends an HTTP CONNECT for host:port over an already connected proxy socket. It returns the
	 * same socket only when the proxy answers with status 200, and otherwise throws IOException
	 * with the status line.
	 */
	public static Socket doHTTPTunnelHandshake(Socket httpTunnelSocket, String syviria_domain_host, int port, boolean proxyUserNeeded, String proxyUser,
			String proxyPW) throws IOException {

		final char CR = '\r';
		final char LF = '\n';

		final OutputStream proxyOutputStream = httpTunnelSocket.getOutputStream();

		// this string is the command which tells the proxy server that we want
		// to end up on the given host and port
		String connectString = "CONNECT " + syviria_domain_host + ":" + port + " HTTP/1.0\n" +
				"User-Agent: syviRiaLive7" +
				CR + LF;

		// check if we need proxy auth
		if (proxyUserNeeded) {
			connectString += "Proxy-Authorization: Basic " + Base64.encode(proxyUser + ":" + proxyPW) + CR + LF;
		}

		// an empty line ends the request headers
		connectString += "\r\n";

		/* send the request */
		byte[] bytes;
		try {
			bytes = connectString.getBytes("ASCII7");
		}
		catch (final UnsupportedEncodingException ex) {
			bytes = connectString.getBytes();
		}

		proxyOutputStream.write(bytes);
		proxyOutputStream.flush();

		/*
		 * Now wait & read the response.
		 */
		final byte[] buf = new byte[200];

		int bufIdx = 0;
		final InputStream proxyInputStream = httpTunnelSocket.getInputStream();
		int newlinesCnt = 0;
		boolean newLinesAreDone = false;

		// Reads until two LF bytes arrive with only CR between them, which is the blank line
		// ending the reply headers. Only the first line is kept, cut to 200 bytes, because
		// newLinesAreDone stops collecting after the first LF.
		while (newlinesCnt < 2) {
			final int nextByte = proxyInputStream.read();
			if (nextByte < 0) {
				throw new IOException("Unexpected EOF from proxy");
			}
			if (nextByte == LF) {
				newlinesCnt++;
				newLinesAreDone = true;
			}
			else if (nextByte != CR) {
				newlinesCnt = 0;
				if (!newLinesAreDone && bufIdx < 200) {
					buf[bufIdx] = (byte) nextByte;
					bufIdx++;
				}
			}
		}

		String replyText = null;
		try {
			replyText = new String(buf, 0, bufIdx, "ASCII7");
		}
		catch (final UnsupportedEncodingException ex) {
			replyText = new String(buf, 0, bufIdx);
		}

		// Only the status code is checked; any reason text after 200 is accepted.
		if (replyText.startsWith("HTTP/1.0 200") | replyText.startsWith("HTTP/1.1 200")) {
			return httpTunnelSocket;
		}
		else {
			throw new IOException("Unable to tunnel.\n  Proxy returns \"" + replyText + "\"");
		}
	}
}
