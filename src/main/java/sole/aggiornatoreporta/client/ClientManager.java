/*
 * Talks HTTP to three server endpoints built from one base URL. They are a doctor lookup that
 * parses an XML list into Medici objects, a client download that saves the body to a temporary
 * file, and a result report sent as a form POST. Each call builds its request on the shared
 * httpClient and checks the status with assertOk. It wraps other failures in an
 * ApplicationException with its own code and releases the connection in finally. The download is
 * handed to InstallableClient, whose install unzips it and picks clientId out of
 * updater.properties. initTransport must run before any request, and the constructor does it with
 * defaults.
 */
package sole.aggiornatoreporta.client;

import it.cup2000.ApplicationException;
import it.cup2000.log.GZIPBase64EventDestinationFactory;
import it.cup2000.utils.FileOperationCallback;
import it.cup2000.utils.StringUtils;
import it.cup2000.utils.ZipUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.utils.URIBuilder;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.apache.log4j.Logger;
import org.jdom2.Element;

import sole.aggiornatoreporta.Constants;
import sole.aggiornatoreporta.XMLUtils;
import sole.aggiornatoreporta.domain.Medici;
import sole.aggiornatoreporta.logic.Manager;

public final class ClientManager {

	private static final Logger logger = Logger.getLogger(ClientManager.class);

	/**
	 * Passed to TransportParameters by the constructor; being non-zero, it replaces that class's
	 * own default timeout.
	 */
	private static final int DEFAULT_TIMEOUT_MS = 15000;

	private final String identificaMedicoUrl;
	private final String installUrl;
	private final String setInstallResultUrl;
	private HttpClient httpClient;
	private volatile String lastClientId;
	private TransportParameters transportParameters;
	private final String origin;

	public void setLastClientId(String lastClientId) {
		this.lastClientId = lastClientId;
	}

	public String getLastClientId() {
		return lastClientId;
	}

	/**
	 * Each endpoint URL is baseUrl plus a fixed service path ending in "?". The transport starts
	 * with a 15000 ms timeout, no proxy and 20 connections.
	 */
	public ClientManager(String baseUrl, String origin) {
		this.identificaMedicoUrl = baseUrl + "/identifica_medico.service?";
		this.installUrl = baseUrl + "/install.service?";
		this.setInstallResultUrl = baseUrl + "/set_install_result.service?";
		this.origin = origin;
		initTransport(new TransportParameters(DEFAULT_TIMEOUT_MS, null, 0, null, null, null, null, null, false));
	}

	public void initTransport(TransportParameters transportParameters) {
		this.transportParameters = transportParameters;
		this.httpClient = ClientTransportUtilities.createHttpClient(this.transportParameters);
	}

	/**
	 * On a non-200 status with a non-empty cup2000-error-code header, that code, message and user
	 * message become an ApplicationException. Otherwise a RuntimeException naming the status is
	 * thrown, which callers wrap in their own ApplicationException.
	 */
	private void assertOk(HttpResponse response) throws ApplicationException {
		int statusCode = response.getStatusLine().getStatusCode();
		logger.debug("Response status code: " + statusCode);
		if (statusCode != HttpStatus.SC_OK) {
			Header h = response.getFirstHeader("cup2000-error-code");
			if (h != null) {
				String code = h.getValue();
				if (StringUtils.hasText(code)) {
					String userMessage = response.getFirstHeader("cup2000-error-usermessage").getValue();
					String errorMessage = response.getFirstHeader("cup2000-error-message").getValue();
					throw new ApplicationException(code, errorMessage, userMessage);
				}
			}
			throw new RuntimeException("Richiesta fallita: " + statusCode);
		}
	}

	public List<Medici> identificaMedico(String dominio, String alias) throws ApplicationException {
		HttpGet get = null;
		try {
			// Domain may be empty as long as alias has text. Either RuntimeException here ends up
			// wrapped as TRA.001 below.
			if (!StringUtils.hasText(alias) && !StringUtils.hasText(dominio))
				throw new RuntimeException("Alias e Dominio non valorizzati");
			if (!StringUtils.hasText(alias))
				throw new RuntimeException("Alias non valorizzato");
			URIBuilder ub = new URIBuilder(this.identificaMedicoUrl);
			ub.setParameter("alias", alias);
			ub.setParameter("dominio", dominio);
			ub.setParameter("version", Constants.SOLE_CLIENT_VERSION);
			get = new HttpGet(ub.build());
			HttpResponse response = this.httpClient.execute(get);
			assertOk(response);
			HttpEntity entity = response.getEntity();
			// The body stream is parsed first; consumeQuietly then drains what is left so the
			// connection can be released.
			XMLUtils x = new XMLUtils(entity.getContent());
			EntityUtils.consumeQuietly(entity);
			List<Element> le = x.getNodes("/medici/medico");
			logger.debug("Numero nodi /medici/medico : " + le.size());
			List<Medici> ret = new ArrayList<Medici>();
			for (Element e : le) {
				Medici m = new Medici();
				// A missing or non-numeric id attribute throws here and surfaces as TRA.001; the
				// other attributes may come back null.
				m.setId(Long.parseLong(e.getAttributeValue("id")));
				m.setNome(e.getAttributeValue("nome"));
				m.setCognome(e.getAttributeValue("cognome"));
				m.setCodiceFiscale(e.getAttributeValue("cf"));
				m.setCodiceAzienda(e.getAttributeValue("codiceAzienda"));
				ret.add(m);
			}
			return ret;
		} catch (ApplicationException ae) {
			throw ae;
		} catch (Throwable t) {
			throw new ApplicationException("TRA.001", "Errore di comunicazione durante la procedura di identificazione del medico: " + t.getMessage(), t);
		} finally {
			finishRequest(get);
		}
	}

