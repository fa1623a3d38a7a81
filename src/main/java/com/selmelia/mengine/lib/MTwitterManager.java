/*
 * Signs a user in to Twitter over OAuth and posts status updates, with an optional image, through
 * the single instance that initialize creates. Login builds a twitter4j client and fetches a
 * request token on a background task. It then opens MTwitterActivity so the user can authorize.
 * That activity's result returns through onActivityResult, which exchanges the verifier for an
 * access token and stores it, with the user's name, in private shared preferences. Posting builds
 * a new client from the stored token. Outcomes go to the registered callbacks, and each static
 * entry point returns early or a default until initialize has run.
 */
package com.selmelia.mengine.lib;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import twitter4j.StatusUpdate;
import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.TwitterFactory;
import twitter4j.User;
import twitter4j.auth.AccessToken;
import twitter4j.auth.RequestToken;
import twitter4j.conf.Configuration;
import twitter4j.conf.ConfigurationBuilder;

public class MTwitterManager {
	// Shared Preferences
	private static SharedPreferences mSharedPreferences;

	// Constants
	public static final int WEBVIEW_REQUEST_CODE = 113;

	private static final String TAG = "MTwitterManager";
	private static final String PREF_NAME = "mtwitter_manager_pref";
	private static final String PREF_KEY_OAUTH_TOKEN = "oauth_token";
	private static final String PREF_KEY_OAUTH_SECRET = "oauth_token_secret";
	private static final String PREF_KEY_TWITTER_LOGIN = "is_twitter_loggedin";
	private static final String PREF_USER_NAME = "twitter_user_name";

	/**
	 * Both task callbacks run from AsyncTask.onPostExecute, so they arrive on the main thread;
	 * login's already-logged-in branch also calls onSuccess directly.
	 */
	public static interface MTwitterCallback {
		public void onSuccess();
		public void onFailed();
	}

	// Twitter
	private static Twitter twitter;
	/**
	 * Shared between loginToTwitter, which fetches it, and saveAuthenticationInfo, which must
	 * exchange the verifier against this same token.
	 */
	private static RequestToken requestToken;

	private static MTwitterManager instance = null;
	/**
	 * True only when all four string resources were found non-empty; it gates
	 * handleActivityResult, though login does not check it.
	 */
	private static boolean isInitialized = false;

	private Activity parentActivity;

	private MTwitterCallback loginCallback = null;
	private MTwitterCallback updateStatusCallback = null;

	private String consumerKey = null;
	private String consumerSecret = null;
	private String callbackUrl = null;
	/**
	 * Holds a resource value that is used as the extra's key name when the verifier is read from
	 * the result intent.
	 */
	private String oAuthVerifier = null;

	/**
	 * Shared by both login tasks: each onPreExecute replaces it and the matching onPostExecute
	 * dismisses the current one.
	 */
	private ProgressDialog pDialog;

	private MTwitterManager(Activity activity) {
		parentActivity = activity;
		initTwitterConfigs();
		mSharedPreferences = parentActivity.getSharedPreferences(PREF_NAME, Activity.MODE_PRIVATE);
	}

	/**
	 * Only the first call creates the instance, so later calls with another activity are ignored
	 * and the first activity stays the parent for dialogs and intents.
	 */
	public static void initialize(Activity activity) {
		if (instance == null) {
			instance = new MTwitterManager(activity);
		}
	}

	public static void registerLoginCallback(MTwitterCallback cb) {
		if (instance != null) {
			instance.loginCallback = cb;
		}
	}

	public static void registerUpdateStatusCallback(MTwitterCallback cb) {
		if (instance != null) {
			instance.updateStatusCallback = cb;
		}
	}

	public static void onActivityResult(int requestCode, int resultCode, final Intent data) {
		if (instance != null) {
			instance.handleActivityResult(requestCode, resultCode, data);
		}
	}

	/**
	 * Example: the authorization screen returns RESULT_OK with the request code, the verifier is
	 * read under the key from twitter_oauth_verifier, and the token exchange runs off the main
	 * thread; a canceled result ends here without calling loginCallback.
	 */
	public void handleActivityResult(int requestCode, int resultCode, final Intent data) {
		if (isInitialized && requestCode == WEBVIEW_REQUEST_CODE) {
			if (resultCode == Activity.RESULT_OK) {

				String verifier = data.getExtras().getString(oAuthVerifier);
				new saveAuthenticationInfo().execute(verifier);
			}
		}
	}

	/**
	 * Looks up a string resource by name; getIdentifier returns 0 when none exists, leaving the
	 * empty result that makes initTwitterConfigs fail.
	 */
	private String getStringResByName(String aString) {
		String result = "";

		int id = parentActivity.getResources().getIdentifier(aString, "string", parentActivity.getPackageName());

		if (id != 0)
			result = parentActivity.getResources().getString(id);

		return result;
	}

