/*
 * Updates an existing installation in place, building on the base installation flow. It waits
 * until the sole DLL is no longer in use, zips the current folder as a backup, and deletes the old
 * version. If the new version's test fails, it removes the new files and unzips the backup. A
 * filter built from the configuration's type tells both the zip and the delete step which entries
 * to handle: one of the two filter classes below for configurations of version 2 or newer, the
 * other for older ones.
 */
package sole.aggiornatoreporta.pages.panels;

import it.cup2000.ApplicationException;
import it.cup2000.utils.ZipUtils;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.swing.JOptionPane;

import org.apache.log4j.Logger;

import sole.aggiornatoreporta.Constants;
import sole.aggiornatoreporta.FileUtils;
import sole.aggiornatoreporta.domain.AbstractInstallationConfig;
import sole.aggiornatoreporta.domain.InstallationConfig097;
import sole.aggiornatoreporta.domain.InstallationConfig2orNewer;
import sole.aggiornatoreporta.domain.Medici;

public final class Aggiornamento extends AbstractInstallazione {

	private static final long serialVersionUID = 1L;

	private static final Logger logger = Logger.getLogger(Aggiornamento.class);


	public Aggiornamento(AbstractInstallationConfig selected) {
		super(selected);
		// The message names the installation's base directory, taken from the configuration handed
		// to the superclass.
		html.setText("Aggiornamento in corso di '"+this.selectedInstallation.getPaths().getDirPorta()+"'... attendere");

	}


	protected void preInstallCheck(String pathInstallPorta) throws ApplicationException {

		// The loop ends only when the DLL is released or when askToRetryOrAbort throws. Pressing
		// OK while the DLL is still in use just shows the dialog again.
		while (manager.isSoleDllInUse(pathInstallPorta)) {
			askToRetryOrAbort();
		}

	}
	/**
	 * Only CANCEL_OPTION aborts. Closing the dialog returns CLOSED_OPTION, which is treated like
	 * OK, so the caller checks the DLL again.
	 */
	private void askToRetryOrAbort() throws ApplicationException {
		int opt = JOptionPane.showConfirmDialog(this,
				"Chiudere la cartella clinica e premere OK per proseguire oppure annullare l'installazione.",
				"Impossibile eseguire l'aggiornamento",
				JOptionPane.OK_CANCEL_OPTION, JOptionPane.WARNING_MESSAGE);
		if (JOptionPane.CANCEL_OPTION==opt) {
			throw new ApplicationException("APP.LOCK01", "Aggiornamento fallito: applicativo di cartella clinica aperto.");
		}
	}

	/* (non-Javadoc)
	 * @see sole.aggiornatoreporta.pages.panels.AbstractInstallazione#preIdentificaMedico(sole.aggiornatoreporta.domain.InstallationConfig097)
	 */
	@Override
	protected InstallationConfig097 preIdentificaMedico(
			InstallationConfig097 selectedInstallation) {
		// Returns the configuration unchanged, so no extra step runs before identification during
		// an update.
		return selectedInstallation;
	}


	/* (non-Javadoc)
	 * @see sole.aggiornatoreporta.pages.panels.AbstractInstallazione#ripetiIdentificaMedico(sole.aggiornatoreporta.domain.InstallationConfig097, java.util.List)
	 */
	@Override
	protected boolean ripetiIdentificaMedico(
			InstallationConfig097 selectedInstallation, List<Medici> medici) throws ApplicationException {
		// Always false, so the update never repeats identification, whatever the list of doctors
		// holds.
		return false;
	}


