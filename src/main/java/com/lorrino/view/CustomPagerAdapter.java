/*
 * Serves a fixed list of prebuilt FrameLayout pages to a ViewPager, and each page view is its own
 * key object. A page is attached to the pager when a position is requested and removed when the
 * pager discards it. The list is kept by reference, so its current size is the page count.
 */
package com.lorrino.view;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.util.List;

public class CustomPagerAdapter extends PagerAdapter {

    private static final String TAG = CustomPagerAdapter.class
            .getSimpleName();

    private Context context;
    private List<FrameLayout> objects;

    public CustomPagerAdapter(Context context, List<FrameLayout> objects) {
        this.context = context;
        this.objects = objects;
    }

    @Override
    public int getCount() {
        return objects.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == ((FrameLayout) object);
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // A page that still has a parent is first removed from the container and then added again,
        // so the add does not break the platform rule that a view has at most one parent.
        if (objects.get(position).getParent() == null){
            ((ViewPager) container).addView(objects.get(position));
        } else {
            destroyItem(container, position, objects.get(position));
            ((ViewPager) container).addView(objects.get(position));
        }
        return objects.get(position);
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        ((ViewPager) container).removeView((FrameLayout) object);

    }

    public FrameLayout getItemByPosition(int position) {
        // Returns null for a null or empty list; on a non-empty list, an out-of-range position
        // still throws.
        return (objects != null && !objects.isEmpty()) ? objects.get(position) : null;
    }

}
