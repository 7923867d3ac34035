/*
 * Drives the reply handlers of bind, unbind, delete and light-bind requests directly with made-up
 * server replies, bypassing the network. Each test records which callback method fired, its code
 * and its JSON result, then checks the client's bound map, app records, light set, tokens and the
 * channel store. The store is a process-wide singleton kept across tests, so each test uses its
 * own channel ids. The client is created fresh before every test.
 */
package com.baidu.android.pushservice.e;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Collections;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BindReplyTest {

	/**
	 * Shared by every test in the process, since a() hands back one instance; that is why channel
	 * ids differ between tests.
	 */
	private final com.baidu.android.pushservice.db.a store = com.baidu.android.pushservice.db.a.a();
	private e client;
	private String called;
	private int code;
	private JSONObject result;

	private final a callback = new a() {
		public void a(int c, String r) { got("a", c, r); }
		public void b(int c, String r) { got("b", c, r); }
		public void c(int c, String r) { got("c", c, r); }
		public void d(int c, String r) { got("d", c, r); }
	};

	/**
	 * Records the last callback; a result that is not valid JSON fails the test with the raw text
	 * as its message.
	 */
	private void got(String method, int c, String r) {
		called = method;
		code = c;
		try {
			result = new JSONObject(r);
		} catch (JSONException ex) {
			throw new AssertionError(r, ex);
		}
	}

	/**
	 * Takes keys and values in alternating order, so an odd argument count overruns the array;
	 * with no arguments the reply is empty.
	 */
	private static HashMap<String, String> reply(String... keysAndValues) {
		HashMap<String, String> reply = new HashMap<String, String>();
		for (int n = 0; n < keysAndValues.length; n += 2) {
			reply.put(keysAndValues[n], keysAndValues[n + 1]);
		}
		return reply;
	}

	@Before
	public void setUp() {
		client = new e(RuntimeEnvironment.getApplication());
	}

	@Test
	public void bindReplyKeepsTheBindAndReportsItsBindType() throws Exception {
		d app = new d(true);
		new j(new i(client, "key-b", false, callback, "u0", "c0"), app)
				.a(0, reply("channel_id", "c1", "user_id", "u1"));
		// A plain bind reports through c with bind type 1, keeps the app record under its api key
		// and leaves the key out of the light set.
		assertEquals("c", called);
		assertEquals(0, code);
		assertEquals(1, result.getInt("bind_type"));
		assertEquals("c1", result.getString("channel_id"));
		assertEquals("u1", result.getString("user_id"));
		assertSame(app, client.apps.get("key-b"));
		assertEquals(true, client.bound.get("key-b"));
		assertFalse(client.light.contains("key-b"));

		// The same api key asked again as a light bind reports bind type 0 and moves the key into
		// the light set.
		new j(new i(client, "key-b", true, callback, null, null), app)
				.a(0, reply("channel_id", "c1", "user_id", "u1"));
		assertEquals(0, result.getInt("bind_type"));
		assertTrue(client.light.contains("key-b"));
	}

	@Test
	public void unbindAndDeleteRepliesRemoveTheChannelOrUser() throws Exception {
		store.add("ch-u", "u1");
		// Marks both the channel and its user bound, so the handlers have state to clear.
		client.a("ch-u", "u1", true);
		// Without deleting, the unbind only marks the channel unbound and keeps its user in the
		// store; the second unbind, with deleting, empties the store.
		new h(client, "ch-u", false, callback).a(0, reply());
		assertEquals("b", called);
		assertEquals("ch-u", result.getString("request_channel_id"));
		assertFalse(result.has("bind_type"));
		assertEquals(false, client.bound.get("ch-u"));
		assertEquals(Collections.singleton("u1"), store.users("ch-u"));
		new h(client, "ch-u", true, callback).a(0, reply());
		assertTrue(store.users("ch-u").isEmpty());

		store.add("ch-d", "u1");
		store.add("ch-d", "u2");
		client.a("ch-d", "u1", true);
		// A delete drops the bound entries of both ids entirely and removes only that user, so u2
		// stays stored.
		new k(client, true, "ch-d", "u1", callback).a(0, reply());
		assertEquals("d", called);
		assertEquals("u1", result.getString("request_user_id"));
		assertFalse(client.bound.containsKey("ch-d"));
		assertFalse(client.bound.containsKey("u1"));
		assertEquals(Collections.singleton("u2"), store.users("ch-d"));

		// With false the handler reports through b instead, marks the user unbound and leaves the
		// store as it is.
		new k(client, false, "ch-d", "u2", callback).a(0, reply());
		assertEquals("b", called);
		assertEquals(false, client.bound.get("u2"));
		assertEquals(Collections.singleton("u2"), store.users("ch-d"));
	}

	@Test
	public void errorRepliesReportTheServerMessageAndChangeNothing() throws Exception {
		store.add("ch-e", "u1");
		client.a("ch-e", "u1", true);
		HashMap<String, String> error = reply("error_msg", "no such channel");
		// Every request below fails with a server error; each must pass the code and message
		// through to its own callback method.
		new j(new i(client, "key-e", false, callback, null, null), new d(false)).a(30608, error);
		assertEquals("c" + 30608 + "no such channel", called + code + result.getString("error_msg"));
		new h(client, "ch-e", true, callback).a(30608, error);
		assertEquals("b" + 30608 + "no such channel", called + code + result.getString("error_msg"));
		new k(client, true, "ch-e", "u1", callback).a(30608, error);
		assertEquals("d" + 30608 + "no such channel", called + code + result.getString("error_msg"));
		new k(client, false, "ch-e", "u1", callback).a(10001, null); // failed before any reply was read
		// No reply at all leaves error_msg out, so optString gives "" and only the callback letter
		// and the code remain.
		assertEquals("b" + 10001, called + code + result.optString("error_msg"));
		new f(client, callback, "key-e", 0, null, false).a(30608, error);
		assertEquals("a" + 30608 + "no such channel", called + code + result.getString("error_msg"));
		assertFalse(result.has("pushToken"));

		// After all failures the prior state is untouched: both ids stay bound, key-e never
		// appears, and no app record or token was kept.
		assertEquals(true, client.bound.get("ch-e"));
		assertEquals(true, client.bound.get("u1"));
		assertFalse(client.bound.containsKey("key-e"));
		assertTrue(client.apps.isEmpty() && client.tokens.isEmpty());
		assertEquals(Collections.singleton("u1"), store.users("ch-e"));
	}

	@Test
	public void lightBindReplyReportsAPushToken() throws Exception {
		new f(client, callback, "key-l", 0, null, false).a(0, reply("channel_id", "c9", "user_id", "u9"));
		assertEquals("a", called);
		assertEquals("bind_light", result.getString("type"));
		assertEquals("key-l", result.getString("api_key"));
		// The token in the result must match the one the client kept for the api key.
		String token = result.getString("pushToken");
		assertFalse(token.isEmpty());
		assertEquals(token, client.tokens.get("key-l"));
		assertEquals(true, client.bound.get("key-l"));

		// scene 5 skips marking the api key bound
		new f(client, callback, "key-5", 5, null, false).a(0, reply("channel_id", "c9", "user_id", "u9"));
		assertEquals("bind_light", result.getString("type"));
		// Bind type still reads bind_light, but the api key never enters the bound map.
		assertFalse(client.bound.containsKey("key-5"));
	}
}
