/*
 * Shows the books of one shelf, or of one series within a shelf, in a RecyclerView that switches
 * between a list and a grid, and handles tapping, multi-selection, drag reordering and
 * pull-to-refresh. Book rows come from LibraryData as a Cursor handed to ShelfBookAdapter, and
 * they are queried again whenever a data, sort or title-mode event arrives. Those events are
 * received only between onStart and onStop, when the fragment is registered with both LibraryData
 * and AppBus. Selection mode is an AppCompat ActionMode whose callback stores itself in
 * actionMode; the tap, long-press and drag handlers branch on whether that field is null. Chosen
 * items can be deleted, moved between the secret and normal shelves, or moved to another shelf
 * picked in ShelfSelectActivity.
 */
package jp.velvaro.mdviewer.library;

import android.content.Intent;
import android.content.res.TypedArray;
import android.database.Cursor;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.ActionMode;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.hannesdorfmann.fragmentargs.FragmentArgs;
import com.hannesdorfmann.fragmentargs.annotation.Arg;
import com.hannesdorfmann.fragmentargs.annotation.FragmentWithArgs;

import icepick.Icepick;
import icepick.State;

import jp.velvaro.cominavi.R;
import jp.velvaro.mdviewer.app.AppBus;
import jp.velvaro.mdviewer.app.FirebaseAnalyticsManager;
import jp.velvaro.mdviewer.app.SwipeRefreshCompleteEvent;
import jp.velvaro.mdviewer.data.event.DataChangeEvent;
import jp.velvaro.mdviewer.ui.TintUtils;

import org.greenrobot.eventbus.Subscribe;

@FragmentWithArgs
public class ShelfFragment extends Fragment {

	static final String TAG_SERIES = "ShelfFragmentSeries";
	/**
	 * Width of one grid cell: measured in onCreateView and then widened in onActivityCreated by
	 * the grid decoration's side offsets. ShelfLayoutManager receives it.
	 */
	private int gridItemWidth;
	private ShelfItemDecoration shelfItemDecoration;
	private ListItemDecoration listItemDecoration;
	private SwipeRefreshLayout swipeRefresh;
	private RecyclerView recyclerView;
	private ShelfBookAdapter adapter;
	private LibraryData data;
	/**
	 * Vertical scroll offset from the previous onScrolled call. The floating menu is hidden or
	 * shown by comparing against it.
	 */
	int lastScrollOffset;

	/**
	 * Copied from the adapter just before Icepick saves state, and reapplied to the adapter in
	 * onViewStateRestored.
	 */
	@State int[] checkedItemPositions;
	@Arg long shelfId;
	@Arg boolean secret;
	@Arg String seriesId;

	/**
	 * Non-null only while selection mode is open. It is set in onCreateActionMode and cleared in
	 * onDestroyActionMode.
	 */
	private ActionMode actionMode;

	private FirebaseAnalyticsManager fam;

	/**
	 * リスト選択モードの開始
	 *
	 * @param position 選択状態にする位置
	 */
	private void startActionMode(int position) {
		// A negative position, as passed by onViewStateRestored, opens the mode without checking
		// an extra item.
		if (position >= 0) {
			adapter.setItemChecked(position, true);
		}
		AppCompatActivity activity = (AppCompatActivity) getActivity();
		activity.startSupportActionMode(new ActionModeCallback());
		// This relies on onCreateActionMode having stored the mode in actionMode during the
		// startSupportActionMode call.
		updateActionModeTitle();
	}

	/**
	 * リスト選択モードの開始（全選択）
	 */
	private void startActionModeWithAllSelection() {
		int itemCount = adapter.getItemCount();
		for(int i = 0; i < itemCount; i++) {
			adapter.setItemChecked(i, true);
		}
		AppCompatActivity activity = (AppCompatActivity) getActivity();
		activity.startSupportActionMode(new ActionModeCallback());
		updateActionModeTitle();
	}

	/**
	 * リスト選択モードのツールバータイトルを選択数に合わせる処理
	 */
	private void updateActionModeTitle() {
		// For example, with 3 items checked the title is the "selected" string formatted with 3.
		String title = getString(R.string.selected, adapter.getCheckedItemCount());
		actionMode.setTitle(title);
	}

