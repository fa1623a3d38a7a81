/*
 * Connects a native engine to the Facebook Android SDK for login, Graph API reads, game requests,
 * sharing, app invites and app-event logging. Native code calls the static entry points, and most
 * of them post the matching private instance method to the main thread through
 * MEngineHelper.runOnMainThread. SDK callbacks report results through FacebookMessage, which runs
 * nativeFacebookMessage on the GL thread, usually with a JSON array string of a tag such as
 * "Login" or "Share" followed by a result object. initialize must run before anything else,
 * because every entry point checks the single instance first and does nothing without it. Activity
 * results must be forwarded through onActivityResult so that the shared CallbackManager can reach
 * the login, share and game-request callbacks.
 */
package com.selmelia.mengine.lib;

import android.app.Activity;
import android.app.UiModeManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.appevents.AppEventsConstants;
import com.facebook.appevents.AppEventsLogger;
import com.facebook.login.DeviceLoginManager;
import com.facebook.login.LoginBehavior;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.share.ShareApi;
import com.facebook.share.Sharer;
import com.facebook.share.model.AppInviteContent;
import com.facebook.share.model.GameRequestContent;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.AppInviteDialog;
import com.facebook.share.widget.GameRequestDialog;
import com.facebook.share.widget.ShareDialog;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Currency;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Only one instance exists per process. Every instance method is private and is reached only
 * through the static entry points further down.
 */
public class MFacebookManager
{
	/**
	 * One CallbackManager is shared by the login manager, the share dialog and the game request
	 * dialog. handleOnActivityResult passes activity results to it, and it routes each one to the
	 * callback that registered for it.
	 */
	private CallbackManager callbackManager;
	/**
	 * Kept as a field because two paths use it: the ShareDialog registers it in the constructor,
	 * and share passes it to ShareApi.share on TV devices.
	 */
	private FacebookCallback<Sharer.Result> shareCallback;
	private ShareDialog shareDialog;
	private AppEventsLogger mFBLogger;
	private GameRequestDialog requestDialog;
	
	private Activity parentActivity = null;
	/**
	 * Holds the JSON body of a feed post that is waiting for publish permission. While it is
	 * non-null, the login callbacks retry or drop that post instead of sending a "Login" message
	 * to native code.
	 */
	private String graphPostRequest = null;
	/**
	 * True only when the device runs in television UI mode and an fb_client_token string resource
	 * exists. When true, login and logout go through DeviceLoginManager and sharing goes through
	 * ShareApi.
	 */
	private boolean isTVDevice = false;
	/**
	 * share sets this to the link, and each of the three share callback outcomes sets it back to
	 * null.
	 */
	private String mShareContentLink = null;
	
	final static String TAG = "MFacebookManager";
	
	/**
	 * initialize sets this once. The static entry points read it and ignore calls while it is
	 * still null.
	 */
	private static MFacebookManager instance = null;
	
