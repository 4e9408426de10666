package com.calbeto.module.example;

import com.calbeto.module.authentication.client.AuthenticationClient;
import com.calbeto.module.authentication.client.LegacyMPSAuthenticationClient;

import java.util.Arrays;

/**
 * Signs in to the authentication service, prints the Authorization header and the user id, signs
 * the token out, and prints the legacy header for the same user, password and first account.
 */
public class AuthenticationExample
{
	public static void main(String[] args)
	{
		if (args.length < 3)
		{
			System.err.println("usage: AuthenticationExample <baseUrl> <user> <password> [accountId ...]");
			System.exit(2);
		}
		String[] accountIds = Arrays.copyOfRange(args, 3, args.length);
		try
		{
			AuthenticationClient client = new AuthenticationClient(args[0], args[1], args[2], accountIds);
			System.out.println("Authorization: " + client.getAuthorizationHeader());
			System.out.println("User id: " + client.getUserId());
			client.signOutToken();
			System.out.println("Signed out.");

			LegacyMPSAuthenticationClient legacy = new LegacyMPSAuthenticationClient(args[1], args[2],
				accountIds.length > 0 ? accountIds[0] : null);
			System.out.println("Legacy Authorization: " + legacy.getAuthorizationHeader());
		}
		catch (Exception e)
		{
			System.err.println("Failed: " + e.getMessage());
			System.exit(1);
		}
	}
}
