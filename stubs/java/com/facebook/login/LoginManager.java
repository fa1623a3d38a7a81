// Stand-in for the Facebook SDK's LoginManager: starts the sign-in screen for result; an OK result
// makes the current AccessToken from the asked permissions and the result's user id and name.
package com.facebook.login;

import android.app.Activity;
import android.content.Intent;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

public class LoginManager
{
	private static final int REQUEST_CODE = 0xFB01;
	private static final LoginManager instance = new LoginManager();

	private LoginBehavior behavior;
	private Collection<String> asked = new ArrayList<>();

	LoginManager() { }

	public static LoginManager getInstance() { return instance; }

	public void setLoginBehavior(LoginBehavior behavior) { this.behavior = behavior; }

	public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback)
	{
		// The OK result's extras: "user_id" (required, else onError) and "user_name".
		callbackManager.registerCallback(REQUEST_CODE, callback, (data, cb) ->
		{
			String userId = data.getStringExtra("user_id");
			if (userId == null)
			{
				cb.onError(new FacebookException("The sign-in result has no user_id"));
				return;
			}
			// Permissions granted earlier to the same user are kept.
			Set<String> permissions = new HashSet<>(asked);
			AccessToken old = AccessToken.getCurrentAccessToken();
			if (old != null && userId.equals(old.getUserId())) permissions.addAll(old.getPermissions());
			AccessToken.setCurrentAccessToken(new AccessToken(permissions, userId, data.getStringExtra("user_name")));
			cb.onSuccess(new LoginResult());
		});
	}

	public void logInWithPublishPermissions(Activity activity, Collection<String> permissions) { logInWithReadPermissions(activity, permissions); }

	/** Starts "com.facebook.LOGIN" ("com.facebook.DEVICE_LOGIN" with "client_token" for DEVICE_AUTH) with extra "permissions". */
	public void logInWithReadPermissions(Activity activity, Collection<String> permissions)
	{
		asked = new ArrayList<>(permissions);
		Intent intent = new Intent(behavior == LoginBehavior.DEVICE_AUTH ? "com.facebook.DEVICE_LOGIN" : "com.facebook.LOGIN");
		intent.putStringArrayListExtra("permissions", new ArrayList<>(permissions));
		if (behavior == LoginBehavior.DEVICE_AUTH) intent.putExtra("client_token", FacebookSdk.getClientToken());
		activity.startActivityForResult(intent, REQUEST_CODE);
	}

	public void logOut() { AccessToken.setCurrentAccessToken(null); }
}
