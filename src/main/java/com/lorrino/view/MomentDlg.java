/*
 * Dialog that shows a set of prebuilt views, each with its own layout parameters, inside one
 * full-screen FrameLayout. A close flag, false by default, decides what happens when the dialog
 * leaves its window: unless setCloseAction(true) was called first, the detach also dismisses the
 * dialog.
 */
package com.lorrino.view;


import com.pelrorel.resources.R;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.lorrino.provider.Lorrino;

import java.util.Map;
import java.util.Set;

public class MomentDlg extends Dialog {
	
	private static final String TAG = MomentDlg.class.getSimpleName();
	private FrameLayout layout;
	private boolean isCloseAction;
	
	public MomentDlg(Context context, int theme) {
		super(context, theme);
		isCloseAction = false;
	}

	/**
	 * Children are added in key-set order, and later children draw above earlier ones, so the kind
	 * of map passed in decides the stacking.
	 */
	public MomentDlg(Context context, Map<View, FrameLayout.LayoutParams> viewsMap) {
		super(context, R.style.DialogTheme);
		isCloseAction = false;

		layout = new FrameLayout(context);
		layout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		Set<View> keys = viewsMap.keySet();
		for (View key : keys) {
			layout.addView(key, viewsMap.get(key));
		}
		this.setContentView(layout);
	}

	protected MomentDlg(Context context, boolean cancelable,
			DialogInterface.OnCancelListener cancelListener) {
		super(context, cancelable, cancelListener);
		isCloseAction = false;
	}

	public void setCloseAction(boolean isClose) {
		isCloseAction = isClose;
	}

	@Override
	public void dismiss() {
		super.dismiss();
	}

	@Override
	public void onDetachedFromWindow() {
		super.onDetachedFromWindow();

		// With the flag unset, the detach counts as unexpected and the dialog dismisses itself;
		// the log message names an orientation change as that case.
		if (!isCloseAction) {
			if (Lorrino.DEBUG_LOG) {
				Log.d(TAG, "Your dialog was detached from window due to orientation change. \nYou can see an error log from Android system that Activity has leaked window. \nDon't pay attention to this error - Lorrino SDK will close the dialog automatically and cleanup resources");
			}
			this.dismiss();
		}
	}
}
