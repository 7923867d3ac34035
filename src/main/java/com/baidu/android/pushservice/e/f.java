/*
 * Handles an o response carrying channel_id and user_id. When a callback is set, it builds a JSON
 * result. The success form has type bind_light, the push token and api_key; the error form has
 * error_msg. It sends that JSON to callback a. On code 0 it then calls owner.a unless scene is 5,
 * and always calls e.sendBind with a g wrapping this handler and the token.
 */
package com.baidu.android.pushservice.e;

import android.text.TextUtils;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

class f implements o
{
	final e owner;
	final a a;
	final String b;
	final int c;
	final String d;
	final boolean flag;

	f(e owner, a callback, String 
			apiKey, int scene, String tag, boolean flag)
	{

		this.owner = owner;
		this.a = callback;
		this.b = apiKey;
		this.c = scene;
		this.d = tag;
		this.flag = flag;

	}

	@Override
	public void a(int code, HashMap<String, String> response)
	{
		// A null response returns at once, so neither the callback nor the follow-up steps run.
		if (response == null)
          return;
        String channelId = response.get("channel_id");
        String userId = response.get("user_id");
        String token = null;
        if (a != null) {
          // The token is only computed when a callback exists; otherwise g receives null.
          token = com.baidu.android.pushservice.util.f.d(owner.b, channelId, userId);
          JSONObject result = new JSONObject();
          String resultJson;
          // Code 0 with an empty token falls to the error branch, so the callback sees error 0
          // without a pushToken.
          if ((code == 0) && (!TextUtils.isEmpty(token))) {
            try {
              result.put("type", "bind_light");
              result.put("error", code);
              result.put("pushToken", token);
              result.put("api_key", b);
            } catch (JSONException e) {
              e.printStackTrace();
            }
            resultJson = result.toString();
            a.a(code, resultJson);
          } else {
            try {
              result.put("error", code);
              result.put("api_key", b);
              result.put("error_msg", response.get("error_msg"));
            } catch (JSONException e) {
              e.printStackTrace();
            }
            resultJson = result.toString();
            a.a(code, resultJson);
          }
        }
        // Runs even when callback a is null.
        if (code == 0) {
          if (c != 5) {
            owner.a(b, null, true);
          }
          e.sendBind(owner, b, null, null, new g(this, token));
        }
	}
}
