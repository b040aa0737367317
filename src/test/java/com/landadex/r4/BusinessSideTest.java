/*
 * Robolectric tests for the business side: login, the hand-off from sign-up, the business's own
 * offer list and the new-offer form. Each test drives real activities against the store folder
 * that AppTestBase empties, usually after loading the default data. Results are read from the
 * default shared preferences, field errors, activity results and the store itself. Because API
 * answers arrive on the next main-looper idle, the tests call idleUntil after each action that
 * queries the store.
 */
package com.landadex.r4;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.landadex.r4.engine.API;
import com.landadex.r4.engine.Offer;
import com.nhaarman.listviewanimations.itemmanipulation.swipedismiss.contextualundo.ContextualUndoAdapter;

import java.util.Calendar;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class BusinessSideTest extends AppTestBase {

	/**
	 * Reads the same default preference file that the activities write to.
	 */
	SharedPreferences prefs() {
		return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
	}

	static void type(Activity activity, int id, String text) {
		((EditText) activity.findViewById(id)).setText(text);
	}

	static CharSequence error(Activity activity, int id) {
		return ((EditText) activity.findViewById(id)).getError();
	}

	/**
	 * Builds a fresh LoginActivity on every call. The single idle turn lets the login answer be
	 * delivered before the caller checks the outcome.
	 */
	LoginActivity login(String email, String password) throws Exception {
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		type(login, R.id.email, email);
		type(login, R.id.password, password);
		login.findViewById(R.id.sign_in_button).performClick();
		idleUntil(() -> true);
		return login;
	}

	/**
	 * Stores a logged-in state for the given business id before the activity is built, then idles
	 * once so its store query can answer.
	 */
	BusinessOffertsActivity ownOffers(String business) throws Exception {
		prefs().edit().putBoolean("loged", true).putString("business", business).commit();
		BusinessOffertsActivity activity = Robolectric.buildActivity(BusinessOffertsActivity.class).setup().get();
		idleUntil(() -> true);
		return activity;
	}

	@Test
	public void loginFromTheMainMenuGreetsTheBusinessAndShowsManager() throws Exception {
		installDefaults();
		// These flags mark first-run setup as done, so MainActivity opens without the welcome
		// step.
		prefs().edit().putBoolean("default", true).putBoolean("start", true).putBoolean("geo", true).commit();
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// Clicking menu item 101 is expected to start LoginActivity for a result with request code
		// 1.
		shadowOf(main).clickMenuItem(101);
		IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
		assertEquals(1, started.requestCode);
		assertEquals(LoginActivity.class.getName(), started.intent.getComponent().getClassName());

		// These credentials belong to the default data, whose business id is "frutas".
		LoginActivity login = login("frutas@landadex.com", "demo1234");
		assertTrue(login.isFinishing());
		assertTrue(prefs().getBoolean("loged", false));
		assertEquals("frutas", prefs().getString("business", null));
		assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());

		// Hands the login result back to the main screen, which is expected to greet the business
		// by its stored name.
		shadowOf(main).receiveResult(started.intent, Activity.RESULT_OK, shadowOf(login).getResultIntent());
		assertTrue(shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString()
			.contains("Bienvenido de nuevo a la empresa Frutas Sol"));
		shadowOf(main).clickMenuItem(100);
		assertEquals(BusinessOffertsActivity.class.getName(),
			shadowOf(main).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void loginChecksItsFieldsAndRefusesBadCredentials() throws Exception {
		installDefaults();
		// Only the email error is checked because validation stops at the first failing field.
		LoginActivity login = login("", "");
		String required = login.getString(R.string.error_field_required);
		assertEquals(required, error(login, R.id.email));
		login = login("frutas.landadex.com", "demo1234");
		assertEquals(login.getString(R.string.error_invalid_email), error(login, R.id.email));
		login = login("frutas@landadex.com", "");
		assertEquals(required, error(login, R.id.password));

		// A wrong password and an unknown email must both show the same message and leave "loged"
		// unset.
		for (String[] wrong : new String[][] {{"frutas@landadex.com", "demo"}, {"nadie@landadex.com", "demo1234"}}) {
			login = login(wrong[0], wrong[1]);
			assertEquals(login.getString(R.string.error_incorrect_password), error(login, R.id.password));
			assertFalse(login.isFinishing());
			assertFalse(prefs().getBoolean("loged", false));
		}
	}

	@Test
	public void newAccountFromSignUpLogsInAtOnce() throws Exception {
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		login.findViewById(R.id.sign_up_button).performClick();
		IntentForResult started = shadowOf(login).getNextStartedActivityForResult();
		assertEquals(SigupActivity.class.getName(), started.intent.getComponent().getClassName());

		// The account is created directly in the store, without the default data, so the automatic
		// login that follows can find it. "secret" is both the stored password and the "token"
		// extra.
		API.getIOLayer().createBusiness("Bar Pepe", "Tapas", "pepe@bar.es", "secret", at(1, 1));
		shadowOf(login).receiveResult(started.intent, Activity.RESULT_OK,
			new Intent().putExtra("email", "pepe@bar.es").putExtra("token", "secret"));
		// The login answer comes after a looper turn, so the test waits for finish.
		idleUntil(() -> login.isFinishing());
		assertEquals("Bar Pepe", shadowOf(login).getResultIntent().getStringExtra("business_name"));
		assertTrue(prefs().getBoolean("loged", false));
	}

	@Test
	public void ownOffersSwipeAwayWithUndoAndLogOut() throws Exception {
		installDefaults();
		BusinessOffertsActivity activity = ownOffers("frutas");
		ListView list = (ListView) activity.findViewById(R.id.listView1);
		ContextualUndoAdapter undo = (ContextualUndoAdapter) list.getAdapter();
		// The default data holds three offers for "frutas".
		assertEquals(3, undo.getCount());
		// The rows must be laid out before a row can be swiped.
		idleUntil(() -> list.getChildCount() == 3);
		assertEquals("Naranjas", ((Offer) undo.getItem(0)).getProduct());

		// The swipe shows the undo row, and removePendingItem commits the removal. The second
		// offer then moves to position 0.
		undo.swipeViewAtPosition(0);
		idleUntil(() -> list.getChildAt(0).findViewById(R.id.undo_row_undobutton) != null
			&& list.getChildAt(0).findViewById(R.id.undo_row_undobutton).isShown());
		undo.removePendingItem();
		idleUntil(() -> undo.getCount() == 2);
		assertEquals("Kilo de fresas", ((Offer) undo.getItem(0)).getProduct());

		shadowOf(activity).clickMenuItem(R.id.logout);
		// The default of true means this only passes if logout stores false, not just removes the
		// key.
		assertFalse(prefs().getBoolean("loged", true));
		assertTrue(activity.isFinishing());
	}

	@Test
	public void ownOffersSayWhenThereAreNone() throws Exception {
		installDefaults();
		// "nadie" owns no offers, so the list shows just the single no-data footer.
		BusinessOffertsActivity activity = ownOffers("nadie");
		ListView list = (ListView) activity.findViewById(R.id.listView1);
		assertEquals(1, list.getFooterViewsCount());
		idleUntil(() -> list.getChildCount() == 1);
		assertEquals("No hay datos para mostrar", ((TextView) list.getChildAt(0)).getText().toString());
		// A repeated reload must not add a second footer.
		activity.onActivityResult(1, Activity.RESULT_OK, null);
		idleUntil(() -> true);
		assertEquals(1, list.getFooterViewsCount());
	}

	@Test
	public void newOfferIsSavedForTheBusinessAndListed() throws Exception {
		installDefaults();
		BusinessOffertsActivity offers = ownOffers("frutas");
		shadowOf(offers).clickMenuItem(R.id.new_offer);
		IntentForResult started = shadowOf(offers).getNextStartedActivityForResult();
		assertEquals(1, started.requestCode);
		NewOfferActivity form = Robolectric.buildActivity(NewOfferActivity.class, started.intent).setup().get();
		// The default data has four categories, and the spinner fills only after the asynchronous
		// load.
		idleUntil(() -> ((Spinner) form.findViewById(R.id.category)).getCount() == 4);

		type(form, R.id.product, "Melones");
		((Spinner) form.findViewById(R.id.type)).setSelection(1);
		type(form, R.id.value, "3");
		((Spinner) form.findViewById(R.id.category)).setSelection(1);
		type(form, R.id.details, "De Villaconejos");
		((DatePicker) form.findViewById(R.id.end_date)).updateDate(2040, 0, 31);
		form.findViewById(R.id.save).performClick();
		idleUntil(() -> form.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(form).getResultCode());

		List<Offer> stored = API.getIOLayer().getOffersByBusinnes("frutas");
		// The new offer comes after the three default ones, at index 3.
		Offer added = stored.get(3);
		assertEquals("Melones", added.getProduct());
		assertEquals(Offer.OfferType.StaticPrice, added.getType());
		assertEquals("moda", added.getCategory_id());
		assertTrue(added.isEnabled());
		Calendar end = Calendar.getInstance();
		end.setTimeInMillis(added.getEndTime());
		assertEquals(2040, end.get(Calendar.YEAR));
		assertEquals(31, end.get(Calendar.DAY_OF_MONTH));

		// RESULT_OK returned to the offers screen must reload its list and show four offers.
		shadowOf(offers).receiveResult(started.intent, Activity.RESULT_OK, null);
		ListView list = (ListView) offers.findViewById(R.id.listView1);
		idleUntil(() -> list.getAdapter().getCount() == 4);
	}

	@Test
	public void newOfferNeedsProductAndValueAndReportsFailure() throws Exception {
		installDefaults();
		// No business is stored in preferences here, and the test expects the save to fail with a
		// toast.
		NewOfferActivity form = Robolectric.buildActivity(NewOfferActivity.class).setup().get();
		String required = form.getString(R.string.error_field_required);
		form.findViewById(R.id.save).performClick();
		assertEquals(required, error(form, R.id.product));
		type(form, R.id.product, "Melones");
		form.findViewById(R.id.save).performClick();
		assertEquals(required, error(form, R.id.value));
		// The second save clears the product error before it checks the value field.
		assertNull(error(form, R.id.product));

		type(form, R.id.value, "3");
		form.findViewById(R.id.save).performClick();
		idleUntil(() -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals("No se ha podido crear la oferta", ShadowToast.getTextOfLatestToast());
		assertFalse(form.isFinishing());
	}
}
