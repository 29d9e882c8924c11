/*
 * Presents a search box above a list of past queries that is kept across sessions. onCreateView
 * loads the history as a JSON string list from shared preferences, and onDestroyView trims it and
 * writes it back. Submitting a query or tapping a history row sends the text, wrapped in a
 * BasePageLocator, to the target fragment's onActivityResult with this fragment's target request
 * code and result code 0.
 */
package jp.velvaro.mdbooks.viewer.fragment;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.annotation.Nullable;
import androidx.appcompat.view.ContextThemeWrapper;
import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;

import jp.velvaro.mdbooks.viewer.R;
import jp.velvaro.mdbooks.viewer.model.BasePageLocator;

public class SearchFragment extends Fragment {

    private ArrayList<String> searchHistory;
    private ArrayAdapter<String> historyAdapter;

    /**
     * Requires a target fragment to have been set; NavigationFragment sets it when it creates this
     * page.
     */
    private void deliverQuery(String query) {
        BasePageLocator pageLocator = BasePageLocator.builder()
                .text(query)
                .build();

        Intent intent = new Intent();
        intent.putExtra("pageLocator", pageLocator);
        getTargetFragment().onActivityResult(getTargetRequestCode(), 0, intent);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ContextThemeWrapper ctx = new ContextThemeWrapper(requireContext(), R.style.ViewerTheme);
        inflater = inflater.cloneInContext(ctx);
        SharedPreferences sp = ctx.getSharedPreferences("MDBViewer", Context.MODE_PRIVATE);

        Gson gson = new Gson();
        Type historyType = new TypeToken<ArrayList<String>>() {}.getType();
        // On first use the default "[]" parses to an empty list.
        String history = sp.getString("SearchQuery", "[]");
        // The TypeToken gives Gson the generic type, so the JSON array comes back as an
        // ArrayList<String>.
        searchHistory = gson.fromJson(history, historyType);

        View view = inflater.inflate(R.layout.viewer_search, container, false);
        final SearchView editSearch = view.findViewById(R.id.search_view);
        editSearch.setOnQueryTextListener(new QueryTextListener());

        ListView historyList = view.findViewById(R.id.search_history);
        // Built over searchHistory itself, so the list that onDestroyView saves holds whatever was
        // inserted through this adapter.
        historyAdapter = new ArrayAdapter<>(ctx, android.R.layout.simple_list_item_1, searchHistory);
        historyList.setAdapter(historyAdapter);
        historyList.setOnItemClickListener(new ItemClickListener());

        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // The newest query is at index 0. Once the list exceeds 20, the entries from index 20 on
        // are removed; for example, 23 entries become 20.
        final int HISTORY_LIMIT = 20;
        while (searchHistory.size() > HISTORY_LIMIT) {
            searchHistory.remove(HISTORY_LIMIT);
        }

        // Uses the same preferences file and key as onCreateView, so the next view creation reads
        // this list.
        SharedPreferences sp = requireContext().getSharedPreferences("MDBViewer", Context.MODE_PRIVATE);
        Gson gson = new Gson();
        String toJson = gson.toJson(searchHistory);
        // apply writes the change in the background without blocking the main thread.
        sp.edit().putString("SearchQuery", toJson).apply();
    }

    private class ItemClickListener implements AdapterView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
            // Reads the row from the adapter, so the text is whatever sits at that position now,
            // newest first.
            String query = (String) adapterView.getAdapter().getItem(position);
            deliverQuery(query);
        }
    }

    private class QueryTextListener implements SearchView.OnQueryTextListener {
        @Override
        public boolean onQueryTextSubmit(String query) {
            // Newest first; a repeated query is added again as a new entry. The adapter adds it
            // to searchHistory and tells the list shown.
            historyAdapter.insert(query, 0);
            deliverQuery(query);
            // Returning false leaves SearchView to carry out its default submit handling after the
            // query has been delivered.
            return false;
        }

        @Override
        public boolean onQueryTextChange(String newText) {
            // Typing alone does nothing; only a submit or a history tap delivers a query.
            return false;
        }
    }
}
