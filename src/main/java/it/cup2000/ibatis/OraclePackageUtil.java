package it.cup2000.ibatis;

import com.ibatis.common.jdbc.exception.NestedSQLException;

import java.sql.SQLException;

import org.apache.log4j.Logger;

/**
 * Fornisce una classe di utilita' per gestire l'estrazione di stringhe contenute
 * in eccezioni provenienti dai package Oracle.
 * 
 * Il messaggio viene estratto solo se il codice di errore Oracle rientra
 * nell'intervallo richiesto; in caso contrario viene lanciata una RuntimeException.
 */
public class OraclePackageUtil
{
    /*************************** UTILI **********************************/
    private static final Logger logger = Logger
            .getLogger(OraclePackageUtil.class.getName());

    /*************************** COSTANTI **********************************/
    // ORA-04068: existing state of packages has been discarded
    public static final int Existing_State_Of_Packages_Has_Been_Discarded = 4068;

    /*************************** METODI PUBBLICI **********************************/

    /**
     * Controlla se si e' verificato l'errore relativo al package Oracle:
     * 
     * In inglese: "existing state of packages has been discarded" (ORA-04068).
     * 
     * @param t
     * @return true se l'errore e' ORA-04068, false altrimenti
     */
    public static boolean isExistingStateOfPackagesDiscarded(Throwable t)
    {
        try
        {
            PackageError perr = OraclePackageUtil
                    .extractPackageException(
                            t,
                            OraclePackageUtil.Existing_State_Of_Packages_Has_Been_Discarded);
            logger
                    .debug("Catturato errore 'existing state of packages has been discarded' "
                            + perr);
            return true;
        }
        catch (Throwable t2)
        {
            logger
                    .debug("Errore diverso da 'existing state of packages has been discarded'");
            return false;
        }
    }

    /**
     * Svolge la stessa funzione di "extractPackageException" con un intervallo
     * composto da un unico codice di errore.
     * 
     * @param t
     * @param value
     * @return
     */
    public static PackageError extractPackageException(Throwable t, int value)
    {
        return extractPackageException(t, value, value);
    }

    /**
     * Estrae dall'eccezione l'errore del package se il codice di errore
     * e' compreso tra minVal e maxVal; altrimenti lancia una RuntimeException.
     * 
     * @param t
     * @param minVal
     * @param maxVal
     * @return
     */
    public static PackageError extractPackageException(Throwable t,
            int minVal, int maxVal)
    {
        if (!(t.getCause() instanceof NestedSQLException))
            throw new RuntimeException(t);

        NestedSQLException nested = (NestedSQLException) t.getCause();

        if (!(nested.getCause() instanceof SQLException))
            throw new RuntimeException(t);

        SQLException sqlex = (SQLException) nested.getCause();
        if (sqlex == null)
            throw new RuntimeException(t);

        String oracleRawMessage = sqlex.getMessage();
        logger.debug("Messaggio del package ORACLE (presunto): "
                + oracleRawMessage);

        logger.debug("ErrorCode: " + sqlex.getErrorCode());
        /**
         * Il messaggio va dal decimo carattere fino al primo \n (new line),
         * o fino alla fine se non c'e' un \n.
         */
        if (sqlex.getErrorCode() < minVal || sqlex.getErrorCode() > maxVal)
            throw new RuntimeException("Errore anomalo dal package: "
                    + oracleRawMessage, t);
        else
        {
            int end = oracleRawMessage.indexOf('\n');
            return new PackageError(oracleRawMessage.substring(10, end >= 0 ? end
                    : oracleRawMessage.length()), sqlex.getErrorCode());
        }

    }
}
