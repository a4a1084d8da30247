/*
 * Shows a waiting animation while the disk is searched from the given root for installations to
 * update. Once the page is shown, the search either opens doctor selection with what it found or
 * fails with APP.003 when nothing is found.
 */
package sole.aggiornatoreporta.pages.panels;

import it.cup2000.ApplicationException;

import sole.aggiornatoreporta.logic.Manager;
import sole.aggiornatoreporta.pages.common.BoxBasePanel;
import sole.aggiornatoreporta.pages.widget.JWaitAnimation;

public final class AttendiScansioneDisco extends BoxBasePanel {


	private static final long serialVersionUID = 2617378831618483463L;

	private final JWaitAnimation wait = new JWaitAnimation();
	/**
	 * Passed unchanged, together with root, to searchPDConfigs.
	 */
	private final int prof;
	private final String root;
	public AttendiScansioneDisco(int prof, String root) {
		this.prof = prof;
		this.root = root;
		this.html.setText("E' in corso la ricerca dell'applicativo....\nNOTA BENE: durante la ricerca, che potrebbe durare qualche minuto, il computer sara' rallentato.");
		this.dataPane.add(wait);
	}

	/* (non-Javadoc)
	 * @see sole.aggiornatoreporta.pages.common.BoxBasePanel#afterPageCreated()
	 */
	@Override
	public void afterPageCreated() throws ApplicationException {
		// The search runs synchronously inside afterPageCreated, and the result decides which page
		// comes next.
		Manager.InstallationConfigMultiVersion found = manager.searchPDConfigs(prof, root);
		if (found.isEmpty()) {
			throw new ApplicationException("APP.003", "Impossibile procedere:\nNon e' stato trovato il software da aggiornare, contattare l'HelpDesk SOLE e segnalare l'errore.");
		}
		// The second argument is passed as null, as in Begin.
		jumpTo(new ScegliMedico(found, null));
	}
}
