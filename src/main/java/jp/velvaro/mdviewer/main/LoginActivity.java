/*
 * Handles a custom-scheme link and shows no screen of its own. The link's host decides whether a
 * sample download-and-open or a login is queued. catchErrors adds the error dialog, and finish
 * runs once the queue settles either way.
 */
package jp.velvaro.mdviewer.main;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;

import jp.velvaro.mdcms.result.object.MDCMSPermit;

import org.jdeferred.AlwaysCallback;
import org.jdeferred.Promise;

/**
 * Where the web login sends the browser back (mdviewer://login?assertionid=...): logs in with that
 * id, then closes; a failure is shown first. The store's sample link
 * (mdviewer://sample?serviceid=...&permitid=...) downloads that sample and opens it instead.
 */
public class LoginActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Uri link = getIntent().getData();
        AppSequence sequence = new AppSequence(this);
        // A missing link, or any host other than "sample", is treated as a login; with no link,
        // the assertion id passed on is null.
        if (link != null && "sample".equals(link.getHost())) {
            MDCMSPermit permit = new MDCMSPermit();
            permit.service_id = link.getQueryParameter("serviceid");
            permit.permit_id = link.getQueryParameter("permitid");
            permit.permit_type = MDCMSPermit.Type.Sample;
            sequence.openSample(new AppBook(permit));
        } else {
            sequence.login(link == null ? null : link.getQueryParameter("assertionid"));
        }
        // always fires both on success and on the rejection that catchErrors passes on, so the
        // activity closes in either case, after any error dialog.
        sequence.catchErrors().getQueue().always(new AlwaysCallback<Void, Exception>() {
            @Override
            public void onAlways(Promise.State state, Void resolved, Exception rejected) {
                finish();
            }
        });
    }
}
