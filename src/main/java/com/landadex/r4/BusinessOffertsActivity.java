/*
 * Shows the offers of the business saved under "business" in default preferences, as a card list
 * whose rows can be swiped away with a chance to undo. The list loads on create and again whenever
 * an activity started from here returns. API answers arrive through onRecive or onError, which
 * refill the rows and swap the footer note. The menu opens NewOfferActivity, whose return triggers
 * that reload, or clears the login flag and closes the screen.
 */
package com.landadex.r4;

import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.nhaarman.listviewanimations.itemmanipulation.swipedismiss.contextualundo.ContextualUndoAdapter;
import com.landadex.r4.adapter.SimpleOfferAdapter;
import com.landadex.r4.engine.API;
import com.landadex.r4.engine.Offer;

import java.util.List;

public class BusinessOffertsActivity extends SherlockActivity implements API.Listenner<List<Offer>> {

	SimpleOfferAdapter adapter;
	ListView listView;
	View footer;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_business_offerts);
		listView = (ListView) findViewById(R.id.listView1);

		// The list view is given the undo wrapper below rather than this adapter, so every removal
		// goes through the swipe-and-undo flow first.
		adapter = new SimpleOfferAdapter(this, R.layout.activity_googlecards_card);

		// The callback runs only once the undo chance has passed. It then drops the row from the
		// wrapped adapter.
		final ContextualUndoAdapter contextualUndoAdapter = new ContextualUndoAdapter(adapter, R.layout.undo_row,
			R.id.undo_row_undobutton, new MyDeleteItemCallback());
		contextualUndoAdapter.setAbsListView(listView);
		listView.setAdapter(contextualUndoAdapter);

		// With no saved business, the empty string is sent as the key.
		String business = PreferenceManager.getDefaultSharedPreferences(this).getString("business", "");
		API.getOffersByBusiness(business, this);
	}

	private class MyDeleteItemCallback implements ContextualUndoAdapter.DeleteItemCallback {
		@Override
		public void deleteItem(int position) {
			// Only the local adapter changes here, and nothing is sent to API.
			adapter.remove(position);
			adapter.notifyDataSetChanged();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getSupportMenuInflater().inflate(R.menu.business_offerts, menu);
		return true;
	}

	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		if (item.getItemId() == R.id.new_offer) {
			startActivityForResult(new Intent(this, NewOfferActivity.class), 1);
		} else if (item.getItemId() == R.id.logout) {
			// MainActivity reads this flag to choose its menu entries and rebuilds its menu when
			// this screen returns.
			PreferenceManager.getDefaultSharedPreferences(this).edit().putBoolean("loged", false).commit();
			finish();
		}
		return super.onMenuItemSelected(featureId, item);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// This runs for any request code and result, cancel included, so the list reloads after
		// every return.
		String business = PreferenceManager.getDefaultSharedPreferences(this).getString("business", "");
		API.getOffersByBusiness(business, this);
	}

	@Override
	public boolean onRecive(List<Offer> list) {
		adapter.clear();
		adapter.add(list);
		// An earlier note goes; the footer note is added only when the reloaded list is empty.
		listView.removeFooterView(footer);
		if (adapter.getCount() == 0) {
			footer = new TextView(this);
			((TextView) footer).setText("No hay datos para mostrar");
			listView.addFooterView(footer);
		}
		return false;
	}

	@Override
	public boolean onError(Exception ex) {
		// On error only the footer changes, and any rows already shown stay.
		listView.removeFooterView(footer);
		footer = new TextView(this);
		((TextView) footer).setText("Ocurrió un error mientras se cargaban los datos :(");
		listView.addFooterView(footer);
		return false;
	}
}
