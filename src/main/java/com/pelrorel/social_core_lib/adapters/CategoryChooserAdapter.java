/*
 * Lists file upload categories, each row showing the category name. The row whose category id
 * matches the selected category gets a check icon and a highlight color, and rows whose category
 * has a competition id also show a label. Each row's views are cached in a holder stored as the
 * row's tag. setSelectedCategory swaps the selection and redraws the list.
 */
package com.pelrorel.social_core_lib.adapters;


import com.pelrorel.resources.R;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelrorel.social_core_lib.entities.FileUploadCategory;

import java.util.ArrayList;

/**
  * Adapter for choosing a file upload category, marking the selected one
 */
public class CategoryChooserAdapter extends BaseAdapter {

    LayoutInflater inflater;
    ArrayList<FileUploadCategory> categories;
    /**
     * Its id is compared on every bind, so it must be non-null and have a non-null id while the
     * list is shown.
     */
    private FileUploadCategory selectedCategory;

    public CategoryChooserAdapter(ArrayList<FileUploadCategory> categories,FileUploadCategory selected,LayoutInflater inflater) {
        this.inflater = inflater;
        this.categories = categories;
        this.selectedCategory=selected;
    }
    /**
     * notifyDataSetChanged redraws the rows, so the check mark moves without rebuilding the
     * adapter.
     */
    public void setSelectedCategory(FileUploadCategory selected){
        this.selectedCategory=selected;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return categories.size();
    }

    @Override
    public Object getItem(int i) {
        return categories.get(i);
    }

    @Override
    public long getItemId(int i) {
        // Every row reports id 0.
        return 0;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        FileUploadCategory category = categories.get(i);
        CategoryChooserViewHolder viewHolder = null;
        // A new row is inflated and its children looked up once; a recycled row gets its holder
        // back from the tag.
        if(view==null){
            view = inflater.inflate(R.layout.category_choose_row,null);
            viewHolder = new CategoryChooserViewHolder();
            viewHolder.titleView = (TextView)view.findViewById(R.id.text);
            viewHolder.nowView = (TextView)view.findViewById(R.id.isNow);
            viewHolder.checkIcon = (ImageView)view.findViewById(R.id.v);
            view.setTag(viewHolder);
        }else{
            viewHolder= (CategoryChooserViewHolder) view.getTag();
        }
        viewHolder.titleView.setText(category.getName());
        // Both branches set visibility and color because a recycled row may still show the
        // previous row's selection state.
        if(category.getCategoryId().equals(selectedCategory.getCategoryId())){
            viewHolder.checkIcon.setVisibility(View.VISIBLE);
            viewHolder.titleView.setTextColor(ContextCompat.getColor(inflater.getContext(),R.color.listview_selected_value));
        }else{
            viewHolder.checkIcon.setVisibility(View.INVISIBLE);
            viewHolder.titleView.setTextColor(ContextCompat.getColor(inflater.getContext(),R.color.medium_body));
        }
        // GONE rather than INVISIBLE, so rows without a competition id keep no space for the
        // label.
        if(category.getCompetitionId()!=null){
            viewHolder.nowView.setVisibility(View.VISIBLE);
        }else{
            viewHolder.nowView.setVisibility(View.GONE);
        }
        return view;
    }

    private class CategoryChooserViewHolder{
        TextView titleView;
        TextView nowView;
        ImageView checkIcon;
    }
}
