/*
 * Shows apps by package name. The base ArrayAdapter inflates each row and writes the package
 * string into the label view. getView then replaces that text with the app's label from the
 * PackageManager and puts the app icon at the start of the label.
 */
package com.pelrorel.social_core_lib.adapters;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

public class ApplicationListAdapter extends ArrayAdapter<String> {
	
	  
    PackageManager packageManager;
    /**
     * This is the same list handed to the superclass, so a position indexes both in the same way.
     */
    List<String> packageNames;
    
    int labelViewId;
    
    public ApplicationListAdapter(Context context, int resource, int labelViewId ,List<String> packageNames) {
        super(context,resource, labelViewId, packageNames);
        
        packageManager = context.getPackageManager();
        this.labelViewId = labelViewId;
        this.packageNames = packageNames;
        
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
    	String packageName = packageNames.get(position);
    	// The base adapter inflates or reuses the row and first fills the label view with the
    	// package string.
    	View view = super.getView(position, convertView, parent);
        // If any lookup throws NameNotFoundException, the row keeps the package name as its text
        // and its start icon is cleared, so a recycled row does not show another app's icon.
        try{
	        ApplicationInfo ai = packageManager.getApplicationInfo(packageName, 0);
	        CharSequence label = packageManager.getApplicationLabel(ai);
	        Drawable icon = packageManager.getApplicationIcon(packageName);
	        TextView textLabel = ((TextView) view.findViewById(labelViewId)) ;
	        textLabel.setText(label);
	        textLabel.setCompoundDrawablesWithIntrinsicBounds(icon,null,null,null);
	        // Converts 12 dp to pixels for the current screen density, e.g. 24 px at density 2.0.
	        textLabel.setCompoundDrawablePadding((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                    12, getContext().getResources().getDisplayMetrics()));
	        
        }catch (PackageManager.NameNotFoundException nnfe){
        	((TextView) view.findViewById(labelViewId)).setCompoundDrawablesWithIntrinsicBounds(null,null,null,null);
        	nnfe.printStackTrace();
        }
        
        return view;
    }
}
