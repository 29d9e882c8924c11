/*
 * Keeps the ids of time tickets used on this device and the ticket currently being read, stores
 * both encrypted in a private SharedPreferences file, and keeps them in step with the MDCMS server
 * through jdeferred promises. init must run before getInstance returns anything other than null.
 * The constructor restores the stored state and registers on the TimeConsumer bus, so timeConsumed
 * gets remaining-time updates. loadTickets and useTicket first call resolveLastConsume, which
 * appends to the shared chain, so a pending time report is sent before the server work starts.
 * readTicket makes a ticket the current one, and timeConsumed then tracks its remaining time and
 * queues a report once consumption stops.
 */
package jp.velvaro.mdviewer.ticket;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import jp.velvaro.cominavi.R;
import jp.velvaro.mdbooks.viewer.time.TimeConsumer;
import jp.velvaro.mdcms.MDCMSClient;
import jp.velvaro.mdcms.MDCMSProfile;
import jp.velvaro.mdcms.result.MDCMSReportTimeResult;
import jp.velvaro.mdcms.result.MDCMSTicketListResult;
import jp.velvaro.mdcms.result.MDCMSUseTicketResult;
import jp.velvaro.mdcms.result.object.MDCMSTicket;
import jp.velvaro.mdviewer.main.AppCipher;
import jp.velvaro.mdviewer.main.AppException;

import org.greenrobot.eventbus.Subscribe;
import org.jdeferred.AlwaysCallback;
import org.jdeferred.DoneCallback;
import org.jdeferred.DoneFilter;
import org.jdeferred.DonePipe;
import org.jdeferred.FailPipe;
import org.jdeferred.Promise;
import org.jdeferred.impl.DeferredObject;

public class TicketCenter {
    private static final String TAG = "TicketCenter";
    private static TicketCenter instance;

    private Context context;
    private AppCipher cipher;
    private SharedPreferences prefs;
    /**
     * Starts out resolved, so the first queued step runs at once. Each resolveLastConsume call
     * replaces it with the new tail, which makes time reports run one after another. Failed
     * reports are turned into resolutions, so the chain never stays rejected.
     */
    private Promise<Void, Exception, Void> chain = new DeferredObject<Void, Exception, Void>().resolve(null);
    /**
     * loadTickets replaces this list with the ids of the tickets that pass its filter. useTicket
     * appends to it.
     */
    private ArrayList<String> ticketIds;
    /**
     * Set by readTicket. When reported is false, the stored remaining time has not yet reached the
     * server.
     */
    private TicketInfo lastTicketInfo;

    private TicketCenter(Context context) {
        this.context = context.getApplicationContext();
        this.cipher = new AppCipher();
        this.prefs = context.getSharedPreferences(context.getPackageName() + "_timeticket", Context.MODE_PRIVATE);
        // Any failure while restoring is swallowed. If the first decrypt throws, lastTicketInfo
        // also stays null, but a ticketIds list restored before a later failure is kept.
        try {
            this.ticketIds = (ArrayList<String>) cipher.decrypt(prefs.getString("TicketIds", null));
            this.lastTicketInfo = (TicketInfo) cipher.decrypt(prefs.getString("LastTicketInfo", null));
        } catch (Exception e) {
            // unreadable stored state is ignored
        }
        // A missing or unreadable list becomes an empty one, so the size, add and toArray calls
        // elsewhere never see null. A null lastTicketInfo simply means there is nothing to report.
        if (this.ticketIds == null) {
            this.ticketIds = new ArrayList<String>();
        }
        TimeConsumer.getBus().register(this);
    }

    /**
     * commit writes synchronously on the calling thread, which may be a promise callback. Both
     * fields are always written together.
     */
    private void save() {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("TicketIds", cipher.encrypt(this.ticketIds));
        editor.putString("LastTicketInfo", cipher.encrypt(this.lastTicketInfo));
        editor.commit();

        FirebaseCrashlytics.getInstance().log(TAG + " commit");
    }

    /**
     * Returns null until init has been called.
     */
    public static TicketCenter getInstance() {
        return instance;
    }

    /**
     * Each call builds a new instance that reloads the stored state and registers itself on the
     * bus.
     */
    public static void init(Context context) {
        instance = new TicketCenter(context);
    }

