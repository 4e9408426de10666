/*
 * Stand-in for the authentication service, which can't be had here: a plain server that answers
 * the sign in and sign out requests of AuthenticationClient for the users given at its start.
 * It is not the real service.
 *
 * Start: java stubs/AuthenticationServer.java <port> <user>:<password>:<userId> ...
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class AuthenticationServer
{
	private static final long DEFAULT_DURATION = 60 * 60 * 1000;

	private static final long DEFAULT_IDLE_TIMEOUT = 15 * 60 * 1000;

	private static final Map<String, String[]> users = new HashMap<String, String[]>();

	private static final Set<String> tokens = ConcurrentHashMap.newKeySet();

	public static void main(String[] args) throws IOException
	{
		if (args.length < 2)
		{
			System.err.println("usage: java stubs/AuthenticationServer.java <port> <user>:<password>:<userId> ...");
			System.exit(2);
		}
		for (int i = 1; i < args.length; i++)
		{
			String[] user = args[i].split(":", 3);
			users.put(user[0], user);
		}
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
		server.createContext("/web/Authentication/signIn", new HttpHandler()
		{
			public void handle(HttpExchange exchange) throws IOException
			{
				signIn(exchange);
			}
		});
		server.createContext("/web/Authentication/signOut", new HttpHandler()
		{
			public void handle(HttpExchange exchange) throws IOException
			{
				Map<String, String> query = query(exchange);
				boolean known = query.containsKey("_token") && tokens.remove(query.get("_token"));
				System.out.println("signOut: " + (known ? "token forgotten" : "unknown token"));
				answer(exchange, "{\"signOutResponse\":{\"signedOut\":" + known + "}}");
			}
		});
		server.start();
		System.out.println("Authentication stand-in listening on http://127.0.0.1:" + args[0]);
	}

	private static void signIn(HttpExchange exchange) throws IOException
	{
		String[] user = null;
		String authorization = exchange.getRequestHeaders().getFirst("Authorization");
		if (authorization != null && authorization.startsWith("Basic "))
		{
			String[] credentials = new String(Base64.getDecoder().decode(authorization.substring(6).trim()), "UTF-8").split(":", 2);
			user = users.get(credentials[0]);
			if (user != null && (credentials.length < 2 || !credentials[1].equals(user[1])))
			{
				user = null;
			}
		}
		if (user == null)
		{
			System.out.println("signIn: refused");
			answer(exchange, "{\"isException\":true,\"description\":\"Invalid user name or password.\"}");
			return;
		}
		Map<String, String> query = query(exchange);
		long duration = query.containsKey("_duration") ? Long.parseLong(query.get("_duration")) : DEFAULT_DURATION;
		long idleTimeout = query.containsKey("_idleTimeout") ? Long.parseLong(query.get("_idleTimeout")) : DEFAULT_IDLE_TIMEOUT;
		String token = UUID.randomUUID().toString();
		tokens.add(token);
		System.out.println("signIn: " + user[0]);
		answer(exchange, "{\"signInResponse\":{\"token\":\"" + token + "\",\"userId\":\"" + (user.length > 2 ? user[2] : user[0])
			+ "\",\"duration\":" + duration + ",\"idleTimeout\":" + idleTimeout + "}}");
	}

	private static Map<String, String> query(HttpExchange exchange) throws IOException
	{
		Map<String, String> query = new HashMap<String, String>();
		String raw = exchange.getRequestURI().getRawQuery();
		if (raw != null)
		{
			for (String pair : raw.split("&"))
			{
				int equals = pair.indexOf('=');
				if (equals > 0)
				{
					query.put(URLDecoder.decode(pair.substring(0, equals), "UTF-8"), URLDecoder.decode(pair.substring(equals + 1), "UTF-8"));
				}
			}
		}
		return query;
	}

	private static void answer(HttpExchange exchange, String json) throws IOException
	{
		byte[] body = json.getBytes("UTF-8");
		exchange.getResponseHeaders().set("Content-Type", "application/json");
		exchange.sendResponseHeaders(200, body.length);
		OutputStream out = exchange.getResponseBody();
		out.write(body);
		out.close();
	}
}
