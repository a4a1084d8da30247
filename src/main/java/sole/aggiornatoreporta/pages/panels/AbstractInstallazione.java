/*
 * Runs an update installation into the selected folder when the page is shown. afterPageCreated
 * checks the target, pings the update server (offering a proxy dialog on network errors) and then
 * branches on the configuration type. Configs of type 2orNewer are backed up, removed, replaced by
 * the bundled files and rewritten from their own data. Configs of type 097 first resolve exactly
 * one doctor through the ClientManager, download a client, then back up, replace and write
 * updater.properties. Both paths end with the DLL test, a recorded result and a jump to End.
 * Subclasses provide checks, pre-identification, backup, deletion and rollback, and a shared
 * callback moves the progress bar one step per file.
 */
package sole.aggiornatoreporta.pages.panels;

import it.cup2000.ApplicationException;
import it.cup2000.utils.Encrypter;
import it.cup2000.utils.FileOperationCallback;
import it.cup2000.utils.StringUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Properties;

import javax.swing.JOptionPane;
import javax.swing.JProgressBar;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.log4j.Logger;

import sole.aggiornatoreporta.Constants;
import sole.aggiornatoreporta.Exec;
import sole.aggiornatoreporta.FileUtils;
import sole.aggiornatoreporta.client.ClientManager;
import sole.aggiornatoreporta.client.ClientTransportUtilities;
import sole.aggiornatoreporta.client.TransportParameters;
import sole.aggiornatoreporta.domain.AbstractInstallationConfig;
import sole.aggiornatoreporta.domain.InstallationConfig097;
import sole.aggiornatoreporta.domain.InstallationConfig2orNewer;
import sole.aggiornatoreporta.domain.Medici;
import sole.aggiornatoreporta.pages.common.BoxBasePanel;

public abstract class AbstractInstallazione extends BoxBasePanel {

	private static final String MSVCRDLL_NAME = "msvcr100.dll";

	/**
	 * Location of the runtime DLL inside the bundled jre7 of the newly copied client; copyMSVCRDLL
	 * copies it to the installation root.
	 */
	private static final String MSVCRDLL_PATH = File.separator + "jre7" + File.separator
			+ "bin" + File.separator + MSVCRDLL_NAME;

	private static final String SOLE_CLIENT_PATH = File.separator + Constants.FILE_PD_NEW_ROOTSOLECLIENTDIR;

	private static final long serialVersionUID = 781736211131798602L;

	/**
	 * Implementazione di FileOperationCallback. Fa avanzare la barra di
	 * progresso mano a mano che i file vengono processati.
	 */
	protected final static class FileProgressCallbackImpl implements
			FileOperationCallback {
		private final JProgressBar bar;
		private String prefix = "";
		
		private FileProgressCallbackImpl(JProgressBar bar){
			this.bar = bar;
		}

		public void setPrefix(String prefix){
			this.prefix = prefix;
		}
		
		@Override
		public void completed(File file) {
			// Each processed file adds one step; copyNew sets the maximum beforehand so the bar
			// fills as the copy proceeds.
			bar.setValue(bar.getValue()+1);
			bar.setString(prefix+" "+file.getName());
		}
	}

	private static final Logger logger = Logger.getLogger(AbstractInstallazione.class);

	/**
	 * Chiavi del file di configurazione del client di aggiornamento
	 */
	private final static String UPDATE_URL_PROPERTY = "updateUrl";
	/**
	 * Keys overwritten in updater.properties by storeUpdaterConfig; other keys in the file are
	 * kept.
	 */
	private final static String UPDATE_VERSION_PROPERTY = "version";

	/**
	 * Utilità varia
	 */
	
	private static void sleep() {
		try {
			Thread.sleep(60000L);
		} catch (InterruptedException e) { /* Eccezione vuota intenzionale. */
		}
	}
	
	/**
	 * Called after files and configuration are in place, so a failed test throws APP.TEST02 into
	 * afterPageCreated's catch, which rolls back when a backup exists.
	 */
	protected static void runDllTesterAndCheckResult(String pathInstallPorta)
			throws ApplicationException {
		logger.debug("Inizio test nuovo client - invocazione di  dllTester.exe nella cartella "
				+ pathInstallPorta);
		boolean esito = Exec.runDllTester(pathInstallPorta);
		logger.debug("Esito invocazione: " + esito);
		if (!esito) {
			throw new ApplicationException("APP.TEST02",
					"Il test della nuova versione e' terminato con esito negativo");
		}
	}

