/*
 * Label showing only the wait1.gif image from the classpath root; Swing plays animated GIFs on its
 * own.
 */
package sole.aggiornatoreporta.pages.widget;

import javax.swing.ImageIcon;
import javax.swing.JLabel;

public final class JWaitAnimation extends JLabel {
	private static final long serialVersionUID = 4225226813358191029L;

	public JWaitAnimation() {
		setIcon(new ImageIcon(getClass().getClassLoader().getResource("wait1.gif")));
	}
}
