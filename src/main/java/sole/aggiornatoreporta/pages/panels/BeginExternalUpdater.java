/*
 * Runs an update started from outside, on an existing client. It finds the sole client folder
 * above updateDir and waits for updater.properties to be freshly written. It then writes progress
 * markers into its version key (u1, u2, u3, then the final value) while it copies the smartcard
 * DLL and compares the DLLs by MD5 with the copies under tempDir. Versions 2.0.4 and 2.0.5 receive
 * sole2upd.dll next to the DLLs. Every other version makes the user close the clinical application
 * before the DLLs are replaced directly. The outcome goes to the client manager, then the page
 * moves to End.
 */
package sole.aggiornatoreporta.pages.panels;

import it.cup2000.ApplicationException;
import it.cup2000.utils.StringUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.LinkedHashSet;
import java.util.Properties;
import java.util.Set;

import javax.swing.JOptionPane;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.io.FileUtils;

import sole.aggiornatoreporta.Constants;
import sole.aggiornatoreporta.pages.common.BoxBasePanel;

public class BeginExternalUpdater extends BoxBasePanel {
	private static final long serialVersionUID = 827444678728605267L;
	private final String tempDir;
	private final String updateDir;


	public BeginExternalUpdater(String tempDir, String updateDir) {
		logger.warn("BeginExternalUpdater costruito con:");
		logger.warn("tempDir="+tempDir);
		logger.warn("updateDir="+updateDir);
		this.tempDir = tempDir;
		this.updateDir = updateDir;
	}

	/**
	 * The search starts at the parent of searchFrom, not at searchFrom itself. From /a/b/c with
	 * name X it checks /a/b/X, then /a/X, then /X, and throws when none of these is an existing
	 * directory.
	 */
	protected File getParentDirWithName(String name, String searchFrom) {
		File path = new File(searchFrom).getAbsoluteFile();
		while ((path = path.getParentFile()) != null) {
			File soleClientDir = new File(path,name);
			logger.debug("getParentDirWithName: "+soleClientDir);
			if (soleClientDir.exists() && soleClientDir.isDirectory()) {
				return soleClientDir;
			}
		}
		throw new RuntimeException("Partendo da '"+new File(searchFrom).getAbsoluteFile()+"' non ho trovato nessuna cartella antenata con il nome '"+name+"'");
	}

	/**
	 * The loaded properties are written back in full, so every key is kept and only version
	 * changes.
	 */
	protected void saveProperties(File updateproperties, Properties prop, String version) {
		prop.setProperty("version", version);
		try {
			FileWriter fw = new FileWriter(updateproperties);
			try {
				prop.store(fw, "Aggiornatore PD 2.0.x->2.0.5");
			} finally {
				fw.close();
			}
		} catch (IOException e) {
			throw new RuntimeException("Errore nella setVersion della classe Begin..",e);
		}
	}

