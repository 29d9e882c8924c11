/*
 * Lists the shelves of one kind, secret or normal, with a check on the current one; tapping a row
 * returns its id as the activity result and finishes. The toolbar's edit item starts an action
 * mode, and the mode's start and finish toggle editMode. While editMode is on, taps rename instead
 * of select, long-press drags reorder, and swipes delete. The adapter keeps its in-memory list in
 * step with the DB on add, rename, move and remove. swipedIndex tracks a swiped row that waits on
 * a delete confirmation until cancelSwipe restores it.
 */
package jp.velvaro.mdviewer.library;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.ActionMode;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.util.List;

import jp.velvaro.cominavi.R;
import jp.velvaro.mdviewer.app.FirebaseAnalyticsManager;
import jp.velvaro.mdviewer.data.DB;
import jp.velvaro.mdviewer.data.model.Shelf;
import jp.velvaro.mdviewer.ui.TintUtils;

public class ShelfSelectActivity extends AppCompatActivity {
	
	public static final String NAME_SHELF_ID = "current_shelf_id";
	public static final String NAME_DELETABLE = "deletable";
	public static final String NAME_SECRET_MODE = "secret_mode";
	
	private ShelfAdapter adapter;
	private RecyclerView recyclerView;
	private boolean editMode;
	private boolean deletable;
	private boolean secretMode;
	private FirebaseAnalyticsManager fam;
	/**
	 * Adapter position of a row swiped away but held for delete confirmation; -1 when there is
	 * none.
	 */
	private int swipedIndex = -1;
	
	/**
	 * The extras are read back in onCreate, where a missing shelf id becomes -1 and both flags
	 * default to false.
	 */
	public static Intent createIntent (Context context, long currentShelfId, boolean deletable, boolean secret){
		Intent i = new Intent(context, ShelfSelectActivity.class);
		i.putExtra(NAME_SHELF_ID, currentShelfId);
		i.putExtra(NAME_DELETABLE, deletable);
		i.putExtra(NAME_SECRET_MODE, secret);
		
		return i;
	}
	
