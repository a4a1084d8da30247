/*
 * Shows a modal dialog where the user picks a search depth from 0 to 10 and a drive root to scan.
 * The constructor fills the root combo from getRoots and then blocks while the dialog is open.
 * Afterwards, callers read getProfondita and getRadice. These start as the depth passed in and the
 * first listed root. Only OK with an existing directory replaces them, so closing the window keeps
 * those initial values.
 */
package sole.aggiornatoreporta.pages.panels;

import it.cup2000.utils.StringUtils;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.ArrayList;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;

public final class ImpostazioniAvanzateScansione extends JDialog {

	private static final long serialVersionUID = -4084073603504190243L;

	private final JLabel lblProf = new JLabel("Profondita':");
	
	private final JComboBox comboProf = new JComboBox(new Integer[] {
			0,1,2,3,4,5,6,7,8,9,10
		});
	
	private final JLabel lblRadice = new JLabel("Unita':");
	
	private final JComboBox comboRadice;
	/**
	 * l'etichetta per i messaggi di errore
	 */
	private final JLabel lblError = new JLabel();

	/**
	 * i dati inseriti nella dialog
	 */
	private int retProf;
	/**
	 * Starts as the first root in the combo. That is the default root when getRoots found it, or
	 * null when no root qualified.
	 */
	private String retRoot;
	
	public int getProfondita() {
		return this.retProf;
	}

	public String getRadice() {
		return this.retRoot;
	}

	/**
	 * Restituisce le unita' leggibili escluse A e B, con quella di default per prima.
	 */
	protected static String[] getRoots(String defaultRoot) {
		final ArrayList<String> ret = new ArrayList<String>();
		
		// For example, roots A:\, C:\ and D:\ with default D:\ give [D:\, C:\]: A is skipped and D
		// is moved to the front.
		for(final File f : File.listRoots()) {
			final String s = f.toString();
			
			if (s.startsWith("A"))
				continue;
			if (s.startsWith("B"))
				continue;
			
			if (!f.canRead())
				continue;

			// The match is exact string equality against File.toString, so the default must use
			// the same form as the listed root, including any trailing separator.
			if (s.equals(defaultRoot)) {
				ret.add(0, s);
			}
			else {
				ret.add(s);
			}
		}
		
		return ret.toArray(new String[ret.size()]);
	}

	/**
	 * valorizza i dati iniziali e crea i componenti grafici
	 */
	public ImpostazioniAvanzateScansione(
			final int prof,
			final String defaultRoot) {
		super((Frame)null, "Impostazioni avanzate di ricerca", true);

		this.retProf = prof;

		// prepara la label degli errori
		this.lblError.setForeground(Color.RED);
		final Font font = this.lblError.getFont();
		final Font boldFont = new Font(font.getFontName(), Font.BOLD, font.getSize());
		this.lblError.setFont(boldFont);
		
		// setta i combo box
		this.comboProf.setSelectedItem(prof);
		this.comboRadice = new JComboBox(getRoots(defaultRoot));
		this.retRoot = (String) this.comboRadice.getSelectedItem();

		// la finestra non e' ridimensionabile
		setResizable(false);

		// posiziona i componenti nel pannello centrale
		final JPanel messagePane = new JPanel();
		messagePane.add(this.lblProf);
		messagePane.add(this.comboProf);
		this.lblProf.setLabelFor(this.comboProf);

		messagePane.add(this.lblRadice);
		this.lblRadice.setLabelFor(this.comboRadice);
		messagePane.add(this.comboRadice);
		getContentPane().add(messagePane);

		// posiziona il pulsante nel pannello inferiore
		final JPanel buttonPane = new JPanel();
		final JButton button = new JButton("OK");
		buttonPane.add(button);
		button.addActionListener(new ActionListener() {
			public void actionPerformed(final ActionEvent e) {
				boolean correct = false;
				final String root = (String) ImpostazioniAvanzateScansione.this.comboRadice.getSelectedItem();
				// The checks run in order and stop at the first failure: empty selection, then a
				// missing path, then a path that is not a directory. Each failure sets its own
				// message in the north label.
				if (StringUtils.hasText(root)) {
					final File dir = new File(root);
					if (dir.exists()) {
						if (dir.isDirectory()) {
							correct = true;
						}
						else {
							ImpostazioniAvanzateScansione.this.lblError.setText("Il percorso deve essere una cartella, non un file");
						}
					}
					else {
						ImpostazioniAvanzateScansione.this.lblError.setText("Il percorso indicato non esiste");
					}
				}
				else {
					ImpostazioniAvanzateScansione.this.lblError.setText("Specificare un percorso");
				}
				
				if (correct) {
					ImpostazioniAvanzateScansione.this.retProf = (Integer) ImpostazioniAvanzateScansione.this.comboProf.getSelectedItem();
					ImpostazioniAvanzateScansione.this.retRoot = root;
					ImpostazioniAvanzateScansione.this.setVisible(false);
					ImpostazioniAvanzateScansione.this.dispose();
				}
				else {
					// Repacks so the dialog grows to show the error text; the dialog stays open.
					ImpostazioniAvanzateScansione.this.pack();
				}
			}
		});

		// assembla la dialog
		getContentPane().add(this.lblError, BorderLayout.NORTH);
		getContentPane().add(buttonPane, BorderLayout.SOUTH);
		// imposta il pulsante di chiusura
		setDefaultCloseOperation(DISPOSE_ON_CLOSE);

		// ridimensiona il tutto
		pack();

		// rendi visibile e centra nello schermo
		final Dimension d = getSize();
		final Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
		// Centred horizontally, with the top edge at one third of the free vertical space.
		setLocation(
				(int)((screenSize.width - d.getWidth())/2),
				(int)(((screenSize.height - d.getHeight())/3))
		);

		// The dialog is modal, so this call blocks until OK succeeds or the window is closed.
		setVisible(true);
	}

}
