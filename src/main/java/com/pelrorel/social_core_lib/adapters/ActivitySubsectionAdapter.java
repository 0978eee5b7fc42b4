/*
 * Lists activity subsections as rows whose label is the translation of "activity_" plus the
 * subsection's category id, followed by the current user's activity count for that category when
 * the count is non-zero. The text color is red when the subsection is enabled or has any
 * activities. Otherwise it is the default text color, except for the row titled "Other", which
 * gets back the color state list the layout had when the row was first inflated. Rows are recycled
 * through a ViewHolder kept in the view's tag.
 */
package com.pelrorel.social_core_lib.adapters;


import com.pelrorel.resources.R;
import android.content.res.ColorStateList;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelrorel.social_core_lib.useractivities.ActivitySubsection;
import com.pelrorel.social_core_lib.utils.AppUtils;
import com.pelrorel.social_core_lib.utils.GlobalData;

import java.util.ArrayList;

public class ActivitySubsectionAdapter extends BaseAdapter {

	private ArrayList<ActivitySubsection> subsections = null;
	private LayoutInflater inflater;

	public ActivitySubsectionAdapter(ArrayList<ActivitySubsection> subsectionList, LayoutInflater inflater) {
		subsections = subsectionList;
		this.inflater = inflater;
	}

	@Override
	public int getCount() {
		return subsections.size();
	}

	@Override
	public Object getItem(int position) {
		return subsections.get(position);
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {

		final ActivitySubsection subsection = subsections.get(position);

		ViewHolder holder;

		if (convertView == null) {

			convertView = inflater.inflate(
					R.layout.activity_sub_section_editprofile_row, null);

			holder = new ViewHolder();
			holder.nameView = (TextView) convertView.findViewById(R.id.text);
			holder.iconView = (ImageView) convertView.findViewById(R.id.v);
			// The layout's own colors are captured right after inflation, before any setTextColor
			// call, so the "Other" branch can restore them on a recycled row that an earlier
			// binding painted red.
			holder.layoutColors = holder.nameView.getTextColors();

			convertView.setTag(holder);

		} else {

			holder = (ViewHolder) convertView.getTag();
		}

		// This counts by category, while ActivitySectionAdapter counts with countActivitiesOfKind.
		int selected=GlobalData.getInstance().getMySelf().countActivitiesOfCategory(subsection.getCatId());
		// The red case is tested first, so an enabled or non-empty "Other" row is still red. The
		// title comparison is exact and case-sensitive.
		if (subsection.isEnabled() || selected>0){
			holder.nameView.setTextColor(ContextCompat.getColor(inflater.getContext(), R.color.red));
		}else if (!subsection.getTitle().equals("Other")){
			holder.nameView.setTextColor(ContextCompat.getColor(inflater.getContext(), R.color.text_default_color));
		}else{
			holder.nameView.setTextColor(holder.layoutColors);
		}

		// For category id 12 with 2 activities, the label is the translation of "activity_12"
		// followed by " (2)". With 0 activities it is the translation alone.
		holder.nameView.setText(AppUtils.translate(inflater.getContext(), "activity_"+subsection.getCatId()) + (selected==0 ? "" : " ("+selected+ ")" ));

		return convertView;
	}

	public class ViewHolder {

		TextView nameView;
		ImageView iconView;
		ColorStateList layoutColors;

	}

}
