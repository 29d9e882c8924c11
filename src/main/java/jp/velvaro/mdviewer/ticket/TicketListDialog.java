/*
 * Lets a logged-in user choose a time ticket. selectTicket loads tickets through TicketCenter
 * behind a progress dialog, then shows either an empty notice or a list. Tapping a list item calls
 * readTicket, which makes that ticket TicketCenter's current one. The returned promise resolves
 * with the read TicketInfo. It rejects with null when the user is logged out, cancels, sees the
 * empty notice, or has been shown an error.
 */
package jp.velvaro.mdviewer.ticket;

import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.afollestad.materialdialogs.MaterialDialog;

import java.util.Collections;
import java.util.List;

import jp.velvaro.cominavi.R;
import jp.velvaro.mdcms.MDCMSProfile;
import jp.velvaro.mdcms.result.object.MDCMSTicket;
import jp.velvaro.mdviewer.main.AppDialog;

import org.jdeferred.AlwaysCallback;
import org.jdeferred.DoneCallback;
import org.jdeferred.DonePipe;
import org.jdeferred.FailCallback;
import org.jdeferred.Promise;
import org.jdeferred.impl.DeferredObject;

public class TicketListDialog {
    private Context context;
    private String serviceCode;

    public TicketListDialog(Context context, String serviceCode) {
        this.context = context;
        this.serviceCode = serviceCode;
    }

