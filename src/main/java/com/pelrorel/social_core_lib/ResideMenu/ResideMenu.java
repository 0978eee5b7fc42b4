package com.pelrorel.social_core_lib.ResideMenu;

import android.content.Context;

/**
 * The side menu as MainActivity and its screens name it; all of it lives in SideMenu.
 */
public class ResideMenu extends SideMenu {

    public interface ResideMenuListener extends MenuListener {
    }

    public ResideMenu(Context context) {
        super(context);
    }
}
