/*
 * Asks the user to start a deeper disk search for the installation, with wording that depends on
 * how the page was reached. An advanced-settings button lets the user change the search depth and
 * root folder. The start button passes the current values to AttendiScansioneDisco. The settings
 * live in instance fields, so they last only as long as this page.
 */
package sole.aggiornatoreporta.pages.panels;

import java.awt.Dimension;

import javax.swing.Box;
import javax.swing.JButton;

import sole.aggiornatoreporta.pages.common.BoxBasePanel;
import sole.aggiornatoreporta.pages.widget.JButtonNext;
import sole.aggiornatoreporta.pages.widget.SimpleMouseAdapter;

public final class RichiediScansioneDisco extends BoxBasePanel {
	private static final long serialVersionUID = 2617378831618483463L;

	private final JButton btnAvviaScan = new JButtonNext("Avvia ricerca");
	private final JButton btnImpostazioniAvanzate = new JButton("Impostazioni avanzate");

	/**
	 * isFromUser is true when the user asked for the search, as ScegliMedico does for 'Nessuno dei
	 * precedenti'; false means an automatic search found nothing, and the text says so.
	 */
	public RichiediScansioneDisco(boolean isFromUser) {
		if (isFromUser) {
			html.setText(""+
				"<html>"+
					"<p>Premendo il bottone '"+btnAvviaScan.getText()+"', verra' avviata una ricerca piu' approfondita.</p>"+
					"<p>\nDurante la ricerca, che potrebbe durare qualche minuto, il computer potrebbe essere rallentato.</p>"+
				"</html>"
			);
		} else {
			html.setText(""+
				"<html>"+
					"<p><b>Non ho trovato l'applicativo da aggiornare.</b>\nPremendo il bottone '"+btnAvviaScan.getText()+"', verra' avviata una ricerca piu' approfondita.</p>"+
					"<p>\nDurante la ricerca, che potrebbe durare qualche minuto, il computer potrebbe essere rallentato.</p>"+
            	"</html>"
			);
		}

		// The 10-pixel rigid areas pad both ends, and the glue pushes the start button to the
		// right edge.
		buttonPane.add(Box.createRigidArea(new Dimension(10, 0)));
		buttonPane.add(btnImpostazioniAvanzate);
		buttonPane.add(Box.createHorizontalGlue());
		buttonPane.add(btnAvviaScan);
		buttonPane.add(Box.createRigidArea(new Dimension(10, 0)));

		btnAvviaScan.addMouseListener(new SimpleMouseAdapter() {
			@Override
			protected void onClick() {
				avvioScan();
			}
		});
		btnImpostazioniAvanzate.addMouseListener(new SimpleMouseAdapter() {
			@Override
			protected void onClick() {
				impostazioniAvanzate();
			}
		});
	}

	/**
	 * Defaults are depth 5 and root C:\; each new settings dialog starts from the last values
	 * chosen.
	 */
	private int prof = 5;
	private String root = "C:\\";
	
	private void impostazioniAvanzate() {
		ImpostazioniAvanzateScansione conf = new ImpostazioniAvanzateScansione(prof, root);
		// Values are read back as soon as the constructor returns, so the user's choice must
		// already be set by then.
		prof = conf.getProfondita();
		root = conf.getRadice();
	}

	private void avvioScan() {
		// Uses the depth and root as they are at the moment of the click.
		jumpTo(new AttendiScansioneDisco(prof, root));
	}

	@Override
	public void afterPageCreated() {
	}
}
