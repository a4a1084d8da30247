package it.cup2000.utils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Stream helpers.
 */
public final class IOUtils
{
	private IOUtils()
	{ // per utility statiche
	}

	/**
	 * The bytes of all the streams, in order.
	 */
	public static byte[] toByteArray(InputStream[] streams) throws IOException
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		for (InputStream in : streams)
		{
			int len;
			while ((len = in.read(buf)) != -1)
				out.write(buf, 0, len);
		}
		return out.toByteArray();
	}
}
