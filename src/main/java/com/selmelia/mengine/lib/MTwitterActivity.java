/*
 * Shows the URL from the EXTRA_URL intent extra in a full-screen WebView and watches each
 * navigation for a callback URL. When a URL contains the callback string, the verifier query
 * parameter is returned to the caller as a result extra with RESULT_OK, and the activity finishes.
 * The callback string and the parameter name come from string resources looked up by name at run
 * time. With no URL the activity finishes at once without setting a result.
 */
package com.selmelia.mengine.lib;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;

public class MTwitterActivity extends Activity {

	/**
	 * Intent extra key under which the caller passes the page to load.
	 */
	public static String EXTRA_URL = "extra_url";
	
	private WebView _webView;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		ViewGroup.LayoutParams LP = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		
		LinearLayout ll = new LinearLayout(this);
		ll.setLayoutParams(LP);
		
		setTitle("Login");
		
		String url = getIntent().getStringExtra(EXTRA_URL);
		if(url == null){
			Log.e("Twitter", "URL cannot be null");
			finish();
			return;
		}
		
		_webView = new WebView(this);
		_webView.setLayoutParams(LP);
		_webView.setWebViewClient(new MyWebViewClient());
		_webView.loadUrl(url);
		
		ll.addView(_webView);
		setContentView(ll);
	}
	
	class MyWebViewClient extends WebViewClient {

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			String twitter_callback = "";
			// getIdentifier returns 0 when no such string resource exists, and then the default
			// set above is kept.
			int twitter_callback_id = getResources().getIdentifier("twitter_callback", "string", getPackageName());
			if(twitter_callback_id != 0) 
                twitter_callback = getResources().getString(twitter_callback_id);
			
			String twitter_oauth_verifier = "";
			int twitter_oauth_verifier_id = getResources().getIdentifier("twitter_oauth_verifier", "string", getPackageName());
			if(twitter_oauth_verifier_id != 0) 
                twitter_oauth_verifier = getResources().getString(twitter_oauth_verifier_id);
			
			boolean result = false;
			// Returning true keeps the WebView from loading the callback URL; any other URL
			// returns false and loads normally.
			if(url.contains(twitter_callback)){
				Uri uri = Uri.parse(url);
				// The same resource string is both the query parameter name and the result extra
				// key, so the caller reads the result under that name; an absent parameter yields
				// a null extra.
				String oauthVerifier = uri.getQueryParameter(twitter_oauth_verifier);
				
				Intent resultIntent = new Intent();
				resultIntent.putExtra(twitter_oauth_verifier, oauthVerifier);
				setResult(RESULT_OK, resultIntent);
				
				finish();
				result = true;
			}
			
			return result;
		}
	}
}