	/**
	 * The activity passed in is kept and later hosts the dialogs and the login flows.
	 * callbackManager must be created before any registerCallback call below, because each
	 * registration needs it.
	 */
	private MFacebookManager(Activity activity) 
	{
		parentActivity = activity;
		mFBLogger = AppEventsLogger.newLogger(parentActivity.getApplicationContext());
		UiModeManager uiModeManager = (UiModeManager) activity.getApplicationContext().getSystemService(Context.UI_MODE_SERVICE);

		// A TV without the client-token resource keeps the phone path: DEVICE_AUTH is not set and
		// isTVDevice stays false.
		if (uiModeManager.getCurrentModeType() == Configuration.UI_MODE_TYPE_TELEVISION) 
		{
			// getIdentifier returns 0 when the package has no such string resource, so the check
			// below skips the TV setup in that case.
			int resId = parentActivity.getResources().getIdentifier("fb_client_token", "string",
																	parentActivity.getPackageName());

			if(resId != 0) 
			{
				String clientToken = parentActivity.getResources().getString(resId);
				FacebookSdk.setClientToken(clientToken);
				DeviceLoginManager.getInstance().setLoginBehavior(LoginBehavior.DEVICE_AUTH);
				isTVDevice = true;
			}
		}
		
		callbackManager = CallbackManager.Factory.create();
		// A single callback object serves both ordinary logins and the publish-permission logins
		// that publishWithGraph and share start. Ordinary login results carry loginAnswer,
		// recoverySession and canceled.
		FacebookCallback<LoginResult> logincallback = new FacebookCallback<LoginResult>()
		{
			@Override
			public void onSuccess(LoginResult loginResult) 
			{
				// After a publish-permission login started by publishWithGraph, this re-posts the
				// stored feed post instead of reporting the login. publishWithGraph clears
				// graphPostRequest when it runs, so the retry happens only once.
				if (graphPostRequest != null)
					FacebookPublishWithGraph(graphPostRequest);
				else
				{
					JSONArray json_array = new JSONArray();
					json_array.put("Login");
					JSONObject object = new JSONObject();
					putToJson(object, "loginAnswer", true);
					putToJson(object, "recoverySession", false);
					putToJson(object, "canceled", false);
					json_array.put(object);
					FacebookMessage(json_array.toString());
				}
			}
			
			@Override
			public void onCancel() 
			{
				// If a pending post exists, cancelling discards it and sends nothing to native
				// code.
				if (graphPostRequest != null)
					graphPostRequest = null;
				else
				{
					JSONArray json_array = new JSONArray();
					json_array.put("Login");
					JSONObject object = new JSONObject();
					putToJson(object, "loginAnswer", false);
					putToJson(object, "recoverySession", false);
					putToJson(object, "canceled", true);
					json_array.put(object);
					FacebookMessage(json_array.toString());
				}
			}

			@Override
			public void onError(FacebookException exception)
			{
				// As with cancel, an error during a pending post only drops the post. The "Login"
				// message below is sent only for ordinary logins.
				if (graphPostRequest != null)
					graphPostRequest = null;
				else
				{
					Log.e(TAG, exception.getLocalizedMessage());
					JSONArray json_array = new JSONArray();
					json_array.put("Login");
					JSONObject object = new JSONObject();
					putToJson(object, "loginAnswer", false);
					putToJson(object, "recoverySession", false);
					putToJson(object, "canceled", false);
					json_array.put(object);
					FacebookMessage(json_array.toString());
				}
			}
		};
		
		// The callback is registered with the same manager that login and logout use on this
		// device type, so the result reaches logincallback.
		if (isTVDevice)
			DeviceLoginManager.getInstance().registerCallback(callbackManager, logincallback);
		else
			LoginManager.getInstance().registerCallback(callbackManager, logincallback); 
		
		// Success and cancel both send error false. Cancel also adds canceled true, so native code
		// must check both keys to tell them apart.
		shareCallback = new FacebookCallback<Sharer.Result>()
		{
			@Override
			public void onSuccess(Sharer.Result result) 
			{
				JSONArray json_array = new JSONArray();
				json_array.put("Share");
				JSONObject json = new JSONObject();
				putToJson(json, "error", false);
				json_array.put(json);
				FacebookMessage(json_array.toString());
				mShareContentLink = null;
			}
			
			@Override
			public void onCancel() 
			{
				JSONArray json_array = new JSONArray();
				json_array.put("Share");
				JSONObject json = new JSONObject();
				putToJson(json, "error", false);
				putToJson(json, "canceled", true);
				json_array.put(json);
				FacebookMessage(json_array.toString());
				mShareContentLink = null;
			}
			
			@Override
			public void onError(FacebookException exception)
			{
				JSONArray json_array = new JSONArray();
				json_array.put("Share");
				JSONObject json = new JSONObject();
				putToJson(json, "error", true);
				json_array.put(json);
				FacebookMessage(json_array.toString());
				Log.e(TAG, exception.getLocalizedMessage());
				mShareContentLink = null;
			}
		};
		
		
		shareDialog = new ShareDialog(parentActivity);
		shareDialog.registerCallback(callbackManager, shareCallback);
		
		requestDialog = new GameRequestDialog(parentActivity);
		// The GameRequestDialog registers on the same callbackManager, so its results also arrive
		// through handleOnActivityResult.
		requestDialog.registerCallback(callbackManager, new FacebookCallback<GameRequestDialog.Result>()
		{
		 	public void onSuccess(GameRequestDialog.Result result) 
			{
				JSONArray json_array = new JSONArray();
				json_array.put("SendRequest");
				JSONObject json = new JSONObject();
				String id = result.getRequestId();
				// A success with a null request id is reported the same way onCancel reports it:
				// error false and canceled true.
				if (id != null) 
					putToJson(json, "error", false);
				else
				{
					putToJson(json, "error", false);
					putToJson(json, "canceled", true);
				}
				json_array.put(json);
				FacebookMessage(json_array.toString());
			}
			
			public void onCancel()
			{
				JSONArray json_array = new JSONArray();
				json_array.put("SendRequest");
				JSONObject json = new JSONObject();
				putToJson(json, "error", false);
				putToJson(json, "canceled", true);
				json_array.put(json);
				FacebookMessage(json_array.toString());
			}

			public void onError(FacebookException exception)
			{
				JSONArray json_array = new JSONArray();
				json_array.put("SendRequest");
				JSONObject json = new JSONObject();
				putToJson(json, "error", true);
				json_array.put(json);
				FacebookMessage(json_array.toString());
				Log.e(TAG, exception.getLocalizedMessage());
			}
		});
	}
	
