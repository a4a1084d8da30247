package it.cup2000.ibatis;

/**
 * Errore restituito da un package Oracle: messaggio per l'utente e codice di errore.
 *     
 */

public class PackageError
{
    /*************************** VARIABILI DI ISTANZA **********************************/

    private final String userMessage;

    private final int code;

    /*************************** COSTRUTTORI **********************************/

    /**
     * Costruttore.
     * 
     * @param userMessage 
     * @param code 
     */
    public PackageError(String userMessage, int code)
    {
        this.userMessage = userMessage;
        this.code = code;
    }

    /*************************** METODI PUBBLICI **********************************/

    /**
     * Messaggio per l'utente.
     * 
     * @return Returns the user message.
     */
    public String getUserMessage()
    {
        return userMessage;
    }

    /**
     * Code.
     * 
     * @return Returns the code.
     */
    public int getCode()
    {
        return code;
    }

    public String toString()
    {
        return "CODE=" + code + ", MESSAGE=" + userMessage;
    }

}
