package com.renbetro.bnaboutique;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.widget.SearchView;

import com.norteren.ab.JSReflect;

import java.io.File;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

/** What the page does through the JSActivity interface of the app's web view. */
public class BridgeTest extends AppTestBase {
	static Uri insert(String uri, String... keysAndValues) {
		ContentValues values = new ContentValues();
		for (int i = 0; i < keysAndValues.length; i += 2) {
			values.put(keysAndValues[i], keysAndValues[i + 1]);
		}
		return RuntimeEnvironment.getApplication().getContentResolver().insert(Uri.parse(uri), values);
	}

	@Test
	public void fireEventAndDialogArgument() {
		open();
		js.fireEvent("shop.opened", "{\"n\":1}");
		assertEquals("document.dispatchEvent(new CustomEvent(\"shop.opened\", {detail: {\"n\":1}}));", page());

		assertFalse(js.isDialogActive());
		js.showDialog("file:///android_asset/init.html", "the argument");
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		WebView dialogPage = (WebView) shadowOf(dialog).getView();
		assertEquals("file:///android_asset/init.html", shadowOf(dialogPage).getLastLoadedUrl());
		JSReflect reflect = (JSReflect) bridge(dialogPage, "JSReflect");
		assertEquals("{\"value\":\"the argument\"}", reflect.invoke("webView", "getArgument", "[]"));
		assertTrue(js.isDialogActive());
		js.dismissDialog();
		assertFalse(js.isDialogActive());
		assertTrue(page().contains("\"DialogDismissed\", {detail: {}}"));
	}

	@Test
	public void activityCalls() {
		open();
		js.setTitle("Shop");
		assertEquals("Shop", activity.getTitle());
		js.loadUrl("web", "file:///android_asset/other.html");
		assertEquals("file:///android_asset/other.html", shadowOf(web).getLastLoadedUrl());
		js.setVisibility("web", View.GONE);
		assertEquals(View.GONE, web.getVisibility());
		assertEquals(R.id.web, js.getIdForName("web"));
		assertEquals("[\"main\"]", js.listResourcesByType("layout"));

		js.inflateView("main", "main", 42);
		assertSame(activity.findViewById(R.id.main), activity.findViewById(42).getParent());
		assertTrue(page().contains("\"viewInflated\", {detail: {\"id\":42,\"parent\":\"main\",\"layout\":\"main\"}}"));
		js.inflateView("nothing", "main", 43);
		assertTrue(page().contains("\"viewInflationError\", {detail: {\"error\":\"java.lang.Error: Layout nothing not found\"}}"));
	}

	@Test
	public void intents() throws Exception {
		open();
		activity.setIntent(new Intent("com.example.SHOW").putExtra("item", "hat").putExtra("count", 2));
		JSONObject intent = new JSONObject(js.getIntent());
		assertEquals("com.example.SHOW", intent.getString("action"));
		assertEquals(2, intent.getJSONObject("extras").getInt("count"));
		assertEquals("hat", js.getIntentExtra("item"));
		assertEquals("hat", new JSONObject(js.getIntentExtras()).getString("item"));
		activity.setIntent(new Intent());
		assertEquals("{}", js.getIntentExtras());
		assertEquals("", js.getIntentExtra("item"));

		js.startActivityForResult("{\"action\":\"android.intent.action.GET_CONTENT\",\"type\":\"image/png\"}", 7, false);
		ShadowActivity.IntentForResult asked = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(7, asked.requestCode);
		assertEquals("image/png", asked.intent.getType());

		Robolectric.setupContentProvider(MediaStoreStub.class, "media");
		File picked = File.createTempFile("picked", ".png");
		Files.write(picked.toPath(), new byte[] { 1, 2, 3 });
		Uri uri = insert("content://media/external/images/media", "title", "Hat", "mime_type", "image/png",
				"_data", picked.getPath(), "_size", "5000000000");
		String info = js.getUriInfo(uri.toString());
		assertTrue(info.contains("\"title\":\"Hat\""));
		assertTrue(info.contains("\"_size\":5000000000"));
		shadowOf(activity).receiveResult(asked.intent, Activity.RESULT_OK, new Intent().setData(uri));
		JSONObject result = detail("activityResult");
		assertEquals("image/png", result.getString("mimeType"));
		assertEquals(7, result.getInt("requestCode"));
		assertEquals(Activity.RESULT_OK, result.getInt("resultCode"));
		assertEquals(uri.toString(), result.getJSONObject("data").getString("data"));
		assertArrayEquals(new byte[] { 1, 2, 3 }, Files.readAllBytes(new File(result.getString("file")).toPath()));

		js.startActivity("{\"action\":\"android.intent.action.SEND\",\"extras\":{\"android.intent.extra.TEXT\":\"hi\"}}", true);
		Intent chooser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		assertEquals("hi", ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT));

