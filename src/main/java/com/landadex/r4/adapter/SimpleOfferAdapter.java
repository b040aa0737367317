/*
 * Shows each Offer as a card with a title built from its type, value and product, plus a "Fin:"
 * line with its end date and time in the device's locale formats. Cards come from the layout
 * resource given to the constructor, and recycled views are filled in again. The class also keeps
 * a location and a bitmap cache keyed by the hash of an offer's image path; setImageView decodes
 * an image once and then reuses it from the cache.
 */
package com.landadex.r4.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.support.v4.util.LruCache;
import android.text.format.DateFormat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.landadex.r4.R;
import com.landadex.r4.engine.Offer;

import java.util.Date;
import java.util.List;

public class SimpleOfferAdapter extends GenericAdapter<Offer>{

	private LruCache<Integer, Bitmap> mMemoryCache;

	private static class ViewHolder{
		ImageView imageView;
		TextView textView;
	}

	Location location = null;

	public SimpleOfferAdapter(Context context, int resource) {
		super(context, resource);
		init();
	}

	public SimpleOfferAdapter(Context context, int resource,
			List<Offer> offers) {
		super(context, resource, offers);
		init();
	}

	public void setLocation(Location loc){

		this.location = loc;
	}

	void init(){

		// Get max available VM memory, exceeding this amount will throw an
		// OutOfMemory exception. Stored in kilobytes as LruCache takes an
		// int in its constructor.
		final int maxMemory = (int) (Runtime.getRuntime().maxMemory() / 1024);

		// As in OfferAdapter, each bitmap counts rowBytes*height/1024 KB, but the bound here is the
		// whole maximum heap in KB.
		final int cacheSize = maxMemory;

		mMemoryCache = new LruCache<Integer, Bitmap>(cacheSize) {
			@Override
			protected int sizeOf(Integer key, Bitmap bitmap) {
				// The cache size will be measured in kilobytes rather than
				// number of items.
				return bitmap.getRowBytes() * bitmap.getHeight() / 1024;
			}
		};
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		Offer offer = getItem(position);


		View card; 

		if (convertView == null) {  
			card = inflate();
		} else {
			card = convertView;

		}

		// If the offer's type matches no case, the title stays empty.
		String text = "";
		switch(offer.getType()){
		case Discount: text = "Descuento del "+offer.getValue()+ " % en "+offer.getProduct()+"!";break;
		case StaticPrice:text = offer.getProduct()+" a "+offer.getValue()+"€!";break;
		// Refound is the last case, so the lack of a break has no effect.
		case Refound:text = "Te devolverán "+offer.getValue()+"€!";
		}


		((TextView)card.findViewById(R.id.activity_googlecards_card_textview)).setText(text);
		((TextView)card.findViewById(R.id.textView1)).setText("Fin: "+
				DateFormat.getDateFormat(context).format(new Date(offer.getEndTime())) + 
				" a las " + DateFormat.getTimeFormat(context).format(new Date(offer.getEndTime())));
		return card;
	}


	/**
	 * The key is the hashCode of the image path, so two paths with the same hash share one cache
	 * entry. On a miss, the path is decoded exactly as stored, with no base directory added. An
	 * empty image name leaves the ImageView untouched.
	 */
	private void setImageView(ImageView imageView, int position){
		Offer offer = getItem(position);
		if(!offer.getImage().equals("")){
			int key = offer.getImage().hashCode();
			Bitmap bitmap=getBitmapFromMemCache(key);
			if(bitmap==null){
				bitmap = BitmapFactory.decodeFile(offer.getImage());
				addBitmapToMemoryCache(key, bitmap);
			}  
			imageView.setImageBitmap(bitmap);

		}    
	}
	/**
	 * Stores the bitmap only if the key is absent, so an entry that is already cached is never
	 * replaced.
	 */
	private void addBitmapToMemoryCache(int key, Bitmap bitmap) {
		if (getBitmapFromMemCache(key) == null) {
			mMemoryCache.put(key, bitmap);
		}
	}

	private Bitmap getBitmapFromMemCache(int key) {
		return mMemoryCache.get(key);
	}
}
