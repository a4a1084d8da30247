/*
 * Entry page of the update. It checks that the system drive has enough free space, then asks the
 * user to close the clinical record application. After that it searches the default paths for
 * installations and moves to doctor selection, or to the disk scan request when none is found. Any
 * stop goes to End with an error code.
 */
package sole.aggiornatoreporta.pages.panels;

import it.cup2000.ApplicationException;

import java.io.File;

import javax.swing.JOptionPane;

import sole.aggiornatoreporta.logic.Manager;
import sole.aggiornatoreporta.pages.common.BoxBasePanel;

public final class Begin extends BoxBasePanel {
	private static final long serialVersionUID = 827444678728605267L;

	private long mbFreeRequired = 250;

	private static long getFreeMegabytes() {
		String root;
		File[] listRoots = File.listRoots();
		// When the first filesystem root is "/", the system is treated as Unix-like. Otherwise the
		// C drive is checked.
		if (listRoots.length>0 && "/".equals(listRoots[0].getPath()))
			root="/";
		else
			root ="C://";
		// Integer division truncates, so 262,143,999 free bytes give 249 MB, which fails the 250
		// MB requirement.
		return new File(root).getFreeSpace()/1048576;
	}

	public void afterPageCreated() throws ApplicationException {
		logger.debug("afterPageCreated");
		long freeMb = getFreeMegabytes();
		if (freeMb < mbFreeRequired) {
			jumpTo(new End(new ApplicationException("APP.009", "Spazio sull'unita' \"C:\" insufficiente: necessari "+mbFreeRequired+"MB, disponibili: "+freeMb+"MB")));
		}
		else {
			int opt = JOptionPane.showConfirmDialog(this,
					"Per proseguire nell'installazione è necessario assicurarsi di aver chiuso l'applicativo di cartella clinica.\n"+
					"Premere OK per proseguire o Annulla per interrompere l'installazione.",
					"Attenzione: chiudere cartella clinica",
					JOptionPane.OK_CANCEL_OPTION, JOptionPane.WARNING_MESSAGE);
			// Only Cancel stops the process. Closing the dialog carries on to the search.
			if (JOptionPane.CANCEL_OPTION==opt) {
				jumpTo(new End(new ApplicationException("APP.U001", "Aggiornamento annullato dall'utente.")));
				return;
			}
			Manager.InstallationConfigMultiVersion defRes = manager.searchPDConfigsInDefaulPaths();
			if (defRes.isEmpty()) {
				// No installation was found in the default paths, so the user is asked about a
				// full disk scan. The argument is false.
				jumpTo(new RichiediScansioneDisco(false));
			}
			else {
				jumpTo(new ScegliMedico(defRes, null));
			}
		}
	}
}
