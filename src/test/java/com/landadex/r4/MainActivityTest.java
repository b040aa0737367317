/*
 * Launch tests run against an empty store and fresh preferences, so the welcome dialog appears.
 * The positive button must install the three data files and give the pager its two pages. The
 * negative button must finish the activity and leave the pager without an adapter. The first test
 * finds the launcher activity through the package manager, so it runs whichever MainActivity
 * subclass the manifest names.
 */
package com.landadex.r4;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.support.v4.view.ViewPager;

import com.landadex.r4.store.InternalStore;

import java.io.File;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** Starts the app as its launcher does, through the first-run setup. */
public class MainActivityTest extends AppTestBase {

	@Test
	public void firstLaunchInstallsDataAndShowsTwoPages() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		// asSubclass throws if the launcher activity is not a MainActivity, which fails the test.
		Class<? extends MainActivity> launcher = Class.forName(launch.getComponent().getClassName())
			.asSubclass(MainActivity.class);
		MainActivity activity = Robolectric.buildActivity(launcher, launch).setup().get();

		// The test waits until the dialog is showing before it presses the button.
		idleUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog
			&& ShadowDialog.getLatestDialog().isShowing());
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idleUntil(() -> ((ViewPager) activity.findViewById(R.id.pager)).getAdapter() != null);

		ViewPager pager = (ViewPager) activity.findViewById(R.id.pager);
		assertEquals(2, pager.getAdapter().getCount());
		assertEquals("Ofertas", pager.getAdapter().getPageTitle(0));
		assertEquals("Categorías", pager.getAdapter().getPageTitle(1));
		// File.length returns 0 for a missing file, so this checks both that each file exists and
		// that it is not empty.
		for (String name : new String[] {"categories.json", "offer.json", "business.json"})
			assertTrue(name, new File(InternalStore.BASE_DIR, name).length() > 0);
	}

	@Test
	public void cancellingTheWelcomeClosesTheApp() throws Exception {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		idleUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		idleUntil(() -> activity.isFinishing());
		// The adapter is never set when the welcome is cancelled.
		assertNull(((ViewPager) activity.findViewById(R.id.pager)).getAdapter());
	}
}
