package com.renbetro.bnaboutique;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.res.Configuration;
import android.view.ViewGroup;
import android.widget.SearchView;
import android.widget.TextView;

import com.norteren.ab.ExtraUtils;
import com.norteren.ab.InstallActivity;
import com.norteren.ab.OnActivityStartListener;
import com.norteren.ab.OnActivityStopListener;

import java.util.ArrayList;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowProcess;

/** The start and its licence gate, the screen from the manifest, activity events. */
public class AppTest extends AppTestBase {
	@Test
	public void startWithoutKeyOrCompanionShowsInstallScreen() {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		Intent next = shadowOf(main).getNextStartedActivity();
		assertEquals(InstallActivity.class.getName(), next.getComponent().getClassName());
		assertTrue(main.isFinishing());
		assertNull(main.findViewById(R.id.web));
		InstallActivity install = Robolectric.buildActivity(InstallActivity.class, next).setup().get();
		TextView text = (TextView) ((ViewGroup) install.findViewById(android.R.id.content)).getChildAt(0);
		assertTrue(text.getText().toString().contains("companion app"));
		System.out.println("Screen: " + install.getLocalClassName() + "\nText: " + text.getText());

		MainActivity other = Robolectric.buildActivity(MainActivity.class).create().get();
		ExtraUtils.checkOne(other);
		assertTrue(other.isFinishing());
		assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
	}

	@Test
	public void setupShowsLayoutWebViewAndMenu() {
		open();
		assertEquals(R.id.web, web.getId());
		assertTrue(web.getParent() == activity.findViewById(R.id.main));
		assertEquals("file:///android_asset/init.html", shadowOf(web).getLastLoadedUrl());
		assertSame(activity.getJSActivity(), js);
		assertTrue(shadowOf(activity).getOptionsMenu().findItem(R.id.search).getActionView() instanceof SearchView);
	}

	@Test
	public void oldStyleKeysAndDefaultWebView() throws Exception {
		open("URL", "file:///android_asset/other.html", "allowZoom", "yes", "showTitle", "no");
		assertEquals("file:///android_asset/other.html", shadowOf(web).getLastLoadedUrl());
		assertFalse((activity.getActionBar().getDisplayOptions() & android.app.ActionBar.DISPLAY_SHOW_TITLE) != 0);
		assertEquals(0, shadowOf(activity).getOptionsMenu().size());

		open("layout", "main", "menu", "main");
		assertEquals(R.id.web, web.getId());
		assertNotNull(shadowOf(activity).getOptionsMenu().findItem(R.id.search));

		open("params", "{}");
		assertEquals("file:///android_asset/init.html", shadowOf(web).getLastLoadedUrl());
	}

	@Test
	public void activityEventsReachThePage() throws Exception {
		open("params", "{\"layout\":\"main\",\"pauseWebViews\":true}");
		ArrayList<String> calls = new ArrayList<String>();
		class Listener implements OnActivityStartListener, OnActivityStopListener {
			public void onActivityStart(android.app.Activity a) { calls.add("start"); }
			public void onActivityStop(android.app.Activity a) { calls.add("stop"); }
		}
		activity.addActivityEventListener(new Listener());

		controller.pause();
		assertTrue(page().contains("\"onActivityPause\""));
		assertTrue(shadowOf(web).wasOnPauseCalled());
		controller.stop().start().resume();
		assertTrue(page().contains("\"onActivityResume\""));
		assertTrue(shadowOf(web).wasOnResumeCalled());
		assertEquals("[stop, start]", calls.toString());

		Configuration conf = new Configuration(activity.getResources().getConfiguration());
		conf.orientation = Configuration.ORIENTATION_LANDSCAPE;
		controller.configurationChange(conf);
		assertTrue(page().contains("\"configurationChanged\", {detail: {\"orientation\":2"));
		controller.newIntent(new Intent("com.example.NEW").putExtra("n", 5));
		assertTrue(page().contains("\"newIntent\", {detail: {\"action\":\"com.example.NEW\""));
		assertTrue(page().contains("\"extras\":{\"n\":5}"));

		shadowOf(activity).resetIsFinishing();
		js.setBackAction("none");
		activity.onBackPressed();
		assertTrue(page().contains("\"onBackPressed\""));
		assertFalse(activity.isFinishing());
		js.setBackAction(null);
		activity.onBackPressed();
		assertTrue(activity.isFinishing());

		controller.pause().stop().destroy();
		assertTrue(page().contains("\"onActivityDestroy\""));
	}
}
