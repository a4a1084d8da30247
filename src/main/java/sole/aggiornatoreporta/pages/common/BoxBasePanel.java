/*
 * Gives pages a fixed vertical layout: a spacer, a read-only HTML panel, a data pane stacked top
 * to bottom, and a button pane laid out left to right, with fixed gaps between them. Subclasses
 * fill dataPane, buttonPane and html, and inherit the navigation and injected state of BasePanel.
 */
package sole.aggiornatoreporta.pages.common;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Insets;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JEditorPane;
import javax.swing.JPanel;

public abstract class BoxBasePanel extends BasePanel {

	private static final long serialVersionUID = 4035329784957676120L;

	protected final JPanel buttonPane = new JPanel();

	protected final JPanel dataPane = new JPanel();

	protected final JEditorPane html = new JEditorPane("text/html", "");

	/**
	 * The file name is resolved through the class loader, so it is a path from the classpath root,
	 * not from this class's package.
	 */
	protected final ImageIcon getImageIcon(String filename) {
		return new ImageIcon(this.getClass().getClassLoader().getResource(filename));
	}

	public BoxBasePanel() {
		super();
		// BoxLayout on the page axis stacks children in the order they are added, so the order of
		// the add calls below fixes the on-screen order.
		this.setLayout(new BoxLayout(this, BoxLayout.PAGE_AXIS));
		add(Box.createRigidArea(new Dimension(0, 20)));
		this.setBorder(BorderFactory.createEmptyBorder());

		html.setMargin(new Insets(20, 5, 20, 5));
		this.add(html);
		this.add(Box.createRigidArea(new Dimension(0, 25)));

		dataPane.setLayout(new BoxLayout(dataPane, BoxLayout.PAGE_AXIS));
		this.add(dataPane);

		buttonPane.setLayout(new BoxLayout(buttonPane, BoxLayout.LINE_AXIS));
		this.add(Box.createRigidArea(new Dimension(0, 25)));
		this.add(buttonPane, BorderLayout.PAGE_END);
		add(Box.createRigidArea(new Dimension(0, 15)));

		// setup html panel
		html.setBackground(new Color(245, 245, 255));
		html.setBorder(BorderFactory.createEtchedBorder());
		// Not editable and not focusable, so the HTML panel only shows text and keyboard focus
		// goes to the other controls.
		html.setEditable(false);
		html.setFocusable(false);
	}

}
