/*
 * Shows a modal dialog that asks for the doctor's portal username and health authority, prefilled
 * from an existing configuration. The constructor builds the layout and then blocks in setVisible
 * until OK, Annulla or the close button ends the dialog, so getInstallationConfig should only be
 * read after the constructor returns. On OK, the email text is cut at the first '@' and trimmed.
 * If the result is not empty, it is stored with the chosen authority and the old paths in a new
 * configuration. Cancelling or closing leaves the original object in place.
 */
package sole.aggiornatoreporta.pages.panels;

import it.cup2000.utils.StringUtils;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

import sole.aggiornatoreporta.domain.InstallationConfig097;

/**
 * Dialog di impostazione dei dati del medico
 */
public final class DatiMedico extends JDialog {

	private static final long serialVersionUID = 1L;

	/**
	 * Opens the dialog with an empty alias and domain and null paths; the constructor shows it, so
	 * nothing else needs to be called.
	 */
	public static void main(final String[] args) {
		new DatiMedico(new InstallationConfig097("", "", null));
	}

	/**
	 * l'etichetta Email
	 */
	private final JLabel lEmail = new JLabel("Email progetto SOLE *");
	/**
	 * il campo di testo Email
	 */
	private final JTextField fEmail = new JTextField(20);
	/**
	 * l'etichetta Azienda
	 */
	private final JLabel lAzienda = new JLabel("Azienda");
	/**
	 * la combo di scelta dell'Azienda
	 */
	private final JComboBox fAzienda = new JComboBox(new String[] {
		"",
		"101 - Piacenza",
		"102 - Parma",
		"103 - Reggio Emilia",
		"104 - Modena",
		"105 - Bologna",
		"106 - Imola",
		"109 - Ferrara",
		"114 - Romagna",
		"999 - Laboratorio"
	});
	/**
	 * l'etichetta per i messaggi di errore
	 */
	private final JLabel lError = new JLabel();

	/**
	 * i dati inseriti nella dialog
	 */
	private InstallationConfig097 datiInstallazione;
	/**
	 * valorizza i dati iniziali e crea i componenti grafici
	 */
	public DatiMedico(final InstallationConfig097 datiInstallazione) {
		super((Frame)null, "Identificazione medico", true);
		this.datiInstallazione = datiInstallazione;

		// valorizza i dati iniziali
		final String email = this.datiInstallazione.getAlias();
		this.fEmail.setText(email);
		// The combo is not editable, so a domain that matches none of the entries leaves the
		// first, empty entry selected. The stored domain must equal an entry's full text, such as
		// "105 - Bologna".
		this.fAzienda.setSelectedItem(this.datiInstallazione.getDominio());
		// Thirteen rows is more than the ten entries, so the whole list opens without a scrollbar.
		this.fAzienda.setMaximumRowCount(13);
		
		// prepara la label degli errori
		this.lError.setForeground(Color.RED);
		final Font font = this.lError.getFont();
		final Font boldFont = new Font(font.getFontName(), Font.BOLD, font.getSize());
		this.lError.setFont(boldFont);
		this.lError.setBorder(BorderFactory.createEmptyBorder(3, 3, 3, 3));

		// la finestra non e' ridimensionabile
		setResizable(false);

		// posiziona i componenti nel pannello centrale
		final JPanel messagePane = new JPanel(new GridBagLayout());
		messagePane.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
		final GridBagConstraints c = new GridBagConstraints();
		c.anchor = GridBagConstraints.WEST;
		// REMAINDER gives the heading a whole row of its own, and the error label added later with
		// these same constraints also gets its own row.
		c.gridwidth = GridBagConstraints.REMAINDER;
		c.insets = new Insets(1,3,6,3); // n,w,s,e
		messagePane.add(new JLabel("Inserire i dati del medico:"), c);
		
		addLabelAndField(this.lEmail, this.fEmail, messagePane);
		addLabelAndField(this.lAzienda, this.fAzienda, messagePane);

		final JLabel lNota1 = new JLabel("Nota: \u00e8 sufficiente inserire lo username del portale SOLE");
		final JLabel lNota2 = new JLabel("(la parte dell'email prima di '@progetto-sole.it')");
		final Font notaFont = new Font(font.getFontName(), Font.PLAIN, font.getSize() - 1);
		lNota1.setFont(notaFont);
		lNota2.setFont(notaFont);
		addLabel(lNota1, messagePane);
		addLabel(lNota2, messagePane);
		
		// The error label stays empty until a check fails; the OK handler then sets its text and
		// repacks so the dialog grows to show it.
		messagePane.add(this.lError, c);

		// posiziona i pulsanti nel pannello inferiore
		final JPanel buttonPane = new JPanel();
		final JButton okButton = new JButton("OK");
		buttonPane.add(okButton);
		okButton.addActionListener(new ActionListener() {
			public void actionPerformed(final ActionEvent event) {
				boolean isValid = true;
				
				String alias = DatiMedico.this.fEmail.getText();
				// Only the part before the first '@' is kept, then trimmed. For example, "
				// abc@xyz" gives "abc", while "@xyz" gives an empty alias and triggers the error
				// below.
				final int at = alias.indexOf("@"); 
				if (at != -1)
				{
					alias = alias.substring(0, at);
				}
				alias = alias.trim();

				// The authority is not checked, so the empty first entry is accepted and stored as
				// an empty string.
				final String azienda = (String) DatiMedico.this.fAzienda.getSelectedItem();

				// controlla che l'utente abbia digitato tutto
				if (! StringUtils.hasText(alias)) {
					DatiMedico.this.lError.setText("Compilare almeno l'indirizzo email del medico");
					isValid = false;
				}

				if (isValid) {
					// memorizza i dati inseriti
					DatiMedico.this.datiInstallazione = new InstallationConfig097(
							alias,
							azienda,
							DatiMedico.this.datiInstallazione.getPaths()
						);
					
					// Hiding the modal dialog makes the constructor's setVisible(true) return, and
					// the caller can then read the new configuration.
					DatiMedico.this.setVisible(false);
					DatiMedico.this.dispose();
				}
				else {
					// Repacking resizes the dialog to fit the error text just set; the dialog
					// stays open for another try.
					DatiMedico.this.pack();
				}
			}
		});
		final JButton cancelButton = new JButton("Annulla");
		buttonPane.add(cancelButton);
		cancelButton.addActionListener(new ActionListener() {
			public void actionPerformed(final ActionEvent e) {
				// Cancel keeps datiInstallazione as it was passed in, so the caller gets back the
				// original configuration.
				DatiMedico.this.setVisible(false);
				DatiMedico.this.dispose();
			}
		});

		// assembla la dialog
		getContentPane().add(messagePane);
		getContentPane().add(buttonPane, BorderLayout.SOUTH);
		// imposta il pulsante di chiusura
		setDefaultCloseOperation(DISPOSE_ON_CLOSE);

		// ridimensiona il tutto
		pack();

		// rendi visibile e centra nello schermo
		final Dimension d = getSize();
		final Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
		// Centres the dialog horizontally and puts its top edge at one third of the free height.
		// For example, a 400x300 dialog on a 1920x1080 screen is placed at x 760, y 260.
		setLocation(
				(int)((screenSize.width - d.getWidth())/2),
				(int)(((screenSize.height - d.getHeight())/3))
		);

		// The dialog is modal, so this call blocks until the dialog is closed.
		setVisible(true);
	}

