/*
 * Stand-in for the app's push callback: each method gets the result code and the result text
 * (JSON) of one kind of request.
 */
package com.baidu.android.pushservice.e;

public interface a {

	/** A light bind. */
	void a(int code, String result);

	/** An unbind, or a change of a user. */
	void b(int code, String result);

	/** A bind. */
	void c(int code, String result);

	/** A delete of a channel's user. */
	void d(int code, String result);
}
