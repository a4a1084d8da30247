/*
 * Writes the text held by the GZIP/Base64 event destination to a fixed file on the C: drive, and
 * prints any I/O failure instead of rethrowing it.
 */
package sole.aggiornatoreporta.diagnostic;

import it.cup2000.log.GZIPBase64EventDestinationFactory;

import java.io.FileWriter;
import java.io.IOException;

class RemoteErrorManagerImpl {
	public static void persist() {
		FileWriter fw;
		try {
			fw = new FileWriter("C:/LOGBASE64.TXT");
			try {
				fw.write(GZIPBase64EventDestinationFactory.getEventDestination().getLog());
			} finally {
				fw.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}

	}
}