	/**
	 * Only the first call creates the manager. Later calls, even with a different activity, are
	 * ignored.
	 */
	public static void initialize(Activity activity)
	{
		if (instance == null) instance = new MFacebookManager(activity);
	}
	
	private void handleOnActivityResult(int requestCode, int resultCode, Intent data)
	{
		callbackManager.onActivityResult(requestCode, resultCode, data);
	}
	
	/**
	 * With pRecoverSession true, no login UI opens. The method only reports whether a cached
	 * access token exists, and it checks presence only, not expiry as isLogged does. These
	 * messages carry no "canceled" key.
	 */
	private void login(String[] pPermissions, boolean pRecoverSession) 
	{	
		if (pRecoverSession) 
		{
			if (AccessToken.getCurrentAccessToken() == null)
			{
				JSONArray json_array = new JSONArray();
				json_array.put("Login");
				JSONObject object = new JSONObject();
				putToJson(object, "loginAnswer", false);
				putToJson(object, "recoverySession", true);
				json_array.put(object);
				FacebookMessage(json_array.toString());
			}
			else
			{
				JSONArray json_array = new JSONArray();
				json_array.put("Login");
				JSONObject object = new JSONObject();
				putToJson(object, "loginAnswer", true);
				putToJson(object, "recoverySession", true);
				json_array.put(object);
				FacebookMessage(json_array.toString());
			}
		}
		else
		{
			// The result of this interactive login arrives later through logincallback, after
			// onActivityResult is forwarded.
			if (isTVDevice)
				DeviceLoginManager.getInstance().logInWithReadPermissions(parentActivity, Arrays.asList(pPermissions));
			else
				LoginManager.getInstance().logInWithReadPermissions(parentActivity, Arrays.asList(pPermissions));
		}
	}
	
	private void logout() 
	{
		if (isTVDevice)
			DeviceLoginManager.getInstance().logOut(); 
		else
			LoginManager.getInstance().logOut();
	}
	
	/**
	 * Runs on the caller's thread, because FacebookIsLogged calls it directly rather than through
	 * runOnMainThread.
	 */
	private boolean isLogged() 
	{
		return AccessToken.getCurrentAccessToken() != null && !AccessToken.getCurrentAccessToken().isExpired();
	}
	
	/**
	 * The request always targets the current user. Only the part of graphPath after the first "="
	 * is used, as the fields list. For example, "me?fields=id,name" sends fields "id,name". With
	 * no "=", indexOf returns -1, so the whole string becomes the fields list.
	 */
	private void getAccountInfo(String graphPath)
	{
		final GraphRequest request = GraphRequest.newMeRequest(AccessToken.getCurrentAccessToken(), new GraphRequest.GraphJSONObjectCallback()
		{
			public void onCompleted(JSONObject object, GraphResponse response)
			{
				JSONArray json_array = new JSONArray();
				json_array.put("AccountInfo");
				try
				{
					// On error, the reply holds only error true. On success, error false is added
					// to the user object that the SDK returned.
					if (response.getError() != null) json_array.put(new JSONObject().put("error", true));
					else
					{
						object.put("error", false);
						json_array.put(object);
					}
				} catch (JSONException e) {Log.v(TAG, e.getLocalizedMessage());}
				FacebookMessage(json_array.toString());
			}
		});
		
		Bundle parameters = new Bundle();
		String _fields = graphPath.substring(graphPath.indexOf("=") + 1, graphPath.length());
		parameters.putString("fields", _fields);
		request.setParameters(parameters);
		request.executeAsync();
	}
	
