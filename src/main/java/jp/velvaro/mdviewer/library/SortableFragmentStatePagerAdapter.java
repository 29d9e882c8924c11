/*
 * A ViewPager adapter that keeps one fragment per page and follows pages when the adapter's id
 * order changes. Each position has two slots: a live fragment in mFragments and a saved state in
 * mSavedState. mItemIds records which id each slot belongs to. When notifyDataSetChanged or
 * restoreState sees a new id order, checkForIdChanges moves both slots to the id's new index and
 * drops ids that have gone. instantiateItem and destroyItem queue add and remove operations on one
 * shared transaction, and finishUpdate commits it, so the pager's
 * startUpdate/instantiate/destroy/finishUpdate call order must be kept.
 */
package jp.velvaro.mdviewer.library;

import android.os.Bundle;
import android.os.Parcelable;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.viewpager.widget.PagerAdapter;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Implementation of {@link PagerAdapter} that
 * represents each page as a {@link Fragment} that can be persistently
 * saved and restored as user navigates to and from the page.
 *
 * <p>When pages are not visible to
 * the user, their entire fragment may be destroyed, only keeping the saved
 * state of that fragment.
 * 
 * <p>このクラスでは、各ページのFragmentとしてidを利用します.<br/>
 * （ページでのFragment数）=（getCount()の返り値）であるとして処理します。
 *
 * <p>When using SortableFragmentStatePagerAdapter the host ViewPager must have a
 * valid ID set.</p>
 * 
 */
public abstract class SortableFragmentStatePagerAdapter extends PagerAdapter {

	private static final boolean DEBUG = false;
	private static final String TAG = "SortableFragmentStatePA";

	private final FragmentManager mFragmentManager;
	private FragmentTransaction mCurTransaction = null;

	/**
	 * Page ids in slot order, as last cached; an empty array means no cache has been taken yet.
	 */
	private long[] mItemIds = new long[0];

	private ArrayList<Fragment.SavedState> mSavedState = new ArrayList<Fragment.SavedState>();
	private ArrayList<Fragment> mFragments = new ArrayList<Fragment>();
	/**
	 * The page the pager last made primary; it is the only fragment with menu and user-visible
	 * hint switched on.
	 */
	protected Fragment mCurrentPrimaryItem = null;

	public SortableFragmentStatePagerAdapter(FragmentManager fm) {
		mFragmentManager = fm;
		// Takes an id snapshot at once, so getCount and getItemId must already work while the
		// subclass is still being constructed.
		createIdCache();
	}

	/**
	 * IDの並びが変わっていれば、保存済みのstateとFragmentを新しい位置へ移す.
	 */
	private void checkForIdChanges() {

		// Builds the current id list and compares it with the cached one; nothing moves while the
		// order is unchanged.
		int numberOFItems = getCount();
		long[] newIds = new long[numberOFItems];

		for (int i = 0; i < numberOFItems; i++) {
			long id = getItemId(i);
			newIds[i] = id;
		}

		if (!Arrays.equals(mItemIds, newIds)) {

			ArrayList<Fragment.SavedState> saved = new ArrayList<Fragment.SavedState>();
			ArrayList<Fragment> fragments = new ArrayList<Fragment>();

			for (int i = 0; i < mItemIds.length; i++) {
				// Any negative value means the old id was not found in the new list, so its state
				// and fragment are dropped.
				int newItemPosition = -2;

				for (int j = 0; j < newIds.length; j++) {
					if (mItemIds[i] == newIds[j]) {
						newItemPosition = j;
						break;
					}
				}

				if (newItemPosition >= 0) {

					// Example: old ids [10,20,30] and new ids [30,10] send slot 0 to index 1 and
					// slot 2 to index 0; slot 1 (id 20) is discarded.
					if (i < mSavedState.size()) {
						// save the saved state of the fragment with the old index
						Fragment.SavedState savedState = mSavedState.get(i);

						if (savedState != null) {
							// The new lists are padded with nulls up to the target index, because
							// slots can arrive out of order.
							while (saved.size() <= newItemPosition) {
								saved.add(null);
							}

							saved.set(newItemPosition, savedState);
						}
					}

					if (i < mFragments.size()) {
						Fragment fragment = mFragments.get(i);

						if (fragment != null) {
							while (fragments.size() <= newItemPosition) {
								fragments.add(null);
							}

							fragments.set(newItemPosition, fragment);
						}
					}
				}
			}

			// All three fields are replaced together so the slot lists stay lined up with
			// mItemIds.
			mItemIds = newIds;
			mSavedState = saved;
			mFragments = fragments;
		}
	}

