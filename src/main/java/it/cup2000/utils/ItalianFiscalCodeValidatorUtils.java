package it.cup2000.utils;

import java.util.regex.Pattern;

/**
 * Controllo formale del codice fiscale italiano: formato e carattere di controllo.
 */
public final class ItalianFiscalCodeValidatorUtils
{
	/**
	 * Le posizioni delle cifre ammettono le lettere sostitutive dell'omocodia.
	 */
	private static final Pattern FISCAL_CODE_PATTERN = Pattern
			.compile("[A-Z]{6}[0-9LMNPQRSTUV]{2}[ABCDEHLMPRST][0-9LMNPQRSTUV]{2}[A-Z][0-9LMNPQRSTUV]{3}[A-Z]");

	/**
	 * Valori dei caratteri in posizione dispari (1, 3, ...), indicizzati per cifra e per lettera.
	 */
	private static final int[] ODD_VALUES = { 1, 0, 5, 7, 9, 13, 15, 17, 19, 21, 2, 4, 18, 20, 11,
			3, 6, 8, 12, 14, 16, 10, 22, 25, 24, 23 };

	private ItalianFiscalCodeValidatorUtils()
	{ // per utility statiche
	}

	public static boolean isValid(String fiscalCode)
	{
		if (fiscalCode == null)
			return false;
		String cf = fiscalCode.toUpperCase();
		if (!FISCAL_CODE_PATTERN.matcher(cf).matches())
			return false;
		int sum = 0;
		for (int i = 0; i < 15; i++)
		{
			char c = cf.charAt(i);
			int index = Character.isDigit(c) ? c - '0' : c - 'A';
			sum += (i % 2 == 0) ? ODD_VALUES[index] : index;
		}
		return cf.charAt(15) == 'A' + sum % 26;
	}
}
