/*
 * Shows GeneralEnumerator items as a checkable list. The constructor used decides where the choice
 * is recorded: in one shared GeneralEnumerator whose code is overwritten, or in a shared list of
 * chosen items. getView marks a row as chosen by comparing codes. Each row's click handler changes
 * the selection according to mode, redraws through notifyDataSetChanged, and then calls the
 * RefreshListener if present.
 */
package com.pelrorel.social_core_lib.adapters;


import com.pelrorel.resources.R;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelrorel.social_core_lib.enumerators.GeneralEnumerator;
import com.pelrorel.social_core_lib.interfaces.RefreshListener;

import java.util.ArrayList;

public class GeneralEnumeratorAdapter extends BaseAdapter {
	
	ArrayList<GeneralEnumerator> items;
	LayoutInflater inflater;
	/**
	 * Used only when selectedItems is null. It holds the current choice by its code, and clicks
	 * change that code rather than the reference.
	 */
	GeneralEnumerator selected;
	/**
	 * The single-object constructor leaves this null. Whether it is null decides which of the two
	 * selection stores getView and the click handler use.
	 */
	ArrayList<GeneralEnumerator> selectedItems;
	//mode = 1 -> single selection, mode = 2 -> single selection that can be cleared
	//mode = 3 -> multi selection
	private int mode = 1;
	RefreshListener listener;
	
	/**
	 * This form keeps the selection in one object, for single selection.
	 */
	public GeneralEnumeratorAdapter(ArrayList<GeneralEnumerator> items, LayoutInflater inflater,
			GeneralEnumerator selected, int mode, RefreshListener listener) {
		this.items = items;
		this.inflater = inflater;
		this.selected = selected;
		this.mode = mode;
		this.listener = listener;
	}
	
	/**
	 * This form keeps the selection as a list; mode 3 adds to and removes from selectedItems.
	 */
	public GeneralEnumeratorAdapter(ArrayList<GeneralEnumerator> items, LayoutInflater inflater,
			ArrayList<GeneralEnumerator> selectedItems, int mode, RefreshListener listener) {
		this.items = items;
		this.inflater = inflater;
		this.selectedItems = selectedItems;
		this.mode = mode;
		this.listener = listener;
	}
	
	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int location) {
		return items.get(location);
	}
	
	@Override
	public long getItemId(int location) {
		return 0;
	}
	
	private class GeneralEnumeratorHolder
	{ 
		TextView textView;
		ImageView checkView;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		
		View row = convertView;
		final GeneralEnumerator enumerator = (GeneralEnumerator) getItem(position);
		GeneralEnumeratorHolder holder;
		
		if(row == null) {
			row = inflater.inflate(R.layout.template_general_list_row, null);
			holder = new GeneralEnumeratorHolder();
			holder.textView = (TextView) row.findViewById(R.id.text);
			holder.checkView = (ImageView) row.findViewById(R.id.v);

			row.setTag(holder);
		}
		else {
			holder = (GeneralEnumeratorHolder) row.getTag();
		}

		holder.textView.setText(enumerator.getLocalizedName(inflater.getContext()));
		boolean itemIsSelected;
		
		if (selectedItems != null)
		{
			itemIsSelected = containsId(enumerator.getCode());
		}
		else
		{
			// Compares codes rather than object identity, so selected may be a separate instance
			// from the listed item.
			itemIsSelected = selected.getCode() == enumerator.getCode();
		}
		
		if (itemIsSelected)
		{
			holder.checkView.setVisibility(View.VISIBLE);
			holder.textView.setTextColor(inflater.getContext().getResources().getColor(R.color.listview_selected_value));
		}
		else
		{
			holder.checkView.setVisibility(View.INVISIBLE);
			holder.textView.setTextColor(inflater.getContext().getResources().getColor(R.color.medium_body));
		}
		
		row.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				
				// Mode 3 toggles: an item not in the list is added, and one already there is
				// removed.
				if(mode == 3)
				{
					if (!containsId(enumerator.getCode()))
					{
						selectedItems.add(enumerator);
					}
					else
					{
						removeById(enumerator.getCode());
					}
				}
				else
				{
					// Mode 1 only ever sets a choice, so tapping the chosen item again leaves it
					// chosen. In list form the list is kept at one item.
					if (mode == 1)
					{
						if (selectedItems != null)
						{
							if (selectedItems.isEmpty())
							{
								selectedItems.add(enumerator);
							}
							else if (selectedItems.get(0).getCode() != enumerator.getCode())
							{
								selectedItems.clear();
								selectedItems.add(enumerator);
							}
						}
						else
						{
							if (selected.getCode() != enumerator.getCode())
							{
								selected.setCode(enumerator.getCode());
							}
						}
					}
					else if (mode == 2) 
					{
						if (selectedItems != null)
						{
							if (selectedItems.isEmpty())
							{
								selectedItems.add(enumerator);
							}
							else if (selectedItems.get(0).getCode() != enumerator.getCode())
							{
								selectedItems.clear();
								selectedItems.add(enumerator);
							}
							else
							{
								selectedItems.clear();
							}
						}
						else
						{
							if (selected.getCode() != enumerator.getCode())
							{
								selected.setCode(enumerator.getCode());
							}
							else
							{
								// In mode 2, tapping the chosen item clears the choice by setting
								// the code to 0.
								selected.setCode(0);
							}
						}
					}
					
				}

				notifyDataSetChanged();
				if(listener!=null) listener.onRefresh();
				}
		});
		
		return row;
	}
	
	private boolean containsId(int id)
	{
		for (GeneralEnumerator item : selectedItems)
		{
			if (item.getCode() == id)
			{
				return true;
			}
		}
		
		return false;
	}
	
	/**
	 * Removes only the first item with a matching code. The break stops the for-each right after
	 * the removal, which avoids the ConcurrentModificationException that further iteration would
	 * raise.
	 */
	private void removeById(int id)
	{
		for (GeneralEnumerator item : selectedItems)
		{
			if (item.getCode() == id)
			{
				selectedItems.remove(item);
				break;
			}
		}
	}
}
