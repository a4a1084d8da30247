/*
 * Mutable bean for a doctor record with id, names, fiscal code and company code, filled through
 * setters; name and surname have setters but no getters, so only toString reads them.
 */
package sole.aggiornatoreporta.domain;

/**
 * Medico restituito dal server di aggiornamento.
 */
public final class Medici {

	private Long id;
	private String nome;
	private String cognome;
	private String codiceFiscale;
	private String codiceAzienda;

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public void setNome(String nome) {
		this.nome = nome;
	}

	public void setCognome(String cognome) {
		this.cognome = cognome;
	}

	public String getCodiceFiscale() {
		return codiceFiscale;
	}

	public void setCodiceFiscale(String codiceFiscale) {
		this.codiceFiscale = codiceFiscale;
	}

	public String getCodiceAzienda() {
		return codiceAzienda;
	}

	public void setCodiceAzienda(String codiceAzienda) {
		this.codiceAzienda = codiceAzienda;
	}

	/**
	 * All five fields are printed, so logging this object writes the fiscal code too.
	 */
	@Override
	public String toString() {
		return "Medici [id=" + id + ", nome=" + nome + ", cognome=" + cognome + ", codiceFiscale="
				+ codiceFiscale + ", codiceAzienda=" + codiceAzienda + "]";
	}
}
