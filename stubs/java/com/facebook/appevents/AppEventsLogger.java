// Stand-in for the Facebook SDK's AppEventsLogger: logs each app event to android.util.Log, tag
// "AppEventsLogger", as "<event> value=<value or null> params={<key>=<value>, ...}" (keys sorted).
package com.facebook.appevents;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Currency;
import java.util.List;
import java.util.TreeSet;

public class AppEventsLogger
{
	public static AppEventsLogger newLogger(Context context) { return new AppEventsLogger(); }

	public void logEvent(String eventName) { log(eventName, null, null); }

	public void logEvent(String eventName, Bundle parameters) { log(eventName, null, parameters); }

	public void logEvent(String eventName, double valueToSum, Bundle parameters) { log(eventName, valueToSum, parameters); }

	/** Logged as event "fb_mobile_purchase" with the amount as value and parameter "fb_currency". */
	public void logPurchase(BigDecimal purchaseAmount, Currency currency)
	{
		Bundle parameters = new Bundle();
		parameters.putString("fb_currency", currency.getCurrencyCode());
		log("fb_mobile_purchase", purchaseAmount.doubleValue(), parameters);
	}

	private static void log(String eventName, Double value, Bundle parameters)
	{
		List<String> pairs = new ArrayList<>();
		if (parameters != null)
			for (String key : new TreeSet<>(parameters.keySet())) pairs.add(key + "=" + parameters.get(key));
		Log.i("AppEventsLogger", eventName + " value=" + value + " params={" + String.join(", ", pairs) + "}");
	}
}
