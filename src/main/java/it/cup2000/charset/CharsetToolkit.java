package it.cup2000.charset;

import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

/**
 * Guesses the charset of a byte buffer: byte-order mark first, then 7-bit, then UTF-8 validity,
 * else the default charset.
 */
public class CharsetToolkit {
	private final byte[] buffer;
	private final Charset defaultCharset;
	private boolean enforce8Bit = false;

	public CharsetToolkit(byte[] buffer) {
		this(buffer, Charset.defaultCharset());
	}

	public CharsetToolkit(byte[] buffer, Charset defaultCharset) {
		this.buffer = buffer;
		this.defaultCharset = defaultCharset;
	}

	/**
	 * With enforce8Bit, bytes that are all 7-bit give the default charset instead of US-ASCII.
	 */
	public void setEnforce8Bit(boolean enforce8Bit) {
		this.enforce8Bit = enforce8Bit;
	}

	public Charset guessEncoding() {
		if (startsWith(0xEF, 0xBB, 0xBF)) {
			return StandardCharsets.UTF_8;
		}
		if (startsWith(0xFF, 0xFE)) {
			return StandardCharsets.UTF_16LE;
		}
		if (startsWith(0xFE, 0xFF)) {
			return StandardCharsets.UTF_16BE;
		}
		boolean sevenBit = true;
		for (byte b : buffer) {
			if (b < 0) {
				sevenBit = false;
				break;
			}
		}
		if (sevenBit) {
			return enforce8Bit ? defaultCharset : StandardCharsets.US_ASCII;
		}
		try {
			StandardCharsets.UTF_8.newDecoder().decode(ByteBuffer.wrap(buffer));
			return StandardCharsets.UTF_8;
		} catch (CharacterCodingException e) {
			return defaultCharset;
		}
	}

	private boolean startsWith(int... bom) {
		if (buffer.length < bom.length) {
			return false;
		}
		for (int i = 0; i < bom.length; i++) {
			if ((buffer[i] & 0xFF) != bom[i]) {
				return false;
			}
		}
		return true;
	}
}
