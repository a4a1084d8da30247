/*
 * Static helpers for character encodings. One drops a leading UTF-8 byte order mark from a Reader.
 * The others guess the charset of some bytes. The stream overloads copy the stream into a byte
 * array and pass it to the byte-array overload, which configures a CharsetToolkit and returns its
 * guess.
 */
package it.cup2000;

import it.cup2000.charset.CharsetToolkit;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PushbackReader;
import java.io.Reader;
import java.nio.charset.Charset;

public class EncodingUtilities {
	
	private EncodingUtilities() {}

	public static Reader buildReaderForUtf8ByteOrderMark(final Reader reader) throws IOException {
		final PushbackReader pushbackReader = new PushbackReader(new BufferedReader(reader));
		char[] c = new char[1];  
		// read first character in reader
		if(pushbackReader.read(c) != -1) {
			// If the first char is U+FEFF it is consumed and not pushed back, so callers never see
			// it; an empty reader returns the wrapper with nothing read.
			if( c[0] != '\uFEFF') { // if not BOM
				pushbackReader.unread(c); // unread the char readed as first
			} else {
				System.out.println("found bom in reader");
			}
		}
		return pushbackReader;
	}
	
	/**
	 * Helper method to guess stream encoding with CharsetToolkit 
	 * 
	 * @param inputStream, not null
	 * @return Charset as guessed
	 */
	public static Charset guessEncoding(InputStream inputStream) throws IOException {
		return guessEncoding(inputStream, null);
	}
	
	public static Charset guessEncoding(InputStream inputStream, Charset defaultCharset) throws IOException {
		Assertion.checkNull(inputStream, "inputStream can't be null");
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		// Copies one byte at a time for as long as available() reports more bytes.
		while (inputStream.available() > 0) {
			baos.write(inputStream.read());
		}
		byte[] buffer = baos.toByteArray();
		baos.close();
		return guessEncoding(buffer, defaultCharset);
	}
	
	public static Charset guessEncoding(byte[] buffer) {
		return guessEncoding(buffer, null);
	}
	
	public static Charset guessEncoding(byte[] buffer, Charset defaultCharset) {
		Assertion.checkNull(buffer, "buffer can't be null");
		CharsetToolkit charsetToolkit;
		// A null default charset selects the toolkit's one-argument constructor; otherwise the
		// given charset is passed as its default.
		if (defaultCharset == null) {
			charsetToolkit = new CharsetToolkit(buffer);
		} else {
			charsetToolkit = new CharsetToolkit(buffer, defaultCharset);
		}
		// Every overload ends here, so 8-bit enforcement is on for all guesses.
		charsetToolkit.setEnforce8Bit(true);
		return charsetToolkit.guessEncoding();
	}
	

	
}
