/*
 * Binds Category items to list rows, each showing the category name and a colour strip. The colour
 * comes from a fixed palette chosen by the hash of the category's ID, so equal IDs always share a
 * colour. Rows are built from the layout resource given to the constructor, or reused when the
 * list recycles them.
 */
package com.landadex.r4.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.landadex.r4.R;
import com.landadex.r4.engine.Category;

import java.util.List;

public class CategoryAdapter extends GenericAdapter<Category>{
	/**
	 * Nine ARGB colours, so the index runs 0 to 8; for example, a hash of -20 gives -20 % 9 = -2,
	 * and abs turns it into index 2.
	 */
	public static final int[] colors = new int[] {Color.RED,0xffffa400,0xffffc700,0xff72ff00,
			0xff00ff62,0xff00f3ff,0xff0060ff,0xff5500ff,0xffff00fb};
	public CategoryAdapter(Context context, int resource,List<Category> cat) {
		super(context, resource,cat);
		init();
	}
	public CategoryAdapter(Context context, int resource) {
		super(context, resource);
		init();
	}
	
	void init(){
		
	}


	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		View card; 

		if (convertView == null) {  

			// Inflates the layout resource passed to the constructor.
			card = inflate();
		} else {
			card = convertView;

		}

		Category category = getItem(position);
		
		((TextView)card.findViewById(R.id.text)).setText(category.getName());
		// abs of the remainder keeps the index valid for negative hash codes
		card.findViewById(R.id.color_line).setBackgroundColor(
				colors[Math.abs(category.getID().hashCode() % colors.length)]);

		return card;
	}
}
