/*
 * Robolectric tests for the shopper screens: the offers and categories pages, the category screen,
 * the map and settings. openMain loads the default data, marks setup done, sets "geo" and the GPS
 * provider, and keeps the activity controller in main so tests can pause, resume or destroy it.
 * openFirstOffer then feeds a GPS fix and expands the nearest card. The categories page is found
 * by FragmentPagerAdapter's "android:switcher:<pager id>:<position>" tag, and the offers page
 * through OffertsFragment.mInstance.
 */
package com.landadex.r4;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.provider.Settings;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.model.Marker;
import com.landadex.r4.adapter.CategoryAdapter;
import com.landadex.r4.adapter.OfferAdapter;
import com.landadex.r4.engine.API;
import com.landadex.r4.engine.Category;
import com.landadex.r4.engine.Offer;
import com.landadex.r4.fragments.CategoriesFragment;
import com.landadex.r4.fragments.OffertsFragment;
import com.landadex.r4.store.InternalStore;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class ShopperScreensTest extends AppTestBase {

	/**
	 * Title of the offer closest to the test fix.
	 */
	static final String FRUTAS_TITLE = "Descuento del 20 % en Naranjas!";

	/**
	 * Replaced on every openMain call, so it always holds the latest launch.
	 */
	ActivityController<MainActivity> main;

	/** The default data, setup done, "geo" as given, GPS on or off. */
	MainActivity openMain(boolean geo, boolean gps) throws Exception {
		installDefaults();
		Context context = RuntimeEnvironment.getApplication();
		PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("default", true)
			.putBoolean("start", true).putBoolean("geo", geo).commit();
		LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, gps);
		// The network provider is turned off so that only the gps argument decides whether a
		// provider is available.
		shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
		main = Robolectric.buildActivity(MainActivity.class).setup();
		idleUntil(() -> true);
		return main.get();
	}

	/** The offers page after a fix at the Puerta del Sol; its first card expanded. */
	View openFirstOffer() throws Exception {
		openMain(true, true);
		LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication()
			.getSystemService(Context.LOCATION_SERVICE);
		shadowOf(lm).simulateLocation(at(40.4168, -3.7038));
		ListView list = OffertsFragment.mInstance.getListView();
		idleUntil(() -> list.getChildCount() > 0);
		// Clicking a card expands it. The company name only becomes visible once the expansion is
		// done.
		list.getChildAt(0).performClick();
		idleUntil(() -> list.getChildAt(0).findViewById(R.id.company_name).isShown());
		return list.getChildAt(0);
	}

	@Test
	public void offersNearMeAreListedNearestFirstAndExpand() throws Exception {
		View card = openFirstOffer();
		ListView list = OffertsFragment.mInstance.getListView();
		// All six default offers are listed.
		assertEquals(6, list.getAdapter().getCount());
		assertEquals(FRUTAS_TITLE, text(card, R.id.activity_googlecards_card_textview));
		// The distance line reads as "A " followed by whole metres and "m".
		assertTrue(text(card, R.id.textView1).matches("A \\d+m"));
		assertEquals("Cortesía de: Frutas Sol", text(card, R.id.company_name));
		assertTrue(text(card, R.id.textView2).startsWith("Finaliza: "));
	}

	@Test
	public void offersPageExplainsWhenItCannotLocate() throws Exception {
		openMain(true, true);
		Context context = RuntimeEnvironment.getApplication();
		PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("geo", false).commit();
		// With "geo" now off, a pause and resume must refresh the page to its empty-view hint.
		main.pause().resume();
		assertTrue(((TextView) OffertsFragment.mInstance.getListView().getEmptyView()).getText().toString()
			.contains("Menu -> Ajustes -> Hablitar GPS/Network"));
		// A second launch with GPS off. installDefaults copies with REPLACE_EXISTING, so repeating
		// it is harmless.
		openMain(true, false);
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		assertEquals("No hay servicios de posicionamiento",
			shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getTitle());
	}

	@Test
	public void cardButtonsShareShowTheWayAndSaySoon() throws Exception {
		View card = openFirstOffer();
		MainActivity activity = (MainActivity) OffertsFragment.mInstance.getActivity();

		card.findViewById(R.id.imageButton1).performClick();
		Intent chooser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(FRUTAS_TITLE, share.getStringExtra(Intent.EXTRA_SUBJECT));

		card.findViewById(R.id.imageButton2).performClick();
		// The start address is the simulated fix, and the destination is the business's location.
		assertEquals("http://maps.google.com/maps?saddr=40.4168,-3.7038&daddr=40.4169,-3.7035",
			shadowOf(activity).getNextStartedActivity().getDataString());

		card.findViewById(R.id.imageButton3).performClick();
		assertEquals("Próximamente...", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void aReusedCardDropsTheImageOfTheOfferBefore() throws Exception {
		installDefaults();
		InternalStore.IMG_CACHE.mkdirs();
		// Offer 0 gets a cached image and offer 1 has none. Reusing the same view for offer 1 must
		// clear the drawable left by offer 0.
		Files.copy(Paths.get("src/main/res/drawable/ic_launcher.png"), new File(InternalStore.IMG_CACHE, "a.png").toPath());
		List<Offer> offers = API.getIOLayer().getOffersByBusinnes("frutas");
		offers.get(0).setImage("a.png");
		OfferAdapter adapter = new OfferAdapter(RuntimeEnvironment.getApplication());
		adapter.addAll(offers);
		View content = adapter.getContentView(0, null, null);
		ImageView image = (ImageView) content.findViewById(R.id.imageView1);
		assertNotNull(image.getDrawable());
		adapter.getContentView(1, content, null);
		assertNull(image.getDrawable());
	}

	@Test
	public void categoriesAreSortedColouredAndOpenTheirOffers() throws Exception {
		MainActivity activity = openMain(true, true);
		CategoriesFragment page = (CategoriesFragment) activity.getSupportFragmentManager()
			.findFragmentByTag("android:switcher:" + R.id.pager + ":1");
		ListView list = page.getListView();
		CategoryAdapter adapter = (CategoryAdapter) list.getAdapter();
		// Categories arrive asynchronously and are sorted by name, so Alimentación is first and
		// Tecnología last.
		idleUntil(() -> adapter.getCount() == 4);
		assertEquals("Alimentación", adapter.getItem(0).getName());
		assertEquals("Tecnología", adapter.getItem(3).getName());
		View row = adapter.getView(1, null, list);
		assertEquals("Moda", text(row, R.id.text));
		// The colour index is the id's hash modulo 9. For example, "moda".hashCode() is 3357087,
		// which leaves remainder 6, so this is colors[6]. Math.abs covers ids whose hash is
		// negative.
		assertEquals(CategoryAdapter.colors[Math.abs("moda".hashCode() % 9)],
			((ColorDrawable) row.findViewById(R.id.color_line).getBackground()).getColor());

		// Clicking row 1 must open CategoryActivity with the category id as the "catg" extra.
		list.performItemClick(row, 1, 1);
		Intent open = shadowOf(activity).getNextStartedActivity();
		assertEquals(CategoryActivity.class.getName(), open.getComponent().getClassName());
		assertEquals("moda", open.getStringExtra("catg"));
	}

	@Test
	public void categoryScreenListsItsOffersOrSaysThereAreNone() throws Exception {
		installDefaults();
		CategoryActivity food = Robolectric.buildActivity(CategoryActivity.class,
			new Intent().putExtra("catg", "alimentacion")).setup().get();
		idleUntil(() -> food.getListAdapter() != null);
		assertEquals(3, food.getListAdapter().getCount());
		assertNull(ShadowToast.getTextOfLatestToast());
		ListView list = food.getListView();
		idleUntil(() -> list.getChildCount() > 0);
		list.getChildAt(0).performClick();
		idleUntil(() -> list.getChildAt(0).findViewById(R.id.company_name).isShown());
		list.getChildAt(0).findViewById(R.id.imageButton2).performClick();
		// This screen has no location fix, so the directions link has an empty start address.
		assertTrue(shadowOf(food).getNextStartedActivity().getDataString().contains("?saddr=&daddr="));

		CategoryActivity empty = Robolectric.buildActivity(CategoryActivity.class,
			new Intent().putExtra("catg", "none")).setup().get();
		idleUntil(() -> empty.getListAdapter() != null);
		// A category with no offers shows a toast instead of rows.
		assertEquals("No hay ninúna oferta", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void mapCentresOnTheFirstFixAndMarksEachBusiness() throws Exception {
		MainActivity main = openMain(true, true);
		shadowOf(main).clickMenuItem(R.id.ic_menu_map);
		Intent intent = shadowOf(main).getNextStartedActivity();
		MapActivity activity = Robolectric.buildActivity(MapActivity.class, intent).setup().get();
		// Dialog 0 is shown while the map waits for its first fix, and it is gone once markers
		// appear.
		assertTrue(shadowOf(activity).getDialogById(0).isShowing());

		LocationManager lm = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
		shadowOf(lm).simulateLocation(at(40.4168, -3.7038));
		GoogleMap map = ((MapFragment) activity.getFragmentManager().findFragmentById(R.id.map_fragment)).getMap();
		// One marker is expected for each of the two businesses.
		idleUntil(() -> map.getMarkers().size() == 2);

		assertNull(shadowOf(activity).getDialogById(0));
		assertEquals(40.4168, map.getCamera().target.latitude, 1e-9);
		assertEquals(15, map.getCamera().zoom, 0);
		String titles = "";
		for (Marker marker : map.getMarkers())
			titles += marker.getTitle();
		assertTrue(titles, titles.contains("Frutas Sol\nOfertas: \n" + FRUTAS_TITLE + "\n"));
		assertTrue(titles, titles.contains("Tienda Centro\nOfertas: \n"));

		Location next = at(40.4178, -3.7038);
		// A later second fix must not add more markers.
		next.setElapsedRealtimeNanos(1000000000L);
		shadowOf(lm).simulateLocation(next);
		idleUntil(() -> true);
		assertEquals(2, map.getMarkers().size());
	}

	@Test
	public void mapOpensLocationSettingsOnceWhenGpsIsOff() throws Exception {
		openMain(true, false);
		ActivityController<MapActivity> map = Robolectric.buildActivity(MapActivity.class).setup();
		// With GPS off, the map opens location settings on its first start only. The pause and
		// resume below must not open them again.
		assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(map.get()).getNextStartedActivity().getAction());
		map.pause().resume();
		assertNull(shadowOf(map.get()).getNextStartedActivity());
	}

	@Test
	public void pagesIgnoreAnswersThatComeAfterTheyAreGone() throws Exception {
		MainActivity activity = openMain(true, true);
		OffertsFragment offers = OffertsFragment.mInstance;
		CategoriesFragment categories = (CategoriesFragment) activity.getSupportFragmentManager()
			.findFragmentByTag("android:switcher:" + R.id.pager + ":1");
		// The pages are destroyed before the late answers arrive. The test passes as long as none
		// of these calls throws.
		main.pause().stop().destroy();
		offers.onRecive(new ArrayList<Offer>());
		offers.onError(null);
		categories.onRecive(new ArrayList<Category>());
		categories.onError(null);
	}

	@Test
	public void settingsSwitchGeo() throws Exception {
		MainActivity activity = openMain(true, true);
		shadowOf(activity).clickMenuItem(R.id.action_settings);
		Intent intent = shadowOf(activity).getNextStartedActivity();
		SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();

		CheckBoxPreference geo = (CheckBoxPreference) settings.getPreferenceScreen().findPreference("geo");
		assertEquals("Hablitar GPS/Network", geo.getTitle());
		assertTrue(geo.isChecked());
		// Clicking position 0 toggles the "geo" check box, and the change is stored as false.
		settings.getPreferenceScreen().onItemClick(settings.getListView(), null, 0, 0);
		assertFalse(PreferenceManager.getDefaultSharedPreferences(settings).getBoolean("geo", true));
	}

	static String text(View parent, int id) {
		return ((TextView) parent.findViewById(id)).getText().toString();
	}
}
