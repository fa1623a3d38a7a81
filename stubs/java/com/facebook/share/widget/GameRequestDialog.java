// Stand-in for the Facebook SDK's GameRequestDialog: starts the service's game-request screen for result;
// an OK result makes one app request in the Graph, listed under each recipient's apprequests.
package com.facebook.share.widget;

import android.app.Activity;
import android.content.Intent;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.share.model.GameRequestContent;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class GameRequestDialog
{
	private static final int REQUEST_CODE = 0xFB03;

	public static final class Result
	{
		private final String requestId;

		private Result(String requestId) { this.requestId = requestId; }

		public String getRequestId() { return requestId; }
	}

	private final Activity activity;
	private GameRequestContent shown = new GameRequestContent.Builder().build();

	public GameRequestDialog(Activity activity) { this.activity = activity; }

	public void registerCallback(CallbackManager callbackManager, FacebookCallback<Result> callback)
	{
		// The OK result's extra "to": comma-separated ids picked on the screen (else the content's recipients).
		callbackManager.registerCallback(REQUEST_CODE, callback, (data, cb) ->
		{
			String to = data.getStringExtra("to");
			if (to == null) to = String.join(",", shown.getRecipients());
			if (to.replace(",", "").trim().isEmpty())
			{
				cb.onSuccess(new Result(null)); // nobody picked: no request made
				return;
			}
			JSONObject request = new JSONObject();
			try
			{
				request.put("to", to).putOpt("title", shown.getTitle()).putOpt("message", shown.getMessage())
						.putOpt("data", shown.getData()).putOpt("object_id", shown.getObjectId())
						.putOpt("action_type", shown.getActionType() == null ? null : shown.getActionType().name());
			}
			catch (JSONException e) { throw new FacebookException(e.getMessage()); }
			// Sent as the signed-in user; without one the Graph answers with an error.
			GraphRequest.newPostRequest(AccessToken.getCurrentAccessToken(), "apprequests", request, response ->
			{
				if (response.getError() != null) cb.onError(new FacebookException(response.getError().getErrorMessage()));
				else cb.onSuccess(new Result(response.getJSONObject().optString("id")));
			}).executeAsync();
		});
	}

	/** Starts "com.facebook.GAME_REQUEST" with extras "title", "message", "recipients" (string list), "data". */
	public void show(GameRequestContent content)
	{
		shown = content;
		Intent intent = new Intent("com.facebook.GAME_REQUEST");
		intent.putExtra("title", content.getTitle());
		intent.putExtra("message", content.getMessage());
		intent.putStringArrayListExtra("recipients", new ArrayList<>(content.getRecipients()));
		intent.putExtra("data", content.getData());
		activity.startActivityForResult(intent, REQUEST_CODE);
	}
}
