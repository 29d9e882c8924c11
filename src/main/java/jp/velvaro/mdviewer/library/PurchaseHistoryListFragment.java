/*
 * Shows the user's purchase history as a list fetched from the MDCMS client. Entries matching
 * books on the secret shelf are hidden unless the hosting activity's intent has secret_mode set.
 * onCreateView builds the layout and keeps the error panel and its text. onViewCreated starts the
 * first fetch, and the retry button repeats it. A successful fetch filters the permits and
 * replaces the list adapter, while a failure shows the error panel with a detail message; tapping
 * a row acts only for completed books.
 */
package jp.velvaro.mdviewer.library;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.ListFragment;

import java.util.ArrayList;
import java.util.List;

import jp.velvaro.cominavi.R;
import jp.velvaro.mdcms.MDCMSClient;
import jp.velvaro.mdcms.result.MDCMSDownloadListResult;
import jp.velvaro.mdcms.result.object.MDCMSPermit;
import jp.velvaro.mdviewer.app.AppBus;
import jp.velvaro.mdviewer.data.DB;
import jp.velvaro.mdviewer.data.model.Book;
import jp.velvaro.mdviewer.main.AppBook;
import jp.velvaro.mdviewer.main.AppException;

import org.jdeferred.DoneCallback;
import org.jdeferred.FailCallback;

public class PurchaseHistoryListFragment extends ListFragment {

    private TextView textView;
    private View errorView;

    private void bind(List<MDCMSPermit> books) {
        FragmentActivity activity = getActivity();
        PurchaseHistoryAdapter adapter = new PurchaseHistoryAdapter(activity, books);
        setListAdapter(adapter);
    }

    /**
     * Hides any earlier error before the request so a retry starts from a cleared panel; errorView
     * and textView must already be set by onCreateView, which is why the first call waits for
     * onViewCreated.
     */
    private void fetch() {
        errorView.setVisibility(View.GONE);
        MDCMSClient.getInstance(getActivity())
                .downloadList()
                .done(new DoneCallback<MDCMSDownloadListResult>() {
                    @Override
                    public void onDone(MDCMSDownloadListResult result) {
                        List<MDCMSPermit> filtered = filter(result.permit_list);
                        bind(filtered);
                    }
                }).fail(new FailCallback<Exception>() {
            @Override
            public void onFail(Exception e) {
                // Wraps the raw exception to get a detail message for the error panel.
                AppException ex = new AppException(getContext(), e);
                errorView.setVisibility(View.VISIBLE);
                textView.setText(ex.getDetail());
            }
        });
    }

    /**
     * Drops permits whose books sit on the secret shelf (unless in secret mode).
     */
    private List<MDCMSPermit> filter(List<MDCMSPermit> in) {
        // Stays empty in secret mode, so every permit passes the loop below.
        List<String> secretBookIds = new ArrayList<>();
        if (!getActivity().getIntent().getBooleanExtra("secret_mode", false)) {
            List<Book> secretBooks = DB.getSecretShelfBooks();
            for (Book book : secretBooks) {
                secretBookIds.add(book.bookId);
            }
        }
        List<MDCMSPermit> out = new ArrayList<>(in.size());
        for (MDCMSPermit permit : in) {
            // Permits are matched to shelf books by the key service_id/permit_id: service "s1" and
            // permit "42" give "s1/42", which is skipped if a secret shelf book has that bookId.
            String possiblePermitKey = permit.service_id + "/" + permit.permit_id;
            if (secretBookIds.contains(possiblePermitKey)) {
                continue;
            }
            out.add(permit);
        }
        return out;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ViewGroup view = (ViewGroup) inflater.inflate(R.layout.library_purchase_history_list, container, false);
        // The ListFragment's own list view is inserted as the first child of the custom layout,
        // which also holds the error panel, its text and the retry button.
        View listView = super.onCreateView(inflater, container, savedInstanceState);
        view.addView(listView, 0);
        errorView = view.findViewById(R.id.error);
        textView = view.findViewById(R.id.text);
        View retryButton = view.findViewById(R.id.retry);
        retryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                fetch();
            }
        });
        return view;
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        // Taps on rows whose book status is not complete post nothing.
        MDCMSPermit permit = (MDCMSPermit) l.getItemAtPosition(position);
        AppBook book = new AppBook(permit);
        if (book.getStatus() == AppBook.Status.COMPLETE) {
            AppBus.post(new BookSelectEvent(getActivity(), book.getUserBookId(), book.getPermitKey()));
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        fetch();
    }
}
