/*
 * Pulls a 16-character uppercase-alphanumeric code out of an X509 certificate's subject DN. The
 * public entry reads the issuer and subject DN strings. The string overload then picks a regex by
 * exact issuer DN from a static map built at class load, or a generic CN pattern when the issuer
 * has no entry. If the chosen pattern fails, it retries with the generic one. The result is the
 * first capture group, or null when nothing matches.
 */
package it.cup2000.utils;

import java.security.cert.X509Certificate;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

public final class SmartCardUtils
{
    /*************************** UTILI **********************************/

    /**
     * Logger di classe.
     */
    private final static Logger LOG = Logger.getLogger(SmartCardUtils.class);

    /*************************** COSTANTI **********************************/
    final static String DN_CA_ACTALIS = "CN=Actalis CA per Autenticazione CNS, OU=Servizi di certificazione, O=Actalis S.p.A., C=IT";
    /**
     * The map key is compared with the issuer DN by exact String equality, so attribute order,
     * spacing and case must match getName() output character for character.
     */
    final static String DN_CA_POSTECERT = "CN=Postecert per Regione Emilia-Romagna, OU=CA e Sicurezza, O=Postecom s.p.a., C=IT";
    final static String DN_CA_INFOCERT = "CN=InfoCert Servizi di Certificazione, OU=Ente Certificatore, SERIALNUMBER=07945211006, O=INFOCERT SPA, C=IT";

    /* regexps */
    private final static Pattern PATTERN_CF_POSTECERT = Pattern
            .compile("CN=.*?/([A-Z0-9]{16})/");

    /**
     * Takes the first run of 16 uppercase letters or digits after SERIALNUMBER=, skipping an
     * optional quote; the lazy .*? makes the earliest such run win.
     */
    private final static Pattern PATTERN_CF_INFOCERT = Pattern
            .compile("SERIALNUMBER=.*?\"?([A-Z0-9]{16})");

    /**
     * Also serves as the fallback pattern; e.g. the subject "CN=ABCDEFGHIJKLMNOP" yields
     * ABCDEFGHIJKLMNOP.
     */
    private final static Pattern PATTERN_CF_DEFAULT = Pattern
            .compile("CN=.*?\"?([A-Z0-9]{16})");

    /**
     * Mappa degli estrattori di codice fiscale in funzione della CA emittente.
     */
    private final static Map<String, Pattern> cfExtractors = new HashMap<String, Pattern>();

    /*************************** inizializzazione **********************************/

    static
    {
        // Filled once in the static initializer; nothing in the class writes to the map
        // afterwards.
        cfExtractors.put(DN_CA_POSTECERT, PATTERN_CF_POSTECERT);
        cfExtractors.put(DN_CA_INFOCERT, PATTERN_CF_INFOCERT);
        // Per ACTALIS si usa il pattern di default.
    }

    /*************************** COSTRUTTORI **********************************/

    /**
     * Costruttore privato.
     */
    private SmartCardUtils()
    {
    }

    /*************************** METODI PUBBLICI **********************************/

    /**
     * extractFiscalCode.
     * 
     * @param certificate
     * @return
     */
    public static String extractFiscalCode(X509Certificate certificate)
    {
        // Both DN reads log at debug level; a null certificate fails here with
        // NullPointerException.
        final String issuerDN = getIssuerDN(certificate);
        final String subjectDN = getSubjectDN(certificate);
        return extractFiscalCode(issuerDN, subjectDN);
    }

    protected static String getSubjectDN(X509Certificate certificate)
    {
        String subjectDN = certificate.getSubjectDN().getName();
        LOG.debug("subjectDN: " + subjectDN);
        return subjectDN;
    }

    protected static String getIssuerDN(X509Certificate certificate)
    {
        String issuerDN = certificate.getIssuerDN().getName();
        LOG.debug("issuerDN: " + issuerDN);
        return issuerDN;
    }

    /**
     * Estrae il codice fiscale dall'oggetto Subject del certificato X509 a
     * partire dall'Issuer CA.
     * 
     * @param issuerDN
     * @param subjectDN
     * @return
     */
    protected static String extractFiscalCode(final String issuerDN,
            final String subjectDN)
    {
        // The default pattern stays in effect for any issuer without a map entry.
        Pattern issuerExtractor = PATTERN_CF_DEFAULT;

        if (cfExtractors.containsKey(issuerDN))
        {
            LOG.trace("Matched issuer CA: " + issuerDN);
            issuerExtractor = cfExtractors.get(issuerDN);
        }

        Matcher subjectMatcher = issuerExtractor.matcher(subjectDN);
        // find() searches anywhere in the DN rather than matching the whole string, so other
        // attributes around the code do not prevent a match.
        if (subjectMatcher.find())
        {
            String cf = subjectMatcher.group(1);
            LOG.debug("Matched CF=[" + cf + "] with pattern ["
                    + issuerExtractor.pattern() + "]");
            return cf;
        }
        else
        {
            // A second try with the generic CN pattern covers a mapped issuer whose subject lacks
            // the issuer-specific layout, e.g. no slash-delimited code.
            Matcher subjectFallbackMatcher = PATTERN_CF_DEFAULT
                    .matcher(subjectDN);
            if (subjectFallbackMatcher.find())
            {
                String cf = subjectFallbackMatcher.group(1);
                LOG.debug("Matched CF=[" + cf + "] with fallback pattern ["
                        + PATTERN_CF_DEFAULT.pattern() + "]");
                return cf;
            }
            // Null means no code was found; callers must check for it.
            return null;
        }
    }

}
