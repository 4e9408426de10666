/*
 * Immutable holder for the four values a sign-in reply carries: the token, the user id, and the
 * duration and idle timeout as the server sent them, before any margin is taken off.
 */
package com.calbeto.module.authentication.client;

public class AuthenticationParseResult
{
	private final String token;

	private final String userId;

	private final long duration;

	private final long idleTimeout;

	public AuthenticationParseResult(String token, String userId, long duration, long idleTimeout)
	{
		this.token = token;
		this.userId = userId;
		this.duration = duration;
		this.idleTimeout = idleTimeout;
	}

	public String getToken()
	{
		return token;
	}

	public String getUserId()
	{
		return userId;
	}

	public long getDuration()
	{
		return duration;
	}

	public long getIdleTimeout()
	{
		return idleTimeout;
	}
}