    /**
     * The dialog hands its outcome to a deferred. A tapped row resolves it through readTicket, and
     * readTicket's errors are first shown by waitWithProgress and then turned into rejection.
     */
    private Promise<TicketInfo, Void, Void> showTicketList(final List<MDCMSTicket> tickets) {
        final DeferredObject<TicketInfo, Void, Void> deferred = new DeferredObject<TicketInfo, Void, Void>();
        final TicketListAdapter adapter = new TicketListAdapter();
        adapter.setTickets(tickets);
        AlertDialog.Builder dialog = new AlertDialog.Builder(context);
        dialog.setTitle(R.string.ticket_read);
        dialog.setCancelable(true);
        dialog.setAdapter(adapter, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface d, int index) {
                MDCMSTicket ticket = adapter.getItem(index);
                waitWithProgress(TicketCenter.getInstance().readTicket(ticket.ticketid, ticket.serviceid))
                        .then(new DoneCallback<TicketInfo>() {
                            @Override
                            public void onDone(TicketInfo ticketInfo) {
                                deferred.resolve(ticketInfo);
                            }
                        }, new FailCallback<Void>() {
                            @Override
                            public void onFail(Void aVoid) {
                                deferred.reject(null);
                            }
                        });
            }
        });
        // Only cancelling (back or an outside touch) rejects here. Choosing an item dismisses the
        // dialog without a cancel, so the outcome is left to readTicket.
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                deferred.reject(null);
            }
        });
        dialog.show();
        return deferred;
    }

    /**
     * Never resolves. The dismiss listener fires for the close button, back and outside touches
     * alike, so this path always ends in rejection.
     */
    private Promise<TicketInfo, Void, Void> showEmptyDialog() {
        final DeferredObject<TicketInfo, Void, Void> deferred = new DeferredObject<TicketInfo, Void, Void>();
        AlertDialog.Builder dialog = new AlertDialog.Builder(context);
        dialog.setTitle(R.string.ticket_read);
        dialog.setCancelable(true);
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                deferred.reject(null);
            }
        });
        dialog.setMessage(R.string.ticket_empty);
        dialog.setNegativeButton(R.string.close, null);
        dialog.show();
        return deferred;
    }

    /**
     * Shows a non-cancelable spinner until the promise settles and converts Exception failures
     * into Void rejections. On failure the error is shown in an AppDialog, and the rejection
     * happens only after that dialog closes, so callers finish after the user has seen the error.
     */
    private <D> Promise<D, Void, Void> waitWithProgress(Promise<D, Exception, Void> promise) {
        final DeferredObject<D, Void, Void> deferred = new DeferredObject<D, Void, Void>();
        final MaterialDialog progress = new MaterialDialog.Builder(context)
                .content(R.string.in_progress)
                .progress(true, 0)
                .cancelable(false)
                .show();
        // Registered before the done and fail handlers, so the spinner is gone before a result or
        // error dialog appears.
        promise.always(new AlwaysCallback<D, Exception>() {
            @Override
            public void onAlways(Promise.State state, D d, Exception e) {
                progress.dismiss();
            }
        });
        promise.done(new DoneCallback<D>() {
            @Override
            public void onDone(D d) {
                deferred.resolve(d);
            }
        });
        promise.fail(new FailCallback<Exception>() {
            @Override
            public void onFail(Exception ex) {
                new AppDialog(context, ex)
                        .setNegativeButtonText(android.R.string.ok).show()
                        .always(new AlwaysCallback<Void, Exception>() {
                            @Override
                            public void onAlways(Promise.State state, Void aVoid, Exception e) {
                                deferred.reject(null);
                            }
                        });
            }
        });
        return deferred;
    }

    public Promise<TicketInfo, Void, Void> selectTicket() {
        // A logged-out user gets an immediate rejection, with no UI and no server calls.
        if (!MDCMSProfile.getInstance(context).isLoggedIn()) {
            return new DeferredObject<TicketInfo, Void, Void>().reject(null);
        }
        return waitWithProgress(TicketCenter.getInstance().loadTickets(serviceCode))
                .then(new DonePipe<List<MDCMSTicket>, TicketInfo, Void, Void>() {
                    @Override
                    public Promise<TicketInfo, Void, Void> pipeDone(List<MDCMSTicket> tickets) {
                        // An empty result leads to the notice dialog, whose promise only ever
                        // rejects.
                        if (tickets.size() == 0) {
                            return showEmptyDialog();
                        } else {
                            return showTicketList(tickets);
                        }
                    }
                });
    }

    /**
     * Feeds the list dialog. Each row shows an icon for the ticket type, the remaining time and
     * the usage limit.
     */
    private class TicketListAdapter extends BaseAdapter {
        private List<MDCMSTicket> tickets = Collections.emptyList();
        private LayoutInflater inflater = LayoutInflater.from(context);

        public TicketListAdapter() {
        }

        @Override
        public MDCMSTicket getItem(int i) {
            return tickets.get(i);
        }

        public void setTickets(List<MDCMSTicket> tickets) {
            this.tickets = tickets;
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return tickets.size();
        }

        @Override
        public long getItemId(int i) {
            return tickets.get(i).hashCode();
        }

        @Override
        public View getView(int i, View view, ViewGroup parent) {
            // Recycled row views are reused, and inflation happens only when none is supplied.
            if (view == null) {
                view = inflater.inflate(R.layout.ticket_list_item, parent, false);
            }
            final View itemView = view;
            final MDCMSTicket ticket = getItem(i);
            ImageView icon = view.findViewById(R.id.icon);
            icon.setImageResource(ticket.type == MDCMSTicket.Type.Basic ? R.drawable.ticket_basic : R.drawable.ticket_other);
            // A long press on the icon shows the ticket id in the time field. The next getView for
            // that row resets the text.
            icon.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    TextView textView = itemView.findViewById(R.id.ticket_last_time);
                    textView.setText(ticket.ticketid);
                    return true;
                }
            });
            TextView textView = view.findViewById(R.id.ticket_last_time);
            // Splits the time into minutes and seconds. For example, 125 becomes 2 and 5.
            int lastMinute = ticket.time / 60;
            int lastSecond = ticket.time % 60;
            textView.setText(context.getString(R.string.ticket_item_last_time, lastMinute, lastSecond));
            textView = view.findViewById(R.id.ticket_limit_use);
            textView.setText(context.getString(R.string.ticket_item_limit_use, ticket.getPrettyLimitUse()));
            return view;
        }
    }
}
