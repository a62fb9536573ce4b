package com.mivorio.dev662530.app834156;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.DownloadListener;
import android.webkit.GeolocationPermissions;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.lang.reflect.InvocationTargetException;

/**
 * Shows bundled HTML content in a WebView, hands special URL schemes and downloads to other apps,
 * and asks for location permission when a page requests geolocation.
 */
public class Html100908 extends MivorioActivity {
	WebView webView;
	MenuItem refreshMenuItem;
	/**
	 * -1 means the name index has not been read yet; onCreate runs AppNames.getDefaultIndex only
	 * while the value is still -1.
	 */
	int startupStatus = -1;
	private int pageFlags = -1;
	private boolean externalSchemesOnly = false;
	private boolean pageLoading = false;
	private boolean geolocationEnabled = true;
	private boolean zoomEnabled = true;
	/**
	 * Set while a location permission request is outstanding. onRequestPermissionsResult or the
	 * rationale dialog answers it, and onRequestPermissionsResult clears both fields afterwards.
	 */
	private GeolocationPermissions.Callback pendingGeoCallback = null;
	private String pendingGeoOrigin = null;
	/**
	 * Both permissions are requested together under request code 1, which
	 * onRequestPermissionsResult matches on.
	 */
	private static String[] locationPermissions = {
		Manifest.permission.ACCESS_FINE_LOCATION,
		Manifest.permission.ACCESS_COARSE_LOCATION
	};
	private static MivorioActivity.NavigationHelper helper = new MivorioActivity.NavigationHelper();
	
