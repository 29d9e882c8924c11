/*
 * Lists purchase permits, showing a thumbnail, title, subtitle and download time for each, and
 * lets each row start or stop its book's download. getView binds a permit to a recycled row's
 * ViewHolder. The holder also tracks the row's attach state: while attached, it subscribes to the
 * downloader's event bus and refreshes its buttons and progress bar whenever a task for its book
 * updates. The download and stop buttons act on whichever AppBook the holder currently holds.
 */
package jp.velvaro.mdviewer.library;

import android.content.Context;
import android.content.res.Resources;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.common.base.Objects;
import com.squareup.picasso.Picasso;

import java.util.Date;
import java.util.List;

import jp.velvaro.cominavi.R;
import jp.velvaro.mdcms.result.object.MDCMSPermit;
import jp.velvaro.mdviewer.main.AppBook;
import jp.velvaro.mdviewer.main.AppFile;
import jp.velvaro.mdviewer.main.AppSequence;
import jp.welrovik.contentsdownloader.ContentDownloadTask;
import jp.welrovik.contentsdownloader.ContentsDownloader;

import org.greenrobot.eventbus.Subscribe;

class PurchaseHistoryAdapter extends ArrayAdapter<MDCMSPermit> {
    private LayoutInflater inflater;

    PurchaseHistoryAdapter(Context context, List<MDCMSPermit> objects) {
        super(context, 0, objects);
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    /**
     * download_type is an index into the download_type_label array. An index outside the array, or
     * a null or empty label, falls back to the author name; with three labels, a type of 5 shows
     * the author.
     */
    private String getSubtitle(MDCMSPermit item) {
        Resources res = getContext().getResources();
        String[] labels = res.getStringArray(R.array.download_type_label);
        int index = item.download_type;
        if (index >= labels.length || index < 0) return item.author_name;

        String label = labels[index];
        if (label == null || label.length() <= 0) {
            return item.author_name;
        } else {
            return label;
        }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // A row is inflated and given a holder only once. The holder is registered as an attach
        // listener here, so recycled rows are not registered again.
        if (convertView == null) {
            convertView = this.inflater.inflate(R.layout.library_purchase_history_item, parent, false);
            holder = new ViewHolder(convertView);
            convertView.setTag(holder);
            convertView.addOnAttachStateChangeListener(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        MDCMSPermit item = getItem(position);
        AppBook book = new AppBook(item);

        Picasso.get().load(AppFile.getThumbnailUri(book.getPermitKey())).placeholder(R.drawable.thumbnail_placeholder).into(holder.image);
        holder.title.setText(item.title_name + " - " + item.permit_name);

        String subtitle = getSubtitle(item);
        holder.subtitle.setText(subtitle);

        Context context = getContext();
        Date downloadTime = item.getDownloadTime();

        // Joins the locale-formatted date and time with a space.
        String date = DateFormat.getDateFormat(context).format(downloadTime) + " " + DateFormat.getTimeFormat(context).format(downloadTime);
        holder.date.setText(date);

        // book is replaced on every bind, so the event filter and the button callbacks follow the
        // permit now shown in a recycled row; those callbacks read book when they run.
        holder.book = book;
        holder.update();

        return convertView;
    }

    public static class ViewHolder implements View.OnAttachStateChangeListener {
        ImageView image;
        TextView title;
        TextView subtitle;
        TextView date;
        ProgressBar progress;
        ImageButton download;
        ImageButton stop;
        AppBook book;

        ViewHolder(View view) {
            image = view.findViewById(R.id.image);
            title = view.findViewById(R.id.title);
            subtitle = view.findViewById(R.id.subtitle);
            date = view.findViewById(R.id.date);
            progress = view.findViewById(R.id.progress);
            download = view.findViewById(R.id.download);
            stop = view.findViewById(R.id.stop);
        }

        @Subscribe
        public void onTaskUpdate(ContentDownloadTask task) {
            // Only updates for this row's permit key refresh the row.
            if (!Objects.equal(task.getId(), book.getPermitKey())) return;
            update();
        }

        @Override
        public void onViewAttachedToWindow(View view) {
            // The listeners are set again on each attach, and they read book at click time, so
            // they follow rebinding.
            download.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    new AppSequence(view.getContext()).startDownload(book).catchErrors();
                }
            });
            stop.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    book.getDownloadTask().cancel();
                }
            });

            // The holder gets task updates only between attach and detach. Calling update here
            // picks up any status change that happened while the row was detached.
            ContentsDownloader.getInstance().getEventBus().register(this);
            update();
        }

        @Override
        public void onViewDetachedFromWindow(View view) {
            ContentsDownloader.getInstance().getEventBus().unregister(this);
        }

        /**
         * NONE shows the download button. COMPLETE hides both buttons. DOWNLOAD hides the subtitle
         * and date with INVISIBLE, which keeps their space, and shows the progress bar and the
         * stop button.
         */
        void update() {
            switch (book.getStatus()) {
                case NONE:
                    subtitle.setVisibility(View.VISIBLE);
                    date.setVisibility(View.VISIBLE);
                    progress.setVisibility(View.GONE);
                    download.setVisibility(View.VISIBLE);
                    stop.setVisibility(View.GONE);
                    break;
                case COMPLETE:
                    subtitle.setVisibility(View.VISIBLE);
                    date.setVisibility(View.VISIBLE);
                    progress.setVisibility(View.GONE);
                    download.setVisibility(View.GONE);
                    stop.setVisibility(View.GONE);
                    break;
                case DOWNLOAD:
                    subtitle.setVisibility(View.INVISIBLE);
                    date.setVisibility(View.INVISIBLE);
                    progress.setVisibility(View.VISIBLE);
                    download.setVisibility(View.GONE);
                    stop.setVisibility(View.VISIBLE);
                    // Task progress is a fraction, so 0.42 is set as 42 on the bar.
                    progress.setProgress((int) (book.getDownloadTask().getProgress() * 100f));
                    break;
            }
        }
    }
}
