/*
 * Collects an offer from the form and sends it with API.createOffer, finishing with RESULT_OK only
 * when the store answers SUCCESS. When the screen is created, categories load asynchronously into
 * both the categories list and the spinner adapter, so spinner position i always means
 * categories.get(i). Validation stops at the first empty required field. A non-success answer and
 * a load or save error both end in the same toast, and the form stays open.
 */
package com.landadex.r4;

import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockActivity;
import com.landadex.r4.engine.API;
import com.landadex.r4.engine.Category;
import com.landadex.r4.engine.Offer;
import com.landadex.r4.store.IOLayer;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * Creates an enabled offer for the business stored under the "business" preference. The type
 * spinner's positions are the OfferType ids.
 */
public class NewOfferActivity extends SherlockActivity implements API.Listenner<IOLayer.ReturnValue> {

	/** The categories behind the category spinner's positions, once loaded. */
	List<Category> categories;
	/**
	 * Stays without an adapter until getCategories answers.
	 */
	Spinner category;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_new_offer);
		category = (Spinner) findViewById(R.id.category);

		// If this call fails, the spinner never gets an adapter and categories stays null. An
		// adapterless spinner reports position -1, so save skips the category and never reads the
		// list.
		API.getCategories(new API.Listenner<List<Category>>() {
			@Override
			public boolean onRecive(List<Category> list) {
				categories = list;
				// Names are added in list order, which keeps each spinner position matched to the
				// same index in categories.
				List<String> names = new ArrayList<String>();
				for (Category c : list) {
					names.add(c.getName());
				}
				ArrayAdapter<String> adapter = new ArrayAdapter<String>(NewOfferActivity.this,
					android.R.layout.simple_spinner_item, names);
				adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
				category.setAdapter(adapter);
				return false;
			}

			@Override
			public boolean onError(Exception e) {
				// Load failures are ignored; the form can still be saved without a category.
				return false;
			}
		});

		findViewById(R.id.save).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				save();
			}
		});
	}

	void save() {
		EditText product = (EditText) findViewById(R.id.product);
		EditText value = (EditText) findViewById(R.id.value);
		product.setError(null);
		value.setError(null);

		// Only product and value are required, and they are checked in that order. Details may be
		// empty.
		if (product.getText().length() == 0) {
			product.setError(getString(R.string.error_field_required));
			product.requestFocus();
		} else if (value.getText().length() == 0) {
			value.setError(getString(R.string.error_field_required));
			value.requestFocus();
		} else {
			// The offer lasts to the end of the day picked.
			DatePicker date = (DatePicker) findViewById(R.id.end_date);
			Calendar end = Calendar.getInstance();
			// DatePicker months are zero-based, like Calendar's. Picking 31 January 2040 gives
			// (2040, 0, 31), so the offer ends at 2040-01-31 23:59:59 local time. The milliseconds
			// are not cleared, so they keep the current instant's value.
			end.set(date.getYear(), date.getMonth(), date.getDayOfMonth(), 23, 59, 59);

			Offer offer = new Offer();
			offer.setProduct(product.getText().toString());
			// For example, position 1 gives OfferType.StaticPrice.
			offer.setType(((Spinner) findViewById(R.id.type)).getSelectedItemPosition());
			offer.setValue(value.getText().toString());
			// The result is -1 while no categories are loaded. The offer then keeps its default
			// category.
			int catg = category.getSelectedItemPosition();
			if (catg >= 0) {
				offer.setCategory_id(categories.get(catg).getID());
			}
			offer.setDetails(((EditText) findViewById(R.id.details)).getText().toString());
			offer.setEndTime(end.getTimeInMillis());
			offer.setImage("");
			offer.setEnabled(true);
			// Falls back to an empty id when no business has been stored.
			offer.setBusinessID(PreferenceManager.getDefaultSharedPreferences(this).getString("business", ""));
			API.createOffer(offer, this);
		}
	}

	@Override
	public boolean onRecive(IOLayer.ReturnValue result) {
		// Any ReturnValue other than SUCCESS is routed to onError, so it shows the same toast.
		if (result == IOLayer.ReturnValue.SUCCESS) {
			setResult(RESULT_OK);
			finish();
		} else {
			onError(null);
		}
		return false;
	}

	@Override
	public boolean onError(Exception ex) {
		Toast.makeText(this, "No se ha podido crear la oferta", Toast.LENGTH_SHORT).show();
		return false;
	}
}
