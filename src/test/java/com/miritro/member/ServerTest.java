package com.miritro.member;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.loopj.android.http.AsyncHttpClient;
import com.miritro.member.model.MyPreference;
import com.miritro.member.server.MemberServer;
import com.miritro.member.util.MiritroHttp;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;

/**
 * Base of the tests that talk to the server stand-in: a fresh server and preference holder per test,
 * the demo member logged in, requests still running cancelled at the end, and a wait on the main looper for loopj's callbacks.
 */
public abstract class ServerTest {

	public static final String PHONE = "13800138000";

	protected MemberServer server;

	@Before
	public void startServer() throws Exception {
		// Clears the static MyPreference singleton through reflection. Each test then gets a
		// holder bound to its own Robolectric application rather than to an earlier one.
		Field holder = MyPreference.class.getDeclaredField("myPreference");
		holder.setAccessible(true);
		holder.set(null, null);
		server = MemberServer.start();
		// Stores the demo phone before each test, so every screen acts as that member.
		login(PHONE);
	}

	@After
	public void stopServer() throws Exception {
		// Cancels through MiritroHttp's static client. Without this, callbacks still in flight
		// could land in the next test.
		Field client = MiritroHttp.class.getDeclaredField("client");
		client.setAccessible(true);
		((AsyncHttpClient) client.get(null)).cancelAllRequests(true);
		server.stop();
	}

	protected static void login(String phone) {
		MyPreference.getMyPreference(RuntimeEnvironment.getApplication()).getPreference().edit()
				.putString("com.truste.member.TELEPHONE", phone).commit();
	}

	/** Points the app at a server that answers every call with errNO 0 and data[0]; the caller stops it. */
	protected static HttpServer answer(String[] data) throws IOException {
		// Port 0 takes any free port; the real port is read back for the system property.
		HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		http.createContext("/", ex -> {
			// data[0] is read on every request, so a caller can change the answer between calls
			// through the array.
			byte[] b = ("{\"errNO\":0,\"errMsg\":\"\",\"data\":" + data[0] + "}").getBytes(StandardCharsets.UTF_8);
			ex.sendResponseHeaders(200, b.length);
			ex.getResponseBody().write(b);
			ex.close();
		});
		http.start();
		// The app then sends its calls here; the property is not reset by this method.
		System.setProperty("miritro.server", "http://127.0.0.1:" + http.getAddress().getPort());
		return http;
	}

	/** Restarts the server on the seed with from replaced by to. */
	protected void reseed(String from, String to) throws Exception {
		server.stop();
		// String.replace swaps every occurrence of from in the seed, not just the first.
		server = MemberServer.start(new String(MemberServer.class.getResourceAsStream("/seed.json").readAllBytes(),
				StandardCharsets.UTF_8).replace(from, to));
	}

	/** Runs the main looper until condition holds, for at most ten seconds. */
	public static void waitFor(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 10000;
		// The condition is checked before the first idle, so one that already holds returns at
		// once. The 10 ms sleep gives loopj's worker threads time to post their results.
		while (!condition.call()) {
			assertTrue("timed out waiting", System.currentTimeMillis() < end);
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
	}
}
