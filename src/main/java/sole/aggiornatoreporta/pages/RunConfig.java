/*
 * Carries the GUI's run options: a rollback preference, either passed in or read from
 * SOLE_UPDATE_ROLLBACK, and the update-server URL chosen from SOLE_UPDATE_ENV at construction. Its
 * query methods turn the preference into rollback and uninstall flags.
 */
package sole.aggiornatoreporta.pages;

import java.net.MalformedURLException;
import java.net.URL;

public final class RunConfig {

	public enum RollbackPreference {
		enable, disable, force
	}

	private static final URL UPDATE_URL_PROD;
	private static final URL UPDATE_URL_DEV;
	static {
		// Both URLs are literals, so the wrapping exists only to satisfy the checked
		// MalformedURLException.
		try {
			UPDATE_URL_PROD = new URL(
					"https://update.health.example/update-server");
			UPDATE_URL_DEV = new URL(
					"https://updatedev.health.example/update-server");
		} catch (MalformedURLException e) {
			throw new RuntimeException(e);
		}
	}

	private final RollbackPreference rollbackPreference;
	private final URL updateUrl;

	private RunConfig(RollbackPreference rollbackPreference) {
		super();
		this.rollbackPreference = rollbackPreference;
		this.updateUrl = getUrlFromEnv();
	}

	public static RunConfig newConfig(RollbackPreference rollbackPreference) {
		return new RunConfig(rollbackPreference);
	}

	public static RunConfig newConfig() {
		// Matching ignores case. A value that is unset or not recognised, such as "yes", falls
		// back to enable, the same as "true".
		String rollback = System.getenv("SOLE_UPDATE_ROLLBACK");
		if ("force".equalsIgnoreCase(rollback)) {
			return new RunConfig(RollbackPreference.force);
		}
		if ("true".equalsIgnoreCase(rollback)) {
			return new RunConfig(RollbackPreference.enable);
		}
		if ("false".equalsIgnoreCase(rollback)) {
			return new RunConfig(RollbackPreference.disable);
		}
		return new RunConfig(RollbackPreference.enable);
	}

	/**
	 * restituisce l'url di aggiornamento impostato via variabile d'ambiente
	 * 
	 * @return
	 */
	private static URL getUrlFromEnv() {
		final String soleUpdateEnv = System.getenv("SOLE_UPDATE_ENV");

		// Only "DEV", in any case, selects the dev server; an unset or other value gives
		// production.
		if ("DEV".equalsIgnoreCase(soleUpdateEnv)) {
			return UPDATE_URL_DEV;
		}
		return UPDATE_URL_PROD;
	}

	/**
	 * enable allows rollback and uninstall, force allows rollback and forces it without uninstall,
	 * and disable allows neither.
	 */
	public boolean isRollbackEnabled() {
		return rollbackPreference == RollbackPreference.enable
				|| rollbackPreference == RollbackPreference.force;
	}

	public boolean isForceRollback() {
		return rollbackPreference == RollbackPreference.force;
	}

	public boolean isUninstallEnabled() {
		return rollbackPreference == RollbackPreference.enable;
	}

	public URL getUpdateUrl() {
		return updateUrl;
	}

	@Override
	public String toString() {
		return "RunConfig [rollbackPreference=" + rollbackPreference
				+ ", updateUrl=" + updateUrl + "]";
	}

}
