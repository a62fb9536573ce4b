package com.mivorio.dev662530.app834156;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.ViewGroup;

import java.util.Arrays;

/**
 * Base of every screen. onCreate sets the screen's layout through the setContentView() hook, under
 * a Toolbar when isToolbarEnabled(), and shows Up when isParentReachable(); Up goes back to the
 * launcher. After the screen's own onCreate the toolbar takes the theme's colours, which are then
 * handed to onToolbarSwatchReady so the screen can colour its controls to match.
 */
public abstract class MivorioActivity extends AppCompatActivity {
	private Toolbar toolbar;

	/**
	 * Tells whether a screen can go Up to the parent that lists it: the launcher lists the classes
	 * of getParentClassNamesArray(), and the "material" style shows Up as the toolbar's arrow.
	 */
	public static class NavigationHelper {
		public boolean isReachable(MivorioActivity activity, String navigationStyle) {
			return "material".equals(navigationStyle)
					&& Arrays.asList(activity.getParentClassNamesArray()).contains(activity.getClass().getName());
		}
	}

	// Sets the screen's layout with setContentView(int)
	protected abstract void setContentView();

	protected abstract String getActivityTitleForAnalytics();

	protected abstract String getActivityTypeForAnalytics();

	// Class names of the entries that the screen's parent (the launcher) lists
	public abstract String[] getParentClassNamesArray();

	protected boolean isToolbarEnabled() {
		return true;
	}

	protected boolean isParentReachable() {
		return false;
	}

	// A detail screen goes Up to the screen that opened it rather than to the launcher
	protected boolean isDetailActivity() {
		return false;
	}

	// Whether the status bar takes the toolbar's colour as well
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	// Called with the toolbar's background and title colours once the screen has been built
	protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
	}

	// Called when the ad service becomes ready after the screen was built; the stand-in AdManager
	// never does, and the base has no ad of its own to load
	public void onDelayedAdLoad() {
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setTheme(R.style.AppTheme_NoActionBar);
		super.onCreate(savedInstanceState);
		setContentView();
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
		}
	}

	// Puts the layout under the toolbar, which becomes the screen's action bar
	@Override
	public void setContentView(int layoutResID) {
		if (!isToolbarEnabled()) {
			super.setContentView(layoutResID);
			return;
		}
		super.setContentView(R.layout.mivorio_toolbar_frame);
		getLayoutInflater().inflate(layoutResID, (ViewGroup) findViewById(R.id.toolbar_content), true);
		toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
	}

	protected void setToolbarTitle(int titleResId) {
		setTitle(titleResId);
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		if (toolbar == null) {
			return;
		}
		int backgroundColor = ThemeUtils.resolveColor(this, R.attr.colorPrimary);
		int textColor = ThemeUtils.getPrimaryColor(
				ThemeUtils.getThemeStyle(this, ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme)));
		toolbar.setBackgroundColor(backgroundColor);
		toolbar.setTitleTextColor(textColor);
		if (getHandleCustomWindowColor() && Build.VERSION.SDK_INT >= 21) {
			getWindow().setStatusBarColor(backgroundColor);
		}
		onToolbarSwatchReady(backgroundColor, textColor);
	}

	/**
	 * Ends the screens' onCreateOptionsMenu after they have inflated their items. The flag is
	 * false at every call site; the base adds no items of its own.
	 */
	protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean ownItems) {
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onSupportNavigateUp() {
		if (!isDetailActivity()) {
			startActivity(new Intent(this, LauncherActivity.class)
					.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP));
		}
		finish();
		return true;
	}
}
