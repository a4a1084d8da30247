/*
 * Final page of the update. It turns the outcome, success or failure, into an
 * ApplicationException, shows its message, and lets the user leave. The exit button stays disabled
 * until afterPageCreated has tried to record the result through the client manager, when that is
 * required.
 */
package sole.aggiornatoreporta.pages.panels;

import it.cup2000.ApplicationException;

import javax.swing.JButton;

import sole.aggiornatoreporta.pages.common.BoxBasePanel;
import sole.aggiornatoreporta.pages.widget.SimpleMouseAdapter;

public final class End extends BoxBasePanel {

	private static final long serialVersionUID = 7755682952446733287L;

	private final JButton btnExit = new JButton("Esci");

	private final ApplicationException ae;

	public End(final Throwable t) {
		this.btnExit.setEnabled(false);

		this.logger.debug("End installazione", t);

		if (t instanceof ApplicationException)
			this.ae = (ApplicationException)t;
		else
			this.ae = new ApplicationException("APP.999", t.getMessage(), "Errore interno", t);

		// SUCCESS shows only the user message; any other code gets a prefix, e.g. "Aggiornamento
		// fallito - [APP.999]".
		if ("SUCCESS".equals(this.ae.getCode())) {
			this.html.setText(this.ae.getUserMessage());
		}
		else {
			this.html.setText("Aggiornamento fallito - [" + this.ae.getCode() + "]\n" + this.ae.getUserMessage());
		}

		this.btnExit.setIcon(getImageIcon("system-log-out.png"));
		this.btnExit.addMouseListener(new SimpleMouseAdapter() {

			@Override
			protected void onClick() {
				// The button is disabled again at once, so repeated clicks do not call exit twice.
				End.this.btnExit.setEnabled(false);
				End.this.exit();
			}

		});

		this.buttonPane.add(this.btnExit);
	}

	@Override
	public void afterPageCreated() {
		if (this.ae.mustPersist()) {
			try {
				this.manager.getClientManager().setInstallResult(this.manager.getClientManager().getLastClientId(), this.ae.getCode(), this.ae.getMessage());
			} catch(final Throwable t2) {
				this.logger.fatal("Errore mascherato durante End, errore di invocazione della set_installa_result", t2);
			}
		}

		this.btnExit.setEnabled(true);
	}

}
