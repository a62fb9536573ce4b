/*
 * Checks the launcher's store entry, which opens the app's store page through
 * Market265584.runIntent. It prefers a store app's own scheme when one resolves, falls back to the
 * web page otherwise, switches to Amazon's forms when the device maker is Amazon, and shows a
 * toast when no link can be opened. Whether a link "can be opened" is set per test by registering
 * resolve info with the package manager shadow.
 */
package com.mivorio.dev662530.app834156;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class Market265584Test {
    /**
     * The web form of the store link, built from the app's package name.
     */
    private static final String PLAY_PAGE =
            "http://play.google.com/store/apps/details?id=com.mivorio.dev662530.app834156";
    private LauncherActivity launcher;

    @Before
    public void startTheLauncher() {
        launcher = Robolectric.setupActivity(LauncherActivity.class);
    }

    @Test
    public void fromTheLauncherOpensTheStoreAppOrElseTheStoresWebPage() {
        // First only the web page resolves, so it is opened. Once the market: link also resolves,
        // the same tap picks the market link instead.
        canView(PLAY_PAGE, "com.example.browser");
        clickTheStoreEntry();
        assertEquals(PLAY_PAGE, shadowOf(launcher).getNextStartedActivity().getDataString());

        canView("market://details?id=com.mivorio.dev662530.app834156", "com.example.store");
        clickTheStoreEntry();
        assertEquals("market://details?id=com.mivorio.dev662530.app834156",
                shadowOf(launcher).getNextStartedActivity().getDataString());
    }

    @Test
    public void anAmazonDeviceGetsTheAmazonForm() {
        // With this maker, the Amazon web and amzn: forms are used in place of the Play ones. The
        // amzn: form wins once an app resolves it.
        ShadowBuild.setManufacturer("Amazon");
        canView("http://www.amazon.com/gp/mas/dl/android?p=com.mivorio.dev662530.app834156", "com.example.browser");
        clickTheStoreEntry();
        assertEquals("http://www.amazon.com/gp/mas/dl/android?p=com.mivorio.dev662530.app834156",
                shadowOf(launcher).getNextStartedActivity().getDataString());

        canView("amzn://apps/android?p=com.mivorio.dev662530.app834156", "com.example.amazon");
        clickTheStoreEntry();
        assertEquals("amzn://apps/android?p=com.mivorio.dev662530.app834156",
                shadowOf(launcher).getNextStartedActivity().getDataString());
    }

    @Test
    public void noAppForTheLinkSaysSo() {
        // No resolve info is registered, so nothing starts and the "no app" toast is shown.
        clickTheStoreEntry();
        assertNull(shadowOf(launcher).getNextStartedActivity());
        assertEquals("No app found to open the store link", ShadowToast.getTextOfLatestToast());
    }

    // A store link without an app id ("developer?id=…") has no Amazon form
    @Test
    public void anAmazonDeviceWithoutAnAppIdShowsUnableToOpen() {
        ShadowBuild.setManufacturer("Amazon");
        // Resources built from the app's own assets, with only the store sublink string replaced.
        Resources appResources = launcher.getResources();
        Resources resources = new Resources(appResources.getAssets(), appResources.getDisplayMetrics(),
                appResources.getConfiguration()) {
            @Override
            public String getString(int id) {
                return id == R.string.Market265584_sublink ? "developer?id=Mivorio" : super.getString(id);
            }
        };
        // The wrapper returns itself as the application context so that runIntent sees the
        // replaced resources wherever it looks them up. Starts and toasts still go through the
        // launcher, whose shadow is checked afterwards.
        Context context = new ContextWrapper(launcher) {
            @Override
            public Context getApplicationContext() {
                return this;
            }

            @Override
            public Resources getResources() {
                return resources;
            }
        };
        new Market265584().runIntent(context);
        assertNull(shadowOf(launcher).getNextStartedActivity());
        // This toast differs from the one for an unresolved link, so each failure path can be told
        // apart.
        assertEquals("Unable to open the store link", ShadowToast.getTextOfLatestToast());
    }

    // The launcher's entry 35 is Market265584, which it runs through runIntent
    private void clickTheStoreEntry() {
        shadowOf(launcher.getListView()).performItemClick(35);
    }

    /**
     * Registers a fake app for ACTION_VIEW on exactly this URL. A URL that differs in any
     * character stays unresolved.
     */
    private void canView(String url, String packageName) {
        shadowOf(launcher.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_VIEW, Uri.parse(url)), Html100908Test.app(packageName));
    }
}
