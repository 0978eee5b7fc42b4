package com.pelrorel.social_core_lib.adapters;


import com.pelrorel.resources.R;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pelrorel.social_core_lib.entities.MySelf;
import com.pelrorel.social_core_lib.entities.RelationWith;
import com.pelrorel.social_core_lib.enumerators.GeneralEnumerator;
import com.pelrorel.social_core_lib.utils.AppUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;

/**
 * List adapter for partner relation types; the row of the type the user already has a relation
 * with is highlighted, and in mode 2 tapping a row toggles that relation.
 */
public class PartnerListAdapter extends BaseAdapter {

    ArrayList<GeneralEnumerator> items;
    LayoutInflater inflater;
    private MySelf self;

    // relation types that show the partner name field (sorted for binarySearch)
    private static final int[] SELECTABLE = {2,3,4,5,6};

    public interface OnPartnerClickListener{
        public void onPartnerClick();
    }
    OnPartnerClickListener listener;

    /**
     * Only mode 2 changes the relation on row tap; modes 1 and 3 just refresh the list.
     */
    private int mode = 1; //standard 1
    private static class PartnerViewHolder {
        TextView label;
        ImageView icon;
        RelativeLayout wrapper;
        TextView nameView;
        ImageView searchIcon;
        ImageView clearIcon;
    }

    public PartnerListAdapter(ArrayList<GeneralEnumerator> items, MySelf self, LayoutInflater inflater, int mode, OnPartnerClickListener listener) {
        super();
        this.items = items;
        this.inflater = inflater;
        this.self = self;
        this.mode = mode;
        this.listener = listener;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int i) {
        return items.get(i);
    }

    @Override
    public long getItemId(int i) {
        return 0;
    }

    @Override
    public View getView(int i, View convertView, ViewGroup parent) {
        // The holder's views are reused across rows, so every visibility, text and listener set
        // below must be reset on each bind or a previous row's state leaks in.
        final GeneralEnumerator item = items.get(i);
        PartnerViewHolder holder = null;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.partner_list_row, null);
            holder = new PartnerViewHolder();

            holder.label = (TextView) convertView.findViewById(R.id.text);
            holder.icon = (ImageView) convertView.findViewById(R.id.v);

            holder.wrapper = (RelativeLayout) convertView.findViewById(R.id.partnerNameWrapper);
            holder.nameView = (TextView) convertView.findViewById(R.id.partnerNameText);
            holder.searchIcon = (ImageView) convertView.findViewById(R.id.search_icon);
            holder.clearIcon = (ImageView) convertView.findViewById(R.id.icon_x);
            convertView.setTag(holder);
        } else {
            holder = (PartnerViewHolder) convertView.getTag();
        }

        holder.label.setText(item.getLocalizedName(inflater.getContext()));
        // Placeholder text, replaced further down when the current relation already has a partner
        // nickname.
        holder.nameView.setText(AppUtils.translate(inflater.getContext(), "search_partner_nickname"));

        holder.searchIcon.setVisibility(View.VISIBLE);
        holder.clearIcon.setVisibility(View.GONE);
        // The clear icon is hidden and unbound by default, so a recycled row never keeps a clear
        // action from another item.
        holder.clearIcon.setOnClickListener(null);

        if(self.hasRelationWith(item.getCode())){
            // binarySearch needs SELECTABLE kept in ascending order; a non-negative result means
            // the code is listed, e.g. code 4 shows the name field and code 1 shows the check icon
            // instead.
            if(Arrays.binarySearch(SELECTABLE, item.getCode()) >= 0){
                holder.wrapper.setVisibility(RelativeLayout.VISIBLE);
                holder.icon.setVisibility(View.GONE);
            }
            else {
                holder.wrapper.setVisibility(RelativeLayout.INVISIBLE);
                holder.icon.setVisibility(View.VISIBLE);
            }
            // Only the first relation is read; this assumes hasRelationWith returned true because
            // the list is non-empty, and the row tap keeps at most one entry.
            String nickname = self.getRelationWith().get(0).getUsername();
            if(nickname != null && !nickname.isEmpty()){
                holder.nameView.setText(nickname);
                holder.label.setText(self.getRelationWith().get(0).getPartnerWithLabel(inflater.getContext()));

                holder.searchIcon.setVisibility(View.GONE);
                holder.clearIcon.setVisibility(View.VISIBLE);
                AppUtils.enableTouchFade(holder.clearIcon);
                holder.clearIcon.setOnClickListener(new View.OnClickListener(){

                    @Override
                    public void onClick(View view) {
                        // Clearing the partner resets the relation to PENDING but keeps its type,
                        // so the same row stays selected with the search placeholder back.
                        self.getRelationWith().get(0).setDateCreated(null);
                        self.getRelationWith().get(0).setUserId(null);
                        self.getRelationWith().get(0).setUsername(null);
                        self.getRelationWith().get(0).setWithUserId(null);
                        self.getRelationWith().get(0).setSentNotificationMsgId(null);
                        self.getRelationWith().get(0).setStatus(RelationWith.RelationStatus.PENDING);
                        notifyDataSetChanged();
                    }
                });
            }
            holder.label.setTextColor(ContextCompat.getColor(inflater.getContext(), R.color.listview_selected_value));
            AppUtils.enableTouchFade(holder.wrapper);
        }
        else {
            holder.icon.setVisibility(View.INVISIBLE);
            holder.wrapper.setVisibility(RelativeLayout.INVISIBLE);
            holder.label.setTextColor(ContextCompat.getColor(inflater.getContext(), R.color.medium_body));
        }
        convertView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                switch (mode) {
                    case 3:/*do nothing*/
                        break;
                    case 1:/*do nothing*/
                        break;
                    case 2:
                        // Tapping the already selected type removes the relation; tapping another
                        // type replaces it, because the list is cleared before the single new
                        // entry is added.
                        if(self.hasRelationWith(item.getCode()))
                            self.getRelationWith().clear();
                        else {
                            // The relation list can be null before the first selection, so it is
                            // created here instead of cleared.
                            if(self.getRelationWith() == null)
                                self.setRelationWith(new ArrayList<RelationWith>());
                            else
                                self.getRelationWith().clear();
                            RelationWith relationWith = new RelationWith();
                            relationWith.setType(item.getCode());
                            relationWith.setDateCreated(Calendar.getInstance());
                            self.getRelationWith().add(relationWith);
                        }
                        break;
                    default:
                        break;
                }

                // Rebinding all rows is needed because choosing one type also deselects the one
                // chosen before.
                notifyDataSetChanged();
            }
        });

        // The listener is optional; a null one makes a tap on the name field do nothing.
        holder.wrapper.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(listener != null)
                    listener.onPartnerClick();
            }
        });

        return convertView;
    }

}
