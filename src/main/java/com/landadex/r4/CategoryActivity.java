/*
 * Lists the offers of the category whose id comes in the "catg" intent extra. The request goes out
 * on create. onRecive fills the adapter and only then attaches it to the list, while onError shows
 * a toast and closes the screen.
 */
package com.landadex.r4;

import android.os.Bundle;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockListActivity;
import com.landadex.r4.adapter.OfferAdapter;
import com.landadex.r4.engine.API;
import com.landadex.r4.engine.Offer;

import java.util.List;

public class CategoryActivity extends SherlockListActivity implements API.Listenner<List<Offer>> {

	OfferAdapter adapter;
	String catg_id;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		catg_id = getIntent().getStringExtra("catg");

		adapter = new OfferAdapter(this);
		API.getOffersByCatg(catg_id, this);
	}

	@Override
	public boolean onRecive(List<Offer> list) {
		if (list.size() == 0) {
			Toast.makeText(this, "No hay ninúna oferta", Toast.LENGTH_SHORT).show();
		}
		adapter.addAll(list);
		// The adapter is set before the list view is handed to it.
		setListAdapter(adapter);
		adapter.setAbsListView(getListView());
		return false;
	}

	@Override
	public boolean onError(Exception ex) {
		Toast.makeText(this, "Error", Toast.LENGTH_SHORT).show();
		finish();
		return false;
	}
}
