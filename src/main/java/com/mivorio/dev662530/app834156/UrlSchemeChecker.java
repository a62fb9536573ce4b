package com.mivorio.dev662530.app834156;

import android.net.Uri;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * Sorts the links of Html100908's pages by scheme, and describes a link for its "failed to open"
 * message.
 */
public final class UrlSchemeChecker {
	// Schemes the WebView loads itself, and those Html100908 hands to an app by name
	private static final List<String> KNOWN_SCHEMES = Arrays.asList("http", "https", "file", "about",
			"data", "javascript", "tel", "sms", "smsto", "mailto", "geo", "market", "vnd.youtube");

	private UrlSchemeChecker() {
	}

	// Another app's scheme (spotify:, mivorio: …): none that the WebView or Html100908 knows
	public static boolean isAppScheme(Uri uri) {
		String scheme = uri.getScheme();
		return scheme != null && !KNOWN_SCHEMES.contains(scheme.toLowerCase(Locale.US));
	}

	public static boolean isWebUrl(Uri uri) {
		String scheme = uri.getScheme();
		return "http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme);
	}

	// The dialable tel: form of a tel link: the number without "//" and without spaces, dashes or brackets
	public static Uri telUri(Uri uri) {
		String number = uri.getSchemeSpecificPart().replaceAll("[^0-9+*#,;]", "");
		return Uri.fromParts("tel", number, null);
	}

	// Format arguments naming the link in the failed_to_open_url message
	public static Object[] describe(Uri uri) {
		return new Object[] {uri.toString()};
	}

	// The same arguments with %-escapes decoded, for web links that carry them
	public static Object[] formatDescription(Object[] description) {
		Object[] formatted = new Object[description.length];
		for (int i = 0; i < description.length; i++) {
			formatted[i] = Uri.decode(String.valueOf(description[i]));
		}
		return formatted;
	}
}
