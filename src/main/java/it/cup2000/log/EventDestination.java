/*
 * Contract for a store that collects formatted log events and returns or clears them.
 */
package it.cup2000.log;

import org.apache.log4j.spi.LoggingEvent;

public interface EventDestination
{
    public void addEvent(LoggingEvent le, String formattedEvent);

    public String getLog();

    public void clearLog();
}
