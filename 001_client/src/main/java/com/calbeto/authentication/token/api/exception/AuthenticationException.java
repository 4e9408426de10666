package com.calbeto.authentication.token.api.exception;

/**
 * Thrown when a sign in or sign out fails.
 */
public class AuthenticationException extends Exception
{
	public AuthenticationException(String message)
	{
		super(message);
	}

	public AuthenticationException(Throwable cause)
	{
		super(cause);
	}
}
