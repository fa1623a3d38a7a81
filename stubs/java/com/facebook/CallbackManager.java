// Stand-in for the Facebook SDK's CallbackManager: hands an activity result to the callback that
// was registered for its request code.
package com.facebook;

import android.app.Activity;
import android.content.Intent;

import java.util.HashMap;
import java.util.Map;
import java.util.function.BiConsumer;

public class CallbackManager
{
	public static class Factory
	{
		public static CallbackManager create() { return new CallbackManager(); }
	}

	private final Map<Integer, BiConsumer<Integer, Intent>> handlers = new HashMap<>();

	/** For requestCode: an "error" extra (the message) gives onError, RESULT_OK onOk(data, callback), else onCancel. */
	public <T> void registerCallback(int requestCode, FacebookCallback<T> callback, BiConsumer<Intent, FacebookCallback<T>> onOk)
	{
		handlers.put(requestCode, (resultCode, data) ->
		{
			String error = data.getStringExtra("error");
			if (error != null) callback.onError(new FacebookException(error));
			else if (resultCode == Activity.RESULT_OK) onOk.accept(data, callback);
			else callback.onCancel();
		});
	}

	public boolean onActivityResult(int requestCode, int resultCode, Intent data)
	{
		BiConsumer<Integer, Intent> handler = handlers.get(requestCode);
		if (handler == null) return false;
		handler.accept(resultCode, data != null ? data : new Intent());
		return true;
	}
}
