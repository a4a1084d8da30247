package sole.aggiornatoreporta.logic;

import it.cup2000.utils.ValidatorUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;

import org.apache.log4j.Logger;

import sole.aggiornatoreporta.Constants;
import sole.aggiornatoreporta.FileSearcher;
import sole.aggiornatoreporta.FileUtils;
import sole.aggiornatoreporta.Paths;
import sole.aggiornatoreporta.XMLUtils;
import sole.aggiornatoreporta.client.ClientManager;
import sole.aggiornatoreporta.domain.InstallationConfig097;
import sole.aggiornatoreporta.domain.InstallationConfig2orNewer;

/**
 * Logica dell'aggiornatore: ricerca delle installazioni, stato di sole.dll, copia delle DLL e
 * disinstallazione.
 */
public final class Manager {

	private static final Logger logger = Logger.getLogger(Manager.class);

	/**
	 * Cartelle in cui si cercano le installazioni prima di chiedere la scansione del disco.
	 */
	private static final List<String> DEFAULT_PATHS = Collections.unmodifiableList(Arrays.asList("C:/MIRAWMMG_HIDDEN/exe"));

	/**
	 * Il pacchetto della nuova porta, copiato da copyNew e rimosso da selfUninstall.
	 */
	private static final String NUOVA_PORTA = "nuova_porta";

	private static final String SMARTCARD_DLL = "act.dll";

	/**
	 * Le installazioni trovate, divise per versione.
	 */
	public static final class InstallationConfigMultiVersion {
		private final List<InstallationConfig097> v097 = new ArrayList<InstallationConfig097>();
		private final List<InstallationConfig2orNewer> v2orNewer = new ArrayList<InstallationConfig2orNewer>();

		public List<InstallationConfig097> getV097() {
			return v097;
		}

		public List<InstallationConfig2orNewer> getV2orNewer() {
			return v2orNewer;
		}

		public int getTotalSize() {
			return v097.size() + v2orNewer.size();
		}

		public boolean isEmpty() {
			return getTotalSize() == 0;
		}
	}

	private final ClientManager clientManager;

	public Manager(ClientManager clientManager) {
		this.clientManager = clientManager;
	}

	public ClientManager getClientManager() {
		return clientManager;
	}

	/**
	 * Cerca da root fino a prof livelli le cartelle con sole.dll: quelle con soledll_classpath.conf
	 * sono installazioni 2.x, quelle con sole_classpath.conf installazioni 0.97.
	 */
	public InstallationConfigMultiVersion searchPDConfigs(int prof, String root) {
		InstallationConfigMultiVersion ret = new InstallationConfigMultiVersion();
		for (Paths paths : new FileSearcher(Arrays.asList(Constants.SOLE_DLL), prof).searchPDFromRoot(root)) {
			File dir = new File(paths.getDirPorta());
			try {
				if (new File(dir, Constants.FILE_PD_NEW[0]).isFile()) {
					LinkedHashMap<String, String> updaterProperties = readProperties(new File(dir, InstallationConfig2orNewer.PATH_PDNEW_UPDATERROPERTIES));
					ret.v2orNewer.add(new InstallationConfig2orNewer(paths, updaterProperties, updaterProperties.get("version"),
							readProperties(new File(dir, InstallationConfig2orNewer.PATH_PDNEW_SOLEPROPERTIES)),
							Files.readAllBytes(new File(dir, InstallationConfig2orNewer.PATH_PDNEW_CLIENTP12).toPath()),
							Files.readAllBytes(new File(dir, InstallationConfig2orNewer.PATH_PDNEW_SERVERJKS).toPath())));
				} else if (new File(dir, Constants.FILE_PD_OLD[0]).isFile()) {
					XMLUtils conf = new XMLUtils(new File(dir, "conf.sole"));
					ret.v097.add(new InstallationConfig097(conf.getValueFromXPath("/conf/alias/text()"),
							conf.getValueFromXPath("/conf/dominio/text()"), paths));
				}
			} catch (Exception e) {
				logger.warn("Installazione non leggibile in " + dir + ": " + e.getMessage(), e);
			}
		}
		return ret;
	}

