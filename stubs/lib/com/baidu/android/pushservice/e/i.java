/*
 * Stand-in for the push-service client's bind request: the client it belongs to, the api key,
 * whether a light bind was asked for, the app's callback, and the user and channel ids the
 * request names (they are passed on in the result text).
 */
package com.baidu.android.pushservice.e;

class i {

	final e i;
	final String apiKey;
	final boolean b;
	final a c;
	final String d;
	final String channelId;

	i(e owner, String apiKey, boolean light, a callback, String userId, String channelId)
	{
		this.i = owner;
		this.apiKey = apiKey;
		this.b = light;
		this.c = callback;
		this.d = userId;
		this.channelId = channelId;
	}
}
