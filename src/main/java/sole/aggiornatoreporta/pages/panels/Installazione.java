/*
 * Installs the new port version into a folder that holds no earlier port, showing progress text in
 * the panel. It fills in the install steps left open by AbstractInstallazione: no pre-install
 * check, no backup, no removal of an old version, and a rollback that only deletes the newly
 * written files. Before the doctor is identified, it runs the DatiMedico step, which returns the
 * configuration used next. main runs on the current directory: it sets up logging, asks for HTTP
 * proxy settings and stores the updater configuration.
 */
package sole.aggiornatoreporta.pages.panels;

import it.cup2000.ApplicationException;

import org.apache.log4j.PropertyConfigurator;

import sole.aggiornatoreporta.Paths;
import sole.aggiornatoreporta.client.TransportParameters;
import sole.aggiornatoreporta.domain.AbstractInstallationConfig;
import sole.aggiornatoreporta.domain.InstallationConfig097;

/**
 * Installazione della nuova versione.
 * 
 * Qui vengono visualizzati i progressi.
 * 
 */
public class Installazione extends AbstractInstallazione {
	private static final long serialVersionUID = 1L;

	public static void main(String[] args) throws ApplicationException {
		// Loads the logging setup from log.prop on the classpath, so the file must be packaged
		// with the classes.
		PropertyConfigurator.configure(Installazione.class.getClassLoader().getResource("log.prop"));
		Paths paths = new Paths("", "");
		InstallationConfig097 selectedInstallation = new InstallationConfig097(".", null, paths);
		AbstractInstallazione obj = new Installazione(selectedInstallation);
		TransportParameters proxyParams = new TransportParameters(0, null, 0, null, null, null, null, null, false);
		TransportParameters transportParams = obj.askToConfigureHttpProxy(proxyParams);
		storeUpdaterConfig(".", "clientId", "updateUrl", transportParams);
	}

	public Installazione(final InstallationConfig097 selected) {
		super(selected);

		// The message names the target folder taken from the configuration's Paths.
		html.setText("Installazione in corso di '"+selectedInstallation.getPaths().getDirPorta()+"'... attendere");
	}

	/**
	 * No checks are run here; ScegliCartella already rejects folders that contain old-port or
	 * new-port files.
	 */
	@Override
	protected void preInstallCheck(final String pathInstallPorta) throws ApplicationException {
	}

	@Override
	protected void backupOldVersion(final AbstractInstallationConfig installazione, final FileProgressCallbackImpl cb, final String zipFilename) {
		// do nothing
	}

	@Override
	protected void deleteOldVersion(final AbstractInstallationConfig installazione, final FileProgressCallbackImpl cb) {
		// do nothing
	}

	/**
	 * No backup zip is written for a fresh folder, so zipFilename is not used; undoing the install
	 * only removes what was just copied.
	 */
	@Override
	protected void rollback(final String pathInstallPorta, final FileProgressCallbackImpl cb, final String zipFilename) {
		progressBar.setString("Rimuovo nuovi file");
		html.setText("Test della nuova versione fallito: annullamento installazione..." );
		removeNew(pathInstallPorta, cb);
	}

	@Override
	protected InstallationConfig097 preIdentificaMedico(InstallationConfig097 selectedInstallation) {
		// Hands the configuration to a DatiMedico step and continues with the configuration it
		// returns.
		return new DatiMedico(selectedInstallation).getInstallationConfig();
	}
}
