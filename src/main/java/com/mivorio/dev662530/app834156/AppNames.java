package com.mivorio.dev662530.app834156;

import android.content.Context;

/**
 * The app's name as the share texts use it ("Listening to …" when a track has no text of its
 * own). A name index is a string resource id; -1, the screens' unset value, stands for the app's
 * label.
 */
public final class AppNames {
	private AppNames() {
	}

	// The string resource of the app's label, from the manifest
	public static int getDefaultIndex(Context context) {
		return context.getApplicationInfo().labelRes;
	}

	public static String getName(Context context, int nameIndex) {
		if (nameIndex == -1) {
			nameIndex = getDefaultIndex(context);
		}
		return context.getString(nameIndex);
	}
}
