/*
 * Shows the book's bookmarks as a grid of thumbnails, jumps to one on tap and deletes one on long
 * press after a confirmation dialog. onCreate injects the Book argument and creates its Storage.
 * onAttach finds the PageViewer that draws the thumbnails. onCreateView builds the adapter, which
 * loads the bookmark list, and wires both handlers. A chosen bookmark goes to the target fragment
 * through onActivityResult under the pageLocator extra, after the optional NavigationListener is
 * told.
 */
package jp.velvaro.mdbooks.viewer.fragment;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.view.ContextThemeWrapper;
import androidx.fragment.app.Fragment;

import com.hannesdorfmann.fragmentargs.annotation.Arg;
import com.hannesdorfmann.fragmentargs.annotation.FragmentWithArgs;

import java.util.List;

import jp.velvaro.mdbooks.viewer.Book;
import jp.velvaro.mdbooks.viewer.PageViewer;
import jp.velvaro.mdbooks.viewer.R;
import jp.velvaro.mdbooks.viewer.model.Bookmark;
import jp.velvaro.mdbooks.viewer.model.Storage;
import jp.velvaro.mdbooks.viewer.model.StorageProxy;

@FragmentWithArgs
public class BookmarkFragment extends Fragment implements NavigationListener {

  private class BookmarkRemover implements AdapterView.OnItemLongClickListener {
    private void deleteBookmark(Bookmark item) {
      storage.removeBookmark(item);
      // Re-reads the list because the adapter reads this field; notifyDataSetChanged alone would
      // still show the removed entry.
      bookmarks = storage.getBookmarks();
      adapter.notifyDataSetChanged();
      // StorageProxy is told only after the local storage and the grid are updated.
      StorageProxy.removeBookmark(item);
    }

    // Methods
    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
      final Bookmark item = (Bookmark)parent.getItemAtPosition(position);
      // The dialog is themed with ViewerTheme through a ContextThemeWrapper; the cancel button has
      // no listener, so it only dismisses.
      AlertDialog.Builder alertDialog =
          new AlertDialog.Builder(
            new ContextThemeWrapper(
              getContext(),
              R.style.ViewerTheme
            )
          ).setMessage(R.string.viewer_delete_confirm).setPositiveButton(
            R.string.viewer_ok,
            new DialogInterface.OnClickListener() {
              public void onClick(DialogInterface dialog, int which) {
                // Deletion happens only when OK is pressed.
                deleteBookmark(item);
              }
            }
          ).setNegativeButton(R.string.viewer_cancel, null);
      alertDialog.show();
      // Returning true consumes the long press, so the ordinary item click does not also fire.
      return true;
    }
  }

  private class BookmarkSelector implements AdapterView.OnItemClickListener {
    // Methods
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
      Bookmark item = (Bookmark)parent.getItemAtPosition(position);
      // The listener is notified before the result is delivered.
      onSelectedItemBookmarkList();
      Intent intent = new Intent();
      intent.putExtra("pageLocator", item);
      // A target fragment must have been set on this fragment; otherwise getTargetFragment returns
      // null here. The result code is always 0.
      getTargetFragment().onActivityResult(getTargetRequestCode(), 0, intent);
    }
  }

  private class BookmarkAdapter extends BaseAdapter {
    // Constructors
    BookmarkAdapter() {
      // Needs storage, which onCreate sets before onCreateView builds this adapter.
      bookmarks = storage.getBookmarks();
    }

    // Methods
    @Override
    public int getCount() {
      return bookmarks.size();
    }

    @Override
    public Object getItem(int position) {
      return bookmarks.get(position);
    }

    @Override
    public long getItemId(int position) {
      // The position doubles as the item id.
      return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
      View view = convertView;
      if ( view == null ) {
        view = LayoutInflater.from(requireContext()).inflate(R.layout.viewer_bookmark_item, parent, false);
      }
      int currentViewId = view.getId();
      Object currentViewTag = view.getTag();
      Bookmark pageLocator = (Bookmark)getItem(position);
      // The view's id and tag record its last binding, so a recycled view is rebuilt only for a
      // new position or another bookmark object (the tag is compared by reference). For example, a
      // view last bound to position 3 and reused for position 3 with the same bookmark skips
      // loading the thumbnail.
      if ( currentViewId != position || currentViewTag != pageLocator ) {
        ImageView imageView = view.findViewById(R.id.bookmark_image);
        // When no thumbnail can be loaded, the 1-based position is shown instead, so the first
        // bookmark reads 1.
        if ( !pageViewer.loadThumbnail(imageView, pageLocator) ) {
          TextView pageNumberView = view.findViewById(R.id.bookmark_page_number);
          pageNumberView.setText(String.valueOf(position + 1));
        }
        // Overwrites the inflated view's id so it can serve as the binding marker checked above.
        view.setId(position);
        view.setTag(pageLocator);
      }
      return view;
    }
  }

  /**
   * Filled by BookmarkFragmentBuilder.injectArguments in onCreate.
   */
  @Arg
  Book book;

  private Storage storage;
  /**
   * Shared by the adapter and the remover; it is reassigned after each deletion.
   */
  private List<? extends Bookmark> bookmarks;
  private BookmarkAdapter adapter;
  private PageViewer pageViewer;
  private NavigationListener listener = null;

  // Methods
  @Override
  public void onSelectedItemBookmarkList() {
    // Read once so the null check and the call use the same reference.
    NavigationListener listener = this.listener;
    if ( listener != null ) {
      listener.onSelectedItemBookmarkList();
    }
  }

  /**
   * Only selection events are forwarded; the other navigation events are ignored here.
   */
  @Override
  public void onDisplayBookmarkList() {
    // Do not implements
  }

  @Override
  public void onDisplayTOC() {
    // Do not implements
  }

  @Override
  public void onSelectedItemTOC() {
    // Do not implements
  }

  public void setListener(NavigationListener listener) {
    this.listener = listener;
  }

  @Override
  public void onAttach(Context context) {
    super.onAttach(context);
    // Requires a parent fragment and, in the fragment manager holding that parent, a fragment at
    // page_container that implements PageViewer; otherwise the cast throws ClassCastException.
    pageViewer = (PageViewer)(getParentFragment()
        .getFragmentManager().findFragmentById(R.id.page_container));
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Throws IllegalStateException when the arguments or the book entry are missing.
    BookmarkFragmentBuilder.injectArguments(this);
    storage = book.createStorage();
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    inflater = inflater.cloneInContext(new ContextThemeWrapper(requireContext(), R.style.ViewerTheme));

    // Created here, so bookmarks are first read when the view is built.
    adapter = new BookmarkAdapter();
    GridView gridView = (GridView)inflater.inflate(R.layout.viewer_bookmarks, container, false);
    gridView.setAdapter(adapter);
    gridView.setOnItemClickListener(new BookmarkSelector());
    gridView.setOnItemLongClickListener(new BookmarkRemover());
    return gridView;
  }
}
