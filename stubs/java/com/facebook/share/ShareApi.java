// Stand-in for the Facebook SDK's ShareApi: shares without a screen by posting the link to the signed-in
// user's me/feed; the Graph's answer decides success or error (callback on the main thread).
package com.facebook.share;

import com.facebook.AccessToken;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.share.model.ShareLinkContent;

import java.util.Collections;

import org.json.JSONObject;

public class ShareApi
{
	public static void share(ShareLinkContent content, FacebookCallback<Sharer.Result> callback)
	{
		JSONObject post = new JSONObject(Collections.singletonMap("link", String.valueOf(content.getContentUrl())));
		GraphRequest.newPostRequest(AccessToken.getCurrentAccessToken(), "me/feed", post, response ->
		{
			if (response.getError() != null) callback.onError(new FacebookException(response.getError().getErrorMessage()));
			else callback.onSuccess(new Sharer.Result());
		}).executeAsync();
	}
}
