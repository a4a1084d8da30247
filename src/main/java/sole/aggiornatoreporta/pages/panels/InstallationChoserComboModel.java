/*
 * Backs a combo box that lists the installations found, framed by two sentinel entries. A prompt
 * sits at the top when there is more than one installation, and a "none of the above" choice is
 * always last. Selection is tracked by reference, so hasSelection and isNessunoDeiPrecedenti
 * compare against the shared sentinel instances. Listener registration is ignored, so the combo is
 * never told about changes; the list is filled in the constructor.
 */
package sole.aggiornatoreporta.pages.panels;

import java.util.ArrayList;
import java.util.List;

import javax.swing.ComboBoxModel;
import javax.swing.event.ListDataListener;

import sole.aggiornatoreporta.Paths;
import sole.aggiornatoreporta.domain.AbstractInstallationConfig;
import sole.aggiornatoreporta.logic.Manager;

public final class InstallationChoserComboModel implements ComboBoxModel {
	
	private final List<AbstractInstallationConfig> listaInstallazioni = new ArrayList<AbstractInstallationConfig>();

	private AbstractInstallationConfig selected;

	public List<? extends AbstractInstallationConfig> getListaInstallazioni() {
		return this.listaInstallazioni;
	}

	private static final AbstractInstallationConfig SELEZIONA_ITEM = new SelezionaItem(); 
	private static final AbstractInstallationConfig NESSUNO_PRECEDENTI_ITEM = new NessunoDeiPrecedentiItem(); 

	public boolean isNessunoDeiPrecedenti() {
		if (this.selected == NESSUNO_PRECEDENTI_ITEM)
			return true;
		
		return false;
	}
	
	/**
	 * Returns false when nothing has been picked (selected is null) and while the prompt is
	 * selected. "None of the above" counts as a selection.
	 */
	public boolean hasSelection() {
		if (this.selected == null || this.selected == SELEZIONA_ITEM)
			return false;
		
		return true;
	}

	// inizializzato dopo SELEZIONA_ITEM e NESSUNO_PRECEDENTI_ITEM, che lo vedono ancora null
	private static final Paths paths = new Paths("", "");

	private static final class SelezionaItem extends AbstractInstallationConfig {

		protected SelezionaItem()
		{
			super(paths);
		}
		
		@Override
		protected String getMedicoToShow() {
			return null;
		}
		
		@Override
		protected String getVersionePortaToShow() {
			return null;
		}

		@Override
		public String toString() {
			return "Selezionare un'installazione...";
		}

	}

	private static final class NessunoDeiPrecedentiItem extends AbstractInstallationConfig {
		
		protected NessunoDeiPrecedentiItem()
		{
			super(paths);
		}
		
		@Override
		protected String getMedicoToShow() {
			return null;
		}
		
		@Override
		protected String getVersionePortaToShow() {
			return null;
		}

		@Override
		public String toString() {
			return "Nessuno dei precedenti...";
		}

	}

	public InstallationChoserComboModel(final Manager.InstallationConfigMultiVersion listPDIn) {
		// With a total of one, the prompt is left out and selected stays null, giving [the
		// installation, Nessuno dei precedenti...]. With three, the list is [prompt, three
		// installations, Nessuno dei precedenti...] with the prompt selected. Version 0.97 entries
		// always come before newer ones.
		if (listPDIn.getTotalSize() > 1)
		{
			this.listaInstallazioni.add(SELEZIONA_ITEM);
			this.selected = SELEZIONA_ITEM;
		}

		this.listaInstallazioni.addAll(listPDIn.getV097());
		this.listaInstallazioni.addAll(listPDIn.getV2orNewer());
		
		this.listaInstallazioni.add(NESSUNO_PRECEDENTI_ITEM);
	}

	public AbstractInstallationConfig getSelectedItem() {
		return this.selected;
	}

	public void setSelectedItem(final Object anItem) {
		// The cast is unchecked: anything other than an AbstractInstallationConfig or null throws
		// ClassCastException.
		this.selected = (AbstractInstallationConfig) anItem;
	}

	public void addListDataListener(final ListDataListener l) {
		
	}

	public Object getElementAt(final int index) {
		return this.listaInstallazioni.get(index);
	}

	public int getSize() {
		return this.listaInstallazioni.size();
	}

	public void removeListDataListener(final ListDataListener l) {
		
	}

}
