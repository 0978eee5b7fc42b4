/*
 * Lists EliteType entries with a title line and a detail line, reusing rows through a holder kept
 * in the row's tag. The title also carries the level whenever the level is not 0.
 */
package com.pelrorel.social_core_lib.adapters;


import com.pelrorel.resources.R;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.pelrorel.social_core_lib.entities.EliteType;

import java.util.ArrayList;

public class EliteTypeDetailsAdapter extends BaseAdapter {	

	ArrayList<EliteType> types;
	LayoutInflater inflater;
	
	public EliteTypeDetailsAdapter(ArrayList<EliteType> types, LayoutInflater inflater) {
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
	
	private class EliteTypeDetailsHolder
	{
		TextView textView;
		TextView detailsView;
	}
	
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		
		View row = convertView;
		final EliteType item = (EliteType) getItem(position);
		EliteTypeDetailsHolder holder;
		
		if(row == null) {
			row = inflater.inflate(R.layout.elite_type_details_list_row, null);
			holder = new EliteTypeDetailsHolder();
			holder.textView = (TextView) row.findViewById(R.id.text);
			holder.detailsView = (TextView) row.findViewById(R.id.details);

			row.setTag(holder);
		}
		else {
			holder = (EliteTypeDetailsHolder) row.getTag();
		}

		// A level of 0 shows the bare name; any other level is appended in brackets, e.g. name "A"
		// with level 3 becomes "A (3)".
		holder.textView.setText(item.getName() + ((item.getLevel() != 0) ? (" (" + item.getLevel() + ")") : ""));
		holder.detailsView.setText(item.getDetail());
		// The whole EliteType, not just its name, is stored as the title's tag.
		holder.textView.setTag(item);
		
		return row;
	}
}
