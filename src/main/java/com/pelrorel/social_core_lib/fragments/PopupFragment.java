/*
 * Declares what a popup fragment must do: show and dismiss itself, take result intents and decide
 * whether a given class may open. Distance-unit changes are ignored by default.
 */
package com.pelrorel.social_core_lib.fragments;

import android.content.Intent;

import com.pelrorel.social_core_lib.utils.AppTypes;

public abstract class PopupFragment extends BaseFragment {

    public abstract void showPopup();
    public abstract void dismissPopup();
    public abstract void onResult(Intent data);
    public void onDistanceUnitsChanged(AppTypes.Region region) {}
    public abstract boolean canOpen(Class clazz);

}
