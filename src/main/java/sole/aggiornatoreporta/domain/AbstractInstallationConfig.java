/*
 * Base class for an installation's data. It holds the Paths and lets subclasses supply the doctor
 * and porta version that toString joins with tildes.
 */
package sole.aggiornatoreporta.domain;

import sole.aggiornatoreporta.Paths;

public abstract class AbstractInstallationConfig {

	private final Paths paths;

	protected AbstractInstallationConfig(Paths paths) {
		super();
		this.paths = paths;
	}

	protected abstract String getMedicoToShow();

	protected abstract String getVersionePortaToShow();

	public final Paths getPaths() {
		return paths;
	}

	@Override
	public String toString() {
		// Example: doctor A, name N, directory D and version 0.97 give "A~N~D~V0.97".
		return getMedicoToShow() + "~" + getPaths().getNome() + "~" + getPaths().getDirPorta() + "~V"
				+ getVersionePortaToShow();
	}
}