	/**
	 * pGraphPath must contain "?", otherwise substring(0, -1) throws. For example,
	 * "me/invitable_friends?fields=id,name" gives path "me/invitable_friends" and fields
	 * "id,name". A successful reply passes the response object through without adding an "error"
	 * key.
	 */
	private void getInvitablesFriends(String pGraphPath) 
	{	
		String _graph_path = pGraphPath.substring(0, pGraphPath.indexOf("?"));
		String _fields = pGraphPath.substring(pGraphPath.indexOf("=") + 1, pGraphPath.length());
		
		GraphRequest request = GraphRequest.newGraphPathRequest(AccessToken.getCurrentAccessToken(), _graph_path, new GraphRequest.Callback()
		{
			public void onCompleted(GraphResponse response)
			{
				JSONArray json_array = new JSONArray();
				json_array.put("InvitableFriends");
				try
				{
					if (response.getError() != null) json_array.put(new JSONObject().put("error", true));
					else
					{
						JSONObject json = response.getJSONObject();
						json_array.put(json);
					}
				} catch (JSONException e) { Log.v(TAG, e.getLocalizedMessage()); }
				FacebookMessage(json_array.toString());
			}
		});
		Bundle parameters = new Bundle();
		parameters.putString("fields", _fields);
		request.setParameters(parameters);
		request.executeAsync();
	}

	/**
	 * Used for the first page and for later pages. A path without "after_id" is split into path
	 * and fields, like "me/friends?fields=id" into "me/friends" and "id". A path with "after_id"
	 * is sent whole, with no fields bundle, so its own query string applies.
	 */
	private void getFriends(String pGraphPath)
	{
		String _graph_path = null;
		String _fields = null;
		
		if (!pGraphPath.contains("after_id"))
		{
			_graph_path = pGraphPath.substring(0, pGraphPath.indexOf("?"));
			_fields = pGraphPath.substring(pGraphPath.indexOf("=") + 1, pGraphPath.length());
		}
		else
			_graph_path = pGraphPath;
		
		GraphRequest request = GraphRequest.newGraphPathRequest(AccessToken.getCurrentAccessToken(), _graph_path, new GraphRequest.Callback()
		{
			public void onCompleted(GraphResponse response)
			{
				JSONArray json_array = new JSONArray();
				json_array.put("FriendsInfo");
				try
				{
					if (response.getError() != null) json_array.put(new JSONObject().put("error", true));
					else
					{
						JSONObject json = response.getJSONObject();
						json.put("error", false);
						json_array.put(json);
					}
				} catch (JSONException e) { Log.v(TAG, e.getLocalizedMessage()); }
				FacebookMessage(json_array.toString());
			}
		});
		// _fields stays null on the paging branch, so the request keeps whatever parameters the
		// full path already carries.
		if (_fields != null)
		{
			Bundle parameters = new Bundle();
			parameters.putString("fields", _fields);
			request.setParameters(parameters);
		}
		request.executeAsync();
	}
	
	/**
	 * An empty path asks for the current user's requests and tags the reply with owner "me". Any
	 * other path must contain "/apprequests", and the text before it becomes the owner. For
	 * example, "123/apprequests" gives owner "123". A successful reply has no "error" key.
	 */
	private void getAllRequests(String pGraphPath)
	{
		if(pGraphPath.isEmpty())
		{
			final GraphRequest request = GraphRequest.newGraphPathRequest(AccessToken.getCurrentAccessToken(), "me/apprequests", new GraphRequest.Callback()
			{
				public void onCompleted(GraphResponse response)
				{
					JSONArray json_array = new JSONArray();
					json_array.put("Requests");
					try
					{
						if (response.getError() != null) json_array.put(new JSONObject().put("error", true));
						else
						{
							JSONObject json = response.getJSONObject();
							json.put("owner", "me");
							json_array.put(json);
						}
					} catch (JSONException e){ Log.v(TAG, e.getLocalizedMessage()); }
					FacebookMessage(json_array.toString());
				}
			});
			request.executeAsync();
		}
		else
		{
			final String whom = pGraphPath.substring(0, pGraphPath.indexOf("/apprequests"));
			GraphRequest request = GraphRequest.newGraphPathRequest(AccessToken.getCurrentAccessToken(), pGraphPath, new GraphRequest.Callback()
			{
				public void onCompleted(GraphResponse response)
				{
					JSONArray json_array = new JSONArray();
					json_array.put("Requests");
					try
					{
						if (response.getError() != null) json_array.put(new JSONObject().put("error", true));
						else
						{
							JSONObject json = response.getJSONObject();
							json.put("owner", whom);
							json_array.put(json);
						}
					} catch (JSONException e){ Log.v(TAG, e.getLocalizedMessage()); }
					FacebookMessage(json_array.toString());
				}
			});
			request.executeAsync();
		}
	}
	
