/*
 * Stand-in for Google's Marker: one marker kept by the GoogleMap stand-in until removed.
 */
package com.google.android.gms.maps.model;

import java.util.List;

public final class Marker {
	private final List<Marker> map;
	private final LatLng position;
	private final String title;

	public Marker(List<Marker> map, LatLng position, String title) {
		this.map = map;
		this.position = position;
		this.title = title;
	}

	public void remove() {
		map.remove(this);
	}

	public LatLng getPosition() {
		return position;
	}

	public String getTitle() {
		return title;
	}
}
