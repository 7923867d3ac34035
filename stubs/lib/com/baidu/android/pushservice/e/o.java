/*
 * Stand-in for the push-service client's reply handler: gets the result code of a request to the
 * push server (0 on success) and the fields of its reply.
 */
package com.baidu.android.pushservice.e;

import java.util.HashMap;

interface o {

	void a(int code, HashMap<String, String> response);
}
