/*
 * Builds the library's floating menu: a footer of five items (sort, grouping, shelves, purchase
 * history, store) whose order in updateItems matches the click indices in ClickListener. It reads
 * and changes state through the activity's LibraryData fragment, found in onActivityCreated. While
 * resumed it listens on that fragment's bus and on the MDCMS profile bus, refreshing the footer on
 * sort, grouping, secret mode and login changes. Sort and grouping open single-choice dialogs. The
 * shelf picker is started for a result, which is passed back to LibraryData.updateShelves.
 */
package jp.velvaro.mdviewer.library;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Browser;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.afollestad.materialdialogs.MaterialDialog;

import jp.velvaro.cominavi.R;
import jp.velvaro.mdcms.MDCMSProfile;
import jp.velvaro.mdcms.event.MDCMSProfileLoginEvent;
import jp.velvaro.mdviewer.app.FirebaseAnalyticsManager;
import jp.welrovik.floating.FloatingItem;
import jp.welrovik.floating.FloatingMenuBar;
import jp.welrovik.floating.FloatingMenuFragment;

import org.greenrobot.eventbus.Subscribe;

public class LibraryMenuFragment extends FloatingMenuFragment {
    /**
     * Taken from LibraryData.get, which finds only an instance that LibraryData.add has already
     * created.
     */
    private LibraryData data;

    private FirebaseAnalyticsManager fam;

    /**
     * Indexed by the sort type ordinal, so the order must follow DB.SortType, as the sort dialog's
     * items do.
     */
    private FloatingItem[] sortItems;
    /**
     * Index 0 is book grouping and 1 is series grouping, matching isTitleMode() ? 1 : 0.
     */
    private FloatingItem[] groupItems;
    private FloatingItem shelvesItem;
    private FloatingItem purchaseHistoryItem;
    private FloatingItem storeItem;

