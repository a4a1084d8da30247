/*
 * Base panel that lays components out in a single GridBagLayout column. Each addViewItem call puts
 * its component in the next row, so items appear top to bottom in call order. The boolean flags
 * choose how the component stretches within its cell.
 */
package sole.aggiornatoreporta.pages.panels.old;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;

import sole.aggiornatoreporta.pages.common.BasePanel;

/**
 * Pannello base dove si vuole usare un GridBagLayout.
 */
@Deprecated
abstract class GridBagBasePanel extends BasePanel {
	private static final long serialVersionUID = -4510118995184183944L;

	public GridBagBasePanel() {
		setLayout(new GridBagLayout());
	}
	
	/**
	 * Row index for the next item, bumped on every add; it is never reset, so items cannot be
	 * inserted between existing rows.
	 */
	private int y=0;
	
	protected final void addViewItem(Component c, boolean expandHorizontal) {
		addViewItem(c, expandHorizontal, false);
	}
	
	protected final void addViewItem(Component c, boolean expandHorizontal, boolean expandVertical) {
		final GridBagConstraints gc=new GridBagConstraints();
		gc.anchor=GridBagConstraints.PAGE_START;
		// Every row gets the same 0.1 weight, so any extra height is shared equally among rows
		// instead of all going to the last one.
		gc.weighty=0.1;
		gc.gridx=0;
		gc.gridy=y++;
		// With neither flag set, fill stays NONE and the component keeps its preferred size,
		// anchored at the top of its cell.
		if (expandHorizontal && expandVertical) {
			gc.fill=GridBagConstraints.BOTH;
		} else if (expandHorizontal) {
			gc.fill=GridBagConstraints.HORIZONTAL;
		} else if (expandVertical) {
			gc.fill=GridBagConstraints.VERTICAL;
		}
		add(c, gc);
	}
}
