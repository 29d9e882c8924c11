/*
 * Feeds a pager one ShelfFragment per shelf in LibraryData, in list order, using the shelf's id as
 * the item id and its name as the page title.
 */
package jp.velvaro.mdviewer.library;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import jp.velvaro.mdviewer.data.model.Shelf;

class ShelfPagerAdapter extends SortableFragmentStatePagerAdapter {
	private LibraryData data;
	
	ShelfPagerAdapter(FragmentManager fragmentManager, LibraryData data) {
		super(fragmentManager);
		this.data = data;
	}
	
	@Override
	public int getCount() {
		// A null data gives an empty pager; the other methods read data directly and assume it is
		// set.
		return (data == null) ? 0 : data.getShelves().size();
	}
	
	@Override
	public Fragment getItem(int position) {
		Shelf shelf = data.getShelves().get(position);
		return ShelfFragmentBuilder.newShelfFragment(shelf.isSecret(), shelf.getId());
	}
	
	@Override
	public CharSequence getPageTitle(int position) {
		return data.getShelves().get(position).name;
	}

	@Override
	public long getItemId(int position) {
		return data.getShelves().get(position).getId();
	}
	
	@Override
	public int getItemPosition(Object object) {
		// Maps a fragment back to its shelf's current index by id, so reordered shelves keep their
		// fragments; a shelf no longer in the list yields POSITION_NONE and its page is dropped.
		if (object instanceof ShelfFragment) {
			long id = ((ShelfFragment)object).shelfId;
			for (int i = 0; i < getCount(); i++) {
				if (data.getShelves().get(i).getId() == id) {
					return i;
				}
			}
		}
		return POSITION_NONE;
	}
}
