/*
 * Stand-in for Google's GoogleMap: it draws nothing, but keeps the camera and the markers it is
 * given and passes clicks to its listener.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

public final class GoogleMap {
	public interface OnMapClickListener {
		void onMapClick(LatLng point);
	}

	private final List<Marker> markers = new ArrayList<Marker>();
	private OnMapClickListener clickListener;
	private CameraUpdate camera;

	public void setOnMapClickListener(OnMapClickListener listener) {
		clickListener = listener;
	}

	public void moveCamera(CameraUpdate update) {
		camera = update;
	}

	public Marker addMarker(MarkerOptions options) {
		Marker marker = new Marker(markers, options.getPosition(), options.getTitle());
		markers.add(marker);
		return marker;
	}

	/** Takes every marker off the map. */
	public void clear() {
		markers.clear();
	}

	/** What a tap on the map at that point does. */
	public void click(LatLng point) {
		if (clickListener != null)
			clickListener.onMapClick(point);
	}

	public CameraUpdate getCamera() {
		return camera;
	}

	public List<Marker> getMarkers() {
		return markers;
	}
}
