/*
 * Drives AuthenticationClient against an embedded HTTP server on a free loopback port that records
 * every request and answers sign ins with JSON. Each request's path, Authorization header and
 * decoded query parameters go into requests, so the tests can check both what the client sent and
 * how many calls it made. Generated tokens are named after the request count, which makes the
 * expected token of each step follow from the number of requests before it. Two latches let one
 * test hold a sign in open on the server while another thread changes the credentials.
 */
package com.calbeto.module.authentication.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.calbeto.authentication.token.api.exception.AuthenticationException;
import com.calbeto.authentication.token.api.listener.IdentityChangeListener;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.apache.commons.codec.binary.Base64;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class AuthenticationClientTest
{
	private static final String SIGN_IN = "/web/Authentication/signIn";

	private static final String SIGN_OUT = "/web/Authentication/signOut";

	private HttpServer server;

	private String baseUrl;

	/** Each request: path, Authorization header and decoded parameters. */
	private final List<Map<String, String>> requests = new ArrayList<Map<String, String>>();

	/** The sign in answer; null answers a fresh token on each sign in. */
	private String signInBody;

	/** When set, a sign in counts down signInStarted and waits for it. */
	private CountDownLatch signInRelease;

	/**
	 * Counted down by the server thread once a held sign in has arrived, so the test knows the
	 * client is blocked inside that call.
	 */
	private final CountDownLatch signInStarted = new CountDownLatch(1);

	@Before
	public void startServer() throws IOException
	{
		// Port 0 lets the system pick a free port; baseUrl reads the chosen one back after start.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", new HttpHandler()
		{
			public void handle(HttpExchange exchange) throws IOException
			{
				Map<String, String> request = new HashMap<String, String>();
				request.put("path", exchange.getRequestURI().getPath());
				request.put("Authorization", exchange.getRequestHeaders().getFirst("Authorization"));
				String query = exchange.getRequestURI().getRawQuery();
				// A request without a query string records only its path and header.
				for (String pair : query == null ? new String[0] : query.split("&"))
				{
					String[] nameValue = pair.split("=", 2);
					request.put(URLDecoder.decode(nameValue[0], "UTF-8"), URLDecoder.decode(nameValue[1], "UTF-8"));
				}
				// Added before the answer is built, so requests.size() below counts this request
				// too: the first sign in gets token1, and a sign in that follows a sign in and a
				// sign out gets token3.
				requests.add(request);
				String body = "{}";
				if (request.get("path").equals(SIGN_IN))
				{
					// The handler blocks here until the test releases the latch, keeping the
					// client's sign in call unfinished.
					if (signInRelease != null)
					{
						signInStarted.countDown();
						try
						{
							signInRelease.await();
						}
						catch (InterruptedException e)
						{
							throw new IOException(e);
						}
					}
					// A set signInBody replaces the generated answer, which lets tests choose
					// duration and idle timeout or send failures.
					body = signInBody != null ? signInBody : "{\"signInResponse\":{\"token\":\"token" + requests.size()
						+ "\",\"userId\":\"u7\",\"duration\":60000,\"idleTimeout\":30000}}";
				}
				byte[] bytes = body.getBytes("UTF-8");
				// A length of -1 tells HttpServer that no body follows, while 0 would mean a body
				// of unknown length, so an empty sign in answer goes out with no body at all.
				exchange.sendResponseHeaders(200, bytes.length == 0 ? -1 : bytes.length);
				OutputStream out = exchange.getResponseBody();
				out.write(bytes);
				out.close();
			}
		});
		server.start();
		baseUrl = "http://127.0.0.1:" + server.getAddress().getPort();
	}

	@After
	public void stopServer()
	{
		server.stop(0);
	}

	/**
	 * Expected header value: Basic followed by the Base64 of the given text in the platform
	 * charset.
	 */
	private static String basic(String credentials)
	{
		return "Basic " + new String(Base64.encodeBase64(credentials.getBytes()));
	}

	@Test
	public void signInBuildsHeaderAndKeepsToken() throws Exception
	{
		AuthenticationClient client = new AuthenticationClient(baseUrl, "alice@example.com", "secret", new String[] {"11", "22"});
		client.setTokenDuration(120000);
		client.setIdleTimeout(90000);
		client.setCorrelationId("cid-1");
		client.setTrace("trace-1");

		// The header is the Base64 of the account ids joined with | and the token after a colon,
		// here 11|22:token1.
		assertEquals(basic("11|22:token1"), client.getAuthorizationHeader());
		assertEquals("u7", client.getUserId());
		// The server granted 60000 and 30000 ms; the client keeps 5000 ms less of each, giving
		// 55000 and 25000.
		assertEquals(55000, client.getTokenDuration());
		assertEquals(25000, client.getIdleTimeout());

		Map<String, String> signIn = requests.get(0);
		assertEquals(SIGN_IN, signIn.get("path"));
		assertEquals(basic("alice@example.com:secret"), signIn.get("Authorization"));
		assertEquals("json", signIn.get("form"));
		assertEquals("1.0", signIn.get("schema"));
		// The requested duration and idle timeout go out as _duration and _idleTimeout, while the
		// answer decides what the client keeps.
		assertEquals("120000", signIn.get("_duration"));
		assertEquals("90000", signIn.get("_idleTimeout"));
		assertEquals("cid-1", signIn.get("cid"));
		assertEquals("trace-1", signIn.get("traceto"));

		// A second call reuses the held token, so the server still has only one request.
		assertEquals(basic("11|22:token1"), client.getAuthorizationHeader());
		assertEquals(1, requests.size());

		// Without caching each getToken signs in again, and the request count makes the tokens
		// token2 and token3.
		client.setCacheToken(false);
		assertEquals("token2", client.getToken());
		assertEquals("token3", client.getToken());
	}

	@Test
	public void tokenExpiresAfterDurationOrIdleTimeoutLessFudgeFactor() throws Exception
	{
		// Duration 5600 less the 5000 ms fudge leaves 600 ms, so the token is still valid for the
		// second call but expired after the 800 ms sleep.
		signInBody = "{\"signInResponse\":{\"token\":\"t\",\"userId\":\"u7\",\"duration\":5600,\"idleTimeout\":60000}}";
		AuthenticationClient client = new AuthenticationClient(baseUrl, "alice@example.com", "secret", null);
		client.getToken();
		client.getToken();
		assertEquals(1, requests.size());
		Thread.sleep(800);
		client.getToken();
		assertEquals(2, requests.size());

		// The same with the idle timeout as the short limit: 5600 - 5000 = 600 ms of allowed
		// idleness, so the call after 800 ms signs in again, making requests three and four.
		signInBody = "{\"signInResponse\":{\"token\":\"t\",\"userId\":\"u7\",\"duration\":60000,\"idleTimeout\":5600}}";
		client = new AuthenticationClient(baseUrl, "alice@example.com", "secret", null);
		client.getToken();
		Thread.sleep(800);
		client.getToken();
		assertEquals(4, requests.size());
	}

	@Test
	public void signOutSendsTokenAndForgetsIt() throws Exception
	{
		AuthenticationClient client = new AuthenticationClient(baseUrl, "alice@example.com", "secret", null);
		assertEquals("token1", client.getToken());

		// Sign out is the second request and carries the token as _token.
		client.signOutToken();
		assertEquals(SIGN_OUT, requests.get(1).get("path"));
		assertEquals("token1", requests.get(1).get("_token"));

		// The token is forgotten, so the next call signs in anew as the third request and gets
		// token3.
		assertEquals("token3", client.getToken());
		assertEquals(SIGN_IN, requests.get(2).get("path"));
	}

	@Test
	public void otherCredentialsSignOutAndTellListeners() throws Exception
	{
		final int[] changes = new int[1];
		AuthenticationClient client = new AuthenticationClient(baseUrl, "alice@example.com", "secret", new String[] {"11"});
		client.addIdentityChangeListener(new IdentityChangeListener()
		{
			public void identityChanged()
			{
				changes[0]++;
			}
		});
		client.getToken();

		// Setting the same user, password and account ids changes nothing: no listener call and no
		// sign out request.
		client.setCredentials("alice@example.com", "secret", new String[] {"11"});
		assertEquals(0, changes[0]);
		assertEquals(1, requests.size());

		// Other credentials sign the held token out at once and tell the listener once.
		client.setCredentials("bob@example.com", "other", new String[] {"33"});
		assertEquals(1, changes[0]);
		assertEquals("token1", requests.get(1).get("_token"));

		// The next header signs in with bob's credentials as request three, hence token3 with
		// account 33.
		assertEquals(basic("33:token3"), client.getAuthorizationHeader());
		assertEquals(basic("bob@example.com:other"), requests.get(2).get("Authorization"));
	}

	@Test
	public void credentialsChangedDuringASignInSignItsTokenOut() throws Exception
	{
		// With the latch set, the server holds the first sign in until the test counts it down.
		signInRelease = new CountDownLatch(1);
		final AuthenticationClient client = new AuthenticationClient(baseUrl, "alice@example.com", "secret", null);
		Thread signIn = new Thread()
		{
			public void run()
			{
				try
				{
					client.getToken();
				}
				catch (AuthenticationException ignore)
				{
				}
			}
		};
		signIn.start();
		assertTrue(signInStarted.await(5, TimeUnit.SECONDS));
		Thread change = new Thread()
		{
			public void run()
			{
				try
				{
					client.setCredentials("bob@example.com", "other", null);
				}
				catch (AuthenticationException ignore)
				{
				}
			}
		};
		change.start();
		// Waits until the credential change is parked in state WAITING rather than finished, so it
		// is held behind the sign in still in progress.
		while (change.getState() != Thread.State.WAITING)
		{
			Thread.sleep(10);
		}
		// Releasing the sign in lets it finish with token1, after which the pending change signs
		// that token out.
		signInRelease.countDown();
		signIn.join();
		change.join();

		// Only the sign in and its sign out reached the server; the change itself did not sign in.
		assertEquals(2, requests.size());
		assertEquals("token1", requests.get(1).get("_token"));
		// The next call signs in as bob, the third request, so it gets token3.
		assertEquals("token3", client.getToken());
		assertEquals(basic("bob@example.com:other"), requests.get(2).get("Authorization"));
	}

	@Test
	public void failedSignInsSurfaceAsAuthenticationException() throws Exception
	{
		// A server exception answer passes its description through as the message.
		signInBody = "{\"isException\":true,\"description\":\"Invalid user name or password.\"}";
		assertEquals("Invalid user name or password.", signInFailure(baseUrl).getMessage());

		signInBody = "{\"otherResponse\":{}}";
		assertTrue(signInFailure(baseUrl).getMessage().contains("Unknown message type."));

		// An empty answer, sent with no body, is reported as an unknown response.
		signInBody = "";
		assertTrue(signInFailure(baseUrl).getMessage().contains("Unknown response"));

		// Opening and closing a server socket yields a port where nothing listens, so the
		// connection fails and the exception carries that failure as its cause.
		ServerSocket socket = new ServerSocket(0);
		int closedPort = socket.getLocalPort();
		socket.close();
		assertNotNull(signInFailure("http://127.0.0.1:" + closedPort).getCause());
	}

	/**
	 * Returns the exception thrown by a sign in against url, and fails the test when the sign in
	 * succeeds.
	 */
	private static AuthenticationException signInFailure(String url)
	{
		try
		{
			new AuthenticationClient(url, "alice@example.com", "secret", null).getToken();
		}
		catch (AuthenticationException e)
		{
			return e;
		}
		fail("sign in should fail");
		return null;
	}
}
