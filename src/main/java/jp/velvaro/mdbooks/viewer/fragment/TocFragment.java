/*
 * Lists table-of-contents entries passed as arguments, one row per entry in the given order.
 * Tapping a row first tells the listener, then sends that entry's PageLocator to the target
 * fragment through onActivityResult with the target request code and result code 0. Of the
 * NavigationListener callbacks, only onSelectedItemTOC does anything here.
 */
package jp.velvaro.mdbooks.viewer.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import androidx.annotation.Nullable;

import com.hannesdorfmann.fragmentargs.annotation.Arg;
import com.hannesdorfmann.fragmentargs.annotation.FragmentWithArgs;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.velvaro.mdbooks.viewer.R;
import jp.velvaro.mdbooks.viewer.model.PageLocator;

@FragmentWithArgs
public class TocFragment extends ThemeListFragment implements NavigationListener {

    @Arg ArrayList<? extends PageLocator> tocEntries;

    private NavigationListener listener = null;

    public void setListener(NavigationListener listener) {
        this.listener = listener;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // Runs after onCreate, so tocEntries has already been injected.
        super.onActivityCreated(savedInstanceState);

        List<Map<String,String>> data = new ArrayList<>();
        for (final PageLocator pageLocator : tocEntries) {
            Map<String,String> map = new HashMap<>();
            map.put("Title", pageLocator.getText());
            Long pageIndex = pageLocator.getPageIndex();
            if (pageIndex != null) {
                // Page indexes are zero-based, so index 0 is labelled "Page 1". This value goes
                // into the row map, but only "Title" is bound to a view below.
                map.put("Page", "Page " + (pageIndex + 1));
            }
            data.add(map);
        }

        ListAdapter adapter = new SimpleAdapter(requireContext(),
                data,
                R.layout.viewer_toc_item,
                new String[]{"Title"},
                new int[]{R.id.toc_title}
        );
        setListAdapter(adapter);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TocFragmentBuilder.injectArguments(this);
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);
        // The row position indexes tocEntries directly, because rows were built one per entry in
        // the same order.
        PageLocator itemData = tocEntries.get(position);
        // The listener is told before the result is sent.
        onSelectedItemTOC();

        Intent intent = new Intent();
        intent.putExtra("pageLocator", itemData);
        // Requires a target fragment; NavigationFragment sets it when it creates this page.
        getTargetFragment().onActivityResult(getTargetRequestCode(), 0, intent);
    }

    @Override
    public void onDisplayBookmarkList() {

    }

    @Override
    public void onDisplayTOC() {

    }

    @Override
    public void onSelectedItemBookmarkList() {

    }

    @Override
    public void onSelectedItemTOC() {
        if (listener != null) {
            listener.onSelectedItemTOC();
        }
    }

}
