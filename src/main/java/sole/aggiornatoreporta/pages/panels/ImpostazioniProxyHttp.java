/*
 * Shows a modal dialog to edit the HTTP proxy host, port, domain, username and password held in a
 * TransportParameters. The fields are prefilled from the object passed in, and the constructor
 * then blocks in setVisible until OK, Annulla or closing. On OK, host and port must be present and
 * the port must parse as an integer. The values are then stored in a new TransportParameters that
 * keeps only the old timeout. getTransportParameters returns the original object if the dialog was
 * cancelled or closed.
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
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;

import sole.aggiornatoreporta.client.TransportParameters;

/**
 * Dialog di impostazione dei parametri del proxy HTTP
 */
public final class ImpostazioniProxyHttp extends JDialog {

	private static final long serialVersionUID = 1L;

	public static void main(final String[] args) {
		// Opens the dialog with zero timeout and port and null strings, so every field starts
		// blank.
		new ImpostazioniProxyHttp(new TransportParameters(0, null, 0, null, null, null, null, null, false));
	}

	/**
	 * l'etichetta Host
	 */
	private final JLabel lHost = new JLabel("Host *");
	/**
	 * il campo di testo host
	 */
	private final JTextField fHost = new JTextField(20);
	/**
	 * l'etichetta Porta
	 */
	private final JLabel lPorta = new JLabel("Porta *");
	/**
	 * il campo di testo porta
	 */
	private final JTextField fPorta = new JTextField(6);
	/**
	 * l'etichetta Dominio
	 */
	private final JLabel lDominio = new JLabel("Dominio");
	/**
	 * il campo di testo Dominio
	 */
	private final JTextField fDominio = new JTextField(15);
	/**
	 * l'etichetta Username
	 */
	private final JLabel lUsername = new JLabel("Username");
	/**
	 * il campo di testo Username
	 */
	private final JTextField fUsername = new JTextField(15);
	/**
	 * l'etichetta Password
	 */
	private final JLabel lPassword = new JLabel("Password");
	/**
	 * il campo di testo Password
	 */
	private final JPasswordField fPassword = new JPasswordField(15);
	/**
	 * l'etichetta per i messaggi di errore
	 */
	private final JLabel lError = new JLabel();