	/**
	 * Each non-blank line not starting with '#' is split at its first '='; key and value are kept
	 * as written, in file order.
	 */
	private static LinkedHashMap<String, String> readProperties(File file) throws IOException {
		LinkedHashMap<String, String> map = new LinkedHashMap<String, String>();
		BufferedReader br = new BufferedReader(new FileReader(file));
		try {
			String line;
			while ((line = br.readLine()) != null) {
				if (line.trim().length() == 0 || line.startsWith("#")) {
					continue;
				}
				int eq = line.indexOf('=');
				map.put(eq < 0 ? line : line.substring(0, eq), eq < 0 ? "" : line.substring(eq + 1));
			}
		} finally {
			br.close();
		}
		return map;
	}

	public InstallationConfigMultiVersion searchPDConfigsInDefaulPaths() {
		InstallationConfigMultiVersion ret = new InstallationConfigMultiVersion();
		for (String path : searchExistingPDDefaulPaths()) {
			InstallationConfigMultiVersion found = searchPDConfigs(0, path);
			ret.v097.addAll(found.v097);
			ret.v2orNewer.addAll(found.v2orNewer);
		}
		return ret;
	}

	/**
	 * Le cartelle di default che esistono.
	 */
	public String[] searchExistingPDDefaulPaths() {
		List<String> ret = new ArrayList<String>();
		for (String path : DEFAULT_PATHS) {
			if (new File(path).isDirectory()) {
				ret.add(path);
			}
		}
		return ret.toArray(new String[ret.size()]);
	}

	/**
	 * sole.dll is in use when it exists and can't be opened for writing: the clinical application
	 * holds it open.
	 */
	public boolean isSoleDllInUse(String dir) {
		File dll = new File(dir, Constants.SOLE_DLL);
		if (!dll.exists()) {
			return false;
		}
		try {
			new RandomAccessFile(dll, "rw").close();
			return false;
		} catch (IOException e) {
			logger.debug(dll + " in uso: " + e.getMessage());
			return true;
		}
	}

	/**
	 * Copia la libreria della smartcard, risorsa act.dll del classpath, in %SystemRoot%\System32.
	 */
	public void copySmartcardDLL() throws IOException {
		String systemRoot = System.getenv("SystemRoot");
		if (systemRoot == null) {
			throw new IOException("SystemRoot non impostata");
		}
		InputStream in = Manager.class.getClassLoader().getResourceAsStream(SMARTCARD_DLL);
		if (in == null) {
			throw new IOException("Risorsa non trovata: " + SMARTCARD_DLL);
		}
		File dest = new File(new File(systemRoot, "System32"), SMARTCARD_DLL);
		logger.debug("copySmartcardDLL in " + dest);
		org.apache.commons.io.FileUtils.copyInputStreamToFile(in, dest);
	}

	/**
	 * Rimuove il pacchetto dell'installatore; gli errori sono solo registrati.
	 */
	public void selfUninstall() {
		try {
			new FileUtils().delete(NUOVA_PORTA);
		} catch (Throwable t) {
			logger.error("Errore durante selfUninstall", t);
		}
	}

	public static boolean isCorrectCodiceFiscale(String codiceFiscale) {
		return ValidatorUtils.isItalianFiscalCodeValid(codiceFiscale);
	}

	/**
	 * L'indirizzo fisico della prima interfaccia di rete non di loopback che ne ha uno, come
	 * "00-1A-2B-..."; "" se non ce n'e'.
	 */
	public static String getFirstEthAddress() {
		try {
			Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
			while (interfaces != null && interfaces.hasMoreElements()) {
				NetworkInterface ni = interfaces.nextElement();
				byte[] mac = ni.isLoopback() ? null : ni.getHardwareAddress();
				if (mac != null && mac.length > 0) {
					StringBuilder sb = new StringBuilder();
					for (byte b : mac) {
						sb.append(sb.length() > 0 ? "-" : "").append(String.format("%02X", b));
					}
					return sb.toString();
				}
			}
		} catch (SocketException e) {
			logger.warn("getFirstEthAddress: " + e.getMessage(), e);
		}
		return "";
	}
}
