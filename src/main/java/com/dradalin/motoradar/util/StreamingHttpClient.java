/*
 * Speaks HTTP/1.1 over a raw socket so a POST body can be streamed in chunks while the reply is
 * awaited. Calls go in order: connect, any number of write calls, finish, then getResponseBody,
 * and close last. getResponseBody may block on another thread while writes continue. write and
 * finish lock the instance so chunk framing from two threads never mixes, and finish sends the
 * terminator at most once.
 */
package com.dradalin.motoradar.util;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URI;

/****************************************************************
 * StreamingHttpClient
 * 
 * One HTTP POST whose body is sent while it is being produced (chunked transfer encoding). One
 * thread writes the body while another waits in getResponseBody, and the server may answer
 * before the body ends.
 *****************************************************************/

public class StreamingHttpClient {

	private static final int CONNECT_TIMEOUT = 10000; // milliseconds
	/**
	 * Applies to every blocking read in getResponseBody. A server silent for 60 s makes it throw
	 * SocketTimeoutException.
	 */
	private static final int READ_TIMEOUT = 60000; // milliseconds

	private URI uri;
	private Socket socket = null;
	private OutputStream out;
	/**
	 * Keeps finish from sending the zero-size terminator twice.
	 */
	private boolean finished = false;

	public StreamingHttpClient(URI uri) {
		this.uri = uri;
	}

	/**
	 * Connects and sends the request line and headers.
	 */
	public void connect() throws IOException {
		int port = uri.getPort() == -1 ? 80 : uri.getPort();
		// An empty path becomes "/", because a request line needs one.
		String path = uri.getRawPath() == null || uri.getRawPath().length() == 0 ? "/" : uri.getRawPath();
		if (uri.getRawQuery() != null) {
			path += "?" + uri.getRawQuery();
		}

		socket = new Socket();
		socket.connect(new InetSocketAddress(uri.getHost(), port), CONNECT_TIMEOUT);
		socket.setSoTimeout(READ_TIMEOUT);
		out = socket.getOutputStream();

		StringBuilder head = new StringBuilder();
		head.append("POST ").append(path).append(" HTTP/1.1\r\n");
		// The port is always included, even 80, giving for example "Host: h:80".
		head.append("Host: ").append(uri.getHost()).append(":").append(port).append("\r\n");
		head.append("User-Agent: ").append(Util.getUserAgent()).append("\r\n");
		head.append("Content-Type: application/octet-stream\r\n");
		head.append("Transfer-Encoding: chunked\r\n");
		// Connection: close makes the server end its reply by closing. The unsized branch of
		// getResponseBody relies on that.
		head.append("Connection: close\r\n\r\n");
		writeRaw(head.toString());
	}

	/**
	 * Sends the bytes as one chunk of the body.
	 */
	public void write(byte[] b, int offset, int length) throws IOException {
		if (length == 0) {
			return; // an empty chunk would end the body
		}
		// Locked so that a chunk's size line, data and CRLF go out together, even when finish runs
		// on another thread.
		synchronized (this) {
			// 300 bytes are framed as "12c\r\n", the bytes, then "\r\n".
			out.write((Integer.toHexString(length) + "\r\n").getBytes("US-ASCII"));
			out.write(b, offset, length);
			writeRaw("\r\n");
		}
	}

	/**
	 * Ends the request body.
	 */
	public synchronized void finish() throws IOException {
		if (!finished) {
			finished = true;
			// A zero-size chunk followed by an empty trailer ends the body.
			writeRaw("0\r\n\r\n");
		}
	}

	/**
	 * Blocks until the server answers and returns the body of the reply. An error status throws
	 * an IOException.
	 */
	public String getResponseBody() throws IOException {
		// Reads the socket directly, so this can run before finish when the server answers early.
		InputStream in = new BufferedInputStream(socket.getInputStream());
		String status = readLine(in);
		String[] parts = status.split(" ");
		// "HTTP/1.1 200 OK" splits to parts[1] "200". Any code not starting with 2, for example
		// 404 or 301, throws.
		if (parts.length < 2 || !parts[1].startsWith("2")) {
			throw new IOException("HTTP status: " + status);
		}

		int contentLength = -1;
		boolean chunked = false;
		String line;
		// Header lines are read until the empty one that ends them; readLine has already dropped
		// the CR.
		while ((line = readLine(in)).length() > 0) {
			String lower = line.toLowerCase();
			if (lower.startsWith("content-length:")) {
				// 15 is the length of "content-length:", so "Content-Length: 42" gives 42.
				contentLength = Integer.parseInt(line.substring(15).trim());
			} else if (lower.startsWith("transfer-encoding:") && lower.contains("chunked")) {
				chunked = true;
			}
		}

		ByteArrayOutputStream body = new ByteArrayOutputStream();
		if (chunked) {
			int size;
			// A size line such as "1a;ext=x" gives 26. The zero-size chunk stops the loop, and any
			// trailer after it is left unread.
			while ((size = Integer.parseInt(readLine(in).split(";")[0].trim(), 16)) > 0) {
				copy(in, body, size);
				// Consumes the CRLF that follows each chunk's data.
				readLine(in);
			}
		} else if (contentLength >= 0) {
			copy(in, body, contentLength);
		} else {
			// With neither a length nor chunking, the body is read until the server closes, which
			// Connection: close requests.
			copy(in, body, Integer.MAX_VALUE);
		}
		// Always decoded as UTF-8, whatever charset the reply declares.
		return body.toString("UTF-8");
	}

	public void close() throws IOException {
		if (socket != null) {
			// Closing the socket also makes a thread blocked in getResponseBody fail with a
			// SocketException.
			socket.close();
		}
	}

	public boolean isConnected() {
		// Socket.isConnected stays true after a successful connect even when the peer hangs up.
		// Only close or a failed connect makes this false.
		return socket != null && socket.isConnected() && !socket.isClosed();
	}

	private void writeRaw(String s) throws IOException {
		out.write(s.getBytes("US-ASCII"));
		// Flushed after each piece, so headers and chunks reach the server at once rather than
		// waiting in a buffer.
		out.flush();
	}

	private static String readLine(InputStream in) throws IOException {
		StringBuilder sb = new StringBuilder();
		int c;
		// Reads byte by byte so no body bytes are consumed past the line. End of stream before a
		// newline throws instead of returning a partial line.
		while ((c = in.read()) != '\n') {
			if (c == -1) {
				throw new IOException("Connection closed");
			}
			if (c != '\r') {
				sb.append((char) c);
			}
		}
		return sb.toString();
	}

	// copies up to length bytes, fewer if the stream ends first
	private static void copy(InputStream in, ByteArrayOutputStream out, int length) throws IOException {
		byte[] b = new byte[4096];
		int n;
		// Stops after length bytes or at end of stream, whichever comes first. Integer.MAX_VALUE
		// therefore means read until the end.
		while (length > 0 && (n = in.read(b, 0, Math.min(b.length, length))) > 0) {
			out.write(b, 0, n);
			length -= n;
		}
	}
}
