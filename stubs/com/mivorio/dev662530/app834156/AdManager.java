package com.mivorio.dev662530.app834156;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in: the ad service is not rebuilt. This class shows no ad; the screens' ad layout
 * (R.id.contentAdLayout) stays empty.
 */
public final class AdManager {
	private AdManager() {
	}

	// Would load a banner into the screen's ad layout
	public static void loadContentAd(Activity activity, LinearLayout adLayout) {
	}

	// Would refresh the ads when a screen comes back (onRestart)
	public static void refresh() {
	}
}
