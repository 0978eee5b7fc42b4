/*
 * Lists activity sections in a ListView, one row per section, showing the section title in red
 * with a count in parentheses when the current user has activities of that section's category, and
 * in the default color otherwise. Rows are recycled through a ViewHolder kept as the view's tag.
 * The count is read from the global current-user state each time a row is bound, so the counts
 * follow that state whenever the list is re-bound.
 */
package com.pelrorel.social_core_lib.adapters;


import com.pelrorel.resources.R;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.pelrorel.social_core_lib.config.ConfigManager;
import com.pelrorel.social_core_lib.customviews.WhiplrProgressBar;
import com.pelrorel.social_core_lib.useractivities.Activity;
import com.pelrorel.social_core_lib.useractivities.ActivitySection;
import com.pelrorel.social_core_lib.utils.AppUtils;
import com.pelrorel.social_core_lib.utils.GlobalData;

import java.util.ArrayList;

public class ActivitySectionAdapter extends BaseAdapter{
	
	private ArrayList<ActivitySection> sections=null;
	private LayoutInflater inflater;
	private ArrayList<Activity> activities;
	private String categoryIconsPath;

	public ActivitySectionAdapter(ArrayList<ActivitySection> aSections,LayoutInflater aInflater, ArrayList<Activity> aActivities) {
		
		sections=aSections;
		inflater = aInflater;
		activities=aActivities;
		// Built once at construction from the config singleton's "CATEGORIESICONS" endpoint,
		// prefixed with the media URL, so the config must be loaded before the adapter is created.
		categoryIconsPath=AppUtils.prefixWithMediaUrl(ConfigManager.getInstance().getConfig().getEndpoint("CATEGORIESICONS"));
	}

	@Override
	public int getCount() {
		return sections.size();
	}

	@Override
	public Object getItem(int position) {
		return sections.get(position);
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {

		final ActivitySection section=sections.get(position);
		
		ViewHolder holder;
		
		// A new row is inflated only when the list has no recycled view to offer. Otherwise the
		// holder saved in the tag is reused, which avoids repeated findViewById calls.
		if (convertView == null) {

			convertView = inflater.inflate(R.layout.activity_section_editprofile_row, null);
						
			holder=new ViewHolder();
			holder.titleView=(TextView) convertView.findViewById(R.id.text);
			holder.progressBar=(WhiplrProgressBar) convertView.findViewById(R.id.progressBar);

	        convertView.setTag(holder);
	        

		}else{
			
			holder= (ViewHolder) convertView.getTag();
		}
		
		
		// The count comes from the global current user, not from the sections list. For example,
		// with title "Sports" and a count of 3 the row reads "Sports (3)" in red; with 0 it reads
		// "Sports" in the default color.
		int selected=GlobalData.getInstance().getMySelf().countActivitiesOfKind(section.getCatId());
		holder.titleView.setText(section.getTitle()+ (selected==0 ? "" : " ("+selected+ ")" ));
		
		// Both branches set a color because a recycled row keeps whatever color its previous
		// binding gave it.
		if(selected>0){
			holder.titleView.setTextColor(ContextCompat.getColor(inflater.getContext(), R.color.red));
		}else{
			holder.titleView.setTextColor(ContextCompat.getColor(inflater.getContext(), R.color.text_default_color));
		}
		

		return convertView;
	}
	
	public class ViewHolder{
		
		TextView titleView;
		WhiplrProgressBar progressBar;
		
	}

}