	@Override
	public void afterPageCreated() throws ApplicationException {
		File soleClientDir = getParentDirWithName(Constants.FILE_PD_NEW_ROOTSOLECLIENTDIR, this.updateDir);
		File bootstrapDir = new File(soleClientDir,"lib");
		logger.warn("bootstrapDir=" + StringUtils.arrayToCommaDelimitedString(bootstrapDir.list()));
		File currentLibDir = new File(soleClientDir,"current/lib");
		logger.warn("currentLibDir=" + StringUtils.arrayToCommaDelimitedString(currentLibDir.list()));
		File soleDllDir = new File(soleClientDir, "..");
		final File dll = new File(soleDllDir, Constants.SOLE_DLL);
		final File dll2 = new File(soleDllDir, "sole2.dll");
		logger.warn(dll+"="+dll.exists());
		logger.warn(dll2+"="+dll2.exists());
		final Set<String> resultsOK = new LinkedHashSet<String>();
		final Set<String> resultsKO = new LinkedHashSet<String>();
		File updaterProperties = new File(soleClientDir,"updater.properties");
		long updaterLastModifiedSeconds;
		long waitStart = System.currentTimeMillis();
		// attende, per al massimo 30 secondi, che updater.properties sia stato modificato negli ultimi 30 secondi
		do {
			// A missing file reports a lastModified of 0, which gives a very large age, so the
			// loop waits the full 30 seconds. Each pass sleeps 300 ms, so there is always at least
			// one sleep.
			updaterLastModifiedSeconds = (System.currentTimeMillis() - updaterProperties.lastModified())/1000;
			try { Thread.sleep(300); } catch (InterruptedException e) {logger.error("Thread sleep ha fatto il botto",e);}
		} while (updaterLastModifiedSeconds>30 && System.currentTimeMillis() - waitStart < 30000);
		Properties up = new Properties();
		try (FileReader reader = new FileReader(updaterProperties)) {up.load(reader);} catch(Throwable t) {throw new RuntimeException("Errore durante il caricamento di "+updaterProperties,t);}
		String presfile = up.getProperty("preservedFiles");
		// The literal string "null" is replaced by an empty value, so it is not saved back as
		// text.
		if ("null".equals(presfile)) {
			up.setProperty("preservedFiles", "");
		}

		String clientId = up.getProperty("clientId");
		String version = up.getProperty("version");
		boolean isVersionWithDllUpgradable =
			"2.0.4".equals(version) || "2.0.5".equals(version)|| "2.0.5.u".equals(version);
		logger.warn("clientId="+clientId+", version="+version);

		manager.getClientManager().setLastClientId(clientId);
		// Each saved version marker records how far the update got before the next step.
		saveProperties(updaterProperties, up, "2.0.5.u1");
		try {
			manager.copySmartcardDLL();
			resultsOK.add("actdll");
		} catch (Throwable t) {
			// A failure is logged but still counted as success, so it never makes the final result
			// NOT SUCCESS.
			resultsOK.add("actdll"); // l'errore non viene considerato bloccante
			logger.error("Errore durnate copySmartcardDLL",t);
		}
		saveProperties(updaterProperties, up, "2.0.5.u2");
		// getMD5Sum returns sentinel strings. If both files are missing, both give "NotExists",
		// which counts as equal, so no copy is made and the DLL is reported OK.
		boolean mustUpdateDll = !hasSameMD5(dll, getDLLSource(dll.getName()));
		final boolean mustUpdateDll2 = !hasSameMD5(dll2, getDLLSource(dll2.getName()));
		boolean richiestaChiusura = !isVersionWithDllUpgradable;
		if (richiestaChiusura) {
			logger.debug("Richiedo chiusura ACC (tramite verifca sole.dll)");
			int numrich=0;
			// The message is shown before each check. The first pass explains the update, and
			// later passes say the application still seems to be open. The loop exits only once
			// the DLL is no longer in use.
			do {
				logger.debug("Mostro finestra richiesta chiusura ACC - tentativo "+(++numrich));
				if (numrich==1) {
					JOptionPane.showMessageDialog(this, "E' necessario aggiornare la componente della cartella clinica che permette le comunicazione con il sistema SOLE.\n"+
							"L'aggiornamento richiede solo pochi secondi\n"+
							"Si prega di chiudere il programma di cartella clinica e premere il tasto OK", "Aggiornamento critico Porta SOLE", JOptionPane.WARNING_MESSAGE);
				}
				else {
					JOptionPane.showMessageDialog(this, "ATTENZIONE: L'applicativo non risulta ancora chiuso. Si prega di chiudere l'applicativo di cartella clinica.\n" +
							"Se e' gia' stato chiuso, si prega di attendere qualche secondo e ripremere il tasto OK\n", "Aggiornamento critico Porta SOLE", JOptionPane.WARNING_MESSAGE);
				}
			} while (manager.isSoleDllInUse(soleDllDir.getAbsolutePath()));
			saveProperties(updaterProperties, up, "2.0.5.u3");
			if (mustUpdateDll) {
				if (copyResource(getDLLSource(dll.getName()), dll)) {
					resultsOK.add("soledll");
				}
				else {
					resultsKO.add("soledll");
				}
			}

			if (mustUpdateDll2) {
				if (copyResource(getDLLSource(dll2.getName()), dll2)) {
					resultsOK.add("sole2dll");
				}
				else {
					resultsKO.add("sole2dll");
				}
			}
		}
		else {
			logger.debug("Utilizzo auto/update della DLL");
			// The source for sole2.dll is copied to sole2upd.dll whatever the MD5 check found. In
			// this branch, a sole.dll that differs from its source lands in neither results set.
			if (copyResource(getDLLSource(dll2.getName()), new File(soleDllDir,"sole2upd.dll"))) {
				resultsOK.add("sole2upddll");
			}
			else {
				resultsKO.add("sole2upddll");
			}
		}

		// A DLL that already matches its source is reported OK even though it was not copied.
		if (!mustUpdateDll) {
			resultsOK.add("soledll");
		}
		if (!mustUpdateDll2) {
			resultsOK.add("sole2dll");
		}

		saveProperties(updaterProperties, up, "2.0.5.u");
		// The result is SUCCESS only when no copy failed. Both sets are included in the report.
		if (resultsKO.isEmpty()) {
			manager.getClientManager().setInstallResult(clientId, "SUCCESS","ok="+resultsOK+",ko="+resultsKO);
		}
		else {
			manager.getClientManager().setInstallResult(clientId, "NOT SUCCESS","ok="+resultsOK+",ko="+resultsKO);
		}
		// After a direct replacement the user just restarts normally. After the auto-update copy
		// the message asks for the application to be closed and started again.
		if (richiestaChiusura) {
			jumpTo(new End(new ApplicationException("SUCCESS",
					"Aggiornamento terminato. Spingere il bottone di uscita ed avviare normalmente la cartella clinica, grazie.",false)));
		}
		else {
			jumpTo(new End(new ApplicationException("SUCCESS",
					"E' stato effettuato un aggiornamento importante della porta delegata SOLE\n"+
					"Si prega di spingere il bottone di uscita di questa finestra, chiudere e riavviare l'applicativo di cartella clinica, grazie.", false)));
		}

	}

