/*
 * Checks the store behind API, both directly and through its listener-based calls: business
 * accounts and login, sorted categories, offers filtered by category and by business, errors from
 * damaged files and the near-offers query. The helpers create a business and an offer, assert
 * success and return what later steps need: the business id, read back by logging in, and the
 * offer whose id the store filled in. Result collects whatever an asynchronous call reports, so a
 * test can wait on it. InternalStoreHelper reads and overwrites raw files to inspect the stored
 * JSON and to damage it.
 */
package com.landadex.r4.store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.location.Location;

import com.landadex.r4.AppTestBase;
import com.landadex.r4.engine.API;
import com.landadex.r4.engine.Business;
import com.landadex.r4.engine.Category;
import com.landadex.r4.engine.Offer;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.junit.Test;

public class InternalStoreTest extends AppTestBase {

	/**
	 * One day (86,400,000 ms) after the class loads, so offers ending then count as current for
	 * any run within that day.
	 */
	static final long FUTURE = System.currentTimeMillis() + 86400000L;

	static String createBusiness(String email, Location loc) {
		IOLayer store = API.getIOLayer();
		assertEquals(IOLayer.ReturnValue.SUCCESS, store.createBusiness("Bar " + email, "desc", email, "secret", loc));
		return store.loginBusiness(email, "secret").getId();
	}

	static Offer offer(String business, String category, boolean enabled, long end) {
		// No id is set here; createOffer gives the offer one, which callers then read with getId.
		Offer offer = new Offer();
		offer.setProduct("p");
		offer.setValue("1");
		offer.setBusinessID(business);
		offer.setCategory_id(category);
		offer.setEnabled(enabled);
		offer.setEndTime(end);
		assertEquals(IOLayer.ReturnValue.SUCCESS, API.getIOLayer().createOffer(offer));
		return offer;
	}

	/** Records what an API call reports. */
	static class Result<T> implements API.Listenner<T> {
		/**
		 * Stays null when the call fails, which the wrong-password check relies on.
		 */
		T value;
		/**
		 * Set on failure; tests wait on it as the sign that an error reached the listener.
		 */
		boolean error;

		public boolean onRecive(T resource) {
			value = resource;
			return false;
		}

		public boolean onError(Exception e) {
			error = true;
			return false;
		}
	}

	@Test
	public void businessSignUpKeepsOnlyThePasswordHashAndOneAccountPerEmail() throws Exception {
		createBusiness("a@b.es", at(1, 2));
		String stored = InternalStoreHelper.ReadFile(InternalStore.BUSINESS_STORE);
		// The stored record holds a token field with a fixed hex value and no plain password
		// string.
		assertTrue(stored.contains("\"token\":\"5ebe2294ecd0e0f08eab7690d2a6ee69\""));
		assertTrue(!stored.contains("\"secret\""));
		// A second sign-up with the same email is refused and adds no entry, so the file still has
		// one record.
		assertEquals(IOLayer.ReturnValue.EMAIL_ERROR,
			API.getIOLayer().createBusiness("Otro", "d", "a@b.es", "x", at(0, 0)));
		assertEquals(1, new JSONArray(InternalStoreHelper.ReadFile(InternalStore.BUSINESS_STORE)).length());
	}

	@Test
	public void loginNeedsTheRightPasswordAndReportsFailureAsAnError() throws Exception {
		String id = createBusiness("a@b.es", at(1, 2));

		Result<Business> ok = new Result<Business>();
		// All three calls start before the wait, which ends only when every one has reported.
		API.loginBusiness("a@b.es", "secret", ok);
		Result<Business> wrong = new Result<Business>();
		// This differs only in letter case and still fails, so passwords are compared exactly.
		API.loginBusiness("a@b.es", "Secret", wrong);
		Result<Business> unknown = new Result<Business>();
		API.loginBusiness("x@b.es", "secret", unknown);
		idleUntil(() -> ok.value != null && wrong.error && unknown.error);

		assertEquals(id, ok.value.getId());
		assertEquals("Bar a@b.es", ok.value.getName());
		// The location survives the round trip: 1 was the latitude given at sign-up.
		assertEquals(1.0, ok.value.getLocation().getLatitude(), 0);
		assertNull(wrong.value);
	}

