package it.cup2000.log;

import it.cup2000.Base64;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.zip.GZIPOutputStream;

/**
 * Like EventDestinationFactory, but the destination's log is given gzip-compressed and encoded in
 * Base64, as the install trace sent to the update server.
 */
public class GZIPBase64EventDestinationFactory
{
    private static final EventDestinationImpl finalDestination = new EventDestinationImpl()
    {
        /**
         * "" while the log is empty.
         */
        public String getLog()
        {
            String log = super.getLog();
            if (log.length() == 0)
                return "";
            try
            {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                GZIPOutputStream gzip = new GZIPOutputStream(out);
                gzip.write(log.getBytes("UTF-8"));
                gzip.close();
                return Base64.encodeBytes(out.toByteArray());
            }
            catch (IOException e)
            {
                return "[Log del MemoryAppender non disponibile. Causa: " + e.getMessage() + "]";
            }
        }
    };

    private GZIPBase64EventDestinationFactory()
    {
    }

    public static EventDestination getEventDestination()
    {
        return finalDestination;
    }
}