    /**
     * Queues a step that sends the current ticket's id, service id and remaining time with
     * reportTicketTime if it has not been reported. On success the ticket is marked reported and
     * saved. On failure the error is only logged and the step resolves, so callers still go ahead
     * and the report is retried on the next call. Returns the chain tail, so anything chained on
     * it runs after the report.
     */
    private Promise<Void, Exception, Void> resolveLastConsume() {
        chain = chain.then(new DonePipe<Void, Void, Exception, Void>() {
            @Override
            public Promise<Void, Exception, Void> pipeDone(Void aVoid) {
                // Checked when the step runs, not when it is queued, so it sees the latest time
                // from timeConsumed.
                if (lastTicketInfo == null || lastTicketInfo.isReported()) {
                    return new DeferredObject<Void, Exception, Void>().resolve(null);
                }
                FirebaseCrashlytics.getInstance().log(TAG + " resolveLastConsume start");
                return MDCMSClient.getInstance(context).reportTicketTime(lastTicketInfo.getTicketId(), lastTicketInfo.getServiceId(), lastTicketInfo.getTime())
                        .then(new DonePipe<MDCMSReportTimeResult, Void, Exception, Void>() {
                            @Override
                            public Promise<Void, Exception, Void> pipeDone(MDCMSReportTimeResult mdcmsReportTimeResult) {
                                FirebaseCrashlytics.getInstance().log(TAG + " resolveLastConsume complete");
                                lastTicketInfo.reported = true;
                                save();
                                return new DeferredObject<Void, Exception, Void>().resolve(null);
                            }
                        }, new FailPipe<Exception, Void, Exception, Void>() {
                            @Override
                            public Promise<Void, Exception, Void> pipeFail(Exception e) {
                                FirebaseCrashlytics.getInstance().log(TAG + " resolveLastConsume fail");
                                return new DeferredObject<Void, Exception, Void>().resolve(null);
                            }
                        });
            }
        });
        return chain;
    }

    /**
     * Checks a single ticket id on the server. It resolves with the ticket when the status is
     * Available or PartialAvailable, or when the status is Transferred and the devicecode matches
     * this device. It rejects with a007 unless exactly one ticket comes back, and with a008 for
     * any other status. Failures from checkTickets pass through unchanged.
     */
    private Promise<MDCMSTicket, Exception, Void> fetchTicket(final String ticketId, final String serviceCode) {
        return MDCMSClient.getInstance(context).checkTickets(new String[]{ticketId}, serviceCode)
                .then(new DonePipe<MDCMSTicketListResult, MDCMSTicket, Exception, Void>() {
                    @Override
                    public Promise<MDCMSTicket, Exception, Void> pipeDone(MDCMSTicketListResult mdcmsTicketListResult) {
                        if (mdcmsTicketListResult.ticket == null || mdcmsTicketListResult.ticket.size() != 1) {
                            return new DeferredObject<MDCMSTicket, Exception, Void>().reject(new AppException(context, R.string.error_code_a007_tt_invalid, true));
                        }
                        MDCMSTicket ticket = mdcmsTicketListResult.ticket.get(0);
                        if (ticket.status == MDCMSTicket.Status.Available || ticket.status == MDCMSTicket.Status.PartialAvailable) {
                            return new DeferredObject<MDCMSTicket, Exception, Void>().resolve(ticket);
                        } else if (ticket.status == MDCMSTicket.Status.Transferred && TextUtils.equals(ticket.devicecode, MDCMSProfile.getInstance(context).getDeviceCode())) {
                            return new DeferredObject<MDCMSTicket, Exception, Void>().resolve(ticket);
                        } else {
                            return new DeferredObject<MDCMSTicket, Exception, Void>().reject(new AppException(context, R.string.error_code_a008_tt_used, true));
                        }
                    }
                });
    }

