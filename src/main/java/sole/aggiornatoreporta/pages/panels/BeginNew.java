/*
 * Entry page for a new installation. If the system drive has less than 250 MB free, it goes to End
 * with APP.009. Otherwise it collects the existing default paths and moves to folder selection.
 */
package sole.aggiornatoreporta.pages.panels;

import it.cup2000.ApplicationException;

import java.io.File;

import sole.aggiornatoreporta.pages.common.BoxBasePanel;

public final class BeginNew extends BoxBasePanel {
	private static final long serialVersionUID = 827444678728605267L;

	private long mbFreeRequired = 250;

	private static long getFreeMegabytes() {
		String root;
		File[] listRoots = File.listRoots();
		// The drive is chosen the same way as in Begin: "/" when it is the first filesystem root,
		// otherwise the C drive.
		if (listRoots.length>0 && "/".equals(listRoots[0].getPath()))
			root="/";
		else
			root ="C://";
		return new File(root).getFreeSpace()/1048576;
	}

	public void afterPageCreated() throws ApplicationException {
		long freeMb = getFreeMegabytes();
		if (freeMb < mbFreeRequired) {
			jumpTo(new End(new ApplicationException("APP.009", "Spazio sull'unita' \"C:\" insufficiente: necessari "+mbFreeRequired+"MB, disponibili: "+freeMb+"MB")));
			// Without this return, the page would also go on to folder selection after jumping to
			// End.
			return;
		}
		String[] foundACCInDefaultPaths = manager.searchExistingPDDefaulPaths();

		jumpTo(new ScegliCartella(foundACCInDefaultPaths));
	}
}