	/**
	 * Adapterが返すPositionとIDの組み合わせのキャッシュを更新
	 */
	public void createIdCache() {

		// Only fills an empty cache, so later calls never overwrite the order that
		// checkForIdChanges compares against.
		if (mItemIds.length == 0) {
			int numberOFItems = getCount();

			if (numberOFItems > 0) {
				mItemIds = new long[numberOFItems];

				for (int i = 0; i < numberOFItems; i++) {
					long id = getItemId(i);
					mItemIds[i] = id;
				}
			}
		}
	}

	/**
	 * すべてのFragmentのstateを保存
	 */
	public void destroyAllFragments() {

		// Saves state for every live fragment and clears its live slot, so the next
		// instantiateItem rebuilds it from the saved state; no transaction is queued here.
		int listSize = mFragments.size();

		// Pads mSavedState so that every index below listSize can be set.
		while (mSavedState.size() <= listSize) {
			mSavedState.add(null);
		}

		for (int i = 0; i < listSize; i++) {

			Fragment fragment = mFragments.get(i);

			if (fragment != null) {
				// キャッシュしてあったFragmentがあって

				// あとでインスタンスを復帰できるようにsaved stateを保存
				Fragment.SavedState savedState = mFragmentManager.saveFragmentInstanceState(fragment);
				mSavedState.set(i, savedState);

				// キャッシュからそのFragmentの参照は削除
				mFragments.set(i, null);
			}

		}
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {

		Fragment fragment = (Fragment) object;
		// After a data set change the pager passes the page's old position, while
		// checkForIdChanges has already moved the slots: the fragment's own slot is used, and a
		// page whose id is gone has none.
		position = mFragments.indexOf(fragment);

		// A transaction is opened lazily and reused until finishUpdate commits it.
		if (mCurTransaction == null) {
			mCurTransaction = mFragmentManager.beginTransaction();
		}

		// A fragment that is no longer in any slot is removed without saving its state, so that
		// state is lost.
		if (position < 0) {
			mCurTransaction.remove(fragment);
			return;
		}

		while (mSavedState.size() <= position) {
			mSavedState.add(null);
		}

		// 後で訪れたときに同一Fragmentが生成されるようにsaved stateを保存
		Fragment.SavedState savedState = mFragmentManager.saveFragmentInstanceState(fragment);
		mSavedState.set(position, savedState);

		
		// インスタンスキャッシュから削除
		if (position < mFragments.size()) {
			mFragments.set(position, null);
		}
		
		mCurTransaction.remove(fragment);
	}

	@Override
	public void finishUpdate(ViewGroup container) {
		
		// Commits even after the host has saved its state, then runs the queued operations at once
		// so the fragment views exist before the pager looks them up.
		if (mCurTransaction != null) {
			mCurTransaction.commitAllowingStateLoss();
			mCurTransaction = null;
			mFragmentManager.executePendingTransactions();
		}
	}

	/**
	 * 各ページのFragmentごとに実装してください.
	 * @param position
	 */
	public abstract Fragment getItem(int position);

	/**
	 * FragmentのIDを返す.
	 * @param position
	 */
	public abstract long getItemId(int position);

	@Override
	public Object instantiateItem(ViewGroup container, int position) {

		// Makes sure an id snapshot exists before the first page is built, so a later reorder can
		// be detected.
		createIdCache();

		// A fragment that is still alive in its slot is returned again without adding it twice.
		if (mFragments.size() > position) {
			Fragment fragment = mFragments.get(position);

			if (fragment != null) {
				return fragment;
			}
		}

		if (mCurTransaction == null) {
			mCurTransaction = mFragmentManager.beginTransaction();
		}

		Fragment fragment = getItem(position);

		if (mSavedState.size() > position) {
			Fragment.SavedState savedState = mSavedState.get(position);

			if (savedState != null) {
				// Restores the state saved by destroyItem or restoreState, so the new instance
				// continues where the old one stopped.
				fragment.setInitialSavedState(savedState);
			}
		}

		while (mFragments.size() <= position) {
			mFragments.add(null);
		}

		// New pages start hidden; setPrimaryItem switches on only the current page.
		fragment.setMenuVisibility(false);
		fragment.setUserVisibleHint(false);


		mFragments.set(position, fragment);

		mCurTransaction.add(container.getId(), fragment);

		return fragment;
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		// The pager matches page views to fragments by identity with the fragment's root view.
		return ((Fragment) object).getView() == view;
	}

	@Override
	public void notifyDataSetChanged() {
		// Slots are moved to their new positions before the pager asks for positions and destroys
		// pages.
		checkForIdChanges();
		super.notifyDataSetChanged();
	}

	@Override
	public void restoreState(Parcelable state, ClassLoader loader) {

		if (state != null) {

			Bundle bundle = (Bundle) state;
			// The loader is set so the saved-state parcelables can be read back.
			bundle.setClassLoader(loader);

			mItemIds = bundle.getLongArray("itemids");
			if(mItemIds == null) {
				mItemIds = new long[0];
			}
			
			Parcelable[] savedStates = bundle.getParcelableArray("states");
			mSavedState.clear();
			mFragments.clear();

			// SavedState配列をすべて戻し、ページ遷移前に各ページを復帰できるようにする
			if (savedStates != null) {
				for (int i = 0; i < savedStates.length; i++) {
					mSavedState.add((Fragment.SavedState) savedStates[i]);
				}
			}

			// Fragment entries are stored under "f" followed by the position, as written by
			// saveState, e.g. "f3" gives position 3.
			Iterable<String> keys = bundle.keySet();

			for (String key: keys) {
				if (key.startsWith("f")) {

					int position = Integer.parseInt(key.substring(1));

					try {
						Fragment fragment = mFragmentManager.getFragment(bundle, key);

						if (fragment != null) {
							while (mFragments.size() <= position) {
								mFragments.add(null);
							}
							
							// Only menu visibility is reset; the user-visible hint is left as it
							// was restored.
							fragment.setMenuVisibility(false);

							mFragments.set(position, fragment);
						}

					} catch (Exception e) {
						// 復帰できないFragmentは無視

					}

				}

			}

			// The slots were restored in the saved id order; this moves them to the adapter's
			// current order.
			checkForIdChanges();
			
		}

	}

	@Override
	public Parcelable saveState() {

		// Adapter側でIDは設定されたものなので、ここでIDを利用して保存しておく
		int numberOFItems = getCount();
		// The ids are refreshed from the adapter so the saved order matches the slots being
		// written.
		mItemIds = new long[numberOFItems];
		for (int i = 0; i < mItemIds.length; i++) {
			long id = getItemId(i);
			mItemIds[i] = id;
		}

		// 保存先を入れるバンドル
		Bundle state = null;
		
		if (mSavedState.size() > 0) {
			state = new Bundle();
			Fragment.SavedState[] savedStates 
					= new Fragment.SavedState[mSavedState.size()];
			mSavedState.toArray(savedStates);
			state.putParcelableArray("states", savedStates);
		}

		for (int i = 0; i < mFragments.size(); i++) {
			Fragment fragment = mFragments.get(i);

			if (fragment != null) {

				if (state == null) {
					state = new Bundle();
				}

				String key = "f" + i;

				mFragmentManager.putFragment(state, key, fragment);
			}
		}

		if (mItemIds.length > 0) {
			if (state == null) {
				state = new Bundle();
			}

			state.putLongArray("itemids", mItemIds);
		}

		// Returns null when there is no saved state, no live fragment and no page.
		return state;
	}

	@Override
	public void setPrimaryItem(ViewGroup container, int position, Object object) {

		Fragment fragment = (Fragment) object;
		
		// Acts only when the primary page changes: the old one is hidden first, then the new one
		// is shown.
		if (fragment != mCurrentPrimaryItem) {

			if (mCurrentPrimaryItem != null) {

				mCurrentPrimaryItem.setMenuVisibility(false);
				mCurrentPrimaryItem.setUserVisibleHint(false);
			}

			if (fragment != null) {

				fragment.setMenuVisibility(true);
				fragment.setUserVisibleHint(true);
			}

			mCurrentPrimaryItem = fragment;
		}
	}

	/**
	 * Nothing is prepared here; the transaction is opened on demand by instantiateItem or
	 * destroyItem.
	 */
	@Override
	public void startUpdate(ViewGroup container) {
	}

}
