/*
 * Keeps businesses, categories and offers as three JSON array files under one directory on
 * external storage. Each call reads and parses the whole file, then scans it linearly; creations
 * append a record and rewrite the entire file. No state is held in memory between calls, so every
 * read sees the file as it is on disk. New ids come from Utils.generateRandom, retried until
 * unused within that file.
 */
package com.landadex.r4.store;

import android.location.Location;
import android.os.Environment;

import com.landadex.r4.engine.Business;
import com.landadex.r4.engine.Category;
import com.landadex.r4.engine.Offer;
import com.landadex.r4.engine.Utils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Esta clase implementa la {@link IOLayer} usando el almacenamiento interno.
 */
public class InternalStore extends IOLayer {

	/**
	 * The create methods call mkdirs on this directory before writing, so it need not exist for
	 * reads, which then return null or an empty list.
	 */
	public final static File BASE_DIR = new File(
			Environment.getExternalStorageDirectory(),
			"android/data/landadex");

	public final static File CATEGORIES_STORE = new File(BASE_DIR, "categories.json");

	public final static File OFFER_STORE = new File(BASE_DIR, "offer.json");

	public final static File BUSINESS_STORE = new File(BASE_DIR, "business.json");

	public final static File IMG_CACHE = new File(BASE_DIR, "cache");

