/*
 * Gives the app's screens a shared lifecycle. onCreate asks the subclass for its layout, then
 * hides or keeps the action bar and shows the Up arrow only on a non-detail screen whose parent is
 * reachable. onPostCreate runs once the views exist: it passes the theme's primary colour and the
 * toolbar theme's text colour to onToolbarSwatchReady, then calls onDelayedAdLoad. A tap on Up
 * goes through ParentChecker.findParent to the first listed parent class that can be loaded.
 */
package com.ixlerel.dev484806.app739344;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the app's screens: sets the content view through the {@link #setContentView()} hook,
 * sets up the action bar with Up navigation to the parent screen, and hands the toolbar colours
 * to {@link #onToolbarSwatchReady(int, int)}, then offers {@link #onDelayedAdLoad()}.
 */
public abstract class AndromoActivity extends AppCompatActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The subclass sets its layout here, before the action bar is read below.
		setContentView();
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			if (!isToolbarEnabled()) {
				actionBar.hide();
			}
			// Both hooks must agree. With the defaults (not a detail screen, parent not reachable)
			// the arrow stays off, so a subclass has to override isParentReachable to get it.
			actionBar.setDisplayHomeAsUpEnabled(!isDetailActivity() && isParentReachable());
		}
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// The subclass has inflated its views by now.
		onToolbarSwatchReady(ThemeUtils.getAttrColor(this, R.attr.colorPrimary),
				ThemeUtils.getActiveColor(ThemeUtils.getStyleTextColor(this, ThemeUtils.getAttrResId(this, R.attr.toolbar_theme))));
		onDelayedAdLoad();
	}

	/** Sets the screen's content view; called from {@link #onCreate(Bundle)}. */
	protected abstract void setContentView();

	protected void setToolbarTitle(int titleRes) {
		setTitle(titleRes);
	}

	/** Called with the toolbar's background and text colours; -1 means no colour. */
	protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
	}

	/**
	 * An overload that ignores the inflater and the flag and defers to the platform's
	 * onCreateOptionsMenu(Menu).
	 */
	public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean inflated) {
		return super.onCreateOptionsMenu(menu);
	}

	/** Called when an ad may be loaded into the screen. */
	public void onDelayedAdLoad() {
	}

	protected String getActivityTitleForAnalytics() {
		return String.valueOf(getTitle());
	}

	protected String getActivityTypeForAnalytics() {
		return getClass().getSimpleName();
	}

	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	/** Class names of the screens Up may lead to, in order of preference. */
	public String[] getParentClassNamesArray() {
		return new String[0];
	}

	protected boolean isDetailActivity() {
		return false;
	}

	protected boolean isParentReachable() {
		return false;
	}

	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			Class<?> parent = ParentChecker.findParent(this);
			if (parent != null) {
				Intent intent = new Intent(this, parent);
				// CLEAR_TOP with SINGLE_TOP brings back an existing parent instance in the task
				// instead of stacking a new one; finish then drops this screen.
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
				startActivity(intent);
				finish();
				return true;
			}
		}
		return super.onOptionsItemSelected(item);
	}

	/** Tells whether a screen's parent screen exists in this app. */
	public static class ParentChecker {

		public boolean isReachable(Activity activity, String theme) {
			// Only AndromoActivity screens can list parents, so any other Activity counts as
			// unreachable.
			return activity instanceof AndromoActivity && findParent((AndromoActivity) activity) != null;
		}

		static Class<?> findParent(AndromoActivity activity) {
			for (String name : activity.getParentClassNamesArray()) {
				try {
					Class<?> parent = Class.forName(name);
					// A listed class is taken only if it is an Activity other than this screen's
					// own class. For example, with {"a.Missing", "a.Main"} the missing one is
					// skipped and Main is returned.
					if (Activity.class.isAssignableFrom(parent) && parent != activity.getClass()) {
						return parent;
					}
				} catch (ClassNotFoundException e) {
					// not part of this app: try the next one
				}
			}
			return null;
		}
	}
}
