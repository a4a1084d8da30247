/*
 * Holds the alias, domain and install paths read from a 0.97 porta, and reports itself as version
 * 0.97 for the inherited toString. When the alias has the form nome.cognome, it also deduces the
 * doctor's name and surname. A static read-only table maps AUSL codes to web-service URLs.
 */
package sole.aggiornatoreporta.domain;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import sole.aggiornatoreporta.Paths;

/**
 * Rappresenta i dati letti dalla porta SOLE 0.97
 *
 */
public final class InstallationConfig097 extends AbstractInstallationConfig {

	/**
	 * URL dei WS per codice AUSL
	 */
	public static final Map<String, String> SOLE_WS_URL_BY_AUSL;

	static {
		// The map is filled through a temporary map and wrapped as unmodifiable, so callers get a
		// read-only view. Codes 080110 to 080114 share one URL.
		Map<String, String> tmp = new HashMap<String, String>();
		tmp.put("080101", "https://ws.piacenza.health.example/");
		tmp.put("080102", "https://ws.parmaausl.health.example/");
		tmp.put("080103", "https://ws.reggioemilia.health.example/");
		tmp.put("080104", "https://ws.modena.health.example/");
		tmp.put("080105", "https://ws.bolognaausl.health.example/");
		tmp.put("080106", "https://ws.imola.health.example/");
		tmp.put("080109", "https://ws.ferraraausl.health.example/");
		tmp.put("080110", "https://ws.romagna.health.example/");
		tmp.put("080111", "https://ws.romagna.health.example/");
		tmp.put("080112", "https://ws.romagna.health.example/");
		tmp.put("080113", "https://ws.romagna.health.example/");
		tmp.put("080114", "https://ws.romagna.health.example/");
		tmp.put("080999", "https://ws.laboratorio.health.example/");
		SOLE_WS_URL_BY_AUSL = Collections.unmodifiableMap(tmp);
	}

	private final String alias;
	private final String dominio;

	private final String nomeMedicoDedotto;
	private final String cognomeMedicoDedotto;

	private final String nomeCognomeMedicoDedotto;

	/**
	 * Costruisce un oggetto InstallationConfig097
	 * 
	 * @param alias
	 *            l'alias come indicato durante l'installazione. Se e' nella
	 *            forma nome.cognome prova a dedurre anche nome e cognome del
	 *            medico
	 * @param dominio
	 *            l'url indicato durante l'installazione
	 * @param paths
	 *            la directory di installazione
	 */
	public InstallationConfig097(String alias, String dominio, Paths paths) {
		super(paths);
		this.alias = alias;
		this.dominio = dominio;
		// split takes a regex, so the dot is escaped. The alias must not be null, because split is
		// called on it directly.
		String[] nameParts = alias.split("\\.");
		// Only an alias with exactly two parts after split counts: "a.b.c" fails, and "abc." gives
		// one part because trailing empty strings are dropped. ".abc" passes with an empty name.
		if (nameParts.length == 2) {
			nomeMedicoDedotto = nameParts[0];
			cognomeMedicoDedotto = nameParts[1];
			nomeCognomeMedicoDedotto = nomeMedicoDedotto + " " + cognomeMedicoDedotto;
		} else {
			// When nothing is deduced, name and surname stay null and the whole alias becomes the
			// display name.
			nomeMedicoDedotto = null;
			cognomeMedicoDedotto = null;
			nomeCognomeMedicoDedotto = alias;
		}
	}

	public String getAlias() {
		return alias;
	}

	public String getDominio() {
		return dominio;
	}

	public String getNomeMedicoDedotto() {
		return nomeMedicoDedotto;
	}

	public String getNomeCognomeMedicoDedotto() {
		return nomeCognomeMedicoDedotto;
	}

	public String getCognomeMedicoDedotto() {
		return cognomeMedicoDedotto;
	}

	@Override
	protected String getMedicoToShow() {
		return nomeCognomeMedicoDedotto;
	}

	@Override
	protected String getVersionePortaToShow() {
		return "0.97";
	}

}
