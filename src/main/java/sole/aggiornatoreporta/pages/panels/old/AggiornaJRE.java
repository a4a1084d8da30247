/*
 * Waiting page for the Java runtime update. It stacks a small top gap, a full-width read-only
 * message and a wait animation in one column. It then hands control to a new Begin page once it
 * has been created.
 */
package sole.aggiornatoreporta.pages.panels.old;

import javax.swing.Box;
import javax.swing.JTextArea;

import sole.aggiornatoreporta.pages.panels.Begin;
import sole.aggiornatoreporta.pages.widget.JReadTextArea;
import sole.aggiornatoreporta.pages.widget.JWaitAnimation;

/**
 * Pagina di attesa durante l'aggiornamento dei Runtime Java.
 */
@Deprecated
public final class AggiornaJRE extends GridBagBasePanel {
	private static final long serialVersionUID = -2362430518364359978L;

	private final JTextArea txtAttesa=new JReadTextArea("E' in corso l'aggiornamento dei Runtime Java....\nQuesta operazione potrebbe richiedere qualche minuto e rallentare il computer.");
	private final JWaitAnimation wait=new JWaitAnimation();
	
	public AggiornaJRE() {
		txtAttesa.setText(txtAttesa.getText());
		addViewItem(Box.createVerticalStrut(4), false);
		addViewItem(txtAttesa, true);
		addViewItem(wait, false);
	}

	@Override
	public void afterPageCreated() {
		// As soon as the page reports that it was created, it jumps on to a new Begin page;
		// nothing in this class starts any update work itself.
		jumpTo(new Begin());
	}

}
