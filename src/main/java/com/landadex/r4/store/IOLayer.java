/*
 * Declares the storage operations for businesses, categories and offers. Lookups return the
 * entity, a list or null, and creations report their outcome through ReturnValue. InternalStore
 * implements it over JSON files.
 */
package com.landadex.r4.store;

import android.location.Location;

import com.landadex.r4.engine.Business;
import com.landadex.r4.engine.Category;
import com.landadex.r4.engine.Offer;

import java.util.List;

/**
 * Esta clase define las operaciones basicas de la capa IO.
 */
public abstract class IOLayer {

	/**
	 * Tipos de retorno posible al ejecutar alguna operacion.
	 */
	public enum ReturnValue {
		/**
		 * InternalStore returns SUCCESS, IO_ERROR when an existing file fails to parse or a write
		 * fails, and EMAIL_ERROR when the email is already registered.
		 */
		SUCCESS, GENERIC_ERROR, IO_ERROR, EMAIL_ERROR, NONE
	};

	public abstract Business loginBusiness(String email, String token);

	public abstract Business getBusiness(String id);

	public abstract List<Category> getCategories();

	public abstract Category getCategory(String id);

	public abstract ReturnValue createCategory(String name);

	public abstract ReturnValue createOffer(Offer offer);

	public abstract Offer getOfferDetails(String id);

	public abstract List<Offer> getOffersByBusinnes(String businnes_id);

	public abstract List<Offer> getOffersByCategory(String category_id);

	/**
	 * InternalStore compares radius with Location.distanceTo, so it is in metres.
	 */
	public abstract List<Offer> getNearOffers(Location location, float radius);

	/**
	 * InternalStore treats token as the plain password and stores only its md5.
	 */
	public abstract ReturnValue createBusiness(String name, String description,
			String email, String token, Location location);

}
