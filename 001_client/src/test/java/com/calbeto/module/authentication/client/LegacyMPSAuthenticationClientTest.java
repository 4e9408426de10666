/*
 * Checks the Basic header the legacy client builds from its arguments: account, backslash and user
 * before the password, plain user and password without an account, and an IllegalArgumentException
 * from the constructor for a user name like alice that lacks the email form.
 */
package com.calbeto.module.authentication.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import org.apache.commons.codec.binary.Base64;
import org.junit.Test;

public class LegacyMPSAuthenticationClientTest
{
	private static String basic(String credentials)
	{
		return "Basic " + new String(Base64.encodeBase64(credentials.getBytes()));
	}

	@Test
	public void headerFromAccountUserAndPassword() throws Exception
	{
		assertEquals(basic("acc\\alice@example.com:secret"),
			new LegacyMPSAuthenticationClient("alice@example.com", "secret", "acc").getAuthorizationHeader());
		assertEquals(basic("alice@example.com:secret"),
			new LegacyMPSAuthenticationClient("alice@example.com", "secret", null).getAuthorizationHeader());
		try
		{
			new LegacyMPSAuthenticationClient("alice", "secret", "acc");
			fail("a user name not in email form is refused");
		}
		catch (IllegalArgumentException expected)
		{
		}
	}
}
