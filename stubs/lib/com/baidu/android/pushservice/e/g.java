/*
 * Stand-in for the push-service client's handler of the request that follows a light bind: on
 * success the client keeps the push token of the api key.
 */
package com.baidu.android.pushservice.e;

import java.util.HashMap;

class g implements o {

	final f a;
	final String b;

	g(f owner, String token)
	{
		this.a = owner;
		this.b = token;
	}

	@Override
	public void a(int code, HashMap<String, String> response)
	{
		if (code == 0) {
			a.owner.tokens.put(a.b, b);
		}
	}
}
