/*
 * Stand-in for the push-service client's record of an app in a bind: whether the app may be
 * bound lightly.
 */
package com.baidu.android.pushservice.e;

class d {

	private final boolean a;

	d(boolean light)
	{
		this.a = light;
	}

	boolean g()
	{
		return a;
	}
}
