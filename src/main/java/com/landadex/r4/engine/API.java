/*
 * Runs storage-layer requests off the UI thread and hands their results back through callbacks.
 * Each public method wraps one IOLayer call in an Exec and starts a new Executor. The Executor is
 * an AsyncTask that runs the call in the background and then invokes the Listenner on the UI
 * thread. All requests share one lazily created store.
 */
package com.landadex.r4.engine;

import android.location.Location;
import android.os.AsyncTask;

import com.landadex.r4.store.IOLayer;
import com.landadex.r4.store.InternalStore;

import java.util.List;

public class API {
	/**
	 * Callback pair for one request; Executor never reads the boolean each method returns.
	 */
	public static interface Listenner<T>{
		public boolean onRecive(T resource);
		public boolean onError(Exception e);
	}
	public static interface Exec<T>{
		public T exec();
	}
	/**
	 * Runs one Exec on an AsyncTask worker thread and reports on the UI thread; each request makes
	 * a fresh instance because an AsyncTask can run only once.
	 */
	private static class Executor<T> extends AsyncTask<Exec<T>, Integer, T>{
		Listenner<T> listenner;
		Exception ex;
		public Executor(Listenner<T> listenner){
			this.listenner=listenner;
		}
		@Override
		protected T doInBackground(Exec<T>... params) {
			// Any exception thrown by exec is kept in ex and leaves the result null, so
			// onPostExecute routes it to onError.
			T result=null;
			try{
				result=params[0].exec();
			}catch(Exception ex){
				ex.printStackTrace();
				this.ex=ex;
			}
			return result;
		}
		@Override
		protected void onPostExecute(T result) {
			super.onPostExecute(result);
			// A non-null result goes to onRecive and a null one to onError, with ex null when exec
			// returned null without throwing; with no listener the result is dropped.
			if(listenner!=null)
				if(result!=null)
					listenner.onRecive(result);
				else
					listenner.onError(ex);
		}
	}
	private static IOLayer layer;
	/**
	 * Creates the InternalStore on first use and returns that same instance to every later caller.
	 */
	public static IOLayer getIOLayer(){
		if(layer==null)
			layer=new InternalStore();
		return layer;
	}
	public static void getCategories( Listenner<List<Category>> lisenner){
		new Executor<List<Category>>(lisenner).execute(new Exec<List<Category>>() {
			public List<Category> exec() {
				return getIOLayer().getCategories();
			}
		});
	}
	public static void getOffersByCatg(final String catg_id,Listenner<List<Offer>> lisenner){
		new Executor<List<Offer>>(lisenner).execute(new Exec<List<Offer>>() {
			public List<Offer> exec() {
				return getIOLayer().getOffersByCategory(catg_id);
			}
		});
	}
	
	public static void getOffersByBusiness(final String business_id,Listenner<List<Offer>> lisenner){
		new Executor<List<Offer>>(lisenner).execute(new Exec<List<Offer>>() {
			public List<Offer> exec() {
				return getIOLayer().getOffersByBusinnes(business_id);
			}
		});
	}
	
	public static void getNearOffers(final Location loc,final float radius,Listenner<List<Offer>> lisenner){
		new Executor<List<Offer>>(lisenner).execute(new Exec<List<Offer>>() {
			public List<Offer> exec() {
				return getIOLayer().getNearOffers(loc,radius);
			}
		});
	}
	public static void createBusiness(final String name,final String desc,final String email,final String token,final Location loc,Listenner<IOLayer.ReturnValue> lisenner){
		new Executor<IOLayer.ReturnValue>(lisenner).execute(new Exec<IOLayer.ReturnValue>() {
			public IOLayer.ReturnValue exec() {
				return getIOLayer().createBusiness(name, desc, email, token, loc);
			}
		});
	}
	public static void loginBusiness(final String email,final String token,Listenner<Business> lisenner){
		new Executor<Business>(lisenner).execute(new Exec<Business>() {
			public Business exec() {
				return getIOLayer().loginBusiness(email, token);
			}
		});
	}
	public static void createOffer(final Offer newOffer,Listenner<IOLayer.ReturnValue> lisenner){
		new Executor<IOLayer.ReturnValue>(lisenner).execute(new Exec<IOLayer.ReturnValue>() {
			public IOLayer.ReturnValue exec() {
				return getIOLayer().createOffer(newOffer);
			}
		});
	}
}
