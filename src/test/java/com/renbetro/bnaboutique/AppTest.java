package com.renbetro.bnaboutique;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.res.Configuration;
import android.view.ViewGroup;
import android.widget.TextView;

import com.norteren.ab.ExtraUtils;
import com.norteren.ab.InstallActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowProcess;

/** Jobs 1, 2 and 8: the start and its licence gate, the screen from the manifest, activity events. */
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
		assertNotNull(activity.findViewById(R.id.main));
		assertEquals("file:///android_asset/init.html", shadowOf(web).getLastLoadedUrl());
		assertSame(js, bridge(web, "JSActivity"));
	}
}
