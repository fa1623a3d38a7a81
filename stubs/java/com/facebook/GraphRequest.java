// Stand-in for the Facebook SDK's GraphRequest: a request to an in-memory Graph, answered on the main
// thread. The Graph holds objects (users, posts, app requests) by id and edges "<owner id>/<edge>".
package com.facebook;

import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GraphRequest
{
	public interface Callback
	{
		void onCompleted(GraphResponse response);
	}

	public interface GraphJSONObjectCallback
	{
		void onCompleted(JSONObject object, GraphResponse response);
	}

	private static final Map<String, JSONObject> objects = new HashMap<>();
	private static final Map<String, List<String>> edges = new HashMap<>();
	private static int lastId;

	private final AccessToken token;
	private final String method;
	private final String path;
	private final JSONObject body;
	private final Callback callback;
	private Bundle parameters = new Bundle();

	private GraphRequest(AccessToken token, String method, String path, JSONObject body, Callback callback)
	{
		this.token = token;
		this.method = method;
		this.path = path;
		this.body = body;
		this.callback = callback;
	}

	public static GraphRequest newMeRequest(AccessToken token, GraphJSONObjectCallback callback) { return new GraphRequest(token, "GET", "me", null, response -> callback.onCompleted(response.getJSONObject(), response)); }

	public static GraphRequest newGraphPathRequest(AccessToken token, String graphPath, Callback callback) { return new GraphRequest(token, "GET", graphPath, null, callback); }

	public static GraphRequest newPostRequest(AccessToken token, String graphPath, JSONObject graphObject, Callback callback) { return new GraphRequest(token, "POST", graphPath, graphObject, callback); }

	public static GraphRequest newDeleteObjectRequest(AccessToken token, String id, Callback callback) { return new GraphRequest(token, "DELETE", id, null, callback); }

	public void setParameters(Bundle parameters) { this.parameters = parameters; }

	/**
	 * Answers from the in-memory Graph on the main looper, with no network call, and returns
	 * nothing, unlike the SDK, whose executeAsync sends an HTTP request and returns a
	 * GraphRequestAsyncTask.
	 */
	public void executeAsync()
	{
		new Handler(Looper.getMainLooper()).post(() ->
		{
			GraphResponse response;
			try { response = new GraphResponse(answer(), null); }
			catch (RuntimeException | JSONException e) { response = new GraphResponse(null, new FacebookRequestError(e.getMessage())); }
			callback.onCompleted(response);
		});
	}

	/** For tests: makes friendId a friend of userId, under "friends" if the friend plays the game, else "invitable_friends". */
	public static void addFriend(String userId, String friendId, String friendName, boolean playsGame)
	{
		putUser(friendId, friendName);
		edges.computeIfAbsent(userId + "/" + (playsGame ? "friends" : "invitable_friends"), k -> new ArrayList<>()).add(friendId);
	}

	static void putUser(String id, String name)
	{
		JSONObject user = new JSONObject();
		try { user.put("id", id).putOpt("name", name); }
		catch (JSONException e) { throw new FacebookException(e.getMessage()); }
		objects.put(id, user);
	}

	private JSONObject answer() throws JSONException
	{
		if (token == null) throw new FacebookException("An active access token must be used");
		if (token.isExpired()) throw new FacebookException("The access token has expired");
		String[] split = path.split("\\?", 2);
		Map<String, String> params = new HashMap<>();
		if (split.length > 1)
			for (String pair : split[1].split("&"))
			{
				String[] kv = pair.split("=", 2);
				params.put(Uri.decode(kv[0]), kv.length > 1 ? Uri.decode(kv[1]) : "");
			}
		for (String key : parameters.keySet()) params.put(key, String.valueOf(parameters.get(key)));
		String[] parts = split[0].split("/");
		String owner = parts[0].equals("me") ? token.getUserId() : parts[0];
		String edge = parts[parts.length - 1];

		if (method.equals("DELETE"))
		{
			// Only posts and app requests (objects with a sender) can be deleted.
			JSONObject object = objects.get(owner);
			if (object == null || !object.has("from")) throw new FacebookException("Unknown object " + owner);
			objects.remove(owner);
			for (List<String> ids : edges.values()) ids.remove(owner);
			return new JSONObject().put("success", true);
		}
		if (method.equals("POST"))
		{
			// "<owner>/<edge>" lists the new object under owner; a bare "<edge>" under each id in its "to" list.
			if (edge.equals("feed") && !token.getPermissions().contains("publish_actions"))
				throw new FacebookException("The publish_actions permission is required");
			JSONObject object = new JSONObject(body == null ? "{}" : body.toString());
			List<String> owners = new ArrayList<>();
			if (parts.length > 1) owners.add(owner);
			else for (String to : object.optString("to").split(",")) if (!to.trim().isEmpty()) owners.add(to.trim());
			if (owners.isEmpty()) throw new FacebookException("No recipients");
			String id = token.getUserId() + "_" + ++lastId;
			object.put("id", id).put("from", objects.get(token.getUserId()));
			objects.put(id, object);
			for (String o : owners) edges.computeIfAbsent(o + "/" + edge, k -> new ArrayList<>()).add(id);
			return new JSONObject().put("id", id);
		}

		String fields = params.get("fields");
		if (parts.length == 1)
		{
			JSONObject object = objects.get(owner);
			if (object == null) throw new FacebookException("Unknown object " + owner);
			return filter(object, fields);
		}
		// A list: {"data":[...],"paging":{"cursors":{"before":id,"after":id}}}, paged by "limit" (25)
		// and "after" (or "after_id"), the id of the last item already seen.
		List<String> ids = edges.getOrDefault(owner + "/" + edge, Collections.emptyList());
		String after = params.containsKey("after") ? params.get("after") : params.get("after_id");
		int limit = params.containsKey("limit") ? Integer.parseInt(params.get("limit")) : 25;
		int start = after == null ? 0 : ids.indexOf(after) + 1;
		int end = Math.min(ids.size(), start + limit);
		JSONArray data = new JSONArray();
		for (String id : ids.subList(start, end)) data.put(filter(objects.get(id), fields));
		JSONObject list = new JSONObject().put("data", data);
		if (end > start)
			list.put("paging", new JSONObject().put("cursors", new JSONObject().put("before", ids.get(start)).put("after", ids.get(end - 1))));
		return list;
	}

	/** A copy of object with only the asked fields (all of them when none are asked). */
	private static JSONObject filter(JSONObject object, String fields) throws JSONException
	{
		if (fields == null) return new JSONObject(object.toString());
		JSONObject out = new JSONObject();
		for (String field : fields.split(","))
		{
			String name = field.split("[.{(]")[0].trim();
			if (object.has(name)) out.put(name, object.get(name));
		}
		return out;
	}
}
