/*
 * Builds HTTP Authorization headers for a token service. It signs in over HTTP GET with Basic
 * credentials, caches the token it gets back, and reuses that token until either its absolute
 * lifetime or its idle timeout runs out. getToken checks the cache under a read lock, then takes
 * the write lock, checks again, and calls refreshTokenValue, which sends the request, parses the
 * JSON reply and resets both expiry times. signOutToken and setCredentials take the same write
 * lock, so the cached token and the credentials change together; setCredentials then tells the
 * registered listeners.
 */
package com.calbeto.module.authentication.client;

import com.calbeto.authentication.token.api.AuthorizationHeaderFactory;
import com.calbeto.authentication.token.api.exception.AuthenticationException;
import com.calbeto.authentication.token.api.exception.UserDisabledException;
import com.calbeto.authentication.token.api.listener.IdentityChangeListener;
import com.calbeto.module.exception.RuntimeServiceException;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.MultiThreadedHttpConnectionManager;
import org.apache.commons.httpclient.NameValuePair;
import org.apache.commons.httpclient.methods.GetMethod;
import org.json.JSONException;

public class AuthenticationClient implements AuthorizationHeaderFactory
{
	private final static Base64 base64 = new Base64();

	private final static String SCHEMA = "1.0";

	/**
	 * Margin in milliseconds subtracted from the durations received from the server.
	 */
	private final static int FUDGE_FACTOR = 5000;

	private AuthenticationResponseParser authenticationResponseParser = new AuthenticationResponseParser();

	/**
	 * Shared by every instance unless setHttpClient replaces it; the static block below sets its
	 * proxy and per-host connection limit.
	 */
	private static final HttpClient defaultHttpClient = new HttpClient(new MultiThreadedHttpConnectionManager());
	
	private HttpClient httpClient = defaultHttpClient;
	
	private final String signInUri;

	private final String signOutUri;

	private String user;

	private String password;

	private String trace;

	private String correlationId;

	private String signInAuthorizationHeader;

	private List<String> accountIds;

	private boolean cacheToken = true;

	private List<IdentityChangeListener> identityChangeListeners = new ArrayList<IdentityChangeListener>();

	private ReadWriteLock tokenLock = new ReentrantReadWriteLock();

	private String token;

	private String userId = "";

	/**
	 * Volatile because cachedTokenAvailable writes it while holding only the read lock, so several
	 * readers may store a new idle deadline at the same time.
	 */
	private volatile BigDecimal idleExpirationTime = new BigDecimal(0);

	/**
	 * Zero means the _duration parameter is left out of the sign-in request, so the server picks
	 * the value.
	 */
	private long tokenDurationSent = 0;

	/**
	 * Holds the server's duration with FUDGE_FACTOR already subtracted, in milliseconds.
	 */
	private BigDecimal tokenDurationReceived = new BigDecimal(0);

	private long idleTimeoutSent = 0;

	private BigDecimal idleTimeoutReceived = new BigDecimal(0);

	/**
	 * Starts at zero, so the first getToken finds no valid token and signs in.
	 */
	private BigDecimal tokenExpirationTime = new BigDecimal(0);
	
	static {
		// http.proxyHost is tried before proxyHost, and http.proxyPort before proxyPort; the proxy
		// is set only when both a host and a port are found, and a non-numeric port makes
		// Integer.parseInt throw during class initialisation.
		String proxyHost = System.getProperty("http.proxyHost");
		if (proxyHost == null) {
			proxyHost = System.getProperty("proxyHost");
		}
		String proxyPort = System.getProperty("http.proxyPort");
		if (proxyPort == null) {
			proxyPort = System.getProperty("proxyPort");
		}
		
		if (proxyHost != null && proxyPort != null) {
			defaultHttpClient.getHostConfiguration().setProxy(proxyHost, Integer.parseInt(proxyPort));
		}
		
		defaultHttpClient.getHttpConnectionManager().getParams().setDefaultMaxConnectionsPerHost(20);
	}

	public AuthenticationClient(String baseUrl, final String user, final String password, final String[] accountIds)
	{
		// A base of "x" or "x/" both give "x/web/Authentication/signIn" and
		// "x/web/Authentication/signOut".
		StringBuilder uri = new StringBuilder(baseUrl);
		if (!baseUrl.endsWith("/"))
		{
			uri.append("/");
		}
		uri.append("web/Authentication");
		this.signInUri = uri + "/signIn";
		this.signOutUri = uri + "/signOut";
		this.user = user;
		this.password = password;

		signInAuthorizationHeader = buildAuthorizationHeader(user, password);

		// Arrays.asList gives a fixed-size list backed by the caller's array.
		this.accountIds = accountIds == null ? new ArrayList<String>() : Arrays.asList(accountIds);
	}