    /**
     * After any pending report, re-checks the stored ids on the server and collects the returned
     * tickets into the shared list. It then fetches the basic tickets for the service and calls
     * useTicket on each one in turn, adding the tickets it gets back. Finally it keeps only
     * transferred tickets with time left, sorts them by limit_use, saves their ids as the new
     * ticketIds and resolves with that list.
     */
    public Promise<List<MDCMSTicket>, Exception, Void> loadTickets(final String serviceCode) {
        final ArrayList<MDCMSTicket> tickets = new ArrayList<>();
        return resolveLastConsume().then(new DonePipe<Void, MDCMSTicketListResult, Exception, Void>() {
            @Override
            public Promise<MDCMSTicketListResult, Exception, Void> pipeDone(Void aVoid) {
                // With no stored ids the server is not asked. The step resolves with null and
                // nothing is collected.
                if (ticketIds.size() == 0) {
                    return new DeferredObject<MDCMSTicketListResult, Exception, Void>().resolve(null);
                }
                return MDCMSClient.getInstance(context).checkTickets(ticketIds.toArray(new String[ticketIds.size()]), serviceCode).done(new DoneCallback<MDCMSTicketListResult>() {
                    @Override
                    public void onDone(MDCMSTicketListResult mdcmsTicketListResult) {
                        tickets.addAll(mdcmsTicketListResult.ticket);
                    }
                });
            }
        }).then(new DonePipe<MDCMSTicketListResult, List<MDCMSTicket>, Exception, Void>() {
            @Override
            public Promise<List<MDCMSTicket>, Exception, Void> pipeDone(MDCMSTicketListResult mdcmsTicketListResult) {
                return MDCMSClient.getInstance(context).ticketBasic(serviceCode)
                        .then(new DonePipe<MDCMSTicketListResult, List<MDCMSTicket>, Exception, Void>() {
                            @Override
                            public Promise<List<MDCMSTicket>, Exception, Void> pipeDone(MDCMSTicketListResult mdcmsTicketListResult) {
                                // Starts resolved, so the first useTicket call runs at once. Each
                                // later call waits for the previous one, so basic tickets are used
                                // one at a time in the order the server listed them.
                                Promise<MDCMSUseTicketResult, Exception, Void> promise = new DeferredObject<MDCMSUseTicketResult, Exception, Void>().resolve(null);
                                for (final MDCMSTicket ticket : mdcmsTicketListResult.ticket) {
                                    promise = promise.then(new DonePipe<MDCMSUseTicketResult, MDCMSUseTicketResult, Exception, Void>() {
                                        @Override
                                        public Promise<MDCMSUseTicketResult, Exception, Void> pipeDone(MDCMSUseTicketResult mdcmsUseTicketResult) {
                                            return MDCMSClient.getInstance(context).useTicket(ticket.ticketid, ticket.serviceid);
                                        }
                                    }).done(new DoneCallback<MDCMSUseTicketResult>() {
                                        @Override
                                        public void onDone(MDCMSUseTicketResult mdcmsUseTicketResult) {
                                            // A Fail result still resolves the step, so the next
                                            // basic ticket is tried and this one adds nothing.
                                            if (mdcmsUseTicketResult.result == MDCMSUseTicketResult.Result.Fail) {
                                                FirebaseCrashlytics.getInstance().log(TAG + " use time ticket " + ticket.ticketid + " fail");
                                                return;
                                            }
                                            if (mdcmsUseTicketResult.ticket != null) {
                                                tickets.addAll(mdcmsUseTicketResult.ticket);
                                                FirebaseCrashlytics.getInstance().log(TAG + " use time ticket " + ticket.ticketid + " success");
                                            }
                                        }
                                    });
                                }
                                // Runs whether the use calls succeeded or one was rejected, so
                                // ticketIds is rewritten and saved from whatever was collected
                                // either way. After a rejection, the following done-only pipe is
                                // skipped and loadTickets rejects.
                                return promise.always(new AlwaysCallback<MDCMSUseTicketResult, Exception>() {
                                    @Override
                                    public void onAlways(Promise.State state, MDCMSUseTicketResult mdcmsUseTicketResult, Exception e) {
                                        Iterator<MDCMSTicket> it = tickets.iterator();
                                        while (it.hasNext()) {
                                            MDCMSTicket ticket = it.next();
                                            // Drops any ticket whose status is not Transferred or
                                            // whose time is zero or less. For example, a ticket
                                            // with time 0 is dropped, and so is an Available
                                            // ticket with time 300.
                                            if (ticket.time <= 0 || ticket.status != MDCMSTicket.Status.Transferred) {
                                                it.remove();
                                            }
                                        }
                                        Collections.sort(tickets, new Comparator<MDCMSTicket>() {
                                            @Override
                                            public int compare(MDCMSTicket ticket1, MDCMSTicket ticket2) {
                                                // Compares limit_use as plain strings, with null
                                                // treated as "". Tickets without a limit therefore
                                                // sort first, and the rest sort in lexicographic
                                                // order.
                                                String time1 = ticket1.limit_use == null ? "" : ticket1.limit_use;
                                                String time2 = ticket2.limit_use == null ? "" : ticket2.limit_use;
                                                return time1.compareTo(time2);
                                            }
                                        });
                                        // A new list replaces ticketIds, so ids of tickets removed
                                        // by the filter are forgotten.
                                        ArrayList<String> _ticketIds = new ArrayList<String>();
                                        for (MDCMSTicket ticket : tickets) {
                                            _ticketIds.add(ticket.ticketid);
                                        }
                                        ticketIds = _ticketIds;
                                        save();
                                    }
                                }).then(new DonePipe<MDCMSUseTicketResult, List<MDCMSTicket>, Exception, Void>() {
                                    @Override
                                    public Promise<List<MDCMSTicket>, Exception, Void> pipeDone(MDCMSUseTicketResult mdcmsUseTicketResult) {
                                        return new DeferredObject<List<MDCMSTicket>, Exception, Void>().resolve(tickets);
                                    }
                                });
                            }
                        });
            }
        });
    }

