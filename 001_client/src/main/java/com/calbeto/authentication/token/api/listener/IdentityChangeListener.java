package com.calbeto.authentication.token.api.listener;

/**
 * Told when the credentials of an authorization header factory change.
 */
public interface IdentityChangeListener
{
	/**
	 * Called after the identity has changed and the old token was signed out.
	 */
	public void identityChanged();
}
