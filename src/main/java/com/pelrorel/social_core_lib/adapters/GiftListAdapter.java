/*
 * Lists purchasable product offers, leaving out each offer whose duration in months is zero. The
 * indices of those offers are collected once in the constructor. getCount subtracts them, getItem
 * maps a shown position past them to the underlying list, and getView shows the mapped offer's
 * translated title, duration and price.
 */
package com.pelrorel.social_core_lib.adapters;


import com.pelrorel.resources.R;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.pelrorel.social_core_lib.entities.ProductOffer;
import com.pelrorel.social_core_lib.utils.AppUtils;

import java.util.ArrayList;

public class GiftListAdapter extends BaseAdapter {

	private ArrayList<ProductOffer> gifts;
	/**
	 * Ascending indices of hidden offers, built only once, so later changes to the gift list are
	 * not reflected.
	 */
	private ArrayList<Integer> hiddenPositions = new ArrayList<Integer>();
	private LayoutInflater inflater;
	
	public GiftListAdapter(ArrayList<ProductOffer> gifts, LayoutInflater inflater) {
		this.gifts = gifts;
		this.inflater = inflater;
		collectHiddenPositions();
	}
	
	private void collectHiddenPositions() {
		for(int i = 0 ; i < gifts.size() ; i++) {
			if(gifts.get(i).getDurationMonths() == 0) {
				hiddenPositions.add(i);
			}
		}
	}
	
	@Override
	public int getCount() {
		return gifts.size() - hiddenPositions.size();
	}

	@Override
	public Object getItem(int position) {
		// Each hidden index at or below the running position moves it one further, and the
		// ascending order lets each shift reach later hidden indices. Example with hidden [1, 3]:
		// position 2 becomes 3 at index 1, then 4 at index 3, which returns gifts[4].
		for(Integer p : hiddenPositions) {
			if(p <= position) position++;
		}
		return gifts.get(position);
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View view, ViewGroup parent) {
		ProductOffer gift = (ProductOffer) getItem(position);
		
		GiftViewHolder holder = null;
		
		if(view == null){
			view = inflater.inflate(R.layout.gifts_guyz_main_row, null);
			holder = new GiftViewHolder();
			holder.nameView = (TextView) view.findViewById(R.id.productName);
			holder.durationView = (TextView) view.findViewById(R.id.duration);
			holder.priceView = (TextView) view.findViewById(R.id.priceTag);
			view.setTag(holder);			
		}else{
			holder = (GiftViewHolder) view.getTag();
		}
		
		holder.nameView.setText(AppUtils.translate(inflater.getContext(),gift.getTitle()));
		
		String duration = gift.getDurationMonths() + "";
		// Promo text, when present, replaces the per-month price shown after a dollar sign.
		String priceTag = gift.getPromoText() != null ? gift.getPromoText() : "$"+gift.getPricePerMonth();
	
		holder.durationView.setText(duration);
		holder.priceView.setText(priceTag);
		
		return view;
	}
	
	private class GiftViewHolder{
		TextView nameView;
		TextView durationView;
		TextView priceView;
	}
}
