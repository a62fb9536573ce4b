package com.mivorio.dev662530.app834156;

import android.content.Context;
import android.content.res.Resources;
import android.widget.Toast;

public class Market265584 {
	public void runIntent(Context context) {
		Resources res = context.getApplicationContext().getResources();
		String sublink = res.getString(R.string.Market265584_sublink);
		// Check for Amazon store on Amazon-branded devices
		if (IntentHelper.isAmazonDevice()) {
			String appId = IntentHelper.extractAppId(sublink);
			// An empty app id only shows a toast; no link is opened.
			if (appId.length() > 0) {
				IntentHelper.openStoreLink(context, "amzn://apps/android?p=" + appId,
						"http://www.amazon.com/gp/mas/dl/android?p=" + appId);
			} else {
				Toast.makeText(context, R.string.unable_to_open_market_link, Toast.LENGTH_SHORT).show();
			}
			return;
		}
		// Alternate app store detection (non-Amazon)
		else if (IntentHelper.isAlternateStore()) {
			String uriToTest = IntentHelper.resolveStoreUrl(context, sublink);
			// A null or empty resolved URL opens nothing and shows no message.
			if (uriToTest != null && !uriToTest.equals("")) {
				IntentHelper.openStoreLink(context, uriToTest, uriToTest);
			}
			return;
		} else {
			// Standard Google Play Store link
			String webUri;
			if (sublink.startsWith("details?") || sublink.startsWith("developer?")) {
				webUri = "http://play.google.com/store/apps/" + sublink;
			} else if (sublink.startsWith("dev?")) {
				webUri = "https://play.google.com/store/apps/" + sublink;
			} else {
				webUri = "http://play.google.com/store/" + sublink;
			}
			IntentHelper.openStoreLink(context, "market://" + sublink, webUri);
		}
	}
}