    /**
     * Context.getDrawable(int) exists only from Lollipop (API 21), so older versions go through
     * Resources.
     */
    private Drawable getDrawable(int resId) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            return getResources().getDrawable(resId);
        } else {
            return getActivity().getDrawable(resId);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        data = LibraryData.get(getActivity());
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // requestCode and resultCode are ignored. A returned intent supplies current_shelf_id,
        // whose default 0 makes updateShelves pick the first shelf. Without a result intent the
        // current id is kept, but the shelves are still reloaded.
        long shelfId = this.data.getShelfId();
        if (data != null) {
            shelfId = data.getLongExtra("current_shelf_id", 0);
        }
        this.data.updateShelves(shelfId);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The superclass builds the header and footer views used below.
        View result = super.onCreateView(inflater, container, savedInstanceState);

        fam = new FirebaseAnalyticsManager(getActivity());

        getHeader().setImage(R.drawable.library_logo);
        getFooter().setListener(new ClickListener());
        sortItems = new FloatingItem[] {
                FloatingItem.newBuilder()
                        .setImage(getDrawable(R.drawable.ic_menu_sort_default))
                        .setTitle(getString(R.string.sort_default))
                        .build(),
                FloatingItem.newBuilder()
                        .setImage(getDrawable(R.drawable.ic_menu_sort_title))
                        .setTitle(getString(R.string.sort_title))
                        .build(),
                FloatingItem.newBuilder()
                        .setImage(getDrawable(R.drawable.ic_menu_sort_author))
                        .setTitle(getString(R.string.sort_author))
                        .build(),
                FloatingItem.newBuilder()
                        .setImage(getDrawable(R.drawable.ic_menu_sort_add))
                        .setTitle(getString(R.string.sort_add))
                        .build(),
        };
        groupItems = new FloatingItem[] {
                FloatingItem.newBuilder()
                        .setImage(getDrawable(R.drawable.ic_menu_group_book))
                        .setTitle(getString(R.string.group_book))
                        .build(),
                FloatingItem.newBuilder()
                        .setImage(getDrawable(R.drawable.ic_menu_group_series))
                        .setTitle(getString(R.string.group_series))
                        .build(),
        };
        shelvesItem = FloatingItem.newBuilder()
                .setImage(getDrawable(R.drawable.ic_menu_shelves))
                .setTitle(getString(R.string.shelves))
                .build();
        purchaseHistoryItem = FloatingItem.newBuilder()
                .setImage(getDrawable(R.drawable.ic_menu_purchasehistory))
                .setTitle(getString(R.string.library_purchase_history_short))
                .build();
        storeItem = FloatingItem.newBuilder()
                .setImage(getDrawable(R.drawable.ic_menu_store))
                .setTitle(getString(R.string.store))
                .build();

        return result;
    }

    private class ClickListener implements FloatingMenuBar.OnClickListener {
        @Override
        public void onClick(FloatingMenuBar bar, int index) {
            // Indices follow the order of the items passed to setItems in updateItems.
            switch (index) {
                case 0: // 並び替え
                    selectSortType();
                    break;
                case 1: // ライブラリスタイル
                    selectTitleMode();
                    break;
                case 2: // 本棚
                    selectShelf();
                    break;
                case 3: // 購入履歴
                    startPurchaseHistory();
                    break;
                case 4: // ストア
                    startStore();
                    break;
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        data.unregister(this);
        MDCMSProfile profile = MDCMSProfile.getInstance(null);
        profile.getEventBus().unregister(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        data.register(this);
        MDCMSProfile profile = MDCMSProfile.getInstance(null);
        profile.getEventBus().register(this);
        // Events posted while paused were missed, so the footer is rebuilt from current state on
        // every resume.
        updateItems();
    }

    @Subscribe
    public void onSecretModeChanged(LibraryData.SecretModeChangeEvent event) {
        updateItems();
    }

    @Subscribe
    public void onTitleModeChanged(LibraryData.TitleModeChangeEvent event) {
        updateItems();
    }

    @Subscribe
    public void onSortTypeChanged(LibraryData.SortTypeChangeEvent event) {
        updateItems();
    }

    @Subscribe
    public void onLogin(MDCMSProfileLoginEvent event) {
        updateItems();
    }

    private void selectSortType() {
        fam.logEventWithParam(FirebaseAnalyticsManager.FBAEventLogTypes.FBAELT_TapsOnEachMenu, "showSortActions");

        // Same order as sortItems, so the checked index equals the SortType ordinal.
        String[] items = {
                getString(R.string.sort_default),
                getString(R.string.sort_title),
                getString(R.string.sort_author),
                getString(R.string.sort_add)
        };

        MaterialDialog dialog = new MaterialDialog.Builder(getActivity())
                .title(R.string.sort)
                .items(items)
                .itemsCallbackSingleChoice(data.getSortTypeIndex(), new MaterialDialog.ListCallbackSingleChoice() {
                    @Override
                    public boolean onSelection(MaterialDialog dialog, View itemView, int which, CharSequence text) {
                        // Rebuilt only to map which to a label for the analytics event.
                        String[] items = {
                                getString(R.string.sort_default),
                                getString(R.string.sort_title),
                                getString(R.string.sort_author),
                                getString(R.string.sort_add)
                        };
                        fam.logEventWithParam(FirebaseAnalyticsManager.FBAEventLogTypes.FBAELT_ShelfSortBy, items[which]);
                        data.setSortTypeIndex(which);
                        // Returning true accepts the choice.
                        return true;
                    }
                })
                .build();
        dialog.show();
    }

    private void selectTitleMode() {
        String[] items = {
                getString(R.string.group_book),
                getString(R.string.group_series)
        };
        int mode = data.isTitleMode() ? 1 : 0;
        fam.logEventWithParam(FirebaseAnalyticsManager.FBAEventLogTypes.FBAELT_TapsOnEachMenu, "showTitleModeAction");
        MaterialDialog dialog = new MaterialDialog.Builder(getActivity())
                .title(R.string.group)
                .items(items)
                .itemsCallbackSingleChoice(mode, new MaterialDialog.ListCallbackSingleChoice() {
                    @Override
                    public boolean onSelection(MaterialDialog dialog, View itemView, int which, CharSequence text) {
                        String[] items = {
                                getString(R.string.group_book),
                                getString(R.string.group_series)
                        };
                        fam.logEventWithParam(FirebaseAnalyticsManager.FBAEventLogTypes.FBAELT_TitleSummaryBy, items[which]);
                        // Index 1 is series grouping, which is title mode.
                        data.setTitleMode(which == 1);
                        return true; // allow selection
                    }
                })
                .build();
        dialog.show();
    }

    private void selectShelf() {
        Intent intent = ShelfSelectActivity.createIntent(getActivity(), data.getShelfId(), true, data.isSecretMode());
        fam.logEventWithParam(FirebaseAnalyticsManager.FBAEventLogTypes.FBAELT_TapsOnEachMenu, "SelectShelf");
        // Request code 0; onActivityResult handles any request code the same way.
        startActivityForResult(intent, 0);
    }

    private void startPurchaseHistory() {
        fam.logEventWithParam(FirebaseAnalyticsManager.FBAEventLogTypes.FBAELT_TapsOnEachMenu, "PurchaseHistory");

        Intent intent = new Intent(getActivity(), PurchaseHistoryActivity.class);
        // Copies the extras of the intent that started the hosting activity.
        intent.putExtras(getActivity().getIntent());
        startActivity(intent);
    }

    private void startStore() {
        fam.logEventWithParam(FirebaseAnalyticsManager.FBAEventLogTypes.FBAELT_TapsOnEachMenu, "StartStore");

        Uri uri = Uri.parse("https://store.example/");
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        // Browser.EXTRA_APPLICATION_ID lets the browser reuse the window it opened for this id
        // instead of opening a new one each time.
        intent.putExtra(Browser.EXTRA_APPLICATION_ID, getContext().getPackageName() + ".sequence");
        startActivity(intent);
    }

    private void updateItems() {
        // The order sets the click indices: sort 0, grouping 1, shelves 2, purchase history 3,
        // store 4.
        getFooter().setItems(sortItems[data.getSortTypeIndex()], groupItems[data.isTitleMode() ? 1 : 0],
                shelvesItem, purchaseHistoryItem, storeItem);

        MDCMSProfile profile = MDCMSProfile.getInstance(null);
        boolean loggedIn = profile.isLoggedIn();
        // Enables the footer view tagged 3 only when the profile is logged in; onLogin runs this
        // again after a login.
        getFooter().findViewByTag(3).setEnabled(loggedIn);
    }
}
