package it.cup2000.log;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * La classe comprende tutti i metodi che possono generare
 * problemi e li intercetta stampandoli a video.
 */
public abstract class SafeLogger
{
    public final static void debug(Logger logger,Object message)
    {
        internalLog(logger,message,Level.DEBUG);
    }

    public final static void warn(Logger logger,Object message)
    {
        internalLog(logger,message,Level.WARN);
    }

    public final static void error(Logger logger,Object message)
    {
        internalLog(logger,message,Level.ERROR);
    }
    
    public final static void fatal(Logger logger,Object message)
    {
        internalLog(logger,message,Level.FATAL);
    }

    public final static void debug(Logger logger,Object message,Throwable t)
    {
        internalLog(logger,message,t,Level.DEBUG);
    }

    public final static void warn(Logger logger,Object message,Throwable t)
    {
        internalLog(logger,message,t,Level.WARN);
    }

    public final static void error(Logger logger,Object message,Throwable t)
    {
        internalLog(logger,message,t,Level.ERROR);
    }
    
    public final static void fatal(Logger logger,Object message,Throwable t)
    {
        internalLog(logger,message,t,Level.FATAL);
    }    

    private static void internalLog(Logger logger, Object message,Level level)
    {
        try
        {
            logger.log(level, message);
        }
        catch (Throwable t)
        {
            // Se va a male le uniche speranze che rimangono sono che il
            // log4j sia anche configurato per stampare a video :)
            t.printStackTrace();
        }
    }

    private static void internalLog(Logger logger, Object message,
            Throwable t,Level level)
    {
        try
        {
            logger.log(level, message, t);
        }
        catch (Throwable t1)
        {
            // Se va a male le uniche speranze che rimangono sono che il
            // log4j sia anche configurato per stampare a video :)
            t1.printStackTrace();
        }
    }
}
