/*
 * Keeps each asset typeface in a static map keyed by its path, so each font file is loaded once
 * per process.
 */
package is.obderen.toknow.widgets;

import android.content.Context;
import android.graphics.Typeface;

import java.util.HashMap;

/**
 * Typefaces from the assets, each loaded once.
 */
public class FontCache {
	private static HashMap<String, Typeface> fonts = new HashMap<String, Typeface>();

	/**
	 * Synchronized so two threads cannot both load the same path.
	 */
	public static synchronized Typeface get(String assetPath, Context context) {
		Typeface typeface = fonts.get(assetPath);
		if (typeface == null) {
			typeface = Typeface.createFromAsset(context.getAssets(), assetPath);
			fonts.put(assetPath, typeface);
		}
		return typeface;
	}
}
