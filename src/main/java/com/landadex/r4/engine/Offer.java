/*
 * Models one offer and converts it to and from JSON. fromJSON fills the fields from a JSON object
 * and resolves the business and category ids through the shared store from API.getIOLayer, on the
 * calling thread. toJSON writes the ids but not the resolved objects. The offer type is kept as an
 * int that indexes OfferType.
 */
package com.landadex.r4.engine;

import android.location.Location;

import org.json.JSONException;
import org.json.JSONObject;

public class Offer {
	String product, business_id, category_id;
	Business business;
	Category category;
	Location location;
	int type;
	String value;
	String image;
	String offer_id;
	String details;
	long endTime;
	boolean enabled;

	public boolean isEnabled() {
		return enabled;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	public long getEndTime() {
		return endTime;
	}

	public void setEndTime(long endTime) {
		this.endTime = endTime;
	}

	public String getDetails() {
		return details;
	}

	public void setDetails(String details) {
		this.details = details;
	}

	public String getCategory_id() {
		return category_id;
	}

	public void setCategory_id(String category_id) {
		this.category_id = category_id;
	}

	public String getImage() {
		return image;
	}

	public void setImage(String image) {
		this.image = image;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	public String getBusinessID() {
		return business_id;
	}

	public Business getBusiness() {
		return business;
	}

	public void setBusinessID(String id) {
		business_id = id;
	}

	public String getProduct() {
		return product;
	}

	public void setProduct(String product) {
		this.product = product;
	}

	public OfferType getType() {
		// type must be 0 to 2 or the values() lookup throws ArrayIndexOutOfBoundsException; for
		// example, a JSON type of 1 gives StaticPrice.
		return OfferType.values()[type];
	}

	public void setType(OfferType type) {
		this.type = type.id;
	}

	public void setType(int id) {
		// Stores the raw id unchecked, so a bad value only fails later in getType.
		this.type = id;
	}

	public Location getLocation() {
		return location;
	}

	public void setLocation(Location location) {
		this.location = location;
	}

	public String getId() {
		return offer_id;
	}

	public void setId(String id) {
		this.offer_id = id;
	}

	public void fromJSON(JSONObject obj) {
		setId(obj.optString("id"));
		product = obj.optString("product");
		business_id = obj.optString("business");
		business = API.getIOLayer().getBusiness(business_id);
		category_id = obj.optString("category");
		category = API.getIOLayer().getCategory(category_id);
		endTime = obj.optLong("endTime");
		type = obj.optInt("type");
		value = obj.optString("value");
		image = obj.optString("image");
		details = obj.optString("details");
		// A missing "enabled" key counts as enabled, while missing numbers become 0 and missing
		// strings become empty.
		enabled = obj.optBoolean("enabled", true);
		// A missing location object still gives a Location at 0, 0 through LocationJSON.
		location = LocationJSON.getLocation(obj.optJSONObject("location"));
	}

	public JSONObject toJSON() {
		JSONObject obj = new JSONObject();
		try {
			obj.put("id", getId());
			obj.put("product", product);
			obj.put("business", business_id);
			obj.put("category", category_id);
			obj.put("endTime", endTime);
			obj.put("type", type);
			obj.put("value", value);
			obj.put("image", image);
			obj.put("details", details);
			obj.put("enabled", enabled);
			// A null location is written as an empty JSON object.
			obj.put("location", LocationJSON.saveLocation(location));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return obj;
	}

	public static enum OfferType {
		/**
		 * Each id equals the constant's ordinal, which getType relies on when it maps the stored
		 * int back through values().
		 */
		Discount(0), StaticPrice(1), Refound(2);
		int id = 0;

		private OfferType(int id) {
			this.id = id;
		}
	}

}
