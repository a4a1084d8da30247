/*
 * Lets the user choose the folder for a new port install, either from an editable combo seeded
 * with candidate paths or from a folder chooser. Every change reruns dirUpdated, which enables the
 * install button only while the text names an existing folder. On click, avviaInstall refuses any
 * folder that holds old-port or new-port files. Otherwise it opens Installazione with a
 * configuration whose Paths carries the chosen folder.
 */
package sole.aggiornatoreporta.pages.panels;

import it.cup2000.utils.StringUtils;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;

import javax.swing.Box;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;

import org.apache.log4j.Logger;

import sole.aggiornatoreporta.Constants;
import sole.aggiornatoreporta.Paths;
import sole.aggiornatoreporta.domain.InstallationConfig097;
import sole.aggiornatoreporta.pages.common.BoxBasePanel;
import sole.aggiornatoreporta.pages.widget.JButtonNext;
import sole.aggiornatoreporta.pages.widget.SimpleMouseAdapter;

public final class ScegliCartella extends BoxBasePanel {
	private static final long serialVersionUID = -6838484372677259515L;
	
	private static final Logger logger = Logger.getLogger(ScegliCartella.class.getName());

	private final JButton btnAvviaInstall			= new JButtonNext("Avvia installazione");
	/**
	 * Editable, so the path is always read through the editor; typed text counts as well as listed
	 * entries.
	 */
	private final JComboBox installazioniCombo;

	public ScegliCartella(final String[] foundACCInDefaultPaths) {
		html.setText("<html><font size=\"5\"><p>Inserisci la cartella di installazione della nuova porta</p></font></html>");

		installazioniCombo = new JComboBox(foundACCInDefaultPaths);
		installazioniCombo.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				dirUpdated();
			}
		});
		installazioniCombo.setEditable(true);
		dataPane.add(installazioniCombo);

		// Sets the button state for the first preset entry before any event has fired.
		dirUpdated();

		//Create a file chooser
		final JFileChooser targetDirChooser = new JFileChooser();
		targetDirChooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
		// createImageIcon returns null if the icon resource is absent, and the button then shows
		// only its text.
		final JButton selectTargetDir = new JButton("Altra cartella...", createImageIcon("/com/sun/java/swing/plaf/windows/icons/Directory.gif"));
		selectTargetDir.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                int returnVal = targetDirChooser.showOpenDialog(ScegliCartella.this);
                if (returnVal == JFileChooser.APPROVE_OPTION) {
                    File file = targetDirChooser.getSelectedFile();
                    // Writes the chosen path into the editor rather than adding an entry, since
                    // dirUpdated and avviaInstall read the editor.
                    installazioniCombo.getEditor().setItem(file.getPath());
                    dirUpdated();
                }
            }
        });
		buttonPane.add(selectTargetDir);		
		buttonPane.add(Box.createRigidArea(new Dimension(10, 0)));
		buttonPane.add(Box.createHorizontalGlue());
		buttonPane.add(btnAvviaInstall);
		buttonPane.add(Box.createRigidArea(new Dimension(10, 0)));

		btnAvviaInstall.addMouseListener(new SimpleMouseAdapter() {
			@Override
			protected void onClick() {
				logger.debug("btnAvviaInstall.mouseClicked; btnAvviaInstall.isEnabled="+btnAvviaInstall.isEnabled());
				// Swing still sends mouse events to a disabled button, so this check is what
				// actually blocks the click.
				if (btnAvviaInstall.isEnabled()) { // è cliccabile solo se enabled
					avviaInstall();
				}
			}
		});
	}

	/**
	 * The old-port check runs first, so a folder holding files of both ports gets the old-port
	 * message.
	 */
	private void avviaInstall() {
		final String selectedDir = (String) installazioniCombo.getEditor().getItem();
		if (dirContainsAnyFiles(selectedDir, Constants.FILE_PD_OLD)) {
			JOptionPane.showMessageDialog(this, "La cartella scelta contiene file della vecchia porta: per eseguire l'aggiornamento usare il setup.exe specifico.", "Impossibile procedere", JOptionPane.ERROR_MESSAGE);
		} else if (dirContainsAnyFiles(selectedDir, Constants.FILE_PD_NEW)) {
			JOptionPane.showMessageDialog(this, "La cartella scelta contiene file della nuova porta.", "Impossibile procedere", JOptionPane.ERROR_MESSAGE);
		} else {
			jumpTo(new Installazione(new InstallationConfig097("", "", new Paths("Directory d'installazione", selectedDir))));
		}
	}

	/**
	 * Resolves each name relative to dir and returns true at the first one that exists; with no
	 * names given it returns false.
	 */
	protected static boolean dirContainsAnyFiles(final String dir, final String... files) {
		for (String file : files) {
			File fullPath = new File(dir, file);
			if (fullPath.exists()) {
				return true;
			}
		}
		return false;
	}

	@Override
	public void afterPageCreated() {
	}

	/**
	 * Enables the button only for non-blank text naming an existing folder; a path that is missing
	 * or names a plain file disables it.
	 */
	protected void dirUpdated() {
		final String selectedDir = (String) installazioniCombo.getEditor().getItem();
		if (StringUtils.hasText(selectedDir) && new File(selectedDir).isDirectory()) {
			btnAvviaInstall.setEnabled(true);
		} else {
			btnAvviaInstall.setEnabled(false);
		}
	}

	/** Returns an ImageIcon, or null if the path was invalid. */
	protected static ImageIcon createImageIcon(String path) {
	    // The leading slash makes the path absolute on the classpath, so looking it up through
	    // BeginNew gives the same result as through any other class.
	    java.net.URL imgURL = BeginNew.class.getResource(path);
	    if (imgURL != null) {
	        return new ImageIcon(imgURL);
	    } else {
	        System.err.println("Couldn't find file: " + path);
	        return null;
	    }
	}
}
