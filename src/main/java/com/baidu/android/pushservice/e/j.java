/*
 * Handles the response to the request made by i: on code 0 it passes the result d to i's e. It
 * reports the channel_id and user_id, plus a bind type, through c.c, then on success notifies e
 * again with that bind type.
 */
package com.baidu.android.pushservice.e;

import java.util.HashMap;

class j implements o{
	
	final i b;
	final d a;
	
	j(i owner, d result)
	{
		this.b = owner;
		this.a = result;
	}
	
	
	@Override
	public void a(int code, HashMap<String, String> response){
		// A null response returns before the callback runs.
		if (response == null) {
	        return;
	      }
	      String channelId = response.get("channel_id");
	      String userId = response.get("user_id");
	      String msg = null;
	      if (code == 0) {
	        b.i.a(b.apiKey, a);
	      }
	      else {
	        msg = response.get("error_msg");
	      }
	      // Bind type 0 requires both a.g() and the owner's flag b; any other case reports 1.
	      boolean isBindLight = (a.g()) && (b.b);
	      int bindType;
	      if (b.c != null) {
	        if (isBindLight) {
	          bindType = 0;
	        }
	        else {
	          bindType = 1;
	        }
	        b.c.c(code, e.resultText(b.i, code, 
	        		channelId, b.d, b.channelId, userId, msg, bindType));
	      }
	      // Called after the callback, so the caller is told before this second step.
	      if (code == 0)
	        b.i.a(isBindLight, b.apiKey, a);
		
	}

}
