/*
 * Handles the response to an operation on a channel and user pair. isDelete chooses both the
 * success action and which callback method gets the resultText.
 */
package com.baidu.android.pushservice.e;

import java.util.HashMap;

class k implements o {

	final e owner;
	final boolean isDelete;
	final String b;
	final String c;
	final a d;

	k(e owner, boolean isDelete, String channelId,
			String userId, a callback) {
		this.owner = owner;
		this.isDelete = isDelete;
		this.b = channelId;
		this.c = userId;
		this.d = callback;
	}

	@Override
	public void a(int code,
			HashMap<String, String> response) {

		String msg = null;
		if (code == 0) {
			// A delete calls owner.e and db.a().b with both ids; otherwise only owner.a receives
			// the user id.
			if (isDelete) {
				owner.e(b, this.c);
				com.baidu.android.pushservice.db.a.a().b(b, c);
			} else {
				owner.a(null, c, false);
			}
		} else if (response != null) {
			msg = response.get("error_msg");
		}
		// Runs on both success and failure; msg stays null on failure when the response is null.
		if (d != null) {
			String result = e.resultText(owner, code, null, 
					c, b, null, msg, -1);
			if (isDelete) {
				d.d(code, result);
			} else {
				d.b(code, result);
			}
		}
	}

}
