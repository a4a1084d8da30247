/*
 * Immutable bundle of HTTP transport settings, with zero or null inputs replaced by defaults at
 * construction and connectionsNum required to be at least 1. The two shorter constructors forward
 * with 20 connections. The timeout-only one also passes no proxy, headers or user agent.
 */
package sole.aggiornatoreporta.client;

import java.util.Map;

public final class TransportParameters {

	/**
	 * Used when a timeout of 0 is given; milliseconds, so three minutes.
	 */
	public static final int DEFAULT_TIMEOUT_MS = 180000;
	public static final int DEFAULT_PROXY_PORT = 8080;
	private final int timeout;
	private final String proxyHost;
	private final int proxyPort;
	private final String proxyDomain;
	private final String proxyUsername;
	private final String proxyPassword;
	private final Map<String, String> customHeaders;
	private final String userAgent;
	private final int connectionsNum;
	private final boolean cleanHeaderForSAAJ;

	public static final String TIMEOUT_PROPERTY = "http.timeout";
	public static final String HOST_PROPERTY = "http.proxy.host";
	public static final String PORT_PROPERTY = "http.proxy.port";
	public static final String DOMAIN_PROPERTY = "http.proxy.doamin";
	public static final String USERNAME_PROPERTY = "http.proxy.username";
	public static final String PASSWORD_PROPERTY = "http.proxy.password";

	public TransportParameters(int timeout, boolean cleanHeaderForSAAJ) {
		this(timeout, null, 0, null, null, null, null, null, 20, cleanHeaderForSAAJ);
	}

	public TransportParameters(int timeout, String proxyHost, int proxyPort, String proxyDomain, String proxyUsername, String proxyPassword, Map<String, String> customHeaders, String userAgent, boolean cleanHeaderForSAAJ) {
		this(timeout, proxyHost, proxyPort, proxyDomain, proxyUsername, proxyPassword, customHeaders, userAgent, 20, cleanHeaderForSAAJ);
	}

	public TransportParameters(int timeout, String proxyHost, int proxyPort, String proxyDomain, String proxyUsername, String proxyPassword, Map<String, String> customHeaders, String userAgent, int connectionsNum, boolean cleanHeaderForSAAJ) {
		// Only exactly 0 is replaced; a negative timeout is kept as given.
		this.timeout = (timeout == 0) ? DEFAULT_TIMEOUT_MS : timeout;
		this.proxyHost = proxyHost;
		this.proxyPort = (proxyPort == 0) ? DEFAULT_PROXY_PORT : proxyPort;	//8080
		// A domain is derived from the proxy host only when none is given; an explicit domain,
		// even an empty one, is kept.
		this.proxyDomain = (proxyDomain == null) ? defaultDomain(proxyHost) : proxyDomain;
		this.proxyUsername = proxyUsername;
		this.proxyPassword = proxyPassword;
		this.customHeaders = customHeaders;
		this.userAgent = userAgent;
		// Checked after the other fields are assigned, but the exception still stops the object
		// from being returned.
		if (connectionsNum < 1)
			throw new IllegalArgumentException("connectionsNum deve essere maggiore di 0");
		this.connectionsNum = connectionsNum;
		this.cleanHeaderForSAAJ = cleanHeaderForSAAJ;
	}

	/**
	 * Drops everything up to the first dot, so "px.corp.lan" gives "corp.lan". For a host without
	 * a dot indexOf is -1, so the whole name is returned.
	 */
	private String defaultDomain(String hostname) {
		if (hostname == null)
			return null;
		return hostname.substring(hostname.indexOf(".") + 1);
	}

	@Override
	public String toString() {
		return String.format("TransportParameters [timeout=%s, host=%s, port=%s, domain=%s, username=%s, password=%s]", timeout, proxyHost, proxyPort, proxyDomain, proxyUsername, proxyPassword);
	}

	public int getTimeout() {
		return timeout;
	}

	public String getProxyHost() {
		return proxyHost;
	}

	public int getProxyPort() {
		return proxyPort;
	}

	public String getProxyDomain() {
		return proxyDomain;
	}

	public String getProxyUsername() {
		return proxyUsername;
	}

	public String getProxyPassword() {
		return proxyPassword;
	}

	public Map<String, String> getCustomHeaders() {
		return customHeaders;
	}

	public String getUserAgent() {
		return userAgent;
	}

	public int getConnectionsNum() {
		return connectionsNum;
	}

	public boolean isCleanHeaderForSAAJ() {
		return cleanHeaderForSAAJ;
	}
}
