/*
 * Loads each asset font once and hands back that same Typeface for every later call with the same
 * path; the static map and the synchronized get keep two first calls from loading it twice.
 */
package com.melnerio.cybersilentvpn;

import android.content.Context;
import android.graphics.Typeface;

import java.util.HashMap;
import java.util.Map;

public class FontHelper {
    private static final Map<String, Typeface> sTypefaces = new HashMap<>();

    // Loads the font at that path in the assets once, and keeps it
    public static synchronized Typeface get(Context context, String assetPath) {
        Typeface typeface = sTypefaces.get(assetPath);
        if (typeface == null) {
            typeface = Typeface.createFromAsset(context.getAssets(), assetPath);
            sTypefaces.put(assetPath, typeface);
        }
        return typeface;
    }
}
