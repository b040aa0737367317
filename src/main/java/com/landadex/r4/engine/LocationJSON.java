/*
 * Converts an Android Location to and from a JSON object that holds only "latitude" and
 * "longitude".
 */
package com.landadex.r4.engine;

import android.location.Location;

import org.json.JSONException;
import org.json.JSONObject;

public class LocationJSON {
	public static Location getLocation(JSONObject obj){
		// A null or incomplete object still yields a Location, with 0 for any coordinate not read
		// before the exception.
		Location loc=new Location("");
		if(obj!=null)
			try {
				loc.setLatitude(obj.getDouble("latitude"));
				loc.setLongitude(obj.getDouble("longitude"));
			} catch (JSONException e) {
				e.printStackTrace();
			}
		return loc;
	}
	public static JSONObject saveLocation(Location loc){
		JSONObject obj=new JSONObject();
		if(loc!=null)
		try {
			obj.put("latitude", loc.getLatitude());
			obj.put("longitude", loc.getLongitude());
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return obj;
	}
}