	/**
	 * 本の一覧を取得してアダプタに設定する処理
	 */
	private void updateCursor() {
		Cursor cursor = data.queryBooks(shelfId, seriesId);
		adapter.setCursor(cursor, isTitleMode(), isSeriesMode());
	}

	/**
	 * リスト表示とグリッド表示の切り替え
	 */
	@SuppressWarnings("ConstantConditions")
	private void updateLayout() {

		FragmentActivity activity = getActivity();
		// Both decorations are removed first so that repeated toggles never stack two decorations
		// on the view.
		recyclerView.removeItemDecoration(shelfItemDecoration);
		recyclerView.removeItemDecoration(listItemDecoration);

		if(data.isListLayout()) {
			RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(activity);
			recyclerView.setLayoutManager(layoutManager);
			recyclerView.addItemDecoration(listItemDecoration);

		} else {
			RecyclerView.LayoutManager layoutManager = new ShelfLayoutManager(activity, gridItemWidth);
			recyclerView.setLayoutManager(layoutManager);
			recyclerView.addItemDecoration(shelfItemDecoration);
		}

		// The adapter is created in onCreateView, so it can be null only if this runs before the
		// view exists.
		if(adapter != null) {
			adapter.setListLayout(data.isListLayout());
		}

	}

	@Subscribe
	public void onActionModeChanged(LibraryData.ActionModeChangeEvent ev) {
		// Events for other shelves are ignored. A target of -1 selects every book; any other
		// target opens the mode with position 0 checked.
		if(ev.shelfId == shelfId) {
			if (ev.target == -1L) {
				startActionModeWithAllSelection();
			} else {
				startActionMode(0);
			}
		}
	}

	@Override
	public void onActivityCreated(@Nullable Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		data = LibraryData.get(getActivity());

		if(isSeriesMode()) {
			getActivity().setTitle(data.getSeriesName(seriesId));
		}

		FragmentActivity activity = getActivity();
		shelfItemDecoration = new ShelfItemDecoration(activity, data.isSecretMode());
		listItemDecoration = new ListItemDecoration(activity);

		/*
			グリッド表示時、要素の外側要素(隙間)を
			ShelfItemDecoration.getItemOffsetsで設定しているので、
			recyclerView.getWidthで取得したら外側要素がある方にカウントされてしまう
			その為、横一列に出力されたときのgridItemWidthに外側要素の幅を追加する
		 */
		Rect rect = new Rect();
		// The offsets do not depend on the view arguments here, so nulls are passed. For example,
		// a measured width of 100 with left and right offsets of 8 gives a cell width of 116.
		shelfItemDecoration.getItemOffsets(rect, null, null, null);
		gridItemWidth += rect.left;
		gridItemWidth += rect.right;

		// Must come after the decorations are built, because updateLayout attaches one of them.
		updateLayout();
	}