	protected final JProgressBar progressBar = new JProgressBar();

	/**
	 * May be replaced during the 097 identification loop, so afterPageCreated reads paths from it
	 * again after that loop.
	 */
	protected AbstractInstallationConfig selectedInstallation;
	
	public AbstractInstallazione(AbstractInstallationConfig selected) {
		super();

		this.selectedInstallation = selected;
		
		// String painting is switched on so the prefix and the current file name show on the bar.
		this.dataPane.add(progressBar);
		progressBar.setStringPainted(true);
		progressBar.setString("");
	}
	/**
	 * Copia il nuovo client dalla cartella src alla cartella dst.
	 * 
	 * @param src
	 */
	protected void copyNew(String src, String dst, FileProgressCallbackImpl callback) {
		logger.debug("copyNew: copia nuovo client da " + src + " a " + dst);
		FileUtils fileUtils = new FileUtils();
		try {
			progressBar.setString("Installazione nuovi file...");
			progressBar.setMaximum(fileUtils.countResources(src));
		} catch (IOException ioe) {
			throw new RuntimeException(ioe);
		}
		callback.setPrefix("Installazione nuovi file... ");
		fileUtils.setCallback(callback);
		try {
			fileUtils.copy(src, dst);
		} catch (IOException ioe) {
			throw new RuntimeException(ioe);
		}
	}
	
	/**
	 * Runs after copyNew because the source sits inside the freshly copied client folder. An
	 * existing DLL at the root is kept, and copy errors are only logged, so the installation goes
	 * on without it.
	 */
	private void copyMSVCRDLL(String pathInstallPorta) {
		logger.debug("copia di msvcr100.dll");
		try {
			File msvcrdllSource = new File(
					pathInstallPorta + SOLE_CLIENT_PATH + MSVCRDLL_PATH);
			File msvcrdllDest = new File(pathInstallPorta + File.separator + MSVCRDLL_NAME);
			if (!msvcrdllDest.exists())
				new FileUtils().copy(msvcrdllSource, msvcrdllDest);
		} catch (IOException e) {
			logger.error(e.getMessage(), e);
		}
	}
	
	/**
	 * Rimuove i file con estensione NEW
	 * 
	 * @param src
	 */
	protected void removeNew(String src, FileProgressCallbackImpl callback) {
		FileUtils fileUtils = new FileUtils(
				new FileUtils.CaseInsensitiveSimpleFilter(src, Constants.FILE_PD_NEW));
		callback.setPrefix("Rimozione nuovi file... ");
		fileUtils.setCallback(callback);
		try {
			fileUtils.delete(src);
		} catch (IOException ioe) {
			throw new RuntimeException(ioe);
		}
	}

	/**
	 * Loads the existing updater.properties, overwrites the URL and version, and adds proxy
	 * entries only when a proxy host is set. The username is written only with a host, the
	 * password only with a username, and it is encrypted with an Encrypter keyed on clientId. The
	 * domain is written whenever a username is set.
	 */
	protected static void storeUpdaterConfig(String dirPorta, String clientId,
			String updateUrl, TransportParameters params) throws ApplicationException {
		String fileName = dirPorta + SOLE_CLIENT_PATH + File.separator + "updater.properties";
		logger.debug("Aggiornamento del file: " + fileName);
		Properties updaterProperties = new Properties();
		try {
			// Only a missing file at this open reaches the outer handler and becomes APP.CFG01; a
			// FileNotFoundException from the FileWriter below is caught by the inner IOException
			// handler and becomes APP.CFG02.
			FileReader inReader = new FileReader(fileName);
			try {
				try {
					updaterProperties.load(inReader);
				} finally {
					try {
						inReader.close();
					} catch (IOException ioe) {
						logger.error(ioe.getMessage(), ioe);
					}
				}

				updaterProperties.setProperty(UPDATE_URL_PROPERTY, updateUrl);
				updaterProperties.setProperty(UPDATE_VERSION_PROPERTY, Constants.SOLE_CLIENT_VERSION);

				if (StringUtils.hasText(params.getProxyHost())) {
					updaterProperties.setProperty(TransportParameters.HOST_PROPERTY, params.getProxyHost());
					// The port is always written together with the host, converted to text.
					updaterProperties.setProperty(TransportParameters.PORT_PROPERTY, String.valueOf(params.getProxyPort()));
					if (StringUtils.hasText(params.getProxyUsername())) {
						updaterProperties.setProperty(TransportParameters.USERNAME_PROPERTY, params.getProxyUsername());
						if (StringUtils.hasText(params.getProxyPassword())) {
							String encryptedPassword = new Encrypter(clientId)
									.encrypt(params.getProxyPassword());
							updaterProperties.setProperty(TransportParameters.PASSWORD_PROPERTY,
									encryptedPassword);
						}
						updaterProperties.setProperty(TransportParameters.DOMAIN_PROPERTY, params.getProxyDomain());
					}
				}

				FileWriter outWriter = new FileWriter(fileName);
				try {
					logger.debug("Scrittura del file: " + fileName);
					updaterProperties.store(outWriter, null);
				} finally {
					try {
						outWriter.close();
					} catch (IOException ioe) {
						logger.error(ioe.getMessage(), ioe);
					}
				}
			} catch (IOException e) {
				throw new ApplicationException("APP.CFG02",
						"Errore di scrittura del file di configurazione (updater.properties)");
			} catch (GeneralSecurityException e) {
				throw new ApplicationException("APP.PW01", "Errore di cifratura della password");
			}
		} catch (FileNotFoundException e) {
			throw new ApplicationException("APP.CFG01",
					"File di configurazione non trovato (" + fileName + ")");
		}

	}

