package it.cup2000.utils;

/**
 * Classe contenente alcune utility di validazione.
 * 
 */
public final class ValidatorUtils
{
	private ValidatorUtils()
	{ // per utility statiche
	}

	/**
	 * Ritorna un valore booleano che indica se il codice fiscale è sintatticamente corretto
	 * controllando il formato e il checksum.
	 * Il codice fiscale NON viene verificato sul database dell'Agenzia delle Entrate.
	 * 
	 * @param fiscalCode
	 * @return true se il CF è sintatticamente corretto, false altrimenti.
	 */
	public static boolean isItalianFiscalCodeValid(String fiscalCode)
	{
		return ItalianFiscalCodeValidatorUtils.isValid(fiscalCode);
	}

}