	/**
	 * pId is the Graph object id to delete. The reply carries only an error flag, set when the
	 * response reports an error.
	 */
	private void deleteRequest(String pId) 
	{
		GraphRequest request = GraphRequest.newDeleteObjectRequest(AccessToken.getCurrentAccessToken(), pId, new GraphRequest.Callback()
		{
			public void onCompleted(GraphResponse response) 
			{
				JSONArray json_array = new JSONArray();
				json_array.put("DeleteRequest");
				JSONObject json = new JSONObject();
				if (response.getError() != null) putToJson(json, "error", true);
				else  putToJson(json, "error", false);
				json_array.put(json);
				FacebookMessage(json_array.toString());
			}
		});
		request.executeAsync();
	}
	
	/**
	 * pJsonData uses the keys Title, Message, Recipients, Method, objectId and data. A missing key
	 * reads as "" through getStringFromJSON, and malformed JSON reads as an empty object.
	 */
	private void sendRequest(String pJsonData)
	{
		JSONObject params = ParseJSONObject(pJsonData);
		 
		GameRequestContent.Builder builder = new GameRequestContent.Builder();
		builder.setTitle(getStringFromJSON(params, "Title"));
		builder.setMessage(getStringFromJSON(params, "Message"));
		
		// Recipients is a comma-separated id list. An empty value splits into one empty string,
		// not an empty list.
		String[] recipientsArray = getStringFromJSON(params, "Recipients").split(",");
		builder.setRecipients(Arrays.asList(recipientsArray));

		// Method "invite", in any case, leaves the action type unset. Any other value is
		// upper-cased and passed to valueOf, for example "askfor" becomes ASKFOR. A name that does
		// not match an ActionType constant throws IllegalArgumentException.
		if (!getStringFromJSON(params, "Method").equalsIgnoreCase("invite"))
		{
			GameRequestContent.ActionType actionType = GameRequestContent.ActionType.valueOf(getStringFromJSON(params, "Method").toUpperCase());
			builder.setActionType(actionType);
			
			// SEND and ASKFOR need an objectId. Without one, native code gets an error reply and
			// no dialog is shown. Other action types go ahead without an objectId.
			if (!getStringFromJSON(params, "objectId").equals(""))
				builder.setObjectId(getStringFromJSON(params, "objectId"));
			else if (actionType == GameRequestContent.ActionType.SEND || actionType == GameRequestContent.ActionType.ASKFOR)
			{
				Log.d(TAG, "SendRequest error: objectId need for SEND and ASKFOR actionType");
				JSONArray json_array = new JSONArray();
				json_array.put("SendRequest");
				JSONObject json = new JSONObject();
				putToJson(json, "error", true);
				json_array.put(json);
				FacebookMessage(json_array.toString());
				return;
			}
		}

		// has is checked first so that a missing "data" key leaves the builder's data unset
		// instead of setting it to "".
		if (params.has("data"))
			builder.setData(getStringFromJSON(params, "data"));

		GameRequestContent content = builder.build();
		requestDialog.show(content);
	}
	
	/**
	 * On phones, the dialog opens only when ShareDialog.canShow allows it. Otherwise nothing
	 * happens and no "Share" message is sent.
	 */
	private void share(String pLink)
	{
		mShareContentLink = pLink;
		ShareLinkContent linkContent = new ShareLinkContent.Builder().setContentUrl(Uri.parse(pLink)).build();
		
		if (isTVDevice) 
		{
			// On TV, the share goes through ShareApi when there is no token or the token already
			// has publish_actions. Otherwise a publish-permission login starts. That login reaches
			// logincallback with graphPostRequest null, so native code receives a "Login" message.
			if(AccessToken.getCurrentAccessToken() == null || AccessToken.getCurrentAccessToken().getPermissions().contains("publish_actions")) 
				ShareApi.share(linkContent, shareCallback);
			else
			{						
				if (isTVDevice)
					DeviceLoginManager.getInstance().logInWithPublishPermissions(parentActivity,Arrays.asList("publish_actions"));
				else
					LoginManager.getInstance().logInWithPublishPermissions(parentActivity, Arrays.asList("publish_actions"));
			}
		
		} else
		{
			if (ShareDialog.canShow(ShareLinkContent.class))
				shareDialog.show(linkContent);
		}
	}
	
