package com.mivorio.dev662530.app834156;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;

/**
 * Reads colours from the app's themes: a colour attribute of the screen's theme, the style a theme
 * attribute names (R.attr.toolbar_theme), and the text colours of such a style, which the screens
 * use to tint the music controls like the toolbar.
 */
public final class ThemeUtils {
	private ThemeUtils() {
	}

	// The colour that the context's theme gives the attribute, 0 when the theme has none
	public static int resolveColor(Context context, int attr) {
		return getColor(context.getTheme(), attr, 0);
	}

	// The resource (a style) that the context's theme names under the attribute, 0 when none
	public static int resolveThemeAttr(Context context, int attr) {
		TypedArray values = context.getTheme().obtainStyledAttributes(new int[] {attr});
		try {
			return values.getResourceId(0, 0);
		} finally {
			values.recycle();
		}
	}

	// The context's theme with the style laid over it, as a view themed with that style sees it
	public static Resources.Theme getThemeStyle(Context context, int styleResId) {
		Resources.Theme theme = context.getResources().newTheme();
		theme.setTo(context.getTheme());
		theme.applyStyle(styleResId, true);
		return theme;
	}

	// The theme's primary text colour: titles and active icons
	public static int getPrimaryColor(Resources.Theme theme) {
		return getColor(theme, android.R.attr.textColorPrimary, 0);
	}

	// The theme's secondary text colour: dimmed or inactive icons; defaultColor when it has none
	public static int getAccentColor(Resources.Theme theme, int defaultColor) {
		return getColor(theme, android.R.attr.textColorSecondary, defaultColor);
	}

	private static int getColor(Resources.Theme theme, int attr, int defaultColor) {
		TypedArray values = theme.obtainStyledAttributes(new int[] {attr});
		try {
			return values.getColor(0, defaultColor);
		} finally {
			values.recycle();
		}
	}
}
