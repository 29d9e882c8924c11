/*
 * Holds the library screen's shared state in a headless fragment that is retained across
 * configuration changes: the shelf list, the selected shelf, book or series grouping, list layout,
 * sort order and secret mode. add() creates one instance per activity under TAG and get() finds it
 * again. onCreate loads the shelves and the saved preferences. Setters persist their value and
 * post an event on this fragment's own EventBus only when the value actually changes, so
 * registered views can refresh. While the fragment is not resumed, updateShelves sets flags that
 * onResume turns into repeated events. onResume also detects a profile switch by comparing the
 * stored userId.
 */
package jp.velvaro.mdviewer.library;

import android.database.Cursor;
import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.hannesdorfmann.fragmentargs.FragmentArgs;
import com.hannesdorfmann.fragmentargs.annotation.Arg;
import com.hannesdorfmann.fragmentargs.annotation.FragmentWithArgs;

import icepick.Icepick;
import icepick.State;

import java.util.List;

import jp.velvaro.mdviewer.app.AppBus;
import jp.velvaro.mdviewer.data.DB;
import jp.velvaro.mdviewer.data.event.UserChangeEvent;
import jp.velvaro.mdviewer.data.model.Shelf;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

@FragmentWithArgs
public class LibraryData extends Fragment {
    /**
     * Tag under which add() commits the fragment and get() looks it up, keeping one instance per
     * activity.
     */
    private static String TAG = "LibraryData";

    /**
     * Saved and restored by Icepick; it is null until the first onResume, so that first resume
     * never counts as a user switch.
     */
    @State String userId;

    /**
     * Filled from the fragment arguments in onCreate, and decides which shelves DB.getShelves
     * returns.
     */
    @Arg private boolean secretMode;

    private boolean titleMode;
    private boolean listLayout;
    private DB.SortType sortType;
    private long shelfId;
    /**
     * Reloaded in onCreate and updateShelves; every position lookup indexes into this list, so it
     * must not be empty.
     */
    private List<Shelf> shelves;

    private LibraryPreferences preferences;

    private EventBus bus;

    public boolean actionMode;

    /**
     * Pending flags, set by updateShelves while not resumed; onResume clears them and posts the
     * matching events.
     */
    private boolean shelvesChanged;
    private boolean shelfChanged;

    /**
     * An existing instance is returned as is, so secretMode is ignored then.
     * executePendingTransactions runs the add synchronously, so a following get() finds the
     * fragment at once.
     */
    static LibraryData add(FragmentActivity activity, boolean secretMode) {
        LibraryData data = get(activity);
        if (data == null) {
            data = LibraryDataBuilder.newLibraryData(secretMode);
            FragmentManager fm = activity.getSupportFragmentManager();
            fm.beginTransaction().add(data, TAG).commit();
            fm.executePendingTransactions();
        }
        return data;
    }

    static LibraryData get(FragmentActivity activity) {
        FragmentManager fm = activity.getSupportFragmentManager();
        return (LibraryData) fm.findFragmentByTag(TAG);
    }

    /**
     * bus exists only after onCreate, so register and unregister need the fragment to be created
     * first.
     */
    void register(Object target) {
        bus.register(target);
    }

    void unregister(Object target) { bus.unregister(target); }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Retain across configuration changes
        setRetainInstance(true);
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The bus is created before argument injection: LibraryDataBuilder.injectArguments sets
        // secretMode through setSecretMode, which posts on bus when the value differs from the
        // default false.
        bus = new EventBus();

        FragmentArgs.inject(this);
        Icepick.restoreInstanceState(this, savedInstanceState);

        shelves = DB.getShelves(secretMode);

