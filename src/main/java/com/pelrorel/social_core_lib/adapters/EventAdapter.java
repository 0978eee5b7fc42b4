/*
 * Shows events as selectable rows and keeps the chosen event in the selectedEvents list shared
 * with the caller. Each row shows the event text and city, with the start date formatted below.
 * Tapping a row updates that list, redraws through notifyDataSetChanged and then calls the
 * RefreshListener if one was given. Selection is matched by event id, so a different Event
 * instance with the same id still shows as selected.
 */
package com.pelrorel.social_core_lib.adapters;


import com.pelrorel.resources.R;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelrorel.social_core_lib.activities.BaseActivity;
import com.pelrorel.social_core_lib.entities.Event;
import com.pelrorel.social_core_lib.interfaces.RefreshListener;
import com.pelrorel.social_core_lib.utils.AppUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;

public class EventAdapter extends BaseAdapter {
	
	private ArrayList<Event> events = null;
	/**
	 * The caller's list is changed in place; clicks keep it at zero or one event.
	 */
	private ArrayList<Event> selectedEvents = null;
	private LayoutInflater inflater = null;
	private RefreshListener listener;
	
	public EventAdapter(ArrayList<Event> events, ArrayList<Event> selectedEvents, LayoutInflater inflater, RefreshListener listener) {
		this.events = events;
		this.inflater = inflater;
		this.selectedEvents = selectedEvents;
		this.listener = listener;
	}
	
	@Override
	public int getCount() {
		return events.size();
	}

	@Override
	public Object getItem(int location) {
		return events.get(location);
	}
	
	@Override
	public long getItemId(int location) {
		return 0;
	}
	
	public class EventHolder
	{ 
		TextView titleView;
		TextView subtitleView;
		ImageView checkView;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		View row = convertView;
		final Event event = (Event) getItem(position);
		EventHolder holder;
		if (row == null) {
			row = inflater.inflate(R.layout.template_general_list_row, null);
			holder = new EventHolder();
			holder.titleView = (TextView) row.findViewById(R.id.text);
			holder.subtitleView = (TextView) row.findViewById(R.id.extraText);
			holder.checkView = (ImageView) row.findViewById(R.id.v);

			 // The inflater's context must be a BaseActivity for these casts. Typefaces and
			 // subtitle visibility are set only on inflation, because a recycled row keeps them.
			 AppUtils.applyTypeface((BaseActivity) inflater.getContext(), holder.titleView, R.raw.lato_regular);
	         AppUtils.applyTypeface((BaseActivity) inflater.getContext(), holder.subtitleView, R.raw.lato_italic);
			
			holder.subtitleView.setVisibility(View.VISIBLE);
			
			row.setTag(holder);
		} else {
			holder = (EventHolder) row.getTag();
		}

		holder.titleView.setText(event.getText() + " - " + event.getCity());
		
		// The pattern gives a short month name, a two-digit day, a literal apostrophe from the
		// doubled quote, and a two-digit year.
		SimpleDateFormat simpleDateFormat = new SimpleDateFormat("MMM dd ''yy");
		holder.subtitleView.setText(simpleDateFormat.format(event.getStartDate().getTime()));
		// Both branches set the check visibility and both colours, because a recycled row may
		// still carry the other state.
		if (containsEvent(event))
		{
			holder.checkView.setVisibility(View.VISIBLE);
			holder.titleView.setTextColor(inflater.getContext().getResources().getColor(R.color.listview_selected_value));
			holder.subtitleView.setTextColor(inflater.getContext().getResources().getColor(R.color.listview_selected_value));
		}
		else
		{
			holder.checkView.setVisibility(View.INVISIBLE);
			holder.titleView.setTextColor(inflater.getContext().getResources().getColor(R.color.medium_body));
			holder.subtitleView.setTextColor(inflater.getContext().getResources().getColor(R.color.medium_body));
		}
		
		row.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
					
				// An empty selection takes this event, and a different event replaces the current
				// one. Tapping the already selected event clears the selection.
				if (selectedEvents.isEmpty())
				{
					selectedEvents.add(event);
				}
				else if (!selectedEvents.get(0).getEventId().equals(event.getEventId()))
				{
					selectedEvents.clear();
					selectedEvents.add(event);
				}
				else
				{
					selectedEvents.clear();
				}
				
				notifyDataSetChanged();
				if(listener!=null) listener.onRefresh();
			}
		});
		
		return row; 
	}
	
	private boolean containsEvent(Event event)
	{
		for (Event item : selectedEvents)
		{
			if (item.getEventId().equals(event.getEventId()))
			{
				return true;
			}
		}
		
		return false;
	}
}