	@Override
	public String getAuthorizationHeader() throws AuthenticationException, UserDisabledException {
		StringBuilder sb = new StringBuilder(32);
		// Account ids are joined with '|', so ["a","b"] becomes "a|b". That string is the user
		// part of the Basic header and the token is the password part. No ids gives an empty user
		// part.
		for (String accountId : accountIds)
		{
			if (sb.length() != 0)
			{
				sb.append('|');
			}
			sb.append(accountId);
		}

		return buildAuthorizationHeader(sb.toString(), getToken());
	}

	@Override
	public String getToken() throws AuthenticationException, UserDisabledException {
		// Captured before any lock is taken, so the new expiry times count from the moment this
		// call began.
		BigDecimal now = new BigDecimal(System.currentTimeMillis());
		tokenLock.readLock().lock();
		try
		{
			if (cachedTokenAvailable(now))
			{
				return token;
			}
		}
		finally
		{
			tokenLock.readLock().unlock();
		}

		tokenLock.writeLock().lock();
		try
		{
			// Checked again because another thread may have signed in while this one waited for
			// the write lock.
			if (cachedTokenAvailable(now))
			{
				return token;
			}
			refreshTokenValue(now);
			return token;
		}
		finally
		{
			tokenLock.writeLock().unlock();
		}
	}

	/**
	 * Retrieve the token from the server.
	 * note: only called from getToken, and only when you have the writeLock on
	 * tokenLock
	 *
	 * @param now
	 * @throws AuthenticationException
	 */
	private void refreshTokenValue(BigDecimal now) throws AuthenticationException {
		GetMethod get = new GetMethod(signInUri);
		get.setRequestHeader("Authorization", signInAuthorizationHeader);
		List<NameValuePair> nameValuePairs = new LinkedList<NameValuePair>();
		setStandardParameters(nameValuePairs);
		// Both parameters are sent only after a positive value is given to setTokenDuration or
		// setIdleTimeout.
		if (tokenDurationSent > 0)
		{
			nameValuePairs.add(new NameValuePair("_duration", Long.toString(tokenDurationSent)));
		}
		if (idleTimeoutSent > 0)
		{
			nameValuePairs.add(new NameValuePair("_idleTimeout", Long.toString(idleTimeoutSent)));
		}
		get.setQueryString(nameValuePairs.toArray(new NameValuePair[nameValuePairs.size()]));
		try
		{
			httpClient.executeMethod(get);
			// getResponseContentLength returns -1 when the length is unknown, so only a body
			// declared empty is caught here.
			if (get.getResponseContentLength() == 0)
			{
				throw new RuntimeServiceException("Unknown response", get.getStatusCode()) {
				};
			}
			parseSignInResponse(get.getResponseBodyAsStream());
			updateExpirations(now);
		}
		catch (AuthenticationException e)
		{
			// AuthenticationException from the parser passes through unchanged; anything else,
			// including JSON and I/O errors, is wrapped.
			throw e;
		}
		catch (Throwable e)
		{
			throw new AuthenticationException(e);
		}
		finally
		{
			// Gives the connection back to the connection manager on success and on failure.
			get.releaseConnection();
		}
	}

	private void setStandardParameters(List<NameValuePair> nameValuePairs)
	{
		nameValuePairs.add(new NameValuePair("form", "json"));
		nameValuePairs.add(new NameValuePair("schema", SCHEMA));
		if (correlationId != null)
		{
			nameValuePairs.add(new NameValuePair("cid", correlationId));
		}
		if (trace != null)
		{
			nameValuePairs.add(new NameValuePair("traceto", trace));
		}
	}

	private boolean cachedTokenAvailable(BigDecimal now)
	{
		// A hit needs caching on and now before both deadlines. On a hit the idle deadline slides
		// forward: with 25000 received, a hit at 1000 moves it to 26000, while the token deadline
		// stays fixed.
		if (cacheToken && now.compareTo(this.idleExpirationTime) < 0 && now.compareTo(this.tokenExpirationTime) < 0)
		{
			if (idleTimeoutReceived.longValue() > 0)
			{
				idleExpirationTime = now.add(idleTimeoutReceived);
			}
			return true;
		}
		return false;
	}

	private void updateExpirations(BigDecimal now)
	{
		// With a server duration of 3600000, 3595000 is stored, so a sign-in at 10000 expires at
		// 3605000. A server idle timeout of 5000 or less leaves nothing positive after the margin,
		// so the idle deadline then equals the token deadline.
		tokenExpirationTime = now.add(tokenDurationReceived);
		if (idleTimeoutReceived.longValue() > 0)
		{
			idleExpirationTime = now.add(idleTimeoutReceived);
		}
		else
		{
			idleExpirationTime = now.add(tokenDurationReceived);
		}
	}

	@Override
	public void signOutToken() throws AuthenticationException
	{
		// Reads the cached token without the lock, then signs out whatever value it saw.
		signOutToken(token);
	}

