/*
 * Holds the configuration read from a porta of version 2 or newer: the updater and SOLE properties
 * kept in insertion order, the client.p12 and server.jks bytes, and the previous version string.
 * The write methods recreate these files under the porta directory given by Paths. getMedicoToShow
 * derives the displayed doctor from the clientId in the updater properties.
 */
package sole.aggiornatoreporta.domain;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import sole.aggiornatoreporta.Paths;

public final class InstallationConfig2orNewer extends AbstractInstallationConfig {

	private static final String CLIENTID_KEY = "clientId";

	private final LinkedHashMap<String, String> updaterProperties;
	private final LinkedHashMap<String, String> soleProperties;

	private final byte[] clientP12;
	private final byte[] serverJKS;

	private final String oldVersion;

	public static final String PATH_PDNEW_SOLEPROPERTIES = "sole_client/current/classes/conf/sole.properties";
	public static final String PATH_PDNEW_UPDATERROPERTIES = "sole_client/updater.properties";
	public static final String PATH_PDNEW_CLIENTP12 = "sole_client/current/classes/client.p12";
	public static final String PATH_PDNEW_SERVERJKS = "sole_client/current/classes/server.jks";

	/**
	 * Writes each entry as key=value on its own line, in the map's iteration order, replacing any
	 * existing file. An IOException becomes a RuntimeException, and errors while closing are
	 * ignored.
	 */
	static private void writeMapAsFile(Map<String, String> map, String file) {

		BufferedWriter bw = null;
		try {
			// getParentFile is non-null here because both callers pass the porta directory, a
			// slash and a relative path.
			new File(file).getParentFile().getAbsoluteFile().mkdirs();

			bw = new BufferedWriter(new FileWriter(file));
			Set<Map.Entry<String, String>> set = map.entrySet();
			for (Map.Entry<String, String> e : set) {
				bw.write(e.getKey() + "=" + e.getValue());
				bw.newLine();
			}
		} catch (IOException ioe) {
			throw new RuntimeException(ioe);
		} finally {
			try {
				if (bw != null) {
					bw.close();
				}
			} catch (IOException e) {
			}
		}
	}

	public void writeUpdaterProperties() {
		writeMapAsFile(updaterProperties,
				getPaths().getDirPorta() + "/" + PATH_PDNEW_UPDATERROPERTIES);
	}

	public void writeSOLEProperties() {
		writeMapAsFile(soleProperties,
				getPaths().getDirPorta() + "/" + PATH_PDNEW_SOLEPROPERTIES);
	}

	public void writeClientP12() {
		// Unlike the property writers, writeBin creates no parent directories, so the classes
		// folder must already exist.
		writeBin(clientP12, PATH_PDNEW_CLIENTP12);
	}

	public void writeServerJKS() {
		writeBin(serverJKS, PATH_PDNEW_SERVERJKS);
	}

	/**
	 * Resolves filename against the porta directory and overwrites that file with all of b.
	 * Failures to open or to write both surface as RuntimeException.
	 */
	public void writeBin(byte[] b, String filename) {

		FileOutputStream fileOuputStream = null;
		try {
			fileOuputStream = new FileOutputStream(getPaths().getDirPorta()
					+ "/" + filename);
			fileOuputStream.write(b);
		} catch (FileNotFoundException fnfe) {
			throw new RuntimeException(fnfe);
		} catch (IOException ioe) {
			throw new RuntimeException(ioe);
		} finally {
			try {
				if (fileOuputStream != null) {
					fileOuputStream.close();
				}
			} catch (IOException e) {
			}
		}

	}

	public InstallationConfig2orNewer(Paths paths,
			LinkedHashMap<String, String> updaterProperties, String oldVersion,
			LinkedHashMap<String, String> soleProperties, byte[] clientP12,
			byte[] serverJKS) {
		super(paths);
		this.updaterProperties = updaterProperties;
		this.soleProperties = soleProperties;
		this.clientP12 = clientP12;
		this.oldVersion = oldVersion;
		this.serverJKS = serverJKS;
	}

	public Map<String, String> getUpdaterProperties() {
		return updaterProperties;
	}

	public Map<String, String> getSoleProperties() {
		return soleProperties;
	}

	/**
	 * Returns null when the updater properties have no clientId key.
	 */
	public String getClientId() {
		return updaterProperties.get(CLIENTID_KEY);
	}

	@Override
	protected String getMedicoToShow() {
		String clientId = getClientId();
		if (clientId == null) {
			// nessun clientId in updater.properties: non riconosciuto
			return clientId;
		}

		// A clientId of four underscore-separated tokens, such as "A_B_C_D", is shown as "A~B".
		// Any other count, such as "A_B" or "A_B_C_" (trailing empty token dropped), is returned
		// unchanged.
		String[] tokens = clientId.split("_");
		if (tokens.length != 4) {
			// non riconosciuto, esco con clientId non modificato
			return clientId;
		}

		return tokens[0] + "~" + tokens[1];
	}

	@Override
	protected String getVersionePortaToShow() {
		return oldVersion;
	}

}
