// Stand-in for the Facebook SDK's AccessToken: the signed-in user's token (permissions, user id and
// name, expiry 60 days after sign-in), kept in memory as the current token.
package com.facebook;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public class AccessToken
{
	private static AccessToken current;

	private final Set<String> permissions;
	private final String userId;
	private final String userName;
	private final long expires = System.currentTimeMillis() + 60L * 24 * 60 * 60 * 1000;

	public AccessToken(Collection<String> permissions, String userId, String userName)
	{
		this.permissions = Collections.unmodifiableSet(new HashSet<>(permissions));
		this.userId = userId;
		this.userName = userName;
	}

	public static AccessToken getCurrentAccessToken() { return current; }

	/** Makes the token current (null signs out); its user becomes a user object of the Graph. */
	public static void setCurrentAccessToken(AccessToken token)
	{
		current = token;
		if (token != null) GraphRequest.putUser(token.userId, token.userName);
	}

	public Set<String> getPermissions() { return permissions; }

	public String getUserId() { return userId; }

	public boolean isExpired() { return System.currentTimeMillis() > expires; }
}
