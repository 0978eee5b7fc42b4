package com.pelrorel.social_core_lib.adapters;


import com.pelrorel.resources.R;
import android.location.Address;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * Lists geocoder addresses, showing up to the first three address lines joined by commas.
 */
public class AddressListAdapter extends BaseAdapter {
	
	ArrayList<Address> addresses = null;
	LayoutInflater inflater = null;
	
	private class AddressViewHolder{
		TextView nameText;
	}
	public AddressListAdapter (ArrayList<Address> addresses, LayoutInflater inflater){
		this.addresses = addresses;
		this.inflater = inflater;
	}
	@Override
	public int getCount() {
		return addresses.size();
	}

	@Override
	public Object getItem(int position) {
		return addresses.get(position);
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int i, View convertView, ViewGroup parent) {
		Address item = addresses.get(i);
		AddressViewHolder holder = null;

		if (convertView == null){
			convertView = inflater.inflate(R.layout.country_city_listview_row, null);
			holder = new AddressViewHolder();
			holder.nameText = (TextView) convertView.findViewById(R.id.name);
			
			convertView.setTag(holder);			
		}else{
			holder = (AddressViewHolder) convertView.getTag();
		}
		
		// The Address is also stored under a keyed tag, so a click handler can read it from the
		// row view without the position.
		convertView.setTag(R.string.tag_map_address, item);
		
		// Missing lines are skipped, e.g. lines "A", null, "C" give "A, C"; a null first line with
		// a present second one gives a leading ", ".
		holder.nameText.setText(
				(item.getAddressLine(0) != null ? item.getAddressLine(0) : "") +
				(item.getAddressLine(1) != null ? ", " + item.getAddressLine(1) : "") +
				(item.getAddressLine(2) != null ? ", " + item.getAddressLine(2) : ""));
		
		return convertView;
	}

}
