package com.mivorio.dev662530.app834156;

import android.net.Uri;

/**
 * Prepares the links that Html100908 hands to other apps, so that intent filters match them.
 */
public final class IntentUriBuilder {
	private IntentUriBuilder() {
	}

	/**
	 * The link with its scheme in lower case ("TEL:" → "tel:"), as intent filters expect it. The
	 * number each call site passes (5432, 5418, 5383) is not read: the sources show no use of it.
	 */
	public static Uri buildUri(Uri uri, int code) {
		return uri.normalizeScheme();
	}

	// A link without a scheme ("www.example.com") becomes a web link; others as buildUri
	public static Uri normalizeUri(Uri uri) {
		if (uri.getScheme() == null) {
			return Uri.parse("http://" + uri);
		}
		return uri.normalizeScheme();
	}
}
