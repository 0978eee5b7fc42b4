/*
 * Lists public group categories, each with a translated name and a check mark when its category
 * type appears in selectedIds. The adapter only reads selectedIds and sets no click listener. What
 * it shows changes only when that list changes and the view is redrawn.
 */
package com.pelrorel.social_core_lib.adapters;


import com.pelrorel.resources.R;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelrorel.social_core_lib.chatutils.PublicGroupCategory;
import com.pelrorel.social_core_lib.utils.AppUtils;

import java.util.ArrayList;

public class PublicGroupCategoryAdapter  extends BaseAdapter {
	
	private LayoutInflater inflater;
	private ArrayList<PublicGroupCategory> categories;
	/**
	 * Holds category types, not positions; each row checks its getCategoryType against this list.
	 */
	private ArrayList<Integer> selectedIds;

	public PublicGroupCategoryAdapter(LayoutInflater infl, ArrayList<PublicGroupCategory> categories, ArrayList<Integer> selectedIds) {
		inflater = infl;
		this.categories = categories;
		this.selectedIds = selectedIds;
	}

	@Override
	public int getCount() {
		return categories.size();
	}

	@Override
	public Object getItem(int location) {
		return categories.get(location);
	}
	
	@Override
	public long getItemId(int location) {
		// Every row reports id 0.
		return 0;
	}
	
	public class CategoryHolder
	{ 
		TextView nameView;
		ImageView checkView;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View row = convertView;
		final PublicGroupCategory category = (PublicGroupCategory) getItem(position);
		CategoryHolder holder;
		if (row == null) {
			row = inflater.inflate(R.layout.create_pg_add_category_row, null);
			holder = new CategoryHolder();
			holder.nameView = (TextView) row.findViewById(R.id.category_name);
			holder.checkView = (ImageView) row.findViewById(R.id.v_checked);

			row.setTag(holder);
		} else {
			holder = (CategoryHolder) row.getTag();
		}
		
		// Builds the translation key from the type, e.g. type 4 looks up "pub_group_4".
		holder.nameView.setText(AppUtils.translate(inflater.getContext(), "pub_group_" + category.getCategoryType()));
		// Both branches set the visibility, so a recycled row does not keep the previous row's
		// check mark.
		if (selectedIds.contains(category.getCategoryType()))
		{
			holder.checkView.setVisibility(View.VISIBLE);
		}
		else
		{
			holder.checkView.setVisibility(View.INVISIBLE);
		}
		
		return row;
	}

}
