/*
 * Handles broadcasts that carry an int "message" extra. A value of 1 shows an overlay asking the
 * user to enable location services, 3 copies latitude and longitude into GlobalData's shared GPS
 * object, and any other value does nothing. The receiving context is cast to BaseActivity, so it
 * must be one.
 */
package com.pelrorel.social_core_lib.utils;


import com.pelrorel.resources.R;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.View;

import com.pelrorel.social_core_lib.activities.BaseActivity;

public class LocationReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(final Context context, Intent intent) {
		Bundle bundle = intent.getExtras();
		if (bundle != null) {
			if (bundle.getInt("message") == 1) {
				((BaseActivity) context).setOverlayTextSizes(17, 0, 0);
				((BaseActivity) context).showTextOverlay(
						AppUtils.translate(context, "no_loc_services_android"),
						AppUtils.translate(context, "ok"), AppUtils.translate(context, "cancel"), true, new View.OnClickListener() {

							@Override
							public void onClick(View v) {
								// Only the overlay's main button opens the system location
								// settings; any other button just closes the overlay.
								if(v.getId() == R.id.info_overlay_button) {
									// settings intent
									context.startActivity(new Intent(
											Settings.ACTION_LOCATION_SOURCE_SETTINGS));
									((BaseActivity) context).hideOverlay(true);
								} else {
									((BaseActivity) context).hideOverlay(true);
								}
							}
						});
			}
			if (bundle.getInt("message") == 3) {
				// Writes into the existing GPS in place, so everyone holding the object from
				// getLocation sees the new coordinates; GlobalData must already be initialized.
				GPS location = GlobalData.getInstance().getLocation();
				location.setLatitude(bundle.getDouble("latitude"));
				location.setLongitude(bundle.getDouble("longtitude"));

				if (AppPreferences.getInstance().isDebug(context)) {
					Log.d(getClass().getName(), "lat: "
							+ location.getLatitude() + ", long: "
							+ location.getLongitude());
				}

			}

		}
	}
}