	public void cancelSwipe(){
		if (swipedIndex < 0){
			return ;
		}
		
		// Rebinding the row draws it back in place after ItemTouchHelper swiped it out.
		adapter.notifyItemChanged(swipedIndex);
		swipedIndex = -1;
		
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		fam = new FirebaseAnalyticsManager(this);
		setContentView(R.layout.library_shelf_selection);
		
		Intent intent = getIntent();
		long currentId = intent.getLongExtra(NAME_SHELF_ID, -1);
		deletable = intent.getBooleanExtra(NAME_DELETABLE, false);
		secretMode = intent.getBooleanExtra(NAME_SECRET_MODE, false);
		
		Toolbar toolbar = findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		
		// secretMode decides which shelves are loaded here and which kind add() creates.
		adapter = new ShelfAdapter(currentId, DB.getShelves(secretMode));
		recyclerView = findViewById(R.id.recyclerView);
		recyclerView.setLayoutManager(new LinearLayoutManager(this));
		recyclerView.setAdapter(adapter);
		recyclerView.addOnScrollListener(onScrollListener);
		recyclerView.addItemDecoration(new ListItemDecoration(this));
		
		// simpleCallback handles drag and swipe but checks editMode, so nothing moves until the
		// action mode is started.
		ItemTouchHelper touchHelper = new ItemTouchHelper(simpleCallback);
		touchHelper.attachToRecyclerView(recyclerView);
		
		FloatingActionButton fab = findViewById(R.id.fab);
		fab.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// A new shelf is appended to the end of the list; the dialog rejects empty input
				// because allowEmptyInput is false.
				new MaterialDialog.Builder(view.getContext())
						.title(R.string.input_shelf_name)
						.inputType(InputType.TYPE_CLASS_TEXT)
						.input("本棚名", null, false, new MaterialDialog.InputCallback() {
							@Override
							public void onInput(MaterialDialog dialog, CharSequence input) {
								adapter.add(input.toString());
							}
						})
						.show();
			}
		});
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.shelf_select, menu);
		
		// Resolves the theme's toolbarTheme resource so the menu icons are tinted with that
		// theme's colorAccent; the TypedArray is recycled after use.
		TypedArray a =obtainStyledAttributes(new int[]{R.attr.toolbarTheme});
		TintUtils.tintMenu (this, a.getResourceId(0, 0), menu, R.attr.colorAccent);
		a.recycle();
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.edit) {
			startSupportActionMode(actionModeCallback);
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
	
	@Override
	public void onSupportActionModeFinished(@NonNull ActionMode mode) {
		super.onSupportActionModeFinished(mode);
		setEditMode(false);
	}
	
	@Override
	public void onSupportActionModeStarted(@NonNull ActionMode mode) {
		super.onSupportActionModeStarted(mode);
		setEditMode(true);
	}
	
	/**
	 * Any pending swipe is restored first, then every row is rebound so the drag handles appear or
	 * hide with the mode.
	 */
	public void setEditMode(boolean editMode) {
		this.editMode = editMode;
		cancelSwipe();
		adapter.notifyDataSetChanged();
	}
	
	/**
	 * onCreateActionMode returns true so the mode actually starts; the edit state itself is driven
	 * by onSupportActionModeStarted and onSupportActionModeFinished, not by this callback.
	 */
	private ActionMode.Callback actionModeCallback = new ActionMode.Callback() {
		@Override
		public boolean onCreateActionMode(ActionMode mode, Menu menu) {
			return true;
		}
		
		@Override
		public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
			return false;
		}
		
		@Override
		public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
			return false;
		}
		
		@Override
		public void onDestroyActionMode(ActionMode mode) {
		
		}
	};
	
	private class ShelfAdapter extends RecyclerView.Adapter<ShelfItemHolder> {
		/**
		 * Id of the checked shelf; it changes when a row is tapped or when the checked shelf is
		 * deleted.
		 */
		private long currentId;
		private List<Shelf> shelves;
		
		private void rename(int position, String newName) {
			Shelf shelf = shelves.get(position);
			shelf.name = newName;
			shelf.save();
			notifyItemChanged(position);
		}
		
		public void add(String newName) {
			Shelf shelf = DB.getOrCreateShelf(secretMode);
			shelf.name = newName;
			shelf.save();
			shelves.add(shelf);
			if(secretMode) {
				fam.logEvent(FirebaseAnalyticsManager.FBAEventLogTypes.FBAELT_NewSecretBookshelfCreated);
			} else {
				fam.logEvent(FirebaseAnalyticsManager.FBAEventLogTypes.FBAELT_NewBookshelfCreated);
			}
			// The shelf was appended, so it sits at the last index.
			notifyItemInserted(getItemCount() - 1);
		}
		
		public ShelfAdapter(long currentId, List<Shelf> shelves) {
			this.currentId = currentId;
			this.shelves = shelves;
		}
		
		@Override
		public int getItemCount() {
			return shelves.size();
		}
		
		@Override
		public long getItemId(int position) {
			return shelves.get(position).getId();
		}
		
		public boolean hasBook(int position) {
			return shelves.get(position).hasBooks();
		}
		
		public boolean isSelected(int position) {
			return shelves.get(position).getId() == currentId;
		}
		
		public void move(int fromPosition, int toPosition) {
			// The DB is given the list still in its old order, so fromPosition and toPosition
			// refer to the pre-move indices; the in-memory list is then moved the same way.
			DB.reorderShelves(shelves, fromPosition, toPosition);
			
			Shelf shelf = shelves.remove(fromPosition);
			shelves.add(toPosition, shelf);
			notifyItemMoved(fromPosition, toPosition);
		}
		
		public void remove(final int position) {
			long id = shelves.get(position).getId();
			DB.deleteShelf(id);
			shelves.remove(position);
			adapter.notifyItemRemoved(position);
			// When the checked shelf is deleted, the first remaining shelf becomes current and its
			// row is rebound to show the check. Swipes are only enabled with more than one shelf,
			// so at least one shelf remains here.
			if (id == currentId) {
				currentId = shelves.get(0).getId();
				adapter.notifyItemChanged(0);
			}
		}
		
		private View.OnClickListener onItemClickListener = new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// The position is read at click time and captured for the rename dialog's
				// callback.
				final int position = recyclerView.getChildAdapterPosition(view);
				final Shelf shelf = shelves.get(position);
				if (editMode) {
					new MaterialDialog.Builder(view.getContext())
						.title(R.string.input_shelf_name)
						.inputType(InputType.TYPE_CLASS_TEXT)
						.input("本棚名", shelf.name, false, new MaterialDialog.InputCallback() {
							@Override
							public void onInput(MaterialDialog dialog, CharSequence input) {
								adapter.rename(position, input.toString());
							}
						})
						.show();
				} else {
					// Outside edit mode a tap picks the shelf: its id goes back in the result
					// under NAME_SHELF_ID and the activity closes.
					currentId = shelf.getId();
					notifyDataSetChanged();

                    Intent i = new Intent();
                    i.putExtra(NAME_SHELF_ID, currentId);
                    setResult(RESULT_OK, i);
                    finish();
				}
			}
		};
		
		@Override
		public void onBindViewHolder(ShelfItemHolder holder, int position) {
			Shelf shelf = shelves.get(position);
			// The check marks the current shelf, and the drag handle shows only in edit mode.
			boolean selected = shelf.getId() == currentId;
			holder.text.setText(shelf.name);
			holder.check.setVisibility(selected ? View.VISIBLE : View.INVISIBLE);
			holder.drag.setVisibility(editMode ? View.VISIBLE : View.INVISIBLE);
		}
		
		@Override
		public ShelfItemHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			LayoutInflater inflater = LayoutInflater.from(parent.getContext());
			View view = inflater.inflate(R.layout.library_shelf_selection_item, parent, false);
			
			// One shared listener serves all rows; it finds each row's position from the clicked
			// view.
			view.setOnClickListener(onItemClickListener);
			
			TintUtils.tintImage(view.findViewById(R.id.drag),
					getResources().getColor(R.color.library_shelf_selection_drag));
			
			TintUtils.tintImage(view.findViewById(R.id.check),
					getResources().getColor(R.color.app_accent));
			
			return new ShelfItemHolder(view);
		}
	}
	
	private class ShelfItemHolder extends RecyclerView.ViewHolder {
		private TextView text;
		private ImageView check;
		private ImageView drag;
		
		public ShelfItemHolder(View view) {
			super(view);
			text = view.findViewById(R.id.textView);
			check = view.findViewById(R.id.check);
			drag = view.findViewById(R.id.drag);
		}
	}
	
	private ItemTouchHelper.SimpleCallback simpleCallback = new ItemTouchHelper.SimpleCallback(ItemTouchHelper.UP | ItemTouchHelper.DOWN,
			ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT) {
		@Override
		public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
			// Called as the dragged row passes other rows; each call reorders both the DB and the
			// list.
			adapter.move(viewHolder.getAdapterPosition(), target.getAdapterPosition());
			return true;
		}
		
		@Override
		public int getSwipeDirs(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
			// The current shelf can be swiped only when deletable is set; every other shelf keeps
			// the default left and right swipe.
			if ((deletable) || !adapter.isSelected(viewHolder.getAdapterPosition())) {
				return super.getSwipeDirs(recyclerView, viewHolder);
			}
			return 0;
		}
		
		@Override
		public boolean isItemViewSwipeEnabled() {
			// Needs more than one shelf so a deletion never empties the list, which remove relies
			// on when it picks a new current shelf.
			return editMode && (adapter.getItemCount() > 1);
		}
		
		@Override
		public boolean isLongPressDragEnabled() {
			return editMode;
		}
		
		@Override
		public void onSelectedChanged(RecyclerView.ViewHolder viewHolder, int actionState) {
			super.onSelectedChanged(viewHolder, actionState);
		}
		
		@Override
		public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
			final int position = viewHolder.getAdapterPosition();
			// A shelf holding books is deleted only after confirmation; a shelf without books is
			// removed at once.
			if (adapter.hasBook(position)) {
				new MaterialDialog.Builder(ShelfSelectActivity.this)
						.content(R.string.title_delete_shelf)
						.positiveText(R.string.delete)
						.negativeText(R.string.cancel)
						.negativeColor(getResources().getColor(R.color.app_text_secondary))
						.onPositive(new MaterialDialog.SingleButtonCallback() {
							@Override
							public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
								adapter.remove(position);
							}
						})
						.onNegative(new MaterialDialog.SingleButtonCallback() {
							@Override
							public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
								cancelSwipe();
							}
						})
						.cancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialogInterface) {
								cancelSwipe();
							}
						})
						.show();
				// Remembered so that cancelling the dialog, scrolling or leaving edit mode
				// restores the swiped row.
				swipedIndex = position;
			} else {
				adapter.remove(position);
			}
		}
	};
	
	private RecyclerView.OnScrollListener onScrollListener = new RecyclerView.OnScrollListener() {
		@Override
		public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
			super.onScrollStateChanged(recyclerView, newState);
			// Any change of scroll state restores a pending swiped row.
			cancelSwipe();
		}
		
		@Override
		public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
			super.onScrolled(recyclerView, dx, dy);
		}

	};
}
