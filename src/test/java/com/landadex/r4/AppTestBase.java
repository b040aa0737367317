package com.landadex.r4;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.location.Location;
import android.os.Looper;

import com.landadex.r4.store.InternalStore;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * Each test starts with an empty store folder; API calls run their store query at once and
 * report on the next idle of the main looper.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

	@Before
	public void emptyStore() {
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		delete(InternalStore.BASE_DIR);
	}

	protected static void delete(File file) {
		File[] children = file.listFiles();
		if (children != null)
			for (File child : children)
				delete(child);
		file.delete();
	}

	/** Puts the app's default database in the store folder, as the first launch does. */
	protected static void installDefaults() throws Exception {
		InternalStore.BASE_DIR.mkdirs();
		for (String name : new String[] {"categories.json", "json/offer.json", "json/business.json"}) {
			File from = new File("src/main/assets/prebuilt", name);
			Files.copy(from.toPath(), new File(InternalStore.BASE_DIR, from.getName()).toPath(),
				StandardCopyOption.REPLACE_EXISTING);
		}
	}

	protected static Location at(double latitude, double longitude) {
		Location location = new Location("gps");
		location.setLatitude(latitude);
		location.setLongitude(longitude);
		location.setTime(System.currentTimeMillis());
		return location;
	}

	/** Runs the main looper, its clock 50 ms on each turn, until the condition holds; ten seconds at most. */
	protected static void idleUntil(BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 200; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			if (condition.getAsBoolean())
				return;
			Thread.sleep(50);
		}
		fail("condition not reached");
	}
}