	private void initTwitterConfigs() {
		consumerKey = getStringResByName("twitter_consumer_key");
		consumerSecret = getStringResByName("twitter_consumer_secret");
		callbackUrl = getStringResByName("twitter_callback");
		oAuthVerifier = getStringResByName("twitter_oauth_verifier");

		// A missing value only logs an error; the instance is still created, but isInitialized
		// stays false.
		if (!TextUtils.isEmpty(consumerKey) && !TextUtils.isEmpty(consumerSecret) && !TextUtils.isEmpty(callbackUrl) && !TextUtils.isEmpty(oAuthVerifier)) {
			isInitialized = true;
		} else {
			Log.e(TAG, "Init failed: consumer parameters not found");
		}
	}

	/**
	 * Runs inside saveAuthenticationInfo's background step, because showUser is a network call; if
	 * it throws, nothing is stored and the logged-in flag keeps its old value.
	 */
	private void saveTwitterInfo(AccessToken accessToken) {
		long userID = accessToken.getUserId();
		User user;
		try {
			user = twitter.showUser(userID);

			String username = user.getName();

			SharedPreferences.Editor e = mSharedPreferences.edit();
			e.putString(PREF_KEY_OAUTH_TOKEN, accessToken.getToken());
			e.putString(PREF_KEY_OAUTH_SECRET, accessToken.getTokenSecret());
			e.putBoolean(PREF_KEY_TWITTER_LOGIN, true);
			e.putString(PREF_USER_NAME, username);
			// commit writes synchronously, so the isLogged check that follows sees the new flag.
			e.commit();
		} catch (TwitterException e1) {
			e1.printStackTrace();
		}
	}

	/**
	 * Posted to the main thread because login shows a ProgressDialog and starts an AsyncTask.
	 */
	public static void TwitterLogin() {
		if (instance != null) {
			Runnable r = new Runnable() {
				public void run() {
					instance.login();
				}
			};
			MEngineHelper.runOnMainThread(r);
		}
	}

	/**
	 * Reports only the stored flag; the token is not checked with the server.
	 */
	public static boolean TwitterIsLogged() {
		boolean result = false;

		if (instance != null) {
			result = instance.isLogged();
		}

		return result;
	}

	public static void TwitterUpdateStatus(final String newStatus, final String imgUrl) {
		if (instance != null) {
			Runnable r = new Runnable() {
				public void run() {
					instance.updateStatus(newStatus, imgUrl);
				}
			};
			MEngineHelper.runOnMainThread(r);
		}
	}

	public static String TwitterGetUserName() {
		String name = "";

		if (instance != null) {
			name = instance.getUserName();
		}

		return name;
	}

	/**
	 * Nothing in this class sets the flag back to false once saveTwitterInfo has stored it.
	 */
	public boolean isLogged() {
		return mSharedPreferences.getBoolean(PREF_KEY_TWITTER_LOGIN, false);
	}

	public String getUserName() {
		return mSharedPreferences.getString(PREF_USER_NAME, "");
	}

	/**
	 * With the flag stored, this reports success at once with no network call; otherwise a fresh
	 * client replaces the static one before the token fetch.
	 */
	public void login() {
		boolean isLoggedIn = mSharedPreferences.getBoolean(PREF_KEY_TWITTER_LOGIN, false);

		if(!isLoggedIn) {
			// Prepare configuration
			ConfigurationBuilder builder = new ConfigurationBuilder();
			builder.setOAuthConsumerKey(consumerKey);
			builder.setOAuthConsumerSecret(consumerSecret);
			Configuration configuration = builder.build();

			// Instantiate Twitter
			TwitterFactory factory = new TwitterFactory(configuration);
			twitter = factory.getInstance();

			// Perform login
			// A request token already used or expired is dropped, so a fresh one is fetched.
			requestToken = null;
			new loginToTwitter().execute();
		}
		else {

			if (loginCallback != null)
				loginCallback.onSuccess();

		}
	}

	/**
	 * The request token is cached in a static field until the next login drops it. It stays null
	 * after a failure, so the next call retries. Network call; keep it off the main thread.
	 */
	public RequestToken getRequestToken() {
		if (requestToken == null) {
			try {
				requestToken = twitter.getOAuthRequestToken(callbackUrl);
			} catch (TwitterException e) {
				e.printStackTrace();
			}
		}
		return requestToken;
	}

	/**
	 * The argument order matters: updateTwitterStatus reads the status from args[0] and the image
	 * URL from args[1].
	 */
	public void updateStatus(final String aString, final String imgUrl) {
		new updateTwitterStatus().execute(aString, imgUrl);
	}

