/*
 * Shows the list of categories and opens a category screen when one is tapped. When the activity
 * is created, it installs a CategoryAdapter, hides the list behind the progress view and requests
 * the categories from API. The answer arrives on the UI thread in onRecive or onError.
 */
package com.landadex.r4.fragments;

import android.content.Intent;
import android.location.LocationManager;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;

import com.actionbarsherlock.app.SherlockListFragment;
import com.landadex.r4.CategoryActivity;
import com.landadex.r4.R;
import com.landadex.r4.adapter.CategoryAdapter;
import com.landadex.r4.engine.API;
import com.landadex.r4.engine.Category;

import java.util.List;

public class CategoriesFragment extends SherlockListFragment implements
		API.Listenner<List<Category>>, AdapterView.OnItemClickListener {

	private LocationManager locationManager;

	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		adapter = new CategoryAdapter(getActivity(),
				R.layout.activity_categories_item);
		setListAdapter(adapter);
		setListShown(false);
		getListView().setOnItemClickListener(this);
		API.getCategories(this);
	}

	private CategoryAdapter adapter;

	@Override
	public boolean onRecive(List<Category> dataset) {
		// An answer that comes after the page's view is gone is dropped.
		if (getView() == null)
			return false;
		adapter.add(dataset);
		setListShown(true);
		// The text is set after the data is added, so it appears only if the list stays empty.
		setEmptyText("No hay ninguna categoría :(");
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

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The tapped category's id is passed under the "catg" key to CategoryActivity.
		String catg = adapter.getItem(position).getID();
		Intent i = new Intent(getActivity(), CategoryActivity.class);
		i.putExtra("catg", catg);
		startActivity(i);
	}
}
