package com.calbeto.authentication.token.api.exception;

/**
 * Thrown when the user is known but may not sign in.
 */
public class UserDisabledException extends AuthenticationException
{
	public UserDisabledException(String message)
	{
		super(message);
	}
}