	// Activity title reported to analytics
	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Html100908_activity_title);
	}
	
	// Activity type reported to analytics
	@Override
	protected String getActivityTypeForAnalytics() {
		return "HTML Archive";
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		return helper.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	// Invokes a no-argument WebView method by name via reflection
	private void invokeWebViewMethod(String methodName) {
		if (webView != null) {
			try {
				WebView.class.getMethod(methodName).invoke(webView);
			} catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException e) {
				// Ignore
			}
		}
	}

	@SuppressWarnings("deprecation")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);  
		if (startupStatus == -1)
			startupStatus = AppNames.getDefaultIndex(this);
		
		// Set activity title for toolbar
		setToolbarTitle(R.string.Html100908_activity_title);

		// Initialize the cookie sync manager
		CookieSyncManager.createInstance(this);

		webView = (WebView) findViewById(R.id.webView1);
		webView.setWebChromeClient(new PermissionChromeClient());
		// Pages may ask for the location; PermissionChromeClient asks the user for the permission.
		if (geolocationEnabled)
			webView.getSettings().setGeolocationEnabled(true);

		// Handle URL loading within our custom WebViewClient
		webView.setWebViewClient(new UrlHandlingWebViewClient());
		
		// Enable JavaScript
		webView.getSettings().setJavaScriptEnabled(true);
		
		// Allow JavaScript to open windows automatically
		webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		
		// Enable light touch
		webView.getSettings().setLightTouchEnabled(true);
		
		// Set available storage options
		webView.getSettings().setDatabaseEnabled(true);
		webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
		webView.getSettings().setDomStorageEnabled(true);

		// Allow mixed HTTP/HTTPS content and third-party cookies on Lollipop+
		if (android.os.Build.VERSION.SDK_INT >= 21) {
			// These two calls exist only from API 21, hence the version guard.
			webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
			CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
		}

		// Enable plugins
		if(android.os.Build.VERSION.SDK_INT > 7)
			webView.getSettings().setPluginState(WebSettings.PluginState.ON);
		
		// Enable/disable built-in zoom controls, without showing the on-screen controls
		webView.getSettings().setBuiltInZoomControls(zoomEnabled);
		// Hides the on-screen zoom buttons while pinch zoom still follows zoomEnabled.
		webView.getSettings().setDisplayZoomControls(false);
		
		// Disable/enable zooming
		webView.getSettings().setSupportZoom(zoomEnabled);
		
		// Disable/enable overview mode
		webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
		
		// Disable/enable support for the viewport meta tag
		webView.getSettings().setUseWideViewPort(zoomEnabled);
		
		// Hand downloads to an app that can view the file's mime type
		webView.setDownloadListener(new DownloadListener() {
			public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
				
				// We will create an intent to handle the download
				Intent intent = new Intent(Intent.ACTION_VIEW);
			    // Uses the server-reported mime type. If no activity accepts it, the URL goes to
			    // the browser instead.
			    intent.setDataAndType(Uri.parse(url), mimetype);
			    
			    // If the system has an activity to handle the download, then launch that activity
			    // to handle the download
			    try {
			    	startActivity(intent);
			    }
			    
			    // Otherwise open the download URL in the browser
			    catch (ActivityNotFoundException ex) {
			    	IntentHelper.openInBrowser(webView.getContext(), url);
			    }
			}
		});
		
		// Determine content to display: navigation page from the intent, then saved state, then resources
		String content = "";
		// getStringExtra returns null when the extra is absent, so the check below must cover both
		// null and empty.
		String filename = "";
		Intent startIntent = getIntent();
		
		// If the INTENT has an extra, use it for the URL
		if (startIntent != null){
			filename = startIntent.getStringExtra("com.mivorio.dev662530.app834156.NAVIGATION_PAGE");
		}
		// Check if a navigation filename was found
		if (filename != null && !filename.equals("")) {
			content = "file:///android_asset/Html100908" + filename;
			webView.loadUrl(content);
		} else {
			// Use default content
			if (savedInstanceState != null) {
				// Saved state is used only when no navigation page extra was given; with neither,
				// the default content resource is loaded.
				webView.restoreState(savedInstanceState);
			} else {
				content = getString(R.string.Html100908_webview_content);
				webView.loadUrl(content);
			}
		}
		
		// Load ad banner
		AdManager.loadContentAd(this,
				(LinearLayout) findViewById(R.id.contentAdLayout));
	}
	
	// Saves the WebView state so it can be restored in onCreate
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		// Writes the WebView history into the bundle that onCreate later passes to restoreState.
		webView.saveState(savedInstanceState);
	}
	
	// Reloads the content ad when a delayed ad load is triggered
	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		
		// Load ad banner
		AdManager.loadContentAd(this,
				(LinearLayout) findViewById(R.id.contentAdLayout));
	}
	
	@Override
	protected void setContentView() {
		setContentView(R.layout.webview_main);
	}
	
	@Override
    public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.webview_options_menu, menu);
        refreshMenuItem = menu.findItem(R.id.refresh);
        // The menu can be created after a page has already started loading, so the progress state
        // is applied again here.
        if (pageLoading) showRefreshProgress();
        return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() != R.id.refresh) {
			return super.onOptionsItemSelected(item);
		}
		if (webView != null) {
			webView.reload();
		}
		// The refresh item is always consumed, even when there is no WebView to reload.
		return true;
	}

	protected final void showRefreshProgress() {
		if (refreshMenuItem != null)
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
	}

	/**
	 * lastUrl holds the most recent URL loaded or handed to another app. It is replayed when the
	 * WebView is sent to about:blank.
	 */
	private final class UrlHandlingWebViewClient extends WebViewClient {
		String lastUrl = "";
		
		/**
		 * On API 24 and later this overload is called. Both overloads end in handleUrlOverride.
		 */
		@TargetApi(Build.VERSION_CODES.N)
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
			Uri uri = request.getUrl();
			return handleUrlOverride(view, uri);
		}
		
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// A null or empty URL is consumed so the WebView does not try to load it.
			if (url == null || url.equals("")) {
				lastUrl = url;
				return true;
			}
			Uri uri = Uri.parse(url);
			return handleUrlOverride(view, uri);
		}
		
		/**
		 * Returns true when the URL was dealt with here and the WebView must not load it, and
		 * false to let the WebView load it. Checks run in order: app scheme, then the fixed
		 * schemes, the externalSchemesOnly catch-all, the webkit asset page, about:blank, and
		 * finally a plain load.
		 */
		private boolean handleUrlOverride(WebView view, Uri uri) {
			final String scheme = uri.getScheme();
			final String uriString = uri.toString();
			
			boolean isAppScheme = UrlSchemeChecker.isAppScheme(uri);
			if (isAppScheme) {
				// App-defined scheme: use shared resolution logic
				final boolean success = IntentHelper.openWithApp(Html100908.this, uri);
				if (!success) {
					Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UrlSchemeChecker.describe(uri)), Toast.LENGTH_SHORT).show();
				}
				lastUrl = uri.toString();
				return true;
				
			}
			
			// Handle special URL schemes
			if ("tel".equals(scheme)) {
				// Tel (phone)
				launchIntentWithFallback(android.content.Intent.ACTION_DIAL, IntentUriBuilder.buildUri(UrlSchemeChecker.telUri(uri), 5432), R.string.dialer_not_available);
				return true;

			} else if (!externalSchemesOnly && ("sms".equals(scheme) || "smsto".equals(scheme))) {
				// SMS
				// Show alert if no apps can handle the url
				launchUriIntent(IntentUriBuilder.buildUri(uri, 5432), scheme);
				return true;

			} else if ("mailto".equals(scheme)) {
				// Email
				// Show alert if no apps can handle the url
				launchIntentWithFallback(android.content.Intent.ACTION_VIEW, IntentUriBuilder.buildUri(uri, 5418), R.string.no_email_clients_configured);
				return true;

			} else if ("geo".equals(scheme)) {
				// Map location

				// Show alert if no apps can handle the url
				launchIntentWithFallback(android.content.Intent.ACTION_VIEW, IntentUriBuilder.buildUri(uri, 5418), R.string.no_app_found_to_open_map_location);
				return true;

			}  else if ("market".equals(scheme)) {
				// Market link

				// Show alert if no apps can handle the url
				launchIntentWithFallback(android.content.Intent.ACTION_VIEW, IntentUriBuilder.buildUri(uri, 5432), R.string.no_app_found_to_open_market_link);
				return true;

			} else if ("vnd.youtube".equals(scheme)) {
				// YouTube video

				// Show alert if no apps can handle the url
				launchIntentWithFallback(android.content.Intent.ACTION_VIEW, IntentUriBuilder.buildUri(uri, 5383), R.string.no_app_found_to_open_url);
				return true;

			} else if (externalSchemesOnly) {
				// Open any other URL outside the WebView
				Uri newUri = null;
				String newUrl = null;
				try {
					// Let the WebView load web URLs itself
					if (UrlSchemeChecker.isWebUrl(uri)) {
						lastUrl = uriString;
						return false;
					}
					
					// Wrap up any other URL in a generic URI and try a normal
					// intent
					newUri = IntentUriBuilder.normalizeUri(uri);
					newUrl = newUri.toString();
					
					// Launch an intent to open this URI
					// Fallback to a Toast if no activities available
					try {
						IntentHelper.openInBrowser(view.getContext(), newUrl);
					} catch (final ActivityNotFoundException ex) {
						Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
					}
					lastUrl = newUrl;
					return true;
				} catch (Exception e) {
					// Show a toast with the failing URL
					if (UrlSchemeChecker.isWebUrl(uri)) {
						Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UrlSchemeChecker.formatDescription(UrlSchemeChecker.describe(uri))), Toast.LENGTH_SHORT).show();
					} else if (newUri != null) {
						Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UrlSchemeChecker.describe(newUri)), Toast.LENGTH_SHORT).show();
						lastUrl = newUrl;
						return true;
					} else {
						Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UrlSchemeChecker.describe(uri)), Toast.LENGTH_SHORT).show();
					}
					lastUrl = uriString;
					return true;
					
				}
				
			} else if ("file:///android_asset/webkit/".equals(uriString)) {
				// Let the WebView load this URL itself
				return false;
			} else if ("about:blank".equalsIgnoreCase(uriString)) {
				// Re-handle the previous URL if it used one of the special schemes
				Uri refUri = Uri.parse(lastUrl);
				// The scheme is null for a scheme-less URL; the comparisons below then all fail
				// and the URL is reloaded.
				final String refUrl = refUri != null ? refUri.getScheme() : "";
				final boolean redirectWebUrl = "mivorio".equals(refUrl) || "tel".equals(refUrl)	|| "mailto".equals(refUrl) || "geo".equals(refUrl)	|| "market".equals(refUrl) || "vnd.youtube".equals(refUrl) || "sms".equals(refUrl) || "smsto".equals(refUrl);
				if (redirectWebUrl) {
					handleUrlOverride(view, refUri);
				} else {
					// Otherwise just reload the previous URL
					view.loadUrl(lastUrl);
				}
				return true;
			} else {
				lastUrl = uriString;
				return false;
			}
		}
		
		// Launches an intent built for the URI, showing a Toast if no app can handle it
		private boolean launchUriIntent(final Uri newUri, final String resourceTitle) {
			lastUrl = newUri.toString();
			try {
				Intent intent = IntentHelper.buildIntent(newUri, resourceTitle);
				startActivity(intent);
				
			} catch (Exception ex) {
				// Toast user saying that no apps can handle this URL's intent
				Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
				return false;
			}
			return true;
		}
		
		/**
		 * A messageRes of 0 suppresses the Toast on failure. lastUrl is updated whether or not the
		 * launch succeeds.
		 */
		private boolean launchIntentWithFallback(final String action, final Uri uri, final int messageRes) {
			lastUrl = uri.toString();
			try {
				Intent intent = new Intent(action, uri);
				startActivity(intent);
			} catch (Exception ex) {
				if (messageRes != 0) {
					Toast.makeText(getApplicationContext(), messageRes, Toast.LENGTH_SHORT).show();
				}
				return false;
			}
			return true;
		}
		
		
		
		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			// pageLoading lets onCreateOptionsMenu restore the indicator if the menu is built
			// mid-load.
			pageLoading = true;
			showRefreshProgress();
		}
		
		@Override
		public void onPageFinished(WebView view, String url) {
			pageLoading = false;
			if (refreshMenuItem != null)
				android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
			// Flushes cookies to storage after every finished page.
			CookieSyncManager.getInstance().sync();
		}
		
		@Override
	    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl)  {
		}
		
		@Override
		public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
			return super.shouldInterceptRequest(view, url);
		}
		
		@Override
		public void onLoadResource(WebView view, String url) {
		}
	}
	
	private final class PermissionChromeClient extends WebChromeClient {

		@Override
		public void onExceededDatabaseQuota(String url, String databaseIdentifer,
											long currentQuota, long estimatedSize, long totalUsedQuota,
											WebStorage.QuotaUpdater quotaUpdater) {
			// Allow for larger database quota
			final long size = estimatedSize * 2;
			quotaUpdater.updateQuota(size);
		}

		@Override
		public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
			if (geolocationEnabled) {

				// Determine if we already have permission
				if ((ContextCompat.checkSelfPermission(Html100908.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) &&
					(ContextCompat.checkSelfPermission(Html100908.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)) {
					// Permission already exists
					callback.invoke(origin, true, false);

				} else {
					// Kept in fields so the dialog listeners and onRequestPermissionsResult can
					// answer the same prompt.
					pendingGeoCallback = callback;
					pendingGeoOrigin = origin;
					// Display a message explaining permission if we can
					if (ActivityCompat.shouldShowRequestPermissionRationale(Html100908.this, Manifest.permission.ACCESS_FINE_LOCATION) ||
						ActivityCompat.shouldShowRequestPermissionRationale(Html100908.this, Manifest.permission.ACCESS_COARSE_LOCATION)) {

						String message = getString(R.string.location_permission_request);
						DialogInterface.OnClickListener requestListener = new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								switch (which) {
									case DialogInterface.BUTTON_POSITIVE:
										ActivityCompat.requestPermissions(Html100908.this, locationPermissions, 1);
										break;
									case DialogInterface.BUTTON_NEGATIVE:
										// Declining the rationale denies the page without ever
										// asking the system for permission.
										pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
										break;
								}
							}
						};
						DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								// Dismissing the dialog counts as a denial, so the page is never
								// left waiting for an answer.
								pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
							}
						};
						new android.support.v7.app.AlertDialog.Builder(Html100908.this)
							.setMessage(message)
							.setPositiveButton(android.R.string.ok, requestListener)
							.setNegativeButton(android.R.string.cancel, requestListener)
							.setOnCancelListener(cancelListener)
							.create()
							.show();

					} else {
						// Directly request permissions without rationale
						ActivityCompat.requestPermissions(Html100908.this, locationPermissions, 1);
					}
				}
			} else {
				// Silently deny permission if not used for the app
				callback.invoke(origin, false, false);
			}
		}

	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Only answers the location request (code 1) and only while a prompt is pending; anything
		// else goes to the superclass.
		if ((requestCode == 1) &&
			(pendingGeoCallback != null) &&
			(pendingGeoOrigin != null)) {

			// An empty result array, as on an interrupted request, counts as denied.
			boolean allGranted = grantResults.length > 0;
			// Granted only if results were received and every permission was granted
			if (allGranted) {
				for (final int grantResult : grantResults) {
					if (grantResult != PackageManager.PERMISSION_GRANTED)
						allGranted = false;
				}
			}
			pendingGeoCallback.invoke(pendingGeoOrigin, allGranted, false);
			// Cleared after answering so a later result cannot invoke the same callback twice.
			pendingGeoCallback = null;
			pendingGeoOrigin = null;

		} else {
			// Pass on permissions request to superclass
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
	}

	@Override  
	public boolean onKeyDown(int keyCode, KeyEvent event) {  
		// Back steps through WebView history first and leaves the activity only when there is no
		// history left.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) {  
			webView.goBack();  
			return true;  
		}
		else
			return super.onKeyDown(keyCode, event);  
	}



	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Resumes the WebView and cookie syncing together with the activity; onPause stops both
		// again.
		invokeWebViewMethod("onResume");
		CookieSyncManager.getInstance().startSync();
	}

	@Override
	protected void onPause() {
		super.onPause();
		invokeWebViewMethod("onPause");
		CookieSyncManager.getInstance().stopSync();
	}

	@Override
	protected void onStop() {
		super.onStop();
		
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}
}
