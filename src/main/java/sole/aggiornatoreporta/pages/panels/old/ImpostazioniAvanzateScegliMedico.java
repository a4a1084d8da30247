/*
 * Modal dialog that asks for a doctor's fiscal code and checks it before accepting. The
 * constructor builds and shows the dialog itself; because it is modal, the constructor returns
 * only after the dialog closes. The caller then reads the result with getCodiceFiscale. That value
 * is the accepted code, or null when the field was left empty.
 */
package sole.aggiornatoreporta.pages.panels.old;

import it.cup2000.utils.StringUtils;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

import sole.aggiornatoreporta.logic.Manager;

/**
 * Finestra di dialogo di scelta del medico.
 */
@Deprecated
public final class ImpostazioniAvanzateScegliMedico extends JDialog {
		private static final long serialVersionUID = 2767627021046699449L;

		private final JLabel lblCF=new JLabel("Codice Fiscale Medico:");
		private final JTextField fldRadice=new JTextField(30);
		private final JLabel lblError=new JLabel();
		/**
		 * Starts as the value passed in and is replaced only when OK accepts the input; closing
		 * the window leaves it unchanged.
		 */
		private String codiceFiscale;
		public String getCodiceFiscale() {
			return codiceFiscale;
		}
		
		public ImpostazioniAvanzateScegliMedico(String codiceFiscaleIn) {
			// A null owner frame with modal set to true makes the final setVisible(true) block the
			// calling thread until the dialog is hidden.
			super((Frame)null, "Impostazioni avanzate identificazione medico", true);
			codiceFiscale=codiceFiscaleIn;
			{
				lblError.setForeground(Color.RED);
				final Font font=lblError.getFont();
				final Font boldFont=new Font(font.getFontName(), Font.BOLD, font.getSize());
				lblError.setFont(boldFont);
			}
			setResizable(false);
			{
				final JPanel messagePane=new JPanel();
				messagePane.add(lblCF);
				lblCF.setLabelFor(fldRadice);
				messagePane.add(fldRadice);
				getContentPane().add(messagePane);
			}
			{
				final JPanel buttonPane=new JPanel();
				final JButton button=new JButton("OK");
				buttonPane.add(button);
				button.addActionListener(new ActionListener() {
					
					@Override
					public void actionPerformed(ActionEvent e) {
						// Blank input is accepted as null; otherwise the upper-cased code must be
						// exactly 16 characters and pass Manager.isCorrectCodiceFiscale, or an
						// error is shown and the dialog stays open.
						String codiceFiscaleNew=fldRadice.getText().trim();
						boolean correct=false;
						if (StringUtils.hasText(codiceFiscaleNew)) {
							codiceFiscaleNew=codiceFiscaleNew.trim().toUpperCase();
							// Writes the normalised upper-case text back into the field so the
							// user sees what was checked.
							fldRadice.setText(codiceFiscaleNew);
							if (codiceFiscaleNew.length()==16) {
								if (Manager.isCorrectCodiceFiscale(codiceFiscaleNew)) {
									correct=true;
								} else {
									lblError.setText("Il codice fiscale non e' formalmente corretto");
								}
							} else {
								lblError.setText("Il codice fiscale deve essere lungo 16 caratteri");
							}
						} else {
							codiceFiscaleNew=null;
							correct=true;
						}
						if (correct) {
							codiceFiscale=codiceFiscaleNew;
							setVisible(false);
							dispose();
						} else {
							// Re-packs so the dialog grows to fit the error message just set on
							// the red label.
							pack();
						}
					}
				});
				getContentPane().add(lblError, BorderLayout.NORTH);
				getContentPane().add(buttonPane, BorderLayout.SOUTH);
			}
			setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
			pack();
			{
				final Dimension d=getSize();
				final Dimension screenSize=Toolkit.getDefaultToolkit().getScreenSize();
				// Centres horizontally and puts the dialog one third of the way down; for example,
				// a 1920x1080 screen and a 400x120 dialog give the position (760, 320).
				setLocation((int)((screenSize.width-d.getWidth())/2.0), (int)((screenSize.height-d.getHeight())/3.0));
			}
			setVisible(true);
		}
	
	}