	/* (non-Javadoc)
	 * @see sole.aggiornatoreporta.pages.panels.AbstractInstallazione#backupOldVersion(sole.aggiornatoreporta.domain.AbstractInstallationConfig, sole.aggiornatoreporta.pages.panels.AbstractInstallazione.FileProgressCallbackImpl, java.lang.String)
	 */
	@Override
	protected void backupOldVersion(AbstractInstallationConfig installationConfig, FileProgressCallbackImpl cb, String zipFilename) {
		String pathInstallPorta = installationConfig.getPaths().getDirPorta();
		if (logger.isDebugEnabled()) logger.debug("Backup vecchia versione "+pathInstallPorta+" in "+zipFilename);
		FilenameFilter filter;
		// The filter is chosen by the configuration's runtime type, in the same way as in
		// deleteOldVersion. Both steps must use matching filters so they work on the same set of
		// entries.
		if (installationConfig instanceof InstallationConfig2orNewer)
			filter = new CONFIGV2PreservingFilter(pathInstallPorta);
		else
			filter = new CONFIGPreservingFilter(pathInstallPorta);

		FileUtils fu = new FileUtils(filter);
		try {
			// The maximum is twice the filtered resource count: 40 resources give a bar maximum of
			// 80. The method declares no checked exceptions, so the IOException is wrapped and
			// rethrown.
			progressBar.setMaximum(2*fu.countResources(pathInstallPorta));
		} catch (IOException e) {
			throw new RuntimeException(e);
		}

		cb.setPrefix("Backup vecchia versione... ");
		try {
			ZipUtils.zip(pathInstallPorta, zipFilename, filter, cb);
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}


	/**
	 * Elimina la vecchia versione, esclusi file e sottocartelle interne
	 * alla cartella CONFIG
	 * @param installationConfig
	 * @param cb
	 */
	@Override
	protected void deleteOldVersion(AbstractInstallationConfig installationConfig, FileProgressCallbackImpl cb) {

		String pDir = installationConfig.getPaths().getDirPorta();
		FilenameFilter filter;
		if (installationConfig instanceof InstallationConfig2orNewer)
			filter = new CONFIGV2PreservingFilter(pDir);
		else
			filter = new CONFIGPreservingFilter(pDir);
		// The delete uses the same filter selection as the backup, so it works on the entries
		// chosen by that filter.
		FileUtils fu = new FileUtils(filter);
		try {
			cb.setPrefix("Rimozione vecchia versione... ");
			fu.delete(pDir);
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Filter for installations older than version 2. In the root folder it accepts only names
	 * listed in FILE_PD_OLD, compared case-insensitively. In any folder named CONFIG, whatever its
	 * case or depth, it accepts the names in FILE_PD_OLD_CONFIG (exact match) and files ending in
	 * ".config.txt" or ".progetto-sole.it.p12". Every other subfolder accepts everything.
	 */
	public static final class CONFIGPreservingFilter implements FilenameFilter {

		private final File rootDir;
		private final Set<String> contentToAccept = new HashSet<String>();

		public CONFIGPreservingFilter(String rootDir) {
			this.rootDir = new File(rootDir);
			for (String resource : Constants.FILE_PD_OLD) {
				contentToAccept.add(resource.toUpperCase());
			}
		}

		public boolean accept(File dir, String name) {
			// File.equals compares path strings, so dir must arrive in the same form as the root
			// path given to the constructor. Otherwise the root folder is treated as a subfolder.
			if (dir.equals(rootDir)) {
				return contentToAccept.contains(name.toUpperCase());
			}
			else if (dir.getName().equalsIgnoreCase("CONFIG")) {
				if (Constants.FILE_PD_OLD_CONFIG.contains(name)) {
					return true;
				}
				if (name.endsWith(".config.txt") || name.endsWith(".progetto-sole.it.p12")) {
					return true;
				}
				return false;
			}
			return true;
		}
	}

	/**
	 * Filter for version 2 and newer. In the root folder it accepts only names listed in
	 * FILE_PD_NEW, compared case-insensitively. Below the root, an entry passes only when its
	 * folder is the sole client folder or lies inside it.
	 */
	public static final class CONFIGV2PreservingFilter implements FilenameFilter {

		private final File rootDir;
		private final File soleClientDir;
		private final Set<String> contentToAccept = new HashSet<String>();

		public CONFIGV2PreservingFilter(String rootDir) {
			this.rootDir = new File(rootDir);
			for (String resource : Constants.FILE_PD_NEW) {
				contentToAccept.add(resource.toUpperCase());
			}
			try {
				// The path is made canonical once, here, so the comparisons against canonical
				// child paths in isSoleClientSubdirectory can match.
				soleClientDir = new File(this.rootDir, Constants.FILE_PD_NEW_ROOTSOLECLIENTDIR).getCanonicalFile();
				if (logger.isDebugEnabled()) logger.debug("CONFIGV2PreservingFilter:soleClientDir="+soleClientDir);
			} catch (IOException e) {
				throw new RuntimeException(e);
			}
		}

		private boolean isSoleClientSubdirectory(File child) {
			try {
				child = child.getCanonicalFile();
			} catch (IOException e) {
				throw new RuntimeException(e);
			}
			// The walk climbs parents up to the filesystem root. For example, root/client/lib/x
			// matches when soleClientDir is root/client, while root/other never matches.
			for (File treeNode = child; treeNode != null; treeNode = treeNode.getParentFile() ) {
				if (soleClientDir.equals(treeNode))
					return true;
			}
			return false;
		}

		public boolean accept(File dir, String name) {
			if (dir.equals(rootDir)) {
				return contentToAccept.contains(name.toUpperCase());
			}
			else {
				return isSoleClientSubdirectory(dir);
			}
		}
	}



	protected void rollback(String pathInstallPorta, FileProgressCallbackImpl cb, String zipFilename) {
		progressBar.setString("Ripristino versione precedente");
		html.setText("Test della nuova versione fallito: ripristino la versione precedente...");

		// The new files are removed before the backup is unzipped, so the restored folder does not
		// mix new and old content.
		removeNew(pathInstallPorta, cb);

		restoreOld(pathInstallPorta, cb, zipFilename);
	}


	protected void restoreOld(String pathInstallPorta, FileProgressCallbackImpl cb, String zipFilename) {
		cb.setPrefix("Ripristino vecchia versione: unzip di "+zipFilename);
		try {
			// If the unzip throws, the zip is not deleted, so the backup stays on disk.
			ZipUtils.unzip(zipFilename, pathInstallPorta);
		} catch (IOException e) {
			throw new RuntimeException(e);
		}

		FileUtils fu = new FileUtils();
		try {
			fu.delete(zipFilename);
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}
}
