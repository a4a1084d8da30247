package sole.aggiornatoreporta.pages;

import org.apache.log4j.Logger;

import sole.aggiornatoreporta.pages.panels.Begin;

/**
 * classe main. Inizializza i logger di log4j, imposta il look&feel e avvia il
 * manager
 * 
 */
public final class Main {

	private static final Logger logger = Logger.getLogger(Main.class.getName());

	/**
	 * run() returns once the GUI is scheduled, so "Exit client" is logged while the window is
	 * still open. Startup errors are logged as fatal and rethrown.
	 */
	public static void main(String[] args) throws Throwable { // NOPMD - thrown
		logger.debug("Avvio client");
		try {

			new WinApp("Aggiornamento Client SOLE", RunConfig.newConfig(),
					"log.prop", "INSTALL_RESULT", null,
					WinApp.WINDOW_POSITION.CENTERED).run(new Begin());
		} catch (Throwable t) {
			logger.fatal("Errore inatteso dal client", t);
			throw t;
		} finally {
			logger.debug("Exit client");
		}
	}
}
