package sole.aggiornatoreporta.pages;

import java.io.File;
import java.io.IOException;

import sole.aggiornatoreporta.pages.panels.BeginExternalUpdater;

/**
 * classe main. Inizializza i logger di log4j, imposta il look&feel e avvia il
 * manager
 * 
 */

@Deprecated
public class MainExternalUpdater {

	public static void main(String[] args) throws IOException {

		// Needs two arguments. The log goes three directories above args[1].
		String logTo = new File(args[1], "../../../log_sole_206_updader.log")
				.getCanonicalPath();

		// With rollback disabled, uninstall on exit is disabled too.
		new WinApp("Aggiornamento Client SOLE", RunConfig
				.newConfig(RunConfig.RollbackPreference.disable), "logExternalUpdater.prop",
				"UPGRADE205_RESULT", logTo, WinApp.WINDOW_POSITION.ON_TOP)
				.run(new BeginExternalUpdater(args[0], args[1]));
	}
}
