/*
 * Binds a list of product offers to rows showing a translated title, a price header and a second
 * line with the price divided by the offer's duration in months, plus a go button. Prices come
 * from the offer's promo text when present, parsed into a currency symbol and an amount, or else
 * from its per-month price with a dollar sign. Tapping go either starts a purchase through
 * PurchaseHelper, which reports success to the GiftListener, or shows a popup, depending on the
 * current user's status in GlobalData.
 */
package com.pelrorel.social_core_lib.adapters;


import com.pelrorel.resources.R;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.pelrorel.social_core_lib.activities.BaseActivity;
import com.pelrorel.social_core_lib.entities.ProductOffer;
import com.pelrorel.social_core_lib.entities.WPRFetisher;
import com.pelrorel.social_core_lib.utils.AppUtils;
import com.pelrorel.social_core_lib.utils.GlobalData;
import com.pelrorel.social_core_lib.utils.PurchaseHelper;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;

public class GiftsAdapter extends BaseAdapter {
	private ArrayList<ProductOffer> gifts;
	private LayoutInflater inflater;
	/**
	 * May be null; purchase checks it before reporting a successful buy.
	 */
	private GiftListener listener;
	
	public GiftsAdapter(ArrayList<ProductOffer> gifts, LayoutInflater inflater, GiftListener listener){
		super();
		this.gifts = gifts;
		this.inflater = inflater;
		this.listener = listener;
	}

	@Override
	public int getCount() {
		return gifts.size();
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent){
		final ProductOffer gift = gifts.get(position);
		GiftViewHolder holder;
		// A row is inflated only when no recycled view is offered, and its children are cached in
		// a holder set as the view's tag so later binds skip findViewById.
		if(convertView == null){
			convertView = inflater.inflate(R.layout.gifts_main_row, null);
			holder = new GiftViewHolder();
			holder.header = (TextView) convertView.findViewById(R.id.header);
			holder.firstLine = (TextView) convertView.findViewById(R.id.line1);
			holder.secondLine = (TextView) convertView.findViewById(R.id.line2);
			holder.goButton = (TextView) convertView.findViewById(R.id.go);
			
			AppUtils.enableTouchFade(holder.goButton);
			
			convertView.setTag(holder);
		}
		else{
			holder = (GiftViewHolder) convertView.getTag();
		}
		
		holder.header.setText(AppUtils.translate(inflater.getContext(), gift.getProductId()));
		String prize;
		String header;
		if (gift.getPromoText()!=null){
			header = gift.getPromoText() + " " + AppUtils.translate(inflater.getContext(), "for_points").replace("<$points_number$>", "" + gift.getDurationMonths());
			String currency;
			BigDecimal total;
			
			// The promo text carries the currency symbol either after or before the amount
			int len = gift.getPromoText().length();
			// Example: "29.99 €" starts with a digit, so the currency is "€" and the rest, trimmed
			// and stripped of non-breaking spaces (which trim leaves), parses to 29.99; "$29.99"
			// takes "$" and parses "29.99". Text of any other shape makes BigDecimal throw
			// NumberFormatException.
			if (Character.isDigit(gift.getPromoText().charAt(0))){
				 currency = gift.getPromoText().substring(len - 1, len);
				 total = new BigDecimal(gift.getPromoText().substring(0, len - 1).trim().replaceAll("\u00a0", ""));
			}
			else{
				 currency = gift.getPromoText().substring(0, 1);
				 total = new BigDecimal(gift.getPromoText().substring(1));
			}
			
			// Two decimals, rounded half up: 29.99 over 3 months is 9.9966…, shown as 10.00.
			BigDecimal price = (total.divide(new BigDecimal(gift.getDurationMonths()), 2, RoundingMode.HALF_UP));
			
			prize = AppUtils.translate(inflater.getContext(), "one_point").replace("<$price$>", currency + price);
		}
		else{
			header = "$" + gift.getPricePerMonth() +" "+ AppUtils.translate(inflater.getContext(), "for_points").replace("<$points_number$>", ""+gift.getDurationMonths());
			// The quotient is rounded to two decimals by scaling by 100, rounding, and dividing
			// back.
			prize = AppUtils.translate(inflater.getContext(), "one_point").replace("<$price$>", "$" + Math.round(gift.getPricePerMonth()/gift.getDurationMonths()*100.0) / 100.0);
		}
		holder.firstLine.setText(header);
		holder.secondLine.setText(prize);
		
		// The listener is set on every bind, so a recycled button acts on the offer now shown.
		holder.goButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(GlobalData.getInstance().getMySelf().getDekadomStatus() != WPRFetisher.DekadomStatus.FREE){
					// The inflater's context is cast to BaseActivity, so the adapter must be built
					// with an inflater from a BaseActivity.
					purchase(gift, (BaseActivity) inflater.getContext());
				}else{
					((BaseActivity) inflater.getContext()).showDekadomPopup(121);
				}
			}


		});
		
		return convertView;
	}
	
	private class GiftViewHolder{
		TextView header;
		TextView firstLine;
		TextView secondLine;
		TextView goButton;
	}
	
	private void purchase(final ProductOffer gift, final BaseActivity activity) {

		// On success the offer goes to the listener, if one was given; on failure the activity
		// shows its network error popup.
		PurchaseHelper.launchPurchase(2, gift, activity, new PurchaseHelper.PurchaseCallback() {
			@Override
			public void onSuccess() {
				if(listener != null){
					listener.onGiftSelected(gift);	
				}
			}
			
			@Override
			public void onFailure() {
				activity.showNetworkErrorPopup();
			}
		});
	}
	
	public interface GiftListener{
		public void onGiftSelected(ProductOffer gift);
	}
}
