package com.garnotec.android.sdk.security.JNCryptor;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

class StreamUtils {
	/**
	 * Read bytes from an InputStream until either the buffer is entirely
	 * consumed or there is no more data in the InputStream.
	 * 
	 * @param stream
	 * @param bytes
	 * @return Number of bytes read into buffer. If fewer bytes were returned
	 *         than the length of the buffer, then we know that the end of the
	 *         stream was reached.
	 * @throws IOException
	 */
	static int readAllBytes(InputStream stream, byte[] bytes)
			throws IOException {
		int index = 0;
		
		while (index < bytes.length) {
			// A single read may return fewer bytes than asked, so this loops until the buffer is
			// full or the stream ends.
			int bytesRead = stream.read(bytes, index, bytes.length - index);
			
			// -1 marks end of stream, e.g. 10 bytes available for a 16-byte buffer returns 10.
			if (bytesRead == -1) {
				// There is no more data to read.
				return index;
			}
			
			index += bytesRead;
		}
		
		return index;
	}

	/**
	 * Read bytes from an InputStream until the buffer is entirely consumed, or
	 * fail trying.
	 * 
	 * @param stream
	 * @param bytes
	 * @throws IOException
	 *             an IOException or EOFException if it was impossible to read
	 *             enough bytes to fill the buffer
	 */
	static void readAllBytesOrFail(InputStream stream, byte[] bytes)
			throws IOException {
		int bytesRead = readAllBytes(stream, bytes);
		
		// A short read becomes an EOFException; an empty buffer returns 0 and passes.
		if (bytesRead != bytes.length) {
			throw new EOFException(String.format(
					"Expected %d bytes but read %d bytes.", bytes.length,
					bytesRead));
		}
	}
}
