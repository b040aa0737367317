/*
 * Runs a four-step business sign-up wizard whose current step lives in pos; updateView shows the
 * matching step layout and title, and button1's click handler validates the visible step and
 * advances. Entering step 1 starts location updates and shows waiting dialog 3, which the first
 * fix dismisses, while a map tap records selected_loc and re-enables the button. Step 2 validates
 * email and passwords, asks for confirmation, then moves to step 3 and calls API.createBusiness,
 * whose listener either returns to step 2 with an error or opens success dialog 2. That dialog
 * sets the activity result, starts a delayed broadcast and finishes the screen.
 */
package com.landadex.r4;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.landadex.r4.engine.API;
import com.landadex.r4.store.IOLayer;

public class SigupActivity extends SherlockActivity implements
		LocationListener, GoogleMap.OnMapClickListener, View.OnClickListener {
	/**
	 * Current wizard step: 0 business info, 1 map location, 2 contact details, 3 request in
	 * progress; updateView and onClick both branch on it.
	 */
	int pos = 0;

	/**
	 * Assigned only by enableLoc when step 1 begins, so it is null before then, which is why
	 * onDestroy checks it.
	 */
	LocationManager locationManager;
	Marker current_marker;
	/**
	 * Kept so the previous marker can be removed before the next tap adds a new one.
	 */
	Marker selected_marker;

	/**
	 * Point tapped on the map; step 1 advances only once this is non-null, and it becomes the
	 * location sent with the request.
	 */
	LatLng selected_loc;
	/**
	 * Latest device fix; null means no fix has arrived yet, which onLocationChanged uses to spot
	 * the first one.
	 */
	LatLng current_loc;

	private String provider;
	private GoogleMap map;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_sigup);
		((Button) findViewById(R.id.button1)).setOnClickListener(this);

		MapFragment mapFragment = (MapFragment) getFragmentManager()
				.findFragmentById(R.id.map_fragment);

		// getMap can return null, and then no click listener is set, so no point can be picked and
		// step 1 cannot advance.
		map = mapFragment.getMap();
		if (map != null) {
			map.setOnMapClickListener(this);
		}

		// pos starts at 0, so the business-info step is shown first.
		updateView();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Leaving the screen on the map step stops its location updates too.
		if (locationManager != null) {
			locationManager.removeUpdates(this);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getSupportMenuInflater().inflate(R.menu.sigup, menu);
		return true;
	}

	/**
	 * Registers this activity for updates from each enabled provider, every 400 ms or 1 m of
	 * movement. With GPS off it also shows a toast and opens the system location settings, and
	 * only the network provider is registered if that one is on; with both off no provider is
	 * registered and no fix arrives.
	 */
	void enableLoc() {
		LocationManager lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		boolean gps_enabled = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
		boolean network_enabled = lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);

		if (!gps_enabled) {
			Toast.makeText(SigupActivity.this, "GPS signal not found",
					Toast.LENGTH_LONG).show();
			Intent viewIntent = new Intent(
					Settings.ACTION_LOCATION_SOURCE_SETTINGS);
			startActivity(viewIntent);// launching Setting intent.

		}

		// onClick and onDestroy call removeUpdates on this field, so it is set even when no
		// provider gets registered.
		locationManager = (LocationManager) this
				.getSystemService(Context.LOCATION_SERVICE);
		if (gps_enabled)
			locationManager.requestLocationUpdates(
					LocationManager.GPS_PROVIDER, 400, 1, this);

		if (network_enabled)
			locationManager.requestLocationUpdates(
					LocationManager.NETWORK_PROVIDER, 400, 1, this);
	}

	@Override
	public void onLocationChanged(Location location) {

		// Taken before current_loc is overwritten; checked afterwards, every fix would look like a
		// repeat.
		boolean first = current_loc == null;

		current_loc = new LatLng(location.getLatitude(), location.getLongitude());

		// Center the map, if there is one, only on the first fix and dismiss the waiting dialog
		if (first) {
			if (map != null)
				map.moveCamera(CameraUpdateFactory
						.newLatLngZoom(current_loc, 15.0f));
			// Closes the waiting dialog opened when step 1 began; removeDialog also drops the
			// cached instance, so a later showDialog(3) builds a fresh one.
			removeDialog(3);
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
	public void onMapClick(LatLng point) {
		// Only one chosen point exists at a time: tapping A then B leaves just B's marker and
		// selected_loc equal to B.
		if (selected_marker != null) {
			selected_marker.remove();
		}

		selected_loc = point;
		selected_marker = map.addMarker(new MarkerOptions()
				.position(selected_loc));

		// The button was disabled on entering step 1, so this first tap is what lets the user move
		// on.
		findViewById(R.id.button1).setEnabled(true);
	}

	/**
	 * Hides all four step containers, then shows only the one for pos and sets its title; a pos
	 * outside 0 to 3 leaves every step hidden.
	 */
	public void updateView() {

		findViewById(R.id.step1).setVisibility(View.GONE);
		findViewById(R.id.step2).setVisibility(View.GONE);
		findViewById(R.id.step3).setVisibility(View.GONE);
		findViewById(R.id.step4).setVisibility(View.GONE);

		if (pos == 0) {
			getSupportActionBar().setTitle("Información del negocio");
			findViewById(R.id.step1).setVisibility(View.VISIBLE);

		} else if (pos == 1) {
			getSupportActionBar().setTitle("Geolocalización del negocio");
			findViewById(R.id.step2).setVisibility(View.VISIBLE);

		} else if (pos == 2) {
			getSupportActionBar().setTitle("Informcación de contacto");
			findViewById(R.id.step3).setVisibility(View.VISIBLE);
		} else if (pos == 3) {
			getSupportActionBar().setTitle("Solicitando cuenta");
			findViewById(R.id.step4).setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Handles button1, the only view given this listener; at pos 3 no branch matches, and the
	 * button is hidden by then anyway.
	 */
	@Override
	public void onClick(View v) {

		// If action button had pressed
		if (pos == 0) {
			((EditText) findViewById(R.id.editText2)).setError(null);
			((EditText) findViewById(R.id.editText1)).setError(null);

			String name = ((EditText) findViewById(R.id.editText1)).getText()
					.toString();
			String desc = ((EditText) findViewById(R.id.editText2)).getText()
					.toString();

			// Checks stop at the first empty field, so one click marks at most one error.
			if (name.length() == 0) {
				((EditText) findViewById(R.id.editText1))
						.setError(getString(R.string.error_field_required));
				((EditText) findViewById(R.id.editText1)).requestFocus();
			} else if (desc.length() == 0) {
				((EditText) findViewById(R.id.editText2))
						.setError(getString(R.string.error_field_required));
				((EditText) findViewById(R.id.editText2)).requestFocus();
			} else {
				// The button is disabled before updates start so the map step cannot be passed
				// without a tap, and dialog 3 opens after the request so the first fix can close
				// it.
				pos = 1;
				findViewById(R.id.button1).setEnabled(false);
				updateView();
				enableLoc();
				showDialog(3);
			}
		} else if (pos == 1) {
			// Without a tapped point the click does nothing.
			if (selected_loc != null) {
				pos = 2;
				// locationManager was set by enableLoc on the way into step 1, and updates are
				// only needed on the map step.
				locationManager.removeUpdates(this);
				updateView();
			}
		} else if (pos == 2) {
			((EditText) findViewById(R.id.email)).setError(null);
			((EditText) findViewById(R.id.pass1)).setError(null);
			((EditText) findViewById(R.id.pass2)).setError(null);

			// Name and description are re-read from step 1's fields, which stay in the layout
			// while hidden.
			final String name = ((EditText) findViewById(R.id.editText1)).getText()
					.toString();
			final String desc = ((EditText) findViewById(R.id.editText2)).getText()
					.toString();
			final String email = ((EditText) findViewById(R.id.email)).getText()
					.toString();
			final String pass1 = ((EditText) findViewById(R.id.pass1))
					.getText().toString();
			String pass2 = ((EditText) findViewById(R.id.pass2)).getText()
					.toString();

			// Order: email present, email contains '@', both passwords present, passwords equal;
			// for example 'a@b' with passwords 'x' and 'y' passes the first four checks and fails
			// the last, marking pass2.
			if (email.isEmpty()) {
				((EditText) findViewById(R.id.email))
						.setError(getString(R.string.error_field_required));
				((EditText) findViewById(R.id.email)).requestFocus();
			} else if (!email.contains("@")) {
				((EditText) findViewById(R.id.email))
						.setError(getString(R.string.error_invalid_email));
				((EditText) findViewById(R.id.email)).requestFocus();
			} else if (pass1.isEmpty()) {
				((EditText) findViewById(R.id.pass1))
						.setError(getString(R.string.error_field_required));
				((EditText) findViewById(R.id.pass1)).requestFocus();
			} else if (pass2.isEmpty()) {
				((EditText) findViewById(R.id.pass2))
						.setError(getString(R.string.error_field_required));
				((EditText) findViewById(R.id.pass2)).requestFocus();
			} else if (!pass1.equals(pass2)) {
				((EditText) findViewById(R.id.pass2))
						.setError(getString(R.string.error_password_not_macth));
				((EditText) findViewById(R.id.pass2)).requestFocus();
			} else {
				// Hiding the button blocks a second submission while the notice and request are
				// pending; each failure path below shows it again.
				findViewById(R.id.button1).setVisibility(View.GONE);

				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle("Información importante!");
				builder.setMessage("La información de esta aplicación quedarán almacenada en el dispositivo, si bien el código de verificación sera notificado por la aplicación en unos instantes (10 s), para así representar la espera mientras los administradores de la aplicación confirman a la empresa.\n\nTodas las contraseñas incluido el código de verificación están codificados utilizando el Agoritmo MD5");
				builder.setPositiveButton(android.R.string.ok,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialogInterface,
									int i) {
								// The request starts only after the notice is accepted; pos 3
								// shows the waiting step.
								pos = 3;
								updateView();

								// createBusiness takes an Android Location, so the chosen LatLng
								// is copied into one with an empty provider name.
								Location loc = new Location("");
								loc.setLongitude(selected_loc.longitude);
								loc.setLatitude(selected_loc.latitude);

								API.createBusiness(name, desc, email, pass1,
										loc,
										new API.Listenner<IOLayer.ReturnValue>() {
											@Override
											public boolean onRecive(
													IOLayer.ReturnValue type) {

												// Blocks whatever thread runs this callback for 2 s
												// before the result is handled.
												try {
													Thread.sleep(2000);
												} catch (InterruptedException e) {
													e.printStackTrace();
												}

												// EMAIL_ERROR returns to step 2 with the email field
												// marked; SUCCESS opens dialog 2; any other value
												// returns to step 2 with generic error dialog 1.
												if (type == IOLayer.ReturnValue.EMAIL_ERROR) {
													pos = 2;
													updateView();
													((EditText) findViewById(R.id.email))
															.setError(getString(R.string.error_email_used));
													((EditText) findViewById(R.id.email))
															.requestFocus();
													findViewById(R.id.button1)
															.setVisibility(
																	View.VISIBLE);
												} else if (type == IOLayer.ReturnValue.SUCCESS) {
													showDialog(2);
												} else {
													pos = 2;
													updateView();
													showDialog(1);
													findViewById(R.id.button1)
															.setVisibility(
																	View.VISIBLE);
												}

												return false;
											}

											@Override
											public boolean onError(Exception ex) {

												// An exception is handled like an unrecognised
												// result: back to step 2, dialog 1, button shown
												// again.
												pos = 2;
												updateView();
												showDialog(1);
												findViewById(R.id.button1)
														.setVisibility(
																View.VISIBLE);

												return false;
											}
										});
							}
						});
				builder.setIcon(android.R.drawable.ic_dialog_info);
				builder.create().show();
			}

		}
	}

	/**
	 * Builds the dialogs requested through showDialog: 1 generic error, 2 success with an
	 * account-setup choice, 3 location wait; other ids go to the superclass. The framework caches
	 * each one after it is first created.
	 */
	@Override
	@Deprecated
	protected Dialog onCreateDialog(int id) {
		Dialog r = null;
		if (id == 1) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle("Error");
			builder.setMessage("Ha ocurrido un error mientras se creaba el negocio.");
			builder.setPositiveButton(android.R.string.ok, null);
			builder.setIcon(android.R.drawable.ic_dialog_alert);
			r = builder.create();
		} else if (id == 2) {
			// Read when the dialog is first built, which happens after a successful request, so
			// they hold the submitted values.
			final String email = ((EditText) findViewById(R.id.email))
					.getText().toString();
			final String pass1 = ((EditText) findViewById(R.id.pass1))
					.getText().toString();

			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle("Negocio creado correctamente!");
			builder.setMessage("Buenas noticias! Su petición para incluir su negocio en esta aplicación se ha realizado correctamente.\n\nCuando verifiquemos su negocio podrá empezar a crear ofertas. Mientras tanto ¿Desea configurar ahora su dispositivo con esta cuenta?");
			builder.setIcon(android.R.drawable.ic_input_add);

			builder.setPositiveButton(android.R.string.ok,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialogInterface,
								int i) {

							// OK hands the email and the first password, under the key "token",
							// back to the caller as the result; Cancel sets no result.
							Intent d = new Intent();
							d.putExtra("email", email);
							d.putExtra("token", pass1);

							setResult(RESULT_OK, d);

							// Both buttons start the delayed broadcast before finishing the
							// activity.
							test_propuses_send_verification_code(email, pass1);

							finish();
						}

					});

			builder.setNegativeButton(android.R.string.cancel,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialogInterface,
								int i) {
							test_propuses_send_verification_code(email, pass1);

							finish();
						}
					});

			// Not cancelable, so the user must press one of the two buttons, and either one
			// finishes the activity.
			builder.setCancelable(false);
			r = builder.create();
		} else if (id == 3) {
			// A plain progress dialog; it is closed by removeDialog(3) on the first location fix.
			r = new ProgressDialog(this);
			((ProgressDialog) r).setMessage("Esperando ubicación...");
		} else {
			r = super.onCreateDialog(id);
		}
		return r;
	}

	/**
	 * Runs on a background thread that outlives finish(). After 15 s it broadcasts
	 * com.landadex.r4.NOTIFY with the email and token.
	 */
	public void test_propuses_send_verification_code(final String email,
			final String token) {

		// A new thread is started on each call and no reference is kept, so nothing here can
		// interrupt it.
		new Thread(new Runnable() {

			@Override
			public void run() {

				try {
					Thread.sleep(15000);

					Intent i = new Intent("com.landadex.r4.NOTIFY");
					// setPackage limits delivery to receivers inside this app's own package.
					i.setPackage(SigupActivity.this.getPackageName());
					i.putExtra("email", email);
					i.putExtra("token", token);
					sendBroadcast(i);

				} catch (InterruptedException e) {
					// If the wait is interrupted, the stack trace is printed and nothing is
					// broadcast.
					e.printStackTrace();
				}

			}
		}).start();

	}
}
