package com.landadex.r4.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.net.Uri;
import android.support.v4.util.LruCache;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.nhaarman.listviewanimations.itemmanipulation.ExpandableListItemAdapter;
import com.landadex.r4.R;
import com.landadex.r4.engine.Offer;
import com.landadex.r4.store.InternalStore;

import java.io.File;
import java.util.Date;

/**
 * Expandable cards. The title view shows the offer summary and distance; the content view shows
 * the image, details, end time and share, directions and placeholder buttons.
 */
public class OfferAdapter extends ExpandableListItemAdapter<Offer>{

	Context context;
	Location location = null;
	private LruCache<Integer, Bitmap> mMemoryCache;


	public OfferAdapter(Context context) {
		super(context);
		this.context = context;
		init();
	}

	void init(){

		// Get max available VM memory, exceeding this amount will throw an
		// OutOfMemory exception. Stored in kilobytes as LruCache takes an
		// int in its constructor.
		final int maxMemory = (int) (Runtime.getRuntime().maxMemory() / 1024);

		// Bound and entry sizes are both in kilobytes; the cache takes an eighth of the heap. Example:
		// a 64 MB heap gives 8192 KB, and a 200x100 ARGB_8888 bitmap (800 row bytes) counts as
		// 800*100/1024 = 78 KB. A bitmap under 1024 bytes counts as 0.
		final int cacheSize = maxMemory / 8;

		mMemoryCache = new LruCache<Integer, Bitmap>(cacheSize) {
			@Override
			protected int sizeOf(Integer key, Bitmap bitmap) {
				// The cache size will be measured in kilobytes rather than
				// number of items.
				return bitmap.getRowBytes() * bitmap.getHeight() / 1024;
			}
		};
	}

	/**
	 * Until set, location is null and the title shows no distance.
	 */
	public void setLocation(Location loc){

		this.location = loc;
	}


	@Override
	public View getTitleView(int position, View convertView, ViewGroup parent) {

		Offer offer = getItem(position);


		View card; 

		if (convertView == null) {  
			LayoutInflater li = (LayoutInflater) context.
					getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			card = li.inflate(R.layout.activity_googlecards_card, null);
		} else {
			card = convertView;

		}

		String text = getTitle(offer);
		((TextView)card.findViewById(R.id.activity_googlecards_card_textview)).setText(text);
		// distanceTo is in metres and the cast truncates, so 152.7 m shows as "A 152m".
		if(location != null)
			((TextView)card.findViewById(R.id.textView1)).setText("A "+(int)location.distanceTo(offer.getLocation())+"m");
		else
			((TextView)card.findViewById(R.id.textView1)).setText("");
		return card;
	}
	
	/**
	 * Returns "?" when the type matches no case. A null type throws NullPointerException at the
	 * enum switch.
	 */
	public static String getTitle(final Offer offer){
		
		String text = "?";
		switch(offer.getType()){
		case Discount: text = "Descuento del "+offer.getValue()+ " % en "+offer.getProduct()+"!";break;
		case StaticPrice:text = offer.getProduct()+" a "+offer.getValue()+"€!";break;
		case Refound:text = "Te devolverán "+offer.getValue()+"€!";
		}
		
		return text;
	}

	@Override
	public View getContentView(int position, View convertView, ViewGroup parent) {
		
		final Offer offer = getItem(position);
		View content; 
		
		if (convertView == null) {  
			LayoutInflater li = (LayoutInflater) context.
					getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			content = li.inflate(R.layout.activity_offer_details, null);
		} else {
			content = convertView;

		}
		
		// With an empty image name or a failed decode, the ImageView is left empty.
		setImageView((ImageView) content.findViewById(R.id.imageView1), position);

		((TextView)content.findViewById(R.id.textView1)).setText(offer.getDetails());
		((TextView)content.findViewById(R.id.company_name)).setText("Cortesía de: "+offer.getBusiness().getName());

		((TextView)content.findViewById(R.id.textView2)).setText("Finaliza: "+
				DateFormat.getDateFormat(context).format(new Date(offer.getEndTime())) + 
				" a las " + DateFormat.getTimeFormat(context).format(new Date(offer.getEndTime())));

		
		((ImageButton)content.findViewById(R.id.imageButton1)).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				Intent sharingIntent = new Intent(android.content.Intent.ACTION_SEND);
				sharingIntent.setType("text/plain");
				sharingIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, getTitle(offer));
				sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, "Descubre ahora cuales son las ofertas más cercanas a ti! <Play Store Link :) >");
				context.startActivity(Intent.createChooser(sharingIntent, "Compartir..."));
			}
		});

		((ImageButton)content.findViewById(R.id.imageButton2)).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// Reads location at click time, not at bind time. Until it is set the start is left
				// empty.
				Intent intent = new Intent(android.content.Intent.ACTION_VIEW,
						Uri.parse("http://maps.google.com/maps?saddr="+toPlain(location)+"&daddr="+toPlain(offer.getLocation())));
				context.startActivity(intent);
			}
		});

		((ImageButton)content.findViewById(R.id.imageButton3)).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				Toast.makeText(context, "Próximamente...", Toast.LENGTH_SHORT).show();
			}
		});
		return content;
	}

	/**
	 * Produces "lat,lng" from the doubles' default string form, e.g. "40.4168,-3.7038"; "" for no
	 * location.
	 */
	private String toPlain(Location l){

		if(l == null) return "";
		return l.getLatitude()+","+l.getLongitude();
	}

	private void setImageView(ImageView imageView, int position){
		Offer offer = getItem(position);
		imageView.setImageDrawable(null);
		if(!offer.getImage().equals("")){
			// Entries are keyed by the file name's hashCode, so equal names share one cached
			// bitmap.
			int key = offer.getImage().hashCode();
			Bitmap bitmap=getBitmapFromMemCache(key);
			if(bitmap==null){
				File f = new File(InternalStore.IMG_CACHE , offer.getImage() );
				bitmap = BitmapFactory.decodeFile(f.getAbsolutePath());
				// A failed decode is not cached, so the next bind tries the file again.
				if(bitmap == null) return;
				addBitmapToMemoryCache(key, bitmap);
			}  
			imageView.setImageBitmap(bitmap);

		}    
	}

	private void addBitmapToMemoryCache(int key, Bitmap bitmap) {
		// Only the first bitmap stored for a key is kept.
		if (getBitmapFromMemCache(key) == null) {
			mMemoryCache.put(key, bitmap);
		}
	}

	private Bitmap getBitmapFromMemCache(int key) {
		return mMemoryCache.get(key);
	}

}
