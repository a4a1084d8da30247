/*
 * Hands out one shared EventDestinationImpl, created when the class loads, so every call returns
 * the same store.
 */
package it.cup2000.log;

public class EventDestinationFactory
{
    private static final EventDestinationImpl finalDestination = new EventDestinationImpl();

    private EventDestinationFactory()
    {
    }

    public static EventDestinationImpl getEventDestination()
    {
        return finalDestination;
    }
}