	/**
	 * graphPath is a JSON object of post parameters sent to "me/feed". Unlike the other replies,
	 * the results are the plain strings FB_DIALOG_SUCCESS and FB_DIALOG_ERROR, not JSON arrays.
	 */
	private void publishWithGraph(String graphPath)
	{
		// Clearing the pending post first keeps the retry that logincallback starts from looping.
		// The retry either posts or stores the post again before starting another login.
		graphPostRequest = null;

		// The post goes ahead when there is no token or the token already has publish_actions.
		// Otherwise the body is saved and a permission login starts.
		if (AccessToken.getCurrentAccessToken() == null || AccessToken.getCurrentAccessToken().getPermissions().contains("publish_actions")) 
		{
			JSONObject graphObject = ParseJSONObject(graphPath);
			GraphRequest request = GraphRequest.newPostRequest(AccessToken.getCurrentAccessToken(), "me/feed", graphObject, new GraphRequest.Callback()
			{
				public void onCompleted(GraphResponse response)
				{
					if (response.getError() != null)
					{
						FacebookMessage("FB_DIALOG_ERROR");
						Log.e(TAG, "PublishWithGraph ERROR: " + response.getError().getErrorMessage());
					}
					else 
						FacebookMessage("FB_DIALOG_SUCCESS");
				}
			});
			request.executeAsync();
		} 
		else 
		{
			// This must be stored before the login starts, so that logincallback.onSuccess can
			// find the post and resubmit it.
			graphPostRequest = graphPath;
			if (isTVDevice)
				DeviceLoginManager.getInstance().logInWithPublishPermissions(parentActivity,Arrays.asList("publish_actions"));
			else
				LoginManager.getInstance().logInWithPublishPermissions(parentActivity, Arrays.asList("publish_actions"));
		}
	}
	
	/**
	 * When AppInviteDialog.canShow is false, nothing is shown and no message is sent to native
	 * code.
	 */
	private void appInvite(String appLink, String imgUrl)
	{
		if (AppInviteDialog.canShow()) 
		{
		  AppInviteContent content = new AppInviteContent.Builder().setApplinkUrl(appLink).setPreviewImageUrl(imgUrl).build(); 
		  AppInviteDialog.show(parentActivity, content);
		}
	}
	
	private void logPurchase(float price, String currency)
	{
		// BigDecimal.valueOf takes the float widened to double, so 0.99f is logged as
		// 0.9900000095367432. The currency code must be an ISO 4217 code that Currency.getInstance
		// accepts, otherwise it throws IllegalArgumentException.
		mFBLogger.logPurchase(BigDecimal.valueOf(price), Currency.getInstance(currency));
	}
	
	private void logCompletedTutorial(String id)
	{
		Bundle parameters = new Bundle();
		// The completed-tutorial event is always logged as successful, with the given id as
		// content id.
		parameters.putInt(AppEventsConstants.EVENT_PARAM_SUCCESS, 1);
		parameters.putString(AppEventsConstants.EVENT_PARAM_CONTENT_ID, id);
		mFBLogger.logEvent(AppEventsConstants.EVENT_NAME_COMPLETED_TUTORIAL, parameters);
	}
	
	private void logSpentCredits(float cost, String id)
	{
		Bundle parameters = new Bundle();
		parameters.putString(AppEventsConstants.EVENT_PARAM_CONTENT_TYPE, "product");
		parameters.putString(AppEventsConstants.EVENT_PARAM_CONTENT_ID, id);
		// cost is the value summed for the spent-credits event, and every event is tagged with
		// content type "product".
		mFBLogger.logEvent(AppEventsConstants.EVENT_NAME_SPENT_CREDITS, cost, parameters);
	}
	
	private void logAchievedLevel(String level)
	{
		Bundle parameters = new Bundle();
		parameters.putString(AppEventsConstants.EVENT_PARAM_LEVEL, level);
		mFBLogger.logEvent(AppEventsConstants.EVENT_NAME_ACHIEVED_LEVEL, parameters);
	}
	
	private void logEvent(String event)
	{
		mFBLogger.logEvent(event);
	}
	
