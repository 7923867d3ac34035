package com.baidu.android.pushservice.e;

import java.util.HashMap;

class k implements o {

	final e e_3;
	final boolean a_4;
	final String b;
	final String c;
	final a d;

	k(e owner, boolean isDelete, String channelId,
			String userId, a callback) {
		this.e_3 = owner;
		this.a_4 = isDelete;
		this.b = channelId;
		this.c = userId;
		this.d = callback;
	}

	@Override
	public void a(int code,
			HashMap<String, String> response) {

		String msg = null;
		if (code == 0) {
			// Delete mode removes the channel/user pair from memory and the database. Otherwise
			// only the user is updated.
			if (a_4) {
				e_3.e(b, this.c);
				com.baidu.android.pushservice.db.a.a().b(b, c);
			} else {
				e_3.a(null, c, false);
			}
		} else if (response != null) {
			msg = response.get("error_msg");
		}
		if (d != null) {
			String result = e.resultText(e_3, code, null, 
					c, b, null, msg, -1);
			// The callback method depends on the mode: d for delete, b for other changes.
			if (a_4) {
				d.d(code, result);
			} else {
				d.b(code, result);
			}
		}
	}

}