	/**
	 * リスト選択状態の本を別の本棚に移動させる処理
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {

		// A null result means no shelf was chosen. Nothing moves and selection mode stays open, but
		// the shelves are reloaded: the picker can add, rename, reorder or delete them.
		if(data == null) {
			this.data.updateShelves(this.data.getShelfId());
			return;
		}

		// The ids are read before the mode finishes, because onDestroyActionMode clears the
		// adapter's choices.
		long[] itemIds = adapter.getCheckedItemIds();
		// The picker returns the destination shelf in "current_shelf_id". A missing extra yields
		// shelf 0.
		long shelfId = data.getLongExtra("current_shelf_id", 0);

		this.data.moveShelfBooks(itemIds, shelfId, isTitleMode());
		actionMode.finish();
		this.data.updateShelves(shelfId);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		fam = new FirebaseAnalyticsManager(this.getContext());

		FragmentArgs.inject(this);
	}

	@SuppressWarnings("ConstantConditions")
	@Override
	@Nullable
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		// Viewの設定
		View view = inflater.inflate(R.layout.library_shelf, container, false);

		swipeRefresh = view.findViewById(R.id.refresh);
		// Pulling only logs and posts a SwipeRefreshEvent. The spinner keeps running until a
		// SwipeRefreshCompleteEvent arrives in onSwipeRefreshCompleted.
		swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh() {
				fam.logEvent(FirebaseAnalyticsManager.FBAEventLogTypes.FBAELT_PullingTheBookshelfDown);
				AppBus.post(new SwipeRefreshEvent(getContext()));
			}
		});

		recyclerView = view.findViewById(R.id.recyclerView);
		recyclerView.setHasFixedSize(true);

		RecyclerView.OnScrollListener listener = new RecyclerView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
				super.onScrollStateChanged(recyclerView, newState);
				// Once scrolling stops, the floating menu is shown again.
				if (newState == RecyclerView.SCROLL_STATE_IDLE) {
					((LibraryActivity) getActivity()).onFloatingMenuToggleAtScroll(true);
				}
			}

			@Override
			public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
				super.onScrolled(recyclerView, dx, dy);
				int offset = recyclerView.computeVerticalScrollOffset();
				// The menu hides when scrolling down and shows when scrolling up. For example, a
				// last offset of 200 and a new offset of 250 hides it.
				if (offset > lastScrollOffset) {
					((LibraryActivity) getActivity()).onFloatingMenuToggleAtScroll(false);
				} else if (offset < lastScrollOffset) {
					((LibraryActivity) getActivity()).onFloatingMenuToggleAtScroll(true);
				}
				// At the top or bottom edge the menu is always shown, whichever direction the last
				// move went.
				if (!recyclerView.canScrollVertically(-1)) {
					((LibraryActivity) getActivity()).onFloatingMenuToggleAtScroll(true);
				}

				if (!recyclerView.canScrollVertically(1)) {
					((LibraryActivity) getActivity()).onFloatingMenuToggleAtScroll(true);
				}
				lastScrollOffset = offset;
			}
		};
		recyclerView.addOnScrollListener(listener);

		// Drag directions and long-press dragging are decided per gesture by
		// ItemTouchHelperCallback.
		new ItemTouchHelper(new ItemTouchHelperCallback()).attachToRecyclerView(recyclerView);

		adapter = new ShelfBookAdapter(new AdapterListener());
		recyclerView.setAdapter(adapter);

		View gridItemView = inflater.inflate(R.layout.library_grid_item, container, false);
		// An UNSPECIFIED spec of size 0 lets the item layout report its natural width, with no
		// limit from the parent.
		int widthSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
		gridItemView.measure(widthSpec, widthSpec);
		gridItemWidth = gridItemView.getMeasuredWidth();

		return view;
	}

	@Subscribe
	public void onDataChanged(DataChangeEvent ev) {
		updateCursor();
	}

	@Subscribe
	public void onLayoutModeChanged(LibraryData.LayoutModeChangeEvent ev) {
		updateLayout();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// The positions are pulled into the @State field here because Icepick saves only annotated
		// fields.
		checkedItemPositions = adapter.getCheckedItemPositions();
		Icepick.saveInstanceState(this ,outState);
	}

	@Subscribe
	public void onSortTypeChanged(LibraryData.SortTypeChangeEvent ev) {
		updateCursor();
	}

	@Override
	public void onStart() {
		super.onStart();
		updateCursor();
		// Registration comes after updateCursor so the adapter already holds current rows when
		// events start arriving.
		data.register(this);
		AppBus.getBus().register(this);
	}

	@Override
	public void onStop() {
		super.onStop();
		data.unregister(this);
		AppBus.getBus().unregister(this);
	}

	@Subscribe
	public void onSwipeRefreshCompleted(SwipeRefreshCompleteEvent ev) {
		swipeRefresh.setRefreshing(false);
	}

	@Subscribe
	public void onTitleModeChanged(LibraryData.TitleModeChangeEvent ev) {
		updateCursor();
	}

	@Override
	public void onViewStateRestored(@Nullable Bundle savedInstanceState) {
		super.onViewStateRestored(savedInstanceState);
		Icepick.restoreInstanceState(this, savedInstanceState);
		adapter.setCheckedItemPositions(checkedItemPositions);
		// A non-empty restored selection reopens selection mode, so a recreated screen keeps its
		// mode and checks.
		if(adapter.getCheckedItemCount() > 0) {
			// The mode's menu counts the items, so the books are queried here, before onStart.
			updateCursor();
			startActionMode(-1);
		}
	}

	/**
	 * シリーズ表示状態でなく、本の移動が可能か判定するメソッド.
	 *
	 * @return true：移動可能、　false：移動不可
	 */
	private boolean isMovable() {
		// Reordering is not allowed inside a series view, and is allowed elsewhere only when
		// LibraryData permits it.
		return !isSeriesMode() && data.isMovable();
	}

