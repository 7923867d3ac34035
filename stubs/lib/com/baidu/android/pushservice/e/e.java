/*
 * Stand-in for the push-service client's binding state. The push server is not rebuilt: the client
 * keeps locally which api keys, channels and users are bound, the apps' bind records, which api
 * keys are bound lightly and their push tokens, and answers a request at once without a network
 * call. It also writes the result text (JSON) that the reply handlers pass to the app.
 */
package com.baidu.android.pushservice.e;

import android.content.Context;

import java.util.HashMap;
import java.util.HashSet;

import org.json.JSONException;
import org.json.JSONObject;

public class e {

	final Context b;
	/** api key, channel id or user id -> bound now */
	final HashMap<String, Boolean> bound = new HashMap<String, Boolean>();
	/** api key -> the app's record of its last bind */
	final HashMap<String, d> apps = new HashMap<String, d>();
	/** api keys whose last bind was a light one */
	final HashSet<String> light = new HashSet<String>();
	/** api key -> push token */
	final HashMap<String, String> tokens = new HashMap<String, String>();

	e(Context context)
	{
		this.b = context;
	}

	/** Marks a channel (or api key) and a user bound or not; a null id is left as it is. */
	void a(String channelId, String userId, boolean isBound)
	{
		if (channelId != null) {
			bound.put(channelId, isBound);
		}
		if (userId != null) {
			bound.put(userId, isBound);
		}
	}

	/** Forgets a channel and its user. */
	void e(String channelId, String userId)
	{
		bound.remove(channelId);
		bound.remove(userId);
	}

	/** Keeps the app's record of a bind. */
	void a(String apiKey, d record)
	{
		apps.put(apiKey, record);
	}

	/** Marks an api key bound, lightly or not. */
	void a(boolean isLight, String apiKey, d record)
	{
		bound.put(apiKey, true);
		if (isLight) {
			light.add(apiKey);
		} else {
			light.remove(apiKey);
		}
	}

	/** The result text of a reply; null values are left out, bind type -1 means no bind. */
	static String resultText(e owner, int code, String channelId, String requestUserId,
			String requestChannelId, String userId, String msg, int bindType)
	{
		JSONObject result = new JSONObject();
		try {
			result.put("error", code);
			result.put("channel_id", channelId);
			result.put("user_id", userId);
			result.put("request_user_id", requestUserId);
			result.put("request_channel_id", requestChannelId);
			result.put("error_msg", msg);
			if (bindType != -1) {
				result.put("bind_type", bindType);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return result.toString();
	}

	/** Sends the app's bind to the push server; here it is answered at once. */
	static void sendBind(e owner, String apiKey, String channelId, String userId, o handler)
	{
		HashMap<String, String> reply = new HashMap<String, String>();
		reply.put("api_key", apiKey);
		reply.put("channel_id", channelId);
		reply.put("user_id", userId);
		handler.a(0, reply);
	}
}
