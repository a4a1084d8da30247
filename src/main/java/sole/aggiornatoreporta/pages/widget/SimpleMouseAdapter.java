/*
 * Mouse adapter that turns a button release inside the component into one onClick call. Entering
 * and leaving set a flag that the release then checks. All other mouse callbacks are final no-ops,
 * so subclasses supply only onClick.
 */
package sole.aggiornatoreporta.pages.widget;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;

public abstract class SimpleMouseAdapter extends MouseAdapter {
	
	/**
	 * True between mouseEntered and mouseExited.
	 */
	private boolean inButton=false;

	@Override
	public final void mouseClicked(MouseEvent e) {
		
	}
	
	@Override
	public final void mousePressed(MouseEvent e) {
		
	}
	
	@Override
	public final void mouseWheelMoved(MouseWheelEvent e) {
		
	}

	@Override
	public final void mouseDragged(MouseEvent e) {
		
	}

	@Override
	public final void mouseMoved(MouseEvent e) {
		
	}
	
	@Override
	public final void mouseExited(MouseEvent e) {
		inButton=false;
	}
	
	@Override
	public final void mouseEntered(MouseEvent e) {
		inButton=true;
	}
	
	@Override
	public final void mouseReleased(MouseEvent e) {
		// A press inside that is dragged out and released outside gives no click, because
		// mouseExited has already cleared the flag.
		if (inButton) {
			onClick();
		}
	}
	
	protected abstract void onClick();
	
	
}
