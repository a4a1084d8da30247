/*
 * Page that shows a caller-supplied message and a button to start the Java runtime update. A click
 * on the button replaces this page with the AggiornaJRE waiting page. It does nothing when it is
 * first created.
 */
package sole.aggiornatoreporta.pages.panels.old;

import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JTextArea;

import sole.aggiornatoreporta.pages.widget.JButtonNext;
import sole.aggiornatoreporta.pages.widget.JReadTextArea;
import sole.aggiornatoreporta.pages.widget.SimpleMouseAdapter;

/**
 * Richiesta all'utente di avviare l'aggiornamento dei Runtime Java.
 */
@Deprecated
public final class RichiediAggiornaJRE extends GridBagBasePanel {
	private static final long serialVersionUID = -6185497966459302480L;

	private final JButton btnAvviaScan=new JButtonNext("Aggiorna Java Runtime");
	private final JTextArea txtAvvisoScan=new JReadTextArea();
	
	public RichiediAggiornaJRE(String txt) {
		txtAvvisoScan.setText(txt);
		addViewItem(Box.createVerticalStrut(4), false);
		addViewItem(txtAvvisoScan, true);
		addViewItem(btnAvviaScan, false);
		
		// Only a mouse listener is attached, so the update starts on a mouse release over the
		// button; activating the button from the keyboard does not start it.
		btnAvviaScan.addMouseListener(new SimpleMouseAdapter(){

			@Override
			protected void onClick() {
				RichiediAggiornaJRE.this.avvioUpdateJRE();
			}
			
		});
	}
	
	@Override
	public void afterPageCreated() {
		
	}
	
	private void avvioUpdateJRE() {
		jumpTo(new AggiornaJRE());
	}

}
