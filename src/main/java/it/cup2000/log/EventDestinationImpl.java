package it.cup2000.log;

import org.apache.log4j.spi.LoggingEvent;

public class EventDestinationImpl implements EventDestination
{
    private final ThreadLocal<StringBuilder> threadLocal = new ThreadLocal<StringBuilder>()
    {
        protected StringBuilder initialValue()
        {
            return new StringBuilder();
        }
    };

    private static final int messageSizeLimit = 512 * 1024; // Limite di 512KB per il singolo evento loggato

    private static final int logSizeLimit = 10 * 1024 * 1024; // Limite di 10MB di tutti gli eventi loggati su un singolo thread

    public void addEvent(LoggingEvent event, String formattedMessage)
    {
        StringBuilder threadLog = threadLocal.get();

        if (threadLog.length() > logSizeLimit + messageSizeLimit) // Oltre questo limite l'evento viene scartato
            return;

        if (threadLog.length() > logSizeLimit)
        {
            threadLog.append(formattedMessage.substring(0, Math.min(
                    messageSizeLimit, formattedMessage.length())));
            threadLog
                    .append("\n*****LOG TOTALE IM MEMORIA TRONCATO A 10MB PER EVITARE POTENZIALI OUT_OF_MEMORY");
        }
        else if (formattedMessage.length() > messageSizeLimit)
        {
            threadLog.append(formattedMessage.substring(0, messageSizeLimit));
            threadLog
                    .append("\n*****LOG DEL MESSAGGIO IM MEMORIA TRONCATO A 512KB PER EVITARE POTENZIALI OUT_OF_MEMORY");
        }
        else
            threadLog.append(formattedMessage);
    }

    /**
     * in caso di errore non viene mai lanciata exception, ma viene costruito l'opportuno messaggio. il tutto per evitare cascate di errore.
     * @return
     */
    public String getLog()
    {
        try
        {
            return this.threadLocal.get().toString();
        }
        catch (Throwable t)
        {
            return "[Log del MemoryAppender non disponibile. Causa: "
                    + t.getMessage() + "]";
        }
    }

    /**
     * in caso di errore non viene mai lanciata exception, ma viene stampato l'interno messaggio. il tutto per evitare cascate di errore.
     */
    public void clearLog()
    {
        try
        {
            StringBuilder threadLog = this.threadLocal.get();
            threadLog.delete(0, threadLog.length());
        }
        catch (Throwable t)
        {
            System.err
                    .println("[Errore durante MemoryAppender clearLog: "
                            + t.getMessage() + "]");
        }
    }
}
