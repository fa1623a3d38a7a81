// Stand-in for the Facebook SDK's FacebookSdk: keeps the client token that device sign-in sends.
package com.facebook;

public class FacebookSdk
{
	private static String clientToken;

	public static void setClientToken(String token) { clientToken = token; }

	public static String getClientToken() { return clientToken; }
}