    /**
     * The transport uses a BasicHttpClientConnectionManager holding a single connection. A request
     * left unreleased would keep the next one from leasing it.
     */
    private static final void finishRequest(final HttpRequestBase request) {
        if(request != null) {
            request.releaseConnection();
        }
    }

	/**
	 * Only clientId, result_code and result_message that have text are sent, while origin is
	 * always sent. For example, a null clientId with code "OK" posts result_code and origin, plus
	 * trace when the event log is non-empty. Only the response status is checked.
	 */
	public void setInstallResult(String clientId, String resultCode, String resultMessage) throws ApplicationException {
		HttpPost post = null;
		try {
			List<NameValuePair> lp = new ArrayList<NameValuePair>();
			if (StringUtils.hasText(clientId))
				lp.add(new BasicNameValuePair("clientId", clientId));
			if (StringUtils.hasText(resultCode))
				lp.add(new BasicNameValuePair("result_code", resultCode));
			if (StringUtils.hasText(resultMessage))
				lp.add(new BasicNameValuePair("result_message", resultMessage));
			lp.add(new BasicNameValuePair("origin", origin));
			//trace
			String trace = GZIPBase64EventDestinationFactory.getEventDestination().getLog();
			if(StringUtils.hasText(trace))
				lp.add(new BasicNameValuePair("trace", trace));
			post = new HttpPost(setInstallResultUrl);
			post.setEntity(new UrlEncodedFormEntity(lp));
			HttpResponse response = this.httpClient.execute(post);
			assertOk(response);

		} catch (ApplicationException ae) {
			logger.error("Errore durante setInstallResult", ae);
			throw ae;
		} catch (Throwable t) {
			logger.error("Errore durante setInstallResult", t);
			throw new ApplicationException("APP.998", "Errore durante la comunicazione con il server", t);
		} finally {
			finishRequest(post);
		}
	}

	/**
	 * install unzips the archive into clientBaseDir with itself as callback. It returns the
	 * clientId picked up in completed, or null if no updater.properties line matched. An
	 * IOException from the unzip becomes a RuntimeException.
	 */
	public static final class InstallableClient implements FileOperationCallback {

		private final File zipTemp;
		private String clientId;

		public InstallableClient(File zipTemp) {
			this.zipTemp = zipTemp;
		}

		public String install(String clientBaseDir) {
			try {
				ZipUtils.unzip(zipTemp.getAbsolutePath(), clientBaseDir, this);
				return clientId;
			} catch (IOException ioe) {
				throw new RuntimeException("Errore durante unzip del client", ioe);
			}
		}

		@Override
		public void completed(File file) {
			if (clientId == null && "updater.properties".equalsIgnoreCase(file.getName())) {
				BufferedReader br = null;
				try {
					br = new BufferedReader(new FileReader(file));
					String line;
					while ((line = br.readLine()) != null) {
						// Only the first updater.properties (any letter case) is read, since
						// clientId stays set after a match. "clientId=ab12" gives key "clientId"
						// and value "ab12", while "a=b=c" keeps only "b". A bare "clientId"
						// without "=" throws, wrapped below.
						String[] prop = line.trim().split("=");
						if ("clientId".equalsIgnoreCase(prop[0])) {
							clientId = prop[1];
							break;
						}
					}
				} catch (Exception e) {
					throw new RuntimeException("Errore in ClientIDExtractor", e);
				} finally {
					try {
						if (br != null) {
							br.close();
						}
					} catch (IOException e) {
						logger.error("Errore in ClientIDExtractor durante la chiusura del BufferedReader", e);
					}
				}
			}
		}
	}

	/**
	 * Query parameters carry version, first Ethernet address, host, alias, company code, fiscal
	 * code, doctor id and install path; a null medId is sent as the text "null". On a 200 the body
	 * is copied into a temp file with prefix "sole_install_" and the default ".tmp" suffix. The
	 * stream is closed in every case. Failures other than server error codes become TRA.002.
	 */
	public InstallableClient downloadNewClient(String codiceFiscale, String host, String alias, String codiceAzienda, Long medId, String installPath) throws ApplicationException {
		logger.debug("downloadNewClient");
		HttpGet get = null;
		try {
			URIBuilder ub = new URIBuilder(this.installUrl);
			ub.setParameter("version", Constants.SOLE_CLIENT_VERSION);
			ub.setParameter("macaddr", Manager.getFirstEthAddress());
			ub.setParameter("host", host);
			ub.setParameter("alias", alias);
			ub.setParameter("codiceAzienda", codiceAzienda);
			ub.setParameter("cf", codiceFiscale);
			ub.setParameter("medId", String.valueOf(medId));
			ub.setParameter("path", installPath);
			get = new HttpGet(ub.build());
			HttpResponse response = this.httpClient.execute(get);
			assertOk(response);
			File tempFile = File.createTempFile("sole_install_", null);
			logger.debug("Salvataggio file temporaneo: " + tempFile);
			FileOutputStream output = new FileOutputStream(tempFile);
			HttpEntity entity = response.getEntity();
			try {
				response.getEntity().writeTo(output);
				EntityUtils.consumeQuietly(entity);
			} finally {
				output.close();
			}
			return new InstallableClient(tempFile);
		} catch (ApplicationException ae) {
			throw ae;
		} catch (Throwable t) {
			throw new ApplicationException("TRA.002", "Errore durante la registrazione del client", t);
		} finally {
			finishRequest(get);
		}
	}

	public TransportParameters getTransportParameters() {
		return transportParameters;
	}

	/**
	 * Only stores the value; the live httpClient keeps its old settings until initTransport is
	 * called.
	 */
	public void setTransportParameters(TransportParameters transportParameters) {
		this.transportParameters = transportParameters;
	}
}
