/*
 * Drives the sign-up screen under Robolectric through its steps: a business name and description,
 * then a point picked on the map once a GPS fix arrives, then an email and passwords sent to the
 * store. The helpers type into fields and press the shared next button, and openContactStep and
 * send chain them so that each test starts from a known step. Tests check the finishing activity's
 * result, the error on each field, the location manager's listeners and a notification posted
 * after a delay. The store reached through API keeps its data across one test, so an account made
 * beforehand can make the email check fail.
 */
package com.landadex.r4;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.view.View;
import android.widget.EditText;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.landadex.r4.engine.API;
import com.landadex.r4.store.InternalStoreHelper;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

public class SignUpTest extends AppTestBase {

	/**
	 * Each helper or test that builds a screen replaces this, and every helper reads its views
	 * from it.
	 */
	SigupActivity activity;

	/** Fills step 1, picks a point on the map in step 2 and stops on step 3. */
	void openContactStep() throws Exception {
		// GPS is switched on before the screen is built because the map step listens for location
		// updates, as the updates test checks.
		LocationManager lm = (LocationManager) org.robolectric.RuntimeEnvironment.getApplication()
			.getSystemService(Context.LOCATION_SERVICE);
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		activity = Robolectric.buildActivity(SigupActivity.class).setup().get();
		type(R.id.editText1, "Bar Pepe");
		type(R.id.editText2, "Tapas");
		next();
		assertEquals(View.VISIBLE, activity.findViewById(R.id.step2).getVisibility());
		// Until a location arrives, next stays disabled and dialog 3 is showing.
		assertFalse(activity.findViewById(R.id.button1).isEnabled());
		assertTrue(shadowOf(activity).getDialogById(3).isShowing());

		// The simulated fix centres the camera on it, so the map stub reads back latitude 40.4168.
		// The click at 40.5, -3.5 goes through the stub's click listener and becomes the business
		// location.
		shadowOf(lm).simulateLocation(at(40.4168, -3.7038));
		// Waits until dialog 3 is gone, that is, until the screen has handled the fix.
		idleUntil(() -> shadowOf(activity).getDialogById(3) == null);
		GoogleMap map = ((MapFragment) activity.getFragmentManager().findFragmentById(R.id.map_fragment)).getMap();
		assertEquals(40.4168, map.getCamera().target.latitude, 1e-9);
		map.click(new LatLng(40.5, -3.5));
		next();
		assertEquals(View.VISIBLE, activity.findViewById(R.id.step3).getVisibility());
	}

	void type(int id, String text) {
		((EditText) activity.findViewById(id)).setText(text);
	}

	/**
	 * Every step uses this one button to validate and advance, so a click either moves on or sets
	 * an error on one field.
	 */
	void next() {
		activity.findViewById(R.id.button1).performClick();
	}

	/** Sends the contact step and accepts the notice; the answer comes after the screen's 2 s wait. */
	void send(String email) throws Exception {
		// Both passwords match, so only the store's answer can stop the sign-up.
		type(R.id.email, email);
		type(R.id.pass1, "secret");
		type(R.id.pass2, "secret");
		next();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Stops waiting once step4 is gone or dialog 2 exists. The used-email test leaves by the
		// first condition and the successful sign-up by the second.
		idleUntil(() -> activity.findViewById(R.id.step4).getVisibility() == View.GONE
			|| shadowOf(activity).getDialogById(2) != null);
	}

	/**
	 * Null when the field has no error, which is how a fixed field is checked to be cleared.
	 */
	CharSequence error(int id) {
		return ((EditText) activity.findViewById(id)).getError();
	}