	@Override
	public Business loginBusiness(String email, String token) {
		// Matches the first record with this email, then compares its stored token with
		// md5(token), the hash that createBusiness saved. Returns null for an unknown email, a
		// wrong password, no data or a parse error.
		String data = InternalStoreHelper.ReadFile(BUSINESS_STORE);
		if (data != null) {
			try {
				JSONArray array = new JSONArray(data);
				int p = contains(array, "email", email);
				if (p >= 0) {
					// Wrong token: no login
					if (!array.getJSONObject(p).getString("token")
							.equals(Utils.md5(token))) {
						return null;
					}
					Business business = new Business();
					business.fromJSON(array.getJSONObject(p));
					return business;
				}

			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return null;
	}

	@Override
	public Business getBusiness(String id) {
		String data = InternalStoreHelper.ReadFile(BUSINESS_STORE);
		try {
			if (data != null) {
				JSONArray array = new JSONArray(data);
				for (int i = 0; i < array.length(); i++) {
					// getString throws if a record lacks "id", which ends the scan and returns
					// null even if a later record matches.
					if (array.getJSONObject(i).getString("id").equals(id)) {
						Business business = new Business();
						business.fromJSON(array.getJSONObject(i));
						return business;
					}
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return null;
	}

	@Override
	public ReturnValue createBusiness(String name, String description,
			String email, String password, Location location) {
		BASE_DIR.mkdirs();
		String data = InternalStoreHelper.ReadFile(BUSINESS_STORE);
		JSONArray array = new JSONArray();
		if (data != null) {
			try {
				array = new JSONArray(data);
			} catch (JSONException e) {
				e.printStackTrace();
				// An existing file that fails to parse yields IO_ERROR instead of being
				// overwritten with a one-record array.
				return ReturnValue.IO_ERROR;
			}
		}
		// Emails are unique: a duplicate is rejected before anything is written.
		if (contains(array, "email", email) >= 0) {
			return ReturnValue.EMAIL_ERROR;
		}
		String id = "";
		// contains returns -1 only when no record has this id, so the loop ends on the first free
		// one.
		do {
			id = Utils.generateRandom();
		} while (contains(array, "id", id) != -1);
		Business business = new Business();
		business.setDesc(description);
		business.setId(id);
		business.setEmail(email);
		business.setToken(Utils.md5(password));
		business.setLocation(location);
		business.setName(name);
		// Only the md5 of the code is stored; NotificationReceiver shows the plain code derived
		// from the same email.
		business.setVerificationCode(Utils.md5(InternalStoreHelper
				.generate_verification_code(email)));
		array.put(business.toJSON());
		if (!InternalStoreHelper.WriteFile(BUSINESS_STORE, array.toString())) {
			return ReturnValue.IO_ERROR;
		}
		return ReturnValue.SUCCESS;
	}

	@Override
	public ReturnValue createCategory(String name) {
		// Only ids are kept unique here; two categories may share a name.
		BASE_DIR.mkdirs();
		String data = InternalStoreHelper.ReadFile(CATEGORIES_STORE);
		JSONArray array = new JSONArray();
		if (data != null) {
			try {
				array = new JSONArray(data);
			} catch (JSONException e) {
				e.printStackTrace();
				return ReturnValue.IO_ERROR;
			}
		}
		String id = "";
		do {
			id = Utils.generateRandom();
		} while (contains(array, "id", id) != -1);
		Category catg = new Category();
		catg.setID(id);
		catg.setName(name);
		array.put(catg.toJSON());
		if (!InternalStoreHelper.WriteFile(CATEGORIES_STORE,
				array.toString())) {
			return ReturnValue.IO_ERROR;
		}
		return ReturnValue.SUCCESS;
	}

	/**
	 * Returns the index of the first object whose field, read as a string, equals value, or -1.
	 * optString gives an empty string for a missing key. A JSONException stops the scan and also
	 * yields -1.
	 */
	private int contains(JSONArray array, String param, String value) {
		try {
			for (int i = 0; i < array.length(); i++) {
				if (array.getJSONObject(i).optString(param) != null && array.getJSONObject(i).optString(param).equals(value)) {
					return i;
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return -1;
	}

	@Override
	public Category getCategory(String id) {
		String data = InternalStoreHelper.ReadFile(CATEGORIES_STORE);
		if (data != null) {
			try {
				JSONArray array = new JSONArray(data);
				int p = contains(array, "id", id);
				if (p >= 0) {
					Category category = new Category();
					category.fromJSON(array.getJSONObject(p));
					return category;
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return null;
	}

	@Override
	public List<Offer> getNearOffers(final Location l, float radius) {
		List<Offer> list = new ArrayList<Offer>();
		String data = InternalStoreHelper.ReadFile(OFFER_STORE);
		if (data != null) {
			try {
				JSONArray array = new JSONArray(data);
				for (int i = 0; i < array.length(); i++) {
					JSONObject obj = array.getJSONObject(i);
					Offer offer = new Offer();
					offer.fromJSON(obj);
					// An offer is kept only if it lies within radius metres of l, is enabled, and
					// its end time in epoch milliseconds is still ahead of the current clock.
					if (offer.getLocation().distanceTo(l) <= radius && offer.isEnabled() && offer.getEndTime() > System.currentTimeMillis()) {
						list.add(offer);
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		// Sorts nearest first. Distances are recomputed on each comparison. A parse error midway
		// still returns the offers gathered before it, sorted.
		Collections.sort(list, new Comparator<Offer>() {
			@Override
			public int compare(Offer lhs, Offer rhs) {
				Float ldistance = lhs.getLocation().distanceTo(l);
				Float rdistance = rhs.getLocation().distanceTo(l);
				return ldistance.compareTo(rdistance);
			}
		});

		return list;
	}

	@Override
	public List<Offer> getOffersByCategory(String category) {
		List<Offer> list = new ArrayList<Offer>();
		String data = InternalStoreHelper.ReadFile(OFFER_STORE);
		if (data != null) {
			try {
				JSONArray array = new JSONArray(data);
				for (int i = 0; i < array.length(); i++) {
					JSONObject obj = array.getJSONObject(i);
					// A record without "category" throws here, ending the scan with the matches
					// found so far.
					if (obj.getString("category").equals(category)) {
						Offer offer = new Offer();
						offer.fromJSON(obj);
						list.add(offer);
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return list;
	}

	@Override
	public Offer getOfferDetails(String id) {
		String data = InternalStoreHelper.ReadFile(OFFER_STORE);
		try {
			if (data != null) {
				JSONArray array = new JSONArray(data);
				for (int i = 0; i < array.length(); i++) {
					JSONObject obj = array.getJSONObject(i);
					if (obj.getString("id").equals(id)) {
						Offer offer = new Offer();
						offer.fromJSON(obj);
						return offer;
					}
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return null;
	}

	@Override
	public ReturnValue createOffer(Offer offer) {
		BASE_DIR.mkdirs();
		String data = InternalStoreHelper.ReadFile(OFFER_STORE);
		JSONArray array = new JSONArray();
		if (data != null) {
			try {
				array = new JSONArray(data);
			} catch (JSONException e) {
				e.printStackTrace();
				return ReturnValue.IO_ERROR;
			}
		}
		// The offer's location is replaced by its business's location, so getNearOffers measures
		// from where the business is. This needs getBusiness to find that business id.
		offer.setLocation(getBusiness(offer.getBusinessID()).getLocation());
		String id = "";
		do {
			id = Utils.generateRandom();
		} while (contains(array, "id", id) != -1);
		// Any id the caller set is overwritten by the generated one.
		offer.setId(id);
		array.put(offer.toJSON());
		if (!InternalStoreHelper.WriteFile(OFFER_STORE, array.toString())) {
			return ReturnValue.IO_ERROR;
		}
		return ReturnValue.SUCCESS;
	}

	@Override
	public List<Offer> getOffersByBusinnes(String business_id) {
		List<Offer> list = new ArrayList<Offer>();
		String data = InternalStoreHelper.ReadFile(OFFER_STORE);
		if (data != null) {
			try {
				JSONArray array = new JSONArray(data);
				for (int i = 0; i < array.length(); i++) {
					JSONObject obj = array.getJSONObject(i);
					// Same partial-result behaviour as getOffersByCategory when a record lacks
					// "business".
					if (obj.getString("business").equals(business_id)) {
						Offer offer = new Offer();
						offer.fromJSON(obj);
						list.add(offer);
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return list;
	}

	@Override
	public List<Category> getCategories() {
		List<Category> catgs = new ArrayList<Category>();
		String data = InternalStoreHelper.ReadFile(CATEGORIES_STORE);
		if (data != null) {
			try {
				JSONArray array = new JSONArray(data);
				for (int i = 0; i < array.length(); i++) {
					Category catg = new Category();
					catg.fromJSON(array.getJSONObject(i));
					catgs.add(catg);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			// String.compareTo is case-sensitive, so "Zapatos" sorts before "bares" because
			// uppercase letters have lower UTF-16 values.
			Collections.sort(catgs, new Comparator<Category>() {
				@Override
				public int compare(Category lhs, Category rhs) {
					return lhs.getName().compareTo(rhs.getName());
				}
			});
		}
		return catgs;
	}
}
