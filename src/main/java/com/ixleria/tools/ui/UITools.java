/*
 * Resolves the theme attribute to a style resource, then reads that style's textSize as a
 * dimension in pixels.
 */
package com.ixleria.tools.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.TypedValue;

/**
 * UI helpers that read values from the current theme.
 */
public class UITools {

	/**
	 * Returns the text size in px of the text appearance that the theme attribute names, such as
	 * android.R.attr.textAppearanceSmall, or 0 when the theme has none.
	 */
	public static float getDefaultSize(Context context, int attr) {
		TypedValue value = new TypedValue();
		// Both a failed resolution and a value with no resource id behind it give 0.
		if (!context.getTheme().resolveAttribute(attr, value, true) || value.resourceId == 0) {
			return 0;
		}
		TypedArray a = context.obtainStyledAttributes(value.resourceId,
				new int[] { android.R.attr.textSize });
		float size = a.getDimension(0, 0);
		// Recycling returns the TypedArray for reuse, so it must come after the size is read.
		a.recycle();
		return size;
	}
}
