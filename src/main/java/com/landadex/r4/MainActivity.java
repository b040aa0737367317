/*
 * Installs bundled asset data into internal storage, then walks the user through steps recorded in
 * default preferences before showing a two-page pager of offers and categories. init runs again
 * after each step finishes. First the "default" install runs on a background thread behind
 * progress dialog 10, then a welcome dialog sets "start" and "geo", and only when those hold is
 * the pager built. The options menu follows the "loged" flag, offering either a login entry (id
 * 101) or a manager entry (id 100), and is rebuilt after any activity returns.
 */
package com.landadex.r4;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.LocationManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.landadex.r4.fragments.CategoriesFragment;
import com.landadex.r4.fragments.OffertsFragment;
import com.landadex.r4.store.InternalStore;
import com.viewpagerindicator.TitlePageIndicator;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class MainActivity extends SherlockFragmentActivity implements ViewPager.OnPageChangeListener {

	CustomPagerAdapter adapter;
	private LocationManager locationManager;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);

		init();

		PreferenceManager.getDefaultSharedPreferences(this);
	}

	/**
	 * Copies one level of the asset folder, handing each listed name to copy as a file. A failure
	 * in copy is caught there, so the other entries are still copied.
	 */
	void copy_dir(String sourceDir, File todir) {
		try {
			for (String string : getAssets().list(sourceDir)) {
				copy(sourceDir + "/" + string, new File(todir, string));
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Both streams are closed by try-with-resources. The loop copies in 1 MB chunks until read
	 * stops returning a positive count, and errors are printed, not rethrown.
	 */
	void copy(String asset, File toFile) {
		try (InputStream stm = getAssets().open(asset); FileOutputStream out = new FileOutputStream(toFile)) {
			byte buffer[] = new byte[1024 * 1024]; // 1 mb
			int leng = 0;
			while ((leng = stm.read(buffer)) > 0) {
				out.write(buffer, 0, leng);
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public void init() {
		// The categories file is checked on every call, ahead of the other steps, so it exists
		// before any dialog or page appears.
		if (!InternalStore.CATEGORIES_STORE.exists()) {
			// FileOutputStream does not create parent directories, so the base directory must
			// exist before the copy.
			InternalStore.BASE_DIR.mkdirs();
			copy("prebuilt/categories.json", InternalStore.CATEGORIES_STORE);
		}

		final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
		if (!pref.contains("default")) {
			showDialog(10);
			// The asset copy runs off the UI thread, and its end is posted back with runOnUiThread
			// because removeDialog and init touch the UI.
			new Thread(new Runnable() {

				@Override
				public void run() {
					InternalStore.BASE_DIR.mkdirs();
					copy_dir("prebuilt/json", InternalStore.BASE_DIR);
					InternalStore.IMG_CACHE.mkdirs();
					copy_dir("prebuilt/cache", InternalStore.IMG_CACHE);

					SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(MainActivity.this);
					// "default" is committed before init runs again, so the rerun skips this
					// branch instead of installing again.
					pref.edit().putBoolean("default", true).commit();
					runOnUiThread(new Runnable() {

						@Override
						public void run() {
							removeDialog(10);
							init();
						}
					});

				}
			}).start();
		} else if (!pref.contains("start")) {
			showDialog(0);
		} else if (!PreferenceManager.getDefaultSharedPreferences(this).getBoolean("geo", false)
			&& !pref.contains("location")) {
			showDialog(1);
		} else {
			// This point is reached only once "default" and "start" exist and either "geo" is true
			// or "location" is set.
			CustomPagerAdapter page_adapter = new CustomPagerAdapter(getSupportFragmentManager());
			viewPager = (ViewPager) findViewById(R.id.pager);
			viewPager.setAdapter(page_adapter);
			viewPager.setOnPageChangeListener(this);
			viewPager.setPageMargin(20);
			TitlePageIndicator titleIndicator = (TitlePageIndicator) findViewById(R.id.titles);
			titleIndicator.setViewPager(viewPager);
			titleIndicator.setFooterIndicatorStyle(TitlePageIndicator.IndicatorStyle.Triangle);
		}
	}

	ViewPager viewPager;

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request 1 is the login started from menu entry 101, and on success its result carries
		// "business_name".
		if (requestCode == 1 && resultCode == RESULT_OK) {
			AlertDialog.Builder b = new AlertDialog.Builder(this);
			b.setTitle("Has accedido correctamente!");
			b.setMessage("Bienvenido de nuevo a la empresa " + data.getStringExtra("business_name") + "\n"
				+ " Para gestionar sus ofertas haga click en el icono superior derecha.");
			b.setPositiveButton(android.R.string.ok, null);
			b.create().show();
		}
		// The menu is rebuilt after every return so it picks up changes to "loged", such as a
		// logout in BusinessOffertsActivity (request 100).
		invalidateOptionsMenu();
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getSupportMenuInflater().inflate(R.menu.main, menu);
		if (PreferenceManager.getDefaultSharedPreferences(this).getBoolean("loged", false)) {
			menu.add(0, 100, 0, "Manager").setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_ALWAYS)
				.setIcon(R.drawable.ic_menu_friendslist);
		} else {
			menu.add(0, 101, 0, "Acceso a Empresas");
		}
		return true;
	}

	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		// The login entry returns true without calling super, while every other id falls through
		// to super.
		if (item.getItemId() == 101) {
			startActivityForResult(new Intent(this, LoginActivity.class), 1);
		} else {
			if (item.getItemId() == R.id.action_settings) {
				startActivity(new Intent(this, SettingsActivity.class));
			} else if (item.getItemId() == 100) {
				startActivityForResult(new Intent(this, BusinessOffertsActivity.class), 100);
			} else if (item.getItemId() == R.id.ic_menu_map) {
				startActivity(new Intent(this, MapActivity.class));
			}
			return super.onMenuItemSelected(featureId, item);
		}
		return true;

	}

	/**
	 * A fixed two pages: position 0 gets a new OffertsFragment, and any other position gets a
	 * CategoriesFragment.
	 */
	private class CustomPagerAdapter extends FragmentPagerAdapter {

		public CustomPagerAdapter(FragmentManager fm) {
			super(fm);

		}

		@Override
		public int getCount() {
			return 2;
		}

		@Override
		public CharSequence getPageTitle(int position) {
			// Positions outside 0 and 1 get an empty title.
			if (position == 0)
				return "Ofertas";
			else if (position == 1)
				return "Categorías";
			else
				return "";
		}

		@Override
		public Fragment getItem(int position) {
			if (position == 0)
				return new OffertsFragment();
			else
				return new CategoriesFragment();
		}

	}

	@Override
	public void onPageScrollStateChanged(int arg0) {
	}

	@Override
	public void onPageScrolled(int arg0, float arg1, int arg2) {
	}

	@Override
	public void onPageSelected(int arg0) {
	}

	@Override
	@Deprecated
	protected Dialog onCreateDialog(int id) {
		// Ids 0 and 1 share one welcome. OK stores "start" and "geo" as true and reruns init,
		// which then reaches the pager, while cancel closes the app screen.
		if (id == 0 || id == 1) {
			AlertDialog.Builder b = new AlertDialog.Builder(this);
			b.setTitle("Bienvenido a Oferta Más Cercana");
			b.setMessage("Con esta aplicación podrás estar al tanto de cualquier "
				+ "oferta que ocurra en el mundo. Además tendrás la posivilidad de "
				+ "recibir notificaciones cuando pases al lado de alguna oferta!"
				+ " ¿Aceptas utilizar el servicio de GeoPosicionamiento de tu Dispositivo?");
			b.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					PreferenceManager.getDefaultSharedPreferences(MainActivity.this).edit()
						.putBoolean("start", true).commit();
					PreferenceManager.getDefaultSharedPreferences(MainActivity.this).edit().putBoolean("geo", true)
						.commit();
					init();
				}
			});
			b.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					finish();
				}
			});
			return b.create();
		} else if (id == 2) {

			AlertDialog.Builder b = new AlertDialog.Builder(this);
			b.setTitle("No se han econtrado medios de GeoPosicionamiento");
			b.setMessage("¿Deseas activar ahora los servicios de localización?");
			b.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					startActivity(new Intent(MainActivity.this, SettingsActivity.class));

				}
			});
			// Cancel reports an error to the live offers fragment, if one exists, passing a null
			// exception.
			b.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					if (OffertsFragment.mInstance != null) {
						OffertsFragment.mInstance.onError(null);
					}
				}
			});
			// The dialog can't be dismissed with back, so one of its two buttons must be chosen.
			b.setCancelable(false);
			return b.create();
		} else if (id == 10) {
			ProgressDialog progress = new ProgressDialog(this);
			progress.setMessage("Dame un momento, estoy instalando la base de datos por defecto...");
			return progress;
		}
		return super.onCreateDialog(id);
	}
}
