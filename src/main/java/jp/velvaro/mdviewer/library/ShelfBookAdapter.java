/*
 * Adapts a database cursor of shelf books to a RecyclerView, showing each row as a grid tile or a
 * list row with a thumbnail and a progress view, plus a title and author in list form. setCursor
 * must be called before the adapter is used, since counts, ids and binding all read the cursor and
 * the column indexes it caches. The view type is the layout resource itself, so onCreateViewHolder
 * inflates it directly and picks the matching holder. Clicks and long clicks are forwarded to the
 * Listener by position, and each row's activated state mirrors the checked state kept by
 * CheckableAdapter.
 */
package jp.velvaro.mdviewer.library;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.squareup.picasso.Picasso;

import jp.velvaro.cominavi.R;
import jp.velvaro.mdviewer.main.AppFile;

class ShelfBookAdapter extends CheckableAdapter {

    private boolean listLayout;
    private Cursor cursor;
    private int idColumn;
    private int bookIdColumn;
    private int bookNameColumn;
    private int seriesNameColumn;
    private int authorColumn;
    private Listener listener;
    /**
     * While true, setCursor swaps the data without notifying, so any refresh after a move is left
     * to the caller.
     */
    private boolean moving;
    private boolean titleMode;
    private boolean seriesMode;

    ShelfBookAdapter(Listener listener) {
        this.listener = listener;
        // Stable ids come from the cursor's _id column through getItemId.
        setHasStableIds(true);
    }

    public Cursor getCursor() {
        return cursor;
    }

    @Override
    public int getItemCount() {
        return cursor.getCount();
    }

    @Override
    public long getItemId(int position) {
        // getItemId and onBindViewHolder share one cursor, so each repositions it before reading.
        cursor.moveToPosition(position);
        return cursor.getLong(idColumn);
    }

    @Override
    public int getItemViewType(int position) {
        return listLayout ? R.layout.library_list_item : R.layout.library_grid_item;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        cursor.moveToPosition(position);
        String bookId = cursor.getString(bookIdColumn);
        holder.itemView.setActivated(isItemChecked(position));
        // In list form the title depends on the mode: titleMode shows the series name, seriesMode
        // the book name, and otherwise both are joined by a space, so series "Alpha" and book "Vol
        // 2" give "Alpha Vol 2".
        if (holder instanceof GridViewHolder) {
            ((GridViewHolder) holder).bind(bookId);
        } else if (holder instanceof ListViewHolder) {
            ((ListViewHolder) holder).bind(
                    bookId,
                    titleMode
                            ? cursor.getString(seriesNameColumn)
                            : seriesMode
                            ? cursor.getString(bookNameColumn)
                            : cursor.getString(seriesNameColumn) + " " + cursor.getString(bookNameColumn),
                    cursor.getString(authorColumn)
            );
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        Context context = parent.getContext();
        View view = LayoutInflater.from(context).inflate(viewType, parent, false);
        if (viewType == R.layout.library_grid_item) {
            return new GridViewHolder(view);
        } else if (viewType == R.layout.library_list_item) {
            return new ListViewHolder(view);
        }
        // getItemViewType only returns the two layouts handled above.
        return null;
    }

    void setCursor(Cursor cursor, boolean titleMode, boolean seriesMode) {
        // The previous cursor is closed when replaced, so callers must not read from it after
        // handing over a new one.
        if (this.cursor != null) {
            this.cursor.close();
        }
        this.cursor = cursor;
        this.titleMode = titleMode;
        this.seriesMode = seriesMode;
        idColumn = cursor.getColumnIndex("_id");
        bookIdColumn = cursor.getColumnIndex("book_id");
        bookNameColumn = cursor.getColumnIndex("book_name");
        seriesNameColumn = cursor.getColumnIndex("series_name");
        authorColumn = cursor.getColumnIndex("author_name");
        if (!moving) {
            notifyDataSetChanged();
        }
    }

    /**
     * Notifying makes every row ask for its view type again, so rows are rebuilt with the other
     * layout.
     */
    void setListLayout(boolean listLayout) {
        this.listLayout = listLayout;
        notifyDataSetChanged();
    }

    public void setMoving(boolean moving) {
        this.moving = moving;
    }

    private class ListViewHolder extends ViewHolder {

        TextView textView;
        TextView detailTextView;

        public ListViewHolder(View view) {
            super(view);
        }

        void bind(String bookId, String title, String detail) {
            super.bind(bookId);
            textView.setText(title);
            detailTextView.setText(detail);
        }

        @Override
        void find() {
            super.find();
            textView = itemView.findViewById(R.id.text);
            detailTextView = itemView.findViewById(R.id.detail);
        }
    }

    private class GridViewHolder extends ViewHolder {
        public GridViewHolder(View view) {
            super(view);
        }
    }

    private class ViewHolder extends RecyclerView.ViewHolder {
        ImageView imageView;
        ProgressView progressView;

        public ViewHolder(View view) {
            super(view);
            // ListViewHolder overrides find, so its text views are looked up here during
            // construction as well; those fields have no initializers, so the values set here are
            // kept.
            find();
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The listener receives the row's current adapter position as its index.
                    listener.onClick(getAdapterPosition());
                }
            });
            view.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    return listener.onLongClick(getAdapterPosition());
                }
            });
        }

        void bind(String bookId) {
            // Loads the thumbnail asynchronously, showing a placeholder until it arrives, then
            // points the progress view at the same book.
            Picasso.get().load(AppFile.getThumbnailUri(bookId)).placeholder(R.drawable.thumbnail_placeholder).into(imageView);
            progressView.setBookId(bookId);
        }

        void find() {
            imageView = itemView.findViewById(R.id.image);
            progressView = itemView.findViewById(R.id.progress);
        }
    }

    interface Listener {
        void onClick(int index);

        boolean onLongClick(int index);
    }
}
