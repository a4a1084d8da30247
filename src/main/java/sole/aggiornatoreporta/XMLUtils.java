/*
 * Parses an XML document once, from a file or a stream, and answers XPath queries on it. The
 * parser is non-validating with external entities switched off, and any parse failure is rethrown
 * as a RuntimeException carrying the cause. Both queries bind the root element's namespace URI to
 * the empty prefix before compiling the expression.
 */
package sole.aggiornatoreporta;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.List;

import org.jdom2.Document;
import org.jdom2.Element;
import org.jdom2.Namespace;
import org.jdom2.Text;
import org.jdom2.filter.Filters;
import org.jdom2.input.SAXBuilder;
import org.jdom2.input.sax.XMLReaders;
import org.jdom2.xpath.XPathExpression;
import org.jdom2.xpath.XPathFactory;

public final class XMLUtils {
    private final Document document;

    public List<Element> getNodes(String xPathExpression) {
        XPathExpression<Element> xpath = XPathFactory.instance().compile(xPathExpression, Filters.element(), null, Namespace.getNamespace("", document.getRootElement().getNamespaceURI()));
        return xpath.evaluate(document);
    }

    public String getValueFromXPath(String xPathExpression) {
        // Filters.textOnly keeps only text nodes, so the expression must select text, for example
        // by ending in /text(). An expression that selects an element yields null and the
        // exception below.
        XPathExpression<Text> xpath = XPathFactory.instance().compile(xPathExpression, Filters.textOnly(), null, Namespace.getNamespace("", document.getRootElement().getNamespaceURI()));
        Text txt = xpath.evaluateFirst(document);
        if (txt == null) {
            throw new RuntimeException("Elemento xml non trovato: " + xPathExpression);
        }
        String value = txt.getText();
        if (value == null) {
            return null;
        }
        // Surrounding whitespace is removed: "  42\n" gives "42".
        return value.trim();
    }

    public XMLUtils(File file) {
        try (InputStream in = new FileInputStream(file)) {
            document = createBuilder().build(in);
        } catch (Exception e) {
            throw new RuntimeException("Impossibile fare il parsing del documento", e);
        }
    }

    /**
     * This constructor does not close the stream itself, unlike the File constructor, which closes
     * the stream it opens.
     */
    public XMLUtils(InputStream is) {
        try {
            document = createBuilder().build(is);
        } catch (Exception e) {
            throw new RuntimeException("Impossibile fare il parsing del documento", e);
        }
    }

    // parser che non risolve entità esterne dichiarate nei documenti
    private static SAXBuilder createBuilder() {
        SAXBuilder builder = new SAXBuilder(XMLReaders.NONVALIDATING);
        builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
        builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        return builder;
    }


}
