/*
 * Maps a display label to one of five action kinds, matching labels case-insensitively and
 * returning null when no label matches.
 */
package com.lorrino.view;

import android.util.Log;

import com.lorrino.provider.Lorrino;

public enum ActionType {
	NEXT_SCREEN("Next screen"), 
	PREVIOUS_SCREEN("Previous screen"), 
	CLOSE_ONBOARDING("End OnBoarding"), 
	REDIRECT_TO_APPSTORE("Redirect to App store"), 
	LAUNCH_MOMENT("Launch moment");
	
	private String value;
	
	ActionType(String value) {
		this.value = value;
	}
	
	public static ActionType getActionTypeByValue(String value) {
		// Logs the raw input first; a null argument is printed as "null".
		if (Lorrino.DEBUG_LOG) {
			Log.d("Actiontype", String.valueOf(value));
		}
		for (ActionType type : ActionType.values()) {
			if (type.value.equalsIgnoreCase(value)) {
				return type;
			}	
		}
		
		return null;
	}
	
}
