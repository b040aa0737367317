/*
 * Base list adapter that keeps its items in a plain list and inflates every row from one layout
 * resource. Subclasses supply getView and read items through the typed getItem. ViewHolder, with
 * get and save, keeps per-row data in the row view's tag.
 */
package com.landadex.r4.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public abstract class GenericAdapter<T> extends BaseAdapter{

	Context context;
	/**
	 * Holds untyped objects, so getItem must cast back to T.
	 */
	List<Object> list = new ArrayList<Object>();
	int resource;
	
	/**
	 * A string-keyed map of row data; save stores it as the row view's tag so a recycled row can
	 * get it back.
	 */
	public class ViewHolder{

		
		HashMap<String,Object> data = new HashMap<String, Object>();
		public Object get(String key){
			
			return data.get(key);
		}
		
		public void save(String key,Object value){
			
			data.put(key, value);
		}
		
	}


	public GenericAdapter(Context context, int resource) {
		super();
		list = new ArrayList<Object>();
		this.context = context;
		this.resource = resource;
	}
	
	/**
	 * The caller's list is cast, not copied, so later changes to either side are seen by both.
	 */
	public GenericAdapter(Context context, int resource,List<T> list) {
		super();
		this.list = (List<Object>) list;
		this.context = context;
		this.resource = resource;
	}
	
	/**
	 * With a null root, any layout params on the resource's root element are not applied.
	 */
	public View inflate(){
		return ((LayoutInflater)context.
				getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(resource, null);
		
	}
	
	public void clear(){
		
		list.clear();
	}
	
	@Override
	public int getCount() {

		return list.size();
	}

	@SuppressWarnings("unchecked")
	public T getItem(int position) {

		return (T) list.get(position);
	}

	@Override
	public long getItemId(int position) {

		return position;
	}
	
	/**
	 * Appends a null item, so getItem at that position returns null.
	 */
	public void add(){
		list.add(null);
		notifyDataSetChanged();
	}
	
	public void add(List<T> items){
		list.addAll(items);
		notifyDataSetChanged();
	}
	
	/**
	 * Unlike the other add methods, this does not call notifyDataSetChanged.
	 */
	public void add(int index,List<T> items){
		list.addAll(index,items);
	}
	
	/**
	 * On an empty list, the index is -1 and List.remove throws IndexOutOfBoundsException.
	 */
	public void removeLast(){
		list.remove(list.size()-1);
		notifyDataSetChanged();
	}
	
	public void remove(int position){
		
		list.remove(position);
	}
	
	public ViewHolder get(View convertView){
		
		return (ViewHolder) convertView.getTag();
	}
	
	public void save(View convertView,ViewHolder viewHolder){
		
		convertView.setTag(viewHolder);
	}
	
}