	public void signOutToken(String token) throws AuthenticationException
	{
		// The cache is cleared in finally, even when the request fails, but only if the given
		// token is still the cached one. A null token sends no request and clears nothing. Zeroing
		// the idle deadline makes the next getToken sign in again.
		tokenLock.writeLock().lock();
		GetMethod get = null;
		try
		{
			if (token != null)
			{
				get = new GetMethod(signOutUri);
				List<NameValuePair> nameValuePairs = new LinkedList<NameValuePair>();
				setStandardParameters(nameValuePairs);
				nameValuePairs.add(new NameValuePair("_token", token));
				get.setQueryString(nameValuePairs.toArray(new NameValuePair[nameValuePairs.size()]));
				httpClient.executeMethod(get);
			}
		}
		catch (Exception e)
		{
			throw new AuthenticationException(e);
		}
		finally
		{
			if ((this.token != null) && this.token.equals(token))
			{
				this.token = null;
				idleExpirationTime = new BigDecimal(0);
			}
			tokenLock.writeLock().unlock();
			if (get != null)
			{
				get.releaseConnection();
			}
		}
	}

	public void setHttpClient(HttpClient httpClient)
	{
		this.httpClient = httpClient;
	}

	@Override
	public String getUserId() {
		return userId;
	}

	@Override
	public String[] getAccountIds() throws AuthenticationException
	{
		if (accountIds == null)
		{
			return null;
		}
		return accountIds.toArray(new String[accountIds.size()]);
	}

	public void setIdentityChangeListeners(List<IdentityChangeListener> identityChangeListeners)
	{
		// Appends to the existing listeners rather than replacing them.
		this.identityChangeListeners.addAll(identityChangeListeners);
	}

	public void addIdentityChangeListener(IdentityChangeListener identityChangeListener)
	{
		identityChangeListeners.add(identityChangeListener);
	}

	public long getTokenDuration()
	{
		// Returns the value after the margin is subtracted, and zero before the first sign-in.
		return tokenDurationReceived.longValue();
	}

	public void setTokenDuration(long tokenDuration)
	{
		// Takes effect only on the next sign-in request.
		tokenDurationSent = tokenDuration;
	}

	public long getIdleTimeout()
	{
		return idleTimeoutReceived.longValue();
	}

	public void setIdleTimeout(long idleTimeout)
	{
		idleTimeoutSent = idleTimeout;
	}

	public boolean isCacheToken()
	{
		return cacheToken;
	}

	public void setCacheToken(boolean cacheToken)
	{
		// When false, every getToken call signs in again.
		this.cacheToken = cacheToken;
	}

	/**
	 * Synchronized so that two credential changes cannot interleave. Identical user, password and
	 * account list cause no sign-out and no notification.
	 */
	public synchronized void setCredentials(final String user, final String password, String[] accountIds) throws AuthenticationException
	{
		List<String> accountIdList = accountIds == null ? new ArrayList<String>() : Arrays.asList(accountIds);
		if (!(this.user.equals(user) && this.password.equals(password) && this.accountIds.equals(accountIdList)))
		{
			// Wait for a sign in under way, so that the token it keeps is the one signed out
			tokenLock.writeLock().lock();
			try
			{
				this.user = user;
				this.password = password;
				signInAuthorizationHeader = buildAuthorizationHeader(user, password);
				this.accountIds = accountIdList;
				// The write lock is reentrant, so signOutToken can take it again here. Listeners
				// are told only after the lock is released.
				signOutToken();
			}
			finally
			{
				tokenLock.writeLock().unlock();
			}
			notifyListeners();
		}
	}

	public String getTrace()
	{
		return trace;
	}

	public void setTrace(String trace)
	{
		this.trace = trace;
	}

	public String getCorrelationId()
	{
		return correlationId;
	}

	public void setCorrelationId(String correlationId)
	{
		this.correlationId = correlationId;
	}

	private String buildAuthorizationHeader(final String user, final String password)
	{
		// Gives Basic user:password in Base64; getBytes uses the platform default charset.
		String userPassword = new StringBuilder(user).append(':').append(password).toString();
		String encoded = new String(base64.encode(userPassword.getBytes()));
		return new StringBuilder("Basic ").append(encoded).toString();
	}

	private void parseSignInResponse(InputStream is) throws IOException, JSONException, AuthenticationException {
		AuthenticationParseResult result = authenticationResponseParser.parse(is);
		token = result.getToken();
		userId = result.getUserId();
		// A server duration of 60000 is stored as 55000, so the token is renewed before the server
		// drops it.
		tokenDurationReceived = new BigDecimal(result.getDuration() - FUDGE_FACTOR);
		idleTimeoutReceived = new BigDecimal(result.getIdleTimeout() - FUDGE_FACTOR);
	}

	private void notifyListeners()
	{
		for (IdentityChangeListener listener : identityChangeListeners)
		{
			listener.identityChanged();
		}
	}
}
