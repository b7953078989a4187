// Stand-in for the Facebook Android SDK 3.x (com.facebook.Request): answers "me" with the run's Facebook user
// (system properties facebook.user.id, facebook.user.name) and "/fql" with the run's friends (facebook.friends =
// "id:name,id:name", an item may add ":picture URL"), on the main looper; with no user given, an error.
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.facebook.model.GraphUser;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Request {

	public interface Callback {
		void onCompleted(Response response);
	}

	public interface GraphUserCallback {
		void onCompleted(GraphUser user, Response response);
	}

	private final String graphPath;
	private final Callback callback;

	public Request(Session session, String graphPath, Bundle parameters, HttpMethod httpMethod, Callback callback) {
		this.graphPath = graphPath;
		this.callback = callback;
	}

	public static Request newMeRequest(Session session, final GraphUserCallback callback) {
		return new Request(session, "me", null, HttpMethod.GET, new Callback() {
			@Override
			public void onCompleted(Response response) {
				callback.onCompleted((GraphUser) response.getGraphObject(), response);
			}
		});
	}

	public static void executeBatchAsync(Request... requests) {
		for (Request request : requests)
			request.executeAsync();
	}

	public void executeAsync() {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (callback != null)
					callback.onCompleted(answer());
			}
		});
	}

	private Response answer() {
		String id = System.getProperty("facebook.user.id");
		if (id == null)
			return new Response(null, new FacebookRequestError("no Facebook user signed in"));
		JSONObject json = new JSONObject();
		try {
			if (graphPath.equals("me")) {
				json.put("id", id).put("name", System.getProperty("facebook.user.name", ""));
			} else if (graphPath.equals("/fql")) {
				JSONArray data = new JSONArray();
				for (String friend : System.getProperty("facebook.friends", "").split(",")) {
					String[] f = friend.split(":", 3);
					if (f.length >= 2)
						data.put(new JSONObject().put("uid", f[0]).put("name", f[1]).put("pic_square", f.length > 2 ? f[2] : ""));
				}
				json.put("data", data);
			} else
				return new Response(null, new FacebookRequestError("unknown graph path " + graphPath));
		} catch (JSONException e) {
			throw new RuntimeException(e);
		}
		return new Response(new User(json), null);
	}

	/** Every answer is a plain JSON object; the me request reads it as a GraphUser. */
	private static class User implements GraphUser {
		private final JSONObject json;

		User(JSONObject json) {
			this.json = json;
		}

		@Override
		public JSONObject getInnerJSONObject() {
			return json;
		}

		@Override
		public String getId() {
			return json.optString("id");
		}

		@Override
		public String getName() {
			return json.optString("name");
		}
	}
}