	@Override
	public void afterPageCreated() throws Throwable {
		
		logger.warn("VERSIONE INSTALLATORE: " + Constants.SOLE_CLIENT_VERSION);
		logger.warn("osname="+System.getProperty("os.name"));
		logger.warn("osversion="+System.getProperty("os.version"));

		String pathInstallPorta = selectedInstallation.getPaths().getDirPorta();
		FileProgressCallbackImpl callback = new FileProgressCallbackImpl(progressBar);

		// Stays false until a backup zip exists, so no rollback is attempted from a backup that
		// was never made.
		boolean mustRollback = false;
		String backupZipFile = null;

		try {

			// Controlli specifici alla configurazione
			preInstallCheck(pathInstallPorta);

			String clientId;

			ClientManager clientManager = manager.getClientManager();
			TransportParameters transportParameters = testUpdateServerConnection(clientManager);

			// istante comune per fare il backup e il restore
			String timestamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());

			if (selectedInstallation instanceof InstallationConfig2orNewer) {

				InstallationConfig2orNewer installazione2orNewer = (InstallationConfig2orNewer) selectedInstallation;
				clientId = installazione2orNewer.getClientId();

				// --------------------------------------
				// backup e rimozione della vecchia versione
				// --------------------------------------
				backupZipFile = pathInstallPorta + File.separator + "pdsole_2x_backup_"
						+ timestamp + ".zip";
				backupOldVersion(selectedInstallation, callback, backupZipFile);
				// Set after the backup and before deletion, so a failure while deleting, copying
				// or writing configuration restores from backupZipFile, when the RunConfig allows
				// it.
				mustRollback = config.isRollbackEnabled();
				deleteOldVersion(selectedInstallation, callback);
				// --------------------------------------

				// installazione nuovi file
				copyNew("nuova_porta", pathInstallPorta, callback);

				copyMSVCRDLL(pathInstallPorta);

				// salvataggio clientOptions.properties / clientId, identificativo server e timestamp nel db utility 
				manager.getClientManager().setLastClientId(clientId); 

				// scrittura sole.properties e updater.properties
				installazione2orNewer.writeSOLEProperties();
				installazione2orNewer.writeUpdaterProperties();

				// scrittura certificati
				installazione2orNewer.writeClientP12();
				installazione2orNewer.writeServerJKS();

			} else if (selectedInstallation instanceof InstallationConfig097) {
				// -----------------------
				// prima fase preIdentificaMedico
				// seconda fase identificaMedico, scarico del nuovo client

				List<Medici> medici = Collections.emptyList();
				// Each round lets the subclass adjust the search data and asks the server again.
				// With ripetiIdentificaMedico as shown, the loop ends only with exactly one
				// doctor, and otherwise the user retries or gets APP.M003.
				do {

					selectedInstallation = preIdentificaMedico((InstallationConfig097) selectedInstallation);

					medici = clientManager.identificaMedico(
							((InstallationConfig097) selectedInstallation).getDominio(),
							((InstallationConfig097) selectedInstallation).getAlias());

				} while (ripetiIdentificaMedico((InstallationConfig097) selectedInstallation, medici));

				// il percorso puo' essere cambiato durante l'identificazione
				pathInstallPorta = selectedInstallation.getPaths().getDirPorta();

				// Zero or several doctors are rejected here as well, in case a subclass lets the
				// loop end without exactly one match.
				if (medici.size() == 0) {
					logger.debug("Impossibile proseguire: ClientManager.identificaMedico ha restituito 0 medici !");
					throw new ApplicationException("APP.M001",
							"Aggiornamento fallito: non e' stato possibile trovare il medico con identificativo '"
									+ ((InstallationConfig097) selectedInstallation).getAlias()
									+ "'. Si prega di contattare l'HelpDesk SOLE e di segnalare l'errore.");
				} else if (medici.size() > 1) {
					logger.debug("Impossibile proseguire: ClientManager.identificaMedico ha restituito "
							+ medici.size() + " medici !");
					throw new ApplicationException(
							"APP.M002",
							"Aggiornamento fallito: sono stati trovati "
									+ medici.size()
									+ " medici con identificativo '"
									+ ((InstallationConfig097) selectedInstallation).getAlias()
									+ "'. Si prega di contattare l'HelpDesk SOLE e di segnalare l'errore.");
				}
				Medici medico = medici.get(0);
				logger.debug("Posso proseguire: ClientManager.identificaMedico ha restituito 1 medico");
				// The download comes before the backup, so a download failure leaves mustRollback
				// false and the old client in place.
				ClientManager.InstallableClient client = clientManager
						.downloadNewClient(medico.getCodiceFiscale(),
								((InstallationConfig097) selectedInstallation).getDominio(),
								((InstallationConfig097) selectedInstallation).getAlias(),
								/* codiceAzienda= */medico.getCodiceAzienda(), medico.getId(),
								pathInstallPorta);

				// --------------------------------------
				// backup e rimozione della vecchia versione
				// --------------------------------------
				backupZipFile = pathInstallPorta + File.separator + "pdsole_097_backup_"
						+ timestamp + ".zip";
				backupOldVersion(selectedInstallation, callback, backupZipFile);
				mustRollback = config.isRollbackEnabled();
				deleteOldVersion(selectedInstallation, callback);
				// --------------------------------------

				// installazione nuovi file
				copyNew("nuova_porta", pathInstallPorta, callback);

				copyMSVCRDLL(pathInstallPorta);

				// scrittura clientOptions.properties
				clientId = client.install(pathInstallPorta);

				// salvataggio clientId, identificativo serve e timestamp
				// nel db
				// utility
				manager.getClientManager().setLastClientId(clientId);
				logger.debug("Client id ottenuto dall'installatore server: " + clientId);

				// scrittura updater.properties
				storeUpdaterConfig(pathInstallPorta, clientId, config.getUpdateUrl()
						.toString(), transportParameters);
			} else {
				// An unknown config type fails before any backup, so no rollback happens.
				throw new RuntimeException("Installazione non conosciuta");
			}

			// test client
			runDllTesterAndCheckResult(pathInstallPorta);

			String userMessage = "Installazione completata con successo";
			// Only when rollback is enabled and forced: a successful update is undone from the
			// backup, yet still reported with the SUCCESS code and a suffix on the message.
			if (config.isRollbackEnabled() && config.isForceRollback()) {
				logger.error("Aggiornamento riuscito ma ROLLBACK forzato; forceRollback="
						+ config.isForceRollback());
				userMessage += " - ROLLBACK forzato";
				rollback(pathInstallPorta, callback, backupZipFile);
			}

			// installazione terminata con successo
			ApplicationException success = new ApplicationException("SUCCESS",
					"Installazione OK",
					userMessage, false);
			clientManager.setInstallResult(clientId, success.getCode(),
					success.getUserMessage());

			jumpTo(new End(success));

		} catch (Throwable t) {
			logger.error("Aggiornamento fallito; mustRollback="+mustRollback+". Causa del fallimento: ", t);

			if (mustRollback) {
				rollback(pathInstallPorta, callback, backupZipFile);
			}
			throw t;
		}

	}

	/**
	 * Operazioni preliminari all'identificazione del medico.
	 * 
	 * @param installazione097 configurazione corrente
	 * @return configurazione da usare per l'identificazione
	 */
	protected abstract InstallationConfig097 preIdentificaMedico(
			InstallationConfig097 installazione097);

	/**
	 * Returns false when exactly one doctor was found. For any other count the user is asked: yes
	 * returns true to repeat the search, no throws APP.M003.
	 */
	protected boolean ripetiIdentificaMedico(InstallationConfig097 installazione097,
			List<Medici> medici) throws ApplicationException {
		boolean ripetiIdentificaMedico = false;
		if (medici.size() != 1) {
			if (JOptionPane.showConfirmDialog(this, "Sono stati trovati " + medici.size()
					+ " medici.\nCambiare dati di ricerca medico?", "Errore identificazione",
					JOptionPane.YES_NO_OPTION, JOptionPane.ERROR_MESSAGE) == JOptionPane.YES_OPTION) {
				ripetiIdentificaMedico = true;
			} else {
				throw new ApplicationException(
						"APP.M003",
						"Installazione fallita: impossibile identificare univocamente il medico " + installazione097);
			}
		}
		return ripetiIdentificaMedico;
	}
	
	protected abstract void preInstallCheck(String pathInstallPorta) throws ApplicationException;
	
	/**
	 * Any HTTP response, whatever its status code, counts as reaching the server; only an
	 * IOException leads to the proxy prompt. The loop repeats until a request succeeds or the user
	 * declines, which throws APP.TRA01.
	 */
	protected TransportParameters testUpdateServerConnection(ClientManager clientManager) throws ApplicationException {
		// test connessione update server e inizializza parametri connessioni
		// http
		TransportParameters transportParameters = clientManager.getTransportParameters();
		HttpClient httpClient = ClientTransportUtilities.createHttpClient(transportParameters);
		HttpGet ping = new HttpGet(config.getUpdateUrl().toString());
		boolean updateServerContacted = false;
		while (!updateServerContacted) {
			try {
				HttpResponse response = httpClient.execute(ping);
				logger.debug("update server HTTP status code: "
						+ response.getStatusLine().getStatusCode());
				updateServerContacted = true;
			} catch (IOException e) {
				logger.error(e.getMessage(), e);
			} finally {
				// Releasing the connection in every case keeps it from being left in use before
				// the next attempt with new parameters.
				ping.releaseConnection();
			}
			if (!updateServerContacted) {
				transportParameters = askToConfigureHttpProxy(transportParameters);
				if (transportParameters == null) {
					throw new ApplicationException("APP.TRA01",
							"Non e' stato possibile contattare il server di aggiornamento. "
									+ "\nAggiornamento annullato dall'utente.");
				} else {
					// The new parameters also go to the ClientManager, so the later identification
					// and download use the same proxy; they are returned for storeUpdaterConfig.
					clientManager.initTransport(transportParameters);
					httpClient = ClientTransportUtilities.createHttpClient(transportParameters);
				}
			}
		}
		return transportParameters;
	}
	
	/**
	 * Returns the parameters from the proxy dialog when the user agrees, or null when the user
	 * answers no, which ends the connection loop.
	 */
	protected TransportParameters askToConfigureHttpProxy(
			TransportParameters transportParameters) throws ApplicationException {
		// chiede se si desidera configurare http proxy
		if (JOptionPane
				.showConfirmDialog(
						this,
						"Si \u00e8 verificato un errore di rete: se la postazione \u00e8 all\u2019interno di una LAN aziendale,\n"
						+ "\u00e8 necessario inserire i parametri per l'accesso a Internet.\n"
						+ "Procedere ora?",
						"Impossibile contattare il server", JOptionPane.YES_NO_OPTION,
						JOptionPane.ERROR_MESSAGE) == JOptionPane.YES_OPTION) {
			ImpostazioniProxyHttp proxydlg = new ImpostazioniProxyHttp(transportParameters);
			return proxydlg.getTransportParameters();
		} else {
			return null;
		}
	}
	
	/**
	 * The zip name comes from afterPageCreated, with a prefix for the version and the shared
	 * timestamp.
	 */
	protected abstract void backupOldVersion(AbstractInstallationConfig installazione, FileProgressCallbackImpl callback, String backupZipFile);
	
	protected abstract void deleteOldVersion(AbstractInstallationConfig installazione, FileProgressCallbackImpl callback);
	
	/**
	 * Called only after backupZipFile has been set, whether the rollback follows a failure or is
	 * forced.
	 */
	protected abstract void rollback(String pathInstallPorta, FileProgressCallbackImpl callback, String backupZipFile);

}
