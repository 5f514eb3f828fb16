package com.syvafen.arcompass;

import app.screens.AppUtil;

/**
 * The launcher activity: the map screen, plus the actions its dialogs ask for by name.
 */
public class ActivityMain extends MapActivity {

    /**
     * "mainmenu" opens the main menu.
     */
    public void showMenu(String menu) {
        if (menu.equals("mainmenu"))
            showMenuFragment();
    }

    /**
     * "calibrate" starts the compass calibration.
     */
    public void handleAction(String action) {
        if (action.equals("calibrate"))
            AppUtil.replaceFragment(R.id.nav_host_fragment_content_map, getSupportFragmentManager(), new ProgressFragment(), true);
    }
}