	/**
	 * If the request token is null, login fails at once; otherwise the authentication URL opens in
	 * MTwitterActivity, and the flow continues in handleActivityResult.
	 */
	class loginToTwitter extends AsyncTask<Void, Void, RequestToken> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
            pDialog = new ProgressDialog(parentActivity);
            pDialog.setMessage("Login to twitter...");
            pDialog.setIndeterminate(false);
            pDialog.setCancelable(false);
            pDialog.show();
		}

		@Override
		protected RequestToken doInBackground(Void... v) {
			return getRequestToken();
		}

		@Override
		protected void onPostExecute(RequestToken requestToken) {

            pDialog.dismiss();

			// This parameter shadows the static field but holds the same object that
			// getRequestToken returned.
			if (requestToken == null) {

				if (loginCallback != null)
					loginCallback.onFailed();

			} else{

				Intent intent = new Intent(parentActivity, MTwitterActivity.class);
				intent.putExtra(MTwitterActivity.EXTRA_URL, requestToken.getAuthenticationURL());
				parentActivity.startActivityForResult(intent, WEBVIEW_REQUEST_CODE);
			}
		}
	}

	/**
	 * Finishes login by turning the verifier into a stored access token, then reports through
	 * loginCallback.
	 */
	class saveAuthenticationInfo extends AsyncTask<String, Void, Boolean> {
		boolean success;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
            pDialog = new ProgressDialog(parentActivity);
            pDialog.setMessage("Login to twitter...");
            pDialog.setIndeterminate(false);
            pDialog.setCancelable(false);
            pDialog.show();
		}

		@Override
		protected Boolean doInBackground(String... params) {
			String verifier = params[0];
			success = true;

			try {
				// The verifier is null when the result intent lacks that extra; requestToken is
				// null when the token fetch failed.
				if (verifier == null || requestToken == null) {
					success = false;
					Log.e(TAG, "Twitter Login Failed: verifier or requestToken is uninitialized");
				} else {
					// The returned token is then used by saveTwitterInfo's showUser call on this
					// same client.
					AccessToken accessToken = twitter.getOAuthAccessToken(requestToken, verifier);
					saveTwitterInfo(accessToken);
					// Logged in only once the user lookup stored the token.
					success = isLogged();
				}
			} catch (TwitterException e) {
				Log.e(TAG, "Twitter Login Failed: " + e.getMessage());
				success = false;
			}

			return success;
		}

		@Override
		protected void onPostExecute(Boolean result) {
            pDialog.dismiss();
			if (loginCallback != null) {
				if (result)
					loginCallback.onSuccess();
				else
					loginCallback.onFailed();
			}
		}	
	}

	/**
	 * Each post builds its own client from the stored token instead of using the static one, so
	 * posting still works after a restart while the preferences hold a token.
	 */
	class updateTwitterStatus extends AsyncTask<String, String, Boolean> {
		boolean success = true;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected Boolean doInBackground(String... args) {

			String status = args[0];
			String imageUrl = args[1];

			URL url = null;
			InputStream is = null;

			try {
				ConfigurationBuilder builder = new ConfigurationBuilder();
				builder.setOAuthConsumerKey(consumerKey);
				builder.setOAuthConsumerSecret(consumerSecret);

				// These default to empty strings when no login has been stored.
				String access_token = mSharedPreferences.getString(PREF_KEY_OAUTH_TOKEN, "");
				String access_token_secret = mSharedPreferences.getString(PREF_KEY_OAUTH_SECRET, "");

				AccessToken accessToken = new AccessToken(access_token, access_token_secret);
				Twitter twitter = new TwitterFactory(builder.build()).getInstance(accessToken);

				StatusUpdate statusUpdate = new StatusUpdate(status);

				// The image is fetched before posting. A non-200 response posts the status without
				// media, while a malformed URL or a connection error throws, so nothing is posted.
				url = new URL(imageUrl);
				HttpURLConnection con = (HttpURLConnection) url.openConnection();
				int result = con.getResponseCode();

				if (result == HttpURLConnection.HTTP_OK) {

					is = new BufferedInputStream(con.getInputStream());
					// twitter4j reads the stream during updateStatus, so it is closed only after
					// the post.
					statusUpdate.setMedia("image.png", is);

				}

				twitter.updateStatus(statusUpdate);
				if (is != null) is.close();
				success = true;
			} catch (Exception e) {
				Log.d(TAG, "Failed to post:" + e.getMessage());
				success = false;
			}
			return success;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			if (updateStatusCallback != null) {
				if (result)
					updateStatusCallback.onSuccess();
				else
					updateStatusCallback.onFailed();
			}
		}
	}
}
