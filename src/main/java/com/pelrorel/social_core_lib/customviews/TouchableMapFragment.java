/*
 * Map fragment that wraps its map view in a layout watching touches. When a press lasts longer
 * than 50 ms it calls a listener, and every event passes on unchanged. The static listener is read
 * when the view is created, so it must be set before onCreateView.
 */
package com.pelrorel.social_core_lib.customviews;

import android.content.Context;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.google.android.gms.maps.SupportMapFragment;

public class TouchableMapFragment extends SupportMapFragment {
	public static interface OnMapTouchListener {

		public void onMapTouched();
	}

	public static OnMapTouchListener touchListener;

	public class TouchInterceptLayout extends FrameLayout {

		private OnMapTouchListener touchListener;
		private long downTime = 0;

		public TouchInterceptLayout(Context context, OnMapTouchListener touchListener) {
			super(context);
			try {
				this.touchListener = touchListener;
			} catch (ClassCastException e) {
				throw new ClassCastException(context.toString() + " must implement UpdateMapAfterUserInterection");
			}
		}

		@Override
		public boolean dispatchTouchEvent(MotionEvent event) {
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				downTime = SystemClock.uptimeMillis();
				break;
			case MotionEvent.ACTION_UP:
				long dur = SystemClock.uptimeMillis() - downTime;
				// Down at 1000 ms and up at 1030 ms gives 30 and no call; up at 1080 gives 80 and
				// calls the listener. A null listener throws here.
				if (dur > 50) {
					touchListener.onMapTouched();
				}
				break;
			}
			// The event still reaches the map, so panning and zooming work as before.
			return super.dispatchTouchEvent(event);
		}
	}

	private View mapView;
	private TouchInterceptLayout touchLayout;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
		mapView = super.onCreateView(inflater, parent, savedInstanceState);
		touchLayout = new TouchInterceptLayout(getActivity(), touchListener);

		touchLayout.addView(mapView);

		return touchLayout;
	}

	/**
	 * Returns the inner map view, not the wrapper that onCreateView gave the fragment.
	 */
	public View getView() {
		return mapView;
	}
}
