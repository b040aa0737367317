/*
 * Shows a map centred on the device's location and marks each business with offers near the latest
 * fix. Location updates are requested in enableLoc on create and on every resume, and removed on
 * pause. Each fix sends API.getNearOffers a request with 1000, and onRecive groups the returned
 * offers by business id and redraws all markers. Progress dialog 0 stays up until the first fix,
 * which also moves the camera. With a null map none of this is set up.
 */
package com.landadex.r4;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.provider.Settings;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockActivity;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.landadex.r4.adapter.OfferAdapter;
import com.landadex.r4.engine.API;
import com.landadex.r4.engine.Business;
import com.landadex.r4.engine.Offer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class MapActivity extends SherlockActivity implements GoogleMap.OnMapClickListener, LocationListener,
	API.Listenner<List<Offer>> {

	private GoogleMap map;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_map);

		// A null map skips the click listener, the dialog and location setup, and enableLoc checks
		// for it again.
		map = ((MapFragment) getFragmentManager().findFragmentById(R.id.map_fragment)).getMap();
		if (map != null) {
			map.setOnMapClickListener(this);

			showDialog(0);
			enableLoc();
		}
	}

	@Override
	@Deprecated
	protected Dialog onCreateDialog(int id) {
		if (id == 0) {
			ProgressDialog progress = new ProgressDialog(this);
			progress.setMessage("Esperando ubicación...");
			return progress;
		}
		return super.onCreateDialog(id);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// locationManager stays null until enableLoc has run with a map, so pausing before that
		// skips removal.
		if (locationManager != null) {
			locationManager.removeUpdates(this);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		enableLoc();
	}

	Marker current_marker;
	/**
	 * This flag limits the settings screen to opening once for this activity, though onResume
	 * calls enableLoc again after returning from it.
	 */
	boolean settings_opened = false;

	void enableLoc() {
		if (map != null) {
			LocationManager service = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
			boolean enabledGPS = service.isProviderEnabled(LocationManager.GPS_PROVIDER);
			boolean enabledWiFi = service.isProviderEnabled(LocationManager.NETWORK_PROVIDER);

			// Without GPS the location settings screen opens, once for this screen. Network updates
			// are still requested if that provider is on.
			if (!enabledGPS && !settings_opened) {
				settings_opened = true;
				Toast.makeText(this, "GPS signal not found", Toast.LENGTH_LONG).show();
				Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
				startActivity(intent);
			}
			locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

			if (enabledGPS) {
				// Updates arrive at most every 400 ms and only after a move of at least 1 metre,
				// and the same values are used for the network provider.
				locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 400, 1, this);
			}
			if (enabledWiFi) {
				locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 400, 1, this);
			}

		}
	}

	@Override
	public void onMapClick(LatLng point) {
	}

	LocationManager locationManager;
	private String provider;

	LatLng current_loc;

	@Override
	public void onLocationChanged(Location location) {
		// only the first location fix moves the camera
		boolean move_camera = current_loc == null;

		current_loc = new LatLng(location.getLatitude(), location.getLongitude());
		// Every fix sends a new request, not just the first, so markers follow the user.
		API.getNearOffers(location, 1000, this);

		if (move_camera) {
			// Zoom 15 is applied once, and later fixes leave the camera where the user put it.
			map.moveCamera(CameraUpdateFactory.newLatLngZoom(current_loc, 15));
			removeDialog(0);
		}

	}

	@Override
	public void onProviderDisabled(String provider) {
	}

	@Override
	public void onProviderEnabled(String provider) {
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
	}

	@Override
	public boolean onRecive(List<Offer> list) {
		// Groups offers by business id. For example, offers A1 and A2 from business "a" plus B1
		// from "b" give two lists and two markers, and the marker for "a" lists both titles, one
		// per line.
		HashMap<String, List<Offer>> hash = new HashMap<String, List<Offer>>();
		for (int i = 0; i < list.size(); i++) {
			List<Offer> off_list = hash.get(list.get(i).getBusinessID());

			if (off_list == null) {
				off_list = new ArrayList<Offer>();
			}
			off_list.add(list.get(i));
			hash.put(list.get(i).getBusinessID(), off_list);
		}
		// Each answer replaces the markers of the one before.
		map.clear();
		for (String key : hash.keySet()) {
			String data = "";
			Business b = null;
			List<Offer> offers = hash.get(key);
			for (int i = 0; i < offers.size(); i++) {
				// After the loop, b is the business of the last offer in the group, and its
				// location places the marker.
				b = offers.get(i).getBusiness();
				data += OfferAdapter.getTitle(offers.get(i)) + "\n";
			}
			// A group whose last offer has no business gets no marker.
			if (b != null) {
				map.addMarker(new MarkerOptions().position(
					new LatLng(b.getLocation().getLatitude(), b.getLocation().getLongitude()))
					.title(b.getName() + "\nOfertas: \n" + data));
			}
		}
		return false;
	}

	@Override
	public boolean onError(Exception ex) {
		// Errors are ignored, and markers from the last answer stay on the map.
		return false;
	}
}
