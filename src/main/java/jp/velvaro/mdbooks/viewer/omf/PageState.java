/*
 * Keeps the reader's orientation, spread choice, current page and visible pages, and derives the
 * layout flags from orientation and spread. setPortrait reads the stored spread choice for the new
 * orientation. setSpreadEnabled stores any change under the current orientation's key and tells
 * the listener. The page, viewport and spread setters call the listener only on a real change, so
 * setListener must come before any such change.
 */
package jp.velvaro.mdbooks.viewer.omf;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Arrays;

/**
 * Holds the page view state and persists the spread setting per orientation.
 */

class PageState {
	interface Listener {
		void onPageChanged(int pageIndex);
		void onPageViewportChange(int[] pageIndexes);
		void onSpreadChanged(boolean spreadEnabled);
	}
	private Listener listener;
	private SharedPreferences prefs;

	private boolean portrait;
	private boolean spreadEnabled;
	private boolean doublePage;
	private boolean portraitSinglePage;
	private boolean ignoreDirection;
	private boolean spreadActive;
	private int pageIndex;
	private int[] pageViewport;
	private boolean rightToLeft;
	private boolean blocked;
	private boolean scrollLocked;
	private boolean ready;

	PageState(Context context) {
		this.prefs = context.getSharedPreferences("MDBViewerOMF", Context.MODE_PRIVATE);
	}

	private void updateFlags() {
		// Example: portrait with spread off gives spreadActive and portraitSinglePage true and
		// doublePage false, and gives right-to-left unless direction is ignored.
		spreadActive = portrait || spreadEnabled;
		rightToLeft = spreadActive && !ignoreDirection;
		doublePage = !spreadEnabled ^ portrait;// Same as (spreadEnabled == portrait).
		portraitSinglePage = portrait && !spreadEnabled;
	}

	/**
	 * With nothing stored, spread is off in portrait and on in landscape.
	 */
	private boolean loadPortraitSpread() {
		return prefs.getBoolean("PortraitPageSpread", false);
	}

	private boolean loadLandscapeSpread() {
		return prefs.getBoolean("LandscapePageSpread", true);
	}

	private void savePortraitSpread(boolean isSpread) {
		prefs.edit().putBoolean("PortraitPageSpread", isSpread).apply();
	}
	private void saveLandscapeSpread(boolean isSpread) {
		prefs.edit().putBoolean("LandscapePageSpread", isSpread).apply();
	}

	int getPageIndex() {
		return pageIndex;
	}

	boolean isPortraitSinglePage() {
		return portraitSinglePage;
	}

	boolean isSpreadActive() {
		return spreadActive;
	}

	boolean isPortrait() {
		return portrait;
	}

	boolean isBlocked() {
		return blocked;
	}

	boolean isRightToLeft() {
		return rightToLeft;
	}

	boolean isScrollLocked() {
		return scrollLocked;
	}

	boolean isSpreadEnabled() {
		return spreadEnabled;
	}

	boolean isDoublePage() {
		return doublePage;
	}

	boolean isReady() {
		return ready;
	}

	void setReady(boolean ready) {
		this.ready = ready;
	}

	void setListener(Listener listener) {
		this.listener = listener;
	}

	/**
	 * The new value takes effect only at the next updateFlags, which runs from setPortrait or a
	 * spread change.
	 */
	void setIgnoreDirection(boolean flag) {
		// Not recording changes.
		ignoreDirection = flag;
	}

	void setPortrait(boolean isPortrait) {
		// Set before loading so that a save in setSpreadEnabled goes to this orientation's key;
		// updateFlags is repeated because setSpreadEnabled returns early when the value is
		// unchanged.
		portrait = isPortrait;
		setSpreadEnabled((isPortrait) ? loadPortraitSpread() : loadLandscapeSpread());
		updateFlags();
	}

	void setPageIndex(int index) {
		if (pageIndex == index) {
			return;
		}
		pageIndex = index;
		listener.onPageChanged(pageIndex);
	}

	void setPageViewport(int[] pageIndexes) {
		// Compares contents, so a fresh array holding the same indexes sends nothing.
		if (Arrays.equals(pageIndexes, this.pageViewport)) {
			return;
		}
		this.pageViewport = pageIndexes;
		listener.onPageViewportChange(pageIndexes);
	}

	void setBlocked(boolean blocked) {
		if (this.blocked == blocked) {
			return;
		}
		this.blocked = blocked;
	}

	void setScrollLocked(boolean lock) {
		scrollLocked = lock;
	}

	void setSpreadEnabled(boolean spreadEnabled) {
		if (this.spreadEnabled == spreadEnabled) {
			return;
		}
		this.spreadEnabled = spreadEnabled;
		if (portrait) {
			savePortraitSpread(spreadEnabled);
		} else {
			saveLandscapeSpread(spreadEnabled);
		}

		updateFlags();

		// Notify the listener
		listener.onSpreadChanged(spreadEnabled);
	}
}
