/*
 * Handles the response to a channel operation: on code 0 it calls owner.a(channelId, null, false)
 * and, when isDelete is set, db.a().a(channelId). Otherwise it reads error_msg, then reports
 * resultText through c.b.
 */
package com.baidu.android.pushservice.e;

import java.util.HashMap;

class h implements o{
	
	final e d;
	final String channelId;
	final boolean b;
	final a c;

	h(e owner, String channelId, boolean isDelete,  a callback)
	{	
		this.d = owner;
		this.channelId = channelId;
		this.b = isDelete;
		this.c = callback;
	}
	

	@Override
	public void a(int code, HashMap<String, String> response) {

		String msg = null;
        if (code == 0) {
          d.a(channelId, null, false);
          if (b) {
        	  com.baidu.android.pushservice.db.a.a().a(channelId);
          }
        } else if (response != null) {
          msg = response.get("error_msg");
        }
        if (c != null)
        {
          String result = e.resultText(d, code, null, 
        		  null, channelId, null, msg, -1);
          c.b(code, result);
        }
		
	}

}
