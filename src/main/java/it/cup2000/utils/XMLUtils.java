package it.cup2000.utils;

import it.cup2000.Utilities;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.StringWriter;

import javax.xml.XMLConstants;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;
import javax.xml.validation.Schema;
import javax.xml.validation.SchemaFactory;

import org.apache.log4j.Logger;
import org.w3c.dom.ls.LSResourceResolver;
import org.xml.sax.SAXException;

public final class XMLUtils
{

    private static final Logger logger = Logger.getLogger(XMLUtils.class.getName());

    /**
     * Schema XSD-WXS per la validazione.
     */
    private final Schema parserSchema;

    /**
     * Costruttore del schemaPath.
     * 
     * @param schema "fully qualified" path al file XSD o WXS. 
     */
    public XMLUtils(String schema)
    {

        if (!StringUtils.hasText(schema))
        {
            parserSchema = null;
            logger.warn("XMLUtils, NESSUN caching degli schemi");
            return;
        }

        logger.warn("XMLUtils, inizio caching degli schemi: '" + schema + "'");

        /**
         * Normalizza i separatori del path e carica lo schema dal filesystem
         */
        StreamSource source = new StreamSource(new File(schema.replaceAll(
                "\\\\", "/")));
        try
        {
            SchemaFactory schemaFactory = SchemaFactory
                    .newInstance(XMLConstants.W3C_XML_SCHEMA_NS_URI);
            parserSchema = schemaFactory.newSchema(source);
        }
        catch (Throwable t)
        {
            throw new RuntimeException(
                    "Errre durante la creazione dell'oggetto Schema", t);
        }
        logger.warn("XMLUtils, fine caching degli schemi");
    }

    /**
     * Costruttore che permette di caricare lo schema e usare il metodo "setResourceResolver"
     * 
     * @param schema
     * @param lsResourceResolver
     */
    public XMLUtils(Source schema, LSResourceResolver lsResourceResolver)
    {
        if (schema == null)
        {
            parserSchema = null;
            logger.warn("XMLUtils, NESSUN caching degli schemi");
            return;
        }

        logger.warn("XMLUtils, inizio caching degli schemi: '"
                + schema.getSystemId() + "'");

        try
        {
            SchemaFactory schemaFactory = SchemaFactory
                    .newInstance(XMLConstants.W3C_XML_SCHEMA_NS_URI);
            schemaFactory.setResourceResolver(lsResourceResolver);
            parserSchema = schemaFactory.newSchema(schema);
        }
        catch (Throwable t)
        {
            throw new RuntimeException(
                    "Errre durante la creazione dell'oggetto Schema", t);
        }
        logger.warn("XMLUtils, fine caching degli schemi");
    }

    /**
     * Controlla che lo stream non contenga errori.
     * 
     * @param source
     * @throws SAXException
     * @throws IOException
     */
    public void validate(Reader source) throws SAXException,
            IOException
    {
        validate(new StreamSource(source));
    }

    /**
     * Controlla che lo stream non contenga errori.
     * 
     * @param source
     * @throws SAXException
     * @throws IOException
     */
    public void validate(InputStream source) throws SAXException, IOException
    {
        validate(new StreamSource(source));
    }

    /**
     * Controlla che lo stream non contenga errori.
     * 
     * @param source
     * @throws SAXException
     * @throws IOException
     */
    public void validate(Source source) throws SAXException, IOException
    {
        if (parserSchema != null)
            parserSchema.newValidator().validate(source);
    }

    /**
     * Converte un Source in una stringa gestendo le eventuali eccezioni.
     * 
     * @param source
     * @return the String representation of the provided Source or a String describing the error; null if source is null or no transformer is available.
     */
    public static String sourceToString(Source source)
    {
        if (source == null)
        {
            return null;
        }
        try
        {
            Transformer transformer = createNonIndentingTransformer();
            if(transformer==null)
            {
                return null;
            }
            StringWriter writer = new StringWriter();
            transformer.transform(source, new StreamResult(writer));
            return writer.toString();
        }
        catch (Exception e)
        {
            logger.error(e);
            /*
             * NB: In questo caso non e' detto si trovi una soluzione :-(
             */
            return "Errore durante la conversione Source->String: "
                    + Utilities.getStackTrace(e);
        }
    }
    
    private static Transformer createNonIndentingTransformer()
    {
        TransformerFactory factory = TransformerFactory.newInstance();
        if(factory==null)
        {
            return null;
        }
        try
        {
            Transformer transformer = factory.newTransformer();

            /**
             * Per non avere l'indentazione dell'xml trasformato
             */
            transformer.setOutputProperty(OutputKeys.INDENT, "no");
            return transformer;
        }
        catch (TransformerConfigurationException e)
        {
            logger.error(e);
            return null;
        }
    }
}
