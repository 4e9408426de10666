package com.calbeto.authentication.token.api;

import com.calbeto.authentication.token.api.exception.AuthenticationException;
import com.calbeto.authentication.token.api.exception.UserDisabledException;

/**
 * Builds the value of the Authorization header that a client sends to the services.
 */
public interface AuthorizationHeaderFactory
{
	/**
	 * Returns the Authorization header value for the current identity.
	 */
	public String getAuthorizationHeader() throws AuthenticationException, UserDisabledException;

	/**
	 * Returns the current token, signing in where none is held, or null where tokens are not used.
	 */
	public String getToken() throws AuthenticationException, UserDisabledException;

	/**
	 * Signs the current token out.
	 */
	public void signOutToken() throws AuthenticationException;

	/**
	 * Returns the id of the signed in user.
	 */
	public String getUserId();

	/**
	 * Returns the account ids that the header is built for.
	 */
	public String[] getAccountIds() throws AuthenticationException;
}
