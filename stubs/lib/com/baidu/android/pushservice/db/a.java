/*
 * Stand-in for the push-service client's database of bound channels and their users, kept in
 * memory for the life of the process (one instance).
 */
package com.baidu.android.pushservice.db;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

public class a {

	private static a a;
	private final HashMap<String, HashSet<String>> b = new HashMap<String, HashSet<String>>();

	public static synchronized a a()
	{
		if (a == null) {
			a = new a();
		}
		return a;
	}

	/** Stores a user of a channel. */
	public synchronized void add(String channelId, String userId)
	{
		HashSet<String> users = b.get(channelId);
		if (users == null) {
			users = new HashSet<String>();
			b.put(channelId, users);
		}
		users.add(userId);
	}

	/** The stored users of a channel. */
	public synchronized Set<String> users(String channelId)
	{
		HashSet<String> users = b.get(channelId);
		return users == null ? new HashSet<String>() : new HashSet<String>(users);
	}

	/** Removes a channel with its users. */
	public synchronized void a(String channelId)
	{
		b.remove(channelId);
	}

	/** Removes one user of a channel. */
	public synchronized void b(String channelId, String userId)
	{
		HashSet<String> users = b.get(channelId);
		if (users != null && users.remove(userId) && users.isEmpty()) {
			b.remove(channelId);
		}
	}
}
