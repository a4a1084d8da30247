package it.cup2000.utils;

import java.io.File;

/**
 * Interfaccia per l'esecuzione di operazioni di elaborazione di un file.
 * 
 */
public interface FileOperationCallback
{

	/**
	 * Metodo di callback richiamato in margine <u>positivo</u> dell'elaborazione
	 * di un file, ovvero quandoi l'elaborazione richiesta e' stata completata.
	 * 
	 * Nessun effetto collaterale deve essere introdotto dall'implementazione di
	 * questo metodo, ovvero nessun segnale che indichi l'esito positivo o negativo
	 * della procedura deve essere presente al di fuori delle implementazioni di tale
	 * metodo.
	 * 
	 * Eventuali errori generati da Runtime Exception che si verificano durante
	 * l'elaborazione sono permessi...ma per buona parte delle applicazioni conviene
	 * fare in modo che questo evento non avvenga mai.
	 *
	 * @param f file rispetto al quale viene richiesta l'elaborazione.
	 */
	public void completed(File f);

}
