/*
 * Shows the book viewer as a dialog by hosting a ViewerFragment as a child fragment. newInstance
 * stores the Book and ViewerConfig as serializable arguments. onCreate reads them back, dismisses
 * when either is missing, and otherwise creates the child, relays its events to this dialog's
 * listener and commits it into the layout's viewer_container. Each Viewer method delegates to the
 * child and falls back to false, 0 or no action while no child exists: before onCreate, after a
 * dismiss for missing arguments, or after onDestroy.
 */
package jp.velvaro.mdbooks.viewer.fragment;

import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentTransaction;

import jp.velvaro.mdbooks.viewer.Book;
import jp.velvaro.mdbooks.viewer.R;

/**
 * ビューアーをダイアログ形式で表示するDialogFragment
 */
@Keep
public class ViewerDialogFragment extends DialogFragment implements Viewer {

    /**
     * The book and config go into fragment arguments instead of fields, so the framework keeps
     * them in saved state and hands them back to onCreate when the fragment is recreated.
     */
    @Keep
    public static ViewerDialogFragment newInstance(@NonNull Book book, @NonNull ViewerConfig config) {
        Bundle args = new Bundle();
        args.putSerializable(ARG_BOOK, book);
        args.putSerializable(ARG_CONFIG, config);
        ViewerDialogFragment fragment = new ViewerDialogFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * 引数
     */
    public static final String ARG_BOOK = "book";
    /**
     * This key and ARG_BOOK are read back in onCreate with the matching casts, so the stored
     * values must be a Book and a ViewerConfig.
     */
    public static final String ARG_CONFIG = "config";

    /**
     * Null until onCreate builds the child and again after onDestroy, which is why every
     * delegating method checks it first.
     */
    private ViewerFragment viewerFragment;
    /**
     * The relay listener built in onCreate reads this field on each event, not once. A listener
     * set or replaced after onCreate therefore still receives later events.
     */
    private ViewerListener listener;

    @Nullable
    public ViewerFragment getViewerFragment() {
        return viewerFragment;
    }

    @Override
    public boolean isUiVisible() {
        return viewerFragment != null && viewerFragment.isUiVisible();
    }

    @Override
    public void setUiVisible(boolean visible) {
        if (viewerFragment != null) {
            viewerFragment.setUiVisible(visible);
        }
    }

    @Override
    public long getPageIndex() {
        // Returns 0 while no child exists; getPageCount and getTotalPageCount below do the same.
        return viewerFragment != null ? viewerFragment.getPageIndex() : 0;
    }

    @Override
    public void setPageIndex(long pageIndex) {
        if (viewerFragment != null) {
            viewerFragment.setPageIndex(pageIndex);
        }
    }

    @Override
    public long getPageCount() {
        return viewerFragment != null ? viewerFragment.getPageCount() : 0;
    }

    @Override
    public long getTotalPageCount() {
        return viewerFragment != null ? viewerFragment.getTotalPageCount() : 0;
    }

    @Override
    public boolean isReady() {
        return viewerFragment != null && viewerFragment.isReady();
    }

    @Override
    public void setListener(ViewerListener listener) {
        this.listener = listener;
    }

    @Override
    public ViewerListener getListener() {
        return listener;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run in onCreate, before onCreateDialog builds the dialog, so the frameless style
        // and the ViewerDialog theme apply to it.
        setStyle(DialogFragment.STYLE_NO_FRAME, R.style.ViewerDialog);

        // 引数の受け取り
        Bundle args = getArguments();
        // A fragment created without arguments yields null for both values and falls into the
        // dismiss branch below.
        Book book = args != null ? (Book) args.getSerializable(ARG_BOOK) : null;
        ViewerConfig config = args != null ? (ViewerConfig) args.getSerializable(ARG_CONFIG) : null;
        // On this path viewerFragment stays null, so the Viewer methods keep returning their
        // defaults and nothing is committed into the container.
        if (book == null || config == null) {
            // BookまたはConfigがnullの場合は表示しない
            dismiss();
            return;
        }

        // ViewerFragmentの生成
        viewerFragment = ViewerFragment.newInstance(book, config);
        // Each callback forwards unchanged to the current listener and drops the event silently
        // when no listener is set; nonVisibleRects and spreadMode are passed through as received.
        viewerFragment.setListener(new ViewerListener() {

            @Override
            public void onReady() {
                if (listener != null) {
                    listener.onReady();
                }
            }

            @Override
            public void onError(Exception error) {
                if (listener != null) {
                    listener.onError(error);
                }
            }

            @Override
            public void onClose() {
                if (listener != null) {
                    listener.onClose();
                }
            }

            @Override
            public void onDisplayTOC() {
                if (listener != null) {
                    listener.onDisplayTOC();
                }
            }

            @Override
            public void onDisplayBookmarkList() {
                if (listener != null) {
                    listener.onDisplayBookmarkList();
                }
            }

            @Override
            public void onSelectedItemTOC() {
                if (listener != null) {
                    listener.onSelectedItemTOC();
                }
            }

            @Override
            public void onSelectedItemBookmarkList() {
                if (listener != null) {
                    listener.onSelectedItemBookmarkList();
                }
            }

            @Override
            public void onShowPageNavigation() {
                if (listener != null) {
                    listener.onShowPageNavigation();
                }
            }

            @Override
            public void onPageViewportChange(int[] nonVisibleRects) {
                if (listener != null) {
                    listener.onPageViewportChange(nonVisibleRects);
                }
            }

            @Override
            public void onReachEnd() {
                if (listener != null) {
                    listener.onReachEnd();
                }
            }

            @Override
            public void onChangeSpreadMode(boolean spreadMode) {
                if (listener != null) {
                    listener.onChangeSpreadMode(spreadMode);
                }
            }

            @Override
            public void onTraitSeekBar() {
                if (listener != null) {
                    listener.onTraitSeekBar();
                }
            }
        });
        // Set before the transaction is committed, so the child can look up the dialog window's
        // decor view once it is attached.
        viewerFragment.setDecorViewResolver(new DialogDecorViewResolver());
        FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
        // Targets viewer_container, which must exist in fragment_viewer_dialog, the layout
        // inflated in onCreateView. commit() only schedules the transaction, so the child is
        // attached after this method returns.
        transaction.replace(R.id.viewer_container, viewerFragment);
        transaction.commit();
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // Assumes the dialog created by the superclass already has a window. It switches the
        // window animation to the platform's standard dialog animation.
        dialog.getWindow().getAttributes().windowAnimations = android.R.style.Animation_Dialog;
        return dialog;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Supplies the layout holding the viewer_container that the child transaction in onCreate
        // replaces into.
        return inflater.inflate(R.layout.fragment_viewer_dialog, container);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Dropping both references makes the delegating methods fall back to their defaults. It
        // also stops this fragment from keeping the caller's listener alive after destruction.
        viewerFragment = null;
        listener = null;
    }

    /**
     * Gives the child ViewerFragment access to the dialog window's decor view instead of an
     * activity's.
     */
    private class DialogDecorViewResolver implements DecorViewResolver {

        @Nullable
        @Override
        public View getDecorView() {
            // Returns null whenever the dialog or its window does not exist, rather than throwing,
            // so callers of getDecorView must handle null.
            Dialog dialog = getDialog();
            Window window = dialog != null ? dialog.getWindow() : null;
            return window != null ? window.getDecorView() : null;
        }
    }
}
