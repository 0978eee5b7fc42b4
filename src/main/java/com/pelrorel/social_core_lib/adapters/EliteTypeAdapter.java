/*
 * Lists EliteType entries by name in a plain row layout. Rows are reused through a view holder
 * stored as the row's tag.
 */
package com.pelrorel.social_core_lib.adapters;


import com.pelrorel.resources.R;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelrorel.social_core_lib.entities.EliteType;

import java.util.ArrayList;

public class EliteTypeAdapter extends BaseAdapter {	

	ArrayList<EliteType> types;
	LayoutInflater inflater;
	
	public EliteTypeAdapter(ArrayList<EliteType> types, LayoutInflater inflater) {
		this.types = types;		
		this.inflater = inflater;
	}
	
	@Override
	public int getCount() {
		return types.size();
	}

	@Override
	public Object getItem(int position) {
		return types.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Every row reports id 0.
		return 0;
	}
	
	/**
	 * Caches the row's child views so a recycled row skips findViewById; a holder is created only
	 * when a row is inflated.
	 */
	private class EliteTypeHolder
	{
		TextView textView;
		ImageView iconView;
	}
	
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		
		View row = convertView;
		final EliteType item = (EliteType) getItem(position);
		EliteTypeHolder holder;
		
		// A null convertView means there is no row to reuse, so a new one is inflated and its
		// holder attached; otherwise the holder is read back from the tag.
		if(row == null) {
			row = inflater.inflate(R.layout.elite_type_list_row, null);
			holder = new EliteTypeHolder();
			holder.textView = (TextView) row.findViewById(R.id.text);
			holder.iconView = (ImageView) row.findViewById(R.id.v);

			row.setTag(holder);
		}
		else {
			holder = (EliteTypeHolder) row.getTag();
		}

		holder.textView.setText(item.getName());
		// The name is also stored as the text view's tag.
		holder.textView.setTag(item.getName());
		
		return row;
	}
}