	@Test
	public void signUpCreatesTheBusinessAndReturnsTheAccount() throws Exception {
		openContactStep();
		send("pepe@bar.es");
		((AlertDialog) shadowOf(activity).getDialogById(2)).getButton(AlertDialog.BUTTON_POSITIVE).performClick();

		// Accepting dialog 2 finishes the screen with RESULT_OK. The token extra equals the typed
		// password.
		idleUntil(() -> activity.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
		Intent result = shadowOf(activity).getResultIntent();
		assertEquals("pepe@bar.es", result.getStringExtra("email"));
		assertEquals("secret", result.getStringExtra("token"));
		// Logging in proves the account was stored with the name from step 1 and the clicked point
		// at 40.5, not the GPS fix at 40.4168.
		assertEquals("Bar Pepe", API.getIOLayer().loginBusiness("pepe@bar.es", "secret").getName());
		assertEquals(40.5, API.getIOLayer().loginBusiness("pepe@bar.es", "secret").getLocation().getLatitude(), 1e-9);
	}

	@Test
	public void everyCheckShowsItsErrorOnItsField() throws Exception {
		// Built without GPS, because only the step 1 checks run on this screen; openContactStep
		// later builds a new one.
		activity = Robolectric.buildActivity(SigupActivity.class).setup().get();
		String required = activity.getString(R.string.error_field_required);
		// Checks run one field at a time: the empty name errors first, and fixing it clears that
		// error once the description is checked.
		next();
		assertEquals(required, error(R.id.editText1));
		type(R.id.editText1, "Bar Pepe");
		next();
		assertEquals(required, error(R.id.editText2));
		assertNull(error(R.id.editText1));

		API.getIOLayer().createBusiness("Otro", "d", "used@bar.es", "x", at(0, 0));
		openContactStep();
		// From here each click fixes the previous field and shows the next check: empty email,
		// email without @, empty pass1, empty pass2, then passwords that differ.
		next();
		assertEquals(required, error(R.id.email));
		type(R.id.email, "pepe.bar.es");
		next();
		assertEquals(activity.getString(R.string.error_invalid_email), error(R.id.email));
		type(R.id.email, "pepe@bar.es");
		next();
		assertEquals(required, error(R.id.pass1));
		type(R.id.pass1, "secret");
		next();
		assertEquals(required, error(R.id.pass2));
		type(R.id.pass2, "other");
		next();
		assertEquals(activity.getString(R.string.error_password_not_macth), error(R.id.pass2));

		// The store refuses the used email, so the screen stays on step 3 with the error on the
		// email field and the next button visible again.
		send("used@bar.es");
		assertEquals(View.VISIBLE, activity.findViewById(R.id.step3).getVisibility());
		assertEquals(activity.getString(R.string.error_email_used), error(R.id.email));
		assertEquals(View.VISIBLE, activity.findViewById(R.id.button1).getVisibility());
	}

	@Test
	public void leavingTheMapStepStopsLocationUpdates() throws Exception {
		LocationManager lm = (LocationManager) org.robolectric.RuntimeEnvironment.getApplication()
			.getSystemService(Context.LOCATION_SERVICE);
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		// The controller is kept so the test can drive the lifecycle through to destroy.
		ActivityController<SigupActivity> screen = Robolectric.buildActivity(SigupActivity.class).setup();
		activity = screen.get();
		type(R.id.editText1, "Bar Pepe");
		type(R.id.editText2, "Tapas");
		next();
		// Entering step 2 registers a location listener, and after the screen is destroyed none
		// may remain.
		assertFalse(shadowOf(lm).getLocationUpdateListeners().isEmpty());
		screen.pause().stop().destroy();
		assertTrue(shadowOf(lm).getLocationUpdateListeners().isEmpty());
	}

	@Test
	public void verificationCodeIsNotifiedFifteenSecondsLater() throws Exception {
		activity = Robolectric.buildActivity(SigupActivity.class).setup().get();
		// Calls the screen's hook directly, without the form.
		activity.test_propuses_send_verification_code("ana@bar.es", "secret");
		// The expected title uses the same code generator, so the test holds no fixed code.
		String title = "Código : " + InternalStoreHelper.generate_verification_code("ana@bar.es");
		NotificationManager nm = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
		// The sleeps are real, so the screen's delay runs on the wall clock. At 14 s the looper is
		// drained and notification 0 must not exist yet.
		Thread.sleep(14000);
		shadowOf(activity.getMainLooper()).idle();
		assertNull(shadowOf(nm).getNotification(0));

		// Another 1.5 s puts the total past 15 s, and the notification then appears.
		Thread.sleep(1500);
		idleUntil(() -> shadowOf(nm).getNotification(0) != null);
		Notification notification = shadowOf(nm).getNotification(0);
		assertEquals(title, notification.extras.getString(Notification.EXTRA_TITLE));
		// Tapping the notification opens BusinessOffertsActivity with the email as an extra.
		Intent open = shadowOf(notification.contentIntent).getSavedIntent();
		assertEquals(BusinessOffertsActivity.class.getName(), open.getComponent().getClassName());
		assertEquals("ana@bar.es", open.getStringExtra("email"));
	}
}