    /**
     * Does not wait on the chain. It checks the ticket with fetchTicket, makes it lastTicketInfo
     * (replacing any previous one, reported or not), saves, and resolves with it.
     */
    public Promise<TicketInfo, Exception, Void> readTicket(String ticketId, String serviceCode) {
        return fetchTicket(ticketId, serviceCode).then(new DoneFilter<MDCMSTicket, TicketInfo>() {
            @Override
            public TicketInfo filterDone(MDCMSTicket ticket) {
                lastTicketInfo = new TicketInfo(ticket);
                save();
                return lastTicketInfo;
            }
        });
    }

    /**
     * After any pending report, checks the ticket and asks the server to use it. A Fail result
     * rejects with a009. Otherwise the id is appended and saved, and the promise resolves with the
     * ticket from fetchTicket rather than with the use result.
     */
    public Promise<MDCMSTicket, Exception, Void> useTicket(final String ticketId, final String serviceCode) {
        return resolveLastConsume().then(new DonePipe<Void, MDCMSTicket, Exception, Void>() {
            @Override
            public Promise<MDCMSTicket, Exception, Void> pipeDone(Void aVoid) {
                return fetchTicket(ticketId, serviceCode);
            }
        }).then(new DonePipe<MDCMSTicket, MDCMSTicket, Exception, Void>() {
            @Override
            public Promise<MDCMSTicket, Exception, Void> pipeDone(final MDCMSTicket ticket) {
                return MDCMSClient.getInstance(context).useTicket(ticket.ticketid, ticket.serviceid)
                        .then(new DonePipe<MDCMSUseTicketResult, MDCMSTicket, Exception, Void>() {
                            @Override
                            public Promise<MDCMSTicket, Exception, Void> pipeDone(MDCMSUseTicketResult mdcmsUseTicketResult) {
                                if (mdcmsUseTicketResult.result == MDCMSUseTicketResult.Result.Fail) {
                                    return new DeferredObject<MDCMSTicket, Exception, Void>().reject(new AppException(context, R.string.error_code_a009_tt_use_failed, true));
                                }
                                // Does not check for an existing entry, so an id can appear twice
                                // until loadTickets rebuilds the list.
                                ticketIds.add(ticket.ticketid);
                                save();
                                return new DeferredObject<MDCMSTicket, Exception, Void>().resolve(ticket);
                            }
                        });
            }
        });
    }

    /**
     * Called for each TimeConsumer event on the bus. It does nothing until readTicket has set a
     * current ticket.
     */
    @Subscribe
    public void timeConsumed(TimeConsumer consumer) {
        if (this.lastTicketInfo == null) {
            return;
        }
        int remaining = consumer.getRemaining();
        // reported stays true only when the remaining time is unchanged. For example, a stored 300
        // with remaining 299 makes it false.
        this.lastTicketInfo.reported &= (this.lastTicketInfo.time == remaining);
        this.lastTicketInfo.time = remaining;
        // When consumption stops, saves and queues a report. While consuming, it saves only when
        // remaining is a multiple of 60 (for example 240 or 180), which limits how much unsaved
        // change can build up.
        if (!consumer.isConsuming()) {
            save();
            resolveLastConsume();
        } else if (remaining % 60 == 0) {
            save();
        }
    }
}
