/*
 * Lists offers near the user's position. enableGEO runs when the activity is created and again on
 * each resume. If the "geo" preference is on and a GPS or network provider is enabled, it
 * subscribes this fragment to location updates and, when a saved position exists, asks API for
 * near offers right away. Each location update starts a new near-offers request, and onPause
 * unsubscribes so updates stop while the fragment is in the background. Results replace the
 * adapter's contents.
 */
package com.landadex.r4.fragments;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.preference.PreferenceManager;

import com.actionbarsherlock.app.SherlockListFragment;
import com.nhaarman.listviewanimations.swinginadapters.prepared.AlphaInAnimationAdapter;
import com.landadex.r4.adapter.OfferAdapter;
import com.landadex.r4.engine.API;
import com.landadex.r4.engine.Offer;

import java.util.List;

public class OffertsFragment extends SherlockListFragment implements
		LocationListener, API.Listenner<List<Offer>> {
	/**
	 * Holds the most recently constructed instance. It is set in the constructor and cleared when
	 * that instance is destroyed.
	 */
	public static OffertsFragment mInstance;

	public OffertsFragment() {
		mInstance = this;
	}

	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		adapter = new OfferAdapter(getActivity());
		AlphaInAnimationAdapter alphaInAnimationAdapter = new AlphaInAnimationAdapter(
				adapter);
		alphaInAnimationAdapter.setAbsListView(getListView());
		setListAdapter(alphaInAnimationAdapter);
		setListShown(false);
		enableGEO();
	}

	private void enableGEO() {
		if (PreferenceManager.getDefaultSharedPreferences(getActivity())
				.getBoolean("geo", false)) {

			LocationManager service = (LocationManager) getActivity()
					.getSystemService(Context.LOCATION_SERVICE);
			boolean enabledGPS = service
					.isProviderEnabled(LocationManager.GPS_PROVIDER);
			boolean enabledWiFi = service
					.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
			if (enabledGPS || enabledWiFi) {
				locationManager = (LocationManager) getActivity()
						.getSystemService(Context.LOCATION_SERVICE);
				// Updates are requested from each enabled provider at most every 400 ms and after
				// a move of at least 1 metre.
				if (enabledGPS)
					locationManager.requestLocationUpdates(
							LocationManager.GPS_PROVIDER, 400, 1, this);
				if (enabledWiFi)
					locationManager.requestLocationUpdates(
							LocationManager.NETWORK_PROVIDER, 400, 1, this);
				// The presence of "last_position" gates reading the saved floats; a missing
				// "last_long" or "last_lati" then reads as 0.
				if (PreferenceManager.getDefaultSharedPreferences(getActivity())
						.contains("last_position")) {
					float lng = PreferenceManager
							.getDefaultSharedPreferences(getActivity())
							.getFloat("last_long", 0);
					float lat = PreferenceManager
							.getDefaultSharedPreferences(getActivity())
							.getFloat("last_lati", 0);
					Location loc = new Location("");
					loc.setLatitude(lat);
					loc.setLongitude(lng);
					API.getNearOffers(loc, 1000, this);
				}
			} else {
				// With both providers off, no request is made and the user is offered a shortcut
				// to the system location settings.
				AlertDialog.Builder b = new AlertDialog.Builder(getActivity());
				b.setTitle("No hay servicios de posicionamiento");
				b.setMessage("¿Desas activarlos ahora?");
				b.setPositiveButton(android.R.string.ok,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								Intent intent = new Intent(
										android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
								startActivity(intent);
							}
						});
				b.create().show();
			}
		} else {
			// Reached when the "geo" preference is off: no location request is made, and this
			// message replaces the progress view.
			setEmptyText(
					"La localización por zona no esta disponible. Para solucionarlo: Menu -> Ajustes -> Hablitar GPS/Network");
			setListShown(true);

		}
	}

	private OfferAdapter adapter;

	@Override
	public void onPause() {
		super.onPause();
		// locationManager is set only when enableGEO found a provider, so it may be null here.
		if (locationManager != null)
			locationManager.removeUpdates(this);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Cleared only if no newer instance has taken the field since.
		if (mInstance == this)
			mInstance = null;
	}

	@Override
	public void onResume() {
		super.onResume();
		enableGEO();
	}

	private LocationManager locationManager;

	@Override
	public void onLocationChanged(Location location) {
		// The adapter also gets the new position and is told to redraw, so the list updates with
		// it before the new results arrive.
		API.getNearOffers(location, 1000, this);
		adapter.setLocation(location);
		adapter.notifyDataSetChanged();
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
	public boolean onRecive(List<Offer> dataset) {
		// An answer that comes after the page's view is gone is dropped.
		if (getView() == null)
			return false;
		// Clearing first makes each answer replace the previous list instead of adding to it.
		adapter.clear();
		adapter.addAll(dataset);
		setListShown(true);
		setEmptyText("No hay ninguna oferta en tus alrededores :(");
		return false;
	}

	@Override
	public boolean onError(Exception e) {
		if (getView() == null)
			return false;
		adapter.clear();
		setEmptyText("No se han podido cargar los datos");
		setListShown(true);
		return false;
	}
}
