/*
 * Lists the installations found, both 2.x-or-newer and 0.97, in a read-only combo whose model also
 * offers 'Nessuno dei precedenti'. The update button follows model.hasSelection(): it is set once
 * at startup and again on every item change. On click, the none entry leads to a user-requested
 * disk search. Any other entry leads to Aggiornamento for that installation.
 */
package sole.aggiornatoreporta.pages.panels;

import java.awt.Dimension;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JComboBox;

import org.apache.log4j.Logger;

import sole.aggiornatoreporta.domain.InstallationConfig097;
import sole.aggiornatoreporta.logic.Manager;
import sole.aggiornatoreporta.pages.common.BoxBasePanel;
import sole.aggiornatoreporta.pages.widget.JButtonNext;
import sole.aggiornatoreporta.pages.widget.SimpleMouseAdapter;

public final class ScegliMedico extends BoxBasePanel {
	private static final long serialVersionUID = -6838484372677259515L;

	private static final Logger logger = Logger.getLogger(ScegliMedico.class.getName());

	private final JButton btnAvviaUpdate = new JButtonNext("Avvia aggiornamento");
	private final JComboBox installazioniCombo;

	public ScegliMedico(final Manager.InstallationConfigMultiVersion installazioni, final InstallationConfig097 selected) {
		logger.debug("Installazioni trovate: "+installazioni.getTotalSize()+", 2.x o successive: " +installazioni.getV2orNewer().size()+", 0.97: "+installazioni.getV097().size());

		final InstallationChoserComboModel model = new InstallationChoserComboModel(installazioni);
		String msg;
		// With exactly one installation, the model keeps its own default selection. With any other
		// count, including zero, the caller's selected installation is preselected.
		if (installazioni.getTotalSize() == 1) {
			msg = "<p>E' stata trovata una installazione</p>";
			msg += "<p>Se il nominativo indicato non e' il suo selezioni la voce 'Nessuno dei precedenti'</p>";
		} else {
			model.setSelectedItem(selected);
			msg = "<p>Sono state trovate piu' installazioni.\nE' necessario selezionare l'installazione che si desidera aggiornare</p>";
			msg += "<p>Se non trova il suo nominativo nella lista selezioni la voce 'Nessuno dei precedenti'</p>";
		}
		html.setText("<html><font size=\"5\"> "+msg+" </font></html>");
		logger.debug("model.size="+model.getSize());
		installazioniCombo = new JComboBox(model);
		installazioniCombo.addItemListener(new ItemListener() {
			@Override
			public void itemStateChanged(final ItemEvent e) {
				btnAvviaUpdate.setEnabled(model.hasSelection());
			}
		});
		// Not editable, so only the model's entries can be chosen.
		installazioniCombo.setEditable(false);
		dataPane.add(installazioniCombo);

		// The item listener fires only on later changes, so the starting state is set here.
		btnAvviaUpdate.setEnabled(model.hasSelection());

		buttonPane.add(Box.createRigidArea(new Dimension(10, 0)));
		buttonPane.add(Box.createHorizontalGlue());
		buttonPane.add(btnAvviaUpdate);
		buttonPane.add(Box.createRigidArea(new Dimension(10, 0)));

		btnAvviaUpdate.addMouseListener(new SimpleMouseAdapter() {
			@Override
			protected void onClick() {
				logger.debug("btnAvviaUpdate.mouseClicked; btnAvviaUpdate.isEnabled="+btnAvviaUpdate.isEnabled());
				if (btnAvviaUpdate.isEnabled()) { // è cliccabile solo se enabled
					if (model.isNessunoDeiPrecedenti()) {
						// Passing true shows the user-request wording instead of the "nothing
						// found" message.
						jumpTo(new RichiediScansioneDisco(true));
					} else {
						avviaUpdate();
					}
				}
			}
		});
	}

	/**
	 * Esegue l'aggiornamento della selezione.
	 */
	public void avviaUpdate() {
		logger.debug("START avviaUpdate");

		// Reads the model back from the combo and starts Aggiornamento with whichever entry is
		// selected.
		final InstallationChoserComboModel model = (InstallationChoserComboModel) installazioniCombo.getModel();
		jumpTo(new Aggiornamento(model.getSelectedItem()));
		logger.debug("END avviaUpdate");
	}

	@Override
	public void afterPageCreated() {
	}
}
