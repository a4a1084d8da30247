/*
 * Button with the given text and a next.png icon loaded from the root of the classpath.
 */
package sole.aggiornatoreporta.pages.widget;

import javax.swing.ImageIcon;
import javax.swing.JButton;

public final class JButtonNext extends JButton {
	private static final long serialVersionUID = 2766811059946820099L;
	
	public JButtonNext(String txt) {
		super(txt);
		setIcon(new ImageIcon(getClass().getClassLoader().getResource("next.png")));
	}
}