	@Test
	public void categoriesAreSortedAndListOnlyTheirOffers() throws Exception {
		IOLayer store = API.getIOLayer();
		// Ocio is created before Moda, yet getCategories lists Moda first, so the list is sorted
		// by name.
		store.createCategory("Ocio");
		store.createCategory("Moda");
		List<Category> categories = store.getCategories();
		assertEquals("Moda", categories.get(0).getName());
		assertEquals("Ocio", categories.get(1).getName());
		assertEquals("Ocio", store.getCategory(categories.get(1).getID()).getName());

		String one = createBusiness("a@b.es", at(1, 2));
		String two = createBusiness("c@d.es", at(1, 2));
		Offer moda = offer(one, categories.get(0).getID(), true, FUTURE);
		offer(two, categories.get(1).getID(), true, FUTURE);
		offer(two, categories.get(1).getID(), true, FUTURE);

		// Only the one Moda offer comes back, although three offers exist.
		List<Offer> byCategory = store.getOffersByCategory(categories.get(0).getID());
		assertEquals(1, byCategory.size());
		assertEquals(moda.getId(), byCategory.get(0).getId());
		assertEquals(2, store.getOffersByBusinnes(two).size());
		// An unknown business gives an empty list, not null.
		assertEquals(0, store.getOffersByBusinnes("none").size());
	}

	@Test
	public void newOfferGetsAFreshIdAndItsBusinessLocation() throws Exception {
		String id = createBusiness("a@b.es", at(40.5, -3.5));
		Offer first = offer(id, "c", true, FUTURE);
		Offer second = offer(id, "c", true, FUTURE);
		assertNotNull(first.getId());
		assertTrue(!first.getId().equals(second.getId()));

		Offer stored = API.getIOLayer().getOfferDetails(second.getId());
		// The offer takes its business's location, 40.5, -3.5, although none was set on it.
		assertEquals(40.5, stored.getLocation().getLatitude(), 1e-9);
		assertEquals(-3.5, stored.getLocation().getLongitude(), 1e-9);
		assertEquals(id, stored.getBusiness().getId());
		// An unknown id gives null.
		assertNull(API.getIOLayer().getOfferDetails("missing"));
	}

	@Test
	public void aDamagedStoreFileIsReportedAndKept() throws Exception {
		String id = createBusiness("a@b.es", at(1, 2));
		IOLayer store = API.getIOLayer();
		// "[{" is not valid JSON, so each create that must read its file reports IO_ERROR.
		InternalStoreHelper.WriteFile(InternalStore.CATEGORIES_STORE, "[{");
		assertEquals(IOLayer.ReturnValue.IO_ERROR, store.createCategory("Ocio"));
		InternalStoreHelper.WriteFile(InternalStore.OFFER_STORE, "[{");
		Offer offer = new Offer();
		offer.setBusinessID(id);
		assertEquals(IOLayer.ReturnValue.IO_ERROR, store.createOffer(offer));
		InternalStoreHelper.WriteFile(InternalStore.BUSINESS_STORE, "[{");
		assertEquals(IOLayer.ReturnValue.IO_ERROR, store.createBusiness("B", "d", "c@d.es", "x", at(0, 0)));
		// A failed read rewrites nothing: each damaged file still holds exactly what was written.
		for (java.io.File file : new java.io.File[] {InternalStore.CATEGORIES_STORE, InternalStore.OFFER_STORE, InternalStore.BUSINESS_STORE})
			assertEquals("[{", InternalStoreHelper.ReadFile(file));
	}

	@Test
	public void nearOffersAreEnabledCurrentWithinTheRadiusAndNearestFirst() throws Exception {
		// Distances from the query point 40.4168, -3.7038 along the meridian, at about 111 km per
		// degree: near is about 22 m away (0.0002°), far about 356 m (0.0032°) and away about 65
		// km.
		String far = createBusiness("far@b.es", at(40.4200, -3.7038));
		String near = createBusiness("near@b.es", at(40.4170, -3.7038));
		String away = createBusiness("away@b.es", at(41.0, -3.7038));
		Offer farOffer = offer(far, "c", true, FUTURE);
		Offer nearOffer = offer(near, "c", true, FUTURE);
		// These two share near's location, but one is disabled and the other ended a second ago,
		// so neither may appear.
		offer(near, "c", false, FUTURE);
		offer(near, "c", true, System.currentTimeMillis() - 1000);
		offer(away, "c", true, FUTURE);

		Result<List<Offer>> result = new Result<List<Offer>>();
		// With radius 1000, away drops out, and the two offers left come back by distance, near
		// before far.
		API.getNearOffers(at(40.4168, -3.7038), 1000, result);
		idleUntil(() -> result.value != null);

		List<String> ids = new ArrayList<String>();
		for (Offer offer : result.value)
			ids.add(offer.getId());
		assertEquals(List.of(nearOffer.getId(), farOffer.getId()), ids);
	}
}
