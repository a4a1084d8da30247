/*
 * Turns a TransportParameters into an Apache HttpClient backed by a single-connection manager
 * serving both http and https. One timeout applies to connecting, reading and leasing a connection
 * alike. A proxy, NT proxy credentials, a user agent and default headers are added only when the
 * parameters carry them.
 */
package sole.aggiornatoreporta.client;

import it.cup2000.utils.StringUtils;

import java.util.ArrayList;
import java.util.Map;

import org.apache.http.Header;
import org.apache.http.HttpHost;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.NTCredentials;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.conn.socket.ConnectionSocketFactory;
import org.apache.http.conn.socket.PlainConnectionSocketFactory;
import org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.conn.BasicHttpClientConnectionManager;
import org.apache.http.message.BasicHeader;

public class ClientTransportUtilities {

    public static CloseableHttpClient createHttpClient(TransportParameters params) {
        // The library's default SSL socket factory is built from the default SSL context with its
        // standard host name checks.
        return createHttpClient(params, SSLConnectionSocketFactory.getSocketFactory());
    }

    /**
     * The https scheme is registered with the given factory and plain http with the library's
     * plain factory; only the public overload calls this.
     */
    private static CloseableHttpClient createHttpClient(TransportParameters params, SSLConnectionSocketFactory sslcsf) {

        BasicHttpClientConnectionManager connectionManager = new BasicHttpClientConnectionManager(
                RegistryBuilder.<ConnectionSocketFactory>create().register("https", sslcsf)
                        .register("http", PlainConnectionSocketFactory.getSocketFactory()).build());

        HttpClientBuilder httpClientBuilder = HttpClientBuilder.create();
        httpClientBuilder.setConnectionManager(connectionManager);

        if (StringUtils.hasText(params.getUserAgent())) {
            httpClientBuilder.setUserAgent(params.getUserAgent());
        }

        RequestConfig.Builder requestBuilder = RequestConfig.custom();

        requestBuilder.setSocketTimeout(params.getTimeout());
        requestBuilder.setConnectTimeout(params.getTimeout());
        requestBuilder.setConnectionRequestTimeout(params.getTimeout());
        // With expect-continue off, request bodies are sent without first waiting for a 100
        // Continue. With stale checks off, a reused connection is not probed before use.
        requestBuilder.setExpectContinueEnabled(false);
        requestBuilder.setStaleConnectionCheckEnabled(false);

        // By now the proxy port has defaulted to 8080 when given as 0, and the domain to the host
        // name after its first dot.
        if (params.getProxyHost() != null) {
            requestBuilder.setProxy(new HttpHost(params.getProxyHost(), params.getProxyPort()));

            // Credentials are scoped to the proxy host and port, so they match proxy
            // authentication rather than other hosts.
            if (params.getProxyUsername() != null) {
                CredentialsProvider credsProvider = new BasicCredentialsProvider();
                credsProvider.setCredentials(new AuthScope(params.getProxyHost(), params.getProxyPort()),
                        new NTCredentials(params.getProxyUsername(), params.getProxyPassword(), params.getProxyHost(), params.getProxyDomain()));
                httpClientBuilder.setDefaultCredentialsProvider(credsProvider);
            }
        }

        // Each map entry becomes a header sent on every request from this client; a null or empty
        // map adds none.
        if ((params.getCustomHeaders() != null) && !params.getCustomHeaders().isEmpty()) {
            ArrayList<Header> headers = new ArrayList<Header>();
            for (Map.Entry<String, String> customHeader : params.getCustomHeaders().entrySet()) {
                headers.add(new BasicHeader(customHeader.getKey(), customHeader.getValue()));
            }
            httpClientBuilder.setDefaultHeaders(headers);
        }
        
        httpClientBuilder.setDefaultRequestConfig(requestBuilder.build());
        
        return httpClientBuilder.build();
    }
}
