/*
 * Stand-in for the push-service client's utilities: the push token of an app's channel and user
 * (none when an id is missing).
 */
package com.baidu.android.pushservice.util;

import android.content.Context;
import android.text.TextUtils;
import android.util.Base64;

import java.nio.charset.StandardCharsets;

public class f {

	public static String d(Context context, String channelId, String userId)
	{
		if (TextUtils.isEmpty(channelId) || TextUtils.isEmpty(userId)) {
			return null;
		}
		String text = context.getPackageName() + "/" + channelId + "/" + userId;
		return Base64.encodeToString(text.getBytes(StandardCharsets.UTF_8),
				Base64.NO_WRAP | Base64.NO_PADDING | Base64.URL_SAFE);
	}
}