	private File getDLLSource(String name) {
		// The leading slash is harmless here: File(parent, child) resolves the name under
		// tempDir/resources.dll.
		return new File(this.tempDir, "/resources.dll/" + name);
	}


	protected boolean copyResource(File filesrc, File filedest) {
		try {

			// Any error, not only an IOException, turns into a false return after being logged.
			FileUtils.copyFile(filesrc, filedest);

		}
		catch (Throwable t) {
			logger.error("Errore durante l'apertura dell'outputstream o durante la copia",t);
			return false;
		}

		return true;
	}



	protected boolean hasSameMD5(File file1, File file2) {
		String file1md5 = getMD5Sum(file1);
		String file2md5 = getMD5Sum(file2);
		boolean equal = file1md5.equals(file2md5);
		logger.debug("=>"+(equal ? "UGUALI" : "DIVERSI"));
		return equal;
	}

	protected String getMD5Sum(File file) {
		// "Error" is kept only when an exception occurs. Two unreadable files therefore compare as
		// equal.
		String result = "Error";
		try {
			if (!file.exists()) result = "NotExists";
			else if (!file.isFile()) result = "IsNotFile";
			else {
				try (FileInputStream in = new FileInputStream(file)) {
					result = DigestUtils.md5Hex(in);
				}
			}
		}
		catch (Throwable e) {
			logger.error("Errore durante il calcolo dell'MD5 del file "+file,e);
		}

		logger.debug("MD5 del file "+file+" = "+result);
		return result;

	}

}
