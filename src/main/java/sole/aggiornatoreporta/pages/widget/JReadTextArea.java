/*
 * Text area the user can read but can neither edit nor focus; both constructors apply the same two
 * settings.
 */
package sole.aggiornatoreporta.pages.widget;

import javax.swing.JTextArea;

public final class JReadTextArea extends JTextArea {
	private static final long serialVersionUID = 7611059628455930642L;
	public JReadTextArea(String txt) {
		super(txt);
		setEditable(false);
		setFocusable(false);
	}
	public JReadTextArea() {
		setEditable(false);
		setFocusable(false);
	}
}