	/**
	 * Adds one form row in two cells. newRow gives the label RELATIVE width, anchored east, so it
	 * takes the next-to-last cell. nextColumn then switches to REMAINDER, anchored west, so the
	 * field closes the row. setLabelFor ties the label's mnemonic and accessibility to the field.
	 */
	protected void addLabelAndField(final JLabel label, final JComponent field, final JPanel messagePane) {
		final GridBagConstraints c = new GridBagConstraints();
		newRow(c);
		messagePane.add(label, c);
		nextColumn(c);
		messagePane.add(field, c);
		label.setLabelFor(field);
	}

	/**
	 * Adds a left-aligned label on a full row of its own, with tighter bottom insets than the
	 * heading; it is used for the two note lines.
	 */
	protected void addLabel(final JLabel label, final JPanel messagePane) {
		final GridBagConstraints c = new GridBagConstraints();
		c.anchor = GridBagConstraints.WEST;
		c.gridwidth = GridBagConstraints.REMAINDER;
		c.fill = GridBagConstraints.NONE;
		c.weightx = 0.0;
		c.ipadx = 2;
		c.ipady = 2;
		c.insets = new Insets(1, 3, 1, 3); // n,w,s,e
		messagePane.add(label, c);
	}

	protected void nextColumn(final GridBagConstraints c) {
		c.anchor = GridBagConstraints.WEST;
		c.gridwidth = GridBagConstraints.REMAINDER;
		c.fill = GridBagConstraints.NONE;
		// Only the field column gets horizontal weight, so any spare width falls to the right of
		// the fields rather than between label and field.
		c.weightx = 1.0;
		c.ipadx = 2;
		c.ipady = 2;
		c.insets = new Insets(1, 3, 1, 3); // n,w,s,e
	}

	protected void newRow(final GridBagConstraints c) {
		c.anchor = GridBagConstraints.EAST;
		c.gridwidth = GridBagConstraints.RELATIVE;
		c.fill = GridBagConstraints.NONE;
		c.weightx = 0.0;
		c.ipadx = 2;
		c.ipady = 2;
		c.insets = new Insets(1, 3, 1, 3); // n,w,s,e
	}

	/**
	 * Returns the configuration built on a valid OK, or the one passed to the constructor after a
	 * cancel or close.
	 */
	public InstallationConfig097 getInstallationConfig() {
		return this.datiInstallazione;
	}

}