		assertNull(js.sendBroadcast("{\"action\":\"com.example.PING\",\"package\":\"com.example\",\"extras\":{\"on\":true}}"));
		Intent sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().get(0);
		assertEquals("com.example", sent.getPackage());
		assertTrue(sent.getBooleanExtra("on", false));
		assertTrue(js.sendBroadcast("{\"action\":").startsWith("org.json.JSONException"));
		shadowOf(activity).clearNextStartedActivities();
		js.startActivity("not json", false);
		assertNull(shadowOf(activity).getNextStartedActivity());
	}

	@Test
	public void optionsMenuAndSearch() {
		open();
		js.updateMenu("{\"search\":{\"title\":\"Find\",\"checkable\":true,\"checked\":false}}");
		js.updateMenu("{\"search\":{\"checked\":true,\"visible\":false,\"search\":{\"queryHint\":\"Hats\",\"submitButtonEnabled\":true}}}");
		MenuItem item = shadowOf(activity).getOptionsMenu().findItem(R.id.search);
		activity.onPrepareOptionsMenu(shadowOf(activity).getOptionsMenu());
		assertEquals("Find", item.getTitle());
		assertTrue(item.isChecked());
		assertFalse(item.isVisible());
		SearchView search = (SearchView) item.getActionView();
		assertEquals("Hats", search.getQueryHint());
		assertTrue(search.isSubmitButtonEnabled());
		assertNotNull(search.getSuggestionsAdapter());

		search.setQuery("hat", false);
		assertTrue(page().contains("\"SearchView.onQueryTextChange\", {detail: {\"query\":\"hat\"}}"));
		search.setQuery("hats", true);
		assertTrue(page().contains("\"SearchView.onQueryTextSubmit\", {detail: {\"query\":\"hats\"}}"));

		shadowOf(activity).clickMenuItem(R.id.search);
		assertTrue(page().contains("\"optionsMenuItemClicked\", {detail: {id:'search'}}"));
	}

	@Test
	public void nativeDialogs() {
		open();
		js.showNativeDialog("{\"title\":\"Size\",\"positiveButton\":\"OK\",\"negativeButton\":\"No\",\"list\":[\"S\",\"M\"],\"checked\":0}");
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Size", shadowOf(dialog).getTitle());
		shadowOf(dialog).clickOnItem(1);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertTrue(page().contains("\"DialogDismissed\", {detail: {\"checked\":1,\"button\":\"positive\"}}"));

		js.showNativeDialog("{\"neutralButton\":\"Done\",\"list\":[\"red\",\"green\",\"blue\"],\"checked\":[0,1]}");
		dialog = ShadowAlertDialog.getLatestAlertDialog();
		shadowOf(dialog).clickOnItem(2);
		dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		assertTrue(page().contains("\"DialogDismissed\", {detail: {\"checked\":[0,1,2],\"button\":\"neutral\"}}"));
	}

	@Test
	public void listRingtones() throws Exception {
		open();
		Robolectric.setupContentProvider(MediaStoreStub.class, "media");
		Uri bell = insert("content://media/internal/audio/media", "title", "Bell", "title_key", "bell", "is_ringtone", "1");
		Uri chime = insert("content://media/external/audio/media", "title", "Chime", "title_key", "chime", "is_ringtone", "1");
		insert("content://media/internal/audio/media", "title", "Beep", "title_key", "beep", "is_notification", "1");
		JSONObject ringtones = new JSONObject(js.listRingtones());
		assertEquals(2, ringtones.length());
		assertEquals(bell.toString(), ringtones.getString("Bell"));
		assertEquals(chime.toString(), ringtones.getString("Chime"));
	}
}
