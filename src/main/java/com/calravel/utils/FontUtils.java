/*
 * Caches Typefaces loaded from "fonts/<name>.ttf" in the app assets, keyed by the name passed in,
 * so repeated requests for a name reuse the first loaded Typeface.
 */
package com.calravel.utils;

import android.content.Context;
import android.graphics.Typeface;

import java.util.HashMap;

public class FontUtils {
	
    private static HashMap<String, Typeface> mFonts = new HashMap<>();
	
	public static Typeface fontTypeface(Context ctx, String aFontFileName)
	{
	    String key = aFontFileName;
        Typeface typeface = mFonts.get(key);
		if (typeface == null)
		{
			typeface = Typeface.createFromAsset(ctx.getAssets(), "fonts/" + aFontFileName + ".ttf");
			mFonts.put(key,  typeface);
		}
		return typeface;
	}
}