	/**
	 * シリーズリスト表示状態であるか否かの判定.
	 *
	 * @return true：シリーズリスト表示状態、false：通常リスト表示状態
	 */
	private boolean isSeriesMode() {
		return seriesId != null;
	}

	/**
	 * タイトル表示状態であるか否かの判定（シリーズリスト表示状態では常にfalse）.
	 *
	 * @return	true：タイトル表示状態、false：それ以外
	 */
	private boolean isTitleMode() {
		// Inside a series view books are always listed one by one, whatever the global title
		// setting is.
		return data.isTitleMode() && !isSeriesMode();
	}

	/**
	 * Selection-mode callback. Every action works on the adapter's checked item ids.
	 */
	class ActionModeCallback implements ActionMode.Callback {

		@Override
		public boolean onActionItemClicked(ActionMode mode, MenuItem item) {

			// Lock and unlock share one handler, because reverse sends the books to whichever
			// shelf type this fragment is not.
			switch(item.getItemId()) {
				case R.id.delete:
					delete(mode);
					return true;
				case R.id.lock:
				case R.id.unlock:
					reverse(mode);
					return true;
				case R.id.move:
					move(mode);
					return true;
				case R.id.selection_all:
					selectAll(mode);
					return true;
				case R.id.unselection_all:
					unSelectAll(mode);
					return true;
				default:
					return false;
			}
		}

		@Override
		public boolean onCreateActionMode(final ActionMode mode, Menu menu) {

			// Stored first, because updateActionModeTitle and the adapter listener read this
			// field.
			actionMode = mode;

			MenuInflater inflater = mode.getMenuInflater();
			inflater.inflate(R.menu.library_shelf_edit, menu);

			TypedArray styledAttributes = getContext().obtainStyledAttributes(
					new int[]{R.attr.toolbarTheme});
			int theme = styledAttributes.getResourceId(0, 0);
			TintUtils.tintMenu(getContext(), theme, menu, R.attr.colorAccent);
			styledAttributes.recycle();

			// 秘密本棚時/秘密ではない時で表示するメニューを切り替える
			MenuItem lockMenu = menu.findItem(R.id.lock);
			// Only one of lock and unlock is ever visible, chosen by the secret argument, and both
			// are hidden when LibraryData reports books as not reversible.
			lockMenu.setVisible(!secret && data.isReversible());
			lockMenu.setTitle(getString(R.string.go_to, getString(R.string.secret_shelf)));
			MenuItem unlockMenu = menu.findItem(R.id.unlock);
			unlockMenu.setVisible(secret && data.isReversible());
			unlockMenu.setTitle(getString(R.string.go_to, getString(R.string.normal_shelf)));

			// 全選択
			int count = adapter.getItemCount();
			// An empty shelf counts as not fully selected, so "select all" stays visible when
			// count is 0.
			boolean selectedAll = count > 0 && count == adapter.getCheckedItemCount();
			menu.findItem(R.id.selection_all).setVisible(!selectedAll);
			menu.findItem(R.id.unselection_all).setVisible(selectedAll);

			return true;
		}

		@Override
		public void onDestroyActionMode(ActionMode mode) {
			// Closing the mode in any way, whether by back, finish or an action, drops all checks.
			adapter.clearChoices();
			actionMode = null;
		}

		@Override
		public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
			// Returning false tells the framework the menu did not change. Visibility is instead
			// updated directly in selectAll, unSelectAll and onClick.
			return false;
		}

		/**
		 * 選択された本棚要素の削除
		 * @param mode	ActionMode
		 */
		private void delete(final ActionMode mode) {
			// The mode is closed only in the done callback, so the checked ids stay in place until
			// the deletion sequence ends.
			new LibrarySequence(getActivity())
					.deleteBooks(isTitleMode(), adapter.getCheckedItemIds())
					.done(new Runnable() {
						@Override
						public void run() {
							mode.finish();
						}
					});
		}