	/**
	 * i dati inseriti nella dialog
	 */
	private TransportParameters transportParameters;
	/**
	 * valorizza i dati iniziali e crea i componenti grafici
	 */
	public ImpostazioniProxyHttp(final TransportParameters params) {
		super((Frame)null, "Impostazioni proxy HTTP", true);
		this.transportParameters = params;

		// valorizza i dati iniziali
		this.fHost.setText(this.transportParameters.getProxyHost());
		// A port of zero or less counts as unset and leaves the field empty; 8080 shows "8080".
		this.fPorta.setText(this.transportParameters.getProxyPort() > 0 ? String.valueOf(this.transportParameters.getProxyPort()) : null);
		this.fDominio.setText(this.transportParameters.getProxyDomain());
		this.fUsername.setText(this.transportParameters.getProxyUsername());
		this.fPassword.setText(this.transportParameters.getProxyPassword());
		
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
		// These constraints are reused for the heading and the error label, each on a full row of
		// its own.
		final GridBagConstraints c = new GridBagConstraints();
		c.anchor = GridBagConstraints.WEST;
		c.gridwidth = GridBagConstraints.REMAINDER;
		c.insets = new Insets(1,3,6,3); // n,w,s,e
		messagePane.add(new JLabel("Parametri di configurazione del proxy:"), c);
		
		// Rows are added top to bottom in call order; the helper methods below set each cell's
		// constraints.
		addLabelAndField(this.lHost, this.fHost, messagePane);
		addLabelAndField(this.lPorta, this.fPorta, messagePane);
		addLabelAndField(this.lDominio, this.fDominio, messagePane);
		addLabelAndField(this.lUsername, this.fUsername, messagePane);
		addLabelAndField(this.lPassword, this.fPassword, messagePane);
		
		messagePane.add(this.lError, c);

		// posiziona i pulsanti nel pannello inferiore
		final JPanel buttonPane = new JPanel();
		final JButton okButton = new JButton("OK");
		buttonPane.add(okButton);
		okButton.addActionListener(new ActionListener() {
			public void actionPerformed(final ActionEvent event) {
				boolean isValid = true;
				
				final String host = ImpostazioniProxyHttp.this.fHost.getText();
				final String portaString = ImpostazioniProxyHttp.this.fPorta.getText();
				final String dominio = ImpostazioniProxyHttp.this.fDominio.getText();
				final String username = ImpostazioniProxyHttp.this.fUsername.getText();
				// String.valueOf on the char array turns the password into a String; an empty
				// field gives an empty string.
				final String password = String.valueOf(ImpostazioniProxyHttp.this.fPassword.getPassword());

				// controlla che l'utente abbia digitato tutto
				if (! (StringUtils.hasText(host) && StringUtils.hasText(portaString))) {
					ImpostazioniProxyHttp.this.lError.setText("Compilare almeno host e porta");
					isValid = false;
				}
				
				// controlla che il numero della porta sia numerico
				int portaInt = 0;
				try {
					// Integer.valueOf throws NumberFormatException on empty text, spaces or
					// letters, e.g. "80a" or " 8080"; "8080" gives 8080. An empty port fails both
					// checks, and this later message is the one shown.
					portaInt = Integer.valueOf(portaString);
				}
				catch (final NumberFormatException e) {
					ImpostazioniProxyHttp.this.lError.setText("Numero della porta non valido");
					isValid = false;
				}

				// Apart from the timeout copied from the old parameters, the last three arguments
				// are always null, null and false, whatever the incoming object held.
				if (isValid) {
					// memorizza i dati inseriti
					ImpostazioniProxyHttp.this.transportParameters = new TransportParameters(
							ImpostazioniProxyHttp.this.transportParameters.getTimeout(),
							host,
							portaInt,
							dominio,
							username,
							password,
							null,
							null,
							false
						);
					
					// Hiding the modal dialog returns control to the constructor's caller.
					ImpostazioniProxyHttp.this.setVisible(false);
					ImpostazioniProxyHttp.this.dispose();
				}
				else {
					// Repacks so the dialog resizes to show the error; the entered values stay in
					// place for correction.
					ImpostazioniProxyHttp.this.pack();
				}
			}
		});
		final JButton cancelButton = new JButton("Annulla");
		buttonPane.add(cancelButton);
		cancelButton.addActionListener(new ActionListener() {
			public void actionPerformed(final ActionEvent e) {
				// Cancel keeps the parameters passed in.
				ImpostazioniProxyHttp.this.setVisible(false);
				ImpostazioniProxyHttp.this.dispose();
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
		// Centred horizontally, with the top edge at one third of the free vertical space.
		setLocation(
				(int)((screenSize.width - d.getWidth())/2),
				(int)(((screenSize.height - d.getHeight())/3))
		);

		setVisible(true);
	}

	/**
	 * Lays out one row as two cells. newRow gives the label RELATIVE width, anchored east, so it
	 * takes the next-to-last cell. nextColumn then sets REMAINDER, anchored west, so the field
	 * ends the row. setLabelFor links the label to its field.
	 */
	protected void addLabelAndField(final JLabel label, final JTextField field, final JPanel messagePane) {
		final GridBagConstraints c = new GridBagConstraints();
		newRow(c);
		messagePane.add(label, c);
		nextColumn(c);
		messagePane.add(field, c);
		label.setLabelFor(field);
	}

	protected void nextColumn(final GridBagConstraints c) {
		c.anchor = GridBagConstraints.WEST;
		c.gridwidth = GridBagConstraints.REMAINDER;
		c.fill = GridBagConstraints.NONE;
		// Only the field column gets horizontal weight, so any spare width falls to the right of
		// the fields.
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
	 * Returns the new parameters after a valid OK, otherwise the object given to the constructor.
	 */
	public TransportParameters getTransportParameters() {
		return this.transportParameters;
	}

}
