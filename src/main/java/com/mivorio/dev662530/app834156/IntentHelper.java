package com.mivorio.dev662530.app834156;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.widget.Toast;

/**
 * Hands links to other apps: Html100908's links and downloads, and Market265584's store link,
 * which goes to the store of the device (Amazon's, BlackBerry World, or Google Play).
 */
public final class IntentHelper {
	private IntentHelper() {
	}

	// An sms: or smsto: link is sent to, any other link is viewed
	public static Intent buildIntent(Uri uri, String scheme) {
		boolean message = "sms".equals(scheme) || "smsto".equals(scheme);
		return new Intent(message ? Intent.ACTION_SENDTO : Intent.ACTION_VIEW, uri);
	}

	// Opens the link in the app that handles its scheme; false when no app does
	public static boolean openWithApp(Activity activity, Uri uri) {
		return startIfHandled(activity, new Intent(Intent.ACTION_VIEW, uri));
	}

	// Throws ActivityNotFoundException when no app can view the URL
	public static void openInBrowser(Context context, String url) {
		context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
	}

	public static boolean isAmazonDevice() {
		return "Amazon".equalsIgnoreCase(Build.MANUFACTURER);
	}

	// BlackBerry devices run Android apps without Google Play; their store opens market://details links
	public static boolean isAlternateStore() {
		return "BlackBerry".equalsIgnoreCase(Build.MANUFACTURER);
	}

	// The package name of a "details?id=…" store link; empty for other links
	public static String extractAppId(String sublink) {
		if (!sublink.startsWith("details?")) {
			return "";
		}
		String appId = Uri.parse("market://" + sublink).getQueryParameter("id");
		return appId != null ? appId : "";
	}

	// The alternate store's link for the app, or "" when there is no app id or no store to open it
	public static String resolveStoreUrl(Context context, String sublink) {
		String appId = extractAppId(sublink);
		if (appId.length() == 0) {
			return "";
		}
		String storeUrl = "market://details?id=" + appId;
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(storeUrl));
		return context.getPackageManager().resolveActivity(intent, 0) != null ? storeUrl : "";
	}

	// Opens the store app's link, else the store's web page, else says that no app can open it
	public static void openStoreLink(Context context, String storeUrl, String webUrl) {
		if (!startIfHandled(context, new Intent(Intent.ACTION_VIEW, Uri.parse(storeUrl)))
				&& !startIfHandled(context, new Intent(Intent.ACTION_VIEW, Uri.parse(webUrl)))) {
			Toast.makeText(context, R.string.no_app_found_to_open_market_link, Toast.LENGTH_SHORT).show();
		}
	}

	private static boolean startIfHandled(Context context, Intent intent) {
		if (context.getPackageManager().resolveActivity(intent, 0) == null) {
			return false;
		}
		context.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
		return true;
	}
}
