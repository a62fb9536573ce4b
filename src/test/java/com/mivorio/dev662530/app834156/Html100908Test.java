/*
 * Opens the Html100908 screen through the launcher's intent and checks its WebView wiring: the
 * bundled asset page, how the WebViewClient hands non-web links to other apps as intents,
 * downloads, the geolocation prompt relayed through a runtime permission request, refresh, back
 * navigation and the toolbar's up action. Setup rebuilds the screen before every test, and each
 * test reads Robolectric shadows of the WebView and activity instead of rendering anything.
 */
package com.mivorio.dev662530.app834156;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.GeolocationPermissions;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ListView;
import android.widget.TextView;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class Html100908Test {
    /**
     * Kept so the launcher's shadow can hand over the intent that opens the screen.
     */
    private LauncherActivity launcher;
    private Html100908 screen;
    private WebView webView;

    // Opens Html100908 the way the launcher does: its entry 34
    @Before
    public void openFromTheLauncher() {
        launcher = Robolectric.setupActivity(LauncherActivity.class);
        ListView list = launcher.getListView();
        shadowOf(list).performItemClick(34);
        Intent started = shadowOf(launcher).getNextStartedActivity();
        // Building from the launcher's intent gives the screen the same extras a real launch
        // would.
        screen = Robolectric.buildActivity(Html100908.class, started).setup().get();
        // The cast holds only while the layout's webView1 is a WebView.
        webView = (WebView) screen.findViewById(R.id.webView1);
    }

    @Test
    public void showsItsBundledPage() throws Exception {
        String page = shadowOf(webView).getLastLoadedUrl();
        assertEquals("file:///android_asset/Html100908/index.html", page);
        // Reads the asset itself, so a page without a tel: link fails here even though loading it
        // succeeds.
        try (InputStream html = screen.getAssets().open("Html100908/index.html")) {
            String text = new String(html.readAllBytes(), "UTF-8");
            assertTrue(text.contains("<a href=\"tel:"));
        }
    }

    @Test
    public void handsOtherAppsLinksToIntentsAndKeepsWebLinks() {
        WebViewClient client = shadowOf(webView).getWebViewClient();

        // Returning true means the WebView does not load the link itself. The dial intent's number
        // has the space and hyphen stripped, so "+1 555-0100" becomes "+15550100".
        assertTrue(client.shouldOverrideUrlLoading(webView, "tel:+1 555-0100"));
        Intent dial = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel", dial.getData().getScheme());
        assertEquals("+15550100", dial.getData().getSchemeSpecificPart());

        // mailto and market links are passed on unchanged as the intent's data.
        assertTrue(client.shouldOverrideUrlLoading(webView, "mailto:audio@example.com"));
        assertEquals("mailto:audio@example.com", shadowOf(screen).getNextStartedActivity().getDataString());

        assertTrue(client.shouldOverrideUrlLoading(webView, "market://details?id=com.example"));
        Intent market = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, market.getAction());
        assertEquals("market://details?id=com.example", market.getDataString());

        // A custom scheme is only opened once the package manager resolves an ACTION_VIEW intent
        // for it to some app.
        Intent player = new Intent(Intent.ACTION_VIEW, Uri.parse("player:track/7"));
        shadowOf(screen.getPackageManager()).addResolveInfoForIntent(player, app("com.example.player"));
        assertTrue(client.shouldOverrideUrlLoading(webView, "player:track/7"));
        assertEquals("player:track/7", shadowOf(screen).getNextStartedActivity().getDataString());

        // A web address returns false, so the WebView loads it and no intent is started.
        assertFalse(client.shouldOverrideUrlLoading(webView, "http://127.0.0.1:8080/page.html"));
        assertNull(shadowOf(screen).getNextStartedActivity());
    }

    @Test
    public void anAppLinkNoAppOpensSaysSoAndStaysOnThePage() {
        WebViewClient client = shadowOf(webView).getWebViewClient();
        // With no app resolving the scheme, the link is still consumed, nothing starts and a toast
        // names the link.
        assertTrue(client.shouldOverrideUrlLoading(webView, "player:track/7"));
        assertNull(shadowOf(screen).getNextStartedActivity());
        assertEquals("Failed to open player:track/7", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void handsADownloadToAnAppForItsType() {
        // The download's URL and MIME type become the data and type of a view intent. User agent,
        // disposition and length play no part in it.
        shadowOf(webView).getDownloadListener().onDownloadStart("http://127.0.0.1:8080/playlist.pdf",
                "agent", "attachment", "application/pdf", 100);
        Intent view = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("http://127.0.0.1:8080/playlist.pdf", view.getDataString());
        assertEquals("application/pdf", view.getType());
    }

    @Test
    public void aPageAskingForTheLocationGetsThePermissionPrompt() {
        List<Boolean> answers = new ArrayList<>();
        GeolocationPermissions.Callback page = (origin, allow, retain) -> answers.add(allow);
        // The page's callback is held back until the permission result arrives, so nothing is
        // answered yet.
        shadowOf(webView).getWebChromeClient().onGeolocationPermissionsShowPrompt("file://", page);

        ShadowActivity.PermissionsRequest request = shadowOf(screen).getLastRequestedPermission();
        // Request code 1 is what the result must carry for the held callback to be answered.
        assertEquals(1, request.requestCode);
        assertArrayEquals(new String[] {Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION}, request.requestedPermissions);
        assertTrue(answers.isEmpty());

        // Both permissions granted answers the page with allow = true.
        screen.onRequestPermissionsResult(1, request.requestedPermissions,
                new int[] {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        assertEquals(List.of(true), answers);
    }

    @Test
    public void oneRefusedLocationPermissionDeniesThePage() {
        List<Boolean> answers = new ArrayList<>();
        shadowOf(webView).getWebChromeClient().onGeolocationPermissionsShowPrompt("file://",
                (origin, allow, retain) -> answers.add(allow));
        // A single denied entry in the grant results is enough to answer false.
        screen.onRequestPermissionsResult(1, shadowOf(screen).getLastRequestedPermission().requestedPermissions,
                new int[] {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED});
        assertEquals(List.of(false), answers);
    }

    @Test
    public void theRefreshItemReloads() {
        // clickMenuItem returns true when the item was handled. The WebView must then have been
        // reloaded exactly once.
        assertTrue(shadowOf(screen).clickMenuItem(R.id.refresh));
        assertEquals(1, shadowOf(webView).getReloadInvocations());
    }

    @Test
    public void backGoesBackInThePageHistoryFirst() {
        // While the WebView reports history, back navigates in it and leaves the activity open.
        // Without history the goBack count stays at 1 and back finishes the activity.
        shadowOf(webView).setCanGoBack(true);
        pressBack();
        assertEquals(1, shadowOf(webView).getGoBackInvocations());
        assertFalse(screen.isFinishing());

        shadowOf(webView).setCanGoBack(false);
        pressBack();
        assertEquals(1, shadowOf(webView).getGoBackInvocations());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void toolbarShowsTheTitleInTheThemeColoursAndGoesUpToTheLauncher() {
        Toolbar toolbar = (Toolbar) screen.findViewById(R.id.toolbar);
        ActionBar actionBar = screen.getSupportActionBar();
        assertEquals("About", actionBar.getTitle().toString());
        // The toolbar background must be a ColorDrawable for this cast. The expected colour is
        // opaque, with alpha FF.
        assertEquals(0xFF3F51B5, ((ColorDrawable) toolbar.getBackground()).getColor());
        assertEquals(0xFFFFFFFF, titleView(toolbar).getCurrentTextColor());
        assertTrue((actionBar.getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);

        // Home goes up with an explicit launcher intent carrying CLEAR_TOP and also finishes this
        // screen.
        assertTrue(shadowOf(screen).clickMenuItem(android.R.id.home));
        Intent up = shadowOf(screen).getNextStartedActivity();
        assertEquals(LauncherActivity.class.getName(), up.getComponent().getClassName());
        assertTrue((up.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        assertTrue(screen.isFinishing());
    }

    /**
     * Sends the full down and up pair, as a hardware key would.
     */
    private void pressBack() {
        screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    }

    /**
     * Finds the title among the toolbar's children by its text, since it has no id, and fails the
     * test when no "About" TextView is present.
     */
    private static TextView titleView(ViewGroup toolbar) {
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            View child = toolbar.getChildAt(i);
            if (child instanceof TextView && "About".contentEquals(((TextView) child).getText())) {
                return (TextView) child;
            }
        }
        throw new AssertionError("no title in the toolbar");
    }

    /**
     * A minimal ResolveInfo with only a package and an activity name, enough for the package
     * manager shadow to report that an app can handle an intent. Market265584Test reuses it.
     */
    static ResolveInfo app(String packageName) {
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = packageName;
        info.activityInfo.name = packageName + ".Main";
        return info;
    }
}
