/*
 * Lists the book's highlights by their text; a tap jumps to one and a long press deletes one after
 * confirmation. onCreate injects the Book argument and loads the highlights from its Storage.
 * onActivityCreated turns them into the list's strings, and onViewCreated attaches the long-press
 * handler. The tap and delete handlers both index the highlights field by list position, so it
 * must stay in step with the adapter rows. A tapped highlight goes to the target fragment through
 * onActivityResult under the pageLocator extra.
 */
package jp.velvaro.mdbooks.viewer.fragment;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;

import com.hannesdorfmann.fragmentargs.annotation.Arg;
import com.hannesdorfmann.fragmentargs.annotation.FragmentWithArgs;

import java.util.ArrayList;
import java.util.List;

import jp.velvaro.mdbooks.viewer.Book;
import jp.velvaro.mdbooks.viewer.R;
import jp.velvaro.mdbooks.viewer.model.Highlight;
import jp.velvaro.mdbooks.viewer.model.PageLocator;
import jp.velvaro.mdbooks.viewer.model.Storage;
import jp.velvaro.mdbooks.viewer.model.StorageProxy;

@FragmentWithArgs
public class HighlightFragment extends ThemeListFragment implements AdapterView.OnItemLongClickListener {

  /**
   * Filled by HighlightFragmentBuilder.injectArguments in onCreate.
   */
  @Arg
  Book book;

  private Storage storage;
  private List<? extends Highlight> highlights;
  private ArrayAdapter<String> adapter;

  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);
    List<String> items = new ArrayList<String>();
    // Relies on highlights loaded in onCreate, which runs earlier; each row shows the locator's
    // text.
    for ( PageLocator highlight : highlights ) {
      items.add(highlight.getText());
    }
    adapter = new ArrayAdapter<String>(requireContext(), R.layout.viewer_highlight_item, items);
    setListAdapter(adapter);
  }

  @Override
  public void onCreate(@Nullable Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    HighlightFragmentBuilder.injectArguments(this);
    storage = book.createStorage();
    highlights = storage.getHighlights();
  }

  @Override
  public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
    // The list position indexes the highlights field directly.
    final Highlight highlight = highlights.get(position);
    AlertDialog.Builder alertDialog = new AlertDialog.Builder(getContext())
      .setMessage(R.string.viewer_delete_confirm)
      .setPositiveButton(R.string.viewer_ok, new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
          // Removes by id in storage and re-reads the list, then drops the row's string from the
          // adapter, which refreshes the list, before telling StorageProxy.
          storage.removeHighlight(highlight.getId());
          highlights = storage.getHighlights();
          adapter.remove(adapter.getItem(position));
          StorageProxy.removeHighlight(highlight.getId());
        }
      })
      .setNegativeButton(R.string.viewer_cancel, null);
    alertDialog.show();
    // Consumes the long press so onListItemClick does not also run.
    return true;
  }

  @Override
  public void onListItemClick(ListView l, View v, int position, long id) {
    super.onListItemClick(l, v, position, id);
    PageLocator item = highlights.get(position);
    Intent intent = new Intent();
    intent.putExtra("pageLocator", item);
    // A target fragment must have been set; the result code is always 0.
    getTargetFragment().onActivityResult(getTargetRequestCode(), 0, intent);
  }

  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
    // Registered here because the ListView exists only after the view is created.
    getListView().setOnItemLongClickListener(this);
  }
}