		/**
		 * 選択された本棚要素を秘密本棚と通常本棚の間で移動させる
		 * @param mode	ActionMode
		 */
		private void reverse(final ActionMode mode) {
			new LibrarySequence(getActivity())
					.reverseBooks(isTitleMode(), !secret, adapter.getCheckedItemIds())
					.done(new Runnable() {
						@Override
						public void run() {
							mode.finish();
						}
					});
		}

		/**
		 * 選択された本棚要素を別籍へ移動させる
		 * @param mode	ActionMode
		 */
		private void move(ActionMode mode) {
			// The result is handled in onActivityResult, where the move itself happens and the
			// mode is finished.
			Intent intent = ShelfSelectActivity.createIntent(getActivity(), data.getShelfId(), true, data.isSecretMode());
			startActivityForResult(intent, 0);
		}

		/**
		 * 全て選択する
		 * @param mode	ActionMode
		 */
		private void selectAll(ActionMode mode) {
			int count = adapter.getItemCount();
			for(int i = 0; i < count; i++) {
				adapter.setItemChecked(i, true);
			}
			Menu menu = mode.getMenu();
			boolean selectedAll = count > 0 && count == adapter.getCheckedItemCount();
			updateActionModeTitle();
			menu.findItem(R.id.selection_all).setVisible(!selectedAll);
			menu.findItem(R.id.unselection_all).setVisible(selectedAll);
		}

