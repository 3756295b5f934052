/*
 * Reports whether the activity runs in television UI mode by asking the system UI mode service for
 * its current mode type.
 */
package com.melnerio.cybersilentvpn;

import android.app.Activity;
import android.app.UiModeManager;
import android.content.Context;
import android.content.res.Configuration;

public class Helpers {
    public static boolean isTVDevice(Activity context){
        UiModeManager uiModeManager = (UiModeManager)context.getSystemService(Context.UI_MODE_SERVICE);
        return (uiModeManager.getCurrentModeType() == Configuration.UI_MODE_TYPE_TELEVISION);
    }
}
