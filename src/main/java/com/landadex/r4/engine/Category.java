/*
 * Holds a category's id and name and converts it to and from a JSON object with the keys "id" and
 * "name".
 */
package com.landadex.r4.engine;

import org.json.JSONException;
import org.json.JSONObject;

public class Category {
	private String catg_id;
	private String name;
	public String getID(){
		return catg_id;
	}
	public void setID(String catg_id){
		this.catg_id=catg_id;
	}
	public String getName(){
		return name;
	}
	public void setName(String name){
		this.name=name;
	}
	public void fromJSON(JSONObject obj){
		// optString gives an empty string, not null, for a missing key.
		setID(obj.optString("id"));
		setName(obj.optString("name"));
	}
	public JSONObject toJSON(){
		JSONObject obj=new JSONObject();
		try {
			obj.put("id", getID()).put("name", getName());
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return obj;
	}
}
