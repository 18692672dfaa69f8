package com.renbetro.bnaboutique;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.norteren.ab.AdvancedWebView;
import com.norteren.ab.EventMonitor;
import com.norteren.ab.JSNetwork;
import com.norteren.ab.JSReflect;
import com.norteren.view.ViewHelper;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** Reflection, upload, event wiring, view parameters, crash reports and log forwarding. */
public class RuntimeTest extends AppTestBase {
	JSReflect reflect;

	String id(String result) throws Exception {
		return new JSONObject(result).getString("id");
	}

	/** Runs the main looper until the page has received the event, for events sent from other threads. */
	JSONObject awaitEvent(String event) throws Exception {
		for (int i = 0; i < 500 && !String.valueOf(page()).contains(JSONObject.quote(event)); ++i) {
			Thread.sleep(20);
		}
		return detail(event);
	}

	List<Intent> broadcasts() {
		shadowOf(Looper.getMainLooper()).idle();
		return shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
	}

	/** The threads that are running JSReflect's expirer. */
	static long expirers() {
		return Thread.getAllStackTraces().values().stream().filter(stack -> List.of(stack).stream()
				.anyMatch(frame -> frame.getClassName().startsWith(JSReflect.class.getName()))).count();
	}

	@Test
	public void reflection() throws Exception {
		long running = expirers();
		open();
		reflect = (JSReflect) bridge(web, "JSReflect");
		Thread.sleep(200);
		assertEquals("the expirer ends while it holds only kept objects", running, expirers());
		String sb = id(reflect.newInstance("java.lang.StringBuilder", "[{\"value\":\"hat\"}]"));
		reflect.invoke(sb, "append", "[{\"value\":\"s\"}]");
		assertEquals("{\"value\":\"hats\"}", reflect.invoke(sb, "toString", "[]"));

		String point = id(reflect.newInstance("android.graphics.Point", "[{\"value\":1},{\"value\":2}]"));
		reflect.setField(point, "y", "{\"value\":5}");
		assertEquals("{\"value\":5}", reflect.getField(point, "y"));
		assertTrue(reflect.getFieldNames(point).contains("\"x\""));
		assertEquals("{\"value\":2147483647}", reflect.getField("java.lang.Integer", "MAX_VALUE"));
		assertEquals("{\"value\":42}", reflect.invoke("java.lang.Integer", "parseInt", "[{\"value\":\"42\"}]"));
		assertTrue(reflect.getMethodNames("java.lang.Integer").contains("\"parseInt\""));

		assertEquals("{\"value\":1.5}", reflect.invoke("java.lang.Float", "valueOf", "[{\"value\":\"1.5\"}]"));
		// no overload of round takes a string, whichever order reflection lists them in
		assertEquals("{\"error\":\"java.lang.NoSuchMethodException: round\"}",
				reflect.invoke("java.lang.Math", "round", "[{\"value\":\"2.5\"}]"));
		assertEquals("{\"error\":\"java.lang.NoSuchMethodException: nothing\"}", reflect.invoke(sb, "nothing", "[]"));
		assertTrue(reflect.newInstance("no.such.Class", "[]").startsWith("{\"error\":\"Class not found"));
		String file = id(reflect.newInstance("java.io.File", "[{\"value\":null},{\"value\":\"hat.txt\"}]"));
		assertEquals("{\"value\":\"hat.txt\"}", reflect.invoke(file, "getPath", "[]"));

		reflect.keep(point, true);
		reflect.forgetAll();
		assertEquals("{\"value\":1}", reflect.getField(point, "x"));
		reflect.forget(sb);
		assertThrows(Error.class, () -> reflect.invoke(sb, "toString", "[]"));
	}

	@Test
	public void upload() throws Exception {
		open();
		File keys = File.createTempFile("keys", ".p12");
		keys.delete();
		Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
				"-alias", "test", "-keyalg", "RSA", "-dname", "CN=127.0.0.1", "-ext", "SAN=ip:127.0.0.1",
				"-storetype", "PKCS12", "-keystore", keys.getPath(), "-storepass", "secret").inheritIO().start();
		assertEquals(0, keytool.waitFor());
		KeyStore store = KeyStore.getInstance("PKCS12");
		store.load(new FileInputStream(keys), "secret".toCharArray());
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(store, "secret".toCharArray());
		TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		tmf.init(store);
		SSLContext tls = SSLContext.getInstance("TLS");
		tls.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
		HttpsURLConnection.setDefaultSSLSocketFactory(tls.getSocketFactory());

		HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(tls));
		server.createContext("/up", exchange -> {
			String got = exchange.getRequestMethod() + " " + exchange.getRequestHeaders().getFirst("X-Shop") + " "
					+ new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			byte[] answer = got.toUpperCase().getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, answer.length);
			exchange.getResponseBody().write(answer);
			exchange.close();
		});
		server.createContext("/quiet", exchange -> {
			exchange.getRequestBody().readAllBytes();
			exchange.sendResponseHeaders(200, -1);
			exchange.close();
		});
		server.start();
		try {
			File file = File.createTempFile("order", ".txt");
			String order = "two hats ".repeat(3000);
			Files.write(file.toPath(), order.getBytes(StandardCharsets.UTF_8));
			JSNetwork network = (JSNetwork) bridge(web, "JSNetwork");
			String url = "https://127.0.0.1:" + server.getAddress().getPort() + "/up";
			network.uploadFile(file.getPath(), url, "{\"method\":\"PUT\",\"headers\":{\"X-Shop\":\"boutique\"}}");
			assertTrue("the whole answer", ("PUT BOUTIQUE " + order.toUpperCase()).equals(awaitEvent("uploadFile.done").getString("response")));

			network.uploadFile(file.getPath() + ".missing", url, "{}");
			assertTrue(awaitEvent("uploadFile.error").getString("error").contains(".missing"));
			network.uploadFile(file.getPath(), url.replace("/up", "/quiet"), "{}");
			assertEquals("", awaitEvent("uploadFile.done").getString("response"));
		} finally {
			server.stop(0);
		}
	}

	static final String CLICK_TO_PAGE = "{\"selector\":{\"id\":\"web\"},\"event\":\"click\",\"action\":{\"type\":\"fireEvent\",\"event\":\"webClicked\"}}";

	@Test
	public void eventWiring() throws Exception {
		open("params", "{\"layout\":\"main\",\"eventHandlers\":[" + CLICK_TO_PAGE + "]}");
		web.performClick();
		JSONObject clicked = detail("webClicked");
		assertEquals("web", clicked.getString("viewId"));
		assertEquals(AdvancedWebView.class.getName(), clicked.getString("viewClass"));

		ViewGroup main = activity.findViewById(R.id.main);
		WebView other = new AdvancedWebView(activity);
		main.addView(other);
		EditText text = new EditText(activity);
		CheckBox check = new CheckBox(activity);
		check.setTag("size");
		main.addView(text);
		main.addView(check);
		new EventMonitor(main, new JSONObject("{\"instructions\":["
				+ "{\"selector\":{\"instanceOf\":\"android.widget.EditText\"},\"event\":\"textChanged\",\"action\":{\"type\":\"fireEvent\",\"event\":\"typed\",\"webView\":\"web\"}},"
				+ "{\"selector\":{\"tag\":\"size\"},\"event\":\"checkedChange\",\"action\":{\"type\":\"fireEvent\"}},"
				+ "{\"selector\":{\"tag\":\"size\"},\"event\":\"longClick\",\"consume\":true,\"action\":{\"type\":\"fireEvent\",\"event\":\"held\"}}]}"));
		other.evaluateJavascript("", null);
		text.setText("hat");
		assertEquals("hat", detail("typed").getString("text"));
		assertEquals("", shadowOf(other).getLastEvaluatedJavascript());
		check.setChecked(true);
		assertTrue(detail("ViewEvent").getBoolean("isChecked"));
		assertTrue(shadowOf(other).getLastEvaluatedJavascript().contains("\"ViewEvent\""));
		assertTrue(check.performLongClick());
		assertEquals("size", detail("held").getString("viewTag"));

		assertThrows("id not found for name: nothing", Error.class, () -> new EventMonitor(main,
				new JSONObject("{\"instructions\":[" + CLICK_TO_PAGE.replace("\"web\"", "\"nothing\"") + "]}")));
		assertThrows("Invalid action type: shout", Error.class, () -> new EventMonitor(main,
				new JSONObject("{\"instructions\":[" + CLICK_TO_PAGE.replace("fireEvent", "shout") + "]}")));
	}

	@Test
	public void selectors() throws Exception {
		open();
		LinearLayout main = activity.findViewById(R.id.main);
		LinearLayout group = new LinearLayout(activity);
		TextView child = new TextView(activity);
		TextView grandchild = new TextView(activity);
		grandchild.setTag("t");
		child.setTag("t");
		group.addView(grandchild);
		main.addView(child);
		main.addView(group);
		String[][] cases = {
				{ "{\"id\":\"main\"}", "main" },
				{ "{\"id\":\"main\",\"self\":false,\"descendants\":\"immediate\"}", "web child group" },
				{ "{\"id\":\"main\",\"self\":false,\"descendants\":\"all\"}", "web child group grandchild" },
				{ "{\"id\":\"main\",\"self\":false,\"descendants\":\"all\",\"tag\":\"t\"}", "child grandchild" },
				{ "{\"tag\":\"t\"}", "child grandchild" },
				{ "{\"instanceOf\":\"android.widget.LinearLayout\"}", "main group" } };
		View[] views = { main, web, child, group, grandchild };
		String[] names = { "main", "web", "child", "group", "grandchild" };
		for (String[] c : cases) {
			for (View v : views) {
				v.setOnClickListener(null);
			}
			new EventMonitor(main, new JSONObject("{\"instructions\":[{\"selector\":" + c[0]
					+ ",\"event\":\"click\",\"action\":{\"type\":\"fireEvent\"}}]}"));
			String selected = "";
			for (int i = 0; i < views.length; ++i) {
				selected += views[i].hasOnClickListeners() ? " " + names[i] : "";
			}
			assertEquals(c[0], c[1], selected.trim());
		}
	}

	@Test
	public void viewParameters() throws Exception {
		open();
		AttributeSet attrs = Robolectric.buildAttributeSet().addAttribute(android.R.attr.contentDescription,
				"{\"onClick\":{},\"onLongClick\":{\"consume\":true}}").build();
		View button = new View(activity, attrs);
		new ViewHelper(activity, attrs, button);
		button.performClick();
		assertEquals(0, detail("View.onClick").length());
		assertTrue(button.performLongClick());
		detail("View.onLongClick");

		View plain = new View(activity);
		new ViewHelper(activity, Robolectric.buildAttributeSet().addAttribute(android.R.attr.contentDescription, "A hat").build(), plain);
		assertFalse(plain.hasOnClickListeners());
	}

	@Test
	public void crashReports() throws Exception {
		open();
		shadowOf(activity).resetIsFinishing();
		Thread worker = new Thread(() -> {
			throw new IllegalStateException("worker broke");
		});
		worker.start();
		worker.join();
		String errors = new String(Files.readAllBytes(new File(activity.getExternalFilesDir(null), "errors.txt").toPath()));
		assertTrue(errors.contains("java.lang.IllegalStateException: worker broke"));
		assertTrue(activity.isFinishing());

		reflect = (JSReflect) bridge(web, "JSReflect");
		String handler = id(reflect.newInstance("com.norteren.ab.JSUncaughtExceptionHandler", "[{\"id\":\"activity\"}]"));
		String error = id(reflect.newInstance("java.lang.IllegalArgumentException", "[{\"value\":\"bad size\"}]"));
		String thread = id(reflect.invoke("java.lang.Thread", "currentThread", "[]"));
		reflect.invoke(handler, "uncaughtException", "[{\"id\":\"" + thread + "\"},{\"id\":\"" + error + "\"}]");
		Intent report = broadcasts().get(0);
		assertEquals("com.norteren.appbuilder2", report.getPackage());
		assertEquals(activity.getPackageName(), report.getStringExtra("app"));
		assertEquals("java.lang.IllegalArgumentException", report.getStringExtra("type"));
		assertEquals("bad size", report.getStringExtra("message"));
		assertTrue(report.getStringExtra("stackTrace").contains("at "));
	}

	@Test
	public void logForwarding() throws Exception {
		open();
		Files.write(new File(System.getenv("LOGCAT_FILE")).toPath(), "I/Shop: opened\nW/Shop: low stock\n".getBytes());
		reflect = (JSReflect) bridge(web, "JSReflect");
		reflect.invoke("com.norteren.ab.LogcatTask", "start", "[{\"id\":\"activity\"}]");
		String sent = "";
		for (int i = 0; i < 500 && !sent.contains("low stock"); ++i) {
			Thread.sleep(20);
			sent = "";
			for (Intent intent : broadcasts()) {
				assertEquals("com.norteren.appbuilder2", intent.getPackage());
				assertEquals(activity.getPackageName(), intent.getStringExtra("name"));
				sent += intent.getStringExtra("text");
			}
		}
		assertEquals("I/Shop: opened\nW/Shop: low stock\n", sent);
		assertEquals("{\"value\":null}", reflect.invoke("com.norteren.ab.LogcatTask", "stop", "[{\"id\":\"activity\"}]"));
	}
}
