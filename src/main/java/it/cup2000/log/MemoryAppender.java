package it.cup2000.log;

import java.lang.reflect.Method;
import java.util.Date;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.spi.LoggingEvent;

/**
 * 
 * 
 * Consiglio di mettere nel log4j questo appender:
 * 
 *   # MEM appender
 *   log4j.appender.MEM=it.cup2000.log.MemoryAppender
 *   log4j.appender.MEM.EventDestinationFactory=it.cup2000.log.EventDestinationFactory
 *   log4j.appender.MEM.layout=org.apache.log4j.PatternLayout
 *   log4j.appender.MEM.layout.ConversionPattern=%-4r [%t] %-5p %c %x - %m%n
 * 
 * 
 * e di usarlo con le seguenti API:
 * 
 * EventDestination destination = EventDestinationFactory.getEventDestination();
 * destination.getLog();
 * destination.clearLog();
 */
public class MemoryAppender extends AppenderSkeleton
{
    /*************************** VARIABILI DA CONFIGURARE **********************************/
    private String eventDestinationFactory;

    /*************************** VARIABILI D'ISTANZA **********************************/
    /**
     * EventDestination e' il contenitore di tutti i logging event, indicizzati per thread....
     */
    private EventDestination destination;

    /*************************** METODI STATICI PRIVATI **********************************/
    private static String getDate()
    {
        try
        {
            return "[Timestamp:" + new Date() + "]";
        }
        catch (Throwable t)
        {
            return "[Timestamp:N/D]";
        }
    }

    private static void printStackTrace(Throwable t)
    {
        //Se la funzione di stampa stacktrace non va allora dobbiamo proprio arrenderci :)
        try
        {
            t.printStackTrace();
        }
        catch (Throwable t2)
        {
            System.err.println("[Impossibile stampare stacktrace: " + t2 + "]");
        }
    }

    /*************************** METODI PRIVATI **********************************/

    /**
     * Da notare che le appender organizzano l'evento in base al layout scelto.
     */
    protected void append(LoggingEvent event)
    {
        try
        {
            /**
             * Ricostruiamo fedelmente il layout
             */
            StringBuilder buffer = new StringBuilder();
            buffer.append(this.layout.format(event));

            if (this.layout.ignoresThrowable())
            {
                String[] sList = event.getThrowableStrRep();
                if (sList != null)
                {
                    for (String s : sList)
                    {
                        buffer.append(s).append('\n');
                    }
                }
            }

            destination.addEvent(event, buffer.toString());
        }
        catch (Throwable t)
        {
            System.err.println(getDate() + " Errore nel MEMORY APPENDER "
                    + this.getName() + ", " + t + ":");
            printStackTrace(t);
        }
    }

    // Nessuna risorsa da rilasciare
    public void close()
    {
    }

    // Il layout e' obbligatorio.
    public boolean requiresLayout()
    {
        return true;
    }

    /*************************** GETTERS & SETTERS DA CONFIGURARE **********************************/
    public void setEventDestinationFactory(String className)
    {
        this.eventDestinationFactory = className;

        try
        {
            Class<?> klass = Class.forName(className);
            Method method = klass.getMethod("getEventDestination",
                    (Class[]) null);
            Object object = method.invoke(null, (Object[]) null);
            this.destination = (EventDestination) object;
        }
        catch (Exception e)
        {
            System.out.println(e);
        }
    }

    public String getEventDestinationFactory()
    {
        return this.eventDestinationFactory;
    }
}
