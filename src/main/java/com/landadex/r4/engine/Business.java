/*
 * Holds one business record and converts it to and from JSON. fromJSON and toJSON use the same
 * seven keys, with the desc field stored under "description" and the location converted by
 * LocationJSON in both directions. Only id, name and location have getters; the other fields are
 * reachable through the setters and the JSON form.
 */
package com.landadex.r4.engine;

import android.location.Location;

import org.json.JSONException;
import org.json.JSONObject;

public class Business {
	private String id;
	private String name;
	private String desc;
	private String email;
	private String token;
	private String verification_code;
	private Location location;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setDesc(String desc) {
		this.desc = desc;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	/**
	 * The md5 of the password, as the store keeps it.
	 */
	public void setToken(String token) {
		this.token = token;
	}

	public void setVerificationCode(String verification_code) {
		this.verification_code = verification_code;
	}

	public Location getLocation() {
		return location;
	}

	public void setLocation(Location location) {
		this.location = location;
	}

	/**
	 * Missing keys become empty strings; a missing location gives a Location at 0,0.
	 */
	public void fromJSON(JSONObject obj) {
		id = obj.optString("id");
		name = obj.optString("name");
		desc = obj.optString("description");
		email = obj.optString("email");
		token = obj.optString("token");
		verification_code = obj.optString("verification_code");
		location = LocationJSON.getLocation(obj.optJSONObject("location"));
	}

	public JSONObject toJSON() {
		JSONObject obj = new JSONObject();
		try {
			// JSONObject.put with a null value leaves the key out, so fields that were never set
			// are absent from the output rather than written as null.
			obj.put("id", id);
			obj.put("name", name);
			obj.put("description", desc);
			obj.put("email", email);
			obj.put("token", token);
			obj.put("verification_code", verification_code);
			obj.put("location", LocationJSON.saveLocation(location));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return obj;
	}
}
