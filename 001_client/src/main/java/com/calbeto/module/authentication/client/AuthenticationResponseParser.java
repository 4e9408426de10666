/*
 * Reads a whole sign-in reply stream as text and turns its JSON into an AuthenticationParseResult
 * or an exception.
 */
package com.calbeto.module.authentication.client;

import com.calbeto.authentication.token.api.exception.AuthenticationException;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;

import org.json.JSONException;
import org.json.JSONObject;

public class AuthenticationResponseParser
{

	public AuthenticationResponseParser()
	{
	}

	public AuthenticationParseResult parse(InputStream in) throws AuthenticationException, IOException, JSONException
	{
		// Decodes with the platform default charset and reads one character at a time until end of
		// stream.
		Reader reader = new BufferedReader(new InputStreamReader(in));
		StringBuilder target = new StringBuilder(1024);
		int ch;
		while ((ch = reader.read()) > -1)
		{
			target.append((char) ch);
		}
		JSONObject result = new JSONObject(target.toString());

		// A reply with an isException key becomes an AuthenticationException. Any other reply must
		// hold a signInResponse object with all four fields, token, userId, duration and
		// idleTimeout, or a RuntimeException is thrown.
		if (!result.has("isException"))
		{
			if (!result.has("signInResponse"))
			{
				throw new RuntimeException("Unknown message type.");
			}
			else
			{
				JSONObject signInResponse = result.getJSONObject("signInResponse");
				if (signInResponse.has("token") && signInResponse.has("userId")
					&& signInResponse.has("duration") && signInResponse.has("idleTimeout"))
				{
					return new AuthenticationParseResult(
						signInResponse.getString("token"),
						signInResponse.getString("userId"),
						signInResponse.getLong("duration"),
						signInResponse.getLong("idleTimeout"));
				}
				else
				{
					throw new RuntimeException("Unknown message type.");
				}
			}
		}
		else
		{
			throw new AuthenticationException(result.getString("description"));
		}
	}

}