        preferences = new LibraryPreferences(getActivity());
        // The stored id is normalised next. If it is not in the list, getShelfPosition returns 0,
        // so for example a stale id 42 becomes shelves.get(0).getId().
        shelfId = preferences.getLastShelfId();
        shelfId = shelves.get(getShelfPosition()).getId();
        titleMode = preferences.isTitleMode();
        listLayout = preferences.isListLayout();
        // Sort order is persisted as a SortType ordinal.
        sortType = DB.SortType.values()[preferences.getSortType()];
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        Icepick.saveInstanceState(this, outState);
    }

    @Override
    public void onPause() {
        super.onPause();
        // While paused, UserChangeEvents are not delivered, so onResume compares user ids to catch
        // a switch that happened meanwhile.
        AppBus.unregisterSubscriber(this);
    }

    @Override
    public void onResume() {
        super.onResume();

        String newUserId = DB.getCurrentUserId();
        boolean changed = false;
        // A null previous userId (first resume) or an unchanged id leaves changed false.
        if (userId != null && !userId.equals(newUserId)) {
            changed = true;
        }
        userId = newUserId;
        if (changed) {
            // 違うプロフィールに切り替わった場合、秘密の本棚を表示しているなら強制的に通常の本棚に変更し、
            // そうでなければ最初の本棚を使う。
            if (isSecretMode()) {
                setSecretMode(false);
            } else {
                updateShelves(0);
            }
        } else {
            // Replays changes recorded by updateShelves while not resumed, for views that
            // registered after those posts.
            if (shelvesChanged) {
                shelvesChanged = false;
                bus.post(new ShelvesChangeEvent(shelfId));
            }
            if (shelfChanged) {
                shelfChanged = false;
                bus.post(new ShelfChangeEvent(shelfId));
            }
        }
        AppBus.registerSubscriber(this);
    }

    String getSeriesName(String seriesId) {
        return DB.getSeries(seriesId).name;
    }

    void moveBookPosition(Cursor cursor, long id, int position, int toPosition, boolean isSeries) {
        DB.updateItemPosition(cursor, id, position, toPosition, isSeries);
    }

    void moveShelfBooks(long[] ids, long shelfId, boolean isSeries) {
        if (isSeries) {
            DB.moveSeriesToShelfId(ids, shelfId);
        } else {
            DB.moveBooksToShelfId(ids, shelfId);
        }
    }

    /**
     * A shelfId of 0 selects the first shelf. changed compares against the argument before 0 is
     * resolved; the preferences and the events get the resolved id.
     */
    void updateShelves(long shelfId) {
        boolean changed = (this.shelfId != shelfId);
        if (!isResumed()) {
            shelvesChanged = true;
            shelfChanged = changed;
        }
        shelves = DB.getShelves(secretMode);
        this.shelfId = shelfId == 0 ? shelves.get(0).getId() : shelfId;
        preferences.setLastShelfId(this.shelfId);
        bus.post(new ShelvesChangeEvent(this.shelfId));
        if (changed)
            bus.post(new ShelfChangeEvent(this.shelfId));
    }

    boolean isReversible() { return DB.isSupported(); }

    /**
     * Moving books is allowed only when the sort type is Default.
     */
    boolean isMovable() { return sortType == DB.SortType.Default; }

    /**
     * With a seriesId it returns that series' books on the shelf without sortType. Otherwise title
     * mode gives series rows and book mode gives book rows, both sorted by sortType.
     */
    Cursor queryBooks(long shelfId, String seriesId) {
        if (seriesId != null) {
            return DB.queryShelfBooks(shelfId, seriesId).getCursor();
        }
        if (isTitleMode()) {
            return DB.queryShelfSeriesSorted(shelfId, sortType).getCursor();
        }
        return DB.queryShelfBooksSorted(shelfId, sortType).getCursor();
    }

    public long getShelfId() {
        return shelfId;
    }

    /**
     * Linear search by id; an id not found maps to position 0.
     */
    int getShelfPosition() {
        for (int i = 0; i < shelves.size(); i++) {
            if (shelves.get(i).getId() == shelfId)
                return i;
        }
        return 0;
    }

    /**
     * position must be within shelves.
     */
    void setShelfPosition(int position) {
        setShelfId(shelves.get(position).getId());
    }

    Shelf getShelf() {
        return shelves.get(getShelfPosition());
    }

    public List<Shelf> getShelves() {
        return shelves;
    }

    public boolean isTitleMode() {
        return titleMode;
    }

    public boolean isListLayout() {
        return listLayout;
    }

    public boolean isSecretMode() {
        return secretMode;
    }

    public boolean isActionMode() {
        return actionMode;
    }

    int getSortTypeIndex() { return sortType.ordinal(); }

    /**
     * Each setter returns early on an unchanged value, so no preference write and no event happen
     * then.
     */
    void setTitleMode(boolean titleMode) {
        if (titleMode == this.titleMode)
            return;

        this.titleMode = titleMode;
        preferences.setTitleMode(titleMode);
        bus.post(new TitleModeChangeEvent(titleMode));
    }

    void setListLayout(boolean listLayout) {
        if (listLayout == this.listLayout)
            return;

        this.listLayout = listLayout;
        preferences.setListLayout(listLayout);
        bus.post(new LayoutModeChangeEvent(listLayout));
    }

    /**
     * Unlike the other setters, this one does not persist the value and does not reload shelves.
     */
    void setSecretMode(boolean secretMode) {
        if (secretMode == this.secretMode)
            return;

        this.secretMode = secretMode;
        bus.post(new SecretModeChangeEvent(secretMode));
    }

    /**
     * typeIndex must be a valid SortType ordinal, or values()[typeIndex] throws.
     */
    void setSortTypeIndex(int typeIndex) {
        if (typeIndex == getSortTypeIndex())
            return;

        sortType = DB.SortType.values()[typeIndex];
        preferences.setSortType(typeIndex);
        bus.post(new SortTypeChangeEvent(typeIndex));
    }

    void setShelfId(long shelfId) {
        this.shelfId = shelfId;
        preferences.setLastShelfId(shelfId);
        bus.post(new ShelfChangeEvent(shelfId));
    }

    void setActionMode() {
        // Posts target 0; setActionModeAll posts the same event with target -1.
        bus.post(new ActionModeChangeEvent(shelfId, 0));
    }

    void setActionModeAll() {
        bus.post(new ActionModeChangeEvent(shelfId, -1));
    }

    @Subscribe
    public void onUserChanged(UserChangeEvent event) {
        // Delivered through AppBus only while resumed. Updating userId first stops the next
        // onResume from treating the same switch as new.
        userId = DB.getCurrentUserId();
        if (isSecretMode()) {
            setSecretMode(false);
        } else {
            updateShelves(0);
        }
    }

    /**
     * Posted when the selected shelf changes, carrying its id.
     */
    static class ShelfChangeEvent {
        long shelfId;
        public ShelfChangeEvent(long shelfId) {
            this.shelfId = shelfId;
        }
    }

    /**
     * Posted after the shelf list is reloaded, carrying the resolved selected shelf id.
     */
    static class ShelvesChangeEvent {
        long shelfId;
        public ShelvesChangeEvent(long shelfId) {
            this.shelfId = shelfId;
        }
    }

    static class ActionModeChangeEvent {
        long shelfId;
        long target;

        public ActionModeChangeEvent(long shelfId, long target) {
            this.shelfId = shelfId;
            this.target = target;
        }
    }

    static class SecretModeChangeEvent {
        boolean secretMode;
        public SecretModeChangeEvent(boolean secretMode) {
            this.secretMode = secretMode;
        }
    }

    static class TitleModeChangeEvent {
        boolean titleMode;
        public TitleModeChangeEvent(boolean titleMode) {
            this.titleMode = titleMode;
        }
    }

    static class LayoutModeChangeEvent {
        boolean listLayout;
        public LayoutModeChangeEvent(boolean listLayout) {
            this.listLayout = listLayout;
        }
    }

    static class SortTypeChangeEvent {
        int sortTypeIndex;
        public SortTypeChangeEvent(int sortTypeIndex) {
            this.sortTypeIndex = sortTypeIndex;
        }
    }
}