	/*
	 * ****************************************************
	 * Static Native CPP Callers methods
	 * ****************************************************
	*/
	public static void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// This must be called from the hosting activity's onActivityResult, otherwise the login,
		// share and request callbacks never fire. It runs on the caller's thread.
		if(instance != null) instance.handleOnActivityResult(requestCode, resultCode, data);
	}
	
	public static void FacebookLogin(final String[] permission, final boolean recoverSession)
	{
		// Like every asynchronous entry point below, this drops the call when initialize has not
		// run, and otherwise posts the work to the main thread so the SDK UI calls run there.
		if (instance != null)
		{
			Runnable runnable = new Runnable() 
			{
				@Override public void run() { instance.login(permission, recoverSession); }
			};
			MEngineHelper.runOnMainThread(runnable);
		}
	}
	
	public static void FacebookLogout()
	{
		if (instance != null)
		{
			Runnable runnable = new Runnable() 
			{
				@Override public void run() { instance.logout(); }
			};
			MEngineHelper.runOnMainThread(runnable);
		}
	}
	
	public static boolean FacebookIsLogged()
	{
		boolean isLogged = false;
		// Returns false before initialize. Otherwise it runs synchronously on the calling thread.
		if (instance != null) isLogged = instance.isLogged();
		return isLogged;
	}
	
	public static void FacebookGetAccountInfo(final String graphPath)
	{
		if (instance != null)
		{
			Runnable runnable = new Runnable() 
			{
				@Override public void run() { instance.getAccountInfo(graphPath); }
			};
			MEngineHelper.runOnMainThread(runnable);
		}
	}
	
	public static void FacebookGetInvitablesFriends(final String graphPath)
	{
		if (instance != null)
		{
			Runnable runnable = new Runnable() 
			{
				@Override public void run() { instance.getInvitablesFriends(graphPath); }
			};
			MEngineHelper.runOnMainThread(runnable);
		}
	}
	
	public static void FacebookGetFriends(final String graphPath)
	{
		if (instance != null)
		{
			Runnable runnable = new Runnable() 
			{
				@Override public void run() { instance.getFriends(graphPath); }
			};
			MEngineHelper.runOnMainThread(runnable);
		}
	}
	
	public static void FacebookGetAllRequests(final String graphPath)
	{
		if (instance != null)
		{
			Runnable runnable = new Runnable() 
			{
				@Override public void run() { instance.getAllRequests(graphPath); }
			};
			MEngineHelper.runOnMainThread(runnable);
		}
	}
	
	public static void FacebookDeleteRequest(final String requestID)
	{
		if (instance != null)
		{
			Runnable runnable = new Runnable() 
			{
				@Override public void run() { instance.deleteRequest(requestID); }
			};
			MEngineHelper.runOnMainThread(runnable);
		}
	}
	
	public static void FacebookSendRequest(final String jsonData)
	{
		if (instance != null)
		{
			Runnable runnable = new Runnable() 
			{
				@Override public void run() {instance.sendRequest(jsonData); }
			};
			MEngineHelper.runOnMainThread(runnable);
		}
	}
	
	public static void FacebookShare(final String contentLink)
	{
		if (instance != null)
		{
			Runnable runnable = new Runnable() 
			{
				@Override public void run() { instance.share(contentLink); }
			};
			MEngineHelper.runOnMainThread(runnable);
		}
	}
	
	public static void FacebookPublishWithGraph(final String graphPath)
	{
		// logincallback also calls this entry point to resubmit a post after a publish-permission
		// login.
		if (instance != null)
		{
			Runnable runnable = new Runnable() 
			{
				@Override public void run() { instance.publishWithGraph(graphPath); }
			};
			MEngineHelper.runOnMainThread(runnable);
		}
	}
	
	public static void FacebookAppInvite(final String appLink, final String imgUrl)
	{
		if (instance != null)
		{
			Runnable runnable = new Runnable() 
			{
				@Override public void run() { instance.appInvite(appLink, imgUrl); }
			};
			MEngineHelper.runOnMainThread(runnable);
		}
	}
	
	public static void FacebookLogPurchase(final float price, final String currency)
	{
		if (instance != null)
		{
			Runnable runnable = new Runnable() 
			{
				@Override public void run() { instance.logPurchase(price, currency); }
			};
			MEngineHelper.runOnMainThread(runnable);
		}
	}
	
	public static void FacebookLogCompletedTutorial(final String tutorialID)
	{
		if (instance != null)
		{
			Runnable runnable = new Runnable() 
			{
				@Override public void run() { instance.logCompletedTutorial(tutorialID); }
			};
			MEngineHelper.runOnMainThread(runnable);
		}
	}
	
	public static void FacebookLogSpentCredits(final float cost, final String id)
	{
		if (instance != null)
		{
			Runnable runnable = new Runnable() 
			{
				@Override public void run() { instance.logSpentCredits(cost, id); }
			};
			MEngineHelper.runOnMainThread(runnable);
		}
	}
	
	public static void FacebookLogAchievedLevel(final String level)
	{
		if (instance != null)
		{
			Runnable runnable = new Runnable() 
			{
				@Override public void run() {instance.logAchievedLevel(level); }
			};
			MEngineHelper.runOnMainThread(runnable);
		}
	}
	
	public static void FacebookLogEvent(final String event)
	{
		if (instance != null)
		{
			Runnable runnable = new Runnable() 
			{
				@Override public void run() {instance.logEvent(event); }
			};
			MEngineHelper.runOnMainThread(runnable);
		}
	}
	
	/*
	 * ****************************************************
	 * Forwards messages to native code on the GL thread
	 * ****************************************************
	*/
	public static void FacebookMessage(final String message)
	{
		// Unlike the entry points above, this does not check instance. Every result is queued to
		// the GL thread, so native code receives it there, not on the main thread.
		Runnable runnable = new Runnable() { public void run() { nativeFacebookMessage(message); }};
		MEngineHelper.runOnGLThread(runnable);
	}
	
	/* 
	 * *********************************************************
	 * JSON methods
	 * *********************************************************
	 * 
	 */
	public static JSONObject ParseJSONObject(String pData)
	{
		// Malformed input gives an empty object instead of throwing, so later getStringFromJSON
		// calls return "" for every key.
		JSONObject result;
		try { result = new JSONObject(pData); } 
		catch (JSONException e)
		{
			Log.v(TAG, e.getLocalizedMessage());
			result = new JSONObject();
		}
		return result;
	}
	
	public static boolean getBooleanFromJSON(JSONObject pParent, String pKey)
	{
		// A missing key or a value that cannot be read as a boolean gives false.
		boolean result = false;
		try { result = pParent.getBoolean(pKey); }
		catch (JSONException e) { Log.v(TAG, e.getLocalizedMessage()); }
		return result;
	}
	
	public static int getIntFromJSON(JSONObject pParent, String pKey)
	{
		// A missing key or a non-numeric value gives 0.
		int result = 0;
		try { result = pParent.getInt(pKey); }
		catch (JSONException e) { Log.v(TAG, e.getLocalizedMessage()); }
		return result;
	}
	
	public static String getStringFromJSON(JSONObject pParent, String pKey)
	{
		// A missing key gives "". Android's org.json getString turns non-string values into text,
		// so 5 becomes "5".
		String result = "";
		try { result = pParent.getString(pKey); }
		catch (JSONException e) { Log.v(TAG, e.getLocalizedMessage()); }
		return result;
	}
	
	public static Object getObjectFromJSON(JSONObject pParent, String pKey)
	{
		// A missing key gives "" rather than null, so callers never receive null from this method.
		Object o;
		try { o = pParent.get(pKey); }
		catch (JSONException e)
		{
			Log.v(TAG, e.getLocalizedMessage());
			o = "";
		}
		return o;
	}
	
	public static void putToJson(JSONObject pParent, String pKey, JSONObject pValue)
	{
		// Failures are logged at verbose level and the parent object is left as it was.
		try { pParent.put(pKey, pValue); }
		catch (JSONException e) { Log.v(TAG, e.getLocalizedMessage()); }
	}

	public static void putToJson(JSONObject pParent, String pKey, String pValue)
	{
		try { pParent.put(pKey, pValue); }
		catch (JSONException e) { Log.v(TAG, e.getLocalizedMessage()); }
	}
	
	/**
	 * org.json rejects NaN and infinite doubles with JSONException. Here that is only logged, and
	 * the key is not added.
	 */
	public static void putToJson(JSONObject pParent, String pKey, double pValue)
	{
		try { pParent.put(pKey, pValue); }
		catch (JSONException e) { Log.v(TAG, e.getLocalizedMessage()); }
	}
	
	public static void putToJson(JSONObject pParent, String pKey, boolean pValue)
	{
		try { pParent.put(pKey, pValue); }
		catch (JSONException e) { Log.v(TAG, e.getLocalizedMessage()); }
	}
	
	/**
	 * Native functions
	 */
	private static native void nativeFacebookMessage(String message);
}