		/**
		 * 全ての選択を外す
		 * @param mode	ActionMode
		 */
		private void unSelectAll(ActionMode mode) {
			int count = adapter.getItemCount();
			for(int i = 0; i < count; i++) {
				adapter.setItemChecked(i, false);
			}
			updateActionModeTitle();
			Menu menu = mode.getMenu();
			boolean selectedAll = count > 0 && count == adapter.getCheckedItemCount();
			menu.findItem(R.id.selection_all).setVisible(!selectedAll);
			menu.findItem(R.id.unselection_all).setVisible(selectedAll);
			// Clearing every check also ends selection mode, so the menu toggling above only
			// matters until the mode closes.
			mode.finish();
		}
	}

	class AdapterListener implements ShelfBookAdapter.Listener {

		@Override
		public void onClick(int position) {
			if(actionMode != null) {
				toggleItemChecked(position);
				// Checked again because toggleItemChecked finishes the mode when the last check is
				// removed, and that nulls actionMode.
				if(actionMode != null) {
					// 全選択ボタンの切り替え
					int count = adapter.getItemCount();
					boolean selectedAll = count > 0 && count == adapter.getCheckedItemCount();
					Menu menu = actionMode.getMenu();
					menu.findItem(R.id.selection_all).setVisible(!selectedAll);
					menu.findItem(R.id.unselection_all).setVisible(selectedAll);
				}
				return;
			}

			Cursor cursor = adapter.getCursor();
			cursor.moveToPosition(position);

			// In title mode a row stands for a series: the tap pushes a nested ShelfFragment for
			// that series onto the back stack under TAG_SERIES. Otherwise the tap posts a
			// BookSelectEvent for the single book.
			if (isTitleMode()) {
				int seriesIdIndex = cursor.getColumnIndexOrThrow("series_id");
				String seriesId = cursor.getString(seriesIdIndex);
				ShelfFragment fragment = new ShelfFragmentBuilder(secret, shelfId)
						.seriesId(seriesId).build();
				getActivity().getSupportFragmentManager().beginTransaction()
						.setCustomAnimations(R.anim.fadein, R.anim.fadeout, R.anim.fadein, R.anim.fadeout)
						.replace(R.id.shelf, fragment, TAG_SERIES)
						.addToBackStack(TAG_SERIES)
						.commit();

			} else {
				int shelfBookIdIndex = cursor.getColumnIndexOrThrow("shelf_book_id");
				long shelfBookId = cursor.getLong(shelfBookIdIndex);
				int bookIdIndex = cursor.getColumnIndexOrThrow("book_id");
				String bookId = cursor.getString(bookIdIndex);
				AppBus.post(new BookSelectEvent(getActivity(), shelfBookId, bookId));
			}
		}

		@Override
		public boolean onLongClick(int position) {
			if(actionMode != null) {
				toggleItemChecked(position);
				return true;
			}

			// When books are movable, a long press instead starts a drag in
			// ItemTouchHelperCallback, which opens selection mode if the item is released without
			// moving.
			if (!isMovable()) {
				startActionMode(position);
				return true;
			}

			return true;
		}

		void toggleItemChecked(int position) {
			boolean checked = adapter.isItemChecked(position);
			adapter.setItemChecked(position, !checked);
			updateActionModeTitle();

			// Unchecking the last item closes selection mode instead of leaving it open with
			// nothing checked.
			if(adapter.getCheckedItemCount() == 0) {
				actionMode.finish();
			}
		}
	}

	/**
	 * ドラックアンドドロップ制御用のクラス
	 */
	class ItemTouchHelperCallback extends ItemTouchHelper.SimpleCallback {

		/**
		 * Adapter position of the item being dragged, or -1 when no drag is in progress.
		 */
		private int selectedPosition = -1;
		/**
		 * Set by onMove so that onSelectedChanged can tell a drop after reordering from a long
		 * press with no movement.
		 */
		private boolean moved;
		
		ItemTouchHelperCallback() {
			// Both direction masks are 0 here because getDragDirs supplies the drag directions per
			// layout.
			super(0,0);
		}

		@Override
		public int getDragDirs(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
			if (data.isListLayout()) {	// リストレイアウトでの有効な方向の判定
				return ItemTouchHelper.UP | ItemTouchHelper.DOWN;
			} else {	// グリッドレイアウトでの有効な方向の判定
				return ItemTouchHelper.UP | ItemTouchHelper.DOWN
						| ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT;
			}
		}
		@Override
		public boolean isItemViewSwipeEnabled() {
			return false;
		}

		@Override
		public boolean isLongPressDragEnabled() {
			// Long-press dragging is off during selection mode, so a long press there toggles a
			// check through AdapterListener instead.
			return actionMode == null && isMovable();
		}

		@Override
		public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder from, RecyclerView.ViewHolder to) {


			// 移動する要素の移動前と移動後の位置を取得する
			int fromPosition = 	from.getAdapterPosition();
			int toPosition = to.getAdapterPosition();
			// The id is taken before the move, while fromPosition still points at the dragged row.
			long id = adapter.getItemId(fromPosition);

			// ShelfBookAdapterに対してドラック中のフラグをセットする。
			adapter.setMoving(true);
			// 実際の移動処理はここで行っている
			data.moveBookPosition(adapter.getCursor(), id, fromPosition, toPosition, isTitleMode());
			// ドラック中のフラグを解除する
			adapter.setMoving(false);
			// RecycleViewに要素移動を通知する
			adapter.notifyItemMoved(fromPosition, toPosition);

			// ドラック&ドロップが起きている場合は履歴済みフラグをここでセットする
			moved = true;
			// Returning true confirms the move to ItemTouchHelper, so it keeps tracking the item
			// from its new position.
			return true;
		}

		@Override
		public void onSwiped(RecyclerView.ViewHolder viewHolder, int swipeDir) {

		}

		@Override
		public void onSelectedChanged(RecyclerView.ViewHolder viewHolder, int actionState) {
			super.onSelectedChanged(viewHolder, actionState);

			if(viewHolder != null) {
				// 要素が選択された時(ACTION_STATE_DRAG＝ドラック状態化)に
				// 後の処理のためにその要素の選択前の位置を保持しておく
				selectedPosition = viewHolder.getAdapterPosition();

			} else {
				// 選択が解除されたとき、移動していなければ選択モードを開始する
				if (moved) {	// ドラック&ドロップ後か否か
					// The flag is reset so the next long press without movement opens selection
					// mode again.
					moved = false;

				} else {
					// A long press released in place opens selection mode with that item checked.
					startActionMode(selectedPosition);
				}
				selectedPosition = -1;	// ポジション保持用フィールドをリセット
			}
		}

	}
}
